/*
 * Contract for managers that expose their loading sequence as one Observable<String>.
 */
package it.ies.mdbdroid.managers;

import io.reactivex.Observable;

public interface MDBDataManager
{
   Observable<String> extractSqlInfo();
}
