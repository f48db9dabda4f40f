/*
 * Finishing the tracked activities alone does not end the task, so call() also starts a fresh,
 * cleared task that holds only this activity, which ends at once and leaves the task empty.
 */
package com.vallavio.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.vallavio.NccApplication;

/**
 * Closes the whole app: call() finishes every tracked activity and starts this one in a cleared
 * task, which then finishes itself, so nothing of the app is left on the back stack.
 */
public class CloseAppActivity extends Activity {

    public static void call(Context context) {
        NccApplication.finishAll();
        Intent intent = new Intent(context, CloseAppActivity.class);
        // NEW_TASK lets this start from a context that is not an activity, and CLEAR_TASK works
        // only together with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
