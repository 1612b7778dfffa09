// Stands in for OkHttp 3's ResponseBody (the app's code never names this type, only calls f()):
// wraps a real okhttp3.ResponseBody.
package c;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ao {
    private final ResponseBody body;

    public ao(ResponseBody body) {
        this.body = body;
    }

    /** string() */
    public String f() throws IOException {
        return body.string();
    }
}
