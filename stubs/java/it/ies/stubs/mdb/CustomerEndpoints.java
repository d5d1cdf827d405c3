/*
 * Stand-in for the customer-mode endpoints of the MDB API server (LEO/..., Taski/..., DBW/...), called by
 * it.ies.mdbdroid.api.MDBAPI / NetworkManager for the customisations (Taski, LeoPlan, HelpDesk, ICO,
 * Segnalazioni). MdbApiServer hands it every path that has no MDB... segment. Its data:
 *   <folder>/customer.json  {"missioni":[Taski/DatiMissioni items: {"missione":{id,id_missioni_tipi,...},...,
 *                                        "attivita","obiettivi","esiti","tronchi"}],
 *                            "schede":[...], "generali":{Taski/DatiGenerali}, "templates":{Taski/Templates},
 *                            "magazzino":[{"id_tipo","codice"}], "schedePianificate":[PianificazioniSchede + "data"],
 *                            "risorse":{RisorseScheda}, "tickets":[HelpDesk/Elenco rows, "geometry" a WKT point in the DB SRID],
 *                            "servizi":[{"cod_servizio","titolo",...}], "contenitori":[{"cod_contenitore",...}],
 *                            "cerd":[DatiIniziali objects], "limiti":[{"id_contratto","codice_cer","massimo"}],
 *                            "tipiSegnalazione":[...]}
 * and what it receives, kept in the table __received(kind, ref, body) of the store database: mission events
 * ("evento"), outcomes ("esito", also given back in the mission's "esiti"), unavailabilities ("ind_mezzi",
 * "ind_operatori"), reports ("segnalazione"), tickets ("ticket_<type>", attachments under <folder>/documents), CER uploads ("cerd").
 * The uploads with attachments need a token MdbApiServer gave (MDBToken, or IESFornitore for tickets).
 */
package it.ies.stubs.mdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomerEndpoints {
    private final File folder;
    private final SQLiteDatabase db;
    private final JsonObject data;

    public CustomerEndpoints(File folder, SQLiteDatabase db) throws IOException {
        this.folder = folder;
        this.db = db;
        File f = new File(folder, "customer.json");
        data = f.exists() ? JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        db.execSQL("CREATE TABLE IF NOT EXISTS __received (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, ref TEXT, body TEXT)");
    }

    /** Serves a customer path (p = the path segments after the host); false when it is not one of them. */
    public boolean handle(HttpExchange ex, String[] p, byte[] body, Predicate<String> token) throws IOException {
        int s = 0;
        while (s < p.length && !p[s].equals("LEO") && !p[s].equals("Taski") && !p[s].equals("DBW")) s++;
        if (s == p.length) return false;
        String path = String.join("/", java.util.Arrays.copyOfRange(p, s, p.length));
        String text = new String(body, StandardCharsets.UTF_8);
        String tok = ex.getRequestHeaders().getFirst("MDBToken");
        if (tok == null) tok = ex.getRequestHeaders().getFirst("IESFornitore");
        boolean logged = token.test(tok);
        Matcher m;
        if (path.equals("Taski/DatiMissioni")) { json(ex, datiMissioni(obj(text))); return true; }
        if (path.equals("Taski/DatiGenerali")) { json(ex, get("generali", new JsonObject())); return true; }
        if (path.equals("Taski/Templates")) { json(ex, get("templates", new JsonObject())); return true; }
        if ((m = Pattern.compile("Taski/DatiMissioniCompleti/(\\d+)/(\\d+)").matcher(path)).matches()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("missioni")) if (missionId(e) == Integer.parseInt(m.group(1))) out.add(withEsiti(e.getAsJsonObject()));
            json(ex, out);
            return true;
        }
        if (path.equals("LEO/Segnalazioni/Tipi_Segnalazione")) { json(ex, arr("tipiSegnalazione")); return true; }
        if (path.equals("DBW/Magazzino/VerificaCodice")) {
            JsonObject q = obj(text);
            int ok = 0;
            for (JsonElement e : arr("magazzino")) {
                JsonObject c = e.getAsJsonObject();
                if (str(c, "codice").equals(str(q, "codice")) && str(c, "id_tipo").equals(str(q, "id_tipo"))) ok = 1;
            }
            JsonObject out = new JsonObject();
            out.addProperty("esito_verifica", ok);
            json(ex, out);
            return true;
        }
        if (!logged && path.contains("Allegati")) {
            send(ex, 403, "{\"Code\":-1,\"Message\":\"MDBToken non valido\"}");
            return true;
        }
        switch (path) {
            case "LEO/Rendicontazione/MissioniSchedeEseguiteEventi": {
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                    out.add(result(0, keep("evento", String.valueOf(e.getAsJsonObject().get("id_missione")), e.toString()), null));
                }
                json(ex, out);
                return true;
            }
            case "LEO/Missioni/EsitiAttivitaConAllegati": {
                JsonObject esito = obj(multipart(ex, body, "esito"));
                json(ex, result(0, keep("esito", missionOf(esito), esito.toString()), null));
                return true;
            }
            case "LEO/Missioni/EsitiAttivitaMultipli": {
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                    out.add(result(0, keep("esito", missionOf(e.getAsJsonObject()), e.toString()), null));
                }
                json(ex, out);
                return true;
            }
            case "LEO/Missioni/Pianificazione/SchedeGiornoSettimana": { json(ex, week(str(obj(text), "data"))); return true; }
            case "LEO/Missioni/Pianificazione/RisorseScheda": { json(ex, get("risorse", new JsonObject())); return true; }
            case "LEO/Risorse/Mezzi/Indisponibilita":
            case "LEO/Risorse/Operatori/Indisponibilita": {
                JsonObject ind = obj(text);
                String kind = path.contains("Mezzi") ? "ind_mezzi" : "ind_operatori";
                send(ex, 200, String.valueOf(keep(kind, str(ind, kind.equals("ind_mezzi") ? "id_mezzo" : "id_operatore"), text)));
                return true;
            }
            case "DBW/HelpDesk/Elenco": { json(ex, elenco(obj(text))); return true; }
            case "DBW/HelpDesk/AnagraficaServizio":
            case "DBW/HelpDesk/ServiziAssociazioni": {
                JsonObject q = obj(text);
                JsonArray found = new JsonArray();
                for (JsonElement e : arr("servizi")) {
                    JsonObject sv = e.getAsJsonObject();
                    if ((q.has("cod_servizio") && str(sv, "cod_servizio").equals(str(q, "cod_servizio")))
                            || (q.has("id_contratto") && str(sv, "id_contratto").equals(str(q, "id_contratto")))) found.add(sv);
                }
                if (path.endsWith("AnagraficaServizio")) json(ex, found.size() > 0 ? found.get(0) : new JsonObject());
                else { JsonObject out = new JsonObject(); out.add("servizi", found); json(ex, out); }
                return true;
            }
            case "LEO/Segnalazioni": {
                JsonObject seg = new JsonObject();
                seg.addProperty("id", keep("segnalazione", str(obj(text).getAsJsonObject("segnalazione"), "id_tipo_segnalazione"), text));
                JsonObject out = result(0, null, null);
                out.add("segnalazione", seg);
                json(ex, out);
                return true;
            }
            case "DBW/Cerd/Upload": { json(ex, result(0, keep("cerd", "", text), null)); return true; }
            case "DBW/Cerd/Limiti": {
                JsonObject q = obj(text);
                for (JsonElement e : arr("limiti")) {
                    JsonObject l = e.getAsJsonObject();
                    if (str(l, "id_contratto").equals(str(q, "id_contratto")) && str(l, "codice_cer").equals(str(q, "codice_cer"))
                            && q.get("quantita").getAsDouble() > l.get("massimo").getAsDouble()) {
                        json(ex, result(-1, null, "Limite superato: massimo " + l.get("massimo").getAsString()));
                        return true;
                    }
                }
                json(ex, result(0, null, null));
                return true;
            }
            default: break;
        }
        if ((m = Pattern.compile("LEO/Risorse/(Mezzi|Operatori)/Indisponibilita/Data/(\\d+)").matcher(path)).matches()) {
            int take = obj(text).has("take") ? obj(text).get("take").getAsInt() : -1;
            JsonArray out = new JsonArray();
            try (Cursor c = db.rawQuery("SELECT id, body FROM __received WHERE kind = ? AND ref = ? ORDER BY id DESC LIMIT ?",
                    new String[]{m.group(1).equals("Mezzi") ? "ind_mezzi" : "ind_operatori", m.group(2), String.valueOf(take)})) {
                while (c.moveToNext()) {
                    JsonObject o = obj(c.getString(1));
                    o.addProperty("id", c.getInt(0));
                    out.add(o);
                }
            }
            json(ex, out);
            return true;
        }
        if ((m = Pattern.compile("DBW/Cerd/DatiIniziali/([01])").matcher(path)).matches()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("cerd")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                if (m.group(1).equals("0")) o.remove("dettaglio");
                out.add(o);
            }
            json(ex, out);
            return true;
        }
        if ((m = Pattern.compile("DBW/Magazzino/Tipologia/(.+)").matcher(path)).matches()) {
            for (JsonElement e : arr("contenitori")) if (str(e.getAsJsonObject(), "cod_contenitore").equals(m.group(1))) { json(ex, e); return true; }
            json(ex, new JsonObject());
            return true;
        }
        if ((m = Pattern.compile("DBW/HelpDesk/(\\w+)/CreaTicketConAllegati").matcher(path)).matches()) {
            JsonObject t = obj(multipart(ex, body, "ticket"));
            if (str(t, "geometry").isEmpty()) { json(ex, result(-1, null, "Posizione mancante")); return true; }
            json(ex, result(0, keep("ticket_" + m.group(1), str(t, "id_tipologia"), t.toString()), null));
            return true;
        }
        send(ex, 404, "{\"Code\":-1,\"Message\":\"Percorso non servito\"}");
        return true;
    }

    // ------------------------------------------------------------------ Taski

    private JsonObject datiMissioni(JsonObject q) {
        String op = str(q, "id_operatore");
        JsonArray schede = new JsonArray();
        for (JsonElement e : arr("schede")) {
            JsonObject sc = e.getAsJsonObject();
            boolean mine = op.isEmpty() || !sc.has("operatori");
            if (!mine) for (JsonElement o : sc.getAsJsonArray("operatori")) mine |= o.getAsString().equals(op);
            if (mine) schede.add(sc);
        }
        JsonArray missioni = new JsonArray();
        for (JsonElement e : arr("missioni")) missioni.add(withEsiti(e.getAsJsonObject()));
        JsonObject out = new JsonObject();
        out.add("missioni", missioni);
        out.add("schede", schede);
        return out;
    }

    /** The mission of a received outcome: its idMissione, else the mission of its sheet (IdMissioniScheda). */
    private String missionOf(JsonObject esito) {
        if (esito.has("idMissione")) return str(esito, "idMissione");
        for (JsonElement e : arr("schede")) {
            if (str(e.getAsJsonObject(), "id").equals(str(esito, "IdMissioniScheda"))) return str(e.getAsJsonObject(), "id_missione");
        }
        return "";
    }

    private static int missionId(JsonElement mission) {
        return mission.getAsJsonObject().getAsJsonObject("missione").get("id").getAsInt();
    }

    /** The mission with its outcomes: the given ones, then those received for it (newest per activity first). */
    private JsonObject withEsiti(JsonObject mission) {
        JsonObject out = mission.deepCopy();
        JsonArray esiti = new JsonArray();
        int id = missionId(mission);
        try (Cursor c = db.rawQuery("SELECT body FROM __received WHERE kind = 'esito' AND ref = ? ORDER BY id DESC", new String[]{String.valueOf(id)})) {
            while (c.moveToNext()) {
                JsonObject r = obj(c.getString(0));
                JsonObject e = new JsonObject();
                e.addProperty(r.has("Id") ? "id_attivita" : "id_tronco", r.has("Id") ? r.get("Id").getAsInt() : r.get("IdObiettivo").getAsInt());
                e.addProperty("id_missione", id);
                if (r.has("IdMissioniScheda")) e.addProperty("id_missioni_scheda", r.get("IdMissioniScheda").getAsInt());
                e.addProperty("id_tipo_esito", r.has("IdTipoEsito") ? r.get("IdTipoEsito").getAsInt() : 0);
                if (r.has("IdTipoSegnalazione")) e.addProperty("id_tipo_segnalazione", r.get("IdTipoSegnalazione").getAsInt());
                if (r.has("IdMissioniSchedaEseguito")) e.addProperty("id_missioni_scheda_eseguito", r.get("IdMissioniSchedaEseguito").getAsInt());
                esiti.add(e);
            }
        }
        if (mission.has("esiti")) esiti.addAll(mission.getAsJsonArray("esiti"));
        out.add("esiti", esiti);
        return out;
    }

    // ------------------------------------------------------------------ LeoPlan

    /** The seven days (Monday first) of the week holding the asked date, each with the sheets planned on it. */
    private JsonObject week(String date) {
        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Rome"), Locale.ITALY);
        cal.setTime(parse(date));
        cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY);
        day.setTimeZone(cal.getTimeZone());
        iso.setTimeZone(cal.getTimeZone());
        JsonArray days = new JsonArray();
        for (int i = 0; i < 7; i++) {
            JsonObject wd = new JsonObject();
            wd.addProperty("date", iso.format(cal.getTime()));
            wd.addProperty("dayNum", cal.get(Calendar.DAY_OF_MONTH));
            wd.addProperty("descrizione", cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ITALY));
            wd.addProperty("descrizioneBreve", cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ITALY));
            JsonArray schede = new JsonArray();
            for (JsonElement e : arr("schedePianificate")) if (str(e.getAsJsonObject(), "data").startsWith(day.format(cal.getTime()))) schede.add(e);
            JsonObject d = new JsonObject();
            d.add("weekDay", wd);
            d.add("schede", schede);
            days.add(d);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        JsonObject out = new JsonObject();
        out.add("days", days);
        return out;
    }

    private static Date parse(String date) {
        for (String f : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.ITALY);
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Rome"));
                return sdf.parse(date);
            } catch (java.text.ParseException ignored) { }
        }
        return new Date();
    }

    // ------------------------------------------------------------------ HelpDesk

    /**
     * {"filter": "id_tipologia={0} [and id_cliente|id_contratto={1}]", "filterParams", "take", "sort": "id desc",
     * "geometrySearchType": "distance_N", "geometrySearch": "POINT(x y)"}: the tickets that match, newest first.
     */
    private JsonObject elenco(JsonObject q) {
        java.util.List<String> params = new java.util.ArrayList<>();
        if (q.has("filterParams")) for (JsonElement e : q.getAsJsonArray("filterParams")) params.add(e.getAsString());
        java.util.List<String[]> conds = new java.util.ArrayList<>();
        Matcher m = Pattern.compile("(\\w+)=\\{(\\d+)\\}").matcher(str(q, "filter"));
        while (m.find()) conds.add(new String[]{m.group(1), params.get(Integer.parseInt(m.group(2)))});
        double[] at = null;
        double dist = 0;
        Matcher g = Pattern.compile("POINT\\s*\\(\\s*([-\\d.eE]+)\\s+([-\\d.eE]+)").matcher(str(q, "geometrySearch"));
        if (g.find() && str(q, "geometrySearchType").startsWith("distance_")) {
            at = new double[]{Double.parseDouble(g.group(1)), Double.parseDouble(g.group(2))};
            dist = Double.parseDouble(str(q, "geometrySearchType").substring(9));
        }
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonElement e : arr("tickets")) {
            JsonObject t = e.getAsJsonObject();
            boolean ok = true;
            for (String[] c : conds) ok &= str(t, c[0]).equals(c[1]);
            Matcher tg = Pattern.compile("POINT\\s*\\(\\s*([-\\d.eE]+)\\s+([-\\d.eE]+)").matcher(str(t, "geometry"));
            if (ok && at != null) ok = tg.find() && Math.hypot(Double.parseDouble(tg.group(1)) - at[0], Double.parseDouble(tg.group(2)) - at[1]) <= dist;
            if (ok) found.add(t);
        }
        found.sort((a, b) -> Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt()));
        int take = q.has("take") ? q.get("take").getAsInt() : found.size();
        JsonArray rows = new JsonArray();
        for (int i = 0; i < Math.min(take, found.size()); i++) rows.add(found.get(i));
        JsonObject out = new JsonObject();
        out.add("Data", rows);
        out.addProperty("Total", found.size());
        return out;
    }

    // ------------------------------------------------------------------ helpers

    /** Multipart "json" + "file" parts: the files are kept under documents/, the json part is returned. */
    private String multipart(HttpExchange ex, byte[] body, String prefix) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = ct != null && ct.contains("boundary=") ? ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim() : raw.substring(2, raw.indexOf("\r\n"));
        String json = "{}";
        File dir = new File(folder, "documents");
        for (String part : raw.split("--" + Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, part.length() - 2);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) {
                dir.mkdirs();
                Files.write(new File(dir, prefix + "_" + System.nanoTime() + "_" + new File(fn.group(1)).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (head.contains("name=\"json\"")) {
                json = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        return json;
    }

    private long keep(String kind, String ref, String body) {
        ContentValues cv = new ContentValues();
        cv.put("kind", kind);
        cv.put("ref", ref);
        cv.put("body", body);
        return db.insertOrThrow("__received", null, cv);
    }

    private JsonElement get(String key, JsonElement def) { return data.has(key) ? data.get(key) : def; }

    private JsonArray arr(String key) { return data.has(key) ? data.getAsJsonArray(key) : new JsonArray(); }

    private static JsonObject obj(String text) {
        return text == null || text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject result(int code, Object id, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        if (id != null) o.addProperty("ID", String.valueOf(id));
        if (message != null) o.addProperty("Message", message);
        return o;
    }

    private static void json(HttpExchange ex, JsonElement out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, out.toString());
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }
}
