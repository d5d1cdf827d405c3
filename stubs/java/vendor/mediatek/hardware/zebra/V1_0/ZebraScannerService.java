/* The stand-in service behind IZebraScanner.getService (see IZebraScanner). */
package vendor.mediatek.hardware.zebra.V1_0;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import standin.ScanWindow;

class ZebraScannerService implements IZebraScanner {
    static final ZebraScannerService INSTANCE = new ZebraScannerService();

    private final Map<Integer, Integer> numParams = new HashMap<>();
    private final Map<Integer, String> strParams = new HashMap<>();
    private IZebraScannerCallback callback;
    private ScanWindow.Scan scan;
    private volatile boolean handsFree;
    private boolean open;

    @Override public int initNative() { return 0; }
    @Override public void deinitNative() { }
    @Override public void setCallback(IZebraScannerCallback callback) { this.callback = callback; }

    @Override
    public synchronized int SDL_API_Open(int cameraId) {
        open = true;
        return cameraId;
    }

    @Override
    public synchronized void SDL_API_Close() {
        SDL_API_StopDecode();
        open = false;
    }

    @Override public synchronized int SDL_API_SetNumParameter(int num, int value) { numParams.put(num, value); return 0; }
    @Override public synchronized int SDL_API_GetNumParameter(int num) { Integer v = numParams.get(num); return v == null ? -1 : v; }
    @Override public synchronized int SDL_API_SetStrParameter(int num, String value) { strParams.put(num, value); return 0; }
    @Override public synchronized String SDL_API_GetStrParameter(int num) { return strParams.get(num); }
    @Override public String SDL_API_GetStrProperty(int num) { return num == 1 ? "SE4710" : ""; }

    @Override
    public synchronized int SDL_API_StartDecode() {
        if (!open) return -1;
        if (scan != null) scan.cancel();
        int timeout = numParams.containsKey(136) ? numParams.get(136) : 100;
        scan = new ScanWindow.Scan(timeout * 100L, (code, cancelled, ms) -> {
            TMsg msg = new TMsg();
            if (code != null) {
                msg.uMsgType = 65536;
                msg.uEventType = code.symbology;
                msg.uMsgLenth = code.data.length;
                for (byte b : code.data) msg.ucBarCodeData.add(b);
            } else {
                msg.uMsgType = cancelled ? 262144 : 131072;
            }
            notify(msg);
            if (code != null && handsFree) SDL_API_StartDecode();
        });
        return 0;
    }

    @Override
    public int SDL_API_StartHandsfreeDecode(int mode) {
        handsFree = true;
        return SDL_API_StartDecode();
    }

    @Override
    public synchronized void SDL_API_StopDecode() {
        handsFree = false;
        if (scan != null) scan.cancel();
        scan = null;
    }

    private void notify(TMsg msg) {
        IZebraScannerCallback cb = callback;
        try {
            if (cb != null) cb.onNotify(msg);
        } catch (RemoteException e) {
            // a dead client gets nothing
        }
    }
}
