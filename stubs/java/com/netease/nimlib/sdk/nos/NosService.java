// Stand-in for the NetEase IM SDK file-storage service: no upload server, the file stays where it
// is and its file:// URL (the form the image loader reads) is the address handed back (414 when there is no such file).
package com.netease.nimlib.sdk.nos;

import android.net.Uri;

import com.netease.nimlib.sdk.InvocationFuture;

import java.io.File;

public class NosService {
    public InvocationFuture<String> upload(File file, String mimeType) {
        if (file == null || !file.isFile()) {
            return new InvocationFuture<>(414, null);
        }
        return new InvocationFuture<>(200, Uri.fromFile(file).toString());
    }
}
