package it.ies.droid.hardware;

import static org.junit.Assert.assertEquals;

import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which readers a model has (InfoUtils.getDescription = manufacturer + model).
 */
@RunWith(RobolectricTestRunner.class)
public class GenericHardwareTest {

    /**
     * Fixed order, so one string compares all four reader flags at once.
     */
    private static String readers() {
        return (GenericHardware.isUHFActive() ? "UHF " : "") + (GenericHardware.isLFActive() ? "LF " : "")
                + (GenericHardware.isBarcodeActive() ? "BARCODE " : "") + (GenericHardware.isCamActive() ? "CAM" : "");
    }

    /**
     * Detaches after every test, so a module attached in one test cannot make a C71 report UHF in
     * another.
     */
    @After
    public void tearDown() {
        HardwareInterface_qcom.detachModule();
    }

    @Test
    public void readersFollowTheModel() {
        Reads.device("alps", "ax6737_65_n");
        assertEquals("UHF LF BARCODE CAM", readers());
        Reads.device("alps", "h901");
        assertEquals("UHF BARCODE CAM", readers());
        Reads.device("Google", "Pixel 7");
        assertEquals("CAM", readers());
    }

    /**
     * Same model both times: UHF depends on whether the module answers, not on the model alone.
     */
    @Test
    public void c71HasUhfOnlyWhenTheModuleAnswers() {
        Reads.device("Chainway", "C71");
        assertEquals("BARCODE CAM", readers());
        HardwareInterface_qcom.attachModule();
        assertEquals("UHF BARCODE CAM", readers());
    }
}
