/*
 * Builds the Retrofit-backed InvoiceService: a Gson with ItemTypeAdapterFactory registered
 * converts request and response bodies, and an OkHttp client carrying RestRequestInterceptor,
 * given the version name, sends them to the endpoint. The static context and resources are shared
 * by all instances, while each instance owns its own service.
 */
package nl.cz.cordova.alm.rest;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InvoiceClient {

    private static Context context;
    private static Resources res;

    public static void setContext(Context appContext) {
        // Only the first non-null context is kept; later calls leave it in place but still re-read
        // its resources.
        if (InvoiceClient.context == null) {
            InvoiceClient.context = appContext;
        }
        // If no context was ever stored and appContext is null, this throws NullPointerException.
        InvoiceClient.res = InvoiceClient.context.getResources();
    }

    private InvoiceService invoiceService;

    public InvoiceClient(String endpoint, String versionName) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .create();
        // The endpoint must be a valid Retrofit base URL; because the InvoiceService paths start
        // with a slash, they replace any path the endpoint carries.
        Retrofit restAdapter = createAdapter(endpoint, versionName, gson);
        invoiceService = restAdapter.create(InvoiceService.class);
    }

    public InvoiceService getInvoiceService() {
        return invoiceService;
    }

    public static Retrofit createAdapter(String endpoint, String versionName, Gson gson) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        //Interceptor
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Every request through this client passes the interceptor first.
        builder.addInterceptor(
                new RestRequestInterceptor(versionName)
        );

        OkHttpClient okHttpClient = builder.build();

        return new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
    }
}
