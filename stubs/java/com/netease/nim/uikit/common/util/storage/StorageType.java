// Stand-in for the NetEase UI kit's storage kinds (not served by any registry), each a folder.
package com.netease.nim.uikit.common.util.storage;

public enum StorageType {
    TYPE_TEMP("temp");

    final String folder;

    StorageType(String folder) {
        this.folder = folder;
    }
}
