/*
 * Wraps a native library through JNI: each public method forwards its arguments unchanged to one
 * private native method and returns that method's int result without checking it. The static block
 * loads the library when the class is first initialized, so a missing library fails then, as an
 * UnsatisfiedLinkError, before any method can run. The byte MODE_ constants have the same byte
 * type that SetControl and GetControl take as Mode.
 */
package com.elbevel.jni;

public class sdcp {

    public static final byte RET_SUCCESS  = 0;
    public static final byte RET_ERROR	  = -1;
    public static final int	 MAX_BUF	  = 512;
    public static final byte MODE_BAUD	  = 1;
    public static final byte MODE_WAIT_TIME   = 2;
    public static final byte MODE_PWR	  = 3;
    public static final byte MODE_AMP	  = 4;
    public static final byte MODE_SLEEP	  = 5;
    public static final byte MODE_GPIO1  = 6;
    public static final byte MODE_GPIO2  = 7;

    public static final byte DEVICE_BAUD_19200  = 1;
    public static final byte DEVICE_BAUD_115200 = 2;

    public sdcp() {
    }

    static {
        // Runs once, on class initialization; System.loadLibrary maps this name to the platform's
        // own library file name.
        System.loadLibrary("SDCP_20130702");
    }
    // Load Shared library.

    private native int messageDisable();
    private native int messageEnable();
    private native int messageState();

    private native int getVersion();
    private native int getBaudrate();
    private native int getWaitTime();
    private native int getPwr();
    private native int getAmp();
    private native int getSleepMode();
    private native int getGpio_1();
    private native int getGpio_2();

    private native int uSDOpen(String Device);
    private native int uSDClose();
    private native int uSDSetControl(byte Mode, int Param);
    private native int uSDGetControl(byte Mode);
    private native int uSDWrite(byte[] Srcbuf, int Size);
    private native int uSDRead(byte[] Dstbuf);

    public int DebugEnable(boolean enable) {
        if(enable == true) {
            return messageEnable();
        }
        else {
            return messageDisable();
        }
    }

    public int Open(String DeviceName) {
        return uSDOpen(DeviceName);
    }

    public int Close() {
        return uSDClose();
    }

    public int SetControl(byte Mode,int Param) {
        return uSDSetControl(Mode,Param);
    }


    public int GetControl(byte Mode){
        return uSDGetControl(Mode);
    }

    public int Write(byte[] Srcbuf,int Size) {
        return uSDWrite(Srcbuf,Size);
    }

    /**
     * No size is passed here, unlike Write, so the native side receives only the array reference;
     * its int result is returned unchanged.
     */
    public int Read(byte[] Dstbuf) {
        return uSDRead(Dstbuf);
    }
}
