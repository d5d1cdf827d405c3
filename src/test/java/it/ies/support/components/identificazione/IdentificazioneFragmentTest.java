package it.ies.support.components.identificazione;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;
import com.rscja.team.qcom.deviceapi.UhfModule;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import it.ies.droid.services.IesCommunicatorService;
import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.R;
import it.ies.support.drawer.DrawerHostActivity;

@RunWith(RobolectricTestRunner.class)
public class IdentificazioneFragmentTest {

    /**
     * Codes in the order the caller received them. Each step below asserts on the next index.
     */
    private final List<String> codes = new ArrayList<>();
    private int gpsRequests;

    private final IdentificazioneResponse caller = new IdentificazioneResponse() {
        @Override
        public void PosizioneGPS() {
            gpsRequests++;
        }

        @Override
        public void processReadCode(String code) {
            codes.add(code);
        }
    };

    @After
    public void tearDown() {
        // The attached module is static state. Detaching keeps it from carrying into later tests.
        HardwareInterface_qcom.detachModule();
    }

    @Test
    public void codesFromKeypadBarcodeUhfAndNfcReachTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a C71 (soft scanner, UHF module on its serial line) behind the droid peripherals service
        ShadowBuild.setManufacturer("wtk");
        ShadowBuild.setModel("c71");
        // The returned module is used later to place a tag for the UHF read.
        UhfModule module = HardwareInterface_qcom.attachModule();
        // NFC is declared and switched on so the NFC option has an adapter behind it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Intent si = new Intent(app, IesCommunicatorService.class);
        // The service is created and started first. Its binder is then what any bind to the droid
        // peripherals component receives.
        IesCommunicatorService service = Robolectric.buildService(IesCommunicatorService.class, si).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.droid", "it.ies.droid.services.IesCommunicatorService"), service.onBind(si));

        ActivityController<DrawerHostActivity> controller = Robolectric.buildActivity(DrawerHostActivity.class).setup();
        DrawerHostActivity host = controller.get();
        IdentificazioneFragment fragment = IdentificazioneFragment.newInstance(host.getIesThemeInfo(), caller, true);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        // Runs what the fragment posted during the commit before its view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        View root = fragment.getView();

        // keypad: an empty code cannot be confirmed; a typed one comes back in capitals
        root.findViewWithTag("TASTIERINO").performClick();
        AlertDialog keypad = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The keypad dialog's view is a container whose first child is the text field.
        EditText input = (EditText) ((ViewGroup) shadowOf(keypad).getView()).getChildAt(0);
        assertFalse(keypad.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        input.setText("ab-12");
        assertTrue(keypad.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        keypad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "ab-12" comes back as "AB-12": letters are upper-cased and the dash is kept.
        assertEquals("AB-12", codes.get(0));

        // hardware barcode (message 3 -> 44)
        assertEquals(View.VISIBLE, root.findViewById(R.id.optionBarCode).getVisibility());
        Barcode2DWithSoft.putBarcode("8001234567890");
        root.findViewWithTag("BARCODE").performClick();
        // Barcode and UHF reads answer asynchronously, so the test polls for the new code.
        waitCodes(2);
        assertEquals("8001234567890", codes.get(1));

        // UHF tag (message 6 with HUF_POWER -> 46 epc)
        assertEquals(View.VISIBLE, root.findViewById(R.id.optionUHF).getVisibility());
        module.putTag("E2000017", -580);
        root.findViewWithTag("UHF").performClick();
        waitCodes(3);
        assertEquals("E2000017", codes.get(2));

        // NFC: the drawer host hands the tag read in the foreground to the fragment
        assertEquals(View.VISIBLE, root.findViewById(R.id.optionNFC).getVisibility());
        root.findViewWithTag("NFC").performClick();
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x04, (byte) 0xA2, 0x0B}),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]),
                ClassParameter.from(long.class, 0L));
        // Delivered to the host as a new intent; the host forwards the tag to the fragment.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Tag id bytes 04 A2 0B come back as lowercase hex without leading zeros, each byte
        // followed by a space.
        assertEquals("4 a2 b ", codes.get(3));

        // proximity search: the GPS option asks the caller for a position
        View gps = root.findViewById(R.id.optionGPS);
        assertEquals(View.VISIBLE, gps.getVisibility());
        // the option reads its unprefixed XML attributes
        assertEquals("Prossimit\u00e0", ((TextView) gps.findViewById(R.id.textTtitle)).getText().toString());
        assertNotNull(((ImageView) gps.findViewById(R.id.imgButton)).getDrawable());
        root.findViewWithTag("GPS").performClick();
        assertEquals(1, gpsRequests);
        // The GPS option adds no code, so the count stays at 4.
        assertEquals(4, codes.size());
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time so posted
     * results are delivered. On failure the message lists the codes received so far.
     */
    private void waitCodes(int n) throws InterruptedException {
        for (int i = 0; i < 250 && codes.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(codes.toString(), codes.size() >= n);
    }
}
