/*
 * Opens a TCP connection to an NTRIP caster on a background thread, sends an HTTP/1.0 GET for the
 * mountpoint with Basic authentication, and accepts the caster only when its reply starts with
 * "ICY 200 OK". In normal mode each received block is then written to the GPS device through
 * UsbGps, and the last GGA sentence is sent back to the caster from time to time. In test mode the
 * connection closes right after the check. The socket and stream fields are shared by the worker
 * thread, SendDataToNetwork and closeNTRIP, and after a timeout, error or end of stream the worker
 * retries after a 15 second delay unless stopNTRIP was set first.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import it.ies.support.components.IesToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import timber.log.Timber;

public class NTRIPClient implements Runnable {
    /**
     * Static, so every constructor call overwrites the driver held for all instances.
     */
    private static UsbGps driver;
    String TAG = "NTRIP";
    private Context context;
    String nServer;
    int nPort;
    String nMountpoint;
    String nUsername;
    String nPassword;
    Socket nsocket = null;
    InputStream nis = null;
    OutputStream nos = null;
    private boolean ntripEnabled = false;
    /**
     * Read before a worker starts, on each pass of the read loop and before the final reconnect.
     */
    private boolean stopNTRIP = false;
    public NTRIPClient(Context ctx, String nServer, int nPort, String nMountpoint, String nUsername, String nPassword, UsbGps drv) {
        driver = drv;
        this.context = ctx;
        this.nServer = nServer;
        this.nPort = nPort;
        this.nMountpoint = nMountpoint;
        this.nUsername = nUsername;
        this.nPassword = nPassword;
        Timber.tag("NTRIP").d("Init");
    }

    @Override
    public void run() {
        // Clears a previous stop request; otherwise connectToNtrip would return at once.
        stopNTRIP = false;
        connectToNtrip(false, false);
    }
    /**
     * Single attempt whose outcome is shown by toast; onlyTest suppresses every reconnect.
     */
    public void testNtrip(){
        connectToNtrip(true, false);
    }
    /**
     * Returns immediately and does the network work on a new thread; delay is true only on the
     * reconnect paths.
     */
    public void connectToNtrip(boolean onlyTest, boolean delay){
        ntripEnabled = false;
        // The username is required here, so the Authorization header below is always added.
        if (this.nServer.length() == 0 || this.nMountpoint.length() == 0 || this.nUsername.length() == 0 || this.nPassword.length() == 0 ) {
            showToastr("NTRIP: verificare le impostazioni di connessione");
            return;
        }
        // A non-null socket means a worker already owns a connection, so no second thread is
        // started.
        if(nsocket!=null)return;
        if(stopNTRIP)return;
        Thread n2t = new Thread(() -> {
            if(delay){
                // ritardo il tentativo di ripristinare la connessione
                try {
                    Thread.sleep(15 * 1000L);
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
            try {
                InetSocketAddress address = new InetSocketAddress(this.nServer, this.nPort);
                nsocket = new Socket();
                // A connect timeout of 10 s raises SocketTimeoutException, handled by the timeout
                // branch.
                nsocket.connect(address, 10000);
                if(nsocket.isConnected()) {
                    // If the caster sends nothing for 20 s, read throws SocketTimeoutException and
                    // the client reconnects.
                    nsocket.setSoTimeout(20000);
                    nis = nsocket.getInputStream();
                    nos = nsocket.getOutputStream();
                    ntripEnabled = true;
                    String req = "GET /" + this.nMountpoint + " HTTP/1.0\r\n";
                    req += "User-Agent: NTRIP IES/georef\r\n";
                    req += "Accept: */*\r\n";
                    req += "Connection: close\r\n";
                    // la codifica Base64 (CRLF) termina gia' con "\r\n"
                    if (this.nUsername.length() > 0)
                        req += "Authorization: Basic " + ToBase64(nUsername + ":" + nPassword);
                    // The empty line ends the header block: "...Authorization: Basic
                    // xxxx\r\n\r\n".
                    req += "\r\n";
                    // inoltra la richiesta all' NTRIP caster
                    nos.write(req.getBytes());
                    // intercetta la risposta di ritorno dell' NTRIP caster
                    byte [] buffer = new byte[4096];
                    // One read of up to 4096 bytes must hold the caster's status line; on -1 the
                    // check is skipped and the loop below never runs.
                    int read = nis.read(buffer, 0, buffer.length);
                    if(read!=-1) {
                        if (!ParseNetworkDataStream(buffer)) {
                            Timber.tag(TAG).i("Wrong init data: " + new String(buffer));
                            showToastr("NTRIP: connessione fallita");
                            closeNTRIP();
                            return;
                        }
                    }
                    showToastr("NTRIP: connessione OK");
                    // ciclica alla ricezione dati da inoltrare al modulo GPS
                    if(!onlyTest){
                        int cnt2=0;
                        // The position is reported once right after the handshake.
                        SendDataToNetwork(UsbGps.getLastGGA()+"\r\n");
                        while (read!=-1 && !stopNTRIP) {
                            read = nis.read(buffer, 0, buffer.length);
                            // The byte count actually read is passed along with the buffer.
                            UsbGps.writeToDevice(buffer, read);
                            // cnt2 runs 0..15 and resets at 16, so GGA goes out on blocks 1, 17,
                            // 33 and so on.
                            if(cnt2==0)
                                SendDataToNetwork(UsbGps.getLastGGA()+"\r\n"); // notifica la posizione
                            cnt2++;
                            if(cnt2>15)
                                cnt2=0;
                        }
                    }else{
                        closeNTRIP();
                        return;
                    }
                } //IF isconnected
                // Reached when the loop ends through end of stream or a stop request.
                showToastr("NTRIP: Servizio terminato");
            }catch (SocketTimeoutException ex){
                showToastr("NTRIP: Servizio terminato, timeout");
                try {
                    closeNTRIP();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!onlyTest)
                    connectToNtrip(false, true);
                return;
            }
            catch (Exception ex){
                showToastr("NTRIP: Servizio terminato, error");
                ex.printStackTrace();
                try {
                    closeNTRIP();
                } catch (IOException e) {
                    ex.printStackTrace();
                }
                if(!onlyTest)
                    connectToNtrip(false, true);
                return;
            }
            try {
                closeNTRIP();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reconnects only when the loop ended at end of stream, not on a stop request.
            if(!stopNTRIP)
                connectToNtrip(false, true);
        });
        // start connect
        n2t.start();
    }

    private String ToBase64(String in) {
        // The CRLF flag makes the encoded text end with "\r\n", which terminates the header line.
        return Base64.encodeToString(in.getBytes(),Base64.CRLF);
    }
    /**
     * The context must be an Activity, and the toast is posted to the UI thread because callers
     * run on the worker.
     */
    private void showToastr(String texto){
        ((Activity)context).runOnUiThread(() -> {
            IesToast.ShowIesToast(context, texto, Toast.LENGTH_SHORT).show();
        });
    }
    /**
     * Writes only while the socket is open and connected; exceptions are swallowed, so callers get
     * no failure signal.
     */
    public void SendDataToNetwork(String cmd) {
        try {
            if(nsocket!=null)
                if (nsocket.isConnected() && !nsocket.isClosed())
                    nos.write(cmd.getBytes());
        } catch (Exception e) {
        }
    }
    /**
     * Only the "ICY 200 OK" prefix returns true; the 401 and SOURCETABLE cases give the same false
     * as the fall-through.
     */
    private boolean ParseNetworkDataStream(byte[] recv_buffer) {
        String socket_data = new String(recv_buffer);
        if (socket_data.startsWith("ICY 200 OK"))
            return true;
        if (socket_data.indexOf("401 Unauthorized") > 1)
            return false;
        if (socket_data.startsWith("SOURCETABLE 200 OK"))
            return false;
        return false;
    }
    /**
     * Nulling nsocket releases the guard in connectToNtrip so a new connection can start.
     */
    private void closeNTRIP() throws IOException {
        if(nis!=null)
            nis.close();
        if(nos!=null)
            nos.close();
        if(nsocket!=null) {
            nsocket.close();
            nsocket = null;
        }
        ntripEnabled = false;
        Timber.tag(TAG).d("conenction closed");
    }
    /**
     * Only sets the flag; a worker blocked in read notices it after data arrives or the 20 s
     * timeout.
     */
    public void stopNTRIP( ) {
        stopNTRIP = true;
    }
}
