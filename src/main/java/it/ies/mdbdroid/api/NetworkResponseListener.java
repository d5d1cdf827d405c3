/*
 * Receives either a typed network result tagged with its call, or an error signal.
 */
package it.ies.mdbdroid.api;

import java.io.IOException;

import org.json.JSONException;

public interface NetworkResponseListener<Response> {

    void onResponseReceived(Response result, String TAG) throws IOException, JSONException;

    void onError();
}
