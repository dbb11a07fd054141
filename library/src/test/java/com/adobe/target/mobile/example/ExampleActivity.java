package com.adobe.target.mobile.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The example app's launcher activity: a title, a button and an image, built in code.
 */
public class ExampleActivity extends Activity {
    public TextView title;
    public Button button;
    public ImageView image;
    public int clicks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setId(0x7f0a0001);
        title.setText("Welcome");
        button = new Button(this);
        button.setId(0x7f0a0002);
        button.setText("Buy");
        button.setOnClickListener(v -> clicks++);
        image = new ImageView(this);
        image.setId(0x7f0a0003);
        layout.addView(title);
        layout.addView(button);
        layout.addView(image, new LinearLayout.LayoutParams(100, 100));
        setContentView(layout);
    }
}
