/*
 * Shows a list of picture URLs one at a time, starting at the given index. Each tap on the image
 * moves one step forward, and a tap on the last picture closes the activity. The list and the
 * index arrive as intent extras, and show draws the current position as text in the form
 * "index/total" and as an image.
 */
package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.profile.adapter.ImageLoading;

import java.util.ArrayList;

/**
 * A profile's photos one at a time, from the tapped one; a tap shows the next, after the last
 * it closes.
 */
public class PictureViewerActivity extends Activity {
    private static final String EXTRA_PICTURES = "pictures";
    private static final String EXTRA_POSITION = "position";

    private ArrayList<String> pictures;
    private int position;
    private ImageView image;
    private TextView indexText;

    /**
     * The list must be non-empty and the position within it: show reads pictures.get(position)
     * without any check.
     */
    public static void start(Context context, ArrayList<String> pictures, int position) {
        Intent intent = new Intent(context, PictureViewerActivity.class);
        intent.putStringArrayListExtra(EXTRA_PICTURES, pictures);
        intent.putExtra(EXTRA_POSITION, position);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_viewer_activity);
        pictures = getIntent().getStringArrayListExtra(EXTRA_PICTURES);
        // With no position extra the viewer starts at the first picture.
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        image = (ImageView) findViewById(R.id.picture_image);
        indexText = (TextView) findViewById(R.id.picture_index);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pictures and start 1 the first tap shows "3/3", and the next tap closes
                // the viewer; there is no going back or wrapping round.
                if (position + 1 < pictures.size()) {
                    position++;
                    show();
                } else {
                    finish();
                }
            }
        });
        show();
    }

    private void show() {
        // Shown one-based: position 0 reads "1/3".
        indexText.setText((position + 1) + "/" + pictures.size());
        ImageLoading.show(pictures.get(position), image);
    }
}
