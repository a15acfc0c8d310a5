/*
 * An OkHttp interceptor that copies each request with the header VersionName set to the value
 * given at construction, then sends the copy on. header() replaces any earlier VersionName value
 * rather than adding a second one.
 */
package nl.cz.cordova.alm.rest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app's version name as the header VersionName to every request.
 */
public class RestRequestInterceptor implements Interceptor {

    private final String versionName;

    public RestRequestInterceptor(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("VersionName", versionName)
                .build();
        return chain.proceed(request);
    }
}
