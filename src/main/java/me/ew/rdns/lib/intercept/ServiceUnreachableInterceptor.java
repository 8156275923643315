package me.ew.rdns.lib.intercept;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ServiceUnreachableInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return null;
    }
}
