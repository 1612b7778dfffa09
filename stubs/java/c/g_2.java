// Stands in for OkHttp 3's Call under the obfuscated name the app's code uses: wraps a real
// okhttp3.Call and enqueues it with an h_2 callback.
package c;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class g_2 {
    private final Call call;

    public g_2(Call call) {
        this.call = call;
    }

    public void enqueue(final h_2 callback) {
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call c, Response response) throws IOException {
                callback.a(g_2.this, new an(response));
            }

            @Override
            public void onFailure(Call c, IOException e) {
                callback.a(g_2.this, e);
            }
        });
    }
}
