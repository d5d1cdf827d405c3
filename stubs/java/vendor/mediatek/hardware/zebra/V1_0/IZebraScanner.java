/*
 * Stand-in for the MediaTek Zebra scanner HIDL service (vendor.mediatek.hardware.zebra.V1_0.
 * IZebraScanner). getService gives ZebraScannerService: a decode takes the next code a run or
 * test put in standin.ScanWindow and notifies 65536 (symbology in uEventType, the bytes); with
 * none before the timeout (parameter 136, tenths of a second) it notifies 131072, and a stopped
 * decode notifies 262144.
 */
package vendor.mediatek.hardware.zebra.V1_0;

import android.os.RemoteException;

public interface IZebraScanner {
    static IZebraScanner getService(boolean retry) throws RemoteException {
        return ZebraScannerService.INSTANCE;
    }

    int initNative() throws RemoteException;

    void deinitNative() throws RemoteException;

    void setCallback(IZebraScannerCallback callback) throws RemoteException;

    int SDL_API_Open(int cameraId) throws RemoteException;

    void SDL_API_Close() throws RemoteException;

    int SDL_API_SetNumParameter(int num, int value) throws RemoteException;

    int SDL_API_GetNumParameter(int num) throws RemoteException;

    int SDL_API_SetStrParameter(int num, String value) throws RemoteException;

    String SDL_API_GetStrParameter(int num) throws RemoteException;

    String SDL_API_GetStrProperty(int num) throws RemoteException;

    int SDL_API_StartDecode() throws RemoteException;

    int SDL_API_StartHandsfreeDecode(int mode) throws RemoteException;

    void SDL_API_StopDecode() throws RemoteException;
}
