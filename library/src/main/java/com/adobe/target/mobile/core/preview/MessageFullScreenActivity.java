/*
 * Shows a full-screen text and a Restart button built in code, with no layout file. PreviewManager
 * starts this screen when a new preview token arrives. Pressing Restart finishes the screen and
 * asks the editor to restart for the preview. The lifecycle callbacks skip this activity, so it
 * never becomes the editor's current screen.
 */
package com.adobe.target.mobile.core.preview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.target.mobile.core.AdobeTargetUIEditor;

/**
 * Full screen message shown when a preview starts: restarting the app fetches its offers with the
 * preview.
 */
public class MessageFullScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView message = new TextView(this);
        message.setText("Preview is ready. Restart the app to see the preview experiences.");
        message.setGravity(Gravity.CENTER);

        Button restart = new Button(this);
        restart.setText("Restart");
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                AdobeTargetUIEditor.getInstance().restartForPreview();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(message);
        layout.addView(restart);
        setContentView(layout);
    }
}
