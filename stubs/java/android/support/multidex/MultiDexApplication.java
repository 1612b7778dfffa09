// Stand-in for the support library's MultiDexApplication (Google's Maven only): the JVM and
// Robolectric need no extra dex files, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
