package it.ies.droid;

import com.google.gson.Gson;

import it.ies.support.license.JsonLicenseResponse;

import org.robolectric.RuntimeEnvironment;

/**
 * The test hands the app a licence (valid to 2099) with the given modules, as the launcher does
 * after its check.
 */
public class Licences {
    /**
     * Builds the licence JSON by hand, one EnabledModules entry per name, each expiring
     * 31/12/2099; with no names the licence has an empty module list.
     */
    public static JsonLicenseResponse give(String... modules) {
        StringBuilder json = new StringBuilder("{\"messaggio\":\"OK\",\"EnabledModules\":[");
        // A comma goes before every entry but the first, so give("A", "B") yields two entries
        // separated by one comma.
        for (int i = 0; i < modules.length; i++)
            json.append(i > 0 ? "," : "").append("{\"ModuleName\":\"").append(modules[i])
                    .append("\",\"ExpirationDate\":\"31/12/2099 00:00:00\"}");
        JsonLicenseResponse lic = new Gson().fromJson(json.append("]}").toString(), JsonLicenseResponse.class);
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(lic);
        return lic;
    }
}
