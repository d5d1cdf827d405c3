package it.ies.droid;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;

import it.ies.droid.api.Releases;
import it.ies.support.license.JsonLicenseResponse;

/**
 * Application of the droid app: keeps the current licence and the releases read from the server
 * in memory for the screens and services of the process. It starts ACRA, which the MDB library reports
 * its errors to: silently, to no server, and crashes still reach the platform.
 */
@AcraCore(alsoReportToAndroidFramework = true)
public class DroidApplication extends Application {

    private JsonLicenseResponse currentLicense;
    private Releases currentReleases;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this);
    }

    public JsonLicenseResponse getCurrentLicense() {
        return currentLicense;
    }

    public void setCurrentLicense(JsonLicenseResponse currentLicense) {
        this.currentLicense = currentLicense;
    }

    public Releases getCurrentReleases() {
        return currentReleases;
    }

    public void setCurrentReleases(Releases currentReleases) {
        this.currentReleases = currentReleases;
    }
}
