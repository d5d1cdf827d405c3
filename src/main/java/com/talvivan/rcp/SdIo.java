/*
 * Implements ReaderIo by forwarding to a single SdTransceiver. Sends and listener registration go
 * straight to it. open() finds the SD path and starts the transceiver, and the static opened flag
 * rejects a second open until close() clears it. Both the transceiver and the flag are static, so
 * they are shared by every SdIo instance.
 */
package com.talvivan.rcp;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;
import com.talvivan.sd.PhoneInfo;
import com.talvivan.sd.SdTransceiver;

public class SdIo extends ReaderIo
{
    /**
     * Static, so every SdIo instance talks through the same transceiver.
     */
    static SdTransceiver mSd = new SdTransceiver();

    @Override
    public void TransmitData(byte[] bytes, int i) throws RcpException
    {
        mSd.Send(bytes, i);
    }

    @Override
    public void setOnBytesAvailableListener(OnBytesAvailableListener listener)
    {
        mSd.registerBytesAvailableListener(listener);
    }

    /**
     * Shared open state; it is set only after onStartRFID succeeds, so a failed open leaves the
     * flag false and can be retried.
     */
    private static boolean opened = false;

    @Override
    public void open() throws RcpException
    {
        // A second open without an intervening close throws instead of restarting the transceiver.
        if(opened)
        {
            throw new RcpException("fail: already opened", (byte) -14);
        }
        PhoneInfo pi = new PhoneInfo();
        String SdPath = pi.getuSDPath();
        // A null path fails before the transceiver is touched; the two failures differ only in
        // their message.
        if(SdPath == null)
        {
            throw new RcpException("Fail: No SD card(2). Reboot your phone.", (byte) -14);
        }
        boolean ret = mSd.onStartRFID(SdPath);
        if(ret == false)
        {
            throw new RcpException("Fail: No SD card(1). Reboot your phone.", (byte) -14);
        } else
        {
            opened = true;
        }
    }

    @Override
    public void close() throws RcpException
    {
        // The flag is cleared regardless of whether anything was open, so close() can be called
        // more than once.
        mSd.onStop();
        opened = false;
    }

    public void setFilter(boolean enable)
    {

    }

    public void setThreshold(int threshold)
    {

    }

    public void startCaptureWave(String filename)
    {

    }

    public void stopCaptureWave()
    {

    }
}
