/*
 * Passes the request through unchanged; when the downstream chain throws IOException, it asks Rdns
 * to reload its table from the server, then rethrows that same exception.
 */
package me.ew.rdns.lib.intercept;

import java.io.IOException;

import me.ew.rdns.lib.Rdns;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ServiceUnreachableInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (IOException e) {
            // service unreachable, reload rdm from server
            Rdns.getInstance().loadRDnsFromServer();
            throw e;
        }
    }
}
