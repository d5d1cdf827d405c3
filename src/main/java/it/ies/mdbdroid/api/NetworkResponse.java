package it.ies.mdbdroid.api;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapts a Retrofit callback to a NetworkResponseListener. The TAG lets a single listener tell
 * apart the calls it made.
 */
class NetworkResponse<ResponseType> implements Callback<ResponseType> {

    // Classe generica per l'invio delle response del server

    // Elenco di variabili privare
    private WeakReference<NetworkResponseListener<ResponseType>> listener;
    private final String TAG;

    // Costruttore con TAG di riconoscimento chiamata API
    NetworkResponse(NetworkResponseListener<ResponseType> _listener, String _TAG) {
        // Held weakly so a pending call does not keep its listener alive; once it has been
        // collected, the result is dropped.
        this.listener = new WeakReference<>(_listener);
        TAG = _TAG;
    }

    @Override
    public void onResponse(Call<ResponseType> call, Response<ResponseType> response) {

        // Stops here if the listener has already been collected.
        if (this.listener.get() == null) {
            return;
        }

        if (listener != null)
            try {
                // Non-2xx responses carry no body from Retrofit, so they are reported as errors.
                if (!response.isSuccessful()) {
                    listener.get().onError();
                    return;
                }
                listener.get().onResponseReceived(response.body(), TAG);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onFailure(Call<ResponseType> call, Throwable t) {

        if (this.listener.get() == null) {
            return;
        }

        if (listener != null)
            listener.get().onError();
    }
}
