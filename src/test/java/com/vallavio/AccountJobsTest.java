package com.vallavio;

import static org.junit.Assert.assertTrue;

import com.vallavio.ui.activity.MainActivity;

import org.junit.Test;

public class AccountJobsTest extends JobTest {

    @Test
    public void signUpLogsInAndShowsTheLinkScreen() {
        MainActivity main = signedIn("ann@example.com");
        assertTrue(AppHost.texts(main).contains(main.getString(R.string.LinkActivityTitle)));
    }

}
