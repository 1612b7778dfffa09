// Stands in for OkHttp 3's Response under the obfuscated name the app's code uses: wraps a real
// okhttp3.Response.
package c;

import okhttp3.Response;

public class an {
    private final Response response;

    public an(Response response) {
        this.response = response;
    }

    /** isSuccessful() */
    public boolean c() {
        return response.isSuccessful();
    }

    /** message() */
    public String d() {
        return response.message();
    }

    /** body() */
    public ao g() {
        return new ao(response.body());
    }
}
