/*
 * Owns one UART connection through HardwareInterface_qcom and turns its received bytes into parsed
 * frames. open gets a descriptor and starts a ReadThread that polls uartReceive, waiting 50 ms
 * after a null result and otherwise passing each chunk to the shared parser. Callers take the
 * decoded frames through getParser(). send writes raw bytes only while the descriptor is valid,
 * and close releases it and signals the thread to stop.
 */
package com.rscja.team.qcom.protocol;

import android.os.SystemClock;

import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;
import com.rscja.team.qcom.util.LogUtil;
import com.rscja.utility.StringUtility;

public class UhfUartLink {
    private String logTag = "UhfUartUtils";
    private int uartFd = -1;
    private String device;
    private int baudRate;
    private ReadThread readThread=null;
    private HardwareInterface_qcom hardware=HardwareInterface_qcom.getInstance();
    private UhfProtocolParser parser = new UhfProtocolParser();
    /**
     * Running count of received bytes, used only for logging; open resets it to 0.
     */
    int  recvLen=0;

    public UhfUartLink(String device, int baudrate){
        this.device=device;
        this.baudRate=baudrate;
    }

    /**
     * Does not wait for the reader to finish: it signals the thread and sleeps 50 ms, the same
     * length as the reader's idle pause.
     */
    public synchronized boolean close() {
        LogUtil.log(logTag, "open uart_fd=" + uartFd);
        if (uartFd >= 0)
            hardware.uartClose(uartFd);
        uartFd = -1;
        if(readThread!=null)
        {
            readThread.requestStop();
            readThread=null;
        }
        SystemClock.sleep(50);
        return true;
    }
    public UhfProtocolParser getParser()
    {
        return parser;
    }
    public boolean isOpen(){
        synchronized (this){
            return uartFd>=0;
        }
    }
    public synchronized boolean open() {
        recvLen=0;
        uartFd = hardware.uartOpen(device,baudRate);
        if(uartFd<0){
            return false;
        }
        // A reader thread that close has not cleared is kept rather than started twice.
        if(null==readThread)
        {
            readThread=new ReadThread();
            readThread.start();
        }
        return true;
    }
    public synchronized boolean send(byte[] data) {
        if (uartFd >= 0) {
            LogUtil.log(logTag, "sendData uart_fd=" + uartFd);
            return hardware.uartSend(uartFd, data);
        }
        return false;
    }
    class ReadThread extends Thread {
        /**
         * volatile, so a stop request set from close is seen by the loop, which tests it before
         * each receive.
         */
        private volatile boolean stopRequested = false;
        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            byte[] readBuffer = null;
            while (!stopRequested) {
                readBuffer = hardware.uartReceive(uartFd);
                if (readBuffer == null) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    recvLen+= readBuffer.length;
                    LogUtil.log(logTag, "接收到数据="+recvLen+"      " + StringUtility.bytesHexString(readBuffer));
                    parser.parseData(readBuffer);
                }
            }
        }
    }
}
