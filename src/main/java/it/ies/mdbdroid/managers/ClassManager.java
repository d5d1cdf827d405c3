/*
 * Binds a Context to the shared manager base as a second MDBDataManager implementation.
 */
package it.ies.mdbdroid.managers;

import android.content.Context;

import io.reactivex.Observable;

public class ClassManager extends BaseManager implements MDBDataManager
{
   public ClassManager(Context context)
   {
      super(context);
   }

   @Override
   public Observable<String> extractSqlInfo()
   {
      return null;
   }

}
