package com.cyraren.smart.contact.profile.adapter;

import android.widget.ImageView;

import com.cyraren.smart.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows an image URL in a view through Universal Image Loader, with the default head until it
 * loads.
 */
public class ImageLoading {
    public static ImageLoader loader(android.content.Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    public static void show(String url, ImageView view) {
        view.setImageResource(R.drawable.joy_default_head);
        if (url != null && url.length() > 0) {
            loader(view.getContext()).displayImage(url, view);
        }
    }
}
