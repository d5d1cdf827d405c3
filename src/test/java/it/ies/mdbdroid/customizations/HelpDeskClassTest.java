package it.ies.mdbdroid.customizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.location.Location;

import it.ies.mdbdroid.Customizations;
import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.support.models.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HelpDesk: lookups, tickets near a position and by client, the upload of the four types. */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskClassTest {
    /**
     * The categories are kept in id order, so index 1 is "Cassonetto rotto". $Vie has one street
     * in F205 and one in L219, so getVie("F205") returns one.
     */
    static final String DEFS = """
            {"users":[{"username":"mario","password":"pw1","ID":1}],
             "tables":[{"TableName":"hd_disservizio_categorie","Columns":[{"Name":"id","DataType":1},{"Name":"descrizione","DataType":0}],
                 "Rows":[{"id":1,"descrizione":"Cassonetto pieno"},{"id":2,"descrizione":"Cassonetto rotto"}]},
               {"TableName":"$comuni","Columns":[{"Name":"CodeComune","DataType":0},{"Name":"DescComune","DataType":0}],"Rows":[{"CodeComune":"F205","DescComune":"Milano"}]},
               {"TableName":"$Vie","Columns":[{"Name":"CodeVia","DataType":0},{"Name":"DescVia","DataType":0},{"Name":"CodeComune","DataType":0}],
                 "Rows":[{"CodeVia":"1","DescVia":"Via Torino","CodeComune":"F205"},{"CodeVia":"2","DescVia":"Via Roma","CodeComune":"L219"}]}]}
            """;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CustomFixture fx;

    private static Location at(double lat, double lng) {
        Location l = new Location("test");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    /**
     * The customer string becomes customer.json. HELPDESK must be loaded before HelpDeskClasse is
     * read.
     */
    private HelpDeskClass start(String customer) throws Exception {
        fx = new CustomFixture(tmp.newFolder("server"), DEFS, customer);
        fx.mdb.LoadCustomClassList(Customizations.HELPDESK);
        return fx.mdb.customizations.HelpDeskClasse;
    }

    @After
    public void tearDown() {
        // fx is set only when start() runs, so a test that fails earlier leaves it null.
        if (fx != null) fx.stop();
    }

    @Test
    public void lookupsAndTicketsNearAndByClient() throws Exception {
        // tickets placed in EPSG:3003 (metres): 1 and 3 at the square, 2 about 80 m away
        String near = MDBGeoHelper.getDBCoordinates(at(45.4642, 9.1900), "3003");
        // 0.0007° of latitude is about 111 km × 0.0007 ≈ 78 m north of near.
        String far = MDBGeoHelper.getDBCoordinates(at(45.4649, 9.1900), "3003");
        HelpDeskClass hd = start("{\"tickets\":["
                + "{\"id\":1,\"id_tipologia\":1,\"id_cliente\":\"C1\",\"geometry\":\"" + near + "\"},"
                + "{\"id\":2,\"id_tipologia\":1,\"id_cliente\":\"C1\",\"geometry\":\"" + far + "\"},"
                + "{\"id\":3,\"id_tipologia\":1,\"id_cliente\":\"C2\",\"geometry\":\"" + near + "\"},"
                + "{\"id\":4,\"id_tipologia\":2,\"id_cliente\":\"C1\",\"geometry\":\"" + near + "\"}]}");
        assertEquals("Cassonetto rotto", hd.getAnomalia_Categorie().get(1).descrizione);
        assertEquals("Milano", hd.getComuni().get(0).DescComune);
        assertEquals(1, hd.getVie("F205").size());

        List<Integer> ids = new ArrayList<>();
        // The query point is 0.00005° (about 6 m) north of near and about 72 m from far. Within 50
        // m that keeps tickets 1 and 3. Ticket 4 is near but of type 2.
        for (Helpdesk.Ticket_Esistenti t : hd.getElenco_Posizione(at(45.46425, 9.1900), "3003", 1)) ids.add(t.getID());
        assertEquals(Arrays.asList(3, 1), ids);  // newest first, within 50 m, of the type
        ids.clear();
        // Client C1 and type 1 give tickets 1 and 2. Ticket 3 belongs to C2 and ticket 4 is of
        // type 2. No position is given, so distance plays no part.
        for (Helpdesk.Ticket_Esistenti t : hd.getElencoHelpDesk("C1", null, 1)) ids.add(t.getID());
        assertEquals(Arrays.asList(2, 1), ids);
    }

    @Test
    public void uploadOfTheFourTypes() throws Exception {
        HelpDeskClass hd = start("{}");
        File dir = tmp.newFolder("photos");
        Files.write(new File(dir, "foto1.txt").toPath(), "foto".getBytes());
        List<Helpdesk.Segnalazioni> tickets = new ArrayList<>();
        for (int tipo = 1; tipo <= 4; tipo++) {
            Helpdesk.Segnalazioni s = new Helpdesk.Segnalazioni();
            s.setID(tipo);
            s.setId_tipologia(tipo);
            s.setId_categoria(1);
            s.setData_inserimento(new Date());
            s.setNote("ticket " + tipo);
            // Only ticket 1 carries an attachment, the one the check at the end expects in the
            // server's documents folder.
            s.setFileAllegati(tipo == 1 ? Collections.singletonList("foto1.txt") : new ArrayList<>());
            if (tipo != 4) s.setLocation(at(45.4642, 9.19));  // the server refuses a ticket without position
            tickets.add(s);
        }
        User user = new User();
        user.Name = "mario";
        user.Password = "pw1";
        // The call returns null even though ticket 4 is refused. The refusal arrives only through
        // onSentWithMDBEndUserException, as the first event.
        assertEquals(null, fx.mdb.customizations.syncHelpDesk(tickets, 640, dir, "3003", fx.activity, user, null));
        assertEquals("REJECTED 4 Posizione mancante", fx.nextEvent(0));
        // Types 1 to 3 each arrive exactly once under their own kind. Refused type 4 is not
        // counted.
        for (String kind : new String[]{"ticket_Disservizio", "ticket_Abbandono", "ticket_NonConformita"}) {
            assertEquals(kind, 1, DatabaseUtils.queryNumEntries(fx.server.getStore(), "__received", "kind = ?", new String[]{kind}));
        }
        // The stored name only ends with the file name, and foto1.txt is the only document sent.
        assertTrue(new File(tmp.getRoot(), "server/documents").list()[0].endsWith("foto1.txt"));
    }
}
