package it.ies.droid.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    private static Release release(String version) {
        Release r = new Release();
        r.Release = version;
        return r;
    }

    /**
     * Parts compare as numbers, so 1.9.9 is older than 1.10.0. Suffixes like -beta(57) are
     * ignored. A four-part release is not newer than its three-part prefix.
     */
    @Test
    public void isNewVersionComparesMajorMinorPatchAndBuild() {
        assertTrue(release("1.2.4").isNewVersion("1.2.3"));
        assertTrue(release("1.3.0").isNewVersion("1.2.9"));
        assertTrue(release("2.0.0").isNewVersion("1.9.9"));
        assertTrue(release("1.2.4").isNewVersion("1.2.3-beta(57)"));
        assertFalse(release("1.2.3").isNewVersion("1.2.3"));
        assertFalse(release("1.9.9").isNewVersion("1.10.0"));
        assertFalse(release("1.5.9").isNewVersion("2.0.0"));
        assertTrue(release("1.2.3.5").isNewVersion("1.2.3.4"));
        assertFalse(release("1.2.3.4").isNewVersion("1.2.3.4"));
        assertFalse(release("1.2.3.4").isNewVersion("1.2.3"));
    }

    /**
     * Suffixes after the numbers are dropped, but the part count must match: 1.2.3 differs from
     * 1.2.3.0.
     */
    @Test
    public void isSameVersionIgnoresSuffixesButNotPartCount() {
        assertTrue(release("1.2.3").isSameVersion("1.2.3"));
        assertTrue(release("1.2.3").isSameVersion("1.2.3(45)"));
        assertTrue(release("1.2.3").isSameVersion("1.2.3-rc"));
        assertFalse(release("1.2.3").isSameVersion("1.2.4"));
        assertFalse(release("1.2.3").isSameVersion("1.2.3.0"));
    }
}
