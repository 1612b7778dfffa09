// Stands in for OkHttp 3's Callback under the obfuscated name the app's code uses;
// g_2.enqueue hands real okhttp3 results to it.
package c;

import java.io.IOException;

public interface h_2 {
    /** okhttp3.Callback.onResponse */
    void a(g_2 call, an response) throws IOException;

    /** okhttp3.Callback.onFailure */
    void a(g_2 call, IOException e);
}
