/*
 * Retrofit interface for a release service. One call posts a JSON body to list releases as an
 * Observable, and the other posts to a per-release path and returns an unexecuted Call.
 */
package it.ies.droid.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface LicenseAPI {
    @Headers("Content-Type: application/json")
    @POST("Releases")
    Observable<Response<ResponseBody>> getReleases(@Body RequestBody requestBody);

    @Streaming
    @Headers("Content-Type: application/json")
    @POST("Releases/{releaseId}")
    Call<ResponseBody> getRelease(@Path("releaseId") String releaseId, @Body RequestBody requestBody);
}
