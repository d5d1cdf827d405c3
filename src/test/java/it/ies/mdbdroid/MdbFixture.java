package it.ies.mdbdroid;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import it.ies.mdbdroid.api.NetworkManager;
import it.ies.stubs.mdb.MdbApiServer;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The MDB server stand-in with a small store (class Pozzetti with a lookup table, the users
 * table), a licence whose custom data points at it, and an MDB built from that licence the way
 * the host builds one.
 */
class MdbFixture {
    static final String COLUMNS = "["
            + col("id", 1, true, false, "<INC>", "") + ","
            + col("nome", 0, false, true, null, "") + "," // sent with no DefaultValue
            + col("tipo", 0, false, true, "", "SELECT codice, descrizione FROM tipi_pozzetto ORDER BY codice") + ","
            + col("profondita", 2, false, true, "", "") + ","
            + col("attivo", 9, false, true, "", "") + ","
            + col("geometry", 8, false, true, "<WKT>", "") + ","
            + col("ndoc", 1, false, true, "<NDOC>", "") + "]";

    static String col(String name, int type, boolean key, boolean exportable, String def, String lookup) {
        return String.format("{\"Name\":\"%s\",\"Label\":\"%s\",\"Description\":\"%s\",\"DataType\":%d,\"Length\":0,\"IsKey\":%s,"
                        + "\"Visible\":%s,\"VisualizationType\":1,\"OutputFormat\":\"\",%s\"GroupName\":\"Dati\","
                        + "\"Stored\":true,\"Exportable\":%s,\"Required\":false,\"ReadOnly\":false,\"Form\":\"\","
                        + "\"DefaultValueQuery\":\"%s\",\"InitValueQuery\":null,\"DefaultValueQueryOrder\":null}",
                name, name, name, type, key, exportable, def == null ? "" : "\"DefaultValue\":\"" + def + "\",", exportable, lookup);
    }

    static final String DEFINITIONS = "{"
            + "\"users\":[{\"username\":\"mario\",\"password\":\"pw1\",\"ID\":1,\"Name\":\"Mario Rossi\",\"EMail\":\"mario@example.com\"}],"
            + "\"classes\":[{\"Code\":\"Pozzetti\",\"Description\":\"Pozzetti\",\"NomeTabella\":\"pozzetti\",\"DescriptionTemplate\":\"{nome} ({tipo})\","
            + "\"TooltipFields\":\"profondita\",\"StyleDef\":\"\",\"LookupTables\":[{\"TableName\":\"tipi_pozzetto\"}],\"Columns\":" + COLUMNS + ","
            + "\"Filters\":[{\"ID\":1,\"Name\":\"Attivi\",\"IsParametric\":false,\"Description\":\"Attivi\",\"Query\":\"attivo = 1\"},"
            + "{\"ID\":2,\"Name\":\"Rotto\",\"IsParametric\":false,\"Description\":\"Rotto\",\"Query\":\"manca = 1\"}],"
            + "\"Rows\":[{\"id\":1,\"nome\":\"P1\",\"tipo\":\"A\",\"profondita\":1.5,\"attivo\":true,\"geometry\":\"SRID=4326;POINT(9.19 45.46)\",\"ndoc\":0},"
            + "{\"id\":2,\"nome\":\"P2\",\"tipo\":\"N\",\"profondita\":2.0,\"attivo\":true,\"ndoc\":0},"
            + "{\"id\":3,\"nome\":\"P3\",\"tipo\":\"N\",\"profondita\":0.8,\"attivo\":false,\"ndoc\":0}]}],"
            + "\"tables\":[{\"TableName\":\"tipi_pozzetto\",\"Columns\":[{\"Name\":\"codice\",\"DataType\":0},{\"Name\":\"descrizione\",\"DataType\":0}],"
            + "\"Rows\":[{\"codice\":\"A\",\"descrizione\":\"Acque bianche\"},{\"codice\":\"N\",\"descrizione\":\"Acque nere\"}]},"
            + "{\"TableName\":\"$$S_Users\",\"Columns\":[{\"Name\":\"ID\",\"DataType\":1,\"IsKey\":true},{\"Name\":\"Name\",\"DataType\":0},"
            + "{\"Name\":\"Password\",\"DataType\":0},{\"Name\":\"Enabled\",\"DataType\":9}],"
            + "\"Rows\":[{\"ID\":7,\"Name\":\"op1\",\"Password\":\"x\",\"Enabled\":true}]}],"
            + "\"documentTypes\":[{\"ID\":1,\"Name\":\"Foto\",\"Extentions\":\"jpg\",\"MaxPreviewSize\":100}],"
            + "\"documentCategories\":[{\"ID\":1,\"Name\":\"Generale\"}]}";

    final MdbApiServer server;
    final JsonLicenseResponse licence;
    final List<String> events = new CopyOnWriteArrayList<>();

    MdbFixture(File folder) throws IOException {
        Files.write(new File(folder, "definitions.json").toPath(), DEFINITIONS.getBytes(StandardCharsets.UTF_8));
        server = new MdbApiServer(folder, 0, "svc", "svcpw").start();
        licence = new Gson().fromJson("{\"extraData\":["
                + "{\"Name\":\"URL_MDBAPI\",\"Value\":\"http://127.0.0.1:" + server.getPort() + "/api\"},"
                + "{\"Name\":\"USERNAME\",\"Value\":\"svc\"},{\"Name\":\"PASSWORD\",\"Value\":\"svcpw\"},{\"Name\":\"SRID\",\"Value\":\"3003\"}],"
                + "\"EnabledModules\":[{\"ModuleName\":\"Filtri\",\"ModuleID\":\"9\",\"ExpirationDate\":\"31/12/2099 00:00:00\"}]}", JsonLicenseResponse.class);
        NetworkManager.clearInstance();
    }

    /** A new MDB as the host makes it: URL and credentials from the licence's custom data. */
    MDB newMdb() {
        NetworkManager.clearInstance();
        MDB mdb = new MDB(RuntimeEnvironment.getApplication(), licence.GetCustomData("URL_MDBAPI") + "/",
                licence.GetCustomData("USERNAME"), licence.GetCustomData("PASSWORD"), null, "DEV1", 20);
        mdb.setLicenseInfo(licence);
        mdb.setMDBListener(new MDB.MDBListener() {
            public void onProgressUpdate(String message) { }
            public void onProgressUpdate(double newProgress) { }
            public void onProgressPercentUpdate(double newProgress) { }
            public void onLoadingDone(String message) { events.add("DONE"); }
            public void onLoadingDoneWithError(Throwable error, Boolean result) { events.add("ERROR " + error.getMessage()); }
            public void openFile(File f) { }
            public void onLDAPCheck(Boolean result, String password) { events.add("LDAP " + result); }
            public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> mex, String intestazione) { }
        });
        return mdb;
    }

    /** Waits (at most 20 s) for a condition that background threads bring about. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits for the next listener event after the first {@code seen} ones and returns it. */
    String nextEvent(int seen) throws InterruptedException {
        await("listener event", () -> events.size() > seen);
        return events.get(seen);
    }

    void stop() {
        server.stop();
        NetworkManager.clearInstance();
    }
}
