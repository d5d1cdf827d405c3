/*
 * Gives the system the binder of an IesAccountAuthenticator, building a new authenticator on each
 * bind.
 */
package it.ies.droid.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.ies.droid.IesAccountAuthenticator;

public class AuthenticatorService extends Service {


    @Override
    public IBinder onBind(Intent intent){
        IesAccountAuthenticator authenticator = new IesAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
