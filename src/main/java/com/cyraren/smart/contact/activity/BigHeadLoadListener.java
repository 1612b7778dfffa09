/*
 * Image-loader listener that puts the finished bitmap into the enlarged-avatar view of
 * WatchBiggerHeadImageActivity; failure and cancel keep the empty defaults of
 * SimpleImageLoadingListener.
 */
package com.cyraren.smart.contact.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

class BigHeadLoadListener extends SimpleImageLoadingListener {
    final WatchBiggerHeadImageActivity activity;

    BigHeadLoadListener(WatchBiggerHeadImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        activity.headImage.setImageBitmap(loadedImage);
    }
}
