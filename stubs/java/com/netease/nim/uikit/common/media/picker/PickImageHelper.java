// Stand-in for the NetEase UI kit's image picker (not served by any registry): asks the system
// for an image (ACTION_GET_CONTENT, with the usual crop extras). The caller's onActivityResult
// gets, under its request code, an Intent whose data is the picked image's Uri.
package com.netease.nim.uikit.common.media.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PickImageHelper {
    public static class PickImageOption {
        public int titleResId;
        public boolean multiSelect;
        public boolean crop;
        public int cropOutputImageWidth;
        public int cropOutputImageHeight;
    }

    public static void pickImage(Context context, int requestCode, PickImageOption option) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, option.multiSelect);
        if (option.crop) {
            pick.putExtra("crop", "true");
            pick.putExtra("outputX", option.cropOutputImageWidth);
            pick.putExtra("outputY", option.cropOutputImageHeight);
        }
        CharSequence title = option.titleResId == 0 ? null : context.getString(option.titleResId);
        ((Activity) context).startActivityForResult(Intent.createChooser(pick, title), requestCode);
    }
}
