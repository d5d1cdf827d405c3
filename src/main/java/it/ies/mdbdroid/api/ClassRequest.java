/*
 * Pairs a pending response Observable with the class name it concerns, wrapped as an RxJava
 * Observable of its own type.
 */
package it.ies.mdbdroid.api;

import io.reactivex.Observable;
import io.reactivex.Observer;

import okhttp3.ResponseBody;

public class ClassRequest extends Observable<ClassRequest> {

    Observable<ResponseBody> put;
    String className;

    public ClassRequest(Observable<ResponseBody> put, String className) {

        this.put = put;
        this.className = className;
    }

    @Override
    protected void subscribeActual(Observer<? super ClassRequest> observer) {

    }
}
