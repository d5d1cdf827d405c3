/*
 * Loads table column metadata for the starting classes, then document types, categories and the
 * SQLite zip. The steps run in a concatMap chain, so each request starts only after the previous
 * step emits, and an error in any step ends the chain.
 */
package it.ies.mdbdroid.managers;

import android.content.Context;

import io.reactivex.Observable;

import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.mdbdroid.managers.dataobjects.MDBTable;
import it.ies.mdbdroid.managers.dataobjects.Utils;

import java.util.ArrayList;
import java.util.List;

public class TableManager extends BaseManager implements MDBDataManager
{

   private static final String TAG = "TABLE_MANAGER";
   List<MDBTable> tableList = new ArrayList<>();

   public TableManager(Context ctx)
   {
      super(ctx);
   }

   /* extractTableColumns -> extractDocumentTypes -> extractDocumentCategories -> getSqlLiteZip */
   @Override
   public Observable<String> extractSqlInfo()
   {
      return extractTableColumns(initialClasses)
           .concatMap(this::extractDocumentTypes)
           .concatMap(this::extractDocumentCategories)
           .concatMap(this::getSqlLiteZip);
   }

   /**
    * Issues one getTableColumns request per starting class TableName. Zip emits once all of them
    * have answered, with the responses in list order.
    */
   private Observable<String> extractTableColumns(List<DBStartingClass> list)
   {
      final List<Observable<?>> final_list = new ArrayList<>();
      for(DBStartingClass dbc : list)
      {
         final_list.add(apiManager.getTableColumns(dbc.TableName));
      }
      final List<Observable<?>> observables = checkRequestIntegrity(final_list);
      return Observable.zip(observables, objects ->
      {
         tableList = Utils.getTableListFromResponseList(objects);
         return "DONE";
      });
   }
}
