/*
 * Wraps a remote HTTP API behind one process-wide object whose methods return RxJava Observables.
 * Callers first call initInstance with a base URL, a basic-auth credential, an optional MDB token
 * and a timeout. That builds an OkHttp client whose interceptor adds auth headers to each Retrofit
 * request, reading the mutable token fields at send time, so setMBDToken and setIESFornitore
 * affect only later requests. Most methods wrap a JSON string in a request body and delegate to
 * the MDBAPI Retrofit interface. The multipart upload methods bypass Retrofit: they build their
 * own client and headers, shrink image attachments through getDownsizedImageBytes, and report
 * failures to ACRA before emitting them as errors.
 */
package it.ies.mdbdroid.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.acra.ACRA;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Only initInstance creates an instance and clearInstance drops it; the private constructor keeps
 * other code from building a second client.
 */
public class NetworkManager {

    /**
     * Retrofit proxy built once in the constructor; every delegate that does not do a hand-built
     * upload goes through it, and therefore through the header interceptor.
     */
    private final MDBAPI api;
    /**
     * Shared singleton: null until initInstance runs, and null again after clearInstance.
     */
    private static NetworkManager instance = null;
    /**
     * Basic-auth credential placed after "Basic " in the Authorization header, both by the
     * interceptor and in the hand-built upload requests.
     */
    private final String authToken;
    /**
     * Kept for the upload methods, which append endpoint paths straight onto it, e.g. baseURI +
     * "LEO/Missioni/...". It must therefore end with a slash, which Retrofit's baseUrl also
     * requires.
     */
    private final String baseURI;
    /**
     * Mutable and read by the interceptor on each request, so a value set later applies to every
     * request started afterwards.
     */
    private String mdbToken;
    /**
     * Starts empty, so no IESFornitore header is sent until setIESFornitore supplies a non-empty
     * value.
     */
    private String usernameMDBAPI;

    /**
     * apiTimeout is in seconds and is used for connect, read and write alike. mdbToken may be null
     * or empty, in which case no MDBToken header is added.
     */
    private NetworkManager(String baseURI, String authToken, String mdbToken, int apiTimeout) {
        this.mdbToken = mdbToken;
        this.usernameMDBAPI = "";

        this.baseURI = baseURI;
        this.authToken = authToken;

        // Adds the authorization header plus whichever of MDBToken / IESFornitore is set
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // The interceptor reads this.mdbToken and this.usernameMDBAPI at request time
                    // rather than capturing copies, so values changed later through the setters
                    // are seen. header() replaces any same-named header already on the original
                    // request.
                    Request originalRequest = chain.request();
                    // Both values present: Authorization, MDBToken and IESFornitore are all set.
                    // For example, token "t1" with username "u1" sends all three headers.
                    if (!TextUtils.isEmpty(this.mdbToken) && !TextUtils.isEmpty(this.usernameMDBAPI)) {
                        return chain.proceed(originalRequest.newBuilder()
                                .header("Authorization", "Basic " + authToken)
                                .header("MDBToken", this.mdbToken)
                                .header("IESFornitore", this.usernameMDBAPI)
                                .build());
                    } else if (!TextUtils.isEmpty(this.mdbToken)) {
                        // Only the token is present, so IESFornitore is omitted.
                        return chain.proceed(originalRequest.newBuilder()
                                .header("Authorization", "Basic " + authToken)
                                .header("MDBToken", this.mdbToken)
                                .build());
                    } else if (!TextUtils.isEmpty(this.usernameMDBAPI)) {
                        // Only the username is present, so MDBToken is omitted.
                        return chain.proceed(originalRequest.newBuilder()
                                .header("Authorization", "Basic " + authToken)
                                .header("IESFornitore", this.usernameMDBAPI)
                                .build());
                    } else {
                        // Neither is set: the request carries Authorization alone, which is the
                        // case right after initInstance with an empty mdbToken.
                        return chain.proceed(originalRequest.newBuilder()
                                .header("Authorization", "Basic " + authToken)
                                .build());
                    }
                });
        // The single apiTimeout value sets all three limits; for example, 20 gives a 20-second
        // connect, read and write timeout.
        OkHttpClient httpClient = builder.connectTimeout(apiTimeout, TimeUnit.SECONDS)
                .readTimeout(apiTimeout, TimeUnit.SECONDS)
                .writeTimeout(apiTimeout, TimeUnit.SECONDS)
                .build();

        // OkHttp's dispatcher then runs at most two enqueued calls at once, and further enqueued
        // calls wait in its queue.
        httpClient.dispatcher().setMaxRequests(2);

        // createWithScheduler(Schedulers.io()) makes every Observable returned by MDBAPI subscribe
        // on the io scheduler, so callers of the delegate methods need no subscribeOn of their
        // own.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseURI)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .build();

        api = retrofit.create(MDBAPI.class);
    }
    /**
     * Only the first call builds the object; later calls return the existing instance and ignore
     * their arguments. Changing the base URL, credential or timeout therefore needs clearInstance
     * first.
     */
    public static NetworkManager initInstance(String baseURI, String authToken, String mdbToken, int apiTimeout) {
        if(instance == null){
            instance = new NetworkManager(baseURI, authToken, mdbToken, apiTimeout);
        }
        return instance;
    }

    /**
     * Writes to the shared instance rather than necessarily to this receiver, and does nothing
     * when no instance exists. The interceptor picks up the new token on the next request.
     */
    public void setMBDToken(String mdbToken){
        if(instance!= null){
            instance.mdbToken = mdbToken;
        }
    }

    /**
     * Follows the same pattern as setMBDToken for the value sent as IESFornitore. Passing null or
     * an empty string stops that header from being sent.
     */
    public void setIESFornitore(String ies){
        if(instance!= null){
            instance.usernameMDBAPI = ies;
        }
    }

    /**
     * After this, getInstance returns null until initInstance runs again. References already held
     * keep their old client and settings.
     */
    public static void clearInstance(){
        instance = null;
    }

    /**
     * Returns null before initInstance or after clearInstance, so initialisation must come first.
     */
    public static NetworkManager getInstance() {
        return instance;
    }

    /**
     * Like the other simple delegates, returns the Retrofit Observable unchanged; no request is
     * made until it is subscribed.
     */
    public Observable<ResponseBody> GetTableClass(String param) {
        return api.getTableClass(param);
    }

    /**
     * Returns the whole retrofit2.Response instead of only the body. With the RxJava2 adapter a
     * non-2xx status then arrives as a normal value, and the caller must check the code itself.
     */
    public Observable<retrofit2.Response<ResponseBody>> GetClassColumns(String param) {
        return api.getClassColumns(param);
    }

    public Observable<ResponseBody> getClassSingleObject(String param, String id) {
        return api.getClassSingleObject(param, id);
    }

    /**
     * Also returns the full Response, so the status code and headers are available to the caller.
     */
    public Observable<retrofit2.Response<ResponseBody>> GetClassDocuments(String className) {
        return api.getClassDocuments(className);
    }

    public Observable<ResponseBody> GetClassFilters(String param){
        return api.getClassFilters(param);
    }

    public Observable<ResponseBody> getClassLookups(String param, String value) {
        return api.getClassLookups(param, value);
    }

    /**
     * In the JSON-body delegates the string is sent as-is with content type application/json in
     * UTF-8; nothing here parses or validates it.
     */
    public Observable<ResponseBody> getLocalDB(String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.getLocalDB(body);
    }

    /**
     * Same JSON wrapping as getLocalDB, but it returns the full Response so the caller can inspect
     * the status.
     */
    public Observable<retrofit2.Response<ResponseBody>> getLocalDBPatch(String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.getLocalDBPatch(body);
    }

    public Observable<ResponseBody> insertTableRow(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.insertTableRow(param, body);
    }

    public Observable<ResponseBody> insertClassRow(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.insertClassRow(param, body);
    }

    public Observable<ResponseBody> insertClassList(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.insertClassList(param, body);
    }

    public Observable<ResponseBody> getClasessListInfo(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.getClasessListInfo(param, body);
    }

    public Observable<ResponseBody> deleteClassRow(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.deleteClassRow(param, body);
    }

    public Observable<ResponseBody> deleteClassList(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.deleteClassList(param, body);
    }

    public Observable<ResponseBody> updateClassRow(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.updateClassRow(param, body);
    }

    public Observable<ResponseBody> updateClassList(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.updateClassList(param, body);
    }

    public Observable<ResponseBody> postNewDocument(String panoramaDocument) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), panoramaDocument);
        return api.postNewDocument(body);
    }

    /**
     * Unlike the HelpDesk and task uploads, the caller builds the RequestBody, and the call goes
     * through Retrofit with the interceptor headers.
     */
    public Observable<ResponseBody> uploadNewDocument(String param, RequestBody file) {
        return api.uploadFile(param, file);
    }

    public Observable<ResponseBody> getDocumentTypes() {
        return api.getDocumentTypes();
    }

    public Observable<ResponseBody> getDocumentCategories() {
        return api.getDocumentCategories();
    }

    public Observable<ResponseBody> getDocument(String documentId) {
        return api.getDocument(documentId);
    }

    public Observable<ResponseBody> getDocumentByTable(String panoramaClass, String id) {
        return api.getDocumentByTable(panoramaClass, id);
    }

    /**
     * The login JSON goes through the interceptor like any other call, so Authorization is always
     * present and the token headers only if already set.
     */
    public Observable<ResponseBody> askLogin(String jsonString) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        return api.askLogin(body);
    }

    public Observable<ResponseBody> getTipiSegnalazione() {
        return api.getTipiSegnalazione();
    }

    public Observable<ResponseBody> getTipiOrigine() {
        return api.getTipiOrigine();
    }

    public Observable<ResponseBody> getSegnalazioneStati() {
        return api.getSegnalazioneStati();
    }

    public Observable<ResponseBody> updateSegnalazione(String jsonString) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        return api.updateSegnalazione(body);
    }

    public Observable<ResponseBody> insertSegnalazione(String jsonString) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        return api.insertSegnalazione(body);
    }

    public Observable<ResponseBody> deleteSegnalazione(String jsonString) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        return api.deleteSegnalazione(body);
    }

    public Observable<ResponseBody> getTableColumns(final String param) {
        return api.getTableColumns(param);
    }

    public Observable<ResponseBody> getTableData(String param, String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.getTableData(param, body);
    }

    public Observable<ResponseBody> getTableDocumentCategories(final String table) {
        return api.getTableDocumentCategories(table);
    }

    public Observable<ResponseBody> getTablesInfo() {
        return api.getTablesInfo();
    }

    public Observable<ResponseBody> getTaskiDatiMissioni(String jsonObject) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.getTaskiDatiMissioni(body);
    }

    public Observable<ResponseBody> getTaskiDatiSchedeEseguito(String jsonObject)
    {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject);
        return api.getTaskiDatiSchedeEseguito(body);
    }

    /**
     * Posts a maintenance ticket to the ManutenzioneAttrezzatura endpoint: the JSON in type plus
     * each file in a multipart form. The token argument is sent as IESFornitore when
     * isIesFornitore is true, otherwise as MDBToken. The shared token fields and the interceptor
     * are not involved.
     */
    public Observable<ResponseBody> HelpDeskInsertEsito_Manutenzione(String type, final List<File> files, final int imageWidth, String token, boolean isIesFornitore){
        // defer postpones all work until subscription and repeats the whole upload on each new
        // subscription. execute() blocks, so the Observable must be subscribed on a background
        // thread.
        return Observable.defer(
                () -> {
                    try {
                        // A fresh client with fixed 30-second timeouts, independent of apiTimeout
                        // and of the two-request dispatcher limit.
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();
                        MultipartBody.Builder fileRequestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        // The JSON text goes first as a plain form field named "json". Each file
                        // follows as a part named "file" that carries its own file name.
                        fileRequestBuilder.addFormDataPart("json", type);
                        MediaType mediaType;
                        // An empty list produces a form containing only the json field.
                        for (File item : files) {
                            // The buffer is sized from the file length cast to int. It is filled
                            // only for non-image files, because images are replaced by their
                            // re-encoded bytes.
                            int size = (int) item.length();
                            byte[] bytes = new byte[size];
                            // An exception for one file (missing, unreadable or undecodable) is
                            // printed and that file is left out; the upload continues with the
                            // remaining files.
                            try {
                                // The check is a case-insensitive suffix match on the whole name.
                                // "IMG.JPG" and "scan.png" are downscaled, while "photo.jpeg" is
                                // sent as raw bytes.
                                if (item.getName().toLowerCase().endsWith("png") || item.getName().toLowerCase().endsWith("jpg")) {
                                    bytes = getDownsizedImageBytes(item, imageWidth);
                                } else {
                                    // The file is read into the buffer with a single read call,
                                    // and the stream is then closed.
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(item));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                }
                                // Every part is labelled application/octet-stream, whether it is
                                // an image or not.
                                mediaType = MediaType.parse("application/octet-stream");
                                fileRequestBuilder.addFormDataPart("file", item.getName(), RequestBody.create(mediaType, bytes));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Chooses the header name under which the caller's token is sent.
                        String tokenName = isIesFornitore ? "IESFornitore" : "MDBToken";
                        RequestBody fileRequestBody = fileRequestBuilder.build();
                        // Synchronous POST. Authorization is added by hand because this client has
                        // no interceptor.
                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(baseURI + "DBW/HelpDesk/ManutenzioneAttrezzatura/CreaTicketConAllegati")
                                .method("POST", fileRequestBody)
                                .addHeader("Authorization", "Basic " + authToken)
                                .addHeader(tokenName, token)
                                .build())
                                .execute();

                        // Only exactly 200 counts as success. Any other code, including other 2xx
                        // codes, becomes an exception handled by the catch below.
                        if(response.code()==200){
                            return Observable.just(response.body());
                        }
                        else{
                            throw new Exception("Risposta server diversa da 200");
                        }

                    } catch (Exception e) {
                        // Every failure, from building the form, from the network call or from a
                        // non-200 status, is sent to ACRA as a silent report and then delivered to
                        // the subscriber as an error instead of being thrown.
                        ACRA.getErrorReporter().handleSilentException(e);
                        return Observable.error(e);
                    }
                });
    }

    /**
     * Same flow as HelpDeskInsertEsito_Manutenzione, but it posts to the Disservizio ticket
     * endpoint.
     */
    public Observable<ResponseBody> HelpDeskInsertEsito_Anomalia(String type, final List<File> files, final int imageWidth, String token, boolean isIesFornitore)
    {
        return Observable.defer(
                () -> {
                    try {

                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();
                        MultipartBody.Builder fileRequestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        fileRequestBuilder.addFormDataPart("json", type);
                        MediaType mediaType;
                        for(File item : files)
                        {
                            int size = (int) item.length();
                            byte[] bytes = new byte[size];
                            try
                            {
                                // Same suffix rule as before: only names ending in png or jpg, in
                                // any case, are shrunk and re-encoded.
                                if(item.getName().toLowerCase().endsWith("png") || item.getName().toLowerCase().endsWith("jpg")){
                                    bytes = getDownsizedImageBytes(item, imageWidth);
                                }
                                else{
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(item));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                }
                                mediaType = MediaType.parse("application/octet-stream");
                                fileRequestBuilder.addFormDataPart("file", item.getName(),  RequestBody.create(mediaType, bytes));
                            }
                            catch(Exception e){ e.printStackTrace(); }
                        }
                        // The isIesFornitore flag again decides between the IESFornitore and
                        // MDBToken header names.
                        String tokenName = isIesFornitore ? "IESFornitore" : "MDBToken";
                        RequestBody fileRequestBody = fileRequestBuilder.build();
                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(baseURI + "DBW/HelpDesk/Disservizio/CreaTicketConAllegati")
                                .method("POST", fileRequestBody)
                                .addHeader("Authorization", "Basic " + authToken)
                                .addHeader(tokenName, token)
                                .build())
                                .execute();

                        // Any status other than 200 is routed to the ACRA report and the error
                        // emission in the catch.
                        if(response.code()==200){
                            return Observable.just(response.body());
                        }
                        else{
                            throw new Exception("Risposta server diversa da 200");
                        }

                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        return Observable.error(e);
                    }
                });
    }

    /**
     * Same flow as the other HelpDesk uploads, posting to the NonConformita ticket endpoint.
     */
    public Observable<ResponseBody> HelpDeskInsertEsito_NC(String type, final List<File> files, final int imageWidth, String token, boolean isIesFornitore) {
        return Observable.defer(
                () -> {
                    try {

                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();
                        MultipartBody.Builder fileRequestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        fileRequestBuilder.addFormDataPart("json", type);
                        MediaType mediaType;
                        for(File item : files)
                        {
                            int size = (int) item.length();
                            byte[] bytes = new byte[size];
                            try
                            {
                                if(item.getName().toLowerCase().endsWith("png") || item.getName().toLowerCase().endsWith("jpg")){
                                    bytes = getDownsizedImageBytes(item, imageWidth);
                                }
                                else{
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(item));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                }
                                mediaType = MediaType.parse("application/octet-stream");
                                fileRequestBuilder.addFormDataPart("file", item.getName(),  RequestBody.create(mediaType, bytes));
                            }
                            catch(Exception e){ e.printStackTrace(); }
                        }
                        // Header selection works the same way as in the other ticket uploads.
                        String tokenName = isIesFornitore ? "IESFornitore" : "MDBToken";
                        RequestBody fileRequestBody = fileRequestBuilder.build();
                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(baseURI + "DBW/HelpDesk/NonConformita/CreaTicketConAllegati")
                                .method("POST", fileRequestBody)
                                .addHeader("Authorization", "Basic " + authToken)
                                .addHeader(tokenName, token)
                                .build())
                                .execute();

                        if(response.code()==200){
                            return Observable.just(response.body());
                        }
                        else{
                            throw new Exception("Risposta server diversa da 200");
                        }

                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        return Observable.error(e);
                    }
                });
    }

    /**
     * Same flow as the other HelpDesk uploads, posting to the Abbandono ticket endpoint.
     */
    public Observable<ResponseBody> HelpDeskInsertEsito(String type, final List<File> files, final int imageWidth, String token, boolean isIesFornitore) {
        return Observable.defer(
                () -> {
                    try {

                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();
                        MultipartBody.Builder fileRequestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        fileRequestBuilder.addFormDataPart("json", type);
                        MediaType mediaType;
                        for(File item : files)
                        {
                            int size = (int) item.length();
                            byte[] bytes = new byte[size];
                            try
                            {
                                if(item.getName().toLowerCase().endsWith("png") || item.getName().toLowerCase().endsWith("jpg")){
                                    bytes = getDownsizedImageBytes(item, imageWidth);
                                }
                                else{
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(item));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                }
                                mediaType = MediaType.parse("application/octet-stream");
                                fileRequestBuilder.addFormDataPart("file", item.getName(),  RequestBody.create(mediaType, bytes));
                            }
                            catch(Exception e){ e.printStackTrace(); }
                        }
                        String tokenName = isIesFornitore ? "IESFornitore" : "MDBToken";
                        RequestBody fileRequestBody = fileRequestBuilder.build();
                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(baseURI + "DBW/HelpDesk/Abbandono/CreaTicketConAllegati")
                                .method("POST", fileRequestBody)
                                .addHeader("Authorization", "Basic " + authToken)
                                .addHeader(tokenName, token)
                                .build())
                                .execute();

                        if(response.code()==200){
                            return Observable.just(response.body());
                        }
                        else{
                            throw new Exception("Risposta server diversa da 200");
                        }

                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        return Observable.error(e);
                    }
                });
    }

    /**
     * Builds the same multipart form as the HelpDesk uploads, but posts to
     * LEO/Missioni/EsitiAttivitaConAllegati and always sends the token as MDBToken. Here the token
     * is the first parameter, ahead of the JSON.
     */
    public Observable<ResponseBody> taskInsertEsito(String token, String type, final List<File> files, final int imageWidth)
    {
        return Observable.defer(
                () -> {
                    try {
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();
                        MultipartBody.Builder fileRequestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        fileRequestBuilder.addFormDataPart("json", type);
                        MediaType mediaType;
                        for(File item : files)
                        {
                            int size = (int) item.length();
                            byte[] bytes = new byte[size];
                            try
                            {
                                if(item.getName().toLowerCase().endsWith("png") || item.getName().toLowerCase().endsWith("jpg")){
                                    bytes = getDownsizedImageBytes(item, imageWidth);
                                }
                                else{
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(item));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                }
                                mediaType = MediaType.parse("application/octet-stream");
                                fileRequestBuilder.addFormDataPart("file", item.getName(),
                                        RequestBody.create(mediaType, bytes));
                            }
                            catch(Exception e){ e.printStackTrace(); }
                        }

                        RequestBody fileRequestBody = fileRequestBuilder.build();

                        // The token header name is fixed here; there is no IESFornitore
                        // alternative.
                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(baseURI + "LEO/Missioni/EsitiAttivitaConAllegati")
                                .method("POST", fileRequestBody)
                                .addHeader("Authorization", "Basic " + authToken)
                                .addHeader("MDBToken", token)
                                .build())
                                .execute();

                        // As in the other uploads, only status 200 yields the body; anything else
                        // is reported to ACRA and emitted as an error.
                        if(response.code()==200){
                                return Observable.just(response.body());
                        }
                        else{
                                throw new Exception("Risposta server diversa da 200");
                        }

                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        return Observable.error(e);
                    }
            });
    }

    /**
     * Posts a multipart form containing only the "json" field, with no files, to
     * EsitiAttivitaMultipli. It uses the same 30-second client, explicit MDBToken header and ACRA
     * reporting as the uploads.
     */
    public Observable<ResponseBody> taskInsertEsitiMultipli(String token, String json) {
        return Observable.defer(
                () -> {
                    try {
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .readTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(30, TimeUnit.SECONDS)
                                .build();
                        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                        requestBuilder.addFormDataPart("json", json);
                        RequestBody requestBody = requestBuilder.build();

                        okhttp3.Response response = client.newCall(new Request.Builder()
                                .url(baseURI + "LEO/Missioni/EsitiAttivitaMultipli")
                                .method("POST", requestBody)
                                .addHeader("Authorization", "Basic " + authToken)
                                .addHeader("MDBToken", token)
                                .build())
                                .execute();

                        if(response.code()==200){
                                return Observable.just(response.body());
                        }
                        else{
                                // The message puts the status code and the body object's string
                                // form after the fixed text, so the ACRA report shows which code
                                // came back.
                                throw new Exception(String.format("Risposta server diversa da 200 %d %s",
                                        response.code(), response.body()));
                        }

                    } catch (Exception e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        return Observable.error(e);
                    }
                });
    }

    /**
     * Always re-encodes the result as JPEG at quality 100, so PNG input comes back as JPEG bytes
     * even though the part keeps its original .png name.
     */
    public byte[] getDownsizedImageBytes(File fullPhotoUri, int MAX_IMAGE_SIZE) {
        // Scales the image down to at most MAX_IMAGE_SIZE pixels wide, keeping the aspect ratio
        Bitmap bitmap = BitmapFactory.decodeFile(fullPhotoUri.getPath());
        // BitmapFactory.decodeFile returns null for an unreadable or undecodable file, so getWidth
        // throws here. In the upload loops that exception leaves the file out of the form.
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int newWidth;
        int newHeight;

        // Only the width is limited. An image no wider than MAX_IMAGE_SIZE keeps its size however
        // tall it is.
        if (originalWidth > MAX_IMAGE_SIZE) {
            newWidth = MAX_IMAGE_SIZE;
            // Integer division truncates the height. For example, 4000x3000 with a limit of 1024
            // gives 3000*1024/4000 = 768, so the result is 1024x768.
            newHeight = (originalHeight * MAX_IMAGE_SIZE) / originalWidth;
        } else {
            newWidth = originalWidth;
            newHeight = originalHeight;
        }

        // The true flag requests filtered scaling. When the size is unchanged the bitmap still
        // passes through here before being compressed.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Quality 100 keeps compression loss low, so most of the size saving comes from the width
        // reduction.
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        return outStream.toByteArray();
    }

    public Observable<ResponseBody> getFileAnagrafica(){
        return api.getFileAnagrafica();
    }

    public Observable<ResponseBody> getTaskiDatiGenerali() {
        return api.getTaskiDatiGenerali();
    }

    public Observable<ResponseBody> getTaskiTemplates() {
        return api.getTaskiTemplates();
    }

    public Observable<ResponseBody> leoCheckIn(String model) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.leoCheckIn(body);
    }

    public Observable<ResponseBody> leoCheckOut(String model) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.leoCheckOut(body);
    }

    /**
     * Different from taskInsertEsitiMultipli: this sends the model as a JSON body through Retrofit
     * with the interceptor headers, whereas that method posts a multipart form with an explicit
     * token.
     */
    public Observable<ResponseBody> taskiInsertEsitiMultipli(String model) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.taskiInsertEsitiMultipli(body);
    }

    /**
     * Both ints are sent as decimal strings; for example, 7 and 0 become "7" and "0".
     */
    public Observable<ResponseBody> downloadTaskiObiettivo(int dayNumber, int obbiettiviUlteriore) {
       return  api.getTaskiObiettivo(String.valueOf(dayNumber), String.valueOf(obbiettiviUlteriore));
    }

    public Observable<ResponseBody> getLeoPlanListPianificate(String model){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getLeoPlanListPianificate(body);
    }

    public Observable<ResponseBody> getLeoPlanListRisorseScheda(String model){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getLeoPlanListRisorseScheda(body);
    }

    public Observable<ResponseBody> saveLeoPlanAnomaliaMezzo(String model){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.saveLeoPlanAnomaliaMezzo(body);
    }

    public Observable<ResponseBody> saveLeoPlanAnomaliaOperatore(String model){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.saveLeoPlanAnomaliaOperatore(body);
    }

    /**
     * maxRisultati is converted with String.valueOf. For a boxed argument the Object overload is
     * chosen, so null becomes the text "null".
     */
    public Observable<ResponseBody> getIndisponibilitaOperatoriList(String model, Integer maxRisultati){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getIndisponibilitaOperatoriList(body, String.valueOf(maxRisultati));
    }

    public Observable<ResponseBody> getIndisponibilitaMezziList(String model, Integer maxRisultati){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getIndisponibilitaMezziList(body, String.valueOf(maxRisultati));
    }

    /**
     * Unlike its neighbours, this passes the model string straight to MDBAPI without wrapping it
     * in a JSON body.
     */
    public Observable<ResponseBody> getTipologiaContenitore(String model) {
        return api.getTipologiaContenitore(model);
    }

    public Observable<ResponseBody> getVerificaCodice(String model) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getVerificaCodice(body);
    }

    public Observable<ResponseBody> getAnagraficaServizio(String model){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getAnagraficaServizio(body);
    }

    /**
     * Wraps the model as JSON and delegates to MDBAPI's getServizi.
     */
    public Observable<ResponseBody> getVerificaServizi(String model){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model);
        return api.getServizi(body);
    }

    /**
     * The flag is sent as an integer: 1 for true, 0 for false.
     */
    public Observable<ResponseBody> Cerd_Dati_Iniziali(boolean isBenamIntegrato){
        return api.Cerd_Dati_iniziali(isBenamIntegrato ? 1 : 0);
    }

    /**
     * Sends the data string as a JSON body to MDBAPI's Upload_Dati_Cerd.
     */
    public Observable<ResponseBody> Cerd_Upload_Dati(String datiCerd){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), datiCerd);
        return api.Upload_Dati_Cerd(body);
    }

    public Observable<ResponseBody> Cerd_getLimiti(String datiVerificaCodice) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), datiVerificaCodice);
        return api.getLimitiCerd(body);
    }

    public Observable<ResponseBody> getElencoHelpDesk(String jsonString){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        return api.getElencoHelpDesk(body);
    }

    public Observable<ResponseBody> postMissioniSchedeEseguiteEventi(String jsonString){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);
        return api.postMissioniSchedeEseguiteEventi(body);
    }

}
