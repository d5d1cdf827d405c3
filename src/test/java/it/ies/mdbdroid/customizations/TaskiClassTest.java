package it.ies.mdbdroid.customizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.ConnectivityManager;

import it.ies.mdbdroid.CustomInfo;
import it.ies.mdbdroid.Customizations;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.taski.AttivitaInfo;
import it.ies.mdbdroid.customizations.taski.EsitiInfo;
import it.ies.mdbdroid.customizations.taski.EsitoAttivita;
import it.ies.mdbdroid.customizations.taski.MissioneInfo;
import it.ies.mdbdroid.customizations.taski.ObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.TemplatePackageInfo;
import it.ies.support.models.Mezzo;
import it.ies.support.models.Operatori;
import it.ies.support.models.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Taski jobs against the server stand-in, as a host drives them. */
@RunWith(RobolectricTestRunner.class)
public class TaskiClassTest {
    static final String USERS = "{\"users\":[{\"username\":\"mario\",\"password\":\"pw1\",\"ID\":1}]}";
    static final String TASKI = """
            {"missioni":[{"missione":{"id":10,"id_missioni_tipi":2,"nome":"Spazzamento centro","id_missioni_categorie":1,"id_ente_rendicontazione":5},
              "num_obiettivi":3,"num_attivita":3,"num_attivita_esitate":0,"perc_completamento":0,"pianificata":true,"comuni":["F205"],"materiali":["carta"],
              "schede_eseguito":[{"id":500,"id_missione":10,"data_inizio":"2026-12-14T06:00:00","num_attivita_esitate":0,
                "perc_completamento":0,"id_missioni_schede":100,"operatori":[1],"mezzi":[3],"id_stato":1}],
              "obiettivi":[{"id":20,"id_missione":10,"id_tipo_obiettivo":1,"sequenza_passaggio":1,"id_obiettivo_padre":0,"descrizione":"Cestino piazza","geometry":"SRID=4326;POINT(9.19 45.46)","comune":"Milano","via":"Piazza Duomo"},
                {"id":21,"id_missione":10,"id_tipo_obiettivo":1,"sequenza_passaggio":2,"id_obiettivo_padre":0,"descrizione":"Cestino Torino","geometry":"SRID=4326;POINT(9.18 45.46)","comune":"Milano","via":"Via Torino"},
                {"id":22,"id_missione":10,"id_tipo_obiettivo":1,"sequenza_passaggio":3,"id_obiettivo_padre":0,"descrizione":"Senza posizione","comune":"Milano","via":"Via Larga"}],
              "attivita":[{"id":30,"id_obiettivo":20,"id_tipo_attivita":1,"data_creazione":"2026-12-01T00:00:00","chiave_riferimento":"A30","descrizione":"Svuotamento"},
                {"id":31,"id_obiettivo":21,"id_tipo_attivita":1,"data_creazione":"2026-12-01T00:00:00","chiave_riferimento":"A31","descrizione":"Svuotamento"},
                {"id":32,"id_obiettivo":22,"id_tipo_attivita":1,"data_creazione":"2026-12-01T00:00:00","chiave_riferimento":"A32","descrizione":"Svuotamento"}]}],
             "schede":[{"id":100,"id_missione":10,"data":"2026-12-14T06:00:00","id_missioni_tipi_turni":1,"mezzi":[3,4],"operatori":[1,12],"id_tipo_scheda":1,"id_missione_scheda_eseguito":500},
                {"id":101,"id_missione":10,"data":"2026-12-15T06:00:00","operatori":[2]}],
             "generali":{"operatori":[{"id":1,"nome":"Mario","cognome":"Rossi","attivo":true,"id_user":1},{"id":12,"nome":"Luca","cognome":"Bianchi","attivo":true,"id_user":2}],
              "tipi_categorie":[{"id":1,"descrizione":"Spazzamento"}],"categorie_tipi_attivita":[{"id":1,"id_missioni_categorie":1,"id_tipo_attivita_extra":2}],
              "mezzi":[{"id":3,"categoria":1,"descrizione":"Spazzatrice","targa":"AB123CD"},{"id":4,"categoria":1,"descrizione":"Furgone","targa":"EF456GH"}],
              "tipi_attivita":[{"id":1,"descrizione":"Svuotamento","tabella_riferimento":"cestini","immagine":"fa-trash"},{"id":2,"descrizione":"Lavaggio extra","tabella_riferimento":"cestini","immagine":"fa-tint"}],
              "tipi_esiti":[{"id":1,"id_tipo_attivita":1,"descrizione":"Fatto","chiuso":true,"motivazioni_obbligatorie":false,"visibile_dispositivo":true,"attivo":true},
                {"id":2,"id_tipo_attivita":1,"descrizione":"Non fatto","chiuso":false,"motivazioni_obbligatorie":true,"visibile_dispositivo":true,"attivo":true}],
              "missioni_tipi_esiti_wf":[{"id":1,"id_step_origine":2,"id_step_destinazione":1}],"tipi_turni":[{"id":1,"descrizione":"Mattino"}],
              "tipi_motivazioni":[{"id":1,"id_tipo_esito":2,"descrizione":"Auto in sosta","attivo":true,"visibile_dispositivo":true,"note_obbligatorie":false}],
              "tipi_obiettivi":[{"id":1,"descrizione":"Cestino"}],"tipi_segnalazioni":[{"id":1,"id_tipo_esito":2,"descrizione":"Cestino rotto","attivo":true,"visibile_dispositivo":true,"note_obbligatorie":false}],
              "tipi_materiali":[{"id_tipo_materiale":"carta","desc_materiale":"Carta","colore":"#FFFFFF"}],
              "enti":[{"id":5,"id_enti_tipologia":3,"descrizione":"Comune di Milano"},{"id":6,"id_enti_tipologia":1,"descrizione":"Altro"}],
              "comuni":[{"CodeComune":"F205","DescComune":"Milano"}],"missioni_schede_eseguito_stati":[{"id":1,"descrizione":"In corso"},{"id":2,"descrizione":"Chiusa"}],
              "tipi_schede":[{"id":1,"descrizione":"Ordinaria","priorita":2,"colore":"#000000"}]},
             "templates":{"packages":[{"id":1,"descrizione":"Foto del cestino"}],"templates":[{"id":7,"descrizione":"Foto"}],
              "template_package":[{"id":1,"id_template":7,"id_package":1,"ordine":1,"obbligatorio":true}],"template_tipi_esiti":[{"id":1,"id_template":7,"id_tipo_esito":2}]},
             "magazzino":[{"id_tipo":"1","codice":"C123"}]}
            """;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CustomFixture fx;
    private final CustomInfo info = new CustomInfo(new Date(), new Date(), 1);
    private TaskiClass taski;

    @Before
    public void setUp() throws Exception {
        fx = new CustomFixture(tmp.newFolder("server"), USERS, TASKI);
        // the download into taskievo.db
        fx.mdb.LoadOrInitCustomClassList(Customizations.TASKI, info, true, true);
        assertEquals("DONE ", fx.nextEvent(0));
        taski = fx.mdb.customizations.taski;
        User user = new User();
        user.Name = "mario";
        user.Password = "pw1";
        user.operatore = new Operatori();
        user.operatore.ID = 1;
        java.lang.reflect.Field f = LoginUserManager.class.getDeclaredField("currentUser");
        f.setAccessible(true);
        f.set(null, user);
    }

    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Field f = LoginUserManager.class.getDeclaredField("currentUser");
        f.setAccessible(true);
        f.set(null, null);
        fx.stop();
    }

    private MissioneInfo mission() {
        List<MissioneInfo> list = taski.getMissioniList(1, false, 500);
        assertEquals(1, list.size());
        return list.get(0);
    }

    private int received(String kind) {
        return (int) DatabaseUtils.queryNumEntries(fx.server.getStore(), "__received", "kind = ?", new String[]{kind});
    }

    @Test
    public void downloadGivesMissionsAndLookups() {
        MissioneInfo m = mission();  // the server keeps only operator 1's sheets
        assertEquals("Spazzamento centro", m.getNome());
        assertEquals(Arrays.asList(1, 12), m.getOperatori());
        assertEquals(Arrays.asList(3, 4), m.getMezziNice());
        assertEquals("Turno Mattino", m.getTurno());
        assertEquals("Chiusa", taski.getStatoMissione(2));
        assertEquals("Spazzamento", taski.getCategorieList().get(0).getDescrizione());
        assertEquals("Milano", taski.getComuniList().get(0).getDescrizione());
        assertEquals(1, taski.getEntiList().size());
        assertEquals("Carta", taski.getMaterialiList().get(0).getDesc_materiale());
        assertEquals("Ordinaria", taski.getTipiSchedeList().get(0).getDescrizione());
        assertEquals("EF456GH", taski.getMezzo(4).getTarga());
        assertEquals("Bianchi", DatabaseUtils.stringForQuery(fx.mdb.getCurrentDB(), "SELECT cognome FROM OperatoriInfo WHERE id = 12", null));
        // the sheet done came without num_tronchi_esitati
        assertEquals(1, taski.getSchedeEseguito(10, 100, 500, taski.getMissioniList(1, true, 500)).size());
    }

    @Test
    public void browseGoalsActivitiesAndSearch() {
        MissioneInfo m = mission();
        List<ObiettiviInfo> goals = taski.getObiettiviByUser(m, true);
        assertEquals(3, goals.size());
        assertEquals(3, taski.getAttivitaList(goals, 500).size());
        assertEquals(21, taski.searchAttivitaList("31", 500).get(0).getId());
        assertTrue(taski.searchAttivitaList("Torino", 500).isEmpty());
        Location here = new Location("test");
        here.setLatitude(45.4601);
        here.setLongitude(9.1901);
        List<ObiettiviInfo> near = taski.searchAttivitaProssimita(here, 200, "4326", 500);
        assertEquals(1, near.size());  // goal 21 is ~780 m away, goal 22 has no geometry
        assertEquals(20, near.get(0).getId());
    }

    @Test
    public void extraActivityAndOutcomeAreQueuedAndSynced() throws Exception {
        MissioneInfo m = mission();
        ObiettiviInfo goal = taski.getObiettiviByUser(m, true).get(0);
        List<AttivitaInfo> possible = taski.getPossibleAttivitaList(goal, m);
        assertEquals("Lavaggio extra", possible.get(0).getDescrizione());
        possible.get(0).setNewCounter(1);
        taski.addNewAttivata(new ArrayList<>(possible));
        List<AttivitaInfo> acts = taski.getAttivitaList(Arrays.asList(goal), 500);
        assertEquals(2, acts.size());

        AttivitaInfo act = acts.get(0).getId() == 30 ? acts.get(0) : acts.get(1);
        assertEquals("-1", acts.get(0).getId() == 30 ? acts.get(1).getChiave_riferimento() : acts.get(0).getChiave_riferimento());
        EsitiInfo notDone = null;
        for (EsitiInfo e : taski.getEsitiList(act, false, null)) if (e.id == 2) notDone = e;
        List<String> steps = new ArrayList<>();
        for (TemplatePackageInfo t : notDone.getTemplates()) steps.add(t.getDescrizione());
        assertEquals(Arrays.asList("Foto del cestino", "MOTIVAZIONI", "SEGNALAZIONI"), steps);
        assertTrue(taski.Verifica_Nuovo_Esito(2, 1));

        EsitoAttivita esito = new EsitoAttivita(notDone, m, act, "DEV1", 1, 3);
        esito.setIdMissioniSchedaEseguito(500);
        esito.setIdTipoMotivazione(1);
        taski.putNewEsito(esito, esito.getJsonObject());
        assertEquals(2, (int) taski.getAttivitaList(Arrays.asList(goal), 500).get(0).getId_tipo_ultimo_esito());

        fx.mdb.StartSyncSql(info, 640, 0, 0);
        assertTrue(fx.nextEvent(1).startsWith("DONE "));
        assertEquals(1, received("esito"));
        // after the full reload the outcome comes back from the server
        AttivitaInfo back = taski.getAttivitaList(taski.getObiettiviByUser(mission(), true), 500).get(0);
        assertEquals(2, (int) back.getId_tipo_ultimo_esito());
    }

    @Test
    public void mixedQueueIsPushedAndUnsentAttachmentsKept() throws Exception {
        MissioneInfo m = mission();
        m.setId_schedaEseguito(500);
        List<AttivitaInfo> acts = taski.getAttivitaList(taski.getObiettiviByUser(m, true), 500);
        EsitiInfo done = null;
        for (EsitiInfo e : taski.getEsitiList(acts.get(0), false, null)) if (e.id == 1) done = e;

        // a "tronchi" outcome, then 10 ordinary outcomes with a photo each, while a sheet is worked on:
        // 10 rows go in this sync (the tronchi one and 9 ordinary ones), the last stays queued
        EsitoAttivita tronco = new EsitoAttivita(done, m, acts.get(1), "DEV1", 1, 3);
        tronco.setDescrizione("tronchi");
        taski.putNewEsitiTronchi(Arrays.asList(tronco));
        File dir = fx.activity.getExternalFilesDir(null);
        for (int i = 1; i <= 10; i++) {
            Files.write(new File(dir, "file_" + i + ".txt").toPath(), new byte[]{1});
            EsitoAttivita esito = new EsitoAttivita(done, m, acts.get(0), "DEV1", 1, 3);
            esito.setId(100 + i);
            JSONObject body = esito.getJsonObject();
            body.put("CampiRegistrazione", new JSONObject().put("file_" + i + ".txt", "file_" + i + ".txt"));
            taski.putNewEsito(esito, body);
        }
        fx.mdb.StartSyncSql(info, 640, 0, 500);
        assertEquals("DONE OK", fx.nextEvent(1));
        assertEquals(10, received("esito"));
        assertEquals(1, DatabaseUtils.queryNumEntries(fx.mdb.getCurrentDB(), "sync_status"));
        long left = DatabaseUtils.longForQuery(fx.mdb.getCurrentDB(), "SELECT element_id FROM sync_status", null);
        assertTrue(new File(dir, "file_" + (left - 100) + ".txt").exists());
    }

    @Test
    public void startStopOnlineOfflineSentOnce() throws Exception {
        MissioneInfo m = mission();
        m.setId_schedaEseguito(500);
        User user = LoginUserManager.getCurrentUser();
        Mezzo mezzo = new Mezzo();
        mezzo.ID = 3;
        taski.Start_Missione(m, user, mezzo, null, "DEV1").blockingFirst().close();
        taski.Stop_Missione(m, user, mezzo, null, "DEV1", new Date());
        assertEquals(2, received("evento"));

        ConnectivityManager cm = (ConnectivityManager) fx.activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        taski.Stop_Missione(m, user, mezzo, null, "DEV1", new Date());
        assertEquals(1, DatabaseUtils.queryNumEntries(fx.mdb.getCurrentDB(), "EVENTI_MISSIONE"));
        assertEquals(2, received("evento"));

        // a queued outcome on the sheet: the sync pushes it and keeps the local data
        ContentValues row = new ContentValues();
        row.put("element_id", 31);
        row.put("custom_body", "{\"Id\":31,\"idMissione\":10,\"IdTipoEsito\":1,\"IdMissioniSchedaEseguito\":500}");
        fx.mdb.getCurrentDB().insert("sync_status", null, row);
        fx.mdb.StartSyncSql(info, 640, 10, 500);
        assertEquals(3, received("evento"));
        assertEquals(0, DatabaseUtils.queryNumEntries(fx.mdb.getCurrentDB(), "EVENTI_MISSIONE"));
        CustomFixture.await(() -> received("esito") == 1 && DatabaseUtils.queryNumEntries(fx.mdb.getCurrentDB(), "sync_status") == 0);
        try (Cursor c = fx.server.getStore().rawQuery("SELECT body FROM __received WHERE kind = 'evento' ORDER BY id", null)) {
            List<Integer> types = new ArrayList<>();
            while (c.moveToNext()) types.add(new JSONObject(c.getString(0)).getInt("id_tipo_evento"));
            assertEquals(Arrays.asList(1, 2, 2), types);
        }
    }

    @Test
    public void warehouseCodeCheck() {
        assertEquals(1, taski.verificaMagazzino("1", "C123"));
        assertEquals(0, taski.verificaMagazzino("1", "C999"));
    }
}
