/*
 * Wraps three remote calls made through the caller's instance service. Each call is turned into a
 * single blocking response whose body is read as JSON. Cerd_Dati_Iniziali returns the first
 * element of the returned array, Cerd_Upload_Dati turns the reply into a success flag, and
 * Cerd_getLimitConferimento turns it into a message. Each method catches its own failures, logs
 * them and returns null, false or an empty string instead of throwing.
 */
package it.ies.mdbdroid.customizations;

import static android.content.ContentValues.TAG;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import it.ies.mdbdroid.MDB;
import it.ies.support.common.Common;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ICOFunzioni {
    /** Parent caller class */
    private final MDB caller;
    GsonBuilder gsonBuilder;
    public ICOFunzioni(MDB caller) {
        gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        this.caller = caller;
    }

    /**
     * Blocks until the service emits its first response; firstOrError raises an error when the
     * stream completes empty, and that error lands in the outer catch. A body like
     * [{"a":1},{"a":2}] gives {"a":1}, while an empty array, a non-array body or a network error
     * give null.
     */
    public JSONObject Cerd_Dati_Iniziali(boolean ritorna_completo) {
        try {
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.Cerd_Dati_Iniziali(ritorna_completo).firstOrError();
            // Get the returned data using RxJava
            try (ResponseBody str = observable.blockingGet()) {
                if (str != null) {
                    //here we have to transform the first value in a JSON Object
                    JSONArray array = new JSONArray(str.string());
                    return array.getJSONObject(0);
                } else {
                    // Something went wrong
                    return null;
                }
            } catch (IOException e) {
                // Reading the body failed; control falls through to the final return null.
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            return null;
        }
        return null;
    }
    /**
     * Sends the JSON text unchanged and reads the reply as one object. {"Code":-1} gives false,
     * {"Code":0} or a reply with no Code gives true, and any exception gives false.
     */
    public boolean Cerd_Upload_Dati(String datiJson) {
        try {
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.Cerd_Upload_Dati(datiJson).firstOrError();
            // Get the returned data using RxJava
            try (ResponseBody str = observable.blockingGet()) {
                if (str != null) {
                    JSONObject result = new JSONObject(str.string());
                    // Something went wrong?
                    return !result.has("Code") || result.getInt("Code") != -1;
                } else {
                    // Something went wrong
                    return false;
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return false;
    }
    /**
     * Sends {"id_contratto":...,"codice_cer":...,"quantita":...} built from the arguments. Message
     * is returned only when Code is -1, so an empty string covers both "no message" and every
     * failure, including a -1 reply without Message.
     */
    public String Cerd_getLimitConferimento(String id_contratto, String codice_cer, double quantita) {
        String message = "";
        try {
            // Execute the remote service
            // Setup parameters
            JsonObject params = new JsonObject();
            params.addProperty("id_contratto", id_contratto);
            params.addProperty("codice_cer", codice_cer);
            params.addProperty("quantita", quantita);

            // Create the json string to send
            String jsonString = params.toString();
            Single<ResponseBody> observable =
                    caller.instance.Cerd_getLimiti(jsonString).firstOrError();
            // Get the returned data using RxJava
            try (ResponseBody str = observable.blockingGet()) {
                if (str != null) {
                    JSONObject result = new JSONObject(str.string());
                    if (result.has("Code") && result.getInt("Code") == -1) {
                        message = result.getString("Message");
                    }
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return message;
    }

    /**
     * Hands the element's string value to Common.DateFromJsonDate; getAsString throws for objects
     * or arrays.
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            return Common.DateFromJsonDate(json.getAsString());
        }
    }
}
