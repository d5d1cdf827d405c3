package it.ies.mdbdroid.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.ies.stubs.ntrip.NtripCaster;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** NTRIP test of the GPS settings against the caster stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NTRIPClientTest {
    private NtripCaster caster;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        caster = new NtripCaster("IES_RTK", "rover", "secret", "RTCM".getBytes(StandardCharsets.US_ASCII), 0).start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        caster.stop();
    }

    private String testNtrip(String mount, String user, String password) throws InterruptedException {
        // The count is taken first so the loop waits for a new toast, not one left from an earlier
        // call in the same test.
        int before = ShadowToast.shownToastCount();
        new NTRIPClient(activity, "127.0.0.1", caster.getPort(), mount, user, password, null).testNtrip();
        // The loop waits up to 15 s and idles the main looper each turn, so a toast posted there
        // is shown.
        long end = System.currentTimeMillis() + 15000;
        while (ShadowToast.shownToastCount() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no toast came in time, this is the previous text and the assertion fails on it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void testNtripSucceedsOnlyWithTheRightMountPointAndCredentials() throws Exception {
        assertEquals("NTRIP: connessione OK", testNtrip("IES_RTK", "rover", "secret"));
        assertEquals("NTRIP: connessione fallita", testNtrip("IES_RTK", "rover", "wrong"));
        assertEquals("NTRIP: connessione fallita", testNtrip("OTHER", "rover", "secret"));
        // An empty user gets its own message, distinct from a failed connection.
        assertEquals("NTRIP: verificare le impostazioni di connessione", testNtrip("IES_RTK", "", "secret"));
    }
}
