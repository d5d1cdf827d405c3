package it.ies.mdbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;

import it.ies.mdbdroid.adapters.DescriptionSubDescriptionBoxArrowItemAdapter;
import it.ies.mdbdroid.adapters.DescriptionSubSizeItem;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the MDB engine against the MDB server stand-in, as a host drives them. */
@RunWith(RobolectricTestRunner.class)
public class MDBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MdbFixture fx;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server folder, so rows one test writes never reach another.
        fx = new MdbFixture(tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    private static List<DBStartingClass> pozzetti() {
        return DBStartingClass.createStartClassList("[{\"TableName\":\"Pozzetti\",\"Filter\":\"\",\"KeyFields\":[\"id\"]}]");
    }

    private MDB downloaded() throws Exception {
        MDB mdb = fx.newMdb();
        // Count the events first, so nextEvent waits for the one this call raises and not an
        // earlier one.
        int seen = fx.events.size();
        mdb.InitSQL(pozzetti(), false);
        assertEquals("DONE", fx.nextEvent(seen));
        return mdb;
    }

    private MDB loggedIn(MDB mdb) throws Exception {
        int seen = fx.events.size();
        mdb.askLogin("mario", "pw1", false);
        assertEquals("DONE", fx.nextEvent(seen));
        return mdb;
    }

    private static DBClass cls(MDB mdb) {
        return mdb.getStartingDBClasses().get(0);
    }

    private static DBClassElement byName(List<DBClassElement> list, String nome) {
        for (DBClassElement e : list) if (nome.equals(e.getColumnsValue().get("nome"))) return e;
        return null;
    }

    private static DBClassElement newElement(MDB mdb, String nome) {
        DBClass c = cls(mdb);
        HashMap<String, Object> values = c.getEmptyCols();
        values.put("nome", nome);
        values.put("tipo", "A");
        values.put("profondita", "3.25");
        values.put("attivo", true);
        // The last argument is true for a row that is not on the server yet.
        DBClassElement e = new DBClassElement(c.getDescriptionTemplate(), c.getTooltipFields(), values, true);
        // Processed values start as a copy, so later puts on one map leave the other unchanged.
        e.setColumnsProcessedValue(new HashMap<>(values));
        Location loc = new Location("gps");
        loc.setLatitude(45.0);
        loc.setLongitude(9.0);
        e.setGeoLocation(loc);
        return e;
    }

    @Test
    public void askLoginStoresTheTokenAndRefusesAWrongPassword() throws Exception {
        MDB mdb = loggedIn(fx.newMdb());
        assertEquals("Mario Rossi", mdb.getFullName());
        assertEquals("mario@example.com", mdb.getEmail());
        // the token reaches the writes the server takes only with it
        assertTrue(mdb.insertClassRow("Pozzetti", "{\"nome\":\"P9\",\"tipo\":\"A\"}").contains("\"Code\":0"));

        int seen = fx.events.size();
        // A fresh MDB, so no token from the login above can carry over.
        fx.newMdb().askLogin("mario", "wrong", false);
        assertTrue(fx.nextEvent(seen).startsWith("ERROR"));
    }

    @Test
    public void initSqlDownloadsThenReloadsOfflineAndAppliesThePatch() throws Exception {
        MDB first = downloaded();
        // The server starts with three rows: P1, P2 and P3.
        assertEquals(Integer.valueOf(3), Integer.valueOf(cls(first).getCount()));
        assertEquals(2, cls(first).getObjectFilters().size());
        assertEquals(1, cls(first).getDocumentsTypes().size());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertTrue(prefs.getString("DB_PATH", "").endsWith("mdb_v0.db"));
        assertNotNull(prefs.getString("CLASSES_INFO", null));

        // the server changes meanwhile; the next start reloads from the prefs and patches
        loggedIn(first).insertClassRow("Pozzetti", "{\"nome\":\"P4\",\"tipo\":\"N\",\"attivo\":true}");
        // A new instance reloads its state from the preferences written by the first one.
        MDB second = fx.newMdb();
        int seen = fx.events.size();
        second.sliceOrInitSQL(pozzetti(), false);
        assertEquals("DONE", fx.nextEvent(seen));
        List<DBClassElement> list = second.getSingleClassList(cls(second), null, null);
        // Three downloaded rows plus P4 from the patch.
        assertEquals(4, list.size());
        assertEquals("P4 (Acque nere)", byName(list, "P4").getDescription());
    }

    @Test
    public void loadOrInitSqlOnAFirstRunDownloadsAndStoresThePath() throws Exception {
        MDB mdb = fx.newMdb();
        int seen = fx.events.size();
        mdb.LoadOrInitSql(pozzetti(), false);
        assertEquals("DONE", fx.nextEvent(seen));
        assertEquals(Integer.valueOf(3), Integer.valueOf(cls(mdb).getCount()));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertTrue(prefs.getString("DB_PATH", "").endsWith("mdb_v0.db"));
    }

    @Test
    public void getSingleClassListFiltersSearchesSortsAndGivesNullForABrokenFilter() throws Exception {
        MDB mdb = downloaded();
        DBClass c = cls(mdb);
        List<DBClassElement> all = mdb.getSingleClassList(c, null, null);
        assertEquals(3, all.size());
        DBClassElement p1 = byName(all, "P1");
        assertEquals("P1 (Acque bianche)", p1.getDescription());
        assertEquals("1.5", p1.getSubDescription());
        assertEquals(45.46, p1.getGeoLocation().getLatitude(), 1e-6);
        // The first filter keeps 2 of the 3 rows.
        assertEquals(2, mdb.getSingleClassList(c, null, c.getObjectFilters().get(0)).size());
        // A filter that cannot run gives null, not an empty list.
        assertNull(mdb.getSingleClassList(c, null, c.getObjectFilters().get(1)));

        // the list screen's search and sort work on what the engine fills in
        DescriptionSubDescriptionBoxArrowItemAdapter adapter = new DescriptionSubDescriptionBoxArrowItemAdapter(new ArrayList<DescriptionSubSizeItem>(all));
        // Only P2 and P3 are "Acque nere".
        adapter.filter("nere");
        assertEquals(2, adapter.getItemCount());
        adapter.setAdvancedFilter(1, 0, 0, "");
        assertEquals("P1 (Acque bianche)", adapter.getCurrentItems().get(0).getDescription());
        adapter.setAdvancedFilter(0, 0, 0, "");
        adapter.sortList();
        assertEquals("P3 (Acque nere)", adapter.getCurrentItems().get(2).getDescription());
        // by distance, P2 and P3 (no geometry) after the located P1
        Location here = new Location("gps");
        here.setLatitude(45.0);
        here.setLongitude(9.0);
        adapter.sortByDistance(here);
        assertEquals("P1 (Acque bianche)", adapter.getCurrentItems().get(0).getDescription());
    }

    @Test
    public void insertEditAndDeleteAreQueuedForSync() throws Exception {
        MDB mdb = downloaded();
        DBClass c = cls(mdb);
        DBClassElement added = newElement(mdb, "N1");
        added.setAttachments(new ArrayList<>(Collections.singletonList(new Attachment("/x/foto 1.jpg", new byte[]{1, 2, 3}, 1, Arrays.asList(1), "nota", "", null))));
        assertTrue(mdb.saveDBClassElement(added, c, true));
        assertEquals(1, mdb.getObjectToSync());
        assertEquals(1, mdb.getAttachToSync());

        List<DBClassElement> list = mdb.getSingleClassList(c, null, null);
        DBClassElement p2 = mdb.getSingleElement(byName(list, "P2"), c);
        p2.getColumnsValue().put("profondita", "2.75");
        assertTrue(mdb.saveDBClassElement(p2, c, false));
        // The second save of the same edit leaves one queue entry for P2: the count goes from 1 to
        // 2, not 3.
        assertTrue(mdb.saveDBClassElement(p2, c, false));
        assertEquals(2, mdb.getObjectToSync());
        assertTrue(mdb.deleteDBClassElement(byName(list, "P3"), c));
        assertEquals(3, mdb.getObjectToSync());

        // a new row deleted before any sync leaves the queue with its attachment
        assertTrue(mdb.deleteDBClassElement(byName(mdb.getSingleClassList(c, null, null), "N1"), c));
        // The queue drops from 3 to 2 (P2's edit and P3's delete stay) and N1's attachment goes
        // with it.
        assertEquals(2, mdb.getObjectToSync());
        assertEquals(0, mdb.getAttachToSync());
    }

    @Test
    public void startSyncSqlSendsTheQueueAndADownloadShowsIt() throws Exception {
        MDB mdb = downloaded();
        DBClass c = cls(mdb);
        List<DBClassElement> list = mdb.getSingleClassList(c, null, null);
        mdb.saveDBClassElement(newElement(mdb, "N1"), c, true);
        DBClassElement p2 = mdb.getSingleElement(byName(list, "P2"), c);
        p2.getColumnsValue().put("profondita", "2.75");
        p2.setAttachments(new ArrayList<>(Collections.singletonList(new Attachment("/x/p2.jpg", new byte[]{7, 7}, 1, Arrays.asList(1), "foto", "", null))));
        mdb.saveDBClassElement(p2, c, false);
        mdb.deleteDBClassElement(byName(list, "P3"), c);

        // without the login token the server refuses: the error is reported, the queue kept
        int seen = fx.events.size();
        mdb.StartSyncSql(null, 640, 0, 0);
        assertTrue(fx.nextEvent(seen).startsWith("ERROR"));
        // The three entries are N1's insert, P2's edit and P3's delete.
        assertEquals(3, mdb.getObjectToSync());

        loggedIn(mdb);
        seen = fx.events.size();
        mdb.StartSyncSql(null, 640, 0, 0);
        assertEquals("DONE", fx.nextEvent(seen));
        assertEquals("DONE", fx.nextEvent(seen + 1)); // the sync's and the new download's (patch)
        assertEquals(0, mdb.getObjectToSync());
        assertEquals(0, mdb.getAttachToSync());
        // The file is stored on the server under its bare name "p2.jpg", without the "/x/" folder
        // it had on the device.
        try (Cursor s = fx.server.getStore().rawQuery("SELECT COUNT(*) FROM __documents WHERE RecordKey = ? AND FileName = 'p2.jpg'", new String[]{p2.getId()})) {
            s.moveToFirst();
            assertEquals(1, s.getInt(0));
        }
        List<DBClassElement> now = mdb.getSingleClassList(cls(mdb), null, null);
        assertTrue(byName(now, "N1") != null && byName(now, "P3") == null);
        assertEquals("2.75", byName(now, "P2").getColumnsValue().get("profondita"));
        // The document only shows once the download after the sync has run.
        assertEquals(1, cls(mdb).getObjectDocuments(p2.getId()).size());
    }

    @Test
    public void startSyncSqlTakesTheServersAnswerForAKeyLikeMinus15AsDone() throws Exception {
        // the server keeps a row keyed -15: its answer {"Code":0,"ID":"-15"} is a success
        fx.server.getStore().execSQL("INSERT INTO pozzetti (id, nome, tipo, profondita, attivo, ndoc) VALUES (-15, 'P15', 'A', 1.0, 1, 0)");
        MDB mdb = loggedIn(downloaded());
        DBClass c = cls(mdb);
        DBClassElement p15 = mdb.getSingleElement(byName(mdb.getSingleClassList(c, null, null), "P15"), c);
        p15.getColumnsValue().put("profondita", "1.75");
        assertTrue(mdb.saveDBClassElement(p15, c, false));

        int seen = fx.events.size();
        mdb.StartSyncSql(null, 640, 0, 0);
        assertEquals("DONE", fx.nextEvent(seen));
        // An empty queue means the answer with the negative ID was taken as a success, not kept
        // for a retry.
        assertEquals(0, mdb.getObjectToSync());
        try (Cursor s = fx.server.getStore().rawQuery("SELECT profondita FROM pozzetti WHERE id = -15", null)) {
            s.moveToFirst();
            assertEquals(1.75, s.getDouble(0), 1e-9);
        }
    }

    @Test
    public void onlineQueriesReadAndWriteTheServer() throws Exception {
        MDB mdb = loggedIn(fx.newMdb());
        JSONArray active = mdb.getClassFilterInfo("Pozzetti", "attivo = ?", Collections.singletonList("1"));
        assertEquals(2, active.length());
        // An unknown column gives null instead of an empty array.
        assertNull(mdb.getClassFilterInfo("Pozzetti", "manca = ?", Collections.singletonList("1")));
        List<MDBHelper.LookUpTable> tipi = mdb.getLookupInfo("tipo", "pozzetti");
        assertEquals(2, tipi.size());
        // Index 1 is the second lookup entry, "Acque nere".
        assertEquals("Acque nere", tipi.get(1).getDescrizione());
        assertEquals("P2", mdb.getClassSingleObject("Pozzetti", "2").getString("nome"));
        assertTrue(mdb.updateClassRow("Pozzetti", "{\"id\":2,\"nome\":\"P2bis\"}").contains("\"Code\":0"));
        assertEquals("P2bis", mdb.getClassSingleObject("Pozzetti", "2").getString("nome"));
        // System tables go through getTableFilterInfo; one user is enabled.
        assertEquals(1, mdb.getTableFilterInfo("$$S_Users", "Enabled = ?", Collections.singletonList("1")).length());
    }

    @Test
    public void tableManagerDownloadsTheUsersDb() throws Exception {
        MDB users = fx.newMdb();
        int seen = fx.events.size();
        String target = RuntimeEnvironment.getApplication().getFilesDir() + "/users.db";
        // With an explicit target, the engine's current DB path is that file and not the one kept
        // in the preferences.
        users.InitSQL(DBStartingClass.createStartClassList("[{\"TableName\":\"$$S_Users\"}]"), true, target);
        assertEquals("DONE", fx.nextEvent(seen));
        assertEquals(target, users.getCurrentDBPath());
        assertEquals(1, users.getTableRowCount("$$S_Users"));
        // verificaCampi is true only for a column the table has.
        assertTrue(users.verificaCampi("$$S_Users", "Password"));
        assertFalse(users.verificaCampi("$$S_Users", "Societa"));
    }
}
