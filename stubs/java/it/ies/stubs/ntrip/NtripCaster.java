/*
 * Stand-in for an NTRIP caster (the RTK correction server that it.ies.mdbdroid.services.NTRIPClient connects to
 * with the GPS settings' address, port, mount point and credentials), which cannot be had. A small TCP server on
 * loopback speaking NTRIP v1: "GET /<mount>" with "Authorization: Basic base64(user:password)" is answered
 * "ICY 200 OK" and then given the correction bytes of this caster over and over, 512 bytes every 20 ms;
 * a wrong mount point gets the source table ("SOURCETABLE 200 OK"), wrong credentials "401 Unauthorized".
 * The NMEA lines a client sends (its GGA position) are kept in receivedLines().
 * Run: java it.ies.stubs.ntrip.NtripCaster <mount> <user> <password> <corrections file> [port=2101]
 */
package it.ies.stubs.ntrip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NtripCaster {
    private final String mount;
    private final String expectedAuth;
    private final byte[] corrections;
    private final ServerSocket server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public NtripCaster(String mount, String user, String password, byte[] corrections, int port) throws IOException {
        this.mount = mount;
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.corrections = corrections;
        this.server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public NtripCaster start() {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    new Thread(() -> serve(s), "ntrip-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ntrip-caster");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() { return server.getLocalPort(); }

    /** The lines (NMEA sentences) the clients sent after their request. */
    public List<String> receivedLines() { return new ArrayList<>(received); }

    public void stop() throws IOException {
        running = false;
        server.close();
        for (Socket s : clients) s.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String auth = null;
            String line;
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.regionMatches(true, 0, "Authorization:", 0, 14)) auth = line.substring(14).trim();
            }
            if (requestLine == null || !requestLine.startsWith("GET /" + mount + " ")) {
                out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\nSTR;" + mount + ";" + mount
                        + ";RTCM 3;;2;GPS;IES;ITA;0;0;0;0;none;N;N;0;\r\nENDSOURCETABLE\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            if (!expectedAuth.equals(auth)) {
                out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread lines = new Thread(() -> {
                try {
                    String nmea;
                    while ((nmea = reader.readLine()) != null) if (!nmea.isEmpty()) received.add(nmea);
                } catch (IOException ignored) {
                    // the client went away
                }
            }, "ntrip-lines");
            lines.setDaemon(true);
            lines.start();
            // the corrections again and again, as a caster streams, until the client goes
            for (int sent = 0; running && lines.isAlive() && corrections.length > 0; sent = (sent + Math.min(512, corrections.length - sent)) % corrections.length) {
                out.write(corrections, sent, Math.min(512, corrections.length - sent));
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    public static void main(String[] args) throws Exception {
        new NtripCaster(args[0], args[1], args[2], Files.readAllBytes(Paths.get(args[3])), args.length > 4 ? Integer.parseInt(args[4]) : 2101).start();
        Thread.currentThread().join();
    }
}
