package it.ies.mdbdroid.customizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import it.ies.mdbdroid.Customizations;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ICO: the CER waste-code data, the upload and the quantity limits. */
@RunWith(RobolectricTestRunner.class)
public class ICOFunzioniTest {
    /**
     * One contract, K1, with a maximum of 100 for code 200301. Contract K2 has no limit at all.
     */
    static final String CERD = """
            {"cerd":[{"codici_cer":[{"codice":"200301","descrizione":"Rifiuti urbani non differenziati"}],"dettaglio":[{"id_contratto":"K1"}]}],
             "limiti":[{"id_contratto":"K1","codice_cer":"200301","massimo":100}]}
            """;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CustomFixture fx;

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void wasteCodesUploadAndLimits() throws Exception {
        fx = new CustomFixture(tmp.newFolder("server"), "{\"users\":[]}", CERD);
        fx.mdb.LoadCustomClassList(Customizations.ICO);
        ICOFunzioni ico = fx.mdb.customizations.ICOClasse;

        // true includes the dettaglio array and false leaves it out. Both include codici_cer.
        JSONObject full = ico.Cerd_Dati_Iniziali(true);
        assertEquals("200301", full.getJSONArray("codici_cer").getJSONObject(0).getString("codice"));
        assertTrue(full.has("dettaglio"));
        assertFalse(ico.Cerd_Dati_Iniziali(false).has("dettaglio"));

        assertTrue(ico.Cerd_Upload_Dati("{\"id_contratto\":\"K1\",\"codice_cer\":\"200301\",\"quantita\":40}"));
        // The server stores each upload body under kind cerd, so the quantity sent can be read
        // back.
        try (Cursor c = fx.server.getStore().rawQuery("SELECT body FROM __received WHERE kind = 'cerd'", null)) {
            c.moveToFirst();
            assertEquals(40, new JSONObject(c.getString(0)).getInt("quantita"));
        }
        // The limit is inclusive: 100 passes with an empty string and 100.5 gets the message. A
        // contract with no limit passes any quantity.
        assertEquals("", ico.Cerd_getLimitConferimento("K1", "200301", 100));
        assertEquals("Limite superato: massimo 100", ico.Cerd_getLimitConferimento("K1", "200301", 100.5));
        assertEquals("", ico.Cerd_getLimitConferimento("K2", "200301", 500));
    }
}
