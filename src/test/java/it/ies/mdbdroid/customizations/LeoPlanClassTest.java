package it.ies.mdbdroid.customizations;

import static org.junit.Assert.assertEquals;

import it.ies.mdbdroid.CustomInfo;
import it.ies.mdbdroid.Customizations;
import it.ies.mdbdroid.customizations.leoplan.PianificazioniInfo;
import it.ies.mdbdroid.customizations.leoplan.PlanIndisponibilita;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LeoPlan: the week plan, the resources, unavailability saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class LeoPlanClassTest {
    static final String DEFS = """
            {"users":[],"tables":[{"TableName":"p_anagraficamezzi_tipi_indisponibilita","Columns":[{"Name":"id","DataType":1},{"Name":"descrizione","DataType":0}],
              "Rows":[{"id":1,"descrizione":"Guasto"}]},
             {"TableName":"operatori_tipi_indisponibilita","Columns":[{"Name":"id","DataType":1},{"Name":"descrizione","DataType":0}],
              "Rows":[{"id":1,"descrizione":"Ferie"},{"id":2,"descrizione":"Malattia"}]}]}
            """;
    /**
     * One sheet falls in the week of 17 December and one a week later. The later one must not
     * appear in the week's plan.
     */
    static final String PLAN = """
            {"schedePianificate":[{"data":"2026-12-16T06:00:00","id_missione":10,"desc_missione":"Spazzamento","id_scheda":100,"desc_turno":"Mattino"},
               {"data":"2026-12-23T06:00:00","id_missione":11,"desc_missione":"Altra settimana","id_scheda":101}],
             "risorse":{"limiteOperatoriScheda":3,"limiteMezziScheda":1,"mezzi":[{"id":3,"targa":"AB123CD"}],"operatori":[]}}
            """;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CustomFixture fx;

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void weekPlanResourcesAndUnavailability() throws Exception {
        fx = new CustomFixture(tmp.newFolder("server"), DEFS, PLAN);
        fx.mdb.LoadCustomClassList(Customizations.LEOPLAN);
        LeoPlanClass plan = fx.mdb.customizations.leoplan;
        // Parsing and formatting in one fixed zone keeps the checks independent of the JVM's
        // default zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        // 17 December 2026 is a Thursday. The seven days start on Monday the 14th, so index 0 has
        // no sheets and index 2 is Wednesday the 16th.
        CustomInfo info = new CustomInfo(f.parse("2026-12-17 10:00"), f.parse("2026-12-17 10:00"), 1);

        List<PianificazioniInfo> week = plan.getPianificazioni(info);
        assertEquals(7, week.size());
        assertEquals(0, week.get(0).schede.size());
        assertEquals("Spazzamento", week.get(2).schede.get(0).desc_missione);  // Wednesday 16
        assertEquals("2026-12-16 06:00", f.format(week.get(2).schede.get(0).data));
        assertEquals("AB123CD", plan.getAllRisorse(info).mezzi.get(0).targa);
        assertEquals("Guasto", plan.getTipiAnomalieMezzi(info).get(0).descrizione);
        assertEquals(2, plan.getTipiAnomalieOperatori(info).size());

        // The id returned by the save must be the one the list later reports.
        Integer id = plan.saveLeoPlanAnomaliaMezzo(info, new JSONObject("{\"id_mezzo\":3,\"id_tipo\":1,\"description\":\"Gomma a terra\","
                + "\"start_date\":\"2026-12-17T08:00:00\",\"end_date\":\"2026-12-17T12:00:00\",\"all_day\":false}"));
        // An all-day entry is saved with no start or end date.
        plan.saveLeoPlanAnomaliaOperatore(info, new JSONObject("{\"id_operatore\":1,\"id_tipo\":2,\"description\":\"Influenza\",\"all_day\":true}"));
        List<PlanIndisponibilita> list = plan.getIndisponibilitaMezziList(info, 3);
        assertEquals(1, list.size());
        assertEquals(id, list.get(0).id);
        assertEquals("Gomma a terra", list.get(0).description);
        assertEquals("2026-12-17 08:00", f.format(list.get(0).start_date));
        // The list is filtered by vehicle, and vehicle 4 has no entries.
        assertEquals(0, plan.getIndisponibilitaMezziList(info, 4).size());
        assertEquals("Influenza", plan.getIndisponibilitaOperatoriList(info, 1).get(0).description);
    }
}
