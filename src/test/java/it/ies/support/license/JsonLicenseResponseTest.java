package it.ies.support.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module rule JsonLicenseResponse.IsModuleEnable, as the code writes it. */
@RunWith(RobolectricTestRunner.class)
public class JsonLicenseResponseTest {

    static JsonLicenseResponse licence(String modules) {
        return new Gson().fromJson("{\"EnabledModules\":[" + modules + "]}", JsonLicenseResponse.class);
    }

    /**
     * A null expiry leaves the ExpirationDate field out of the JSON entirely.
     */
    static String module(String name, String id, String expiry) {
        return "{\"ModuleName\":\"" + name + "\",\"ModuleID\":\"" + id + "\"" + (expiry == null ? "" : ",\"ExpirationDate\":\"" + expiry + "\"") + "}";
    }

    @Test
    public void aModuleIsEnabledByNameOrIdUntilItsExpiry() {
        // Admin matches by name, but its expiry is in the past, so it counts as disabled.
        JsonLicenseResponse l = licence(module("Generale", "3", "31/12/2099 23:59:59") + "," + module("Admin", "7", "01/01/2020 00:00:00"));
        assertTrue(l.IsModuleEnable("Generale", false));
        // With true the argument is matched against ModuleID, with false against ModuleName, so
        // "3" is found only with true.
        assertTrue(l.IsModuleEnable("3", true));
        assertFalse(l.IsModuleEnable("3", false));
        assertFalse(l.IsModuleEnable("Admin", false));
        assertFalse(l.IsModuleEnable("Kiosko", false));
        // A licence with no EnabledModules gives false rather than throwing.
        assertFalse(new JsonLicenseResponse().IsModuleEnable("Generale", false));
    }

    @Test
    public void aMissingOrUnparsableExpiryDisablesTheModule() {
        // a matching entry without expiry ends the search: the later valid entry is not looked at
        assertFalse(licence(module("Generale", "3", null) + "," + module("Generale", "3", "31/12/2099 23:59:59")).IsModuleEnable("Generale", false));
        // The expiry must include the time; a date alone does not parse and disables the module.
        assertFalse(licence(module("Generale", "3", "31/12/2099")).IsModuleEnable("Generale", false));
        assertFalse(licence(module("Generale", "3", "presto")).IsModuleEnable("Generale", false));
    }
}
