/*
 * Wraps a Retrofit client for LicenseAPI in a process-wide singleton. initInstance must run first
 * with the base URL and encoded credentials. It builds an OkHttp client that stamps Basic
 * authorization on every request and uses long timeouts. getReleases and getRelease then wrap raw
 * JSON strings into request bodies for the interface.
 */
package it.ies.droid.api;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class NetworkManager {
    /**
     * Shared instance, null until initInstance runs.
     */
    private static NetworkManager instance = null;
    private final LicenseAPI api;

    /**
     * Only the first call's url and auth are used; later calls return the existing instance and
     * ignore their arguments.
     */
    public static NetworkManager initInstance(String url, String auth) {
        if(instance == null) {
            instance = new NetworkManager(url, auth);
        }

        return instance;
    }

    /**
     * Returns null if initInstance has not run yet.
     */
    public static NetworkManager getInstance() {
        return instance;
    }

    private NetworkManager(String url, String auth) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();

                    request = request
                            .newBuilder()
                            .header("Authorization", "Basic " + auth)
                            .build();

                    return chain.proceed(request);
                })
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(client)
                .build();

        api = retrofit.create(LicenseAPI.class);
    }

    public Observable<Response<ResponseBody>> getReleases(String request) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request);
        return api.getReleases(body);
    }

    /**
     * The returned Call has not run yet; the caller must execute or enqueue it.
     */
    public Call<ResponseBody> getRelease(String releaseId, String request) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), request);
        return api.getRelease(releaseId, body);
    }
}
