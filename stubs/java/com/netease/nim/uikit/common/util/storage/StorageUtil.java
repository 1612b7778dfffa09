// Stand-in for the NetEase UI kit's storage paths (not served by any registry): files go in a
// folder per StorageType under the app's external files folder (internal when there is none).
package com.netease.nim.uikit.common.util.storage;

import android.content.Context;

import java.io.File;

public class StorageUtil {
    public static String getWritePath(Context context, String fileName, StorageType type) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = new File(root, type.folder);
        folder.mkdirs();
        return new File(folder, fileName).getAbsolutePath();
    }
}
