package it.ies.mdbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MDBHelper's rules on a local data DB: default-value markers, WKT with SRID, lookups, patch. */
@RunWith(RobolectricTestRunner.class)
public class MDBHelperTest {
    private SQLiteDatabase current;
    private SQLiteDatabase original;
    private MDBHelper helper;
    private DBClass cls;

    @Before
    public void setUp() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Two databases with the same pozzetti table. Inserts are read back from current, and
        // applyPatch changes original.
        current = SQLiteDatabase.openOrCreateDatabase(new File(dir, "current.db"), null);
        original = SQLiteDatabase.openOrCreateDatabase(new File(dir, "original.db"), null);
        for (SQLiteDatabase db : Arrays.asList(current, original)) {
            db.execSQL("CREATE TABLE pozzetti (unique_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, nome TEXT, tipo TEXT, profondita REAL, attivo INTEGER, geometry TEXT, ndoc INTEGER)");
            // The highest id in each is 41, so the <INC> marker gives 42 to the next insert.
            db.execSQL("INSERT INTO pozzetti (id, nome, tipo) VALUES (41, 'P41', 'A')");
        }
        // The lookup table exists only in current, so init-value and lookup queries run there.
        current.execSQL("CREATE TABLE tipi_pozzetto (codice TEXT, descrizione TEXT)");
        current.execSQL("INSERT INTO tipi_pozzetto VALUES ('A', 'Acque bianche'), ('N', 'Acque nere')");
        helper = new MDBHelper(current, original, RuntimeEnvironment.getApplication());
        // && stops at the first create that fails, and the assertion then fails.
        assertTrue(helper.createStatusTables() && helper.createAttachmentTables() && helper.createHistoryTables() && helper.createHistoryJsonTables());
        // 3003 is the SRID written in front of every stored WKT.
        helper.setSRID("3003");
        cls = jsonUtils.getDBCLassFromJSONObject(new JSONObject("{\"Code\":\"Pozzetti\",\"NomeTabella\":\"pozzetti\",\"DescriptionTemplate\":\"{nome}\"}"), true, null);
        cls.setObjectCols(jsonUtils.getDBClassColumnsFromJSONArray(new JSONArray(MdbFixture.COLUMNS)));
    }

    private DBClassElement element(String nome, String tipo) {
        // Starts from the class's empty columns and sets only nome and tipo. The processed values
        // get a separate copy of the same map.
        HashMap<String, Object> values = cls.getEmptyCols();
        values.put("nome", nome);
        values.put("tipo", tipo);
        DBClassElement e = new DBClassElement(cls.getDescriptionTemplate(), cls.getTooltipFields(), values, true);
        e.setColumnsProcessedValue(new HashMap<>(values));
        e.setNDocField(cls.getNDocField());
        return e;
    }

    private String column(String sql) {
        try (Cursor c = current.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void defaultValueMarkersFillTheRow() throws Exception {
        DBClassElement e = element("N1", "N");
        // Two attachments, so <NDOC> gives 2 and two attachments wait to be synced.
        e.setAttachments(new ArrayList<>(Arrays.asList(
                new Attachment("/a/uno.jpg", new byte[]{1}, 1, Collections.singletonList(1), "", "", null),
                new Attachment("/a/due.jpg", new byte[]{2}, 1, Collections.singletonList(1), "", "", null))));
        assertTrue(helper.insertClassElement(e, cls));
        assertEquals("42", column("SELECT id FROM pozzetti WHERE nome = 'N1'"));   // <INC>
        assertEquals("2", column("SELECT ndoc FROM pozzetti WHERE nome = 'N1'"));  // <NDOC>
        assertEquals(2, helper.getAttachToSync());
        assertEquals("", helper.getInitValue(cls.GetCols("geometry")));            // a marker is no init value
        // A query set as the init value runs on current, where code 'N' gives its description.
        cls.GetCols("nome").setInitValueQuery("SELECT descrizione FROM tipi_pozzetto WHERE codice = 'N'");
        assertEquals("Acque nere", helper.getInitValue(cls.GetCols("nome")));
    }

    @Test
    public void geometryIsStoredAsWktWithTheSrid() throws Exception {
        DBClassElement e = element("G1", "A");
        Location loc = new Location("gps");
        loc.setLatitude(45.4642);
        loc.setLongitude(9.19);
        e.setGeoLocation(loc);
        assertTrue(helper.insertClassElement(e, cls));
        String wkt = column("SELECT geometry FROM pozzetti WHERE nome = 'G1'");
        // The point is stored projected into the SRID. The pattern wants an x of seven digits
        // starting with 15 and a y starting with 50, both with decimals.
        assertTrue(wkt, wkt.matches("SRID=3003;POINT\\(15\\d{5}\\.\\d+ 50\\d{5}\\.\\d+\\)"));

        DBClassElement read = null;
        // With DescriptionTemplate {nome}, the description equals nome.
        for (DBClassElement x : helper.getSingleClassList(cls, null, null)) if ("G1".equals(x.getDescription())) read = x;
        // Reading back converts to latitude and longitude again, within 1e-6 degrees.
        assertEquals(45.4642, read.getGeoLocation().getLatitude(), 1e-6);
        assertEquals(9.19, read.getGeoLocation().getLongitude(), 1e-6);
        // Only a point gives coordinates; a LINESTRING gives null.
        assertEquals(null, MDBGeoHelper.getGooglCoordinates("LINESTRING(1 2, 3 4)", null));
    }

    @Test
    public void lookupsComeFromTheGivenTablesElseFromTheLocalQuery() throws Exception {
        String query = cls.GetCols("tipo").getDefaultValueQuery();
        // With no given lookup tables, the two rows of the local query are the lookup, and 'N'
        // shows as its description.
        DBClassElement local = helper.processCorrectValueInfo(element("L1", "N"), cls);
        assertEquals("Acque nere", local.getColumnsProcessedValue().get("tipo"));
        assertEquals(2, local.getLookupTable(query).size());

        HashMap<String, List<MDBHelper.LookUpTable>> given = new HashMap<>();
        // The CSV holds id|description pairs, N to Nera and X to Mista, which take over for that
        // query.
        given.put(query, jsonUtils.getMDBLookupTableFromCSV("N|Nera|X|Mista"));
        helper.setLookUpTables(given);
        DBClassElement segn = helper.processCorrectValueInfo(element("L2", "N"), cls);
        assertEquals("Nera", segn.getColumnsProcessedValue().get("tipo"));
        assertEquals("X", segn.getLookupTable(query).get(1).getId());
    }

    @Test
    public void applyPatchChangesOriginalDbAllOrNothing() throws Exception {
        File patch = new File(RuntimeEnvironment.getApplication().getFilesDir(), "patch.sql");
        Files.write(patch.toPath(), ("DELETE FROM \"pozzetti\" WHERE unique_id = 1;\n"
                + "INSERT INTO \"pozzetti\" (unique_id, id, nome) VALUES (1, 41, 'P41; nuovo');\n").getBytes(StandardCharsets.UTF_8));
        // The ';' inside the quoted name must not end the statement, so the row is replaced with
        // 'P41; nuovo'.
        assertTrue(helper.applyPatch(patch.getAbsolutePath()));
        try (Cursor c = original.rawQuery("SELECT nome FROM pozzetti", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("P41; nuovo", c.getString(0));
        }
        // The DELETE succeeds, then the INSERT into a missing table fails. The whole patch is
        // undone, so the one row is still there.
        Files.write(patch.toPath(), "DELETE FROM pozzetti;\nINSERT INTO manca VALUES (1);\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(helper.applyPatch(patch.getAbsolutePath()));
        try (Cursor c = original.rawQuery("SELECT COUNT(*) FROM pozzetti", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
