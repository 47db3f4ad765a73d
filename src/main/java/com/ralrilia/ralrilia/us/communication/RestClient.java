/*
 * Builds two ApiCalls implementations once, in the static initializer, before any getter can run.
 * get() returns the client for the main base URL; getCreateAccount() returns the client for the
 * account base URL. Both OkHttp clients add the same headers to every request, and only the
 * account client adds Basic authentication. Each client's dispatcher runs asynchronous calls on a
 * single thread, so enqueued calls on one client run one after another. Retrofit callbacks run on
 * a separate single-thread executor, not on the Android main thread.
 */
package com.ralrilia.ralrilia.us.communication;

import android.util.Base64;

import com.ralrilia.ralrilia.us.BuildConfig;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    private static final String ROOT = "https://backoffice.app-service.example:8443/bo-ws-client/resources/";
    private static final String CREATE_ACCOUNT_ROOT_URL =
            "https://prod-service.example/public/";

    private static ApiCalls REST_CLIENT;

    private static ApiCalls REST_CREATE_ACCOUNT_CLIENT;

    static {
        setupRestClient();
        setupRestCreateAccountClient();
    }

    /**
     * The private constructor stops instantiation; the class is used only through its static
     * getters.
     */
    private RestClient() {
        //Do nothing
    }

    public static ApiCalls get() {
        return REST_CLIENT;
    }

    public static ApiCalls getCreateAccount() {
        return REST_CREATE_ACCOUNT_CLIENT;
    }

    /**
     * isCreateAccount is captured by the interceptor and decides per request whether the
     * Authorization header is added.
     */
    private static OkHttpClient setupClient(final boolean isCreateAccount) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Giving the dispatcher a single-thread executor queues enqueued calls instead of running
        // them in parallel.
        Dispatcher dispatcher = new Dispatcher(executorService);
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(Commons.DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Commons.DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .dispatcher(dispatcher);
        // Application interceptors run in the order they are added, so the logging interceptor
        // added after this one sees the headers set here.
        okHttpClientBuilder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The headers are added on every request. Ralrilia.sDeviceId is read at request
                // time and must be non-null, because OkHttp rejects null header values.
                Request.Builder builder = chain.request().newBuilder()
                        .addHeader("Accept", "application/json")
                        .addHeader("appBuildNumber", String.valueOf(BuildConfig.VERSION_CODE))
                        .addHeader("appVersionNumber", BuildConfig.VERSION_NAME)
                        .addHeader("channel", "AND")
                        .addHeader("imei", Ralrilia.sDeviceId)
                        .addHeader("edition", Commons.EDITION_CODE);

                if (isCreateAccount) {
                    final String username = "android";
                    final String password = "YOUR_API_PASSWORD";
                    String credentials = username + ":" + password;
                    // NO_WRAP keeps the Base64 output on one line; a line break inside a header
                    // value would be rejected by OkHttp.
                    String authToken = "Basic " + Base64.encodeToString(credentials.getBytes(),
                            Base64.NO_WRAP);
                    builder.addHeader("Authorization", authToken);
                }
                return chain.proceed(builder.build());
            }
        });
        // At Level.NONE this interceptor logs nothing; changing the level set above is what
        // enables request and response logging.
        okHttpClientBuilder.interceptors().add(loggingInterceptor);
        return okHttpClientBuilder.build();
    }

    private static void setupRestClient() {
        // Enqueued Call callbacks are delivered on this executor instead of Android's main thread,
        // so callback code must not touch views directly.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ROOT)
                .addConverterFactory(GsonConverterFactory.create())
                .client(setupClient(false))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .callbackExecutor(executorService).build();
        REST_CLIENT = retrofit.create(ApiCalls.class);
    }

    /**
     * Matches setupRestClient except for the base URL and the client built with isCreateAccount
     * true.
     */
    private static void setupRestCreateAccountClient() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(CREATE_ACCOUNT_ROOT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // This client sends basic authentication
                .client(setupClient(true))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .callbackExecutor(executorService).build();
        REST_CREATE_ACCOUNT_CLIENT = retrofit.create(ApiCalls.class);
    }
}
