/*
 * Drives three readers on one handheld model. Barcode scans are requested through broadcast
 * intents to a system scan service, and the result comes back to a dynamically registered
 * receiver. UHF tags are polled from the singleton UhfReader on a background thread. LF tags
 * arrive as Handler messages from Lf125KManager. initDevice must run before any read, because
 * every result path calls the stored listeners. The manager and lf125KManager fields are shared
 * between the main and polling threads and are released by the synchronized closeAll. The
 * closeContinues flag ends a continuous UHF loop.
 */
package it.ies.droid.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;

import it.ies.droid.R;
import it.ies.support.utils.InfoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;

public class C5000 implements UHFReader, BarcodeReader, HardwareDevice{

    private static final String TAG = "C5000_DRIVER";

    private int port = 3;
    private int baudrate = 9600;
    private int flags = 0;
    /**
     * Set by closeContinues() and read by the readUHF polling loop. readUHF resets it before
     * starting, so an old stop request cannot end a new loop.
     */
    private boolean closeContinues = false;

    //Costanti per l'utilizzo del lettore di codici a barre
    public static final String ACTION_SCAN = "com.rfid.SCAN_CMD";
    /**
     * Of these actions, the class sends SCAN_INIT, SET_SCAN_MODE, SCAN and CLOSE_SCAN. Results
     * arrive on the "android.rfid.INPUT" action registered in setBarcodeReceiver.
     */
    public static final String ACTION_SCAN_INIT = "com.rfid.SCAN_INIT";
    public static final String ACTION_SCAN_SET_TIMEOUT = "com.rfid.SCAN_SET_TIMEOUT";
    public static final String ACTION_SET_SCAN_MODE = "com.rfid.SET_SCAN_MODE";
    public static final String ACTION_SCAN_CONFIG = "com.rfid.SCAN_CONFIG";
    public static final String ACTION_SCAN_KEY = "com.rfid.SCAN_KEY";
    public static final String ACTION_KILL_SCAN = "com.rfid.KILL_SCAN";
    public static final String ACTION_CLOSE_SCAN = "com.rfid.CLOSE_SCAN";

    public static final String SCAN_RESULT = "com.rfid.SCAN";
    private final Context ctx;
    private BarcodeReader.OnNewBarcodeResponse barcodeListener;
    private UHFReader.OnNewUHFResponse UHFListener;
    private Timer mtimer;
    /**
     * Handles exactly one scan per registration. It reloads preferences in multi-process mode so a
     * beep setting changed elsewhere is seen. It reports the code, or null when the data is empty.
     * It then resets the mode and calls closeBarcode, which unregisters it again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
            android.util.Log.d(TAG, "DATA RECIVED");
            String barcodeStr = intent.getStringExtra("data");
            if(!barcodeStr.equals("")){
                android.util.Log.d(TAG, barcodeStr);
                if(sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                    SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);
                barcodeListener.onNewMessageReceived(barcodeStr);
            }else{
                barcodeListener.onNewMessageReceived(null);
            }
            // The service is left in mode 1 and closed after each result. The next readBarcode
            // call initialises it and registers the receiver afresh.
            setBarcodeMode(1);
            closeBarcode();
        }
    };

    private InputStream is;
    private OutputStream os;
    private SerialPort mSerialPort;
    Lf125KManager lf125KManager;
    private SharedPreferences sharedPref;
    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * C5000. An LF message carries the tag under "data". closeAll then releases both readers, so
     * each readLF yields at most one reported tag.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Lf125KManager.LF) {
                String data = msg.getData().getString("data");
                android.util.Log.d(TAG, "EPC READ "+data);
                UHFListener.onNewLfMessageRecevied(data);
                closeAll();
            }
        }
    };
    UhfReader manager;

    public static boolean isActive(){
        // Exact comparison after lowercasing, so only case differences are tolerated.
        return InfoUtils.getDescription().toLowerCase().equals("alps ax6737_65_n");
    }

    //Costruttore
    public C5000(Context ctx) {
        this.ctx = ctx;
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    //Inizializzazione del dispositivo
    @Override
    public void initDevice(OnNewBarcodeResponse listener, OnNewUHFResponse UHFListener) {
        android.util.Log.d(TAG, "INIT C5000");
        // Listeners are stored without checks. Every receiver, handler and polling path calls them
        // directly.
        this.barcodeListener = listener;
        this.UHFListener = UHFListener;
    }

    //Inizializzazione del lettore uhf
    private void initUhf(){
        Log.d(TAG, "UHF INIT");
        manager = UhfReader.getInstance();
        // Maps the stored percentage linearly onto 16..23. Example: 100 gives 23. 50 gives 16 +
        // 3.5 = 19.5, which Math.round turns into 20. 0 gives 16.
        float power = (float) ((16 + 7.0*GetDefaultUHFPower()/100.0));
        manager.setOutputPower(Math.round(power));
        manager.setWorkArea(3);
    }

    private void initLF(){
        Log.d(TAG, "LF INIT");
        lf125KManager = new Lf125KManager();
        // LF results are delivered asynchronously to mHandler, not returned here.
        lf125KManager.open(mHandler);
    }

    //Inizializzazione del BroadCastReceiver per il barcode
    private void setBarcodeReceiver() {
        android.util.Log.d(TAG, "START C5000 BARCODE RECEIVER");
        IntentFilter intentFilter = new IntentFilter("android.rfid.INPUT");
        //receive scan result
        if(android.os.Build.VERSION.SDK_INT >= 33){
            ctx.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        }else{
            ctx.registerReceiver(receiver,intentFilter);
        }
    }

    //Inizializzazione barcode modalità lettura 1 colpo / OFF
    private void setBarcodeMode(int mode) {
        android.util.Log.d(TAG, "SET C5000 BARCODE MODE");
        Intent intent = new Intent();
        intent.setAction(ACTION_SET_SCAN_MODE);
        intent.putExtra("mode", mode);
        ctx.sendBroadcast(intent);
    }

    //Lettura del barcode
    @Override
    public void readBarcode() {
        android.util.Log.d(TAG, "READ C5000");

        //Inizializzazione componenti
        initBarcode();
        setBarcodeReceiver();
        setBarcodeMode(1);

        //Avvio lettura
        Intent intent = new Intent();
        //send Action to start SCAN, the receiver will get the result
        intent.setAction(ACTION_SCAN);
        ctx.sendBroadcast(intent);

    }

    //Inizializzazione del barcode
    private void initBarcode() {
        //Send scan init action
        Intent intent = new Intent();
        intent.setAction(ACTION_SCAN_INIT);
        ctx.sendBroadcast(intent);
        setBarcodeMode(1);
    }

    //Kill del BroadCastReceiver
    private void closeBarcode(){
        android.util.Log.d(TAG, "CLOSE C5000 BARCODE RECEIVER");
        Intent intent = new Intent();
        intent.setAction(ACTION_CLOSE_SCAN);
        ctx.sendBroadcast(intent);
        // Pairs with the single registration made in readBarcode. Calling this twice without a
        // read in between would unregister a receiver that is not registered.
        ctx.unregisterReceiver(receiver);
    }

    public void readLF(){
        android.util.Log.d(TAG, "START LF READING");
        // A fresh manager is created for every read. The previous one was closed and nulled by
        // closeAll from the handler.
        initLF();
        lf125KManager.start();
    }

    public void readUHF(boolean continuous) {
        // Reloaded so the polling loop sees the current beep setting.
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        android.util.Log.d(TAG, "START UHF READING");
        closeContinues = false;
        initUhf();
        // Each pass takes a local copy of manager and exits once closeAll has nulled it. In single
        // mode, the first non-null tag is reported and the reader is closed; after 10 s without a
        // tag, a toast is shown and the reader is closed. In continuous mode, each pass sleeps 200
        // ms and stops when closeContinues is set.
        AsyncTask.execute(() -> {
            long start = System.currentTimeMillis();
            while(true){
                // The local copy keeps the null check and the inventory call on the same reference
                // even if closeAll nulls the field meanwhile.
                UhfReader reader = manager;
                if(reader == null){
                    return;
                }
                List<TagModel> tagList = reader.inventoryRealTime();
                if(tagList != null && !tagList.isEmpty()){
                        Log.d(TAG, "UHF READING LIST: "+tagList);
                        for (TagModel tag: tagList) {
                            Log.d(TAG, "READING TAG "+tag);
                            if(tag!=null){
                                // Converts the full EPC byte array to a hex string for the
                                // listener.
                                String strEPC = Tools.Bytes2HexString(tag.getmEpcBytes(), tag.getmEpcBytes().length);
                                Log.d(TAG, "READING TAG STRING "+strEPC);
                                if(sharedPref.getBoolean("LETTORE_UHF_BEEP_ENABLED", true))
                                        SoundManager.PlaySound(this.ctx, SoundManager.SoundType.SUCCESS);
                                // The continuous flag is passed on so the listener can tell a
                                // single read from a stream.
                                UHFListener.onNewMessageReceived(strEPC, (double) tag.getmRssi(), continuous);
                                if(!continuous){
                                    closeAll();
                                    return;
                                }
                            }
                        }
                    }
                    long now = System.currentTimeMillis() - start;
                    if(!continuous){
                        // Single mode does not sleep, so inventory is retried back to back until
                        // 10 000 ms have passed.
                        if(now>10000){
                            Log.d(TAG, "UHF TIMEOUT");
                            // The loop runs off the main thread, so the toast has to be posted to
                            // the main looper.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(ctx, "Nessun tag UHF letto", Toast.LENGTH_LONG).show();
                            });
                            closeAll();
                            return;
                        }
                    }else{
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) { }
                    }
                    if(continuous && closeContinues){
                        closeAll();
                        return;
                    }
            }
        });
    }

    public void closeContinues() {
        closeContinues = true;
    }

    /**
     * Synchronized because it is reached from both the handler thread and the polling thread.
     * Nulling the fields makes a second call do nothing and also stops the polling loop.
     */
    private synchronized void closeAll(){
        if(manager!=null){
            this.manager.close();
            this.manager = null;
        }
        if(lf125KManager!=null){
            lf125KManager.close();
            lf125KManager = null;
        }
    }

    @Override
    public int GetDefaultUHFPower() {
        // Percentage consumed by initUhf. Defaults to 100 when unset.
        return sharedPref.getInt("UHF_MAX_POWER", 100);
    }

    @Override
    public int GetDefaultLFPower() {
        return sharedPref.getInt("LF_MAX_POWER", 100);
    }
}
