/*
 * Declares the Retrofit endpoints of the MDB server, each returning an RxJava Observable that
 * performs its HTTP call when subscribed. Paths are relative, so they resolve against the base URL
 * of the Retrofit instance that creates this interface. Calls with a body take a RequestBody built
 * by the caller and return the raw ResponseBody, leaving JSON parsing to the subscriber. A few
 * wrap the result in Response to expose status and headers. Path values are substituted into their
 * templates and URL-encoded.
 */
package it.ies.mdbdroid.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface MDBAPI {

    /**
     * The login body is sent exactly as the caller built it; the static header only declares it as
     * JSON.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBSecurity/Login")
    Observable<ResponseBody> askLogin(@Body RequestBody loginJson);

    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/LocalDB")
    Observable<ResponseBody> getLocalDB(@Body RequestBody modTime);

    /**
     * Unlike getLocalDB, this emits a Response for any HTTP status instead of signalling an error
     * on non-2xx codes. The subscriber must therefore check isSuccessful or the code before
     * reading the body; only transport failures reach onError.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/LocalDBPatch")
    Observable<Response<ResponseBody>> getLocalDBPatch(@Body RequestBody modTime);

    /**
     * tableName fills one path segment; characters such as a slash are percent-encoded rather than
     * treated as separators.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/{tableName}/Data")
    Observable<ResponseBody> getTableData(@Path("tableName") String tableName, @Body RequestBody dataRequest);

    @Headers({"Content-Type: application/json"})
    @POST("MDBClasses/{classCode}/Data")
    Observable<ResponseBody> getClasessListInfo(@Path("classCode") String classCode, @Body RequestBody classListInfo);

    /**
     * Wrapped in Response like getLocalDBPatch, so non-2xx replies arrive as values and not as
     * errors.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/Columns")
    Observable<Response<ResponseBody>> getClassColumns(@Path("classCode") String classCode);

    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/Filters")
    Observable<ResponseBody> getClassFilters(@Path("classCode") String classCode);

    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{tableClass}")
    Observable<ResponseBody> getTableClass(@Path("tableClass") String _classCode);

    @Headers({"Content-Type: application/json"})
    @POST("MDBClasses/{classCode}")
    Observable<ResponseBody> insertClassRow(@Path("classCode") String classCode, @Body RequestBody classRow);

    @Headers({"Content-Type: application/json"})
    @POST("MDBClasses/{classCode}/list")
    Observable<ResponseBody> insertClassList(@Path("classCode") String classCode, @Body RequestBody classRow);

    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/{tableName}")
    Observable<ResponseBody> insertTableRow(@Path("tableName") String tableName, @Body RequestBody tableRow);

    @Headers({"Content-Type: application/json"})
    @PUT("MDBClasses/{classCode}")
    Observable<ResponseBody> updateClassRow(@Path("classCode") String classCode, @Body RequestBody classRow);

    @Headers({"Content-Type: application/json"})
    @PUT("MDBClasses/{classCode}/list")
    Observable<ResponseBody> updateClassList(@Path("classCode") String classCode, @Body RequestBody classRow);

    @Headers({"Content-Type: application/json"})
    @HTTP(method = "DELETE", path = "MDBClasses/{classCode}", hasBody = true)
    Observable<ResponseBody> deleteClassRow(@Path("classCode") String classCode, @Body RequestBody _id);

    @Headers({"Content-Type: application/json"})
    @HTTP(method = "DELETE", path = "MDBClasses/{classCode}/list", hasBody = true)
    Observable<ResponseBody> deleteClassList(@Path("classCode") String classCode, @Body RequestBody _id);

    /**
     * Both values fill separate segments: classCode "A" and id "7" give MDBClasses/A/7.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/{id}")
    Observable<ResponseBody> getClassSingleObject(@Path("classCode") String classCode, @Path("id") String id);

    /**
     * Also wrapped in Response, so the status code must be checked by the subscriber.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/Documents")
    Observable<Response<ResponseBody>> getClassDocuments(@Path("classCode") String classCode);

    /**
     * columns fills a single segment; a slash inside it is encoded rather than splitting the path.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBLookup/{classTable}/AllData/{columns}")
    Observable<ResponseBody> getClassLookups(@Path("classTable") String classTable, @Path("columns") String columns);

    @Headers({"Content-Type: application/json"})
    @GET("MDBTables")
    Observable<ResponseBody> getTablesInfo();

    @Headers({"Content-Type: application/json"})
    @GET("MDBTables/{tableName}/Columns")
    Observable<ResponseBody> getTableColumns(@Path("tableName") String tableName);

    @Headers({"Content-Type: application/json"})
    @GET("MDBTables/{tableName}/DocumentCategories")
    Observable<ResponseBody> getTableDocumentCategories(@Path("tableName") String tableName);

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/Categories")
    Observable<ResponseBody> getDocumentCategories();

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/Types")
    Observable<ResponseBody> getDocumentTypes();

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/{documentID}")
    Observable<ResponseBody> getDocument(@Path("documentID") String documentID);

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/{tableCode}/{documentID}")
    Observable<ResponseBody> getDocumentByTable(@Path("tableCode") String tcode,@Path("documentID") String documentID);

    /**
     * The part name carries extra Content-Disposition parameters. Retrofit writes it inside
     * name="...", so the embedded quotes close the name and append filename="pp.png", giving every
     * upload that file name. The part's content type comes from the RequestBody, since no header
     * is declared here.
     */
    @Multipart
    @POST("MDBDocuments/UploadFile/{documentId}")
    Observable<ResponseBody> uploadFile(@Path("documentId") String documentId, @Part("file\"; filename=\"pp.png\" ") RequestBody file);

    @Headers({"Content-Type: application/json"})
    @POST("MDBDocuments")
    Observable<ResponseBody> postNewDocument(@Body RequestBody documentJson);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/CheckIn")
    Observable<ResponseBody> leoCheckIn(@Body RequestBody checkIn);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/CheckOut")
    Observable<ResponseBody> leoCheckOut(@Body RequestBody checkOut);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Rendicontazione/MissioniSchedeEseguiteEventi")
    Observable<ResponseBody> postMissioniSchedeEseguiteEventi(@Body RequestBody leoEvent);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/Pianificazione/SchedeGiornoSettimana")
    Observable<ResponseBody> getLeoPlanListPianificate(@Body RequestBody leoEventGiorni);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/Pianificazione/RisorseScheda")
    Observable<ResponseBody> getLeoPlanListRisorseScheda(@Body RequestBody leoEventGiorni);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Mezzi/Indisponibilita")
    Observable<ResponseBody> saveLeoPlanAnomaliaMezzo(@Body RequestBody leoEventGiorni);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Operatori/Indisponibilita")
    Observable<ResponseBody> saveLeoPlanAnomaliaOperatore(@Body RequestBody leoEventGiorni);

    /**
     * The body is declared before the path parameter; Retrofit binds each argument by its
     * annotation, so this order only matters to callers.
     */
    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Mezzi/Indisponibilita/Data/{documentId}")
    Observable<ResponseBody> getIndisponibilitaMezziList(@Body RequestBody leoEventGiorni, @Path("documentId") String documentId);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Operatori/Indisponibilita/Data/{documentId}")
    Observable<ResponseBody> getIndisponibilitaOperatoriList(@Body RequestBody leoEventGiorni, @Path("documentId") String documentId);

    /**
     * Same DELETE-with-body form as deleteClassRow; the JSON body identifies what to remove.
     */
    @Headers({"Content-Type: application/json"})
    @HTTP(method = "DELETE", path = "LEO/Segnalazioni", hasBody = true)
    Observable<ResponseBody> deleteSegnalazione(@Body RequestBody leoEventGiorni);

    @Headers({"Content-Type: application/json"})
    @PUT("LEO/Segnalazioni")
    Observable<ResponseBody> updateSegnalazione(@Body RequestBody leoEventGiorni);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Segnalazioni")
    Observable<ResponseBody> insertSegnalazione(@Body RequestBody leoEventGiorni);

    @Headers({"Content-Type: application/json"})
    @GET("LEO/Segnalazioni/Stati")
    Observable<ResponseBody> getSegnalazioneStati();

    @Headers({"Content-Type: application/json"})
    @GET("LEO/Segnalazioni/Tipi_Origine")
    Observable<ResponseBody> getTipiOrigine();

    @Headers({"Content-Type: application/json"})
    @GET("LEO/Segnalazioni/Tipi_Segnalazione")
    Observable<ResponseBody> getTipiSegnalazione();

    @Headers({"Content-Type: application/json"})
    @POST("Taski/DatiMissioni")
    Observable<ResponseBody> getTaskiDatiMissioni(@Body RequestBody request);

    @Headers({"Content-Type: application/json"})
    @POST("Taski/DatiSchedeEseguito")
    Observable<ResponseBody> getTaskiDatiSchedeEseguito(@Body RequestBody request);

    @Headers({"Content-Type: application/json"})
    @GET("Taski/DatiMissioniCompleti/{idMissioni}/{idSchedaEseguito}")
    Observable<ResponseBody> getTaskiObiettivo(@Path("idMissioni") String idMissioni, @Path("idSchedaEseguito") String idSchedaEseguito);

    /**
     * token is sent in an MDBToken header on this request only; no other method here declares a
     * per-call header.
     */
    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/EsitiAttivita")
    Observable<ResponseBody> taskInsertEsito(@Header("MDBToken") String token, @Body RequestBody request);

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/EsitiAttivitaMultipli")
    Observable<ResponseBody> taskiInsertEsitiMultipli(@Body RequestBody request);

    @Headers({"Content-Type: application/json"})
    @GET("Taski/Templates")
    Observable<ResponseBody> getTaskiTemplates();

    @Headers({"Content-Type: application/json"})
    @GET("Taski/DatiGenerali")
    Observable<ResponseBody> getTaskiDatiGenerali();

    @GET("DBW/Palm/FileAnagrafica")
    @Headers({"Content-Type: application/json"})
    Observable<ResponseBody> getFileAnagrafica();

    @Headers({"Content-Type: application/json"})
    @POST("DBW/Cerd/Upload")
    Observable<ResponseBody> Upload_Dati_Cerd(@Body RequestBody requestBody);

    /**
     * The int is turned into text for the segment, so 1 gives DBW/Cerd/DatiIniziali/1.
     */
    @Headers({"Content-Type: application/json"})
    @GET("DBW/Cerd/DatiIniziali/{completo}")
    Observable<ResponseBody> Cerd_Dati_iniziali(@Path("completo") int _completo);

    @Headers({"Content-Type: application/json"})
    @POST("DBW/Cerd/Limiti")
    Observable<ResponseBody> getLimitiCerd(@Body RequestBody lineeGuida);

    @Headers({"Content-Type: application/json"})
    @POST("DBW/HelpDesk/ServiziAssociazioni")
    Observable<ResponseBody> getServizi(@Body RequestBody verificaCodice);

    @Headers({"Content-Type: application/json"})
    @POST("DBW/HelpDesk/Elenco")
    Observable<ResponseBody> getElencoHelpDesk(@Body RequestBody verificaCodice);

    @Headers({"Content-Type: application/json"})
    @POST("DBW/HelpDesk/AnagraficaServizio")
    Observable<ResponseBody> getAnagraficaServizio(@Body RequestBody verificaCodice);

    /**
     * codContenitore fills the last segment and is encoded like the other path values.
     */
    @GET("DBW/Magazzino/Tipologia/{codContenitore}")
    @Headers({"Content-Type: application/json"})
    Observable<ResponseBody> getTipologiaContenitore(@Path("codContenitore") String codContenitore);

    @Headers({"Content-Type: application/json"})
    @POST("DBW/Magazzino/VerificaCodice")
    Observable<ResponseBody> getVerificaCodice(@Body RequestBody verificaCodice);
}
