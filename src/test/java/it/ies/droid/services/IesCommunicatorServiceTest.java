package it.ies.droid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;
import com.google.gson.Gson;
import com.rfid.scan.ScanServiceStandIn;
import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;

import it.ies.droid.AlarmStatusActivity;
import it.ies.droid.LettoreActivity;
import it.ies.droid.R;
import it.ies.droid.hardware.SoundManager;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.services.IesMessengerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ScanWindow;

/**
 * The communicator service as other apps reach it: started with the licence (as the launcher
 * does), bound through support IesMessengerManager, device work done by the C5000 driver on the
 * device stand-ins (the C71 driver for the barcode library the reader settings choose).
 */
@RunWith(RobolectricTestRunner.class)
public class IesCommunicatorServiceTest {

    private Application app;
    private IesCommunicatorService service;
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> replies = new ArrayList<>();
    private IesMessengerManager client;

    /**
     * Builds the licence JSON the service gets at start, with every module expiring far ahead.
     * With no arguments the module list is empty.
     */
    public static JsonLicenseResponse licence(String... modules) {
        StringBuilder json = new StringBuilder("{\"messaggio\":\"OK\",\"EnabledModules\":[");
        for (int i = 0; i < modules.length; i++)
            json.append(i > 0 ? "," : "").append("{\"ModuleName\":\"").append(modules[i])
                    .append("\",\"ExpirationDate\":\"31/12/2099 00:00:00\"}");
        return new Gson().fromJson(json.append("]}").toString(), JsonLicenseResponse.class);
    }

    @Before
    public void setUp() {
        // This manufacturer and model select the C5000 driver; a test may set another device
        // before start().
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("ax6737_65_n"); // a C5000
        app = RuntimeEnvironment.getApplication();
        // SMS sending needs the messaging feature and a default subscription; 1 is the
        // subscription the SMS assertions read back.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        ShadowSmsManager.setDefaultSmsSubscriptionId(1);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // fall() gets this sensor back through getDefaultSensor, so it must exist before any event
        // is sent.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private void start(JsonLicenseResponse lic) {
        Intent i = new Intent(app, IesCommunicatorService.class).putExtra("license", lic);
        // startCommand hands the licence extra over as the launcher does.
        service = Robolectric.buildService(IesCommunicatorService.class, i).create().startCommand(0, 1).get();
        // Binding to this component name now returns the started service's binder, so the client
        // talks to the instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.droid", "it.ies.droid.services.IesCommunicatorService"), service.onBind(i));
        client = new IesMessengerManager(app, new IesMessengerManager.OnNewMessageResponse() {
            @Override public void onNewMessageReceived(int what, Bundle obj) { codes.add(what); replies.add(obj); }
            @Override public void onServiceConnected() { }
            @Override public void onServiceDisconnected() { }
        });
        client.doBindService();
        // The connection callback is posted to the main looper, so idling runs it before
        // isConnected is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isConnected());
    }

    private boolean waitReplies(int n) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s, for the reply count to reach n.
        for (int i = 0; i < 250 && codes.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return codes.size() >= n;
    }

    private Bundle ask(int code, Bundle args) throws InterruptedException {
        int n = codes.size();
        client.SendMessage(code, args);
        assertTrue(waitReplies(n + 1));
        // Replies are stored in arrival order, so index n is the answer to this request as long as
        // nothing else arrives in between.
        return replies.get(n);
    }

    @Test
    public void barcodeAndUhfRequestsGetTheDeviceReadings() throws Exception {
        start(licence());
        ScanServiceStandIn.install(app);
        ScanServiceStandIn.putBarcode("8001234567890");
        Bundle barcode = ask(3, null);
        // Request 3 is answered with code 44, with the read code under "value".
        assertEquals(44, (int) codes.get(0));
        assertEquals("8001234567890", barcode.getString("value"));

        UhfReader.putTag(new TagModel(new byte[]{(byte) 0xE2, 0x00, 0x00, 0x17}, (byte) -58));
        Bundle args = new Bundle();
        args.putInt("HUF_POWER", 100);
        Bundle uhf = ask(6, args);
        assertEquals(46, (int) codes.get(1));
        // The EPC bytes come back as upper-case hex, and the tag's -58 comes back as power.
        assertEquals("E2000017", uhf.getString("epc"));
        assertEquals(-58.0, uhf.getDouble("power"), 0);
    }

    @Test
    public void theBarcodeLibraryChosenInTheReaderSettingsReadsTheNextCode() throws Exception {
        ShadowBuild.setManufacturer("Chainway");
        ShadowBuild.setModel("C71"); // a C71_1: AUTO reads through Barcode2D
        ShadowSystemProperties.override("ro.boot.hardware", "qcom");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        HardwareInterface_qcom.attachModule();
        // the SDK singleton keeps the decoder it opened in an earlier test's environment
        ReflectionHelpers.setStaticField(com.rscja.deviceapi.Barcode2D.class, "instance", null);
        start(licence());
        LettoreActivity reader = Robolectric.buildActivity(LettoreActivity.class,
                new Intent(app, LettoreActivity.class).putExtra("TYPE", "BARCODE")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        reader.findViewById(R.id.moreLibreria).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // C71_A11
        ScanWindow.put("C71-A11", 3);
        Bundle first = ask(3, null);
        assertEquals(44, (int) codes.get(0));
        assertEquals("C71-A11", first.getString("value"));

        reader.findViewById(R.id.moreLibreria).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // AUTO
        ScanWindow.put("C71-BARCODE2D", 3);
        assertEquals("C71-BARCODE2D", ask(3, null).getString("value"));
        // Detached so that later tests start without the module.
        HardwareInterface_qcom.detachModule();
    }

    private void manDownPrefs() {
        // FALL_ALARM_TIME 5 is the countdown that request 17 reads back. Of the two forward
        // entries, the SMS goes to the phone number.
        app.getSharedPreferences(app.getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putBoolean("LETTORE_FALL_ENABLED", true).putFloat("FALL_FORCE", 3.0f)
                .putInt("FALL_TIME", 2).putInt("FALL_ALARM_TIME", 5)
                .putString("SMS_FORWARD_NUMBERS_LIST", "capo@example.com;+390000000001;").commit();
    }

    /** An impact of about 4 g, then FALL_TIME seconds lying still. */
    private void fall() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager ssm = shadowOf(sm);
        // sqrt(38² + 9.81²) ≈ 39.2 m/s², about 4.0 g against FALL_FORCE 3.0.
        ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{38f, 0f, 9.81f}).build());
        for (int s = 0; s < 5; s++) {
            // 5 readings 500 ms apart on the advanced clock give 2.5 s at rest, past FALL_TIME 2.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0f, 9.81f}).build());
        }
    }

    @Test
    public void manDownCountdownIsReadWith17AndStoppedWith16() throws Exception {
        manDownPrefs();
        start(licence("uomo_a_terra"));
        fall();
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmStatusActivity.class.getName(), alarm.getComponent().getClassName());
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.alarm));

        // The countdown starts at FALL_ALARM_TIME, 5.
        assertEquals(5, ask(17, null).getInt("value"));
        // 2 s of main-looper time take it from 5 to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Bundle left = ask(17, null);
        // Request 17 is answered with code 53.
        assertEquals(53, (int) codes.get(1));
        assertEquals(3, left.getInt("value"));

        client.SendMessage(16, null);
        // 10 s is well past the 5 s countdown; once stopped it reads 0 and no SMS has been sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, ask(17, null).getInt("value"));
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void countdownRunningOutSendsTheAlarmSms() throws Exception {
        manDownPrefs();
        start(licence("uomo_a_terra"));
        fall();
        // 6 s is past the 5 s countdown, so it runs out and the SMS is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertNotNull(sms);
        // The destination is the phone number from SMS_FORWARD_NUMBERS_LIST.
        assertEquals("+390000000001", sms.getDestinationAddress());
        assertTrue(String.join("", sms.getParts()).startsWith("ALLARME UOMO A TERRA"));
    }

    @Test
    public void manDownNeedsItsLicenceModule() throws Exception {
        manDownPrefs();
        // The licence has a module other than uomo_a_terra, so the same fall starts no alarm
        // screen.
        start(licence("Shake"));
        fall();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void contractHistoryIsKept() throws Exception {
        start(licence());
        Bundle c = new Bundle();
        c.putString("ID_CONTRATTO", "C-42");
        c.putString("DESC_INTESTATARIO", "Rossi Mario");
        c.putString("VIA_CIVICO_COMUNE", "Via Roma 1, Milano");
        c.putString("TIPO_UTENZA", "DOMESTICA");
        // Request 18 stores the contract and sends no reply, so the first code received is 20, the
        // answer to 19.
        client.SendMessage(18, c);
        Bundle list = ask(19, null);
        assertEquals(20, (int) codes.get(0));
        // The fields are joined with '|' in the order ID_CONTRATTO, DESC_INTESTATARIO,
        // VIA_CIVICO_COMUNE, TIPO_UTENZA.
        assertEquals("C-42|Rossi Mario|Via Roma 1, Milano|DOMESTICA", list.getStringArrayList("value").get(0));
    }
}
