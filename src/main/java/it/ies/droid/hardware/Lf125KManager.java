/*
 * Drives a reader on a serial port. open switches on a power rail and starts a background thread
 * that polls the port. Each frame that starts with 0x02 and carries ten characters from a fixed
 * set is posted to a Handler, with what set to LF and a "data" string. That string is either the
 * ten characters, when Hex is true, or a decimal ID built from six of them. start and pause switch
 * reporting on and off, and close stops the thread, closes the port and turns the power off. The
 * port, stream, thread and handler are static, so every instance shares them.
 */
package it.ies.droid.hardware;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.pda.serialport.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Lf125KManager {

    /**
     * Wraps the string in a Bundle under key "data" and posts it, so the handler given to open or
     * setHandler must be non-null by the time the read thread calls this.
     */
    private void sendMSG(String datas){
        Bundle b = new Bundle();
        b.putString("data", datas);
        Message m = new Message();
        m.what= LF;
        m.setData(b);
        handler.sendMessage(m);

    }
    private static final String TAG = "LF125_MANAGER";
    private static SerialPort mSerialPort = null;
    /********* 串口属性 *************/
    public static int Port = 12;  /* 串口 */
    public static int BaudRate = 9600; /* 波特率 */
    public static int LF = 1004;
    public static boolean Hex = false;
    public static int Power = 0;

    private static Handler handler;
    private static InputStream mInputStream;
    private static ReadThread mReadThread;

    /**
     * bStop keeps the read loop running while true; bStart decides whether the loop reads and
     * reports or only idles.
     */
    private boolean bStop = true;
    private boolean bStart = false;

    public Lf125KManager()
    {

    }

    /**
     * Returns false on SecurityException or IOException.
     */
    public boolean open(Handler handler)  {
        // A freshly opened reader loops but stays paused until start is called.
        bStart = false;
        bStop = true;
        this.handler = handler;
        try {
            mSerialPort = new SerialPort();
            mSerialPort = new SerialPort(Port,BaudRate,0);
            // Power values 0 to 4 choose which power-on calls run; any other value switches
            // nothing on.
            switch(Power) {
                case 0:
                    mSerialPort.power3v3on();
                    mSerialPort.psam_poweron();
                    break;
                case 1:
                    mSerialPort.power_5Von();
                    break;
                case 2:
                    mSerialPort.scaner_poweron();
                    break;
                case 3:
                    mSerialPort.psam_poweron();
                    break;
                case 4:
                    mSerialPort.rfid_poweron();
                    break;
            }

            mInputStream = mSerialPort.getInputStream();
            // The thread starts at once but reports nothing until start sets bStart.
            mReadThread = new ReadThread();
            mReadThread.start();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }
    public void pause() {
        bStart = false;
    }
    public void start()
    {
        // Throws away bytes already waiting, in a single read, so a frame that arrived while
        // paused is not reported once reporting resumes.
        if(mInputStream != null )
        {
            try {
                if (mInputStream.available() > 0)
                    mInputStream.read(new byte[4096+810]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bStart = true;
    }

    public boolean close() {

        // Clearing bStop ends the read loop, and the interrupt cuts short a sleep so the thread
        // checks the flag sooner.
        if (mReadThread!=null) {
            bStart = false;
            bStop =false;
            mReadThread.interrupt();
        }
        try {
            // If closing the stream fails, the method returns false before the port is closed or
            // the power turned off.
            if (mInputStream != null)
                mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if(mSerialPort!=null)
            mSerialPort.close(Port);
        if (mSerialPort != null)
        switch(Power) {
            case 0:
                mSerialPort.power_3v3off();
                mSerialPort.psam_poweroff();
                break;
            case 1:
                mSerialPort.power_5Voff();
                break;
            case 2:
                mSerialPort.scaner_poweroff();
                break;
            case 3:
                mSerialPort.psam_poweroff();
                break;
            case 4:
                mSerialPort.rfid_poweroff();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Each pass of the loop calls read, which sleeps about 10 to 20 ms, then sleeps another 10 ms.
     */
    private class ReadThread extends Thread {



        byte[] buffer;
        byte[] idBytes = new byte[4];
        int available ;
        int size ;
        byte[] respBytes;
        long lStartTime;

        public ReadThread() {
                lStartTime =  System.currentTimeMillis();
        }


        @Override
        public void run() {
            super.run();

            while(bStop) {
                buffer = new byte[128];
                // While paused, lStartTime keeps being refreshed, so the timeout counts from the
                // moment reporting resumes.
                if (!bStart) { //暂停阅读
                    lStartTime =  System.currentTimeMillis();
                    continue;
                }

                if (mInputStream == null) return;

                respBytes = Lf125KManager.read();
                if(respBytes != null){

                        String hexStr = handleData2hex(respBytes);
                        // handleData2hex returns null unless the array has more than ten bytes, so
                        // the && stops checkByte from copying past the end of a shorter array.
                        if(hexStr != null && checkByte(respBytes)) {
                                 if(Hex) {
                                     sendMSG(hexStr);
                                 }else {
                                     sendMSG(handleData(respBytes));
                                 }
                        }

                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Once more than ten seconds have passed since the thread was built or last
                // paused, an empty string is posted. lStartTime is not reset here, so this repeats
                // on every later pass until the reader is paused again.
                if(System.currentTimeMillis() - lStartTime > 10 * 1000) //timer out
                {
                    Log.d(TAG,"LF TIMEOUT");
                    sendMSG("");
                }
            }
        }
    }

    /******************/
    /*操作字符串的方法 */
    /******************/
    private String handleData2hex(byte[] b) {

        // Returns the ten bytes after the leading 0x02 as ASCII text. It returns null for null
        // input, for any other first byte, or for an array of ten bytes or fewer.
        byte[] idBytes = new byte[10];
        if (b == null)
            return null;
        if (b[0] != 0x02)
            return null;
        if(b.length > 10) {

            System.arraycopy(b, 1, idBytes, 0, 10);
            try {
                return new String(idBytes,"ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    // Parses the six hex digits at offset 5 as a decimal number, left-padded with zeros
    private static String  handleData(byte[] b) {

        // Example: bytes 5 to 10 reading "01E240" parse to 123456. Six digits get "0000" in front,
        // giving "0000123456". Results of five to nine digits are padded to ten; shorter or longer
        // ones are returned unchanged.
        byte[] idBytes = new byte[6];
        if (b == null)
            return null;
        if (b[0] != 0x02)
            return null;
        if(b.length > 10) {

            System.arraycopy(b, 5, idBytes, 0, 6);

            String idString = ""+Integer.parseInt( new String(idBytes),16);
            switch(idString.length())
            {
                case 5:idString = "00000" + idString;break;
                case 6:idString = "0000" + idString;break;
                case 7:idString = "000" + idString;break;
                case 8:idString = "00" + idString;break;
                case 9:idString = "0" + idString;break;
                default:break;
            }

            return idString;
        }
        return null;
    }
    private static String  handleData2d(byte[] b) {

        // Extracts the same ten characters, in the same way, as handleData2hex.
        byte[] idBytes = new byte[10];
        if (b == null)
            return null;
        if (b[0] != 0x02)
            return null;
        if(b.length > 10) {

            System.arraycopy(b, 1, idBytes, 0, 10);
            try {
                return new String(idBytes,"ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**********************/
    /* 读取串口数据      */
    /**********************/
    private static byte[] read()
    {
        try {
            // After the first bytes appear it waits 10 ms so more of the frame can arrive, then
            // reads everything available. A read of three bytes or fewer is dropped. With no data,
            // or on an error, it returns null.
            if(mInputStream.available() > 0)
            {
                Thread.sleep(10);
                int available = mInputStream.available();
                byte []tmpBuffer = new byte[available];
                mInputStream.read(tmpBuffer);
                if(available > 3) {
                    return tmpBuffer;
                }
            }
            Thread.sleep(10); //延时等待
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }


    private static boolean checkByte(byte[] data)
    {
            // data must hold at least eleven bytes. The result is true only when each of the ten
            // bytes after the first is one of checks, meaning 0x30 to 0x39 or 0x40 to 0x46.
            byte[] checkBytes = new byte[10];
            System.arraycopy(data, 1, checkBytes, 0, 10);
            byte[] checks = new byte[]{0x30, 0x31, 0x32, 0x33,0x34,0x35,0x36,0x37,0x38,0x39,0x40,0x41,0x42,0x43,0x44,0x45,0x46};
            for(int i=0;i<checkBytes.length;i++)
            {
                 if(containsByte(checkBytes[i],checks) == false) return false;
            }
            return true;
    }

    private static boolean containsByte(byte data,byte[] checks)
    {
        // Linear scan that returns true on the first equal byte.
        for(int i=0;i<checks.length;i++){
            if(data == checks[i])
            {
                return true;
            }
        }
         return false;
    }
}
