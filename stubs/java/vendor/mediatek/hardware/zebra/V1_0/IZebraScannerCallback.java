/* Stand-in for the MediaTek Zebra scanner HIDL callback (vendor.mediatek.hardware.zebra.V1_0.IZebraScannerCallback). */
package vendor.mediatek.hardware.zebra.V1_0;

import android.os.RemoteException;

public interface IZebraScannerCallback {
    void onNotify(TMsg msg) throws RemoteException;

    abstract class Stub implements IZebraScannerCallback {
    }
}
