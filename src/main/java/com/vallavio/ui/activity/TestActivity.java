/*
 * Shows the action, MIME type and stream URI of the incoming intent. It does so only when the
 * action is non-empty and the EXTRA_STREAM URI's path names an existing, writable file; otherwise
 * it shows "Not supported".
 */
package com.vallavio.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.vallavio.R;

import java.io.File;

public class TestActivity extends SherlockFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        TextView textView = (TextView) findViewById(R.id.text_view);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A missing stream extra gives null and falls through to the unsupported message.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (!TextUtils.isEmpty(action) && uri != null) {
            // The URI's path is used directly as a local file path, so the check passes only when
            // that path exists on disk and can be written.
            File file = new File(uri.getPath());
            if (file.exists() && file.canWrite()) {
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("ACTION: ").append(action).append("\n");
                messageBuilder.append("TYPE: ").append(type).append("\n");
                messageBuilder.append("URI: ").append(uri);
                textView.setText(messageBuilder.toString());
                return;
            }
        }

        textView.setText("Not supported");
    }
}
