/*
 * Keeps a local SQLite copy of classes, columns, lookups and documents defined on a server, and
 * sends local edits and attachments back through the NetworkManager API. Loading either rebuilds
 * everything from the server or restores class and lookup JSON cached in SharedPreferences. The
 * full rebuild fetches class definitions, then columns, documents, filters, document types and
 * categories in sequence, then downloads and unzips DB.zip. The download, restore and patch paths
 * end in finalizeLoad, which copies the database to original.db, reopens both handles, builds a
 * new MDBHelper and writes the settings back. StartSyncSql groups pending rows per class into
 * update, insert and delete requests, zips their responses by position, and counts good and failed
 * items before reporting to the listener. Most query and edit methods delegate to mdbHelper, so a
 * load path (or loadClassesInfo) must have run first.
 */
package it.ies.mdbdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.api.utils.UploadRequestBody;
import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.api.utils.unzipper;
import it.ies.mdbdroid.customizations.Classes.AttivitaDetail;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.managers.TableManager;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.mdbdroid.managers.dataobjects.DBTables;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import timber.log.Timber;

@SuppressWarnings({"unused"})
public class MDB {
    private static final String TAG = "MDB";
    // Singleton built in the constructor by NetworkManager.initInstance; every server call below,
    // including the blocking ones, goes through it.
    public NetworkManager instance;
    public final Context ctx;
    // Class list handed to callers; finalizeLoad rebuilds it through
    // mdbHelper.getStartingDBClasses, while initShortInfo simply points it at classesTables.
    protected List<DBClass> startingDBClasses = new ArrayList<>();
    // Lookup table descriptors gathered from class definitions; saveMDBSettings stores them as
    // LOOKUP_INFO and the restore paths read them back.
    List<DBTables> lookUpTables = new ArrayList<>();
    // Working class list. The extract stages fill it by position, so entry i must match the i-th
    // request each stage builds from this same list.
    protected List<DBClass> classesTables = new ArrayList<>();
    // Folder that holds DB.zip, DBPatch.zip and the databases; starts as getFilesDir and is reset
    // to the zip's parent folder after each download.
    protected String storagePath;

    // Path of the working database; PatchSql sends its last segment to the server to ask for a
    // patch.
    private String dbPath;
    // Path of the reference copy: ghost_original.db after initShortInfo, original.db after
    // finalizeLoad.
    private String originalDbPath;
    private SQLiteDatabase currentDB;
    private SQLiteDatabase originalDB;
    // Lookup rows keyed by a column's default value query, filled by extractLookupInfo and pushed
    // into each new MDBHelper.
    private HashMap<String, List<MDBHelper.LookUpTable>> helperLookUpTables;
    protected String geoRefSystem;
    protected MDBListener listener;
    private List<DBStartingClass> initialClasses;
    // When true, InitSQL delegates the whole download to TableManager instead of the
    // class-by-class chain.
    private boolean isTableSql;
    // Together with renameSqlName, makes the unzipped database get moved to renameSqlName when
    // that name is non-empty.
    private boolean renameSql;
    private final SharedPreferences sharedPref;
    // Passed as the result flag of onLoadingDoneWithError so the listener can tell whether the
    // local support tables were already cleared.
    private boolean syncDone;
    // Set by every Load/Init custom method; it switches sync onto the customization routes checked
    // through customType.
    private boolean customActive;
    private int customType;
    public Customizations customizations;
    // Set by the three-argument InitSQL; it makes eraseOldDBS and eraseAllDBS return without
    // deleting, and nothing in this class sets it back to false.
    private boolean doNotErase;
    private String renameSqlName;
    private CustomInfo customInfo;
    private final String apiEndPoint;
    private final String authToken;
    // errorsCount, goodCount and latestError are reset at the start of StartSyncSql and updated by
    // the response processors and uploadFullFileInfo; the final subscriber reads them to decide
    // between success and error.
    protected int errorsCount;
    protected int goodCount;
    private String latestError;


    private JSONObject userInfo;
    private String userInfoString;
    private boolean userLogged;
    // Empty string when nobody is logged in; otherwise sent as the MDBToken header and handed to
    // NetworkManager after login.
    private String userToken;

    private JsonLicenseResponse licenseInfo;

    // Supplier name read from the license custom data in checkIESFornitore and forwarded to
    // NetworkManager.
    private String iesFornitore;

    // Null until initShortInfo or finalizeLoad runs; each of them replaces it with a helper bound
    // to the freshly opened databases.
    private MDBHelper mdbHelper;

    // Threshold used by toastDoneSync when it calls checkSyncStatus; with 0 no automatic sync
    // starts, because checkSyncStatus needs a value above 0.
    private int syncTrigger = 0;
    // Guard that makes a second StartSyncSql call return early while a sync is running.
    private boolean syncInProgress = false;

    protected String devicaName;

    public List<DBClass> getStartingDBClasses() {
        return this.startingDBClasses;
    }

    // Delegates straight to mdbHelper, so it needs a loaded database.
    public List<DBClassElement> getSingleClassList(DBClass dbClass, SingleClassUpdateElement singleClassUpdate, DBClassFilters filter) {
        return mdbHelper.getSingleClassList(dbClass, singleClassUpdate, filter);
    }

    /**
     * @param dbClassElement Elemento DA ELABORARE
     * @param dbClass        classe su cui ripotare l'oggetto
     * @return restituisce l'oggetto con tutte le info presenti in systemvalues
     */
    public DBClassElement getSingleElement(DBClassElement dbClassElement, DBClass dbClass) {
        return mdbHelper.processCorrectValueInfo(dbClassElement, dbClass);
    }

    // isNew chooses between insert and update in mdbHelper; the returned boolean is whatever that
    // helper call reports.
    public boolean saveDBClassElement(DBClassElement anagraficaSingle, DBClass currentClass, Boolean isNew) {
        return isNew ? mdbHelper.insertClassElement(anagraficaSingle, currentClass) : mdbHelper.saveClassElement(anagraficaSingle, currentClass);
    }

    public boolean deleteDBClassElement(DBClassElement anagraficaSingle, DBClass currentClass) {
        return mdbHelper.deleteClassElement(anagraficaSingle, currentClass);
    }

    public String getGeoRefSystem() {
        return geoRefSystem;
    }

    public void setGeoRefSystem(String geoRefSystem) {
        this.geoRefSystem = geoRefSystem;
    }

    // Fills each column's init value from mdbHelper and writes the same column objects back, so
    // the passed DBClass is changed in place and also returned.
    public DBClass setInitValues(DBClass dbClass) {
        List<DBClassColumns> dbClassColumnsList = dbClass.getObjectCols();
        List<DBClassColumns> tempList = new ArrayList<>();
        for (DBClassColumns fakeField : dbClassColumnsList) {
            fakeField.setInitValue(mdbHelper.getInitValue(fakeField));
            tempList.add(fakeField);
        }
        dbClass.setObjectCols(tempList);
        return dbClass;
    }

    public HashMap<String, Object> getElaboratedInitValue(DBClassElement dbClassElement, DBClass dbClass) {
        return mdbHelper.getElaboratedInitValue(dbClassElement, dbClass);
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    // Expects the login JSON wrapped in "nameValuePairs", with "user" (again wrapped) and "token"
    // inside, which is the shape askLogin stores. Null input or any missing key leaves the
    // logged-out state: no info, not logged, empty token.
    public void setUserInfo(String user_info) {
        if (user_info == null) {
            userInfoString = null;
            userInfo = null;
            userLogged = false;
            userToken = "";
        } else {
            try {
                JSONObject object = new JSONObject(user_info);
                object = object.getJSONObject("nameValuePairs");
                userInfo = object.getJSONObject("user").getJSONObject("nameValuePairs");
                userLogged = true;
                userToken = object.getString("token");
                userInfoString = user_info;
                Timber.tag(TAG).d("USER LOGGED");
            } catch (JSONException e) {
                userInfo = null;
                userLogged = false;
                userToken = "";
                userInfoString = null;
                Timber.tag(TAG).d("NO_USER_INFO");
            }
        }
    }

    // Returns an empty string when not logged in or when the user JSON has no "Name"; getEmail
    // follows the same rule for "EMail".
    public String getFullName() {
        if (!userLogged) return "";
        try {
            return userInfo.getString("Name");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getEmail() {
        if (!userLogged) return "";
        try {
            return userInfo.getString("EMail");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Setting the license also refreshes the supplier name, so it must happen before calls that
    // need it on NetworkManager.
    public void setLicenseInfo(JsonLicenseResponse licenseInfo) {
        this.licenseInfo = licenseInfo;
        checkIESFornitore();
    }

    public JsonLicenseResponse getLicenseInfo() {
        return licenseInfo;
    }

    // Reads USERNAME_MDBAPI from the license and falls back to IESFornitore when the first is null
    // or empty. If both are empty the previous supplier is kept and NetworkManager is not touched.
    private void checkIESFornitore() {
        if (this.licenseInfo == null) {
            Log.d(TAG, "checkIESFornitore FAIL");
            return;
        }
        String user_mdbApi = this.licenseInfo.GetCustomData("USERNAME_MDBAPI");
        if (user_mdbApi == null || user_mdbApi.equals("")) {
            user_mdbApi = this.licenseInfo.GetCustomData("IESFornitore");
        }
        if (user_mdbApi != null && !user_mdbApi.equals("")) {
            this.iesFornitore=user_mdbApi;
            if (instance!=null){
                instance.setIESFornitore(this.iesFornitore);
            }
        }

    }

    // Tries local copies before the network: first the file under the public Downloads folder,
    // then the document's full path. Only when both are missing and the network is usable does it
    // download into the Downloads file and open it. A download error is only logged, with no
    // message to the user.
    public void downloadDocument(DBClassDocuments documento) {
        if (documento == null) {
            IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
            return;
        }
        // A null result means the file name points outside Downloads, and the request is refused
        // with the failure toast.
        File checkFile = resolveDownloadFile(documento.getFileName());
        if (checkFile == null) {
            IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
            return;
        }
        if (checkFile.exists()) {
            listener.openFile(checkFile);
            return;
        }
        if (documento.getFullPath() != null && documento.getFullPath().length() > 0) {
            Uri uri = Uri.parse(documento.getFullPath());
            // The full path is parsed as a Uri and only its path part is used; requireNonNull
            // throws if the Uri has no path.
            File file = new File(Objects.requireNonNull(uri.getPath()));
            if (file.exists()) {
                listener.openFile(file);
                return;
            }
        }
        if (!isNetworkAvailable()) {
            IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneNonDisponibile_Offline), Toast.LENGTH_LONG).show();
            return;
        }
        // The body is streamed into the same Downloads file that was checked above, so a later
        // call finds it and opens it without downloading again.
        instance.getDocument(String.valueOf(documento.getId())).subscribe(response -> {
            Timber.tag("TAG").d("DOCUMENT_DOWNLOADED");
            File file = checkFile;
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            sink.writeAll(response.source());
            sink.close();
            listener.openFile(file);
        }, throwable -> {
            Timber.tag("TAG").d("DOCUMENT_DOWNLOADED_ERROR %s", throwable.getMessage());
        });
    }

    // Accepts a name only when its canonical path stays inside Downloads. For example "a/../b.pdf"
    // resolves to Downloads/b.pdf and is kept, while "../b.pdf" resolves to the parent folder and
    // yields null. The trailing separator keeps a sibling folder whose name merely starts with the
    // same text from passing the prefix test.
    private static File resolveDownloadFile(String fileName) {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File target = new File(baseDir, fileName);
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (target.getCanonicalPath().startsWith(basePath)) {
                return target;
            }
        } catch (IOException e) {
            Timber.tag(TAG).e("INVALID_DOCUMENT_PATH %s", e.getMessage());
        }
        return null;
    }

    public void showLongToast(String message) {
        IesToast.ShowIesToast(ctx, message, Toast.LENGTH_LONG).show();
    }

    // Needs an active connected network and also a license that is not in maintenance mode, so
    // maintenance makes every online feature behave as if offline.
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && Utils.checkIfNotInMaintanceMode(licenseInfo);
    }

    // Creates one table per class if it does not exist yet; existing tables are not altered, so
    // new columns on a known class do not appear. Data types 1 and 9 become INTEGER, 2 becomes
    // REAL and everything else TEXT.
    protected void initSqlTables(String sqlPath) {
        SQLiteDatabase localDb = SQLiteDatabase.openDatabase(sqlPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for (DBClass dbClass : classesTables) {
            StringBuilder columnsBuilder = new StringBuilder();
            String dbClassCode = dbClass.getNomeTabella();
            for (DBClassColumns currCol : dbClass.getObjectCols()) {
                switch (currCol.getDataType()) {
                    case 9:
                    case 1:
                        columnsBuilder.append(String.format(", %s INTEGER", currCol.getName()));
                        break;
                    case 2:
                        columnsBuilder.append(String.format(", %s REAL", currCol.getName()));
                        break;
                    default:
                        columnsBuilder.append(String.format(", %s TEXT", currCol.getName()));
                        break;
                }
            }
            // The builder always starts with ", ", which supplies the comma after the key column.
            // Columns A (type 1) and B (type 3) of class T give "CREATE TABLE IF NOT EXISTS T
            // (unique_id INTEGER PRIMARY KEY AUTOINCREMENT , A INTEGER, B TEXT)".
            String elaboratedQuery = String.format("CREATE TABLE IF NOT EXISTS %s (unique_id INTEGER PRIMARY KEY AUTOINCREMENT %s)", dbClassCode, columnsBuilder);
            localDb.execSQL(elaboratedQuery);
        }
        localDb.close();
    }

    // Replaces the lists with new ones instead of clearing them, so lists already handed out
    // through getStartingDBClasses keep their old content.
    public void cleanInitClasses() {
        this.startingDBClasses = new ArrayList<>();
        this.lookUpTables = new ArrayList<>();
        this.classesTables = new ArrayList<>();
    }

    // Pending work is rows to sync plus events. With a trigger of 5, three rows and two events
    // start a sync; a trigger of 0 or no network does nothing.
    public void checkSyncStatus(int syncTriggerDB, CustomInfo info, int dimensioneFoto, int quality, int activity) {
        if (syncTriggerDB > 0 && isNetworkAvailable()) {
            if (mdbHelper.getObjectToSync() + mdbHelper.getEventi().size() >= syncTriggerDB) {
                // The sync runs on its own thread because StartSyncSql uploads attachments with
                // blocking HTTP calls. A JSONException is rethrown unchecked and so ends that
                // thread.
                new Thread(() -> {
                    try {
                        StartSyncSql(info, dimensioneFoto, quality, activity);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }).start();
            }
        }
    }

    public void setLatestSync(String latest_sync) {
        if (mdbHelper != null) {
            mdbHelper.setLatestSync(latest_sync);
        }
    }

    // Returns null before a database is loaded; getLatestSyncResult follows the same rule.
    public Date getLatestSync() {
        if (mdbHelper == null) return null;
        return mdbHelper.getLatestSync();
    }

    public String getLatestSyncResult() {
        if (mdbHelper == null) return null;
        return mdbHelper.getLatestSyncResult();
    }

    public SQLiteDatabase getCurrentDB() {
        return currentDB;
    }

    // Restores the database from the path and class/lookup JSON cached by saveMDBSettings, then
    // asks the server for a patch. If any of the three values is missing, or anything in the
    // restore throws, it falls back to a full InitSQL.
    public void sliceOrInitSQL(List<DBStartingClass> initClasses, boolean isTableSql) {
        this.isTableSql = isTableSql;

        String sqladdress = sharedPref.getString("DB_PATH", null);
        String classesInfo = sharedPref.getString("CLASSES_INFO", null);
        String lookUpsInfo = sharedPref.getString("LOOKUP_INFO", null);

        this.initialClasses = initClasses;

        if (sqladdress == null || classesInfo == null || lookUpsInfo == null) {
            InitSQL(this.initialClasses, this.isTableSql);
            return;
        }

        try {
            Gson gson = new Gson();
            Type dbClassType = new TypeToken<ArrayList<DBClass>>() {
            }.getType();
            Type dbTableType = new TypeToken<ArrayList<DBTables>>() {
            }.getType();

            classesTables = gson.fromJson(classesInfo, dbClassType);
            if (classesTables == null) {
                // A null class list is turned into an exception only to reach the catch and so the
                // full InitSQL.
                throw new EmptyStackException();
            }
            cleanClassTables();
            lookUpTables = gson.fromJson(lookUpsInfo, dbTableType);
            // isUpdate is false here, so LATEST_SYNC is not touched and no old database files are
            // deleted.
            finalizeLoad(sqladdress, false);
            PatchSql();
            Timber.tag(TAG).d("ALL_LOADED_OFFLINE");
        } catch (Exception err) {
            Timber.tag(TAG).d("Wrong Sql lite or Josn %s", err.getMessage());
            InitSQL(this.initialClasses, this.isTableSql);
        }
    }

    public void saveCustomInfo(String valore, String chiave) {
        // saveCustomInfo, getCustomInfo and clearCustomInfo share sharedPref with the DB settings.
        // Clearing stores an empty string rather than removing the key, so getCustomInfo returns
        // "" both for cleared and never-set keys.
        sharedPref.edit().putString(chiave, valore).apply();
    }

    public String getCustomInfo(String chiave) {
        return sharedPref.getString(chiave, "");
    }

    public void clearCustomInfo(String chiave) {
        sharedPref.edit().putString(chiave, "").apply();
    }

    public void updateAttachSyncTable(String className, String key, String extra) {
        mdbHelper.updateAttachSyncTable(className, key, extra);
    }

    public void putJsonSyncInfo(String action, String ClassName, String jsonObject) {
        mdbHelper.putJsonSyncInfo(action, ClassName, jsonObject);
    }

    public void setSyncTriggerValue(int valore) {
        this.syncTrigger = valore;
    }

    public void removeSyncInfo(AttachObject attachObject) {
        mdbHelper.removeSyncInfo(attachObject);
    }

    // Ignored while no helper exists; lookups from extractLookupInfo reach later helpers through
    // helperLookUpTables instead.
    public void setLookUpTables(HashMap<String, List<MDBHelper.LookUpTable>> lookUpTables) {
        if (mdbHelper != null) {
            mdbHelper.setLookUpTables(lookUpTables);
        }
    }

    // Builds the server JSON for one element from the exportable, key or type-8 columns that have
    // a value. Values are expected as strings, except type 9 which must already be a Boolean. A
    // value that fails to parse or cast is logged and its column left out, so the object can be
    // partial.
    public JsonObject getClassJsonObject(DBClassElement dbClassElement, DBClass dbClass) {
        JsonObject object = new JsonObject();
        List<DBClassColumns> allClassCols = dbClass.getObjectCols();
        HashMap<String, Object> colsValue = dbClassElement.getColumnsValue();
        for (DBClassColumns currCol : allClassCols) {
            String colName = currCol.getName();
            DBClassColumns backCol = dbClass.GetCols(colName);
            if (backCol.isExportable() || (backCol.getDataType() == 8) || backCol.isKey()) {
                int colType = backCol.getDataType();
                Object originalValue;
                String finalValue;
                originalValue = colsValue.get(colName);
                if (originalValue != null) {
                    try {
                        switch (colType) {
                            case 1:
                                // Type 1 is sent as a number, for example "42" becomes 42; type 2
                                // goes through Float the same way.
                                Integer value = Integer.parseInt((String) originalValue);
                                object.addProperty(colName, value);
                                break;
                            case 2:
                                Float fValue = Float.parseFloat((String) originalValue);
                                object.addProperty(colName, fValue);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                // Types 4, 5 and 6 get the space between date and time replaced by
                                // "T"; a result shorter than 18 characters is treated as no date
                                // and the property is omitted.
                                finalValue = ((String) originalValue).replace(" ", "T");
                                if (finalValue.length() < 18) finalValue = null;
                                if (finalValue != null) {
                                    String elaboratedDateJson = Common.Date_ToJsonFormat(Common.DateFromJsonDate(finalValue));
                                    object.addProperty(colName, elaboratedDateJson);
                                }
                                break;
                            case 9:
                                object.addProperty(colName, (Boolean) originalValue);
                                break;
                            default:
                                object.addProperty(colName, (String) originalValue);
                                break;
                        }
                    } catch (Exception e) {
                        Timber.tag(TAG).d("ERROR IN JSON CREATION FOR COL%s", colName);
                    }
                }
            }
        }
        return object;
    }

    // Creates a fresh Customizations bound to this instance before preparing the list;
    // customActive and customType are only set after that preparation returns.
    public void InitCustomClassList(int customActivity, CustomInfo info) {
        this.customInfo = info;
        customizations = new Customizations(this);
        customizations.prepareClassListInit(customActivity, info);

        customActive = true;
        customType = customActivity;
    }

    public String getStoragePtah() {
        return storagePath;
    }

    // Besides the rename target, this variant sets doNotErase, so from now on neither eraseOldDBS
    // nor eraseAllDBS deletes anything.
    public void InitSQL(List<DBStartingClass> initClasses, boolean isTableSql, String renameSqlName) {
        doNotErase = true;
        this.renameSqlName = renameSqlName;
        renameSql = true;
        InitSQL(initClasses, isTableSql);
    }

    public void setMDBListener(MDBListener ml) {
        listener = ml;
    }

    // Posts the credentials and treats a reply without both "user" and "token" as a refusal. For
    // LDAP the refusal is reported through onLDAPCheck(false). Otherwise the exception thrown
    // inside the success callback is handed by RxJava to the error callback below.
    public void askLogin(String user, String password, boolean isLDAP) {
        JsonObject obj = new JsonObject();
        obj.addProperty("username", user);
        obj.addProperty("password", password);
        instance.askLogin(obj.toString())
                .subscribe(response -> {
                    JSONObject info = new JSONObject(response.string());
                    if (!info.has("user") || !info.has("token")) {
                        if (isLDAP) {
                            listener.onLDAPCheck(false, "");
                        } else {
                            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user));
                        }
                    } else {
                        // The reply is passed through Gson so that setUserInfo receives the
                        // "nameValuePairs" wrapper it expects; the new token is then pushed to
                        // NetworkManager for later requests.
                        setUserInfo(new Gson().toJson(info));
                        instance.setMBDToken(userToken);
                        if (isLDAP) {
                            if (listener != null) {
                                listener.onLDAPCheck(true, password);
                            }
                        } else {
                            if (listener != null) {
                                listener.onLoadingDone("");
                            } else {
                                toastDoneSync();
                            }
                        }
                        Timber.tag(TAG).d("ASK PASSWORD RESULT%s", response);
                    }
                }, err -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_LOGIN %s", err.getMessage());
                    err.printStackTrace();
                    if (listener != null) {
                        if (isLDAP) {
                            listener.onLDAPCheck(false, "");
                        } else {
                            // Errors reach the listener after a 500 ms delay, the same delay every
                            // error path in this class uses.
                            it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(err, null), 500);
                        }
                    } else {
                        toastErrorSync();
                    }
                });
    }

    public void LoadOrInitSql(List<DBStartingClass> initClasses, boolean isTableSql) {
        this.isTableSql = isTableSql;
        LoadOrInitSql(initClasses);
    }

    // Reads the same three cached values as sliceOrInitSQL but, unlike it, sends no patch request
    // after restoring.
    public void LoadOrInitSql(List<DBStartingClass> initClasses) {
        LoadOrInitCustomValues(initClasses, sharedPref.getString("DB_PATH", null), sharedPref.getString("CLASSES_INFO", null),
                sharedPref.getString("LOOKUP_INFO", null));
    }

    // newSql is both the database to restore and the rename target, so a fallback full init writes
    // the downloaded database to that same path. A missing file or missing JSON goes straight to
    // InitSQL.
    public void LoadOrInitCustomValues(List<DBStartingClass> initClasses, String newSql, String newClass, String lookUps) {
        this.renameSqlName = newSql;
        renameSql = newSql != null;
        this.initialClasses = initClasses;
        File f = newSql == null ? null : new File(newSql);

        if (f == null || newClass == null || lookUps == null || !f.exists()) {
            InitSQL(initClasses, this.isTableSql);
            return;
        }

        try {
            Gson gson = new Gson();
            Type dbClassType = new TypeToken<ArrayList<DBClass>>() {
            }.getType();
            Type dbTableType = new TypeToken<ArrayList<DBTables>>() {
            }.getType();

            classesTables = gson.fromJson(newClass, dbClassType);
            // A null class list from Gson throws here and so also ends in InitSQL through the
            // catch.
            cleanClassTables();
            lookUpTables = gson.fromJson(lookUps, dbTableType);
            // isUpdate is false, so the restored database is not stamped with a new sync time and
            // no old files are removed.
            finalizeLoad(newSql, false);

            if (listener != null) {
                listener.onLoadingDone("");
            } else {
                toastDoneSync();
            }
            Timber.tag(TAG).d("ALL_LOADED_OFFLINE");
        } catch (Exception err) {
            Timber.tag(TAG).d("Wrong Sql lite or Josn %s", err.getMessage());
            InitSQL(initClasses, this.isTableSql);
        }

    }

    public void LoadCustomClassList(int customType) {
        customizations = new Customizations(this);
        customizations.prepareClassList(customType);
        customActive = true;
        this.customType = customType;
    }

    public void LoadOrInitCustomClassList(int customActivity, CustomInfo info, boolean isVisura, boolean isIgis) {
        this.customInfo = info;
        customizations = new Customizations(this);
        customizations.prepareClassListLoadOrInit(customActivity, info, isVisura, isIgis);
        customActive = true;
        this.customType = customActivity;
    }

    public void eraseAllCustom(int customType) {
        if (customizations != null) {
            customizations.eraseAllCustom(customType);
        }
    }

    // Removes classes with a duplicate code; the last one with a given code wins. Codes A, B, A
    // give two classes, with the second A kept. The order afterwards follows the HashMap, not the
    // input.
    void cleanClassTables() {
        HashMap<String, DBClass> fakeClasses = new HashMap<>();
        for (DBClass dbClass : classesTables) {
            fakeClasses.put(dbClass.getCode(), dbClass);
        }
        classesTables.clear();
        classesTables.addAll(fakeClasses.values());
    }

    // Sends pending local changes and attachments, then reports the outcome through the listener
    // using the counters reset below. Customization type 802 uses its own event and task uploads
    // and returns before the generic path.
    public void StartSyncSql(CustomInfo info, int dimensioneFoto, int quality, int activity) throws JSONException {
        syncDone = false;
        errorsCount = 0;
        goodCount = 0;
        this.customInfo = info;

        List<Observable<?>> requests = new ArrayList<>();
        List<Eventi_Missioni_Detail> eventi = mdbHelper.getEventi();
        List<SyncObject> allElements = mdbHelper.getSyncObjects();
        List<AttachObject> attachList = mdbHelper.getAttacmentsObject();
        // The pending lists are read before this guard, so a call made during a running sync still
        // queries the helper before returning.
        if (syncInProgress) {
            return;
        }
        syncInProgress = true;
        if (listener != null) listener.onProgressPercentUpdate(5d);
        // Progress base: one step per row to sync; each attachment upload adds one more step
        // below.
        double elaborated = allElements.size();

        if (customizationsOn() && customType == 802) {
            boolean fatalErrorEvento = false;
            boolean fatalErrorTask = false;
            if (eventi.size() > 0) {
                Exception error = customizations.SyncEventi(eventi);
                if (error != null) {
                    fatalErrorEvento = true;
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG LOADING %s", error.getMessage());
                    error.printStackTrace();
                    ACRA.getErrorReporter().handleSilentException(error);
                    if (listener != null) {
                        Throwable finalErr = error;
                        // The outcome reaches the listener while the task upload below still runs,
                        // since the delay does not wait for it.
                        it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(finalErr, syncDone), 500);
                    }
                }
            }
            Exception error = customizations.syncTaski(info, dimensioneFoto, activity, quality, activity);
            // a task error is reported only when the events were sent without errors
            if (!fatalErrorEvento && error != null) {
                fatalErrorTask = true;
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG LOADING %s", error.getMessage());
                error.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(error);
                if (listener != null) {
                    Throwable finalErr = error;
                    it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(finalErr, syncDone), 500);
                }
            }

            // Cleanup runs only when both uploads succeeded; syncInProgress is cleared on every
            // exit of this branch.
            if (!fatalErrorEvento && !fatalErrorTask) {
                processPostSendCustomization();
            }
            syncInProgress = false;
            return;
        }
        if (listener != null) listener.onProgressPercentUpdate(10d);
        List<String> newlyKey = new ArrayList<>();
        HashMap<String, JsonArray> updateJsonArrays = new HashMap<>();
        HashMap<String, JsonArray> insertJsonArrays = new HashMap<>();
        HashMap<String, JsonObject> deleteJsonObjects = new HashMap<>();
        for (SyncObject currObject : allElements) {
            DBClass dbClass = null;
            // Class names are matched ignoring case and the last match wins. A row whose class is
            // unknown stops the whole sync without any message, with nothing sent.
            for (DBClass dbClassTemp : classesTables) {
                if (dbClassTemp.getCode().equalsIgnoreCase(currObject.getClassName())) {
                    dbClass = dbClassTemp;
                }
            }
            if (dbClass == null) {
                syncInProgress = false;
                return;
            }
            JsonObject jsonObject = mdbHelper.getSyncObjectJson(dbClass, currObject);
            // Deleted rows are grouped per class into one delete body with an "oggetti" array of
            // ids; changed rows go to one update array per class and new rows to one insert array
            // per class. New rows under the SEGNALAZIONI customization are each sent as their own
            // request.
            if (!currObject.isDeleted()) {
                if (!currObject.isNew()) {
                    JsonArray tempUpdate = updateJsonArrays.get(currObject.getClassName());
                    if (tempUpdate == null) {
                        tempUpdate = new JsonArray();
                        tempUpdate.add(jsonObject);
                        updateJsonArrays.put(currObject.getClassName(), tempUpdate);
                    } else {
                        tempUpdate.add(jsonObject);
                        updateJsonArrays.put(currObject.getClassName(), tempUpdate);
                    }
                } else {
                    if (customActive && customType == Customizations.SEGNALAZIONI) {
                        String correctJsonObject = customizations.getCorrectJsonObject(jsonObject, dbClass, currObject);
                        putJsonSyncInfo("POST", "LEO/Segnalazioni", correctJsonObject);
                        // newlyKey gets one entry per request, in request order. Here the key has the
                        // form "<ClassName>_<IdRefValue>", for example "Tab_12"; processClassUpdate
                        // reads it back by response index to record new ids in newIdsHash.
                        newlyKey.add(currObject.getClassName() + "_" + currObject.getIdRefValue());
                        requests.add(instance.insertSegnalazione(correctJsonObject));
                    } else {
                        JsonArray tempUpdate = insertJsonArrays.get(currObject.getClassName());
                        if (tempUpdate == null) {
                            tempUpdate = new JsonArray();
                            tempUpdate.add(jsonObject);
                            insertJsonArrays.put(currObject.getClassName(), tempUpdate);
                        } else {
                            tempUpdate.add(jsonObject);
                            insertJsonArrays.put(currObject.getClassName(), tempUpdate);
                        }
                    }
                }
            } else {
                JsonObject tempDelete = deleteJsonObjects.get(currObject.getClassName());
                if (tempDelete == null) {
                    tempDelete = new JsonObject();
                    JsonArray toDeleteIds = new JsonArray();
                    toDeleteIds.add(currObject.getObjectId());
                    tempDelete.add("oggetti", toDeleteIds);
                    deleteJsonObjects.put(currObject.getClassName(), tempDelete);
                } else {
                    tempDelete.getAsJsonArray("oggetti").add(currObject.getObjectId());
                    deleteJsonObjects.put(currObject.getClassName(), tempDelete);
                }
            }
        }
        if (listener != null) listener.onProgressPercentUpdate(15d);

        // Requests are built in a fixed order: single SEGNALAZIONI inserts from the loop, then
        // updates, inserts and deletes per class. newlyKey grows in the same order, so response
        // index i belongs to newlyKey entry i.
        if (updateJsonArrays.size() > 0) {
            for (HashMap.Entry<String, JsonArray> entry : updateJsonArrays.entrySet()) {
                String className = entry.getKey();
                JsonArray updateObject = entry.getValue();

                putJsonSyncInfo("PUT", String.format("MDBClasses/%s/list", className), updateObject.toString());
                newlyKey.add(className);
                requests.add(instance.updateClassList(className, updateObject.toString()));
            }
        }
        if (listener != null) listener.onProgressPercentUpdate(20d);

        if (insertJsonArrays.size() > 0) {
            for (HashMap.Entry<String, JsonArray> entry : insertJsonArrays.entrySet()) {
                String className = entry.getKey();
                JsonArray updateObject = entry.getValue();
                putJsonSyncInfo("POST", String.format("MDBClasses/%s/list", className), updateObject.toString());
                newlyKey.add(className);
                requests.add(instance.insertClassList(className, updateObject.toString()));
            }
        }
        if (listener != null) listener.onProgressPercentUpdate(25d);

        if (deleteJsonObjects.size() > 0) {
            for (HashMap.Entry<String, JsonObject> entry : deleteJsonObjects.entrySet()) {
                String className = entry.getKey();
                JsonObject deleteObject = entry.getValue();
                putJsonSyncInfo("DELETE", String.format("MDBClasses/%s/list", className), deleteObject.toString());
                newlyKey.add(className);
                requests.add(instance.deleteClassList(className, deleteObject.toString()));
            }
        }
        if (listener != null) listener.onProgressPercentUpdate(30d);

        // Index that separates class responses from attachment responses in the zip below.
        int lastCellRequest = requests.size();
        if (listener != null)
            listener.onProgressUpdate(elaborated);
        // Attachments are uploaded here one by one with blocking calls; each adds a "DONE"
        // placeholder to the requests, which the zip function skips. Under SEGNALAZIONI they are
        // left for the post-download step, and newIdsHash starts empty to collect the ids returned
        // by processClassUpdate.
        if (canAddAttachToRequest()) {
            for (AttachObject attach : attachList) {
                DBClass classToSync = null;

                for (DBClass token : classesTables)
                    if (token.getCode().contains(attach.getClassName())) {
                        classToSync = token;
                    }

                // classToSync is the last class whose code contains the attachment's class name;
                // null when none does.
                JsonObject jsonObject = mdbHelper.getAttachObjectJson(classToSync, attach);
                putJsonSyncInfo("POST", "MDBDocuments", jsonObject.toString());
                uploadFullFileInfo(attach, jsonObject, (int) elaborated);
                elaborated++;
                if (listener != null)
                    listener.onProgressUpdate((int) elaborated);
                requests.add(Observable.just("DONE"));
            }
        } else {
            newIdsHash = new HashMap<>();
        }
        // RxJava's zip over an empty list completes without emitting, so the final subscriber
        // would never run; the "EMPTY" placeholder guarantees one result.
        if (requests.size() == 0) {
            requests.add(Observable.just("EMPTY"));
        }

        if (listener != null) listener.onProgressPercentUpdate(35d);
        // All requests run together and the function receives their results in request order.
        // Placeholder strings are skipped without advancing counter, so counter counts only real
        // responses.
        Observable<String> t1 = Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws IOException {
                int counter = 0;
                for (Object currObject : msgs) {
                    if (!(currObject instanceof String)) {
                        String elaboratedMex = ((ResponseBody) currObject).string();
                        Timber.tag(TAG).d("PARSING OBJECT %d, msg %s", counter, elaboratedMex);
                        if (counter >= lastCellRequest) {
                            processUploadResponse(lastCellRequest, elaboratedMex);
                        } else {
                            processClassUpdate(newlyKey, counter, elaboratedMex);
                        }
                        counter++;
                    }
                }
                Timber.tag(TAG).d("ALL ELEMENT UPDATED OR INSERTED");
                syncInProgress = false;
                return "DONE";
            }
        });
        if (listener != null) listener.onProgressPercentUpdate(40d);
        // Outside SEGNALAZIONI, documents, filters, document types and categories are fetched
        // again after the send, one stage after another.
        if (mustPatchDb()) {
            t1 = t1
                    .concatMap(this::extractClassesDocuments)
                    .concatMap(this::extractClassesFilters)
                    .concatMap(this::extractDocumentTypes)
                    .concatMap(this::extractDocumentCategories);
        }
        int finalElaborated = (int) elaborated;
        // Any counted error ends with a message giving good and failed counts plus the latest
        // error text. Otherwise the support tables are cleared and the customization or patch step
        // follows.
        t1.subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (errorsCount > 0) {
                            if (listener != null) {
                                listener.onProgressPercentUpdate(100d);
                                it.ies.mdbdroid.components.Utils.runDelayed(() ->
                                        listener.onLoadingDoneWithError(new Exception(String.format("La sincronizzazione non è andata a buon fine, sono stati aggiornati correttamente %s elementi, mentre %s elementi, hanno dato errore. ", goodCount, errorsCount), new Throwable(String.format("%s", latestError))), null), 500);
                            }
                        } else {

                            if (listener != null) listener.onProgressPercentUpdate(70d);

                            // Under SEGNALAZIONI the support data is kept, with reset false,
                            // because the post-download step still needs the attachment list;
                            // syncDone is set only in the other branch.
                            if (customizationsOn() && canPostAddAttachToRequest()) {
                                eraseSupportTables(false);
                            } else {
                                eraseSupportTables(true);
                                syncDone = true;
                            }

                            if (listener != null) listener.onProgressPercentUpdate(80d);
                            if (customizationsOn()) {
                                if (canPostAddAttachToRequest()) {
                                    processPostDownloadInfo(customizations.getPostDownloadInfo(attachList, mdbHelper, instance, newIdsHash, finalElaborated));
                                } else {
                                    processPostSendCustomization();
                                }
                            } else {
                                PatchSql();
                            }
                            listener.onProgressPercentUpdate(95d);
                            it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDone(""), 500);
                            listener.onProgressPercentUpdate(100d);
                        }
                    }
                }, error -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG LOADING %s", error.getMessage());
                    error.printStackTrace();
                    ACRA.getErrorReporter().handleSilentException(error);
                    if (listener != null) {
                        it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(error, syncDone), 500);
                    }
                    syncInProgress = false;
                }
        );
        syncInProgress = false;
        return;

    }

    // Maps newlyKey entries to the ids returned by the customization; the post-download step reads
    // it to attach files to the new records.
    private HashMap<String, String> newIdsHash = new HashMap<>();

    // The reply may be one object or an array; a single object is wrapped so both go through the
    // same loop. With customizations on, each item's result is stored under newlyKey[counterPos],
    // so later items in the same array overwrite earlier ones. Otherwise each item is counted as
    // good or failed.
    private void processClassUpdate(List<String> updatedObjectKeys, Integer counterPos, String rawMsg) {
        try {
            JSONArray requestResult = new JSONArray();
            if (rawMsg.startsWith("[")) {
                requestResult = new JSONArray(rawMsg);
            } else {
                requestResult.put(new JSONObject(rawMsg));
            }

            for (int j = 0; j < requestResult.length(); j++) {
                JSONObject singleObject = requestResult.getJSONObject(j);
                if (customizationsOn()) {
                    String response = checkCustomizationProcedure(singleObject);
                    String refKey = updatedObjectKeys.get(counterPos);
                    newIdsHash.put(refKey, response);
                } else {
                    Timber.tag(TAG).d("RESPONSE %s", singleObject.toString());
                    // Any value equal to -1 anywhere in the response marks the item as failed, with
                    // "Message" kept as the latest error.
                    if (containsMinusOne(singleObject)) {
                        try {
                            latestError = singleObject.getString("Message");
                            Timber.tag(TAG).e("ERROR_INFO %s", latestError);
                        } catch (Exception ignored) {
                            latestError = "";
                        }
                        errorsCount += 1;
                    } else {
                        goodCount += 1;
                    }
                }
            }


        } catch (Exception e) {
            Timber.tag(TAG).e("Error parssing msg %s", rawMsg);
            Timber.tag(TAG).e(e.getMessage());
            errorsCount += 1;
            latestError = e.getMessage();
        }
    }

    // True when the value, or any value nested inside it, equals -1.
    private static boolean containsMinusOne(Object value) {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                if (containsMinusOne(obj.opt(keys.next()))) return true;
            }
            return false;
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                if (containsMinusOne(arr.opt(i))) return true;
            }
            return false;
        }
        if (value instanceof Number) return ((Number) value).doubleValue() == -1;
        return "-1".equals(String.valueOf(value));
    }

    // The reply body must be a plain integer id; "17" counts as good, "0" or "-3" as an error, and
    // text such as "OK" throws and is counted as an error with its message kept.
    private void processUploadResponse(Integer counterPos, String rawMsg) {
        try {
            Timber.tag(TAG).d("TRY INT OBJECT %d, msg %s", counterPos, rawMsg);
            int idResponse = Integer.parseInt(rawMsg);
            if (idResponse > 0) {
                Timber.tag(TAG).d("ATTACH_ID %s", idResponse);
                goodCount += 1;
            } else {
                Timber.tag(TAG).e("ERROR TRY INT OBJECT %d, msg %s", counterPos, rawMsg);
                errorsCount += 1;
                latestError = rawMsg;
            }
        } catch (Exception ex) {
            Timber.tag(TAG).e("ERROR_CATCH TRY INT OBJECT %d, msg %s", counterPos, rawMsg);
            Timber.tag(TAG).e(ex.getMessage());
            errorsCount += 1;
            latestError = ex.getMessage();
        }
    }

    // Runs the post-download requests built by the customization together. The outcome rests on
    // errorsCount gathered so far, not on the bodies collected here. With no requests it goes
    // straight to the post-send customization.
    private void processPostDownloadInfo(List<Observable<?>> requests) {
        Timber.tag(TAG).d("POST_DOWNLOAD_SIZE %s", requests.size());
        if (requests.size() > 0) {
            Observable.zip(requests, new Function<Object[], List<String>>() {
                        @Override
                        public List<String> apply(Object[] msgs) throws IOException {
                            Timber.tag(TAG).d("POST_DOWNLOAD_SIZE_DONE");

                            List<String> response = new ArrayList<>();
                            for (Object currObject : msgs) {
                                if (currObject instanceof ResponseBody) {
                                    ResponseBody tempBody = (ResponseBody) currObject;
                                    String elaboratedMex = tempBody.string();
                                    response.add(elaboratedMex);
                                }
                            }
                            return response;
                        }
                    })
                    .subscribe(new Consumer<List<String>>() {
                        @Override
                        public void accept(List<String> strings) {
                            if (errorsCount > 0) {
                                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_POST_DOWNLOAD_COUNT%s", errorsCount);
                                ACRA.getErrorReporter().handleSilentException(new Exception("SOMETHING_GOES_WRONG_POST_DOWNLOAD_COUNT"));

                                // syncDone is set before reporting, so the listener learns that
                                // the send itself completed even though the post-download step
                                // failed.
                                syncDone = true;
                                if (listener != null) {
                                    it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(new Exception("SOMETHING_GOES_WRONG_POST_DOWNLOAD_COUNT"), syncDone), 500);
                                } else {
                                    toastErrorSync();
                                }
                            } else {
                                Timber.tag(TAG).d("ERASO TUTTO");
                                eraseSupportTables(true);
                                syncDone = true;
                                processPostSendCustomization();
                            }
                        }

                    }, error -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_POST_DOWNLOAD %s", error.getMessage());
                        error.printStackTrace();
                        ACRA.getErrorReporter().handleSilentException(error);
                        syncDone = true;
                        if (listener != null) {
                            it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(error, syncDone), 500);
                        } else {
                            toastErrorSync();
                        }
                    });
        } else {
            processPostSendCustomization();
        }
    }

    // Uploads one attachment with its JSON as a multipart form in a single blocking call, so it
    // must not run on the main thread. Progress is size plus the written fraction: with size 3 and
    // half the bytes written the listener gets 3.5. Any failure, including a non-200 reply, only
    // increments errorsCount and keeps the attachment's sync info for a later try.
    void uploadFullFileInfo(AttachObject attachObject, JsonObject jsonObject, int size) {
        try {

            File currentFile = attachObject.getFileData();
            OkHttpClient client = new OkHttpClient()
                    .newBuilder()
                    .connectTimeout(300, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .build();

            // The file body is wrapped so each written chunk reports progress through the callback
            // below.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), currentFile);
            UploadRequestBody responseBody = new UploadRequestBody(requestBody, (bytesWritten, contentLength) -> {
                double percentual = bytesWritten * 1.0 / contentLength;
                if (listener != null) {
                    listener.onProgressUpdate(size + percentual);
                }
            });

            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("json", jsonObject.toString())
                    .addFormDataPart("file", currentFile.getAbsolutePath(), responseBody)
                    .build();
            Request request = new Request.Builder()
                    .url(apiEndPoint + "MDBDocuments/UploadAndCreate")
                    .method("POST", body)
                    .addHeader("Authorization", "Basic " + authToken)
                    .header("MDBToken", this.userToken)
                    .addHeader("Content-Type", " multipart/form-data")
                    .build();
            Response response = client.newCall(request).execute();

            if (response.code() != 200) {
                throw new Exception("Risposta server diversa da 200");
            }
            if (response.body() != null) {
                Timber.tag(TAG).e("UPLOADED FILE CORRECTLY %s", response.body().string());
            }
            // Only after a 200 reply is the attachment's sync record removed and the upload
            // counted as good.
            removeSyncInfo(attachObject);
            goodCount++;
        } catch (Exception e) {
            errorsCount++;
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_UPLOAD_DOWNLOAD_CREATION_FULL");
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    // Pairs each attachment with the new id at the same index. A size mismatch stops before any
    // upload, and the first failed upload stops the rest and reports the error.
    private void uploadFiles(List<String> newIDS, List<AttachObject> attach) {
        if (newIDS.size() != attach.size()) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_UPLOAD_DOWNLOAD ");
            ACRA.getErrorReporter().handleSilentException(new Exception("DIFF SIZE"));
            syncDone = true;
            if (listener != null) {
                Exception finalError = new Exception("DIFF SIZE");
                it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(finalError, syncDone), 500);
            } else {
                toastErrorSync();
            }
            return;
        }
        try {
            int counter = 0;
            for (AttachObject currAttach : attach) {
                String idNew = newIDS.get(counter);
                File currentFile = currAttach.getFileData();
                OkHttpClient client = new OkHttpClient()
                        .newBuilder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .build();
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", currentFile.getAbsolutePath(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), currentFile))
                        .build();
                Request request = new Request.Builder()
                        .url(apiEndPoint + "/MDBDocuments/UploadFIle/" + idNew)
                        .method("POST", body)
                        .addHeader("Authorization", "Basic " + authToken)
                        .header("MDBToken", this.userToken)
                        .addHeader("Content-Type", " multipart/form-data")
                        .build();
                Response response = client.newCall(request).execute();
                if (response.code() != 200) {
                    throw new Exception("Risposta server diversa da 200");
                }

                counter++;
            }
            // Support tables are cleared only after all files were accepted.
            eraseSupportTables(true);
            syncDone = true;
            processPostSendCustomization();
        } catch (Exception e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_UPLOAD_DOWNLOAD_CREATION ");
            ACRA.getErrorReporter().handleSilentException(e);
            syncDone = true;
            if (listener != null) {
                it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(e, syncDone), 500);
            } else {
                toastErrorSync();
            }
        }
    }

    public void toastErrorSync() {
        IesToast.ShowIesToast(ctx, "Errore durante la sincronizzazione automatica", Toast.LENGTH_LONG).show();
    }

    // True only in the SEGNALAZIONI customization; canAddAttachToRequest and mustPatchDb below are
    // its exact negation.
    private boolean canPostAddAttachToRequest() {
        return customActive && customType == Customizations.SEGNALAZIONI;
    }

    // Only for SEGNALAZIONI: tells the listener the work is done, drops the local class tables,
    // empties the lists and reloads the customization's class list.
    private void processPostSendCustomization() {
        if (customType == Customizations.SEGNALAZIONI) {
            if (listener != null) listener.onLoadingDone("");
            eraseClassesTables(startingDBClasses);
            startingDBClasses = new ArrayList<>();
            lookUpTables = new ArrayList<>();
            classesTables = new ArrayList<>();
            LoadCustomClassList(Customizations.SEGNALAZIONI);
        }
    }

    // Outside SEGNALAZIONI no id is produced and processClassUpdate stores an empty string.
    private String checkCustomizationProcedure(JSONObject jsonObject) {
        if (customType == Customizations.SEGNALAZIONI) {
            return customizations.processPostSend(jsonObject);
        }
        return "";
    }

    private boolean customizationsOn() {
        return customActive;
    }

    private boolean canAddAttachToRequest() {
        return !customActive || customType != Customizations.SEGNALAZIONI;
    }

    private boolean mustPatchDb() {
        return !customActive || customType != Customizations.SEGNALAZIONI;
    }

    // Asks the server for a patch of the current database, named by the last segment of dbPath in
    // double quotes: ".../files/ghost.db" is sent as "\"ghost.db\"". A 204 reply means nothing
    // new; a body is saved as DBPatch.zip and applied; a reply without a body triggers a full
    // InitSQL. Network errors are only logged.
    private void PatchSql() {
        String[] parts = dbPath.split("/");
        getSqlLitePatch("\"" + parts[parts.length - 1] + "\"").subscribe(response -> {
            if (response.code() == 204) {
                Timber.tag(TAG).e("NOTHING NEW TO PATCH");
                if (listener != null) {
                    listener.onLoadingDone("");
                } else {
                    toastDoneSync();
                }
            } else {
                if (response.body() != null) {
                    File file = new File(ctx.getFilesDir(), "DBPatch.zip");
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(response.body().source());
                    sink.close();
                    // storagePath must point at the zip's folder because postProcessPatch unzips
                    // "/DBPatch.zip" from there.
                    storagePath = file.getParent();
                    Timber.tag(TAG).e("SQLITE PATCH DOWNLOADED %s", file.getAbsolutePath());
                    postProcessPatch();
                } else {
                    InitSQL(initialClasses, this.isTableSql);
                }
            }
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_PATCH %s", err.getMessage());
            err.printStackTrace();
        });
    }

    // Runs the same class, column, document, filter, type and category chain as InitSQL but
    // downloads no database; initShortInfo then opens empty local files.
    public void loadClassesInfo(List<DBStartingClass> initClasses) {
        this.startingDBClasses = new ArrayList<>();
        this.lookUpTables = new ArrayList<>();
        this.classesTables = new ArrayList<>();
        this.initialClasses = initClasses;
        extractInitClasses(initClasses)
                .concatMap(this::extractClassesColumns)
                .concatMap(this::extractClassesDocuments)
                .concatMap(this::extractClassesFilters)
                .concatMap(this::extractDocumentTypes)
                .concatMap(this::extractDocumentCategories)
                .subscribe(s -> {
                    initShortInfo();
                    if (listener != null) {
                        listener.onLoadingDone("");
                    } else {
                        toastDoneSync();
                    }
                }, err -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_LoadClassesInfo" + "((HttpException)err).cause %s", err.getMessage());
                    try {
                        String rawRequest = ((HttpException) err).response().raw().request().toString();
                        String body = ((HttpException) err).response().raw().request().body() == null ? "" : ((HttpException) err).response().raw().request().body().toString();
                        Timber.tag(TAG).e("Request: %s, Body: %s", rawRequest, body);
                    } catch (Exception fakeEx) {
                        Timber.tag(TAG).e(err.getMessage());
                    }
                    err.printStackTrace();
                    if (listener != null) {
                        it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(err, syncDone), 500);
                    }
                });
    }

    // Opens or creates ghost.db and ghost_original.db in the files folder and builds the helper on
    // them. licenseInfo must already be set because SRID is read from it.
    private void initShortInfo() {
        storagePath = ctx.getFilesDir().getAbsolutePath();
        dbPath = storagePath + "/ghost.db";
        originalDbPath = storagePath + "/ghost_original.db";
        int openFlags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        currentDB = SQLiteDatabase.openDatabase(dbPath, null, openFlags);
        originalDB = SQLiteDatabase.openDatabase(originalDbPath, null, openFlags);
        mdbHelper = new MDBHelper(currentDB, originalDB, ctx);
        boolean error;
        // Each create step runs only when the previous one returned true, so one failed step skips
        // those after it.
        error = mdbHelper.createStatusTables();
        if (error) {
            error = mdbHelper.createAttachmentTables();
        }
        if (error) {
            error = mdbHelper.createHistoryTables();
        }
        if (error) {
            mdbHelper.createHistoryJsonTables();
        }
        if (classesTables == null) {
            classesTables = new ArrayList<>();
        }
        startingDBClasses = classesTables;
        if (helperLookUpTables != null) {
            mdbHelper.setLookUpTables(helperLookUpTables);
        }
        mdbHelper.setSRID(licenseInfo.GetCustomData("SRID"));
    }

    // Blocks the calling thread until the lookup reply arrives. "Data" holds key|value pairs
    // separated by "|": "1|Red|2|Green" gives (1, Red) and (2, Green). An odd count throws on the
    // last key and returns the pairs read up to there.
    public List<MDBHelper.LookUpTable> getLookupInfo(String col, String table) {
        List<MDBHelper.LookUpTable> lookUpTables = new ArrayList<>();
        ResponseBody lookUp = instance.getClassLookups(table, col).firstOrError().blockingGet();
        JSONObject allLookInfo = null;
        try {
            allLookInfo = new JSONObject(lookUp.string());
            String dataLook = allLookInfo.getString("Data");
            String[] elements = dataLook.split("\\|");
            for (int i = 0; i < elements.length; i += 2) {
                String key = elements[i];
                String value = elements[i + 1];
                lookUpTables.add(new MDBHelper.LookUpTable(key, value));
            }
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex.getMessage());
        }
        return lookUpTables;
    }


    // Blocks until the server replies and returns its body as text, or null when the body cannot
    // be read; the two insert methods below follow the same pattern.
    public String updateClassRow(String className, String jsonObject) {
        ResponseBody lookUp = instance.updateClassRow(className, jsonObject).firstOrError().blockingGet();
        try {
            return lookUp.string();
        } catch (Exception ignored) {
            return null;
        }
    }

    public String insertTableRow(String className, String jsonObject) {
        ResponseBody lookUp = instance.insertTableRow(className, jsonObject).firstOrError().blockingGet();
        try {
            return lookUp.string();
        } catch (Exception ignored) {
            return null;
        }
    }

    public String insertClassRow(String className, String jsonObject) {
        ResponseBody lookUp = instance.insertClassRow(className, jsonObject).firstOrError().blockingGet();
        try {
            return lookUp.string();
        } catch (Exception ignored) {
            return null;
        }
    }

    // Blocks for one object of a class and returns it parsed, or null when the body is not a JSON
    // object.
    public JSONObject getClassSingleObject(String className, String id) {
        ResponseBody lookUp = instance.getClassSingleObject(className, id).firstOrError().blockingGet();
        JSONObject allLookInfo = null;
        try {
            allLookInfo = new JSONObject(lookUp.string());
            return allLookInfo;
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex.getMessage());
        }
        return null;
    }

    // Blocks for the table's document categories and returns them as an array, or null when the
    // body is not a JSON array.
    public JSONArray getTableDocumentCategories(String tableName) {
        ResponseBody responseBody = instance.getTableDocumentCategories(tableName)
                .firstOrError().blockingGet();
        try {
            return new JSONArray(responseBody.string());
        } catch (Exception e) {
            Timber.tag(TAG).d(e.toString());
        }
        return null;
    }

    // Asks for the first 1000 rows (skip 0, take 1000). The filter and its values are added only
    // when filterValues is non-null, so a null list means no filter at all. Returns "Data", or
    // null on any error.
    public JSONArray getTableFilterInfo(String tableName, String filter, List<String> filterValues) {
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonFiltersValues = new JsonArray();
        if (filterValues != null) {
            for (String currValue : filterValues) {
                jsonFiltersValues.add(currValue);
            }
        }
        jsonObject.addProperty("skip", 0);
        jsonObject.addProperty("take", 1000);
        if (filterValues != null) {
            jsonObject.addProperty("filter", filter);
            jsonObject.add("filterParams", jsonFiltersValues);
        }

        ResponseBody response = instance.getTableData(tableName, jsonObject.toString()).firstOrError().blockingGet();
        try {
            return new JSONObject(response.string()).getJSONArray("Data");
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex.getMessage());
        }
        return null;
    }

    // Same request shape as getTableFilterInfo; a reply without "Data" is turned into an exception
    // carrying the server's "Message", and the method returns null.
    public JSONArray getClassFilterInfo(String className, String filter, List<String> filterValues) {
        JsonObject jsonObject = new JsonObject();
        JsonArray jsonFiltersValues = new JsonArray();
        if (filterValues != null) {
            for (String currValue : filterValues) {
                jsonFiltersValues.add(currValue);
            }
        }
        jsonObject.addProperty("skip", 0);
        jsonObject.addProperty("take", 1000);
        if (filterValues != null) {
            jsonObject.addProperty("filter", filter);
            jsonObject.add("filterParams", jsonFiltersValues);
        }
        ResponseBody response = instance.getClasessListInfo(className, jsonObject.toString()).firstOrError().blockingGet();
        try {
            JSONObject responseJson = new JSONObject(response.string());
            if (!responseJson.has("Data")) {
                String error = responseJson.getString("Message");
                throw new Exception(error);
            }
            return responseJson.getJSONArray("Data");
        } catch (Exception e) {
            Timber.tag(TAG).d(e.toString());
        }
        return null;
    }

    // Callbacks for progress, completion, errors, file opening and LDAP results. InitSQL,
    // postProcessInit and the end of a successful generic sync call it without a null check, so a
    // listener must be set before them.
    public interface MDBListener {

        public void onProgressUpdate(String message);

        public void onProgressUpdate(double newProgress);

        public void onProgressPercentUpdate(double newProgress);

        public void onLoadingDone(String message);

        public void onLoadingDoneWithError(Throwable error, Boolean result);

        public void openFile(File f);

        public void onLDAPCheck(Boolean result, String password);

        public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> mex, String intestazione);
    }

    // With isTableSql the whole download is delegated to TableManager. Otherwise the stages run
    // one after another through concatMap, because each stage builds its requests from the
    // classesTables the previous stage filled. Success goes to postProcessInit, which unzips and
    // loads DB.zip.
    public void InitSQL(List<DBStartingClass> initClasses, boolean isTableSql) {
        Observable<String> loadingRequest;
        if (isTableSql) {
            this.isTableSql = isTableSql;
            TableManager manager = new TableManager(ctx);
            manager.setInitialClasses(initClasses);
            manager.setListener(listener);
            manager.setApiManager(instance);
            loadingRequest = manager.extractSqlInfo();
        } else {
            startingDBClasses = new ArrayList<>();
            lookUpTables = new ArrayList<>();
            classesTables = new ArrayList<>();
            this.initialClasses = initClasses;
            // The final stage posts initialClasses and stores the returned zip as DB.zip.
            loadingRequest = extractInitClasses(initClasses)
                    .concatMap(this::extractClassesColumns)
                    .concatMap(this::extractClassesDocuments)
                    .concatMap(this::extractClassesFilters)
                    .concatMap(this::extractDocumentTypes)
                    .concatMap(this::extractDocumentCategories)
                    .concatMap(this::getSqlLiteZip);
        }
        listener.onProgressPercentUpdate(10d);
        loadingRequest.subscribe(s -> postProcessInit(), err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_InitSQL" + "((HttpException)err).cause %s", err.getMessage());
            try {
                // Only an HttpException carries the request to log; any other error fails the cast
                // and is logged as it is.
                String rawRequest = ((HttpException) err).response().raw().request().toString();
                String body = ((HttpException) err).response().raw().request().body() == null ? "" : ((HttpException) err).response().raw().request().body().toString();
                Timber.tag(TAG).e("Request: %s, Body: %s", rawRequest, body);
            } catch (Exception fakeEx) {
                Timber.tag(TAG).e(err);
            }
            err.printStackTrace();
            if (listener != null) {
                it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(err, syncDone), 500);
            }
        });
    }

    // The first unzipped entry is taken as the patch database, moved to renameSqlName when one is
    // set. The listener hears about completion even when the zip held nothing.
    private void postProcessPatch() {
        List<String> info = unzipper.unpackZip(storagePath, "/DBPatch.zip");
        if (info.size() > 0) {
            if (renameSql && !renameSqlName.equals("")) {
                File elaboratedFile = new File(info.get(0));
                File newTarget = new File(renameSqlName);
                if (elaboratedFile.exists()) {
                    boolean renamed = elaboratedFile.renameTo(newTarget);
                    if (!renamed) {
                        Timber.tag(TAG).d("Rename fallito %s", elaboratedFile.getName());
                    }
                    // After a failed rename the patch is still applied from renameSqlName, which
                    // may not exist.
                    finalizePatch(renameSqlName);
                } else {
                    finalizePatch(info.get(0));
                }
            } else {
                finalizePatch(info.get(0));
            }
        }
        if (listener != null) {
            listener.onLoadingDone("");
        } else {
            toastDoneSync();
        }
    }

    // Maps PHOTO_QUALITY to a photo size: MEDIUM 800, HIGH 1024, LOW or anything else 640. The
    // toast appears only when mdbHelper is null; otherwise pending rows or events may start an
    // automatic sync through checkSyncStatus.
    public void toastDoneSync() {
        SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
        int dimensioneFoto = 640;
        String scalaFoto = sharedPref.getString("PHOTO_QUALITY", "LOW");
        switch (scalaFoto) {
            case "MEDIUM":
                dimensioneFoto = 800;
                break;
            case "HIGH":
                dimensioneFoto = 1024;
                break;
            default:
                break;
        }

        if (mdbHelper != null) {
            if (mdbHelper.getObjectToSync() + mdbHelper.getEventi().size() > 0) {
                checkSyncStatus(syncTrigger, customInfo, dimensioneFoto, 0, 0);
            }
        } else {
            IesToast.ShowIesToast(ctx, "Dati inviati correttamente", Toast.LENGTH_LONG).show();
        }
    }

    // Unzips DB.zip from storagePath and loads the first entry with isUpdate true, so LATEST_SYNC
    // is stamped and old database files are deleted unless doNotErase is set. An empty archive
    // leaves the current database unchanged but still reports completion.
    private void postProcessInit() {
        listener.onProgressPercentUpdate(50d);
        List<String> info = unzipper.unpackZip(storagePath, "/DB.zip");
        if (info.size() > 0) {
            if (renameSql && !renameSqlName.equals("")) {
                File elaboratedFile = new File(info.get(0));
                File newTarget = new File(renameSqlName);
                listener.onProgressPercentUpdate(60d);
                if (elaboratedFile.exists()) {
                    boolean renamed = elaboratedFile.renameTo(newTarget);
                    if (!renamed) {
                        Timber.tag(TAG).d("Rename fallito %s", elaboratedFile.getName());
                    }
                    finalizeLoad(renameSqlName, true);
                } else {
                    finalizeLoad(info.get(0), true);
                }
            } else {
                finalizeLoad(info.get(0), true);
            }
        }
        if (listener != null) {
            listener.onLoadingDone("");
        } else {
            toastDoneSync();
        }
        listener.onProgressPercentUpdate(100d);
    }

    public String getCurrentDBPath() {
        return dbPath;
    }

    // On success the reference copy overwrites the working file, and finalizeLoad then reopens it
    // and copies it back to original.db. A failed copy is only logged, and loading goes on. A
    // patch that does not apply triggers a full InitSQL.
    private void finalizePatch(String filePath) {
        boolean patch_applied = mdbHelper.applyPatch(filePath);
        Timber.tag(TAG).d("PATCH_APPLIED %s", patch_applied);
        if (patch_applied) {
            File originalFile = new File(originalDbPath);
            File operationalFile = new File(dbPath);
            try {
                copy(originalFile, operationalFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finalizeLoad(dbPath, true);
            eraseSupportTables(true);
        } else {
            InitSQL(initialClasses, this.isTableSql);
        }
    }

    public void eraseSupportTablesList(List<AttivitaDetail> listaAttivitaDaInviare) {
        mdbHelper.eraseSupportTablesList(listaAttivitaDaInviare);
    }

    public void eraseSupportTables(boolean reset) {
        mdbHelper.eraseSupportTables(reset);
    }

    private void eraseClassesTables(List<DBClass> startingDBClasses) {
        mdbHelper.eraseClassesTables(startingDBClasses);
    }

    // Does nothing when the file is missing. Otherwise it copies the file to original.db, points
    // dbPath at it, reopens both databases, rebuilds the helper and support tables, and saves the
    // settings. With isUpdate the sync time is stamped and other database files are deleted.
    protected void finalizeLoad(String filePath, boolean isUpdate) {
        originalDbPath = storagePath + "/original.db";
        File file = new File(filePath);
        File originalFile = new File(originalDbPath);
        if (!file.exists()) return;
        try {
            // A failed copy is only logged, so original.db may hold an older database while dbPath
            // points at the new one.
            copy(file, originalFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        dbPath = filePath;
        // The old handles are closed once the new helper is in place, so that the previous
        // databases do not stay open alongside the new ones, and a query that another thread runs
        // meanwhile still finds its database open.
        SQLiteDatabase oldCurrentDB = currentDB, oldOriginalDB = originalDB;

        currentDB = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        originalDB = SQLiteDatabase.openDatabase(originalDbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        mdbHelper = new MDBHelper(currentDB, originalDB, ctx);
        if (oldCurrentDB != null) oldCurrentDB.close();
        if (oldOriginalDB != null) oldOriginalDB.close();
        mdbHelper.createStatusTables();
        mdbHelper.createAttachmentTables();
        mdbHelper.createHistoryTables();
        mdbHelper.createHistoryJsonTables();

        // Only logs the table names; the cursor is not used for anything else.
        Cursor c = currentDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
        Timber.tag(TAG).d("list tables");
        while (c.moveToNext()) {
            String tableName = c.getString(0);
            Timber.tag(TAG).d("TABLE: %s", tableName);
        }


        if (classesTables == null) {
            classesTables = new ArrayList<>();
        }
        // The helper derives the starting classes from the loaded database and classesTables, so
        // classesTables must already hold the class definitions.
        startingDBClasses = mdbHelper.getStartingDBClasses(classesTables);
        if (helperLookUpTables != null) {
            mdbHelper.setLookUpTables(helperLookUpTables);
        }
        mdbHelper.setSRID(licenseInfo.GetCustomData("SRID"));
        saveMDBSettings(isUpdate);
        if (isUpdate) {
            eraseOldDBS();
        }
    }

    // Streams src into dst in 1 KB blocks, replacing any existing dst; both streams close even
    // when a read or write throws.
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    // The file list is read before the doNotErase check, but nothing is deleted when that flag is
    // set.
    private void eraseOldDBS() {
        File dir = new File(storagePath);
        File[] files = dir.listFiles();
        if (doNotErase) return;
        if (files != null) {
            Timber.tag("Files").d("Size: %s", files.length);
            for (File currentFile : files) {
                Timber.tag("Files").d("FileName:%s", currentFile.getName());
                String name = storagePath + "/" + currentFile.getName();
                // Keeps the active database, any zip archive, original.db and users.db; every other
                // file in storagePath is deleted.
                if (!name.contains(dbPath) && !name.contains(".zip") && !name.contains("original.db") && !name.contains("users.db")) {
                    Timber.tag(TAG).d("Deleteing %s", name);
                    File toDelete = new File(name);
                    if (toDelete.delete()) {
                    } else {
                        Timber.tag(TAG).d("Rimozione fallita %s", name);
                    }
                }
            }
        }
    }

    public void clearInstance() {
        NetworkManager.clearInstance();
    }

    // Deletes every file whose path contains ".db" except users.db, including the active database
    // and original.db; it also returns early when doNotErase is set.
    public void eraseAllDBS() {
        File dir = new File(storagePath);
        File[] files = dir.listFiles();
        if (doNotErase) return;
        if (files != null) {
            Timber.tag("Files").d("Size: %s", files.length);
            for (File currentFile : files) {
                Timber.tag("Files").d("FileName:%s", currentFile.getName());
                String name = storagePath + "/" + currentFile.getName();
                if (name.contains(".db") && !name.contains("users.db")) {
                    Timber.tag(TAG).d("Deleteing %s", name);
                    File toDelete = new File(name);
                    if (toDelete.delete()) {
                    } else {
                        Timber.tag(TAG).d("Rimozione fallita %s", name);
                    }
                }
            }
        }
    }

    private void saveMDBSettings(boolean isUpdate) {
        // users.db is the login's own database (LoginUserManager): its settings are not the data DB's
        if (dbPath.contains("users.db")) return;
        // Stores the class and lookup lists as JSON, along with DB_PATH and USER_INFO, which is
        // what sliceOrInitSQL and LoadOrInitSql read back. LATEST_SYNC is written only on updates,
        // in whole seconds since the epoch.
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(classesTables);
        String jsonLook = gson.toJson(lookUpTables);
        editor.putString("DB_PATH", dbPath);
        if (isUpdate) {
            editor.putInt("LATEST_SYNC", (int) (System.currentTimeMillis() / 1000));
        }
        editor.putString("CLASSES_INFO", json);
        editor.putString("LOOKUP_INFO", jsonLook);
        editor.putString("USER_INFO", this.userInfoString);
        // commit writes synchronously, so the settings are on disk before the load path goes on.
        editor.commit();
    }

    public String getUserInfoFromSharedPref() {
        return sharedPref.getString("USER_INFO", null);
    }

    // Sends initialClasses as JSON and writes the reply to DB.zip in the files folder. It then
    // sets storagePath to that folder, where postProcessInit looks for "/DB.zip".
    private Observable<String> getSqlLiteZip(String dummy) {
        List<Observable<?>> requests = new ArrayList<>();
        Gson gson = new Gson();
        String requestString = gson.toJson(initialClasses);
        requests.add(instance.getLocalDB(requestString));
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] responses) throws IOException {
                File file = new File(ctx.getFilesDir(), "DB.zip");
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(((ResponseBody) responses[0]).source());
                sink.close();
                storagePath = file.getParent();
                Timber.tag(TAG).d("SQLITE DOWNLOADED %s", file.getAbsolutePath());
                Timber.tag(TAG).d("SQLITE STORAGE %s", storagePath);
                return "DONE";
            }
        });
    }

    private Observable<retrofit2.Response<ResponseBody>> getSqlLitePatch(String sqlFileName) {
        return instance.getLocalDBPatch(sqlFileName);
    }

    // Rows plus events, the same total checkSyncStatus compares with the trigger; 0 when no
    // database is loaded.
    public int getObjectToSync() {
        if (mdbHelper == null) return 0;
        return mdbHelper.getObjectToSync() + mdbHelper.getEventi().size();
    }

    public int getEventiToSync() {
        if (mdbHelper == null) return 0;
        return mdbHelper.getEventi().size();
    }

    public int getAttachToSync() {
        if (mdbHelper == null) return 0;
        return mdbHelper.getAttachToSync();
    }

    public int getSegnToSync() {
        if (mdbHelper == null) return 0;
        return mdbHelper.getSegnToSync();
    }

    // Returns an HTML report: the heading alone before a database is loaded, otherwise followed by
    // the helper's details.
    public String getSyncDescription() {
        if (mdbHelper != null) {
            return String.format("<h1><b>RESOCONTO SINCRONIZZAZIONE</b></h1>%s", mdbHelper.getSyncDetail());
        } else {
            return "<h1><b>RESOCONTO SINCRONIZZAZIONE</b></h1>";
        }
    }

    // One filter request per class; responses are applied by index to classesTables. When the
    // license does not enable the "Filtri" module each class gets an empty filter list instead.
    private Observable<String> extractClassesFilters(String dummy) {
        List<Observable<?>> requests = new ArrayList<>();
        for (DBClass currClass : classesTables) {
            requests.add(instance.GetClassFilters(currClass.getCode()));
        }
        if (requests.size() == 0) requests.add(Observable.just("EMPTY"));
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws JSONException, IOException {
                Timber.tag(TAG).d("ALL CLASS FILTERS PROCESSED");
                int counter = 0;
                for (Object currObject : msgs) {
                    if (currObject instanceof String) continue;
                    JSONArray classesInfoArray = new JSONArray(((ResponseBody) currObject).string());
                    List<DBClassFilters> targetFilters = jsonUtils.getDBClassFiltersFromJSONArray(classesInfoArray);
                    if (licenseInfo.IsModuleEnable("Filtri", false)) {
                        classesTables.get(counter).setObjectFilters(targetFilters);
                    } else {
                        classesTables.get(counter).setObjectFilters(new ArrayList<>());
                    }
                    counter++;
                    Timber.tag(TAG).d("OK");
                }

                return "DONE";
            }
        });
    }

    // One request; the same type list is stored in documentTypes and given to every class.
    protected Observable<String> extractDocumentTypes(String dummy) {
        List<Observable<?>> requests = new ArrayList<>();
        requests.add(instance.getDocumentTypes());
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws JSONException, IOException {
                Timber.tag(TAG).d("ALL DOCUMENT TYPES FILTERS PROCESSED");
                for (Object currObject : msgs) {
                    JSONArray classesInfoArray = new JSONArray(((ResponseBody) currObject).string());
                    List<DBDocumentTypes> documentTypes = jsonUtils.getDBDocumentTypesFromJSONArray(classesInfoArray);
                    Timber.tag(TAG).d("OK");
                    MDB.this.documentTypes = documentTypes;
                    for (int i = 0; i < classesTables.size(); i++) {
                        classesTables.get(i).setDocumentsTypes(documentTypes);
                    }
                }
                return "DONE";
            }
        });
    }


    protected List<DBDocumentTypes> documentTypes;
    protected List<DBDocumentCategories> documentsCategories;

    // Mirrors extractDocumentTypes: one request, stored in documentsCategories and shared by every
    // class.
    protected Observable<String> extractDocumentCategories(String dummy) {
        List<Observable<?>> requests = new ArrayList<>();
        requests.add(instance.getDocumentCategories());
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws JSONException, IOException {
                Timber.tag(TAG).d("ALL DOCUMENT CATEGORIES PROCESSED");
                for (Object currObject : msgs) {
                    JSONArray classesInfoArray = new JSONArray(((ResponseBody) currObject).string());
                    List<DBDocumentCategories> documentTypes = jsonUtils.getDBDocumentCategoriesFromJSONArray(classesInfoArray);
                    Timber.tag(TAG).d("OK");
                    MDB.this.documentsCategories = documentTypes;
                    for (int i = 0; i < classesTables.size(); i++) {
                        classesTables.get(i).setDocumentsCategories(documentTypes);
                    }
                }
                return "DONE";
            }
        });
    }

    // Requests lookup rows for every column that has a default value query, keeping tempKey in the
    // same order as requests. Each reply's "Data" text is parsed into rows and stored under that
    // query, so two columns with the same query share one entry and the later reply wins.
    protected Observable<String> extractLookupInfo(String dummy) {
        helperLookUpTables = new HashMap<>();
        lookUpTables = new ArrayList<>();
        List<Observable<?>> requests = new ArrayList<>();
        List<DBTables> tempTable = new ArrayList<>();
        List<String> tempKey = new ArrayList<>();
        for (DBClass currClass : classesTables) {
            for (DBClassColumns currCol : currClass.getObjectCols()) {
                if (currCol.getDefaultValueQuery() != null && currCol.getDefaultValueQuery().length() > 0) {
                    requests.add(instance.getClassLookups(currClass.getNomeTabella(), currCol.getName()));
                    tempKey.add(currCol.getDefaultValueQuery());
                    helperLookUpTables.put(currCol.getDefaultValueQuery(), new ArrayList<>());
                    tempTable.add(new DBTables(currCol.getName()));
                }
            }
        }
        lookUpTables.addAll(tempTable);
        if (requests.size() == 0) {
            requests.add(Observable.just("EMPTY"));
        }
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws JSONException, IOException {
                Timber.tag(TAG).d("ALL CLASS LOOKUPS PROCESSED");
                int counter = 0;
                for (Object currObject : msgs) {
                    if (!(currObject instanceof String)) {
                        JSONObject lookupInfo = new JSONObject(((ResponseBody) currObject).string());
                        String elaobratedData = lookupInfo.getString("Data");
                        List<MDBHelper.LookUpTable> mdbLookupTableFromCSV = jsonUtils.getMDBLookupTableFromCSV(elaobratedData);
                        String currKey = tempKey.get(counter);
                        helperLookUpTables.put(currKey, mdbLookupTableFromCSV);
                    }
                    counter++;
                }
                return "DONE";
            }
        });
    }

    // Accepts both a wrapped retrofit2 Response and a plain ResponseBody, and reads the
    // "Documents" array into the class at the same index.
    private Observable<String> extractClassesDocuments(String dummy) {
        List<Observable<?>> requests = new ArrayList<>();
        for (DBClass currClass : classesTables) {
            requests.add(instance.GetClassDocuments(currClass.getCode()));
        }
        if (requests.size() == 0) requests.add(Observable.just("EMPTY"));
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws JSONException, IOException {
                Timber.tag(TAG).d("ALL CLASS DOCUMENTS PROCESSED");
                int counter = 0;
                for (Object currObject : msgs) {
                    if (currObject instanceof String) continue;
                    JSONObject classesInfo = null;
                    if (currObject instanceof retrofit2.Response) {
                        classesInfo = new JSONObject(((retrofit2.Response<ResponseBody>) currObject).body().string());
                    } else if (currObject instanceof ResponseBody) {
                        classesInfo = new JSONObject(((ResponseBody) currObject).string());
                    }
                    JSONArray elaboratedArray = classesInfo.getJSONArray("Documents");
                    List<DBClassDocuments> targetDocuments = jsonUtils.getDBClassDocumentsFromJSONArray(elaboratedArray);
                    classesTables.get(counter).setObjectDocuments(targetDocuments);
                    counter++;
                    Timber.tag(TAG).d("OK");
                }

                return "DONE";
            }
        });
    }

    private boolean isAFakeClass(DBClass dbClass) {
        return dbClass.getNomeTabella().contains("sg_segnalazioni");
    }

    // Responses come wrapped in retrofit2.Response. A null body leaves that class's columns as
    // they were, but counter still advances so later replies stay on their own class.
    protected Observable<String> extractClassesColumns(String dummy) {
        List<Observable<?>> requests = new ArrayList<>();
        for (DBClass currClass : classesTables) {
            requests.add(instance.GetClassColumns(currClass.getCode()));
        }
        if (requests.size() == 0)
            requests.add(Observable.just("EMPTY"));
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) throws JSONException, IOException {
                Timber.tag(TAG).d("ALL CLASS COLUMNS PROCESSED");
                int counter = 0;
                for (Object currObject : msgs) {
                    if (!(currObject instanceof String)) {
                        Object responseBody = ((retrofit2.Response<?>) currObject).body();
                        if (responseBody != null) {
                            JSONArray classesInfoArray = responseBody instanceof ResponseBody ? new JSONArray(((ResponseBody) responseBody).string()) : new JSONArray(responseBody.toString());
                            List<DBClassColumns> targetColumns = jsonUtils.getDBClassColumnsFromJSONArray(classesInfoArray);
                            classesTables.get(counter).setObjectCols(targetColumns);
                            Timber.tag(TAG).d("OK");
                        }
                    }
                    counter++;
                }

                return "DONE";
            }
        });
    }

    public boolean isHelperActive() {
        return mdbHelper != null;
    }

    // Adds one class per non-empty reply, in reply order, together with its lookup tables. An
    // empty or unparseable reply is logged and skipped, so that class is simply absent from
    // classesTables.
    protected Observable<String> extractInitClasses(List<DBStartingClass> initClasses) {
        List<Observable<?>> requests = new ArrayList<>();
        for (DBStartingClass currClass : initClasses) {
            requests.add(instance.GetTableClass(currClass.TableName));
        }
        if (requests.size() == 0) {
            requests.add(Observable.just("EMPTY"));
        }
        return Observable.zip(requests, new Function<Object[], String>() {
            @Override
            public String apply(Object[] msgs) {
                Timber.tag(TAG).d("ALL_DATA_PROCESSED");
                Log.println(Log.DEBUG, "MDB", Thread.currentThread().getName());
                for (Object currObject : msgs) {
                    if (currObject instanceof String) {
                        continue;
                    }
                    try {
                        ResponseBody body = (ResponseBody) currObject;
                        if (body != null) {
                            String msg = body.string();
                            if (msg.length() != 0) {
                                JSONObject classesInfo = new JSONObject(msg);
                                DBClass elaboratedClass = jsonUtils.getDBCLassFromJSONObject(classesInfo, true, geoRefSystem);
                                classesTables.add(elaboratedClass);
                                List<DBTables> tempTables = jsonUtils.getDBTablesArrayFromJSONArray(classesInfo.getJSONArray("LookupTables"));
                                lookUpTables.addAll(tempTables);

                            }
                        }
                    } catch (Exception ex) {
                        Timber.tag(TAG).d("ERRORE JSON %s", ex.getMessage());
                    }
                }
                return "DONE";
            }
        });
    }

    // Returns -1 when no database is loaded or the table does not exist; otherwise the helper's
    // row count.
    public int getTableRowCount(String table) {
        if (mdbHelper == null) {
            return -1;
        }
        if (!verificaTabelle(Collections.singletonList(table))) {
            return -1;
        }
        return mdbHelper.getTableRowCount(table);
    }

    public boolean verificaTabelle(List<String> tabelle) {
        return mdbHelper.verificaTabelle(tabelle);
    }

    public boolean verificaCampi(String table, String campo) {
        return mdbHelper.verificaCampi(table, campo);
    }

    public Cursor getQueryCursor(String query) {
        return mdbHelper.getQueryCursor(query);
    }

    // A timeout of 0 becomes 300. The Basic token is the Base64 of "usr:pwd", trimmed to drop the
    // line break Base64.DEFAULT adds. setUserInfo runs before NetworkManager is built so that the
    // saved user's token goes into it.
    public MDB(Context mContext, String endpointUrl, String usr, String pwd, String user_info, String deviceName, int timeoutValue) {
        if (timeoutValue == 0) timeoutValue = 300;
        ctx = mContext;
        this.apiEndPoint = endpointUrl;
        this.authToken = Base64.encodeToString(String.format("%s:%s", usr, pwd).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT).trim();
        setUserInfo(user_info);
        instance = NetworkManager.initInstance(endpointUrl, authToken, userToken, timeoutValue);
        if (iesFornitore != null) {
            instance.setIESFornitore(iesFornitore);
        }
        listener = null;
        this.devicaName = deviceName;
        storagePath = mContext.getFilesDir().getAbsolutePath();
        sharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    // Takes an already encoded auth token instead of user and password. Unlike the other
    // constructor, it leaves devicaName unset.
    public MDB(Context ctx, String apiEndPoint, String usrInfo, String user_info, int timeoutValue) {
        if (timeoutValue == 0) timeoutValue = 300;
        this.ctx = ctx;
        this.apiEndPoint = apiEndPoint;
        this.authToken = usrInfo;
        setUserInfo(user_info);
        instance = NetworkManager.initInstance(apiEndPoint, authToken, userToken, timeoutValue);
        if (iesFornitore != null) {
            instance.setIESFornitore(iesFornitore);
        }
        listener = null;
        storagePath = ctx.getFilesDir().getAbsolutePath();
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    protected void prepareEmptyDb() {
    }
}
