package it.ies.mdbdroid.customizations;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import it.ies.mdbdroid.Customizations;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Segnalazioni: the report types load as local classes (closed ones dropped) and a report is sent. */
@RunWith(RobolectricTestRunner.class)
public class SegnalazioneTest {
    /**
     * Type 2 has a data_fine in 2020, so it is dropped as closed. Only type 1 becomes a class,
     * sg_segnalazioni_1. The flags are strings, not booleans.
     */
    static final String TYPES = """
            {"tipiSegnalazione":[{"id":1,"descrizione":"Rifiuti abbandonati a terra","colore":"#FF0000","titolo":"Abbandono","immagine":"fas fa-trash",
                "codice_visibile":"true","codice_obbligatorio":"false"},
              {"id":2,"descrizione":"Vecchia campagna","colore":"#00FF00","titolo":"Chiusa","immagine":"fas fa-flag","data_fine":"2020-01-01T00:00"}]}
            """;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CustomFixture fx;

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void typesLoadAndAReportIsSent() throws Exception {
        fx = new CustomFixture(tmp.newFolder("server"), "{\"users\":[],\"documentTypes\":[],\"documentCategories\":[]}", TYPES);
        fx.mdb.LoadCustomClassList(Customizations.SEGNALAZIONI);
        // Loading finishes on a background thread and reports DONE with an empty message.
        assertEquals("DONE ", fx.nextEvent(0));
        List<String> tables = new ArrayList<>();
        for (DBClass c : fx.mdb.getStartingDBClasses()) tables.add(c.getNomeTabella());
        assertEquals(List.of("sg_segnalazioni_1"), tables);
        DBClass cls = fx.mdb.getStartingDBClasses().get(0);
        assertEquals("Abbandono", cls.getDescription());

        HashMap<String, Object> values = new HashMap<>();
        values.put("note", "sacchi in strada");
        values.put("lettura_codice", "C123");
        // The local field lettura_codice reaches the server as codice.
        fx.mdb.saveDBClassElement(new DBClassElement(cls.getDescriptionTemplate(), cls.getTooltipFields(), values), cls, true);
        // This sync is the second event, after the load.
        fx.mdb.StartSyncSql(null, 640, 80, 0);
        assertEquals("DONE ", fx.nextEvent(1));
        try (Cursor c = fx.server.getStore().rawQuery("SELECT body FROM __received WHERE kind = 'segnalazione'", null)) {
            c.moveToFirst();
            JSONObject sent = new JSONObject(c.getString(0)).getJSONObject("segnalazione");
            assertEquals(1, sent.getInt("id_tipo_segnalazione"));
            assertEquals("sacchi in strada", sent.getString("note"));
            assertEquals("C123", sent.getString("codice"));
            assertEquals("DEV1", sent.getString("id_dispositivo"));
        }
        // After a successful send nothing is left queued.
        assertEquals(0, fx.mdb.getObjectToSync());
    }
}
