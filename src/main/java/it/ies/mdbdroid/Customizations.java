/*
 * Connects an MDB instance to its customer-specific modules: it builds the module object chosen by
 * an integer type, loads reporting types and Taski mission data into local SQLite databases, and
 * uploads queued help-desk reports, Taski results, mission events and check-in data. Most network
 * paths log in through askLogin with a user's name and password, use the returned token for the
 * real request, and report through caller.listener with onLoadingDone or, 500 ms later,
 * onLoadingDoneWithError. Downloaded JSON becomes SQL strings from the per-table helper classes,
 * executed one by one on caller.getCurrentDB(). The syncInProgress flag stops overlapping Taski
 * uploads.
 */
package it.ies.mdbdroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;

import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.components.Utils;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.Classes.AttivitaDetail;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.mdbdroid.customizations.HelpDeskClass;
import it.ies.mdbdroid.customizations.ICOFunzioni;
import it.ies.mdbdroid.customizations.LeoPlanClass;
import it.ies.mdbdroid.customizations.Segnalazione;
import it.ies.mdbdroid.customizations.TaskiClass;
import it.ies.mdbdroid.customizations.taski.AttivitaInfo;
import it.ies.mdbdroid.customizations.taski.CategorieInfo;
import it.ies.mdbdroid.customizations.taski.Categorie_Attivita;
import it.ies.mdbdroid.customizations.taski.Comuni;
import it.ies.mdbdroid.customizations.taski.Enti;
import it.ies.mdbdroid.customizations.taski.EsitazioniInfo;
import it.ies.mdbdroid.customizations.taski.Eventi_Missione;
import it.ies.mdbdroid.customizations.taski.MezziInfo;
import it.ies.mdbdroid.customizations.taski.MissioneInfo;
import it.ies.mdbdroid.customizations.taski.MissioniSchedeEseguitoInfo;
import it.ies.mdbdroid.customizations.taski.MissioniSchedeRelazioni;
import it.ies.mdbdroid.customizations.taski.ObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.OperatoriInfo;
import it.ies.mdbdroid.customizations.taski.PackagesInfo;
import it.ies.mdbdroid.customizations.taski.SchedeInfo;
import it.ies.mdbdroid.customizations.taski.Stati;
import it.ies.mdbdroid.customizations.taski.TemplateEsitiInfo;
import it.ies.mdbdroid.customizations.taski.TemplateInfo;
import it.ies.mdbdroid.customizations.taski.TemplatePackageInfo;
import it.ies.mdbdroid.customizations.taski.TipiAttivitaInfo;
import it.ies.mdbdroid.customizations.taski.TipiEsitiInfo;
import it.ies.mdbdroid.customizations.taski.TipiEsitiWf;
import it.ies.mdbdroid.customizations.taski.TipiMateriali;
import it.ies.mdbdroid.customizations.taski.TipiMotivazioniInfo;
import it.ies.mdbdroid.customizations.taski.TipiObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.TipiSchede;
import it.ies.mdbdroid.customizations.taski.TipiSegnalazioniInfo;
import it.ies.mdbdroid.customizations.taski.TipiTurniInfo;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.mdbdroid.managers.dataobjects.DBTables;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.models.CheckBody;
import it.ies.support.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import timber.log.Timber;

/**
 * Classe per la gestione delle customizzazioni
 */
public class Customizations {

    private final static String TAG = "CUSTOMIZATIONS";
    /**
     * Module identifiers compared with == against the type argument of the prepareClassList
     * methods; eraseAllCustom reacts only to SEGNALAZIONI. The first three are final constants,
     * while the last three are plain mutable statics, so a reassignment anywhere would change
     * which branch a given type selects.
     */
    public final static int LEODRIVER = 803;
    public final static int LEOPLAN = 804;
    public final static int TASKI = 802;
    public static int SEGNALAZIONI = 801;
    public static int HELPDESK = 805;
    public static int ICO = 806;

    /**
     * Module objects, each left null until a prepareClassList call with the matching type builds
     * it; a later call with the same type replaces the instance.
     */
    public TaskiClass taski;
    public LeoPlanClass leoplan;
    public HelpDeskClass HelpDeskClasse;
    public ICOFunzioni ICOClasse;
    /**
     * Reporting types that name a reference table, one DBStartingClass per table name; filled by
     * loadSegnalazioni or rebuilt from the COMPLEX_SEGANALAZIONI_JSON custom info, and fed to
     * caller.extractInitClasses.
     */
    private List<DBStartingClass> complexSegnalazione;
    /**
     * All reporting types that are not closed; putCorrectIconInfo and
     * putCorrectDescriptionTitleInfo iterate it, so it must be set before either runs, and
     * saveSegnalazioniData stores it as SEGNALAZIONI_JSON.
     */
    private List<Segnalazione> segnalazioniList;
    /**
     * Reporting types without a reference table; filled only by loadSegnalazioni and read only by
     * createFakeClassFromSimple, so the offline restore path leaves it untouched.
     */
    private ArrayList<Segnalazione> simpleSegnalazioni;

    /**
     * Guard for sendAllTaski: set when an upload starts and cleared on its early returns, in both
     * subscriber callbacks and in its catch block, so a call arriving while another upload is
     * pending returns at once without notifying the listener.
     */
    private boolean syncInProgress = false;

    /**
     * Base address of the remote API read from the license data; when it is empty, syncHelpDesk
     * and sendAllTaski skip their connection-speed check.
     */
    private String mdbapiUrl = "";

    /**
     * The owning MDB instance, source of the database, the network client instance, the listener,
     * the context and the storage path used throughout.
     */
    final private MDB caller;

    /**
     * Inizializzatore
     *
     * @param ctx
     */
    public Customizations(MDB ctx) {
        caller = ctx;
        // The API address is read once here, so later license changes do not reach mdbapiUrl for
        // the life of this object.
        mdbapiUrl = caller.getLicenseInfo().GetCustomData("URL_MDBAPI");
    }

    /**
     * Inizializza la classe di crustomizzazione corretta
     *
     * @param type
     */
    public void prepareClassList(int type) {
        // Separate if statements rather than else-if; since the identifiers hold distinct values,
        // at most one branch matches. SEGNALAZIONI starts an asynchronous download instead of
        // building a module object, and an unknown type does nothing.
        if (type == SEGNALAZIONI) loadSegnalazioni();
        if (type == TASKI) {
            taski = new TaskiClass(caller);
        }
        if (type == LEOPLAN) {
            leoplan = new LeoPlanClass(caller);
        }
        if (type == HELPDESK) {
            HelpDeskClasse = new HelpDeskClass(caller);
        }

        if (type == ICO) {
            ICOClasse = new ICOFunzioni(caller);
        }
    }

    /**
     * Inizializza la classe di crustomizzazione corretta, cercando di caricare quelli offline
     * fallisce e li scarica dalla rete se possibile
     *
     * @param type
     * @param isOnline
     */
    public void prepareClassListLoadOrInit(int type, CustomInfo customInfo, boolean isOnline, boolean sync) {
        // Prefers local data: SEGNALAZIONI restores from saved custom info, TASKI builds its
        // module and lets loadOrInitTaskiInfo decide whether to download, LEOPLAN only builds its
        // module, and HELPDESK or ICO fall through to prepareClassList because they have nothing
        // to load. customInfo, isOnline and sync are used only on the TASKI branch.
        if (type == SEGNALAZIONI) {
            loadOrInitSegnalazioni();
        }
        if (type == TASKI) {
            taski = new TaskiClass(caller);
            loadOrInitTaskiInfo(customInfo, isOnline, sync);
        }
        if (type == LEOPLAN) {
            leoplan = new LeoPlanClass(caller);
        }
        if (type == HELPDESK || type == ICO) prepareClassList(type);
    }

    /**
     * Riminia la classe caricando sempre dalla rete
     *
     * @param type
     */
    public void prepareClassListInit(int type, CustomInfo customInfo) {
        // Forces a download for SEGNALAZIONI and TASKI regardless of local data; the empty string
        // passed to loadTaskiInfo is what the listener receives through onLoadingDone on success.
        // customInfo is dereferenced only on the TASKI branch.
        if (type == SEGNALAZIONI) loadSegnalazioni();
        if (type == TASKI) {
            taski = new TaskiClass(caller);
            loadTaskiInfo("", customInfo.getStartDate(), customInfo.getEndDate(), customInfo.getIDOPeratore());
        }
        if (type == LEOPLAN) {
            leoplan = new LeoPlanClass(caller);
        }
        if (type == HELPDESK || type == ICO) prepareClassList(type);
    }

    /**
     * Fallback used when taskievo.db has no AttivitaInfo table: online it downloads the full Taski
     * data for the customInfo date range and operator, offline it only shows a toast and does not
     * call the listener.
     */
    private void Sincronizza_Taski(CustomInfo customInfo, boolean isOnline) {
        if (isOnline)
            loadTaskiInfo("", customInfo.getStartDate(), customInfo.getEndDate(), customInfo.getIDOPeratore());
        else
            IesToast.ShowIesToast(caller.ctx, caller.ctx.getString(R.string.alert_activate_connection), Toast.LENGTH_LONG).show();
    }


    /**
     * Opens taskievo.db first so the table check and the counts run against it. With the table
     * present, a download starts only when sync_status is empty, the device is online, and either
     * AttivitaInfo is empty or remoteCall asks for a refresh; otherwise the listener is told
     * loading is done. Example: 25 activities, 0 queued rows and remoteCall false give
     * onLoadingDone("") with no download; 3 queued rows block the download whatever the other
     * values, because loadTaskiInfo rebuilds the database through prepareNewSql.
     */
    private void loadOrInitTaskiInfo(CustomInfo customInfo, boolean isOnline, boolean remoteCall) {
        try {
            caller.finalizeLoad(caller.storagePath + "/taskievo.db", false);
            if (Common.isTableExists(Collections.singletonList("AttivitaInfo"), caller.getCurrentDB())) {
                Cursor c = caller.getCurrentDB().rawQuery("SELECT Count(*) total FROM AttivitaInfo", null);
                c.moveToFirst();
                int total = c.getInt(0);
                c.close();


                // Counts rows still waiting to be uploaded; if sync_status does not exist the
                // query throws and the catch block below handles it.
                Cursor cSync = caller.getCurrentDB().rawQuery("SELECT Count(*)  FROM sync_status", null);
                cSync.moveToFirst();
                int totalSync = cSync.getInt(0);
                cSync.close();

                if (totalSync == 0 && (total < 1 || remoteCall) && isOnline) {
                    loadTaskiInfo("", customInfo.getStartDate(), customInfo.getEndDate(), customInfo.getIDOPeratore());
                } else if (caller.listener != null) {
                    caller.listener.onLoadingDone("");
                }
            } else {
                Sincronizza_Taski(customInfo, isOnline);
            }

        } catch (Exception e) {
            // Online, a failure still ends loading with onLoadingDone("") after the error toast,
            // so the caller is not left waiting; offline only the connection toast appears.
            Timber.tag(TAG).d("LOADING TASKI ERROR");
            if (isOnline) {
                IesToast.ShowIesToast(caller.ctx, caller.ctx.getString(R.string.msg_error), Toast.LENGTH_LONG).show();
                caller.listener.onLoadingDone("");
            } else {
                IesToast.ShowIesToast(caller.ctx, caller.ctx.getString(R.string.alert_activate_connection), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Logs in asynchronously and, when the reply carries a token, stores it on the given
     * NetworkManager. A reply without token throws inside onNext, and RxJava routes that exception
     * to the error consumer, which logs it and reports it to the listener after 500 ms; a
     * JSONException while building the body is only logged.
     */
    public void setToken(User user, NetworkManager model) {
        JSONObject loginInfo = new JSONObject();
        String[] token = new String[1];
        try {
            loginInfo.put("username", user.Name);
            loginInfo.put("password", user.Password);
            Observable<ResponseBody> loginCall = caller.instance.askLogin(loginInfo.toString());
            loginCall.subscribe(
                    responseBody -> {
                        JSONObject data = new JSONObject(responseBody.string());
                        if (data.has("token")) {
                            token[0] = data.getString("token");
                            model.setMBDToken(token[0]);
                        } else {
                            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user.Name));
                        }
                    }, err -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> {
                                caller.listener.onLoadingDoneWithError(err, null);
                            }, 500);
                    });
        } catch (JSONException e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
        }
    }

    /**
     * Same login as setToken but returns the token instead of storing it. It returns "" when the
     * body cannot be built; otherwise it returns whatever token[0] holds when subscribe returns,
     * which is null unless askLogin has already delivered its reply on the calling thread. The
     * one-element array lets the lambda write the result.
     */
    public String Token(User user) {
        JSONObject loginInfo = new JSONObject();
        String[] token = new String[1];
        try {
            loginInfo.put("username", user.Name);
            loginInfo.put("password", user.Password);
            Observable<ResponseBody> loginCall = caller.instance.askLogin(loginInfo.toString());
            loginCall.subscribe(
                    responseBody -> {
                        JSONObject data = new JSONObject(responseBody.string());
                        if (data.has("token")) {
                            token[0] = data.getString("token");
                        } else {
                            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user.Name));
                        }
                    }, err -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> {
                                caller.listener.onLoadingDoneWithError(err, null);
                            }, 500);
                    });
        } catch (JSONException e) {
            return "";
        }
        return token[0];
    }

    /**
     * Builds one upload JSON per report, picks one of four endpoints from the report's tipologia,
     * then zips all calls so the replies are checked together. Replies with Code -1 become
     * Errori_Upload entries, and the listener hears once: HELPDESK_OK, or the error list through
     * onSentWithMDBEndUserException. The returned Exception covers only failures while preparing
     * the calls; network failures reach onLoadingDoneWithError instead, and a null return means
     * the calls were started, not finished.
     */
    private Exception sendAllHelpDesk(List<Helpdesk.Segnalazioni> segnalazioniList, int timeout, File directory, String field, Context context, String token, String tokenMDB) {

        List<Observable<?>> allCalls = new ArrayList<>();
        try {
            if (caller == null) {
                throw new Exception();
            }
            // Filled inside the zip function and read by the success consumer, which runs after
            // it, so this one list carries the per-report rejections between the two.
            List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> err_upload = new ArrayList<>();
            for (Helpdesk.Segnalazioni singleSegna : segnalazioniList) {
                Helpdesk.Segnalazione_Upload_JSON segnalazione_uploadJSON = new Helpdesk.Segnalazione_Upload_JSON();
                segnalazione_uploadJSON.id_tipologia = singleSegna.getIdTipologia();

                // The same state id, 1, goes with every report; the source and mode fields below
                // are fixed values too.
                segnalazione_uploadJSON.id_stato = 1;
                //id_fonte=5  indica che sono relativi ad APP
                segnalazione_uploadJSON.id_fonte = 5;

                segnalazione_uploadJSON.data_creazione = singleSegna.getDataInserimento();
                //106 da APP
                segnalazione_uploadJSON.id_modalita_segnalazione = 106;
                //inserisco geometry
                android.location.Location geometry = singleSegna.getPosizione(field);
                // The report position for the given field is converted to the database coordinate
                // format by MDBGeoHelper before serialisation.
                segnalazione_uploadJSON.geometry = MDBGeoHelper.getDBCoordinates(geometry, field);

                segnalazione_uploadJSON.cod_comune = singleSegna.getCodeComune();
                segnalazione_uploadJSON.codevia = singleSegna.getCodeVia();
                segnalazione_uploadJSON.civico_intervento = singleSegna.getCivico_intervento();

                // Optional identifiers and notes are copied only when non-null and non-empty;
                // otherwise the fields keep whatever default Segnalazione_Upload_JSON gives them,
                // and Gson leaves null fields out of the JSON by default.
                if (singleSegna.getIdContratto() != null && !singleSegna.getIdContratto().isEmpty()) {
                    segnalazione_uploadJSON.id_contratto = singleSegna.getIdContratto();
                }
                if (singleSegna.getIdCliente() != null && !singleSegna.getIdCliente().isEmpty()) {
                    segnalazione_uploadJSON.id_cliente = singleSegna.getIdCliente();
                }
                if (singleSegna.getID_Dispositivo() != null && !singleSegna.getID_Dispositivo().isEmpty()) {
                    segnalazione_uploadJSON.codice_dispositivo = singleSegna.getID_Dispositivo();
                }

                if (singleSegna.getNote() != null && !singleSegna.getNote().isEmpty()) {
                    segnalazione_uploadJSON.note = singleSegna.getNote();
                }


                // Type-specific data is added only when the report has a category; the tipologia
                // is compared with integer resources. For non-conformity, a report with a service
                // id gets a one-element dataNonConformi list, while one without gets the same
                // servizio fields serialised as a JSON string into dataNonConformiManuale.
                if (singleSegna.getIdCategoria() != null && singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_NONCONFORME)) {
                    segnalazione_uploadJSON.dati_tipologia = new Helpdesk.Classe_Tipologia();
                    segnalazione_uploadJSON.dati_tipologia.id_non_conformita_categoria = singleSegna.getIdCategoria();
                    if (singleSegna.getID_Servizio() != null) {
                        segnalazione_uploadJSON.dati_tipologia.dataNonConformi = new ArrayList<>();
                        Helpdesk.Classe_Dati_Servizio servizio = new Helpdesk.Classe_Dati_Servizio();
                        servizio.id_servizio = singleSegna.getID_Servizio();
                        if (singleSegna.getCodice_Letto() != null) {
                            servizio.cod_contenitore = singleSegna.getCodice_Letto();
                        }

                        if (singleSegna.getTipoServizio() != null && !singleSegna.getTipoServizio().isEmpty()) {
                            servizio.id_tiposervizio = singleSegna.getTipoServizio();
                        }

                        segnalazione_uploadJSON.dati_tipologia.dataNonConformi.add(servizio);
                    } else {
                        Helpdesk.Classe_Dati_Servizio servizio = new Helpdesk.Classe_Dati_Servizio();

                        if (singleSegna.getCodice_Letto() != null) {
                            servizio.cod_contenitore = singleSegna.getCodice_Letto();
                        }

                        if (singleSegna.getTipoServizio() != null && !singleSegna.getTipoServizio().isEmpty()) {
                            servizio.id_tiposervizio = singleSegna.getTipoServizio();
                        }

                        Gson gson = new Gson();
                        // The upload JSON holds this service data as a quoted string rather than
                        // as a nested object.
                        segnalazione_uploadJSON.dati_tipologia.dataNonConformiManuale = gson.toJson(servizio);
                    }
                } else if (singleSegna.getIdCategoria() != null && singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_ABBANDONO)) {
                    segnalazione_uploadJSON.dati_tipologia = new Helpdesk.Classe_Tipologia();
                    segnalazione_uploadJSON.dati_tipologia.id_abbandono_categoria = singleSegna.getIdCategoria();
                    segnalazione_uploadJSON.dati_tipologia.dataAbbandono = new ArrayList<>();
                    Helpdesk.Classe_Dati_Servizio servizio = new Helpdesk.Classe_Dati_Servizio();


                    if (singleSegna.getID_Servizio() != null) {
                        servizio.id_servizio = singleSegna.getID_Servizio();
                    }
                    if (singleSegna.getCodice_Letto() != null) {
                        servizio.cod_contenitore = singleSegna.getCodice_Letto();
                    }

                    if (singleSegna.getTipoServizio() != null && !singleSegna.getTipoServizio().isEmpty()) {
                        servizio.id_tiposervizio = singleSegna.getTipoServizio();
                    }

                    segnalazione_uploadJSON.dati_tipologia.dataAbbandono.add(servizio);

                } else if (singleSegna.getIdCategoria() != null && singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_ANOMALIA)) {
                    segnalazione_uploadJSON.dati_tipologia = new Helpdesk.Classe_Tipologia();
                    segnalazione_uploadJSON.dati_tipologia.id_disservizio_categoria = singleSegna.getIdCategoria();
                } else if (singleSegna.getIdCategoria() != null && singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_MANUTENZIONE)) {
                    segnalazione_uploadJSON.dati_tipologia = new Helpdesk.Classe_Tipologia();
                    segnalazione_uploadJSON.dati_tipologia.id_magazzino_anagrafica_manutenzione = singleSegna.getIdCategoria();

                    if (singleSegna.getID_Servizio() != null) {
                        segnalazione_uploadJSON.dati_tipologia.id_servizio = singleSegna.getID_Servizio();
                    }
                    if (singleSegna.getCodice_Letto() != null) {
                        segnalazione_uploadJSON.dati_tipologia.cod_contenitore = singleSegna.getCodice_Letto();
                    }

                    if (singleSegna.getTipoServizio() != null && !singleSegna.getTipoServizio().isEmpty()) {
                        segnalazione_uploadJSON.dati_tipologia.id_tiposervizio = singleSegna.getTipoServizio();
                    }
                }


                // Attachment names are resolved against the given directory with no existence
                // check, so each named file is handed to the network call as is.
                List<File> lstFiles = new ArrayList<>();
                for (String fileAllegati : singleSegna.getFileAllegati()) {
                    File singleF = new File(directory, fileAllegati);
                    lstFiles.add(singleF);
                }
                Gson gson = new Gson();
                String jsonString = gson.toJson(segnalazione_uploadJSON);


                // A null or empty token switches to tokenMDB with the flag set true. Example:
                // syncHelpDesk without full user credentials passes a null token and mdbUs, so
                // check is true and mdbUs is sent.
                boolean check = false;
                if (token == null || token.length() == 0) {
                    check = true;
                }

                // Endpoint chosen by tipologia; a report matching none of the four types adds no
                // call, so allCalls can be shorter than segnalazioniList.
                if (singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_ABBANDONO)) {
                    Observable<ResponseBody> bodyObservable = caller.instance.HelpDeskInsertEsito(jsonString, lstFiles, timeout, check ? tokenMDB : token, check);
                    allCalls.add(bodyObservable);
                } else if (singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_NONCONFORME)) {
                    Observable<ResponseBody> bodyObservable = caller.instance.HelpDeskInsertEsito_NC(jsonString, lstFiles, timeout, check ? tokenMDB : token, check);
                    allCalls.add(bodyObservable);
                } else if (singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_ANOMALIA)) {
                    Observable<ResponseBody> bodyObservable = caller.instance.HelpDeskInsertEsito_Anomalia(jsonString, lstFiles, timeout, check ? tokenMDB : token, check);
                    allCalls.add(bodyObservable);
                } else if (singleSegna.getIdTipologia() == context.getResources().getInteger(R.integer.ID_MANUTENZIONE)) {
                    Observable<ResponseBody> bodyObservable = caller.instance.HelpDeskInsertEsito_Manutenzione(jsonString, lstFiles, timeout, check ? tokenMDB : token, check);
                    allCalls.add(bodyObservable);
                }
            }

            // zip emits once after every call has replied and fails as soon as any one fails,
            // sending that error to the error consumer. With an empty allCalls list it completes
            // without emitting, so neither listener method is called.
            Observable.zip(allCalls, responses -> {
                List<String> loaded = new ArrayList<>();
                // num_trav takes reply i as belonging to report i of segnalazioniList, which
                // matches when every report produced a call; the replies keep the order of
                // allCalls.
                int num_trav = -1;
                for (Object responseBody : responses) {
                    num_trav++;
                    if (responseBody != null) {
                        String tempUrOut = ((ResponseBody) responseBody).string();

                        // An empty body ends the scan, so replies after it are not checked for
                        // Code -1.
                        if (tempUrOut.length() == 0)
                            break;
                        JSONObject object = new JSONObject(tempUrOut);
                        // Code -1 marks a rejected report; its id and, when present, the server
                        // Message are recorded, while any other code counts as accepted.
                        if (object.has("Code") && object.getInt("Code") == -1) {
                            it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload err_temp = new it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload();
                            err_temp.id = segnalazioniList.get(num_trav).getID();
                            if (object.has("Message")) {
                                err_temp.desc_errore = object.getString("Message");
                            }
                            err_upload.add(err_temp);
                        }
                    }
                }
                Timber.tag(TAG).d("HELPDESK.INSERTED");
                return loaded;
            }).subscribe(o -> {
                // Runs on the UI thread through the context cast to Activity, so caller.ctx must
                // be an Activity here.
                if (err_upload.size() == 0) {
                    ((Activity) caller.ctx).runOnUiThread(() -> {
                        caller.listener.onLoadingDone("HELPDESK_OK");
                    });
                } else {
                    ((Activity) caller.ctx).runOnUiThread(() -> {
                        caller.listener.onSentWithMDBEndUserException(err_upload, "HELPDESK_OK");
                    });
                }
            }, err -> {
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDoneWithError(err, null);
                    }, 500);
            });
            return null;

        } catch (Exception a) {
            return a;
        }
    }


    /**
     * Checks preconditions, then sends the reports either with a token from a fresh login or with
     * the MDB token. An empty list reports an error to the listener after 500 ms and also returns
     * an exception, so both channels see it. When mdbapiUrl is set, a ping whose cnt plus dns
     * exceeds 1000 aborts the same way; for example cnt 700 and dns 400 sum to 1100 and stop the
     * sync.
     */
    public Exception syncHelpDesk(List<Helpdesk.Segnalazioni> segnalazioniList, int timeout, File directory, String field, Context context, User us, String mdbUs) {

        try {
            if (caller == null) {
                throw new Exception();
            }
            if (segnalazioniList.size() == 0) {
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(new Exception("Errore di sistema, sincronizzazione non effettuata"), null);
                }, 500);
                throw new Exception();
            }

            try {
                if (mdbapiUrl.length() > 0) {
                    URL urlApi = new URL(mdbapiUrl);
                    Common.Ping pingApi = Common.ping(urlApi, caller.ctx);
                    if ((pingApi.cnt + pingApi.dns) > 1000) {
                        Utils.runDelayed(() -> {
                            caller.listener.onLoadingDoneWithError(new Exception(String.format("Connessione internet troppo lenta ( CNT %s, DNS %s)", pingApi.cnt, pingApi.dns)), null);
                        }, 500);
                        throw new Exception();
                    }
                }
            } catch (MalformedURLException e) {
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(new Exception("URL di test ping in formato errato - verificare con produttore"), null);
                }, 500);
                throw new Exception();
            }

            try {
                // With a full user name and password the call logs in and passes the token with an
                // empty tokenMDB; otherwise it sends straight away with a null token and mdbUs,
                // which sendAllHelpDesk treats as the MDB-token case.
                if (us != null && us.Name != null && us.Password != null) {
                    JSONObject loginInfo = new JSONObject();
                    loginInfo.put("username", us.Name);
                    loginInfo.put("password", us.Password);

                    Observable<ResponseBody> loginCall = caller.instance.askLogin(loginInfo.toString());
                    loginCall.subscribe(
                            responseBody -> {
                                JSONObject data = new JSONObject(responseBody.string());
                                if (data.has("token")) {
                                    String token = data.getString("token");
                                    Exception sendErr = sendAllHelpDesk(segnalazioniList, timeout, directory, field, context, token, "");
                                    // An exception returned by sendAllHelpDesk is rethrown inside
                                    // onNext so RxJava hands it to the error consumer below.
                                    if (sendErr != null) throw sendErr;
                                } else {
                                    throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", us.Name));
                                }
                            }, err -> {
                                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                                if (caller.listener != null)
                                    Utils.runDelayed(() -> {
                                        caller.listener.onLoadingDoneWithError(err, null);
                                    }, 500);
                            });
                } else {
                    Exception sendErr = sendAllHelpDesk(segnalazioniList, timeout, directory, field, context, null, mdbUs);
                    if (sendErr != null) throw sendErr;
                }
            } catch (Exception a) {
                Timber.tag(TAG).d("ERROR GETTING ATTIVITA ATTACH");
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDoneWithError(a, null);
                    }, 500);
            }
            return null;
        } catch (Exception a) {
            return a;
        }
    }

    /**
     * Posts all events as one JSON array and blocks the calling thread until the reply arrives. A
     * reply that parses as a JSON array leads to deleting each sent event from EVENTI_MISSIONE by
     * id_orig; errors before the deletes are only logged, nothing is removed and the method still
     * returns null. Only failures while serialising or building the call are returned.
     */
    public Exception SyncEventi(List<Eventi_Missioni_Detail> allEventi) {
        try {
            String allJSON = new Gson().toJson(allEventi);
            Single<ResponseBody> evento = caller.instance.postMissioniSchedeEseguiteEventi(allJSON).firstOrError();

            // try-with-resources closes the response body; firstOrError makes blockingGet throw
            // when the observable ends without an item, and the catch below logs that.
            try (ResponseBody attivitaBody = evento.blockingGet()) {
                if (null != attivitaBody) {
                    JSONArray documentResp = new JSONArray(attivitaBody.string());
                    for (Eventi_Missioni_Detail sent : allEventi) caller.getCurrentDB().delete("EVENTI_MISSIONE", "id = ?", new String[]{String.valueOf(sent.id_orig)});
                } else {
                    Timber.tag(TAG).d("ERROR IN SyncEventi, no body ");
                }
            } catch (Exception e) {
                Timber.tag(TAG).d("ERROR IN SyncEventi ", e);
            }
            return null;
        } catch (Exception ee) {
            return ee;
        }
    }

    /**
     * Collects queued rows from sync_status, logs in as the current user and hands the batch to
     * sendAllTaski. The cap is 1000 rows when currentSchedaTaski is 0 and 10 otherwise; any row
     * past the cap stays queued and switches customInfo to only-push mode. Example:
     * currentSchedaTaski 5 with 14 queued rows sends the first 10 and sets only-push, so
     * sendAllTaski erases just those 10 afterwards and the other 4 wait. With no user an exception
     * is returned without calling the listener.
     */
    public Exception syncTaski(CustomInfo customInfo, int currentDownload, int currentSchedaTaski, int idmissione, int fromSchedaId) {
        try {
            Cursor c = caller.getCurrentDB().rawQuery("SELECT element_id, description, custom_body FROM sync_status", null);
            c.moveToFirst();
            List<AttivitaDetail> allAttivita = new ArrayList<>();
            User us = LoginUserManager.getCurrentUser();
            if (us == null) {
                return new Exception("Nessun operatore abilitato all\'invio delle informazioni");
            }
            int limite_tot = 10;
            if (currentSchedaTaski == 0) {
                limite_tot = 1000;
            }
            if (c.moveToFirst()) {
                do {
                    if (allAttivita.size() >= limite_tot)
                        customInfo.setOnlyPush(true);
                    else {
                        AttivitaDetail attivita = new AttivitaDetail();
                        attivita.setID(c.getInt(0));
                        attivita.setDescription(c.getString(1));
                        attivita.setBody(c.getString(2));
                        allAttivita.add(attivita);
                    }
                } while (c.moveToNext());
            }
            c.close();

            // An empty queue skips the upload and goes straight to a full download for the
            // customInfo range.
            if (allAttivita.size() == 0) {
                loadTaskiInfo("", customInfo.getStartDate(), customInfo.getEndDate(), customInfo.getIDOPeratore());
                return null;
            }

            JSONObject loginInfo = new JSONObject();
            loginInfo.put("username", us.Name);
            loginInfo.put("password", us.Password);

            Observable<ResponseBody> loginCall = caller.instance.askLogin(loginInfo.toString());
            loginCall.subscribe(
                    responseBody -> {
                        JSONObject data = new JSONObject(responseBody.string());
                        if (data.has("token")) {
                            String token = data.getString("token");
                            sendAllTaski(token, allAttivita, customInfo, currentDownload, idmissione, fromSchedaId);
                        } else {
                            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", us.Name));
                        }
                    }, err -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> {
                                caller.listener.onLoadingDoneWithError(err, null);
                            }, 500);
                    });

            return null;
        } catch (Exception ee) {
            return ee;
        }
    }

    /**
     * Uploads one batch: regular rows go one call each to taskInsertEsito with their file
     * attachments, while rows described as tronchi are merged into one array sent through
     * taskiInsertEsitiMultipli. The method returns early when another upload is running, when the
     * batch is empty, or when the connection check fails, clearing syncInProgress on each early
     * return after setting it.
     */
    private void sendAllTaski(String token, List<AttivitaDetail> allAttivita, CustomInfo customInfo, int currentDownload, int idmissione, int fromSchedaId) {
        List<Observable<?>> allCalls = new ArrayList<>();
        if (caller == null) {
            return;
        }
        if (syncInProgress) {
            return;
        } else {
            syncInProgress = true;
        }
        if (allAttivita.size() == 0) {
            Utils.runDelayed(() -> {
                caller.listener.onLoadingDoneWithError(new Exception("Errore di sistema, sincronizzazione non effettuata"), null);
            }, 500);
            syncInProgress = false;
            return;
        }

        try {
            // Same connection-speed rule as syncHelpDesk: with an API address set, cnt plus dns
            // above 1000 aborts the upload.
            if (mdbapiUrl.length() > 0) {
                URL urlApi = new URL(mdbapiUrl);
                Common.Ping pingApi = Common.ping(urlApi, caller.ctx);
                if ((pingApi.cnt + pingApi.dns) > 1000) {
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDoneWithError(new Exception(String.format("Connessione internet troppo lenta ( CNT %s, DNS %s)", pingApi.cnt, pingApi.dns)), null);
                    }, 500);
                    syncInProgress = false;
                    return;
                }
            }
        } catch (MalformedURLException e) {
            Utils.runDelayed(() -> {
                caller.listener.onLoadingDoneWithError(new Exception("URL di test ping in formato errato - verificare con produttore"), null);
            }, 500);
            syncInProgress = false;
            return;
        }

        try {
            // The token is stored on the network instance before any call is built;
            // taskiInsertEsitiMultipli is given no token argument, unlike taskInsertEsito.
            caller.instance.setMBDToken(token);
            JsonArray allInfo = new JsonArray();
            List<File> sentFiles = new ArrayList<>();
            for (AttivitaDetail attivita : allAttivita) {
                List<File> lstFiles = new ArrayList<>();
                Gson gson = new Gson();
                JsonObject post_taski_body = gson.fromJson(attivita.getBody(), JsonObject.class);
                // Attachments are keys of the CampiRegistrazione object whose names contain file_;
                // when that member is missing or not an object an empty object is used, so the row
                // goes without files. Each such key names a file in the app's external files
                // directory and is attached only if it exists.
                String objSegna = post_taski_body.get("CampiRegistrazione") instanceof JsonObject ? post_taski_body.get("CampiRegistrazione").toString() : "{}";
                JsonObject obj = gson.fromJson(objSegna, JsonObject.class);
                for (String fileColumn : obj.keySet()) {
                    if (fileColumn.contains("file_")) {
                        File singleF = new File(caller.ctx.getExternalFilesDir(null), fileColumn);
                        if (singleF.exists()) {
                            lstFiles.add(singleF);
                        }
                    }
                }
                // sentFiles gathers every attachment of the batch so the only-push branch can
                // delete them after a successful upload.
                sentFiles.addAll(lstFiles);
                // Tronchi rows are compared as whole JSON objects, and a body equal to one already
                // in allInfo is not added twice. Example: three queued tronchi rows of which two
                // have equal bodies produce a two-element array.
                if (attivita.getDescription() != null && attivita.getDescription().equals("tronchi")) {

                    JsonObject el = gson.fromJson(attivita.getBody(), JsonObject.class);
                    boolean main_insert = true;
                    for (int i = 0; i < allInfo.size(); i++) {
                        if (allInfo.get(i).getAsJsonObject().equals(el)) {
                            main_insert = false;
                            break;
                        }
                    }
                    if (main_insert)
                        allInfo.add(el);
                } else {
                    Observable<ResponseBody> bodyObservable = caller.instance.taskInsertEsito(token, attivita.getBody(), lstFiles, currentDownload);
                    allCalls.add(bodyObservable);
                }
            }
            // The multi-insert call is appended last, which the reply parsing below relies on.
            // Since the batch is non-empty and every row adds either a call or an allInfo element,
            // allCalls is never empty here.
            if (allInfo.size() > 0) {
                Timber.tag(TAG).d("UPLOAD%s", allInfo.toString());
                Observable<ResponseBody> bodyObservable = caller.instance.taskiInsertEsitiMultipli(allInfo.toString());
                allCalls.add(bodyObservable);
            }
            Observable.zip(allCalls, responses -> {
                List<String> loaded = new ArrayList<>();
                int idx = 0;
                for (Object responseBody : responses) {
                    String tempUrOut = ((ResponseBody) responseBody).string();
                    JSONArray tempJSA = new JSONArray();
                    // idx is tested before it is incremented, so the check hits the last reply,
                    // and only when a multi-insert call was added.
                    boolean isMultiple = allInfo.size() > 0 && idx == responses.length - 1;
                    idx++;
                    // The response of the multiple insert (the last one) is parsed as an array,
                    // every other is wrapped in a one-element array, so both shapes go through
                    // the same loop below.
                    if (isMultiple)
                        tempJSA = new JSONArray(tempUrOut);
                    else
                        tempJSA.put(new JSONObject(tempUrOut));
                    for (int t = 0; t < tempJSA.length(); t++) {
                        JSONObject object = tempJSA.getJSONObject(t);
                        // A Code -1 entry contributes its Message; any other entry contributes the
                        // full raw reply text, once per such entry, so a multi-insert reply with
                        // three accepted elements adds its whole text three times.
                        if (object.has("Code") && object.getInt("Code") == -1) {
                            loaded.add(object.getString("Message"));
                        } else {
                            loaded.add(tempUrOut);
                        }
                    }
                }
                Timber.tag(TAG).d("TASKI.INSERTED");
                return loaded;
            }).subscribe(lst -> {
                // Each result is followed by " <br>", so messages A and B become "A <br>B <br>";
                // in the full-reload branch this text is what the listener finally receives from
                // loadTaskiInfo.
                StringBuilder all = new StringBuilder();
                for (String re : lst) {
                    String sR = String.format("%s <br>", re);
                    all.append(sR);
                }
                // With only-push mode or a specific mission, the sent rows of the local queue and
                // their "file_" attachments are erased instead of reloading everything.
                if (customInfo.getOnlyPush() || idmissione != 0) {
                    caller.eraseSupportTablesList(allAttivita);
                    for (File fd : sentFiles)
                        if (fd.isFile() && fd.getName().startsWith("file_"))
                            fd.delete();
                    // With a mission id only that mission's objectives and the schede are
                    // refreshed through Load_Just_Esiti, which itself sends no success callback;
                    // without one the listener gets OK on the UI thread.
                    if (idmissione != 0) {
                        Load_Just_Esiti(customInfo.getStartDate(), customInfo.getEndDate(), customInfo.getIDOPeratore(), idmissione, fromSchedaId);
                    } else {
                        ((Activity) caller.ctx).runOnUiThread(() -> {
                            caller.listener.onLoadingDone("OK");
                        });
                    }
                } else {
                    // Full reload for the date range and operator in customInfo, carrying the
                    // joined upload results through to the listener.
                    loadTaskiInfo(all.toString(), customInfo.getStartDate(), customInfo.getEndDate(), customInfo.getIDOPeratore());
                }
                // Only-push mode is reset after each successful upload so a later sync starts with
                // the normal full-reload behaviour.
                customInfo.setOnlyPush(false);
                syncInProgress = false;
            }, err -> {
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDoneWithError(err, null);
                    }, 500);
                syncInProgress = false;
            });

        } catch (Exception a) {
            Timber.tag(TAG).d("ERROR GETTING ATTIVITA ATTACH");
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(a, null);
                }, 500);
            syncInProgress = false;
        }
    }

    /**
     * Thin wrapper over the network instance for one mission and its executed scheda id.
     */
    public Observable<ResponseBody> downloadTaskiObiettivo(MissioneInfo missioneInfo) {
        return caller.instance.downloadTaskiObiettivo(missioneInfo.getId_missione(), missioneInfo.getId_schedaEseguito());
    }

    /**
     * Thin wrapper; the string is passed to the network instance unchanged.
     */
    public Observable<ResponseBody> getTaskiDatiSchedeEseguito(String schedeInfo) {
        return caller.instance.getTaskiDatiSchedeEseguito(schedeInfo);
    }

    /**
     * Applies a downloaded per-mission payload to the local Taski tables, mission by mission,
     * building deletes then inserts and executing them only when EsitazioniInfo, AttivitaInfo and
     * ObiettiviInfo all exist. With complete_refresh the mission's activities and objectives are
     * kept and rows are inserted one statement per row; without it they are deleted first and
     * inserted in one statement each. Any exception is logged and stops the remaining missions,
     * while statements already executed stay applied.
     */
    public void putSingleTaskiMissione(JSONArray allResponse, boolean complete_refresh) {
        try {
            for (int i = 0; i < allResponse.length(); i++) {
                JSONObject tempObj = allResponse.getJSONObject(i);
                int idMissione = tempObj.getJSONObject("missione").getInt("id");
                int idTipoMissione = tempObj.getJSONObject("missione").getInt("id_missioni_tipi");
                // For mission types 1 and 4 the results delete selects by ObiettiviInfo ids
                // directly; other types go through AttivitaInfo to reach the mission's objectives.
                boolean easy_mem = (idTipoMissione == 1 || idTipoMissione == 4);
                List<String> sql_query = new ArrayList<>();
                List<String> allTab = new ArrayList<>();

                allTab.add("EsitazioniInfo");
                allTab.add("AttivitaInfo");
                allTab.add("ObiettiviInfo");
                if (easy_mem) {
                    sql_query.add(String.format("delete from EsitazioniInfo where id_attivita in ( select id from ObiettiviInfo where id_missione=%s )", idMissione));
                } else {
                    sql_query.add(String.format("delete from EsitazioniInfo where id_attivita in ( select id from AttivitaInfo where id_obiettivo in ( select id from ObiettiviInfo where id_missione=%s ) )", idMissione)); //esiti info
                }
                if (!complete_refresh) {
                    sql_query.add(String.format("delete from AttivitaInfo where id_obiettivo in ( select id from ObiettiviInfo where id_missione=%s ) ", idMissione));
                    sql_query.add(String.format("delete from ObiettiviInfo where id_missione=%s", idMissione)); //DELETE OBIETTIVI
                }

                if (tempObj.has("esiti")) {
                    JSONArray esitiTASKI = tempObj.getJSONArray("esiti");
                    if (esitiTASKI.length() > 0) {
                        sql_query.add(EsitazioniInfo.getSqlInsert(esitiTASKI));
                    }
                }

                if (tempObj.has("attivita")) {
                    JSONArray obbiettiviTASKI = tempObj.getJSONArray("attivita");
                    if (obbiettiviTASKI.length() > 0) {
                        if (complete_refresh) {
                            sql_query.addAll(AttivitaInfo.getSqlInsert_List(obbiettiviTASKI));
                        } else {
                            sql_query.add(AttivitaInfo.getSqlInsert(obbiettiviTASKI));
                        }

                    }
                }

                if (tempObj.has("obiettivi")) {
                    JSONArray attivitaTASKI = tempObj.getJSONArray("obiettivi");
                    if (attivitaTASKI.length() > 0) {
                        if (complete_refresh) {
                            sql_query.addAll(ObiettiviInfo.getSqlInsert_List(attivitaTASKI, false));
                        } else {
                            sql_query.add(ObiettiviInfo.getSqlInsert(attivitaTASKI, false));
                        }
                    }
                }

                // Prunes objectives left without activities; it runs before the tronchi inserts,
                // which also write ObiettiviInfo, so fresh tronchi rows are not removed by it.
                if (!complete_refresh) sql_query.add("delete from ObiettiviInfo where id not in ( select id_obiettivo from AttivitaInfo) ");

                if (tempObj.has("tronchi")) {
                    JSONArray tronchiTASKI = tempObj.getJSONArray("tronchi");
                    if (tronchiTASKI.length() > 0) {
                        if (complete_refresh) {
                            sql_query.addAll(ObiettiviInfo.getSqlInsert_List(tronchiTASKI, true));
                        } else {
                            sql_query.add(ObiettiviInfo.getSqlInsert(tronchiTASKI, true));
                        }
                    }
                }

                // All statements of the mission run only if the three tables exist; otherwise that
                // mission is skipped without a message.
                if (Esistenza_Tabelle(allTab)) {
                    for (String singleSql : sql_query) {
                        caller.getCurrentDB().execSQL(singleSql);
                    }
                }

            }
        } catch (Exception t) {
            Timber.tag(TAG).d("MISSION PUUTED ERROR");
        }
    }


    /**
     * Downloads the registry archive, writes it to Allineamento.zip in the app's external files
     * directory in 4096-byte chunks, unzips it into the same directory and reports ANAGRAFICHE_OK
     * after 500 ms. Failures inside the subscriber, including an unavailable external directory
     * for which getExternalFilesDir returns null, go to the error consumer.
     */
    public void Get_File_Anagrafica(Context context) {

        try {
            Observable<ResponseBody> observable = caller.instance.getFileAnagrafica();
            observable.subscribe(responseBody -> {
                File outFile;
                File basePath = context.getExternalFilesDir(null);
                File outDir = new File(basePath.getAbsolutePath());
                outFile = new File(outDir + File.separator + "Allineamento.zip");
                // contentLength is -1 when the server sends no length; the value is only logged
                // next to the bytes actually written.
                long fileSize = responseBody.contentLength();
                byte[] fileReader = new byte[4096];
                long fileSizeDownloaded = 0;
                InputStream inputStream = responseBody.byteStream();
                OutputStream outputStream = new FileOutputStream(outFile);
                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();

                // The written file is checked again before unzipping; a missing file throws and
                // reaches the error consumer.
                File destinationFile = new File(outDir + File.separator + "Allineamento.zip");
                if (destinationFile.exists()) {
                    it.ies.support.utils.Utils.unzip(destinationFile, outDir);
                } else {
                    throw new Exception("File Allineamento.zip inesistente");
                }
                Timber.tag("File Download: ").d(fileSizeDownloaded + " of " + fileSize);
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDone("ANAGRAFICHE_OK");
                    }, 500);
            }, err -> {
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_ANAGRAFICHE_WEB %s", err.getMessage());
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDoneWithError(err, null);
                    }, 500);
            });

        } catch (Exception e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD_ANAGRAFICHE %s", e.getMessage());
            e.printStackTrace();
            Utils.runDelayed(() -> {
                caller.listener.onLoadingDoneWithError(e, null);
            }, 500);
        }


    }

    /**
     * Refreshes only the executed-scheda data: it clears missioni_schede_eseguito,
     * MissioniSchedeRelazioni, SchedeInfo and MissioneInfo, then inserts executed schede, missions
     * and schede from the reply, without the table-existence check loadTaskiInfo uses. A failure
     * while building the query returns silently, and the listener hears goToRendicontazione only
     * when callback_finish is true.
     */
    public void Scarica_Schede_Eseguito(Date startDate, Date endDate, Integer idOperatore, boolean callback_finish) {
        JSONObject queryObj = new JSONObject();
        try {
            Date startDateWO = Common.getDateWithOutTime(startDate);
            Date endDateWO = Common.getDateWithOutTime(endDate);
            // Dates are compared without time, and an equal start and end pushes the end one day
            // later, so choosing the same day twice asks for that day up to the next.
            if (startDateWO != null && startDateWO.equals(endDateWO)) {
                endDateWO = Common.addDay(endDateWO, 1);
            }
            queryObj.put("inizio", Common.Date_ToJsonFormat(startDateWO));
            queryObj.put("fine", Common.Date_ToJsonFormat(endDateWO));
            queryObj.put("visibile_taski", "true");
            // The operator filter is sent only for a positive id; null or 0 leaves id_operatore
            // out of the query.
            if (idOperatore != null && idOperatore > 0) {
                queryObj.put("id_operatore", idOperatore);
            }
        } catch (Exception e) {
            return;
        }

        String bodyJson = queryObj.toString();
        Observable<ResponseBody> doTaskiSchedeEseguito = caller.instance.getTaskiDatiMissioni(bodyJson);
        doTaskiSchedeEseguito.subscribe(schedeBody -> {
            JSONObject taskiData = new JSONObject(schedeBody.string());
            List<String> sqlList = new ArrayList<>();
            // getJSONArray throws when missioni or schede is absent, sending the error to the
            // error consumer before any statement runs.
            JSONArray jsMissione = taskiData.getJSONArray("missioni");
            sqlList.add("delete from missioni_schede_eseguito");
            sqlList.add("delete from MissioniSchedeRelazioni");
            sqlList.add("delete from SchedeInfo");
            sqlList.add("delete from MissioneInfo");
            List<JSONArray> execList = new ArrayList<>();
            // Each mission's non-empty schede_eseguito array is collected so
            // MissioniSchedeEseguitoInfo can turn them all into insert statements at once.
            for (int i = 0; i < jsMissione.length(); i++) {
                if (jsMissione.getJSONObject(i).has("schede_eseguito")) {
                    JSONArray execInfo = jsMissione.getJSONObject(i).getJSONArray("schede_eseguito");
                    if (execInfo.length() > 0)
                        execList.add(execInfo);
                }
            }

            if (execList.size() > 0) {
                List<String> sqlExec = MissioniSchedeEseguitoInfo.getSqlInsert(execList);
                for (String singleS1 : sqlExec)
                    sqlList.add(singleS1);
            }
            sqlList.add(MissioneInfo.getSqlInsert(jsMissione));

            JSONArray schedeTASKI = taskiData.getJSONArray("schede");
            if (schedeTASKI.length() > 0) {
                sqlList.add(SchedeInfo.getSqlInsert(schedeTASKI));
            }

            for (String singleS : sqlList) {
                caller.getCurrentDB().execSQL(singleS);
            }
            if (callback_finish) {
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDone("goToRendicontazione");
                    }, 500);
            }
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD %s", err.getMessage());
            err.printStackTrace();
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(err, null);
                }, 500);
        });
    }

    /**
     * Refreshes one mission after an upload: the downloaded objective data is applied with
     * complete_refresh true, then the executed schede are reloaded with no completion callback, so
     * only errors reach the listener from here.
     */
    private void Load_Just_Esiti(Date startDate, Date endDate, Integer idOperatore, int idmissione, int fromSchedaEseguito) {
        caller.instance.downloadTaskiObiettivo(idmissione, fromSchedaEseguito).subscribe(schedeBody -> {
            JSONArray accessArray = new JSONArray(schedeBody.string());
            putSingleTaskiMissione(accessArray, true);
            Scarica_Schede_Eseguito(startDate, endDate, idOperatore, false);
            Timber.tag(TAG).d("DONE");
        }, t -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD %s", t.getMessage());
            t.printStackTrace();
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(t, null);
                }, 500);
        });
    }


    // Single Request

    /**
     * Metodo per il caricamento delle info per Taski
     */
    private void loadTaskiInfo(String all, Date startDate, Date endDate, Integer idOperatore) {
        // Full Taski download: missions for the date range, general lookups and templates are
        // requested together and zipped, so processing starts only when all three replies are in.
        // Every SQL statement is built first and prepareNewSql then rebuilds taskievo.db before
        // they run, so a missing required JSON key throws while building and leaves the existing
        // database untouched. Progress reaches the listener from 10 to 90, and success delivers
        // the all argument to onLoadingDone on the UI thread.
        try {
            JSONObject queryObj = new JSONObject();
            Date startDateWO = Common.getDateWithOutTime(startDate);
            Date endDateWO = Common.getDateWithOutTime(endDate);
            // Same one-day widening as Scarica_Schede_Eseguito when start and end fall on the same
            // date.
            if (startDateWO != null && startDateWO.equals(endDateWO)) {
                endDateWO = Common.addDay(endDateWO, 1);
            }
            queryObj.put("inizio", Common.Date_ToJsonFormat(startDateWO));
            queryObj.put("fine", Common.Date_ToJsonFormat(endDateWO));
            queryObj.put("visibile_taski", "true");
            if (idOperatore != null && idOperatore > 0) {
                queryObj.put("id_operatore", idOperatore);
            }

            // The listener is called here without a null check, so a missing listener throws into
            // the catch block below, which then reports nothing.
            caller.listener.onProgressPercentUpdate(10);
            String bodyJson = queryObj.toString();
            Observable<ResponseBody> doTaskIGiornaliera = caller.instance.getTaskiDatiMissioni(bodyJson);
            Observable<ResponseBody> doTaskiGenerici = caller.instance.getTaskiDatiGenerali();
            Observable<ResponseBody> doTaskiTemplates = caller.instance.getTaskiTemplates();
            caller.listener.onProgressPercentUpdate(20);
            Observable.zip(doTaskIGiornaliera, doTaskiGenerici, doTaskiTemplates,
                    (schedeBody, taskiBody, allTemplates) -> {
                        caller.listener.onProgressPercentUpdate(30);
                        List<String> allQuery = new ArrayList<>();
                        JSONObject taskiData = new JSONObject(schedeBody.string());
                        JSONArray jsMissione = taskiData.getJSONArray("missioni");
                        List<String> allTab = new ArrayList<>();

                        // Mission tables are cleared and refilled only when the reply holds at
                        // least one mission; the schede insert below runs either way.
                        if (jsMissione.length() > 0) {
                            allTab.add("MissioneInfo");
                            allQuery.add("delete from MissioneInfo");
                            allTab.add("AttivitaInfo");
                            allQuery.add("delete from AttivitaInfo");
                            allTab.add("ObiettiviInfo");
                            allQuery.add("delete from ObiettiviInfo");
                            allTab.add("EsitazioniInfo");
                            allQuery.add("delete from EsitazioniInfo");
                            //Schede Eseguito
                            allTab.add("missioni_schede_eseguito");
                            allQuery.add("delete from missioni_schede_eseguito");
                            allTab.add("MissioniSchedeRelazioni");
                            allQuery.add("delete from MissioniSchedeRelazioni");
                            allTab.add("SchedeInfo");
                            allQuery.add("delete from SchedeInfo");

                            allQuery.add(MissioneInfo.getSqlInsert(jsMissione));

                            List<JSONArray> execList = new ArrayList<>();
                            for (int i = 0; i < jsMissione.length(); i++) {
                                if (jsMissione.getJSONObject(i).has("schede_eseguito")) {
                                    JSONArray execInfo = jsMissione.getJSONObject(i).getJSONArray("schede_eseguito");
                                    if (execInfo.length() > 0)
                                        execList.add(execInfo);
                                }
                            }

                            if (execList.size() > 0) {
                                List<String> sqlExec = MissioniSchedeEseguitoInfo.getSqlInsert(execList);
                                for (String singleS : sqlExec)
                                    allQuery.add(singleS);
                            }
                        }

                        JSONArray schedeTASKI = taskiData.getJSONArray("schede");
                        if (schedeTASKI.length() > 0) {
                            allQuery.add(SchedeInfo.getSqlInsert(schedeTASKI));
                        }
                        caller.listener.onProgressPercentUpdate(40);
                        // Each mission carries its own attivita, obiettivi, esiti and tronchi
                        // arrays, and each non-empty array becomes one insert statement; tronchi
                        // go into ObiettiviInfo with the flag set true.
                        for (int a = 0; a < jsMissione.length(); a++) {
                            JSONObject obj = jsMissione.getJSONObject(a);
                            if (obj.has("attivita")) {
                                JSONArray attivitaTASKI = obj.getJSONArray("attivita");
                                if (attivitaTASKI.length() > 0) {
                                    allQuery.add(AttivitaInfo.getSqlInsert(attivitaTASKI));
                                }
                            }

                            if (obj.has("obiettivi")) {
                                JSONArray obbiettiviTASKI = obj.getJSONArray("obiettivi");
                                if (obbiettiviTASKI.length() > 0) {
                                    allQuery.add(ObiettiviInfo.getSqlInsert(obbiettiviTASKI, false));
                                }
                            }

                            if (obj.has("esiti")) {
                                JSONArray esitiTASKI = obj.getJSONArray("esiti");
                                if (esitiTASKI.length() > 0) {
                                    allQuery.add(EsitazioniInfo.getSqlInsert(esitiTASKI));
                                }
                            }

                            if (obj.has("tronchi")) {
                                JSONArray tronchiTASKI = obj.getJSONArray("tronchi");
                                if (tronchiTASKI.length() > 0) {
                                    allQuery.add(ObiettiviInfo.getSqlInsert(tronchiTASKI, true));
                                }
                            }
                        }
                        // 50 -------------------------------
                        caller.listener.onProgressPercentUpdate(50);
                        // The general arrays read with getJSONArray are required, so a missing key
                        // fails the whole download; only categorie_tipi_attivita and tipi_schede
                        // are checked with has() and may be absent.
                        JSONObject generici = new JSONObject(taskiBody.string());
                        // -------------------------------
                        JSONArray allTaskiOperatori = generici.getJSONArray("operatori");
                        allTab.add("OperatoriInfo");
                        allQuery.add("delete from OperatoriInfo");
                        if (allTaskiOperatori.length() > 0) {
                            allQuery.add(OperatoriInfo.getSqlInsert(allTaskiOperatori));
                        }
                        // -------------------------------
                        JSONArray allTipi = generici.getJSONArray("tipi_categorie");
                        allTab.add("CategorieInfo");
                        allQuery.add("delete from CategorieInfo");
                        if (allTipi.length() > 0) {
                            allQuery.add(CategorieInfo.getSqlInsert(allTipi));
                        }
                        // -------------------------------
                        if (generici.has("categorie_tipi_attivita")) {
                            JSONArray categorieAttivita = generici.getJSONArray("categorie_tipi_attivita");
                            allTab.add("missioni_categorie_tipi_attivita");
                            allQuery.add("delete from missioni_categorie_tipi_attivita");
                            if (categorieAttivita.length() > 0) {
                                allQuery.add(Categorie_Attivita.getSqlInsert(categorieAttivita));
                            }
                        }
                        // -------------------------------
                        JSONArray allMezzi = generici.getJSONArray("mezzi");
                        allTab.add("MezziInfo");
                        allQuery.add("delete from MezziInfo");
                        if (allMezzi.length() > 0) {
                            allQuery.add(MezziInfo.getSqlInsert(allMezzi));
                        }
                        // -------------------------------
                        JSONArray allAttivita = generici.getJSONArray("tipi_attivita");
                        allTab.add("TipiAttivitaInfo");
                        allQuery.add("delete from TipiAttivitaInfo");
                        if (allAttivita.length() > 0) {
                            allQuery.add(TipiAttivitaInfo.getSqlInsert(allAttivita));
                        }
                        // -------------------------------
                        JSONArray allTipiEsiti = generici.getJSONArray("tipi_esiti");
                        allTab.add("TipiEsitiInfo");
                        allQuery.add("delete from TipiEsitiInfo");
                        if (allTipiEsiti.length() > 0) {
                            allQuery.add(TipiEsitiInfo.getSqlInsert(allTipiEsiti));
                        }
                        // 60 -------------------------------
                        caller.listener.onProgressPercentUpdate(60);
                        JSONArray allTipiEsitiWf = generici.getJSONArray("missioni_tipi_esiti_wf");
                        allTab.add("TipiEsitiWf");
                        allQuery.add("delete from TipiEsitiWf");
                        if (allTipiEsitiWf.length() > 0) {
                            allQuery.add(TipiEsitiWf.getSqlInsert(allTipiEsitiWf));
                        }
                        // -------------------------------
                        JSONArray allTipiTurni = generici.getJSONArray("tipi_turni");
                        allTab.add("TipiTurniInfo");
                        allQuery.add("delete from TipiTurniInfo");
                        if (allTipiTurni.length() > 0) {
                            allQuery.add(TipiTurniInfo.getSqlInsert(allTipiTurni));
                        }
                        // -------------------------------
                        JSONArray allMotivazioni = generici.getJSONArray("tipi_motivazioni");
                        allTab.add("TipiMotivazioniInfo");
                        allQuery.add("delete from TipiMotivazioniInfo");
                        if (allMotivazioni.length() > 0) {
                            allQuery.add(TipiMotivazioniInfo.getSqlInsert(allMotivazioni));
                        }
                        // -------------------------------
                        JSONArray allObiettivi = generici.getJSONArray("tipi_obiettivi");
                        allTab.add("TipiObiettiviInfo");
                        allQuery.add("delete from TipiObiettiviInfo");
                        if (allObiettivi.length() > 0) {
                            allQuery.add(TipiObiettiviInfo.getSqlInsert(allObiettivi));
                        }
                        // 70 -------------------------------
                        caller.listener.onProgressPercentUpdate(70);
                        JSONArray allSegnalazioini = generici.getJSONArray("tipi_segnalazioni");
                        allTab.add("TipiSegnalazioniInfo");
                        allQuery.add("delete from TipiSegnalazioniInfo");
                        if (allSegnalazioini.length() > 0) {
                            allQuery.add(TipiSegnalazioniInfo.getSqlInsert(allSegnalazioini));
                        }
                        // -------------------------------
                        JSONArray allTipiMateriali = generici.getJSONArray("tipi_materiali");
                        allTab.add("TipiMateriali");
                        allQuery.add("delete from TipiMateriali");
                        if (allTipiMateriali.length() > 0) {
                            allQuery.add(TipiMateriali.getSqlInsert(allTipiMateriali));
                        }
                        // -------------------------------
                        JSONArray allEnti = generici.getJSONArray("enti");
                        allTab.add("Enti");
                        allQuery.add("delete from Enti");
                        if (allEnti.length() > 0) {
                            allQuery.add(Enti.getSqlInsert(allEnti));
                        }
                        // -------------------------------
                        JSONArray allComuni = generici.getJSONArray("comuni");
                        allTab.add("Comuni");
                        allQuery.add("delete from Comuni");
                        if (allComuni.length() > 0) {
                            allQuery.add(Comuni.getSqlInsert(allComuni));
                        }
                        // -------------------------------
                        JSONArray allStati = generici.getJSONArray("missioni_schede_eseguito_stati");
                        // The missioni_schede_eseguito_stati array is stored in the
                        // schede_eseguito_stati table through Stati.
                        allTab.add("schede_eseguito_stati");
                        allQuery.add("delete from schede_eseguito_stati");
                        if (allStati.length() > 0) {
                            allQuery.add(Stati.getSqlInsert(allStati));
                        }
                        // -------------------------------
                        if (generici.has("tipi_schede")) {
                            JSONArray allTipiSchede = generici.getJSONArray("tipi_schede");
                            allTab.add("TipiSchede");
                            allQuery.add("delete from TipiSchede");
                            if (allTipiSchede.length() > 0) {
                                allQuery.add(TipiSchede.getSqlInsert(allTipiSchede));
                            }
                        }
                        // 80
                        caller.listener.onProgressPercentUpdate(80);
                        // -------------------------------
                        JSONObject taskiTemplates = new JSONObject(allTemplates.string());
                        // The templates reply must supply four arrays, packages, templates,
                        // template_package and template_tipi_esiti, each read with getJSONArray.
                        JSONArray allPackages = taskiTemplates.getJSONArray("packages");
                        allTab.add("PackagesInfo");
                        allQuery.add("delete from PackagesInfo");
                        if (allPackages.length() > 0) {
                            allQuery.add(PackagesInfo.getSqlInsert(allPackages));
                        }
                        // -------------------------------
                        JSONArray allTemplatesI = taskiTemplates.getJSONArray("templates");
                        allTab.add("TemplateInfo");
                        allQuery.add("delete from TemplateInfo");
                        if (allTemplatesI.length() > 0) {
                            allQuery.add(TemplateInfo.getSqlInsert(allTemplatesI));
                        }
                        // -------------------------------
                        JSONArray allTemplatesP = taskiTemplates.getJSONArray("template_package");
                        allTab.add("TemplatePackageInfo");
                        allQuery.add("delete from TemplatePackageInfo");
                        if (allTemplatesP.length() > 0) {
                            allQuery.add(TemplatePackageInfo.getSqlInsert(allTemplatesP));
                        }
                        // -------------------------------
                        JSONArray allTemplatesEsiti = taskiTemplates.getJSONArray("template_tipi_esiti");
                        allTab.add("TemplateEsitiInfo");
                        allQuery.add("delete from TemplateEsitiInfo");
                        if (allTemplatesEsiti.length() > 0) {
                            allQuery.add(TemplateEsitiInfo.getSqlInsert(allTemplatesEsiti));
                        }

                        // The database is rebuilt only now, after every statement has been built,
                        // then allTab is checked against the new tables; if any is missing nothing
                        // is inserted and the function still returns OK.
                        prepareNewSql();
                        if (Esistenza_Tabelle(allTab)) {
                            for (String singleSql : allQuery) {
                                // Null or empty strings in the list are skipped rather than passed
                                // to execSQL.
                                if(singleSql!=null && singleSql.length()>0)caller.getCurrentDB().execSQL(singleSql);
                            }
                        }
                        //90
                        caller.listener.onProgressPercentUpdate(90);
                        return "OK";
                    }).subscribe((String successByI) -> {
                Timber.tag(TAG).d("DONE");
                if (caller.listener != null) {
                    ((Activity) caller.ctx).runOnUiThread(() -> {
                        caller.listener.onLoadingDone(all);
                    });
                }

            }, err -> {
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", err.getMessage());
                // Errors are also sent to ACRA as a silent report, with no crash dialog, before
                // the listener is told.
                ACRA.getErrorReporter().handleSilentException(err);
                if (caller.listener != null)
                    Utils.runDelayed(() -> {
                        caller.listener.onLoadingDoneWithError(err, null);
                    }, 500);
                err.printStackTrace();
            });
        } catch (Exception e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD_TASKI %s", e.getMessage());
            e.printStackTrace();
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(e, null);
                }, 500);
        }
    }


    /**
     * Delegates to caller.verificaTabelle, which decides whether every listed table is present.
     */
    private boolean Esistenza_Tabelle(List<String> allTab) {
        return caller.verificaTabelle(allTab);
    }

    /**
     * Prepara il db lite
     */
    private void prepareNewSql() {
        // Erases all databases, then creates and opens taskievo.db and runs the creation SQL of
        // each Taski table, so every full download starts from empty tables; loadTaskiInfo calls
        // it only after its statements are built.
        caller.eraseAllDBS();
        caller.initSqlTables(caller.storagePath + "/taskievo.db");
        caller.finalizeLoad(caller.storagePath + "/taskievo.db", false);

        caller.getCurrentDB().execSQL(AttivitaInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(EsitazioniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MezziInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MissioneInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MissioniSchedeEseguitoInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MissioniSchedeRelazioni.getSqlCreation());
        caller.getCurrentDB().execSQL(ObiettiviInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(OperatoriInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(PackagesInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(SchedeInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TemplateEsitiInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TemplateInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TemplatePackageInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiAttivitaInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiEsitiInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiMotivazioniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiObiettiviInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiSegnalazioniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiTurniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(CategorieInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(Categorie_Attivita.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiMateriali.getSqlCreation());
        caller.getCurrentDB().execSQL(Enti.getSqlCreation());
        caller.getCurrentDB().execSQL(Comuni.getSqlCreation());
        caller.getCurrentDB().execSQL(Stati.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiEsitiWf.getSqlCreation());
        caller.getCurrentDB().execSQL(Eventi_Missione.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiSchede.getSqlCreation());

    }

    /**
     * Rimuove il json di inizializzazione dal db interno
     *
     * @param customId
     */
    public void eraseAllCustom(int customId) {
        // Only SEGNALAZIONI is handled: the three saved keys are cleared, which makes the next
        // loadOrInitSegnalazioni download again, and caller.instance is set to null, so network
        // calls through it need a new instance first.
        if (customId == SEGNALAZIONI) {
            caller.clearCustomInfo("SEGNALAZIONI_JSON");
            caller.clearCustomInfo("COMPLEX_SEGANALAZIONI_JSON");
            caller.clearCustomInfo("DB_PATH");
            caller.instance = null;
        }
    }

    /**
     * Carica le informazioni in memoria dal db interno
     */
    private void loadOrInitSegnalazioni() {
        // Restores reporting types from saved custom info when all three keys are non-empty;
        // otherwise it downloads them. If the restore throws, the caller's class, table and lookup
        // lists are reset before downloading so no half-restored state stays behind.
        String jsonList = caller.getCustomInfo("SEGNALAZIONI_JSON");
        String jsonComplexList = caller.getCustomInfo("COMPLEX_SEGANALAZIONI_JSON");
        String dbPath = caller.getCustomInfo("DB_PATH");

        if (jsonList.equals("") || jsonComplexList.equals("") || dbPath.equals("")) {
            loadSegnalazioni();
        } else {
            Type listType = new TypeToken<ArrayList<Segnalazione>>() {
            }.getType();
            segnalazioniList = new Gson().fromJson(jsonList, listType);
            Type complexListType = new TypeToken<ArrayList<DBStartingClass>>() {
            }.getType();
            complexSegnalazione = new Gson().fromJson(jsonComplexList, complexListType);
            try {
                initSegnalazioniSql();
            } catch (Exception e) {
                caller.startingDBClasses = new ArrayList<>();
                caller.classesTables = new ArrayList<>();
                caller.lookUpTables = new ArrayList<>();
                loadSegnalazioni();
            }
        }
    }

    /**
     * Inizializza le segnalazioni
     */
    private void initSegnalazioniSql() {

        // Rebuilds the caller's class and lookup lists from saved JSON, opens the saved database
        // path, then applies icons and titles before telling the listener loading is done.
        Gson gson = new Gson();
        String dbPath = caller.getCustomInfo("DB_PATH");
        String classesInfo = caller.getCustomInfo("CLASSES_INFO");
        String lookUpInfo = caller.getCustomInfo("LOOKUP_INFO");
        // Missing data starts a download and nothing else is parsed here.
        if (dbPath.equals("") || classesInfo.equals("") || lookUpInfo.equals("")) {
            loadSegnalazioni();
            return;
        }

        Type classesListType = new TypeToken<ArrayList<DBClass>>() {
        }.getType();
        Type tablesListType = new TypeToken<ArrayList<DBTables>>() {
        }.getType();
        caller.classesTables = gson.fromJson(classesInfo, classesListType);
        caller.cleanClassTables();
        caller.lookUpTables = gson.fromJson(lookUpInfo, tablesListType);
        caller.finalizeLoad(dbPath, false);
        // These two read segnalazioniList, just restored by loadOrInitSegnalazioni, together with
        // the caller's startingDBClasses.
        putCorrectIconInfo();
        putCorrectDescriptionTitleInfo();
        if (caller.listener != null) caller.listener.onLoadingDone("");
        Timber.tag(TAG).d("ALL_LOADED_OFFLINE");
    }


    /**
     * Prima funzione per il caricamento delle segnalaioni
     */
    private void loadSegnalazioni() {
        // Full download of reporting types: all databases are erased first, the types are fetched,
        // closed ones dropped, and the rest split by whether they name a reference table. Example:
        // a type with reference table table_a adds DBStartingClass("table_a") to
        // complexSegnalazione, while a type with a null or empty table goes to simpleSegnalazioni.
        // The complex chain then runs before the simple types are turned into classes.
        caller.eraseAllDBS(); //On Reloading all the DB will be erased before
        Observable<ResponseBody> allStuffCall = caller.instance.getTipiSegnalazione();
        allStuffCall.subscribe(
                responseBody -> {
                    JSONArray content = new JSONArray(responseBody.string());
                    segnalazioniList = jsonUtils.getSegnalazioniFromJSONArray(content);
                    segnalazioniList = removeHiddenSegnalazioni(segnalazioniList);
                    complexSegnalazione = new ArrayList<>();
                    simpleSegnalazioni = new ArrayList<>();
                    for (Segnalazione s : segnalazioniList) {
                        if (s.getTabella_riferimento() != null && s.getTabella_riferimento().length() > 0) {
                            complexSegnalazione.add(new DBStartingClass(s.getTabella_riferimento()));
                        } else {
                            simpleSegnalazioni.add(s);
                        }
                    }
                    loadCompleaxSegnalazioniInfo();
                },
                err -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD %s", err.getMessage());
                    err.printStackTrace();
                    if (caller.listener != null)
                        Utils.runDelayed(() -> {
                            caller.listener.onLoadingDoneWithError(err, null);
                        }, 500);
                }
        );
    }

    /**
     * Rimuove le segnalazioni hidden dalle informazioni caricate
     *
     * @param rawList La lista raw
     * @return
     */
    private List<Segnalazione> removeHiddenSegnalazioni(List<Segnalazione> rawList) {
        // Returns a new list holding only the types whose getClosed() is false; the input list is
        // not changed.
        List<Segnalazione> cleanList = new ArrayList<>();
        for (Segnalazione s : rawList) {
            if (!s.getClosed()) {
                cleanList.add(s);
            }
        }
        return cleanList;
    }


    /**
     * Metodo per il caricamento delle info sulle segnalazioni complesse
     */
    private void loadCompleaxSegnalazioniInfo() {
        // Runs the caller's extraction steps strictly in sequence through concatMap, classes,
        // columns, document types, document categories, lookups, each starting after the previous
        // emits; elaborateSimpleSegnalazioni runs for each item the last step emits, and any
        // failure stops the chain and reaches the listener.
        caller.extractInitClasses(complexSegnalazione).concatMap(caller::extractClassesColumns)
                .concatMap(caller::extractDocumentTypes)
                .concatMap(caller::extractDocumentCategories)
                .concatMap(caller::extractLookupInfo).subscribe(s -> {
            elaborateSimpleSegnalazioni();
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX %s", err.getMessage());
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(err, null);
                }, 500);
            err.printStackTrace();
        });
    }

    /**
     * ultma funzione di caricamento delle segnalazioni
     */
    private void elaborateSimpleSegnalazioni() {
        // The fake classes are added to classesTables before initSqlTables runs on
        // segnalazioni.db; icons and titles follow, then both type lists are saved so the next
        // start can restore them offline.
        createFakeClassFromSimple();
        caller.initSqlTables(caller.storagePath + "/segnalazioni.db");
        caller.finalizeLoad(caller.storagePath + "/segnalazioni.db", false);
        putCorrectIconInfo();
        putCorrectDescriptionTitleInfo();
        saveSegnalazioniData();
        if (caller.listener != null) caller.listener.onLoadingDone("");
        Timber.tag(TAG).d("PROCESSED");
    }

    /**
     * Stores exactly the two keys loadOrInitSegnalazioni reads back; the DB_PATH, CLASSES_INFO and
     * LOOKUP_INFO keys it also checks are not written here.
     */
    private void saveSegnalazioniData() {
        String s1 = new Gson().toJson(segnalazioniList);
        String s2 = new Gson().toJson(complexSegnalazione);
        //Save the json string as custom info in local DB
        caller.saveCustomInfo(s1, "SEGNALAZIONI_JSON");
        caller.saveCustomInfo(s2, "COMPLEX_SEGANALAZIONI_JSON");
    }

    /**
     * Questo metodo scorre le segnalazioni e le classi e inserisce il titolo della segnalazione
     * come titolo della classe
     */
    private void putCorrectDescriptionTitleInfo() {
        // Compares every type with every starting class, so the work is types times classes. Each
        // visited class is marked as customised, matched or not, and a matching class takes the
        // type's title as description and its description as tooltip; with an empty type list no
        // class is touched.
        for (Segnalazione segna : segnalazioniList) {
            for (DBClass dbc : caller.startingDBClasses) {
                dbc.setCustomizationOn(true);
                if (areSamObject(segna, dbc)) {
                    dbc.setDescription(segna.getTitolo());
                    dbc.setTooltipFields(segna.getDescrizione());
                }
            }
        }
    }

    /**
     * Controlla che la classe e la tipologia segnalazione siano uguali
     *
     * @param segna La segnalazione
     * @param dbc   La classe
     * @return True se uguali
     */
    private boolean areSamObject(Segnalazione segna, DBClass dbc) {
        // A type with a reference table matches the class of that table; one without matches the
        // generated name sg_segnalazioni_<id>, so id 12 matches a class named sg_segnalazioni_12.
        if (segna.getTabella_riferimento() != null) {
            return dbc.getNomeTabella().equals(segna.getTabella_riferimento());
        } else {
            String className = String.format("sg_segnalazioni_%s", segna.getId());
            return dbc.getNomeTabella().equals(className);
        }
    }

    /**
     * Metodo per la creazione di classe dalle tipologie segnalazziono semplici,
     * non avendo dei nomi tabella specifici creo quello della DB_CLASS
     */
    private void createFakeClassFromSimple() {
        // Turns each simple type into an in-memory class named sg_segnalazioni_<id> with a fixed
        // column set, an optional code-reading column and the caller's document categories and
        // types, and inserts it at index 0 of classesTables. Because each insert goes to the
        // front, the last type ends up first: types 3 then 7 give sg_segnalazioni_7,
        // sg_segnalazioni_3, followed by the classes already present.
        for (Segnalazione segna : simpleSegnalazioni) {
            String className = String.format("sg_segnalazioni_%s", segna.getId());
            DBClass dbc = new DBClass(className, segna.getDescrizione(), "", className, "", new JSONObject(), true, caller.geoRefSystem);
            dbc.setCustomizationOn(true);
            // Fixed columns for every simple class: id, note, geometry and Attachment, in the
            // field layout read by jsonUtils.getDBClassColumnsFromJSONArray.
            String uselessColumns = "[\n" +
                    "    {\n" +
                    "        \"Name\": \"id\",\n" +
                    "        \"Label\": \"ID\",\n" +
                    "        \"Description\": \"ID\",\n" +
                    "        \"DataType\": 1,\n" +
                    "        \"Length\": 0,\n" +
                    "        \"IsKey\": true,\n" +
                    "        \"Visible\": false,\n" +
                    "        \"VisualizationType\": 1,\n" +
                    "        \"OutputFormat\": \"\",\n" +
                    "        \"DefaultValue\": \"<INC>\",\n" +
                    "        \"GroupName\": \"Dati\",\n" +
                    "        \"Stored\": false,\n" +
                    "        \"Exportable\": false,\n" +
                    "        \"Required\": false,\n" +
                    "        \"ReadOnly\": true,\n" +
                    "        \"Form\": \"\",\n" +
                    "        \"DefaultValueQuery\": \"\",\n" +
                    "        \"InitValueQuery\": \"\",\n" +
                    "        \"DefaultType\": 2\n" +
                    "    },\n" +
                    "    {\n" +
                    "        \"Name\": \"note\",\n" +
                    "        \"Label\": \"Note\",\n" +
                    "        \"Description\": \"Note\",\n" +
                    "        \"DataType\": 3,\n" +
                    "        \"Length\": 0,\n" +
                    "        \"IsKey\": false,\n" +
                    "        \"Visible\": true,\n" +
                    "        \"VisualizationType\": 1,\n" +
                    "        \"OutputFormat\": \"\",\n" +
                    "        \"DefaultValue\": \"\",\n" +
                    "        \"GroupName\": \"Dati\",\n" +
                    "        \"Stored\": false,\n" +
                    "        \"Exportable\": true,\n" +
                    "        \"Required\": false,\n" +
                    "        \"ReadOnly\": false,\n" +
                    "        \"Form\": \"\",\n" +
                    "        \"DefaultValueQuery\": \"\",\n" +
                    "        \"InitValueQuery\": \"\",\n" +
                    "        \"DefaultType\": 0\n" +
                    "    },\n" +
                    "      \n" +
                    "\t{\n" +
                    "        \"Name\": \"geometry\",\n" +
                    "        \"Label\": \"Geometry\",\n" +
                    "        \"Description\": \"Geometry\",\n" +
                    "        \"DataType\": 8,\n" +
                    "        \"Length\": 0,\n" +
                    "        \"IsKey\": false,\n" +
                    "        \"Visible\": true,\n" +
                    "        \"VisualizationType\": 1,\n" +
                    "        \"OutputFormat\": \"\",\n" +
                    "        \"DefaultValue\": \"<WKT>\",\n" +
                    "        \"GroupName\": \"Geometry\",\n" +
                    "        \"Stored\": false,\n" +
                    "        \"Exportable\": true,\n" +
                    "        \"Required\": true,\n" +
                    "        \"ReadOnly\": false,\n" +
                    "        \"Form\": \"\",\n" +
                    "        \"DefaultValueQuery\": \"\",\n" +
                    "        \"InitValueQuery\": \"\",\n" +
                    "        \"DefaultType\": 29\n" +
                    "    },\n" +
                    "\t{\n" +
                    "        \"Name\": \"Attachment\",\n" +
                    "        \"Label\": \"Attachment\",\n" +
                    "        \"Description\": \"Attachment\",\n" +
                    "        \"DataType\": 99,\n" +
                    "        \"Length\": 0,\n" +
                    "        \"IsKey\": false,\n" +
                    "        \"Visible\": true,\n" +
                    "        \"VisualizationType\": 1,\n" +
                    "        \"OutputFormat\": \"\",\n" +
                    "        \"DefaultValue\": \"<WKT>\",\n" +
                    "        \"GroupName\": \"Dati\",\n" +
                    "        \"Stored\": false,\n" +
                    "        \"Exportable\": true,\n" +
                    "        \"Required\": false,\n" +
                    "        \"ReadOnly\": false,\n" +
                    "        \"Form\": \"\",\n" +
                    "        \"DefaultValueQuery\": \"\",\n" +
                    "        \"InitValueQuery\": \"\",\n" +
                    "        \"DefaultType\": 99\n" +
                    "    }\n" +
                    "]";
            JSONArray objects = null;
            try {
                objects = new JSONArray(uselessColumns);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A parse failure is only printed, and the class is then built with no base columns
            // instead of failing.
            if (objects == null) objects = new JSONArray();
            List<DBClassColumns> allCols = jsonUtils.getDBClassColumnsFromJSONArray(objects);
            // A visible code column is placed first; the two JSON variants differ only in
            // Required, which follows getCodiceObbligatorio.
            if (segna.getCodiceVisibile()) {
                try {
                    if (segna.getCodiceObbligatorio()) {
                        allCols.add(0, new DBClassColumns(new JSONObject("\t{\n" +
                                "        \"Name\": \"lettura_codice\",\n" +
                                "        \"Label\": \"Lettura Codice\",\n" +
                                "        \"Description\": \"Lettura Codice\",\n" +
                                "        \"DataType\": 0,\n" +
                                "        \"Length\": 0,\n" +
                                "        \"IsKey\": false,\n" +
                                "        \"Visible\": true,\n" +
                                "        \"VisualizationType\": 1,\n" +
                                "        \"OutputFormat\": \"\",\n" +
                                "        \"DefaultValue\": \"<SmartCode>\",\n" +
                                "        \"GroupName\": \"Dati\",\n" +
                                "        \"Stored\": false,\n" +
                                "        \"Exportable\": true,\n" +
                                "        \"Required\": true,\n" +
                                "        \"ReadOnly\": false,\n" +
                                "        \"Form\": \"\",\n" +
                                "        \"DefaultValueQuery\": \"\",\n" +
                                "        \"InitValueQuery\": \"\",\n" +
                                "        \"DefaultType\": 0\n" +
                                "    }\n")));
                    } else {
                        allCols.add(0, new DBClassColumns(new JSONObject("\t{\n" +
                                "        \"Name\": \"lettura_codice\",\n" +
                                "        \"Label\": \"Lettura Codice\",\n" +
                                "        \"Description\": \"Lettura Codice\",\n" +
                                "        \"DataType\": 0,\n" +
                                "        \"Length\": 0,\n" +
                                "        \"IsKey\": false,\n" +
                                "        \"Visible\": true,\n" +
                                "        \"VisualizationType\": 1,\n" +
                                "        \"OutputFormat\": \"\",\n" +
                                "        \"DefaultValue\": \"<SmartCode>\",\n" +
                                "        \"GroupName\": \"Dati\",\n" +
                                "        \"Stored\": false,\n" +
                                "        \"Exportable\": true,\n" +
                                "        \"Required\": false,\n" +
                                "        \"ReadOnly\": false,\n" +
                                "        \"Form\": \"\",\n" +
                                "        \"DefaultValueQuery\": \"\",\n" +
                                "        \"InitValueQuery\": \"\",\n" +
                                "        \"DefaultType\": 0\n" +
                                "    }\n")));
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).d("ERROR IN ADD READING COLUMNS");
                }
            }
            dbc.setObjectCols(allCols);
            dbc.setDocumentsCategories(caller.documentsCategories);
            dbc.setDocumentsTypes(caller.documentTypes);
            caller.classesTables.add(0, dbc);
        }
    }

    /**
     * Any class whose table name lacks sg_segnalazioni_ counts as complex, including classes not
     * built from reporting types.
     */
    public static boolean isComplexClass(DBClass obj) {
        return !obj.getNomeTabella().contains("sg_segnalazioni_");
    }

    /**
     * Questa classe processa le informazioni per aggiungere e modificare l'icona della varie segnalazioni
     */
    private void putCorrectIconInfo() {
        // Builds a style object for each type and applies it to matching starting classes. The
        // icon comes from FALookup.faMap by image name, with a fixed code when absent; a colour
        // containing rgb is replaced by a fixed hex colour. Complex matches also get the type id
        // and an extra Attachment column; simple matches, found by sg_segnalazioni_<id>, get only
        // style and id. An exception on one type, such as a null colour, is logged and the loop
        // moves on.
        for (Segnalazione segna : segnalazioniList) {
            try {
                JSONObject obj = new JSONObject();
                String newIcon = FALookup.faMap.get(segna.getImmagine());
                String newColor = segna.getColore();
                if (newIcon == null) newIcon = "F071";
                if (newColor.contains("rgb")) {
                    newColor = "#f44242";
                }
                obj.put("image", newIcon);
                obj.put("color", newColor);
                for (DBClass dbc : caller.startingDBClasses) {
                    if (segna.getTabella_riferimento() != null) {
                        if (dbc.getNomeTabella().equals(segna.getTabella_riferimento())) {
                            dbc.setStyleDef(obj);
                            dbc.setRefCustomId(segna.getId());
                            dbc.addCustomColumns("\t{\n" +
                                    "        \"Name\": \"Attachment\",\n" +
                                    "        \"Label\": \"Attachment\",\n" +
                                    "        \"Description\": \"Attachment\",\n" +
                                    "        \"DataType\": 99,\n" +
                                    "        \"Length\": 0,\n" +
                                    "        \"IsKey\": false,\n" +
                                    "        \"Visible\": true,\n" +
                                    "        \"VisualizationType\": 1,\n" +
                                    "        \"OutputFormat\": \"\",\n" +
                                    "        \"DefaultValue\": \"<WKT>\",\n" +
                                    "        \"GroupName\": \"Dati\",\n" +
                                    "        \"Stored\": false,\n" +
                                    "        \"Exportable\": true,\n" +
                                    "        \"Required\": false,\n" +
                                    "        \"ReadOnly\": false,\n" +
                                    "        \"Form\": \"\",\n" +
                                    "        \"DefaultValueQuery\": \"\",\n" +
                                    "        \"InitValueQuery\": \"\",\n" +
                                    "        \"DefaultType\": 99\n" +
                                    "    }\n");
                        }
                    } else {
                        String className = String.format("sg_segnalazioni_%d", segna.getId());
                        if (dbc.getNomeTabella().equals(className)) {
                            dbc.setStyleDef(obj);
                            dbc.setRefCustomId(segna.getId());
                        }
                    }
                }
            } catch (Exception e) {
                Timber.tag(TAG).d(e.getMessage());
            }
        }
    }

    /**
     * Questo metodo mi serve per modificare l'oggetto json prima di creare l'sql per poterlo
     * inserire nella tabelle corretta
     *
     * @param obj1
     * @param dbc
     * @param syncObj
     * @return
     */
    public String getCorrectJsonObject(JsonObject obj1, DBClass dbc, SyncObject syncObj) {
        // Builds the upload body for one record. For a complex class the form values are nested
        // under valori_tabella_riferimento and a new object becomes segnalazione; for a simple
        // class the given object itself becomes segnalazione, gaining the added fields in place,
        // and lettura_codice is copied into codice. Example: a simple record with only note yields
        // a body whose segnalazione holds note plus id_tipo_segnalazione, id_tipo_origine,
        // id_dispositivo, id_stato and data_creazione.
        JsonObject valoriTabellaRiferimento = new JsonObject();
        if (!dbc.getNomeTabella().contains("sg_segnalazioni")) {
            valoriTabellaRiferimento.add("valori_tabella_riferimento", obj1.deepCopy());
            obj1 = new JsonObject();
        }
        obj1.addProperty("id_tipo_segnalazione", dbc.getRefCustomId());
        obj1.addProperty("id_tipo_origine", 1);
        obj1.addProperty("id_dispositivo", caller.devicaName);
        obj1.addProperty("id_stato", 1);
        obj1.addProperty("data_creazione", syncObj.getInserted());
        if (dbc.getNomeTabella().contains("sg_segnalazioni")) {
            if (obj1.has("lettura_codice")) {
                obj1.addProperty("codice", obj1.get("lettura_codice").getAsString());
            }
        }
        valoriTabellaRiferimento.add("segnalazione", obj1);
        return valoriTabellaRiferimento.toString();
    }

    /**
     * Processa la risposta dal server dopo l'invio
     *
     * @param obj
     * @return
     */
    public String processPostSend(JSONObject obj) {
        // Reads the server reply to a sent record: Code 0 increments caller.goodCount, any other
        // code errorsCount, and the segnalazione id is returned. Example: Code 0 with segnalazione
        // id "57" adds one good result and returns 57. If Code, segnalazione or its id is missing,
        // the exception is logged, no counter changes and "1" is returned.
        String objectID = "1";
        try {
            int readCode = obj.getInt("Code");
            JSONObject obj2 = obj.getJSONObject("segnalazione");
            objectID = obj2.getString("id");
            if (readCode == 0) {
                caller.goodCount++;
            } else {
                caller.errorsCount++;
            }
        } catch (Exception e1) {
            Timber.tag(TAG).d(e1.getMessage());
        }
        return objectID;
    }


    /**
     * Questo metodo mi restituisce per ogni allegato una lista di observable (richieste al server)
     * per le informazioni aggiuntive
     *
     * @param attachObjects
     * @param attachHelper
     * @param model
     * @param newLocalRefs
     * @param initAttach
     * @return
     */
    public List<Observable<?>> getPostDownloadInfo(List<AttachObject> attachObjects, MDBHelper attachHelper, NetworkManager model, HashMap<String, String> newLocalRefs, int initAttach) {
        // Remaps attachment owners to the ids in newLocalRefs, keyed className_objectId, updating
        // the attachment sync table and the attachment on a hit, then uploads each attachment's
        // document record and file right here, one after another. The returned list holds one
        // Observable.just("DONE") per attachment, which emit at once, since the work is finished
        // before the list is returned.
        List<Observable<?>> allCalls = new ArrayList<>();
        for (AttachObject ao : attachObjects) {
            String uniqueID = ao.getClassName() + "_" + ao.getObjectId();
            String newID = newLocalRefs.get(uniqueID);
            if (newID != null) {
                caller.updateAttachSyncTable(ao.getClassName(), ao.getObjectId(), newID);
                ao.setObjectId(newID);
            }
            DBClass test = new DBClass();
            test.setNomeTabella("sg_segnalazioni");
        }

        // The lookup here uses the id the first loop may have rewritten, so it changes the id
        // again only when newLocalRefs also maps that new key.
        for (AttachObject ao : attachObjects) {
            String uniqueID = ao.getClassName() + "_" + ao.getObjectId();
            String newID = newLocalRefs.get(uniqueID);
            if (newID != null) {
                caller.updateAttachSyncTable(ao.getClassName(), ao.getObjectId(), newID);
                ao.setObjectId(newID);
            }
            DBClass nClass = new DBClass();
            nClass.setNomeTabella("sg_segnalazioni");
            // Every document record is built against a class named sg_segnalazioni, whatever class
            // the attachment belongs to, and queued as a POST to MDBDocuments before its file is
            // uploaded.
            JsonObject obj = attachHelper.getAttachObjectJson(nClass, ao);
            caller.putJsonSyncInfo("POST", "MDBDocuments", obj.toString());
            caller.uploadFullFileInfo(ao, obj, initAttach);
            // initAttach counts uploaded attachments across calls; starting from 3 with two
            // attachments the listener sees 4, then 5.
            initAttach++;

            if (caller.listener != null) {
                caller.listener.onProgressUpdate(initAttach);
            }
            Observable<String> cO = Observable.just("DONE");
            allCalls.add(cO);
        }
        return allCalls;
    }

    /**
     * Questo metodo si occupa del check in
     *
     * @param mdbEndUser
     * @param checkBody
     */
    public void doCheckIn(User mdbEndUser, CheckBody checkBody, Activity callerAct, SharedPreferences prefs) {
        // Logs in as the given end user and, when the reply has a token, sends the check-in; a
        // reply without token throws inside onNext and is reported through the error consumer,
        // while errors building the login body reach the listener through the catch below.
        try {
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("username", mdbEndUser.Name);
            loginInfo.put("password", mdbEndUser.Password);
            Observable<ResponseBody> loginCall = caller.instance.askLogin(loginInfo.toString());
            loginCall.subscribe(
                    responseBody -> {
                        JSONObject data = new JSONObject(responseBody.string());
                        if (data.has("token")) {
                            String token = data.getString("token");
                            sendDoCheckin(token, checkBody, callerAct, prefs);
                        } else {
                            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", mdbEndUser.Name));
                        }
                    }, err -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", err.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> {
                                caller.listener.onLoadingDoneWithError(err, null);
                            }, 500);
                    });
        } catch (Exception e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", e.getMessage());
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(e, null);
                }, 500);
        }
    }

    /**
     * The Activity parameter shadows the caller field, so MDB members are reached through
     * this.caller. A non-zero Code shows the server Message in a toast and removes the three
     * CHECKIN_ keys from prefs; empty or "null" replies skip parsing. The listener then gets
     * onLoadingDone("") whether or not the server accepted the check-in.
     */
    private void sendDoCheckin(String token, CheckBody checkBody, Activity caller, SharedPreferences prefs) {
        Gson gson = new Gson();
        String bodyCall = gson.toJson(checkBody);
        Timber.tag(TAG).d("CHECKIN BODY %s", bodyCall);
        // The token is stored on the network instance before leoCheckIn is called, since that call
        // takes only the body.
        this.caller.instance.setMBDToken(token);
        Observable<ResponseBody> obs = this.caller.instance.leoCheckIn(bodyCall);
        obs.subscribe(body -> {
            String resp = body.string();
            if (!resp.equals("") && !resp.equals("null")) {
                JSONObject resultBody = new JSONObject(resp);
                int resultCode = resultBody.getInt("Code");
                if (resultCode != 0) {
                    String message = resultBody.getString("Message");
                    caller.runOnUiThread(() -> {
                        IesToast.ShowIesToast(caller, message, Toast.LENGTH_LONG).show();
                    });
                    // Each removal is committed on its own, synchronously, before the listener is
                    // called.
                    prefs.edit().remove("CHECKIN_MEZZO").commit();
                    prefs.edit().remove("CHECKIN_USER").commit();
                    prefs.edit().remove("CHECKIN_TIME").commit();
                }
            }
            Timber.tag(TAG).d("OK CHEKCIN");
            if (this.caller.listener != null) {
                this.caller.listener.onLoadingDone("");
            }
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_CHECKIN %s", err.getMessage());

            // For an HTTP error the request, and its body when present, are logged; any other
            // error type fails the cast and only its stack trace is printed.
            try {
                String request = ((HttpException) err).response().raw().request().toString();
                String bodyCallExc = "";
                if (((HttpException) err).response().raw().request().body() != null) {
                    bodyCallExc = ((HttpException) err).response().raw().request().body().toString();
                }

                Timber.tag(TAG).e("Request: %s, Body: %s", request, bodyCallExc);
            } catch (Exception j3) {
                err.printStackTrace();
            }

            if (this.caller.listener != null)
                Utils.runDelayed(() -> {
                    this.caller.listener.onLoadingDoneWithError(err, null);
                }, 500);
        });
    }

    /**
     * Questo metodo si occupa del check out
     *
     * @param mdbEndUser
     * @param checkBody
     */
    public void doCheckOut(User mdbEndUser, CheckBody checkBody, Activity callerAct) {
        // Check-out counterpart of doCheckIn with the same login and error handling, but no
        // SharedPreferences.
        try {
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("username", mdbEndUser.Name);
            loginInfo.put("password", mdbEndUser.Password);
            Observable<ResponseBody> loginCall = caller.instance.askLogin(loginInfo.toString());
            loginCall.subscribe(
                    responseBody -> {
                        JSONObject data = new JSONObject(responseBody.string());
                        if (data.has("token")) {
                            String token = data.getString("token");
                            sendDoCheckOut(token, checkBody, callerAct);
                        } else {
                            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", mdbEndUser.Name));
                        }
                    }, err -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", err.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> {
                                caller.listener.onLoadingDoneWithError(err, null);
                            }, 500);
                    });
        } catch (Exception e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", e.getMessage());
            if (caller.listener != null)
                Utils.runDelayed(() -> {
                    caller.listener.onLoadingDoneWithError(e, null);
                }, 500);
        }
    }

    /**
     * Unlike check-in, a rejected check-out only shows the server Message and leaves stored
     * preferences alone, and a null body skips the listener entirely.
     */
    private void sendDoCheckOut(String token, CheckBody checkBody, Activity caller) {
        this.caller.instance.setMBDToken(token);
        Gson gson = new Gson();
        String bodyCall = gson.toJson(checkBody);
        Observable<ResponseBody> obs = this.caller.instance.leoCheckOut(bodyCall);
        obs.subscribe(body -> {
            if (body != null) {
                String resp = body.string();
                if (!resp.equals("") && !resp.equals("null")) {
                    JSONObject resultBody = new JSONObject(resp);
                    int resultCode = resultBody.getInt("Code");
                    if (resultCode != 0) {
                        String message = resultBody.getString("Message");
                        caller.runOnUiThread(() -> {
                            IesToast.ShowIesToast(caller, message, Toast.LENGTH_LONG).show();
                        });
                    }
                }
                Timber.tag(TAG).d("OK CHECKOUT");
                if (this.caller.listener != null) {
                    this.caller.listener.onLoadingDone("");
                }
            }
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CHECKOUT %s", err.getMessage());
            err.printStackTrace();
            if (this.caller.listener != null)
                Utils.runDelayed(() -> {
                    this.caller.listener.onLoadingDoneWithError(err, null);
                }, 500);
        });
    }

    private void putSimpleModelInfo() {
    }
}
