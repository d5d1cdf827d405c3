/*
 * Driver for a handheld that has a UART UHF module and one of three barcode backends, selected by
 * the "BARCODE_LIB" preference. "C71_A11" uses BarcodeDecoder with a decode callback. Otherwise
 * readBarcode uses the synchronous Barcode2D or the callback-based Barcode2DWithSoft, whose
 * results arrive in onScanComplete. initDevice stores the listeners, obtains the singletons and
 * then calls closeAll, so no hardware runs until a read reopens it. Every result path closes the
 * hardware again. The closeContinues flag is shared between closeContinues, closeAll and the
 * readUHF polling loop.
 */
package it.ies.droid.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import it.ies.droid.R;
import it.ies.support.common.Common;

import timber.log.Timber;

public class C71 implements UHFReader, BarcodeReader, HardwareDevice, Barcode2DWithSoft.ScanCallback {

    private static final String TAG = "C71_DRIVER";
    private final Context ctx;
    private UHFReader.OnNewUHFResponse UHFListener;
    private BarcodeReader.OnNewBarcodeResponse barcodeListener;
    private RFIDWithUHFUART mReader;
    private boolean closeContinues = false;
    private SharedPreferences sharedPref;
    Barcode2DWithSoft barcode2DWithSoft = null;
    Barcode2D barcode2D = null;
    BarcodeDecoder barcodeDecoder;
    
    public C71(Context ctx){
        this.ctx = ctx;
        // Multi-process mode, and the preferences are reloaded before reads, so settings written
        // by another process are picked up.
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
    }

    public static boolean isActive(){
        return Common.Is_C71();
    }

    /**
     * Probes the module: init, and only if that fails, setPower(10) because of short-circuit
     * evaluation. The reader is freed only when the probe succeeds, and a ConfigurationException
     * counts as absent.
     */
    public static boolean hasUHF() {
        try {
            RFIDWithUHFUART mReader = RFIDWithUHFUART.getInstance();
            boolean res = mReader.init() || mReader.setPower(10);
            if (res) {
                mReader.free();
            }
            return res;
        }catch (ConfigurationException e){
            return false;
        }
    }

    @Override
    public void initDevice(OnNewBarcodeResponse listener, OnNewUHFResponse UHFListener) {
        Timber.tag(TAG).d("INIT DEVICE");
        try {
            this.barcodeListener = listener;
            this.UHFListener = UHFListener;
            mReader = RFIDWithUHFUART.getInstance();
            boolean res = mReader.init();
            // A failed init is only logged. Setup continues and readUHF calls init again later.
            if (!res) {
                Timber.tag(TAG).d("INIT FALLITO");
            }
            sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
            // "AUTO" is the default when the key is missing. Only the C71_A11 setting creates
            // barcodeDecoder; every other value obtains both the Barcode2D and Barcode2DWithSoft
            // instances.
            if (sharedPref.getString("BARCODE_LIB", "AUTO").equals("C71_A11")){
                initBarCode();
            }else {
                barcode2D = Barcode2D.getInstance();
                barcode2DWithSoft = Barcode2DWithSoft.getInstance();
            }
            // Frees the UHF reader and closes whatever barcode backend was created, leaving all
            // hardware idle until a read. It also sets closeContinues, which readUHF resets.
            closeAll();
        } catch (Exception e) {
            // Any failure is only logged. The listeners are already stored by this point.
            Timber.tag(TAG).d("ERRORE %s", e.getMessage());
        }
    }

    private void setupBarcode() {
        Timber.tag(TAG).d("SETUP BARCODE");
        boolean openRes;
        // The open result is only logged; the parameters are applied either way.
        openRes = barcode2DWithSoft.open(ctx);
        Timber.tag(TAG).d("BARCODE OPEN %s", openRes);
        barcode2DWithSoft.setParameter(324, 1);
        barcode2DWithSoft.setParameter(300, 0);
        barcode2DWithSoft.setParameter(361, 0);
        barcode2DWithSoft.setParameter(6, 1);
        barcode2DWithSoft.setParameter(22, 0);
        barcode2DWithSoft.setParameter(23, 55);
    }

    private void setupBarcodeNew() {
        Timber.tag(TAG).d("SETUP BARCODE");
        boolean openRes;
        openRes = barcode2D.open(ctx);
        Timber.tag(TAG).d("BARCODE OPEN %s", openRes);
    }

    @Override
    public void onScanComplete(int i, int i1, byte[] bytes) {
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        Timber.tag(TAG).d("READING BARCODE RECIVED");
        closeAll();
        if (i1 < 1) {
            Timber.tag(TAG).i("Scan fail");
            this.barcodeListener.onNewMessageReceived(null);
        } else {
            String result = new String(bytes, 0, i1);
            if(sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);
            this.barcodeListener.onNewMessageReceived(result);
        }
    }

    private void OpenBarcode(){
        barcodeDecoder.open(ctx);
    }

    private void initBarCode(){
        barcodeDecoder = BarcodeFactory.getInstance().getBarcodeDecoder();
        // A result code of 1 is treated as success, and anything else is reported as null. The
        // decoder is then stopped and closed, so readBarcode reopens it for each scan.
        barcodeDecoder.setDecodeCallback(barcodeEntity -> {
            if(barcodeEntity.getResultCode() == 1){
                if(sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                    SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);
                this.barcodeListener.onNewMessageReceived(barcodeEntity.getBarcodeData());
            }else{
                this.barcodeListener.onNewMessageReceived(null);
            }
            barcodeDecoder.stopScan();
            barcodeDecoder.close();
        });
    }

    @Override
    public void readBarcode() {
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        String forceStatus = sharedPref.getString("BARCODE_LIB", "AUTO");
        // This path uses the decoder created in initDevice under the same setting.
        if(forceStatus.equals("C71_A11")){
            OpenBarcode();
            Timber.tag(TAG).d("READING BARCODE");
            try {
                barcodeDecoder.startScan();
            } catch (Exception e) {
                Timber.tag(TAG).d("ERRORE RB NEW SCANNER %s", e.getMessage());
            }
        }else {
            Timber.tag(TAG).d("FORCE STATUS %s", forceStatus);
            // "C71" forces the new scanner, and "AUTO" picks it only on Is_C71_1 models. Every
            // other case, including "AUTO" on other models, falls through to the old scanner.
            if ((Common.Is_C71_1() && forceStatus.equals("AUTO")) || forceStatus.equals("C71")) {
                //NEW SCANNER
                try {
                    Timber.tag(TAG).d("NEW SCANNER");
                    if (barcode2D != null) {
                        Timber.tag(TAG).d("READING BARCODE START SCAN");
                        // Opened only when powered off. closeAll closes the scanner after each
                        // read, so this normally runs on every call.
                        if (!barcode2D.isPowerOn()) {
                            Timber.tag(TAG).d("ACCENDO BARCODE");
                            setupBarcodeNew();
                        }
                        // scan() returns the code directly. It is passed to the listener as is,
                        // without the beep used by the other paths.
                        String barcode = barcode2D.scan();
                        Timber.tag(TAG).d("Letto new scanner %s", barcode);
                        this.barcodeListener.onNewMessageReceived(barcode);
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).d("ERRORE RB NEW SCANNER%s", e.getMessage());
                }
            } else {
                //OLD SCANNER
                try {
                    if (barcode2DWithSoft != null) {
                        Timber.tag(TAG).d("READING BARCODE START SCAN");
                        if (!barcode2DWithSoft.isPowerOn()) {
                            Timber.tag(TAG).d("ACCENDO BARCODE");
                            setupBarcode();
                        }
                        // The callback is attached after scan() starts, and the result arrives in
                        // onScanComplete.
                        barcode2DWithSoft.setParameter(586, 2);
                        barcode2DWithSoft.scan();
                        barcode2DWithSoft.setScanCallback(this);
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).d("ERRORE RB %s", e.getMessage());
                }
            }
        }
    }

    public void writeUHF(String newEpc, String password, String filterEpc){
        // The reader is re-initialised because closeAll freed it after the last operation.
        mReader.init();
        Timber.tag(TAG).d("WRITE UHF " + newEpc);

        boolean writeRes;

        // A non-null, non-empty filterEpc selects the overload that also receives filterEpc;
        // otherwise the shorter overload is used.
        if (filterEpc != null && !filterEpc.isEmpty())
            writeRes = mReader.writeData(password, 1, 32, 96, filterEpc, 1, 2, 8, newEpc);
        else
            writeRes = mReader.writeData(password, 1, 2, 8, newEpc);

        Timber.tag(TAG).d("WRITE UHF result %s", writeRes);

        // The write runs synchronously on the caller's thread. Its result is reported before the
        // reader is freed.
        UHFListener.onNewWriteReceived(writeRes);
        closeAll();
    }

    /**
     * A power of -1 means the stored default percentage. silent suppresses only the beep.
     */
    public void readUHF(boolean continuous, int power, boolean silent) {
        closeContinues = false;
        boolean mRes = mReader.init();
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        Timber.tag(TAG).d("MREADER RESULT %s", mRes);
        if (power == -1) power = GetDefaultUHFPower();
        Timber.tag(TAG).d("READING UHF WITH POWER %s", power);
        // Scales the percentage to 0..30 with a floor of 10. Example: 100 gives 30, 50 gives 15,
        // and 20 gives 6, which is raised to 10.
        float p = (float) (power * 30.0 / 100.0);
        Timber.tag(TAG).d("UHF POWER %s", p);
        if (p < 10.0F) p = 10.0F;
        //Prima di avviare il lettore, setta la potenza
        Timber.tag(TAG).d("UHF POWER %s", p);
        boolean result = mReader.setPower(Math.round(p));
        Timber.tag(TAG).d("MREADER POWER RESULT %s", result);
        // If inventory does not start, a toast is posted to the main thread and no polling loop is
        // launched.
        boolean res = mReader.startInventoryTag(0, 0, 0);
        if (!res) {
            Timber.tag(TAG).d("UHF NOT READY");
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(ctx, "Lettore UHF non disponibile - Riavviare l'applicativo", Toast.LENGTH_LONG).show();
            });
            return;
        }
        // readTagFromBuffer returns null when no tag is buffered. Single mode ends on the first
        // tag or after 10 s. Continuous mode sleeps 200 ms per pass until closeContinues is set.
        AsyncTask.execute(() -> {
            long start = System.currentTimeMillis();
            while (true) {
                UHFTAGInfo strUII = mReader.readTagFromBuffer();
                if (strUII != null) {
                    String strEPC = strUII.getEPC();
                    // The RSSI text may use a comma as its decimal separator. For example, "-55,3"
                    // becomes "-55.3" and parses to -55.3.
                    Double strRSSI = Double.parseDouble(strUII.getRssi().replace(",", "."));
                    Timber.tag(TAG).d("TAG LETTO " + strEPC + " " + strRSSI);
                    if (!silent)
                        if (sharedPref.getBoolean("LETTORE_UHF_BEEP_ENABLED", true))
                            SoundManager.PlaySound(this.ctx, SoundManager.SoundType.SUCCESS);
                    UHFListener.onNewMessageReceived(strEPC, strRSSI, continuous);
                    if (!continuous) {
                        closeAll();
                        return;
                    }
                }
                long now = System.currentTimeMillis() - start;
                if (!continuous) {
                    if (now > 10000) {
                        closeAll();
                        Timber.tag(TAG).d("UHF TIMEOUT");
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(ctx, "Nessun tag UHF letto", Toast.LENGTH_LONG).show();
                        });
                        return;
                    }
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
                // Set either by closeContinues() or by closeAll() from another thread.
                if (continuous && closeContinues) {
                    closeAll();
                    return;
                }
            }
        });

    }

    public void closeAll() {
        // The flag is set both before and after releasing, so any running polling loop stops on
        // its next check.
        closeContinues = true;

        // The reader is freed but the field is kept, so later reads call init on the same
        // instance.
        if (mReader != null) {
            mReader.free();
        }

        // Every barcode backend that exists is stopped and closed, whichever one was used.
        if (barcodeDecoder != null){
            barcodeDecoder.stopScan();
            barcodeDecoder.close();
        }
        if (barcode2DWithSoft != null){
            barcode2DWithSoft.stopScan();
            barcode2DWithSoft.close();
        }
        if (barcode2D != null){
            barcode2D.stopScan();
            barcode2D.close();
        }
        closeContinues = true;
        Timber.tag(TAG).d("CLOSE PERIFERICHE");
    }

    public void closeContinues(){
        Timber.tag(TAG).d("CLOSE CONTINUES PERIFERICHE");
        closeContinues = true;
    }

    @Override
    public int GetDefaultUHFPower() {
        // Percentage read by readUHF when it is given -1. Defaults to 100.
        return sharedPref.getInt("UHF_MAX_POWER", 100);
    }

    @Override
    public int GetDefaultLFPower() {
        return sharedPref.getInt("LF_MAX_POWER", 100);
    }
}
