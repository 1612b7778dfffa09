// Stand-in for the NetEase UI kit's image helper (not served by any registry): reads Universal
// Image Loader's memory cache.
package com.netease.nim.uikit;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

public class ImageLoaderKit {
    /**
     * The cached bitmap of uri at width x height pixels, else one cached at any size, else null.
     */
    public static Bitmap getBitmapFromCache(String uri, int width, int height) {
        if (TextUtils.isEmpty(uri) || !ImageLoader.getInstance().isInited()) {
            return null;
        }
        String key = MemoryCacheUtils.generateKey(uri, new ImageSize(width, height));
        Bitmap bitmap = ImageLoader.getInstance().getMemoryCache().get(key);
        if (bitmap == null) {
            List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache());
            bitmap = cached.isEmpty() ? null : cached.get(0);
        }
        return bitmap;
    }
}
