/* Stand-in for the MediaTek Zebra scanner HIDL message (vendor.mediatek.hardware.zebra.V1_0.TMsg). */
package vendor.mediatek.hardware.zebra.V1_0;

import java.util.ArrayList;

public class TMsg {
    public int uMsgType;
    public int uEventType;
    public int uMsgLenth;
    public ArrayList<Byte> ucBarCodeData = new ArrayList<>();
}
