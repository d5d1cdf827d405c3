/*
 * Shared base for data managers that load server metadata through NetworkManager. Each step wraps
 * one API Observable in Observable.zip, stores the parsed response in a field and emits "DONE", so
 * subclasses can chain steps with concatMap. setApiManager must run before any step. processError
 * logs a failure and forwards it to the listener.
 */
package it.ies.mdbdroid.managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.Observable;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.components.Utils;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

@SuppressWarnings("Anonymous2MethodRef")
public class BaseManager
{
   private static final String TAG = "BASE_MANAGER";
   private final Context ctx;
   protected MDB.MDBListener listener;
   List<DBStartingClass> initialClasses = new ArrayList<>();
   List<DBDocumentTypes> documentTypes = new ArrayList<>();
   NetworkManager apiManager;
   List<DBDocumentCategories> documentsCategories = new ArrayList<>();
   private String sqlZipPath;
   private String storagePath;

   public BaseManager(Context ctx)
   {
      this.ctx = ctx;
   }

   public void setInitialClasses(List<DBStartingClass> initialClasses)
   {
      this.initialClasses = initialClasses;
   }

   public void setListener(MDB.MDBListener listener)
   {
      this.listener = listener;
   }

   public void setApiManager(NetworkManager apiManager)
   {
      this.apiManager = apiManager;
   }

   /**
    * Logs the throwable. When a listener is set, it also reports the throwable through
    * onLoadingDoneWithError with false, scheduled by Utils.runDelayed with a delay of 500. With no
    * listener it only logs.
    */
   void processError(Throwable t)
   {
      Log.e(TAG, "SOMETHING_GOES_WRONG_INIT " + t.getMessage());
      t.printStackTrace();
      if(listener != null)
      {
         Utils.runDelayed(() -> listener.onLoadingDoneWithError(t, false), 500);
      }
   }

   /**
    * The argument is the previous step's emission, taken so the method fits concatMap. Zip over
    * the single request emits once per response, and each emission replaces documentTypes with the
    * parsed list.
    */
   Observable<String> extractDocumentTypes(String fromFirstPart)
   {
      final List<Observable<?>> types = new ArrayList<>();
      types.add(apiManager.getDocumentTypes());
      return Observable.zip(types, objects ->
      {
         Log.d(TAG, "ALL DOCUMENT TYPES FILTERS PROCESSED");
         documentTypes = it.ies.mdbdroid.managers.dataobjects.Utils.getDBDocumentTypesFromResponseList(objects);
         return "DONE";
      });
   }

   /**
    * RxJava's zip over an empty source list completes without emitting, which would stop a
    * concatMap chain. Adding one "EMPTY" item guarantees a single emission. The given list itself
    * is changed and returned.
    */
   List<Observable<?>> checkRequestIntegrity(List<Observable<?>> fullList)
   {
      if(fullList.size() == 0)
           fullList.add(Observable.just("EMPTY"));
      return fullList;
   }

   Observable<String> extractDocumentCategories(String fromFirstPart)
   {
      final List<Observable<?>> categories = new ArrayList<>();
      categories.add(apiManager.getDocumentCategories());
      return Observable.zip(categories, objects ->
      {
         Log.d(TAG, "ALL DOCUMENT CATEGORIES PROCESSED");
         documentsCategories = it.ies.mdbdroid.managers.dataobjects.Utils.getDBDocumentCategoriesFromResponseList(objects);
         return "DONE";
      });
   }

   /**
    * Posts the starting classes as Gson JSON to getLocalDB and streams the response body into
    * DB.zip in the internal files directory, replacing any earlier file. A write failure reaches
    * subscribers as onError.
    */
   Observable<String> getSqlLiteZip(String fromFirstPart)
   {
      final List<Observable<?>> localDb = new ArrayList<>();
      Gson formattedTree = new Gson();
      String json = formattedTree.toJson(initialClasses);
      Log.d(TAG, "GET LOCAL DB " + json);
      localDb.add(apiManager.getLocalDB(json));
      return Observable.zip(localDb, objects ->
      {
         // getExternalFilesDir may return null when shared storage is unavailable; the next line
         // only logs it.
         final File externalFilesDir = ctx.getExternalFilesDir(null);
         Log.d(TAG, String.valueOf(externalFilesDir));
         final File file = new File(ctx.getFilesDir(), "DB.zip");
         final BufferedSink sink = Okio.buffer(Okio.sink(file));
         sink.writeAll(((ResponseBody) objects[0]).source());
         sink.close();
         sqlZipPath = file.getAbsolutePath();
         storagePath = file.getParent();
         Log.d(TAG, "SQLITE DOWNLOADED " + file.getAbsolutePath());
         Log.d(TAG, "STORAGE PATH " + storagePath);
         return "DONE";
      });
   }

}
