// Stands in for Universal Image Loader's SimpleImageLoadingListener under the obfuscated name the
// app's code uses: a plain subclass, all the work is UIL's.
package com.b.a.b.f;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class d_2 extends SimpleImageLoadingListener {
}
