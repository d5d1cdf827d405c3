/*
 * Writes messages to a TCP server synchronously on the calling thread, over one socket opened on
 * first use. The login header is written only when the current call has just opened the socket:
 * device name, fixed software and hardware lines, then the IMEI. The ByteBuffer overload can
 * append each message to a log file first. On a write failure it closes and forgets the socket, so
 * the next call reconnects and sends the header again.
 */
package it.ies.support.gps.bbox;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Comunicator {
    private static final String TAG = "COMUNICATOR";

    private final String serverName;
    private final Integer port;

    private Socket socket = null;
    private DataOutputStream outputStream = null;
    private DataInputStream inputStream = null;
    /**
     * SetImeiDevice changes these header lines, but they are sent only when a new socket is
     * opened.
     */
    private String device_info = "$DeviceName=im_a_bot\r\n";
    private String imei_info = "$IMEI=123456789012345\r\n";

    public Comunicator(String serverName,Integer port){
        this.serverName=serverName;
        this.port=port;
    }

    public String getServerName() {
        return serverName;
    }

    public Integer getPort() {
        return port;
    }

    /**
     * DataOutputStream.writeBytes sends only the low byte of each char, so text outside Latin-1 is
     * not sent as UTF-8. On a normal return the result is always "done"; failures surface as
     * IOException.
     */
    public String SendAMessage(String s) throws IOException
    {
        // Set only when this call creates the socket, so the header goes out once per connection.
        boolean first_connection = false;
        if (socket == null)
        {
            socket = new Socket(serverName, port);
            first_connection = true;
        }
        if (outputStream == null)
        {
            outputStream = new DataOutputStream(socket.getOutputStream());
        }
        if (inputStream == null)
        {
            inputStream = new DataInputStream(socket.getInputStream());
        }
        if (socket!=null && outputStream!=null)
        {
            String hdr = device_info + "$Software=bbox0\r\n" + "$Hardware=bbox0\r\n" + imei_info;
            if (first_connection)
            {
                outputStream.writeBytes(hdr);
                Log.d(TAG, "SEND HDR: " + hdr);
            }
            outputStream.writeBytes(s);
        }
        return "done";
    }

    public String SendAMessage(ByteBuffer s, File log, boolean save_to_file) throws IOException
    {
        boolean first_connection = false;
        if (socket == null)
        {
            socket = new Socket(serverName, port);
            first_connection = true;
        }
        if (outputStream == null)
        {
            outputStream = new DataOutputStream(socket.getOutputStream());
        }
        if (inputStream == null)
        {
            inputStream = new DataInputStream(socket.getInputStream());
        }
        if (socket != null && outputStream != null)
        {
            String hdr = device_info + "$Software=bbox0\r\n" + "$Hardware=bbox0\r\n" + imei_info;
            if (first_connection)
            {
                outputStream.writeBytes(hdr);
                Log.d(TAG, "SEND HDR: " + hdr);
            }
            Log.d(TAG, "WRITE LOG? " + " " + save_to_file);
            if (save_to_file) {
                try {
                    Log.d(TAG, "WRITE FILE COMMUNICATION");
                    // The timestamp uses the device's default time zone. The file is opened in
                    // append mode and closed after each entry.
                    DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Date date = new Date();
                    BufferedWriter bf = new BufferedWriter(new FileWriter(log, true));
                    if (first_connection) {
                        bf.append(format.format(date) + " -START-\n").append(hdr).append("-STOP-");
                        bf.newLine();
                    }
                    // s.toString() writes the buffer's position, limit and capacity summary, not
                    // its bytes.
                    bf.append(format.format(date) + "\n" + " -START-\n").append(s.toString()).append(" \n" + " -STOP-");
                    bf.newLine();
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ERROR FILE ");

                }
            }
            // Sends the whole backing array. An IOException closes the socket, so the next
            // call opens a new connection.
            try {
                outputStream.write(s.array());
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
                outputStream = null;
                inputStream = null;
                throw e;
            }
        }
        return "done";
    }

    /**
     * Applies only to the header of the next new connection. An open socket has already sent its
     * header and is not affected.
     */
    public void SetImeiDevice(String dev_name,String dev_imei){
        device_info = "$DeviceName=" + dev_name+ "\r\n";
        imei_info = "$IMEI=" + dev_imei + "\r\n";
    }
}
