/*
 * Opens a full-screen page with no action bar, loads the image named by the "url" extra with
 * Glide, and closes when the image is tapped.
 */
package com.talmenex.jeeran;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows the photo at the extra "url" over the whole screen; a tap closes it.
 */
public class FullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fullscreen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        ImageView image = (ImageView) findViewById(R.id.fullscreen_image);
        String url = getIntent().getStringExtra("url");
        // A missing or empty url closes the screen before any load starts.
        if (url == null || url.length() == 0) {
            finish();
            return;
        }
        // dontAnimate shows the loaded photo without Glide's fade-in.
        Glide.with(this).load(url).dontAnimate().into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
