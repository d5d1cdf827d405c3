package it.ies.droid;

import android.app.Application;

import it.ies.droid.api.Releases;
import it.ies.support.license.JsonLicenseResponse;

/**
 * Application of the droid app: keeps the current licence and the releases read from the server
 * in memory for the screens and services of the process.
 */
public class DroidApplication extends Application {

    private JsonLicenseResponse currentLicense;
    private Releases currentReleases;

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
