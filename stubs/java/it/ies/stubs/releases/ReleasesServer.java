/*
 * Stand-in for the releases server of the licensing service (the endpoint R.string.json_licensing_endpoint,
 * read by it.ies.droid.api.NetworkManager), which cannot be had. A small HTTP server on loopback that serves
 * what its own folder holds:
 *   <folder>/<ProductName>/product.json      {"PublicName":..., "Description":...}   (one folder per product)
 *   <folder>/<ProductName>/icon.png          optional, sent base64 as "Icon"
 *   <folder>/<ProductName>/<ReleaseID>.json  {"Release":"1.2.3", "Type":"Test"|..., "Description":..., "ReleaseDate":...}
 *   <folder>/<ProductName>/<ReleaseID>.apk   the release's bytes
 * POST Releases            -> {"Products":[{ProductName, PublicName, Icon, Description, Releases:[newest ReleaseID first]}]}
 *                             (products with no release are left out: the app reads Releases.get(0))
 * POST Releases/{ReleaseID} -> the APK bytes, with Content-Length
 * POST Restore/{name}      -> stores the body as <folder>/restore/{name} (data-recovery uploads of support
 *                             services.restore.RestoreUtils; the real upload target is not in the files)
 * Every request needs "Authorization: Basic base64(user:password)" (else 401); the Releases calls need a JSON
 * body with "user" and "pwd" (else 400).
 * Run: java it.ies.stubs.releases.ReleasesServer <folder> [port=18090] [user=local] [password=local]
 */
package it.ies.stubs.releases;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ReleasesServer {
    private final File folder;
    private final String expectedAuth;
    private final HttpServer server;

    public ReleasesServer(File folder, int port, String user, String password) throws IOException {
        this.folder = folder;
        this.expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ReleasesServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", new byte[0]);
            } else if (path.startsWith("Restore/") && !path.contains("..")) {
                File target = new File(new File(folder, "restore"), path.substring("Restore/".length()));
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), body);
                send(ex, 200, "application/json", "{\"result\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
            } else if (!hasCredentials(body)) {
                send(ex, 400, "text/plain", "user and pwd required".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("Releases")) {
                send(ex, 200, "application/json", listProducts().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("Releases/\\d+")) {
                File apk = findApk(path.substring("Releases/".length()));
                if (apk == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean hasCredentials(byte[] body) {
        try {
            JsonObject o = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return o != null && o.has("user") && o.has("pwd");
        } catch (Exception e) {
            return false;
        }
    }

    private JsonObject listProducts() throws IOException {
        JsonArray products = new JsonArray();
        File[] dirs = folder.listFiles(f -> new File(f, "product.json").isFile());
        if (dirs != null) for (File dir : dirs) {
            JsonObject p = readJson(new File(dir, "product.json"));
            p.addProperty("ProductName", dir.getName());
            File icon = new File(dir, "icon.png");
            if (icon.isFile()) p.addProperty("Icon", Base64.getEncoder().encodeToString(Files.readAllBytes(icon.toPath())));
            List<Integer> ids = new ArrayList<>();
            File[] rels = dir.listFiles(f -> f.getName().matches("\\d+\\.json"));
            if (rels != null) for (File r : rels) ids.add(Integer.parseInt(r.getName().replace(".json", "")));
            ids.sort((a, b) -> b - a);
            JsonArray releases = new JsonArray();
            for (int id : ids) {
                JsonObject r = readJson(new File(dir, id + ".json"));
                r.addProperty("ReleaseID", id);
                releases.add(r);
            }
            p.add("Releases", releases);
            if (releases.size() > 0) products.add(p); // a product is offered only with a release
        }
        JsonObject root = new JsonObject();
        root.add("Products", products);
        return root;
    }

    private File findApk(String releaseId) {
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs != null) for (File dir : dirs) {
            File apk = new File(dir, releaseId + ".apk");
            if (apk.isFile()) return apk;
        }
        return null;
    }

    private static JsonObject readJson(File f) throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "releases");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18090;
        ReleasesServer s = new ReleasesServer(folder, port, args.length > 2 ? args[2] : "local", args.length > 3 ? args[3] : "local").start();
        System.out.println("Releases stand-in on http://localhost:" + s.getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
