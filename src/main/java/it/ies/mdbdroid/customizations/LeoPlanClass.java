/*
 * Wraps remote calls made through the caller's instance service. Each public method builds a small
 * JSON request, blocks on the first response and maps the body onto model types with one Gson
 * built in the constructor. That Gson parses every Date field with the inner deserializer, which
 * reads wall-clock time in the Europe/Rome zone. The list readers return an empty list on any
 * failure, getAllRisorse returns null, and the two save methods return the integer the server
 * replies with, or null.
 */
package it.ies.mdbdroid.customizations;

import static android.content.ContentValues.TAG;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import it.ies.mdbdroid.CustomInfo;
import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.customizations.leoplan.PianificazioniInfo;
import it.ies.mdbdroid.customizations.leoplan.PlanIndisponibilita;
import it.ies.mdbdroid.customizations.leoplan.PlanRisorse;
import it.ies.mdbdroid.customizations.leoplan.PlanTipoAnomalie;
import it.ies.support.common.Common;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeoPlanClass {
    /** Parent caller class */
    private final MDB caller;
    /**
     * Built once with the Rome date deserializer and reused by every method that maps a response.
     */
    private final Gson gson;
    GsonBuilder gsonBuilder;

    public LeoPlanClass(MDB caller) {
        gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new LeoPlanClass.DateDeserializer());
        gson = gsonBuilder.create();
        this.caller = caller;
    }

    /**
     * Non-static inner class, so each instance is bound to a LeoPlanClass; the constructor creates
     * it using its own instance.
     */
    public class DateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
            String date = json.getAsString();
            // The pattern has no zone field, so the text is read as local time in the zone set
            // next. A new formatter per call also avoids sharing a SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            try {
                // parse reads from the start and ignores trailing text, so fractional seconds or a
                // trailing Z are dropped rather than rejected; text that does not match from the
                // start returns null, leaving the field null.
                return formatter.parse(date);
            } catch (ParseException e) {
                System.err.println(e.getMessage());
                return null;
            }
        }
    }
    /**
     * Sends an empty JSON object and maps the whole reply onto one PlanRisorse; a null body, a
     * network error or malformed JSON all return null.
     */
    public PlanRisorse getAllRisorse(CustomInfo customInfo){
        JSONObject jsonBody = new JSONObject();
        try {
            // Create the json string to send
            String jsonString = jsonBody.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.getLeoPlanListRisorseScheda(jsonString).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            PlanRisorse result = gson.fromJson(str.string(), PlanRisorse.class);

            return result;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return null;
        }
    }

    /**
     * customInfo must not be null, because its start date is read before the try and the resulting
     * exception would reach the caller. The request is {"data": start date via
     * Common.Date_ToJsonFormat, "id_anomalie": []}, and only the reply's "days" array is mapped,
     * one PianificazioniInfo per element.
     */
    public List<PianificazioniInfo> getPianificazioni(CustomInfo customInfo){
        List<PianificazioniInfo> pianificazioniInfos = new ArrayList<>();
        JSONObject jsonBody = new JSONObject();
        Date dataCorrente = customInfo.getStartDate();

        try {
            // Setup parameters
            jsonBody.put("data",Common.Date_ToJsonFormat(dataCorrente));
            jsonBody.put("id_anomalie",new JSONArray());

            // Create the json string to send
            String jsonString = jsonBody.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.getLeoPlanListPianificate(jsonString).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            JSONObject obj = new JSONObject(str.string());
            JSONArray days = obj.getJSONArray("days");

            Type listType = new TypeToken<ArrayList<PianificazioniInfo>>() {}.getType();
            List<PianificazioniInfo> pianificazioni = gson.fromJson(days.toString(), listType);

            return pianificazioni;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            // The pre-built empty list is returned only on failure, so a failure looks the same as
            // an empty days array.
            return pianificazioniInfos;
        }
    }
    /**
     * Requests table p_anagraficamezzi_tipi_indisponibilita through getTableData with an empty
     * JSON filter and maps the reply's "Data" array.
     */
    public List<PlanTipoAnomalie> getTipiAnomalieMezzi(CustomInfo customInfo){
        List<PlanTipoAnomalie> tipiAnomalie = new ArrayList<>();
        JSONObject jsonBody = new JSONObject();

        try {
            // Create the json string to send
            String jsonString = jsonBody.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.getTableData("p_anagraficamezzi_tipi_indisponibilita",jsonString).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            JSONObject obj = new JSONObject(str.string());

            JSONArray days = obj.getJSONArray("Data");

            Type listType = new TypeToken<ArrayList<PlanTipoAnomalie>>() {}.getType();
            // If fromJson throws, this assignment never happens, so the catch still returns the
            // empty list created above.
            tipiAnomalie = gson.fromJson(days.toString(), listType);

            return tipiAnomalie;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return tipiAnomalie;
        }
    }
    /**
     * Same flow as getTipiAnomalieMezzi against operatori_tipi_indisponibilita; both rely on the
     * reply wrapping rows in "Data".
     */
    public List<PlanTipoAnomalie> getTipiAnomalieOperatori(CustomInfo customInfo){
        List<PlanTipoAnomalie> tipiAnomalie = new ArrayList<>();
        JSONObject jsonBody = new JSONObject();

        try {
            // Create the json string to send
            String jsonString = jsonBody.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.getTableData("operatori_tipi_indisponibilita",jsonString).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            JSONObject obj = new JSONObject(str.string());

            JSONArray days = obj.getJSONArray("Data");

            Type listType = new TypeToken<ArrayList<PlanTipoAnomalie>>() {}.getType();
            tipiAnomalie = gson.fromJson(days.toString(), listType);

            return tipiAnomalie;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return tipiAnomalie;
        }
    }

    /**
     * Posts anomalia as JSON text and expects a bare integer body. "42" gives 42, while " 42",
     * "42.0" or a quoted number throw NumberFormatException and yield null. A null anomalia also
     * yields null.
     */
    public Integer saveLeoPlanAnomaliaMezzo(CustomInfo customInfo, JSONObject anomalia){
        Integer result;
        try {
            // Create the json string to send
            String jsonString = anomalia.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.saveLeoPlanAnomaliaMezzo(jsonString).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            String responseString = str.string();
            result = Integer.valueOf(responseString);

            return result;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return null;
        }
    }
    /**
     * Same contract as saveLeoPlanAnomaliaMezzo, sent through saveLeoPlanAnomaliaOperatore; null
     * means the call or the integer parse failed.
     */
    public Integer saveLeoPlanAnomaliaOperatore(CustomInfo customInfo, JSONObject anomalia){
        Integer result;
        try {
            // Create the json string to send
            String jsonString = anomalia.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.saveLeoPlanAnomaliaOperatore(jsonString).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            String responseString = str.string();
            result = Integer.valueOf(responseString);

            return result;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return null;
        }
    }
    /**
     * The body carries only take=15, and id_mezzo travels as a separate service argument. The
     * reply must be a top-level JSON array: parsing it into a JSONArray rejects any other shape
     * before Gson maps it, and the catch returns the empty list.
     */
    public List<PlanIndisponibilita> getIndisponibilitaMezziList(CustomInfo customInfo, Integer id_mezzo){
        List<PlanIndisponibilita> indisponibilita = new ArrayList<>();
        JSONObject jsonBody = new JSONObject();
        // Putting an int under a literal key does not fail here; the catch exists only because put
        // declares JSONException.
        try {
            // Setup parameters
            jsonBody.put("take",15);
        } catch (JSONException ignored) {
        }

        try {
            // Create the json string to send
            String jsonString = jsonBody.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.getIndisponibilitaMezziList(jsonString,id_mezzo).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            JSONArray obj = new JSONArray(str.string());

            Type listType = new TypeToken<ArrayList<PlanIndisponibilita>>() {}.getType();
            indisponibilita = gson.fromJson(obj.toString(), listType);

            return indisponibilita;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return indisponibilita;
        }
    }
    /**
     * Same flow as getIndisponibilitaMezziList, with id_operatore, the same take of 15 and the
     * same empty-list fallback.
     */
    public List<PlanIndisponibilita> getIndisponibilitaOperatoriList(CustomInfo customInfo, Integer id_operatore){
        List<PlanIndisponibilita> indisponibilita = new ArrayList<>();
        JSONObject jsonBody = new JSONObject();
        try {
            // Setup parameters
            jsonBody.put("take",15);
        } catch (JSONException ignored) {
        }

        try {
            // Create the json string to send
            String jsonString = jsonBody.toString();
            // Execute the remote service
            Single<ResponseBody> observable =
                    caller.instance.getIndisponibilitaOperatoriList(jsonString,id_operatore).firstOrError();
            // Get the returned data using RxJava
            ResponseBody str = observable.blockingGet();

            JSONArray obj = new JSONArray(str.string());

            Type listType = new TypeToken<ArrayList<PlanIndisponibilita>>() {}.getType();
            indisponibilita = gson.fromJson(obj.toString(), listType);

            return indisponibilita;
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
            return indisponibilita;
        }
    }
}
