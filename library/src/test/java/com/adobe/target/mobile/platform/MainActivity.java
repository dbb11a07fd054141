/*
 * Builds the example app's screen in code: a vertical LinearLayout holding a title reading
 * "Welcome", a text reading "Our offers", an ImageView with no drawable and a "Buy" button. The
 * views are public fields so the tests can read and tap them, and clicks counts the taps handled
 * by the app's own listener.
 */
package com.adobe.target.mobile.platform;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The example app's launcher activity: a title, a text, an image and a button, built in code.
 */
public class MainActivity extends Activity {
    public TextView title;
    public TextView text;
    public ImageView image;
    public Button button;
    public int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setText("Welcome");
        text = new TextView(this);
        text.setText("Our offers");
        image = new ImageView(this);
        button = new Button(this);
        button.setText("Buy");
        // The count goes up only while this listener is attached to the button.
        button.setOnClickListener(v -> clicks++);
        layout.addView(title);
        layout.addView(text);
        // The size is in pixels, so the image takes 64x64 even while it holds no drawable.
        layout.addView(image, new LinearLayout.LayoutParams(64, 64));
        layout.addView(button);
        setContentView(layout);
    }
}
