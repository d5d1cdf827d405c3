/*
 * Fetches helpdesk lookup tables, recent tickets, and service or container records from the remote
 * service held by the caller, and blocks the calling thread until each reply arrives. Each method
 * builds an optional JSON request body, takes the first response the call emits, reads its text,
 * and maps either its "Data" array or the whole object into model types. The mapping uses one
 * shared Gson instance that turns every Date field through DateDeserializer. Failures are logged
 * and not rethrown, so list methods return an empty list, while single-record methods return a
 * default object or null depending on where the failure happened.
 */
package it.ies.mdbdroid.customizations;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.mdbdroid.customizations.taski.Comuni;
import it.ies.mdbdroid.customizations.taski.Vie;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class HelpDeskClass {
    private static final String TAG = "ContentValues";

    /**
     * Source of the remote calls; every method goes through caller.instance, so the caller must
     * have it ready before any method here is used.
     */
    private final MDB caller;
    /**
     * Built once in the constructor and shared by every method, so the Date adapter applies to
     * each Date field of every mapped model.
     */
    private final Gson gson;
    /**
     * Kept after gson is created, but Gson takes its configuration when create() runs, so later
     * changes to this builder do not reach gson.
     */
    GsonBuilder gsonBuilder;

    public HelpDeskClass(MDB Caller) {
        gsonBuilder = new GsonBuilder();
        // The adapter has to be registered before create() on the next line; registering it
        // afterwards would leave Date fields on Gson's default date parsing.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gson = gsonBuilder.create();
        caller = Caller;
    }

    /**
     * Reads each Date element as a string and hands it to the shared DateFromJsonDate helper, so
     * the element must be a JSON value that Gson can return as a string.
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return it.ies.support.common.Common.DateFromJsonDate(json.getAsString());
        }

    }

    /**
     * Reads the maintenance category table with an empty request body and maps its rows to
     * Helpdesk.Categorie. The table readers below follow the same steps and differ only in table
     * name and element type.
     */
    public List<Helpdesk.Categorie> getManutenzione_Categorie() {
        List<Helpdesk.Categorie> list = new ArrayList<>();
        try {
            // firstOrError keeps the first emitted body, or signals an error if the source
            // completes without one; blockingGet rethrows that error, which lands in the outer
            // catch and leaves the list empty.
            Single<ResponseBody> results = caller.instance.getTableData("magazzino_anagrafica_manutenzioni", "").firstOrError();
            // try-with-resources closes the body even when parsing throws, which releases the
            // underlying connection.
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    // The reply must be an object with a "Data" array. If the key is missing,
                    // getJSONArray throws JSONException, which is not an IOException, so it skips
                    // the inner catch and reaches the outer one with the list still empty.
                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    // The anonymous TypeToken subclass keeps the generic element type at runtime,
                    // so Gson builds Categorie objects rather than generic maps.
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    // The array is written back to text and parsed again by Gson: {"Data":[]}
                    // yields an empty list, and {"Data":[{...},{...}]} yields two Categorie items.
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            // Catches call failures, JSON errors, and Gson's runtime parse exceptions; the method
            // still returns the empty list created at the start.
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same steps as the maintenance categories, on the "hd_disservizio_categorie" table with the
     * same element type.
     */
    public List<Helpdesk.Categorie> getAnomalia_Categorie() {
        List<Helpdesk.Categorie> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("hd_disservizio_categorie", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same table-reading steps on "$TipoMateriale", mapped to Common.TipoMateriale.
     */
    public List<Common.TipoMateriale> getTipoMateriale() {
        List<Common.TipoMateriale> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("$TipoMateriale", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Common.TipoMateriale>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same table-reading steps on "TIPI_CONTENITORE_DETAIL", mapped to
     * Common.tipi_contenitore_detail.
     */
    public List<Common.tipi_contenitore_detail> getTipologieContenitoreDetail() {
        List<Common.tipi_contenitore_detail> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("TIPI_CONTENITORE_DETAIL", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Common.tipi_contenitore_detail>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * The only table reader that can narrow its rows, by sending a filter on CodeComune.
     */
    public List<Vie> getVie(String codiceComune) {
        List<Vie> list = new ArrayList<>();
        try {

            // An empty JsonObject serializes as "{}", so a null or empty code sends an unfiltered
            // request, where the other table readers pass an empty string. For a code of A'B the
            // filter becomes CodeComune='A''B'.
            JsonObject jbody = new JsonObject();
            // single quotes are doubled so the value stays inside the quoted literal
            if (codiceComune != null && codiceComune.length() > 0)
                jbody.addProperty("filter", String.format("CodeComune='%s'", codiceComune.replace("'", "''")));

            Single<ResponseBody> results = caller.instance.getTableData("$Vie", jbody.toString()).firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;
                    jsonData = responseBody.string();
                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Vie>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same table-reading steps on "$comuni" with no filter, mapped to Comuni.
     */
    public List<Comuni> getComuni() {
        List<Comuni> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("$comuni", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Comuni>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same table-reading steps on "tipi_contenitore", mapped to Common.tipi_contenitore.
     */
    public List<Common.tipi_contenitore> getTipologieContenitore() {
        List<Common.tipi_contenitore> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("tipi_contenitore", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Common.tipi_contenitore>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same table-reading steps on "hd_abbandoni_categorie", mapped to Helpdesk.Categorie.
     */
    public List<Helpdesk.Categorie> getAbbandono_Categorie() {
        List<Helpdesk.Categorie> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("hd_abbandoni_categorie", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Same table-reading steps on "hd_non_conformita_categorie", mapped to Helpdesk.Categorie.
     */
    public List<Helpdesk.Categorie> getNonConforme_Categorie() {
        List<Helpdesk.Categorie> list = new ArrayList<>();
        try {
            Single<ResponseBody> results = caller.instance.getTableData("hd_non_conformita_categorie", "").firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Asks the helpdesk list endpoint for tickets near a location, optionally limited to one
     * tipologia, and maps the "Data" array to Ticket_Esistenti.
     */
    public List<Helpdesk.Ticket_Esistenti> getElenco_Posizione(Location location, String RefTo, Integer id_tipologia) {
        JsonObject jbody = new JsonObject();
        List<Helpdesk.Ticket_Esistenti> list = new ArrayList<>();

        try {

            // Requests the first page of 20 rows, newest id first, with the total count also asked
            // for; only the rows are read back.
            jbody.addProperty("skip", 0);
            jbody.addProperty("take", 20);
            jbody.addProperty("getTotal", 1);
            jbody.addProperty("sort", "id desc");
            jbody.addProperty("geometrySearchType", "distance_50");
            // The location is converted with MDBGeoHelper.getDBCoordinates using RefTo before it
            // is sent as the search geometry.
            jbody.addProperty("geometrySearch", MDBGeoHelper.getDBCoordinates(location, RefTo));
            JsonArray jfilters = new JsonArray();
            // The {0} placeholder in the filter refers to the first entry of filterParams, which
            // is why the type id is put at index 0.
            jfilters.add(id_tipologia);

            if (id_tipologia != null) {
                jbody.addProperty("filter", "id_tipologia={0}");
            }

            jbody.add("filterParams", jfilters);
            String data = jbody.toString();

            // Sent to the same getElencoHelpDesk endpoint as the method below, differing only in
            // the body.
            Single<ResponseBody> results = caller.instance.getElencoHelpDesk(data).firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    // Gson builds an ArrayList for the List type, so callers get a mutable list
                    // here as well.
                    Type listType = new TypeToken<List<Helpdesk.Ticket_Esistenti>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Lists the 20 newest tickets of one tipologia, narrowed by contract or by client, and returns
     * an empty list on any failure.
     */
    public List<Helpdesk.Ticket_Esistenti> getElencoHelpDesk(String id_cliente, String id_contratto, int id_tipologia) {
        JsonObject jbody = new JsonObject();
        List<Helpdesk.Ticket_Esistenti> list = new ArrayList<>();
        try {
            jbody.addProperty("skip", 0);
            jbody.addProperty("take", 20);
            jbody.addProperty("getTotal", 1);
            jbody.addProperty("sort", "id desc");

            JsonArray jfilters = new JsonArray();
            // id_tipologia is a primitive int, so index 0 is always present and matches {0} in
            // every branch below.
            jfilters.add(id_tipologia);


            // The contract takes priority over the client. For tipologia 3, contract "C1" and
            // client "K2", the filter is "id_tipologia={0} and id_contratto={1}" with params
            // [3,"C1"], and the client is not sent.
            if (id_contratto != null && !id_contratto.isEmpty()) {
                jbody.addProperty("filter", "id_tipologia={0} and id_contratto={1}");
                jfilters.add(id_contratto);
                jbody.add("filterParams", jfilters);
            } else if (id_cliente != null && !id_cliente.isEmpty()) {
                jbody.addProperty("filter", "id_tipologia={0} and id_cliente={1}");
                jfilters.add(id_cliente);
                jbody.add("filterParams", jfilters);
            } else {
                // With neither contract nor client, only the type filter is sent, so params holds
                // the type id alone.
                jbody.addProperty("filter", "id_tipologia={0}");
                jbody.add("filterParams", jfilters);
            }

            String data = jbody.toString();
            Single<ResponseBody> results = caller.instance.getElencoHelpDesk(data).firstOrError();
            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonData = null;

                    jsonData = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonData);
                    JSONArray Jarray = Jobject.getJSONArray("Data");
                    Type listType = new TypeToken<List<Helpdesk.Ticket_Esistenti>>() {
                    }.getType();
                    list = gson.fromJson(Jarray.toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return list;
    }

    /**
     * Looks up one service by code and maps the whole reply object when it contains "titolo".
     */
    public Helpdesk.Anagrafica_Servizio_Dinamica AnagraficaServizi(String cod_servizio) {
        // Returned as is when the reply has no "titolo" key or reading the body throws
        // IOException, so callers receive an object with default field values.
        Helpdesk.Anagrafica_Servizio_Dinamica servizio = new Helpdesk.Anagrafica_Servizio_Dinamica();

        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("cod_servizio", cod_servizio);
            String data = jsonData.toString();

            Single<ResponseBody> results = caller.instance.getAnagraficaServizio(data).firstOrError();

            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonResponse = null;

                    jsonResponse = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonResponse);

                    // Only a reply with "titolo" is mapped; any other reply keeps the default
                    // object instead of producing a partly filled one.
                    if (Jobject.has("titolo")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Servizio_Dinamica>() {
                        }.getType();

                        servizio = gson.fromJson(Jobject.toString(), listType);
                    }

                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            // null marks a failed call or a parse error, including a JSONException thrown inside
            // the inner try, which the IOException catch does not handle.
            return null;
        }
        return servizio;
    }

    /**
     * Looks up a container by its code, passed directly as the call argument rather than in a JSON
     * body, and maps the reply when it contains "magazzino".
     */
    public Helpdesk.Anagrafica_Tipologia verificaMagazzino(String cod_contenitore) {
        Helpdesk.Anagrafica_Tipologia anagrafica = new Helpdesk.Anagrafica_Tipologia();

        try {
            // Unlike the other lookups, no JSON body is built; the raw code is the only argument.
            Single<ResponseBody> results = caller.instance.getTipologiaContenitore(cod_contenitore).firstOrError();

            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonResponse = null;

                    jsonResponse = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonResponse);

                    if (Jobject.has("magazzino")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Tipologia>() {
                        }.getType();

                        anagrafica = gson.fromJson(Jobject.toString(), listType);
                    }

                    // unknown container: replace with a placeholder record of type -1
                    if (anagrafica.magazzino.id == -1) {
                        // The new record carries only the requested code and id_tipo "-1", stored
                        // as a string; any other fields the server sent for magazzino are not
                        // kept.
                        anagrafica.magazzino = new Helpdesk.Anagrafica_Magazzino();
                        anagrafica.magazzino.cod_contenitore = cod_contenitore;
                        anagrafica.magazzino.id_tipo = "-1";
                    }
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            // Any non-IO failure returns null, while an IOException while reading the body returns
            // the default object created at the start.
            return null;
        }
        return anagrafica;
    }

    /**
     * Asks the service-check endpoint for the services of a contract, sending the code under the
     * key "id_contratto".
     */
    public Helpdesk.Anagrafica_Servizio getServiziContratto(String cod_contratto) {
        Helpdesk.Anagrafica_Servizio servizio = new Helpdesk.Anagrafica_Servizio();

        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("id_contratto", cod_contratto);
            String data = jsonData.toString();

            Single<ResponseBody> results = caller.instance.getVerificaServizi(data).firstOrError();

            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonResponse = null;

                    jsonResponse = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonResponse);

                    // The reply is mapped only when it carries "servizi"; otherwise the default
                    // Anagrafica_Servizio is returned.
                    if (Jobject.has("servizi")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Servizio>() {
                        }.getType();

                        servizio = gson.fromJson(Jobject.toString(), listType);
                    }

                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            return null;
        }
        return servizio;
    }

    /**
     * Uses the same endpoint and the same mapping as getServiziContratto, but sends the token
     * under "cod_servizio", so the two requests differ only in that key.
     */
    public Helpdesk.Anagrafica_Servizio verificaServizi(String cod_token) {
        Helpdesk.Anagrafica_Servizio servizio = new Helpdesk.Anagrafica_Servizio();

        try {
            JSONObject jsonData = new JSONObject();

            jsonData.put("cod_servizio", cod_token);
            String data = jsonData.toString();

            Single<ResponseBody> results = caller.instance.getVerificaServizi(data).firstOrError();

            try (ResponseBody responseBody = results.blockingGet()) {

                if (responseBody != null) {
                    String jsonResponse = null;

                    jsonResponse = responseBody.string();

                    JSONObject Jobject = new JSONObject(jsonResponse);

                    if (Jobject.has("servizi")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Servizio>() {
                        }.getType();

                        servizio = gson.fromJson(Jobject.toString(), listType);
                    }

                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            // As in the other single-record lookups, null means the call or the parsing failed,
            // while a default object means the reply had no "servizi" or the body could not be
            // read.
            return null;
        }
        return servizio;
    }

}
