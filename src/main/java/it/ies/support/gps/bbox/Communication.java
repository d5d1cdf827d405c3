/*
 * Sends byte buffers to a TCP server on AsyncTask worker threads and reports failed sends by
 * broadcast. The first send or read opens one socket and at once writes a login header. Later
 * sends reuse that socket until a write fails; the failure drops it, so the next send reconnects
 * and resends the header. sendMessage returns a failed buffer, and onPostExecute hands it on the
 * main thread to sendErrorIntent, which queues it when retry is set. The next send(ByteBuffer)
 * flushes that queue ahead of its own message.
 */
package it.ies.support.gps.bbox;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Communication
{
    private static final String TAG = "Communication";
    /**
     * This is only a default: the constructor always replaces it with the parsed port string.
     */
    int server_port = 4012;
    String server_name;
    private ReaderTask rt;
    private Socket mSocket;
    private Context c;
    /**
     * Holds buffers whose send failed. They are added only when retry is true, and
     * send(ByteBuffer) empties the list.
     */
    private List<ByteBuffer> pendingMessages;
    private boolean retry;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private String hdr = "$DeviceName=ANDROID2\r\n";

    /**
     * These lines form the login header of each new connection. change_device_name and change_imei
     * take effect only at the next connection.
     */
    private String device_info = "$DeviceName=demo_device\r\n";
    private String imei_info = "$IMEI=123456789012345\r\n";


    public Communication(Context c, String server_address, String server_port)
    {
        retry = false;
        this.server_name = server_address;
        // Throws NumberFormatException for a non-numeric port.
        this.server_port = Integer.parseInt(server_port);
        this.c = c;
        this.pendingMessages = new ArrayList<ByteBuffer>();
        this.rt = new ReaderTask();
    }

    public Communication(Context c, String server_address, String server_port, boolean retry)
    {
        this(c, server_address, server_port);
        this.retry = retry;
    }

    public Boolean read()
    {
        try
        {
            // An AsyncTask instance runs only once, and rt is created once per Communication. A
            // second read() therefore throws IllegalStateException here and returns false.
            rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ByteBuffer[]{null});
        } catch (Exception e)
        {
            Log.d(TAG, "Read Exception");
            return false;
        }

        return true;
    }

    public Boolean send(ByteBuffer b)
    {
        Log.d(TAG, "send");
        try
        {
            // The queue is copied before clear() so that the flush task keeps its own list. Both
            // tasks use execute(), AsyncTask's serial executor, so the queued buffers are written
            // before b.
            if (retry && pendingMessages.size() > 0)
            {
                List<ByteBuffer> new_list = new ArrayList<ByteBuffer>(pendingMessages);
                new SenderMultipleTask().execute(new_list);
                pendingMessages.clear();
            }
            new SenderTask().execute(new ByteBuffer[]{b});
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "Send Exception");
            return false;
        }
        return true;
    }

    public Boolean send(List<ByteBuffer> messages)
    {
        Log.d(TAG, "sendList");
        try
        {
            new SenderMultipleTask().execute(messages);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "SendList Exception");
            return false;
        }
        return true;
    }


    /**
     * Returns null on success and b on failure. It writes the whole backing array whatever the
     * buffer's position or limit, so unflipped buffers from BBoxPacket go out in full.
     */
    private ByteBuffer sendMessage(ByteBuffer b)
    {
        try
        {
            if (mSocket == null)
            {
                mSocket = new Socket(server_name, server_port);
                // Turning TCP_NODELAY off keeps Nagle's algorithm on, so small writes may be
                // combined.
                mSocket.setTcpNoDelay(false);
                mOutputStream = mSocket.getOutputStream();
                hdr = device_info + "$Software=bbox0\r\n" + "$Hardware=bbox0\r\n" + imei_info;
                Log.d(TAG, "SEND LOGIN MESSAGES: " + hdr);
                mOutputStream.write(hdr.getBytes());
            }

            mOutputStream.write(b.array());
            Log.d(TAG, "Message sent");
        } catch (Exception e)
        {
            Log.d(TAG, "Message not sent");
            e.printStackTrace();
            // Dropping the socket makes the next call open a new connection and send the login
            // header again.
            mSocket = null;
            mOutputStream = null;
            return b;
        }

        return null;
    }

    /**
     * Runs on the reader's thread-pool worker, so it can run alongside a sender task, and both
     * open mSocket if it is null. It reads at most 100 bytes once and only logs the size. It
     * returns true whenever no exception occurs, including when the read returns -1 at end of
     * stream.
     */
    public boolean waitMessage()
    {
        byte[] buf = new byte[100];
        Log.d(TAG, "begin receive");
        try
        {
            if (mSocket == null)
            {
                mSocket = new Socket(server_name, server_port);
                mSocket.setTcpNoDelay(false);
                mOutputStream = mSocket.getOutputStream();
                hdr = device_info + "$Software=bbox0\r\n" + "$Hardware=bbox0\r\n" + imei_info;
                Log.d(TAG, "SEND LOGIN MESSAGES: " + hdr);
                mOutputStream.write(hdr.getBytes());
            }
            if (mInputStream == null)
            {
                mInputStream = mSocket.getInputStream();
            }
            Log.d(TAG, "BUF B: " + Arrays.toString(buf) + ";");
            int size = mInputStream.read(buf,0,100);
            Log.d(TAG, "BUF A: " + Arrays.toString(buf) + "; " + size);
        } catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
            mSocket = null;
            mInputStream = null;
            return false;
        }

        return true;
    }

    public void change_device_name(String new_name)
    {
        device_info = "$DeviceName=" + new_name + "\r\n";
    }

    public void change_imei(String new_imei)
    {
        imei_info = "$IMEI=" + new_imei + "\r\n";
    }

    public void stop_read()
    {
        this.rt.cancel(true);
    }

    public void sendReceivedMessageIntent(String message)
    {
    }

    /**
     * Without retry, the buffer is dropped and pending stays 0. The broadcast always goes out,
     * carrying the failure text and the queue size.
     */
    private void sendErrorIntent(String action_string, ByteBuffer error_buffer)
    {
        if (retry)
        {
            this.pendingMessages.add(error_buffer);
            Log.d(TAG, "new size: "+pendingMessages.size());
        }

        Intent i = new Intent();
        i.setAction("ERROR SEND");
        i.putExtra("message", action_string);
        i.putExtra("pending", pendingMessages.size());
        c.sendBroadcast(i);
    }

    private class ReaderTask extends AsyncTask<ByteBuffer, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(ByteBuffer... params)
        {
            return waitMessage();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            Log.d(TAG, "reader post execute:"+result);
            sendReceivedMessageIntent("");
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
    }

    private class SenderMultipleTask extends AsyncTask<List<ByteBuffer>, Integer, List<ByteBuffer>>
    {

        @Override
        protected List<ByteBuffer> doInBackground(List<ByteBuffer>... params)
        {
            List<ByteBuffer> res = new ArrayList<ByteBuffer>();
            // Sends each buffer in order on one worker thread. res holds null for each success and
            // the buffer itself for each failure, in matching positions.
            for (ByteBuffer b : params[0])
            {
                res.add(sendMessage(b));
            }
            return res;
        }

        @Override
        protected void onPostExecute(List<ByteBuffer> res)
        {
            Log.d(TAG, "post execute:res");
            // Each failed buffer raises its own broadcast and, when retry is set, goes back on the
            // queue.
            for (ByteBuffer b : res)
            {
                if (b != null)
                {
                    Log.d(TAG, "multiple sent error");
                    Communication.this.sendErrorIntent("multiple sent failed", b);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
    }

    private class SenderTask extends AsyncTask<ByteBuffer, Integer, ByteBuffer>
    {

        @Override
        protected ByteBuffer doInBackground(ByteBuffer... params)
        {
            return sendMessage(params[0]);
        }

        @Override
        protected void onPostExecute(ByteBuffer res)
        {
            Log.d(TAG, "post execute:"+res);
            if (res != null)
            {
                Log.d(TAG, "single sent error");
                Communication.this.sendErrorIntent("single sent failed", res);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
    }

}
