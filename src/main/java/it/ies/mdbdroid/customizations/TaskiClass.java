/*
 * Reads and writes the mission data held in the SQLite database that the MDB caller exposes
 * through getCurrentDB(). It covers missions and their assigned sheets, executed sheets,
 * objectives grouped by street or by single objective, activities, outcome types with their
 * template packages, and the lookup tables, and maps each result row into the taski info models.
 * Many queries swap the table name EsitazioniInfo for the subquery from Get_Esitazioni_Query, so
 * only the newest outcome per activity of one executed sheet counts as done. Outcomes are saved
 * locally together with a sync_status row, and mission start and stop events go to the server
 * through caller.instance; a failed or offline stop is stored in EVENTI_MISSIONE instead.
 */
package it.ies.mdbdroid.customizations;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Single;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.customizations.Classes.Missioni_Attivita_Obiettivi;
import it.ies.mdbdroid.customizations.taski.AttivitaInfo;
import it.ies.mdbdroid.customizations.taski.CategorieInfo;
import it.ies.mdbdroid.customizations.taski.ComuniInfo;
import it.ies.mdbdroid.customizations.taski.Enti;
import it.ies.mdbdroid.customizations.taski.EsitiInfo;
import it.ies.mdbdroid.customizations.taski.EsitoAttivita;
import it.ies.mdbdroid.customizations.taski.MezziInfo;
import it.ies.mdbdroid.customizations.taski.MissioneInfo;
import it.ies.mdbdroid.customizations.taski.MissioniSchedeEseguitoInfo;
import it.ies.mdbdroid.customizations.taski.MotivazioniInfo;
import it.ies.mdbdroid.customizations.taski.ObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.OperatoriInfo;
import it.ies.mdbdroid.customizations.taski.TemplatePackageInfo;
import it.ies.mdbdroid.customizations.taski.TipiMateriali;
import it.ies.mdbdroid.customizations.taski.TipiSchede;
import it.ies.support.common.Common;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Its only state is the MDB reference. Every method goes through caller.getCurrentDB(), so each
 * call runs against whichever database the caller has open at that moment.
 */
public class TaskiClass{

    /**
     * The caller supplies the database, the Android context (ctx), toasts, table checks
     * (verificaTabelle) and the network service `instance`. No method here checks it for null, so
     * the constructor must receive a non-null MDB.
     */
    private MDB caller = null;

    public TaskiClass( MDB caller)
    {
        this.caller = caller;
    }

    /**
     * The query is chosen by the first id that is positive, checked in this order: executed sheet,
     * then sheet, then mission, and with none positive every row is read. For example,
     * IDMissione=5, IDMissioneScheda=0 and IDMissioneSchedaEseguito=12 take the first branch and
     * read only row 12 of mission 5. When missioni is given, each row also gets the name and
     * category of the mission whose id matches.
     */
    public List<MissioniSchedeEseguitoInfo> getSchedeEseguito( int IDMissione , int IDMissioneScheda , int IDMissioneSchedaEseguito, List<MissioneInfo> missioni )
    {
        // Both tables must exist even when only the sheet branch joins MissioniSchedeRelazioni. If
        // either is missing the result is an empty list and no query is run.
        if ( ! Common.isTableExists( Collections.singletonList( "missioni_schede_eseguito" ) , caller.getCurrentDB() ) ) return new ArrayList<>();
        if ( ! Common.isTableExists( Collections.singletonList( "MissioniSchedeRelazioni" ) , caller.getCurrentDB() ) ) return new ArrayList<>();

        String sql = "";
        if ( IDMissioneSchedaEseguito > 0 ) {
            sql = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito where id_missione=" + IDMissione + " and id=" + IDMissioneSchedaEseguito + " order by id_stato, data_inizio desc";
        } else if ( IDMissioneScheda > 0 ) {
            sql = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito";
            // The join puts the given sheet id into the join condition. The where clause below
            // then keeps only the rows whose own id equals the related executed-sheet id.
            sql += String.format( "      LEFT JOIN MissioniSchedeRelazioni r on r.id_missione_scheda = %s\n" , IDMissioneScheda );
            // In every branch rows are ordered by state first, then by the newest start date
            // within each state.
            sql += " where id_missione=" + IDMissione + " and id=r.id_missione_scheda_eseguito order by id_stato, data_inizio desc";
        } else if ( IDMissione > 0 ) {
            sql = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito where id_missione=" + IDMissione + " order by id_stato, data_inizio desc";
        } else {
            sql = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito order by id_stato, data_inizio desc";
        }

        List<MissioniSchedeEseguitoInfo> schede = new ArrayList<>();
        // Every getter below reads a column by its position in the select list. Adding or
        // reordering selected columns shifts these indexes and must be matched here.
        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {

                 MissioniSchedeEseguitoInfo scheda = new MissioniSchedeEseguitoInfo();
                 scheda.setID( cursor.getInt(0) );
                 scheda.setIDMissione( cursor.getInt(1) );
                 scheda.setData_inizio( cursor.getString(2) );
                 scheda.setOperatori( cursor.getString(3) );
                 scheda.setMezzi( cursor.getString(4) );
                 scheda.setNum_attivita_esitate( cursor.getInt(5) );
                 scheda.setPerc_completamento( cursor.getInt(7) );
                 // The stored kilometre values are turned into metres for the _m_ setters. For
                 // example, 2.5 km becomes 2500.0.
                 scheda.set_m_eseguito_servizio( (float)1000 * cursor.getFloat(8) );
                 scheda.set_m_eseguito_totali( (float)1000 * cursor.getFloat(9) );
                 scheda.setStato( cursor.getInt(10) );
                 scheda.setData_fine( cursor.getString(11) );

                 // A linear search for the mission with the same id, where the first match wins. A
                 // null or empty list, or no match, leaves the name and category unset.
                 if ( missioni != null && missioni.size() > 0 ) {
                     MissioneInfo missione_sel = null;
                     for ( MissioneInfo missione : missioni ) {
                         if ( missione.getId_missione() == cursor.getInt(1) ) {
                             missione_sel = missione;
                             break;
                         }
                     }
                     if ( missione_sel != null ) {
                        scheda.setNomeMissione( missione_sel.getNome() );
                        scheda.setDescCategoriaMissione( missione_sel.getDescrizione_Categoria() );
                     }
                 }

                 schede.add( scheda );

            } while( cursor.moveToNext() );
        }
        cursor.close();

        return schede;
    }

    /**
     * Writes the new executed-sheet state into one SchedeInfo row. The call does nothing if the
     * table is missing, and changes nothing if no row has that id.
     */
    public void updateStatoSchede( int IDSchedeInfo , int newStato ) {
        if ( ! Common.isTableExists( Collections.singletonList( "SchedeInfo" ) , caller.getCurrentDB() ) ) return;
        String sql = String.format( "update SchedeInfo SET id_stato_scheda_eseguito=%s where id=%s" ,newStato, IDSchedeInfo );
        caller.getCurrentDB().execSQL( sql );
    }

    /**
     * Inserts an executed-sheet row that starts now, with all its counters at zero. Only the first
     * operator and the first vehicle of the given lists are stored. An empty list throws inside
     * the try, so nothing is inserted and only a debug log is written.
     */
    public void addNewSchedeEseguito( MissioniSchedeEseguitoInfo missione_ref )
    {
        try {
            String sqlString = String.format("INSERT INTO missioni_schede_eseguito(id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, id_missioni_schede, km_eseguito_servizio, id_stato) VALUES (%s,%s,'%s','%s','%s',%s,%s,%s,%s,%s,%s)",
                    missione_ref.getID(),
                    missione_ref.getIDMissione(),
                    Common.Date_ToJsonFormat( new Date() ),
                    missione_ref.get_Operatori().get(0),
                    missione_ref.get_Mezzi().get(0),
                    0, // num_attivita_esitate
                    0, // num_tronchi_esitati
                    0, // perc_completamento
                    missione_ref.getIDMissioneScheda(),
                    0,
                    missione_ref.getStato()
            );
            // Any failure here, including a duplicate id, is only logged. The caller gets no
            // signal that the row was not written.
            caller.getCurrentDB().execSQL( sqlString );
        } catch ( Exception ex ) {
            Timber.tag("TASKICLASS").d( "ERRORE INSERT SCHEDA ESEGUITO"  );
        }
    }

    /**
     * The state is always written first, in its own statement. The end date is then written only
     * if the schema has the data_fine column, and Common.GetNULL_str_SQL builds its SQL literal.
     */
    public void updateStatoSchedeEseguito( int IDMissioneSchedaEseguito , int newStato, String data_fine ) {
        try {
            if ( ! Common.isTableExists( Collections.singletonList( "missioni_schede_eseguito" ) , caller.getCurrentDB() ) ) return;
            String sqlString =  String.format("UPDATE missioni_schede_eseguito SET id_stato=%s WHERE id=%s"
                    , newStato
                    , IDMissioneSchedaEseguito
            );
            caller.getCurrentDB().execSQL(sqlString);

            // Returning here still keeps the state update on older schemas that lack data_fine.
            if ( ! Common.isColumnExists( "missioni_schede_eseguito" , "data_fine" , caller.getCurrentDB() ) ) return;
            sqlString =  String.format("UPDATE missioni_schede_eseguito SET data_fine=%s WHERE id=%s"
                    , Common.GetNULL_str_SQL( data_fine )
                    , IDMissioneSchedaEseguito
            );
            caller.getCurrentDB().execSQL(sqlString);

        } catch ( Exception ex ) {
            Timber.tag("TASKICLASS").d( "ERRORE UPDATE SCHEDA ESEGUITO"  );
        }
    }

    /**
     * One row comes back per assigned sheet (SchedeInfo), or per mission when it has no sheet,
     * because of GROUP BY IFNULL(t.id, m.id). Sheets are matched to the operator through a
     * colon-separated list. For example, '3:17:42' becomes ':3:17:42:', which matches '%:17:%' for
     * operator 17 but not '%:1:%' for operator 1. Sheets with an empty or null operator list are
     * visible to every operator.
     */
    public List<MissioneInfo> getMissioniList( int id_operatore, boolean getAll, int IDMissioneSchedaEseguito ) {

        String sql = String.format("SELECT t.id, m.id as id_missione, t.data, tt.descrizione as DescTurno, t.id_mezzo, t.id_operatore, m.num_attivita, m.nome, NULL as \"descrizione_turno\", NULL as \"colore_turno\", count(t.id) as \"numero_obiettivi\", m.num_obiettivi, m.perc_completamento, COUNT(es.id_tipo_esito) as \"fatte\", m.pianificata, m.id, COUNT(r.id) as \"numero_attivita\", ct.Descrizione as Desc_Categoria, o.valori_rapidi, m.comuni, m.materiali, m.id_missioni_tipi, m.id_ente_rendicontazione, t.materiali, t.note, m.lunghezza, t.id_stato_scheda_eseguito, ts.priorita, ts.descrizione, t.id_missione_scheda_eseguito, case when almeno_una_scheda.id_missione is null then 0 else 1 end as almeno_una_scheda_eseguito FROM MissioneInfo m\n" +
                "      LEFT JOIN SchedeInfo t on m.id = t.id_missione\n" +
                "      LEFT JOIN ObiettiviInfo o on o.id_missione = m.id\n" +
                "      LEFT JOIN AttivitaInfo r on o.id = r.id_obiettivo\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = r.id " +
                "      LEFT JOIN CategorieInfo ct on ct.id = m.id_missioni_categorie \n" +
                "      LEFT JOIN TipiTurniInfo tt on tt.id = t.id_missioni_tipi_turni \n" +
                "       LEFT JOIN TipiSchede ts on ts.id = t.id_tipo_scheda \n" +
                "       LEFT join ( select id_missione from missioni_schede_eseguito group by id_missione ) almeno_una_scheda on almeno_una_scheda.id_missione = m.id \n" +
                "       WHERE ( ( ':' || t.id_operatore || ':' ) LIKE '%%:%s:%%' or t.id_operatore = '' or t.id_operatore is null ) \n" +
                "      GROUP BY IFNULL(t.id, m.id)\n" +
                "      ORDER BY t.data", id_operatore);
        if ( getAll ) {
            // With getAll the filtered query is thrown away and replaced by the same select
            // without any WHERE, so every operator's sheets are returned.
            sql = "SELECT t.id, m.id as id_missione, t.data, tt.descrizione as DescTurno, t.id_mezzo, t.id_operatore, m.num_attivita, m.nome, NULL as \"descrizione_turno\", NULL as \"colore_turno\", count(t.id) as \"numero_obiettivi\", m.num_obiettivi, m.perc_completamento, COUNT(es.id_tipo_esito) as \"fatte\", m.pianificata, m.id, COUNT(r.id) as \"numero_attivita\", ct.Descrizione as Desc_Categoria, o.valori_rapidi, m.comuni, m.materiali, m.id_missioni_tipi, m.id_ente_rendicontazione, t.materiali, t.note, m.lunghezza, t.id_stato_scheda_eseguito, ts.priorita, ts.descrizione, t.id_missione_scheda_eseguito, case when almeno_una_scheda.id_missione is null then 0 else 1 end as almeno_una_scheda_eseguito  FROM MissioneInfo m\n" +
                    "      LEFT JOIN SchedeInfo t on m.id = t.id_missione\n" +
                    "      LEFT JOIN ObiettiviInfo o on o.id_missione = m.id\n" +
                    "      LEFT JOIN AttivitaInfo r on o.id = r.id_obiettivo\n" +
                    "      LEFT JOIN EsitazioniInfo es on es.id_attivita = r.id " +
                    "      LEFT JOIN CategorieInfo ct on ct.id = m.id_missioni_categorie \n" +
                    "      LEFT JOIN TipiTurniInfo tt on tt.id = t.id_missioni_tipi_turni \n" +
                    "       LEFT JOIN TipiSchede ts on ts.id = t.id_tipo_scheda \n" +
                    "       LEFT join ( select id_missione from missioni_schede_eseguito group by id_missione ) almeno_una_scheda on almeno_una_scheda.id_missione = m.id \n" +
                    "       GROUP BY IFNULL(t.id, m.id)\n" +
                    "      ORDER BY t.data";
        }
        // String.replace swaps every EsitazioniInfo in the original text for the latest-outcome
        // subquery. It does not scan its own output again, so the EsitazioniInfo inside the
        // inserted subquery stays as a real table name.
        sql = sql.replace("EsitazioniInfo" , String.format( "( %s )" , Get_Esitazioni_Query( IDMissioneSchedaEseguito ) ) );

        List<MissioneInfo> missioni = new ArrayList<>();

        List<String> tabelle = new ArrayList<>();
        tabelle.add("ObiettiviInfo");
        tabelle.add("TipiSchede");
        tabelle.add("EsitazioniInfo");
        tabelle.add("TipiTurniInfo");
        tabelle.add("MissioneInfo");
        tabelle.add("SchedeInfo");
        tabelle.add("AttivitaInfo");
        tabelle.add("CategorieInfo");
        tabelle.add("missioni_schede_eseguito");
        tabelle.add("MissioniSchedeRelazioni");


        // Every one of these ten tables must exist, otherwise the method returns an empty list
        // before any schema change is made.
        if ( ! Common.isTableExists( tabelle , caller.getCurrentDB() ) ) return new ArrayList<>();


        // These checks add any column the select expects but an older database lacks. They must
        // run before the rawQuery below, or the query would fail on an unknown column. Each check
        // runs again on every call.
        if( !Common.isColumnExists("SchedeInfo", "id_missione_scheda_eseguito",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add id_missione_scheda_eseguito INTEGER");
        }
        if( !Common.isColumnExists("SchedeInfo", "id_tipo_scheda",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add id_tipo_scheda INTEGER");
        }

        if( !Common.isColumnExists("ObiettiviInfo", "valori_rapidi",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE ObiettiviInfo add valori_rapidi nvarchar(250)");
        }

        if( ! Common.isColumnExists("AttivitaInfo", "valori_rapidi", caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE AttivitaInfo add valori_rapidi nvarchar(250)");
        }

        if( ! Common.isColumnExists("ObiettiviInfo", "data_eliminazione", caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE ObiettiviInfo add data_eliminazione nvarchar(250)");
        }

        if( ! Common.isColumnExists("AttivitaInfo", "data_eliminazione", caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE AttivitaInfo add data_eliminazione nvarchar(250)");
        }

        if( ! Common.isColumnExists("AttivitaInfo", "da_riprogrammazione", caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE AttivitaInfo add da_riprogrammazione INTEGER");
        }

        if( ! Common.isColumnExists("AttivitaInfo", "dati_aggiuntivi", caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE AttivitaInfo add dati_aggiuntivi nvarchar(250)");
        }

        if( !Common.isColumnExists("SchedeInfo", "materiali",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add materiali nvarchar(250)");
        }

        if( !Common.isColumnExists("SchedeInfo", "note",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add note nvarchar(250)");
        }

        if( !Common.isColumnExists("SchedeInfo", "id_stato_scheda_eseguito",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add id_stato_scheda_eseguito INTEGER");
        }

        if( !Common.isColumnExists("MissioneInfo", "lunghezza",caller.getCurrentDB() ) )
        {
            caller.getCurrentDB().execSQL("ALTER TABLE MissioneInfo add lunghezza FLOAT");
        }


        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Missioni_Attivita_Obiettivi item = new Missioni_Attivita_Obiettivi();

                item.Set_id_Tabella_Missioni_Schede( cursor.getInt(0) );

                // Column 3 is the shift type description, and it is set only when it is non-empty.
                if ( cursor.getString(3) != null && ! cursor.getString(3).equals("") ) {
                    item.setTipo_Turno( cursor.getString(3) );
                }

                if ( cursor.getString(4) != null && ! cursor.getString(4).equals("") ) {
                    // For example, '4:9' becomes ["4", "9"]. The list is fixed-size because it
                    // comes from Arrays.asList.
                    item.mezziS = Arrays.asList( cursor.getString(4).split(":") ); // MEMO: separatore è ':' !!!
                }

                if ( cursor.getString(5) != null && ! cursor.getString(5).equals("") ) {
                    item.operatoriS = Arrays.asList( cursor.getString(5).split(":") ); // MEMO: separatore è ':' !!!
                }

                item.nome                  = cursor.getString(7);
                item.fatte                 = cursor.getInt(13);
                item.pianificata           = cursor.getInt(14);
                item.Set_id_Tabella_Missioni    ( cursor.getInt(15) );
                // The activity count comes from the mission's stored num_attivita in column 6, not
                // from the COUNT in column 16.
                item.numero_attivita       = cursor.getInt(6);
                item.descrizione_categoria = cursor.getString(17);
                item.valori_rapidi         = cursor.getString(18);

                String sComuni = cursor.getString(19);
                String sMateriali = cursor.getString(20);

                // A positive t.id means the row came from a SchedeInfo row. In that case the
                // sheet's own materials in column 23 replace the mission's materials read just
                // above.
                if ( cursor.getInt(0) > 0 ) {               // saremmo in una riga di scheda missione attribuita...
                    sMateriali = cursor.getString(23);      // materiali della scheda
                }

                item.id_missioni_tipi      = cursor.getInt(21);
                item.id_ente_rendicontazione   = cursor.getInt(22);

                String sNote = cursor.getString(24);
                float fLunghezza = cursor.getFloat(25);
                int ss = cursor.getInt(26);
                // A negative state becomes 0. A priority of zero or less becomes 1, and a negative
                // recovery sheet id becomes 0.
                int stato = Math.max( ss , 0 );
                int priorita = ( cursor.getInt(27) > 0 ? cursor.getInt(27) : 1 );
                String descrizione = cursor.getString(28);
                int id_missione_scheda_eseguito_recupero = Math.max( cursor.getInt(29) , 0 );

                // When the local ObiettiviInfo table has objectives for this mission, their count
                // replaces the stored objective count and the completion percentage is reset to 0.
                // Otherwise the stored values in columns 11 and 12 are used.
                int quanti = getOffLineCount(item);
                if ( quanti > 0 ) {
                    item.numero_obiettivi = quanti;
                    item.percentuale_completamento = 0;
                } else {
                    item.numero_obiettivi          = cursor.getInt(11);
                    item.percentuale_completamento = cursor.getInt(12);
                }

                // A missing or empty date falls back to the current time, so these rows sort as if
                // they were dated now in later code.
                Date date = new Date();
                if(cursor.getString(2) != null && cursor.getString(2).length() != 0) {
                    String str = cursor.getString(2);
                    item.data = Common.DateFromJsonDate(str);
                } else {
                    item.data = date;
                }
                MissioneInfo missioneitem = new MissioneInfo(item);
                missioneitem.setComuni( sComuni );
                missioneitem.setMateriali( sMateriali );
                missioneitem.setNote( sNote );
                missioneitem.setLunghezza( fLunghezza );
                missioneitem.setStato( stato );
                missioneitem.setTipoSchedaPriorita( priorita );
                missioneitem.setTipoSchedaDescrizione( descrizione );

                missioneitem.setId_schedaEseguitoRecupero( id_missione_scheda_eseguito_recupero );

                // Column 30 is 1 when any missioni_schede_eseguito row exists for the mission, and
                // 0 otherwise.
                int recuperoScheda = Math.max( cursor.getInt( 30 ) , 0 );    // 1 se la missione ha almeno una scheda eseguito

                missioneitem.set_Num_schedaEseguito( recuperoScheda );

                missioni.add( missioneitem );

            } while(cursor.moveToNext());

        }
        cursor.close();
        return missioni;
    }

    /**
     * Returns 0 when the database is null or closed, or when ObiettiviInfo is missing. Otherwise
     * it returns the number of objective rows stored for the mission.
     */
    private int getOffLineCount( Missioni_Attivita_Obiettivi missione ) {

        if ( caller.getCurrentDB() == null || ! caller.getCurrentDB().isOpen() ) return 0;
        String qSql = "";
        if( Common.isTableExists(Collections.singletonList("ObiettiviInfo"), caller.getCurrentDB())) {
            qSql = "SELECT count(*) FROM ObiettiviInfo where id_missione= " + missione.Get_id_Tabella_Missioni();
        } else {
            return 0;
        }

        Cursor cursor = caller.getCurrentDB().rawQuery(qSql, null);
        cursor.moveToFirst();
        int quantiOffline = cursor.getInt(0);
        cursor.close();
        return quantiOffline;
    }

    /**
     * Groups the mission's objectives by street and orders them by passage sequence. With
     * isCompleted every row is counted. Without it, numero_utenze counts only rows whose latest
     * outcome type is not closed, and rows with no outcome count as open. For example, a street
     * with three activities, two with closed outcomes and one with none, gets 1 and is kept. If
     * all three are closed it gets 0, and HAVING drops it.
     */
    public List<ObiettiviInfo> getObiettiviByVia( MissioneInfo missione , boolean isCompleted ) {

        List<ObiettiviInfo> obiettiviList = new ArrayList<>();

        List<String> tabelle = new ArrayList<>();
        tabelle.add("ObiettiviInfo");
        tabelle.add("TipiObiettiviInfo");
        tabelle.add("AttivitaInfo");
        tabelle.add("EsitazioniInfo");

        if ( caller.getCurrentDB().isOpen() && Common.isTableExists( tabelle , caller.getCurrentDB() ) ) {
            String sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, o.descrizione as \"descrizione_tipo_obiettivo\", o.immagine, o.colore, count(t.id) as \"numero_utenze\", count(t.data_inizio) as \"stats\" , COUNT(es.id_tipo_esito) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione FROM  main.ObiettiviInfo t\n" +
                    "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                    "      LEFT JOIN AttivitaInfo r on t.id = r.id_obiettivo\n" +
                    "      LEFT JOIN EsitazioniInfo es on es.id_attivita = r.id \n" +
                    "      WHERE t.id_missione = %s\n" +
                    "      GROUP BY t.via order by t.sequenza_passaggio", missione.getId_missione());

            if( ! isCompleted ) {
                sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, o.descrizione as \"descrizione_tipo_obiettivo\", o.immagine, o.colore, SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) as \"numero_utenze\", count(t.data_inizio) as \"stats\" , COUNT(es.id_tipo_esito) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione FROM  main.ObiettiviInfo t\n" +
                        "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                        "      LEFT JOIN AttivitaInfo r on t.id = r.id_obiettivo\n" +
                        "      LEFT JOIN EsitazioniInfo es on es.id_attivita = r.id \n" +
                        "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                        "      WHERE t.id_missione = %s\n" +
                        "      GROUP BY t.via having SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) > 0\n"+
                        "      order by t.sequenza_passaggio", missione.getId_missione());
            }

            // The executed sheet id comes from the mission. If it is not positive the subquery
            // returns no rows, so fatte is 0 and every activity counts as open.
            sql = sql.replace("EsitazioniInfo" , String.format( "( %s )" , Get_Esitazioni_Query( missione.getId_schedaEseguito() ) ) );

            Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    obiettiviList.add(new ObiettiviInfo(cursor , true , false));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return obiettiviList;
    }

    /**
     * Groups line segments by municipality and street, and sums their lengths. Here EsitazioniInfo
     * is queried directly, not through the latest-outcome subquery, and it is joined on the
     * objective id restricted to this executed sheet. Null municipalities or streets are ordered
     * as 'zzzzzz', which places them after names that sort below that text.
     */
    public List<ObiettiviInfo> getTronchibyVia(MissioneInfo missione , boolean isCompleted ) {

        List<ObiettiviInfo> obiettiviList = new ArrayList<>();

        List<String> tabelle = new ArrayList<>();
        tabelle.add("ObiettiviInfo");
        tabelle.add("EsitazioniInfo");

        if(caller.getCurrentDB().isOpen() && Common.isTableExists( tabelle , caller.getCurrentDB() ) ) {
            String sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, count(es.id_attivita) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione, sum(t.lunghezza), count(DISTINCT t.id), 0 as id_tipo_esito, t.id_tipo_attivita FROM main.ObiettiviInfo t\n" +
                    "      LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id and es.id_missioni_scheda_eseguito = %s\n" +
                    "      WHERE t.id_missione = %s\n"+
                    " group by t.comune,t.via order by case when t.comune is null then 'zzzzzz' else t.comune end,case when t.via is null then 'zzzzzz' else t.via end ", missione.getId_schedaEseguito(), missione.getId_missione());

            // The open-only variant replaces the DISTINCT count in column 16 with the number of
            // joined rows whose outcome type is not closed. HAVING then drops streets where that
            // number is 0.
            if( ! isCompleted ) {
                sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, count(es.id_attivita) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione, sum(t.lunghezza), SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END), 0 as id_tipo_esito, t.id_tipo_attivita FROM main.ObiettiviInfo t\n" +
                        "      LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id and es.id_missioni_scheda_eseguito = %s\n" +
                        "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                        "      WHERE t.id_missione = %s\n" +
                        "      group by t.comune,t.via\n" +
                        "      having SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) > 0\n"+
                        "      order by case when t.comune is null then 'zzzzzz' else t.comune end,case when t.via is null then 'zzzzzz' else t.via end ", missione.getId_schedaEseguito(), missione.getId_missione());

            }

            Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    obiettiviList.add(new ObiettiviInfo(cursor, true, true));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return obiettiviList;
    }

    /**
     * Returns one row per segment and outcome row, with no grouping. fatte is 1 when an outcome
     * row for this executed sheet is joined, and column 16 is always 0. If a segment has several
     * outcome rows for the sheet, it appears once for each of them.
     */
    public List<ObiettiviInfo> getTronchi(MissioneInfo missione , boolean isCompleted ) {

        List<ObiettiviInfo> obiettiviList = new ArrayList<>();

        List<String> tabelle = new ArrayList<>();
        tabelle.add("ObiettiviInfo");
        tabelle.add("EsitazioniInfo");

        if(caller.getCurrentDB().isOpen() && Common.isTableExists( tabelle , caller.getCurrentDB() ) ) {
            String sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, case when es.id is not null then 1 else 0 end as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione, t.lunghezza, 0, es.id_tipo_esito, t.id_tipo_attivita FROM main.ObiettiviInfo t\n" +
                    "      LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id and es.id_missioni_scheda_eseguito = %s\n" +
                    "      WHERE t.id_missione = %s\n" , missione.getId_schedaEseguito(), missione.getId_missione());

            if( ! isCompleted ) {
                sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, case when es.id is not null then 1 else 0 end as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione, t.lunghezza, 0, es.id_tipo_esito, t.id_tipo_attivita FROM main.ObiettiviInfo t\n" +
                        "      LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id and es.id_missioni_scheda_eseguito = %s\n" +
                        "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                        "      WHERE t.id_missione = %s and (CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) \n" , missione.getId_schedaEseguito(), missione.getId_missione());

            }

            Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    obiettiviList.add(new ObiettiviInfo(cursor, true, true));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return obiettiviList;
    }

    /**
     * One row per objective (GROUP BY t.id) of the mission, in passage sequence. Without viewAll,
     * objectives whose activities all have a closed latest outcome are left out by the HAVING
     * clause.
     */
    public List<ObiettiviInfo> getObiettiviByUser(MissioneInfo missione , boolean viewAll ) {
        List<ObiettiviInfo> obiettiviList = new ArrayList<>();

        List<String> tabelle = new ArrayList<>();
        tabelle.add("ObiettiviInfo");
        tabelle.add("TipiObiettiviInfo");
        tabelle.add("AttivitaInfo");
        tabelle.add("EsitazioniInfo");

        if(caller.getCurrentDB().isOpen() && Common.isTableExists( tabelle , caller.getCurrentDB() ) ) {
            String sql = String.format("SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, o.descrizione as \"descrizione_tipo_obiettivo\", o.immagine, o.colore, count(t.id) as \"numero_attivita\",  count(t.data_inizio) as \"stats\" , COUNT(es.id_tipo_esito) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione FROM ObiettiviInfo t\n" +
                    "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                    "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                    "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                    "      WHERE t.id_missione = %s\n" +
                    "      GROUP BY t.id order by t.sequenza_passaggio", missione.getId_missione());

            if( ! viewAll ) {
                sql = String.format( "SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, o.descrizione as \"descrizione_tipo_obiettivo\", o.immagine, o.colore, SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) as \"numero_attivita\",  count(t.data_inizio) as \"stats\" , COUNT(es.id_tipo_esito) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione FROM ObiettiviInfo t\n" +
                        "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                        "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                        "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                        "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                        "      WHERE t.id_missione = %s\n" +
                        "      GROUP BY t.id having SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) > 0\n" +
                        "      order by t.sequenza_passaggio", missione.getId_missione());
            }

            sql = sql.replace("EsitazioniInfo" , String.format( "( %s )" , Get_Esitazioni_Query( missione.getId_schedaEseguito() ) ) );

            Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do{
                    obiettiviList.add(new ObiettiviInfo(cursor , false , false));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }

        return obiettiviList;
    }

    /**
     * Returns how many activities of this mission have no outcome, are not deleted, and belong to
     * objectives earlier in the passage sequence than the given one. For example, an objective at
     * sequence 5 with two open activities across sequences 1 to 4 gives 2. The raw EsitazioniInfo
     * table is joined, so an outcome from any executed sheet counts, and the count is taken from
     * the cursor's row count.
     */
    public int getAttivitaPrecedentiNonEsistenti(MissioneInfo  missione , ObiettiviInfo obiettivo ) {
        String sql_esistiAttPrecedenti = String.format("SELECT * FROM AttivitaInfo t inner join ObiettiviInfo o on o.id = t.id_obiettivo and o.id_missione=%s LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id where es.id_tipo_esito is null and t.data_eliminazione is null and sequenza_passaggio<>0 and o.sequenza_passaggio<%s \n",
                        missione.getId_missione(),
                        obiettivo.getSequenza_passaggio()
        );
        Cursor allrows = caller.getCurrentDB().rawQuery(sql_esistiAttPrecedenti, null);
        int rows =  allrows.getCount();
        allrows.close();

        return rows;
    }

    /**
     * Lists the extra activity types linked to the mission's category. The category is matched by
     * its description text, not by its id. Each resulting AttivitaInfo is built with the given
     * objective, and no table existence check is made first.
     */
    public List<AttivitaInfo> getPossibleAttivitaList( ObiettiviInfo obiettivo, MissioneInfo missione){
        String sql = "";
        sql = "SELECT TipiAttivitaInfo.id, TipiAttivitaInfo.descrizione, TipiAttivitaInfo.immagine, TipiAttivitaInfo.colore FROM TipiAttivitaInfo " +
                "inner join missioni_categorie_tipi_attivita on missioni_categorie_tipi_attivita.id_tipo_attivita_extra = TipiAttivitaInfo.id ";
        sql = sql + String.format("inner join CategorieInfo on CategorieInfo.id = missioni_categorie_tipi_attivita.id_missioni_categorie and CategorieInfo.descrizione=%s", Common.GetNULL_str_SQL( missione.getDescrizione_Categoria() ) );

        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);

        List<AttivitaInfo> attivitaList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                attivitaList.add(new AttivitaInfo(cursor , true, obiettivo ));

            } while (cursor.moveToNext());
        }

        cursor.close();
        return attivitaList;
    }

    // Ultima esitazione per attività della scheda eseguito indicata; nessuna riga se la scheda non è valida
    public String Get_Esitazioni_Query( int IDMissioneSchedaEseguito ) {
        // The newest row is found by max(id) per activity. For example, rows 10 and 14 for
        // activity 7 in sheet 3 leave only row 14. The empty branch keeps the same three columns,
        // so joins on es.id_attivita still resolve but match nothing.
        if ( IDMissioneSchedaEseguito > 0 ) {

            return String.format( "select id_attivita, id_tipo_esito, id_tipo_segnalazione from EsitazioniInfo where id in ( select max(id) from EsitazioniInfo where id_missioni_scheda_eseguito=%s group by id_attivita )" , IDMissioneSchedaEseguito );

        } else {

            return "select id_attivita, id_tipo_esito, id_tipo_segnalazione from EsitazioniInfo where 1=2";

        }

    }

    /**
     * Loads the activities of the given objectives and joins each one's latest outcome for the
     * executed sheet. modificabile is 'true' when that outcome type is a starting point in
     * TipiEsitiWf. The grouped subquery keeps that join from duplicating an activity.
     */
    public List<AttivitaInfo> getAttivitaList( List<ObiettiviInfo> obiettiviList, int IDMissioneSchedaEseguito ){

        List<AttivitaInfo> attivitaList = new ArrayList<>();

        List<String> tabelle = new ArrayList<>();
        tabelle.add("AttivitaInfo");
        tabelle.add("EsitazioniInfo");
        tabelle.add("TipiAttivitaInfo");
        tabelle.add("TipiEsitiInfo");
        tabelle.add("TipiEsitiWf");
        tabelle.add("TipiSegnalazioniInfo");

        if(caller.getCurrentDB().isOpen() && Common.isTableExists( tabelle , caller.getCurrentDB() ) ) {

            StringBuilder builder = new StringBuilder();
            // Builds the IN list from the objective ids. For example, ids 4, 9 and 12 give "4, 9,
            // 12".
            for (int i = 0; i < obiettiviList.size(); i++) {

                String qid = String.valueOf(obiettiviList.get(i).getId());
                builder.append(qid);

                if (i + 1 != obiettiviList.size()) {
                    builder.append(", ");
                }
            }

            String sql = String.format("SELECT t.id, t.id_obiettivo, t.descrizione, t.id_tipo_attivita, a.descrizione, a.immagine, a.colore, es.id_tipo_esito as id_tipo_ultimo_esito, TEI.descrizione, t.codice_1, t.codice_2, TEI.colore, es.id_tipo_segnalazione as id_tipo_ultima_segnalazione, TS.descrizione, t.chiave_riferimento, case when TipiEsitiWf.id_tipo_esito_partenza  IS NULL then 'false' else 'true' end as modificabile, t.note, t.da_riprogrammazione, t.dati_aggiuntivi, t.data_eliminazione, t.valori_rapidi  FROM AttivitaInfo t\n"+
                    "      LEFT JOIN ( %s ) es on es.id_attivita = t.id \n"+
                    "      LEFT JOIN TipiAttivitaInfo a on a.id = t.id_tipo_attivita\n"+
                    "      LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id\n"+
                    "      LEFT JOIN ( select id_tipo_esito_partenza from TipiEsitiWf group by id_tipo_esito_partenza ) TipiEsitiWf on TipiEsitiWf.id_tipo_esito_partenza = TEI.id\n"+
                    "      LEFT JOIN TipiSegnalazioniInfo TS on es.id_tipo_segnalazione = TS.id\n"+
                    "      WHERE id_obiettivo in ( %s ) ", Get_Esitazioni_Query( IDMissioneSchedaEseguito ),builder);

            Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    attivitaList.add(new AttivitaInfo(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return attivitaList;
    }

    /**
     * Inserts getNewCounter() copies of each activity, using the SQL from
     * AttivitaInfo.getNewSqlInsert. A counter of 0 inserts nothing. Each insert runs as its own
     * statement, so an exception ends the loop and leaves the rows already inserted in place.
     */
    public void addNewAttivata( ArrayList<AttivitaInfo> listAtt) {

        for (AttivitaInfo a:listAtt) {
            int n = a.getNewCounter();
            for(int i=0;i<n;i++)
            {
                String sql = AttivitaInfo.getNewSqlInsert(a);
                caller.getCurrentDB().execSQL(sql);
            }
        }

    }

    /**
     * The activity type comes from the first objective when filter_List is set, and from attivita
     * otherwise. If neither gives a type, it stays -1, no query runs, and the list is empty. Only
     * outcome types stored with visibile_dispositivo='true' are returned, and a missing colour
     * becomes '#00000F'.
     */
    public List<EsitiInfo> getEsitiList( AttivitaInfo attivita, boolean filter_List, List<ObiettiviInfo> obiettivi)
    {
        if ( ! Common.isTableExists( Collections.singletonList( "TipiEsitiInfo" ) , caller.getCurrentDB() ) ) return new ArrayList<>();

        int id_tipo_attivita = -1;
        if ( filter_List ) {
            if ( obiettivi.size() > 0 ) {
                ObiettiviInfo obiettivo = obiettivi.get(0);
                id_tipo_attivita = obiettivo.getId_tipo_attivita();
            }
        } else {
            if ( attivita != null ) {
                id_tipo_attivita = attivita.getId_tipo_attivita();
            }
        }

        String sql = null;

        if ( id_tipo_attivita >= 0 ) {
            sql = String.format("SELECT id, id_tipo_attivita, descrizione, coalesce(colore,'#00000F'), Motivazioni_Obbligatorie, chiuso FROM TipiEsitiInfo t\n" +
                    "      WHERE id_tipo_attivita = %s and visibile_dispositivo='true' " , id_tipo_attivita );
        }

        List<EsitiInfo> esitiList = new ArrayList<>();

        if ( sql != null ) {
            Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    EsitiInfo esitiinfo = new EsitiInfo(cursor);
                    // Each outcome first gets its motivation flag and template list, then its step
                    // count, before it is added.
                    processEsitiInfo(esitiinfo);
                    processStepsAndTemplate(esitiinfo);
                    esitiList.add( esitiinfo );
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return esitiList;
    }

    /**
     * Returns true when TipiEsitiWf has at least one row allowing the move from the starting
     * outcome type to the target one. A row (3, 5) allows 3 to 5 but not 5 to 3.
     */
    public boolean Verifica_Nuovo_Esito( int id_tipo_esito_partenza, int id_tipo_esito_destinazione ) {
        int num = 0;
        String sql = String.format("select count(*) from TipiEsitiWf where id_tipo_esito_partenza=%s and id_tipo_esito_destinazione=%s", id_tipo_esito_partenza, id_tipo_esito_destinazione);
        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        cursor.moveToFirst();
        num = cursor.getInt(0);
        cursor.close();

        if ( num > 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the template package rows per template linked to this outcome type. When several
     * templates match, only the first group's count is used, and with no rows the step count is 0.
     */
    private void processStepsAndTemplate(EsitiInfo item) {
        String qSql = String.format("SELECT COUNT(*) as \"steps\" FROM TemplatePackageInfo t\n"+
                "LEFT JOIN TemplateEsitiInfo TEI on t.id_template = TEI.id_template\n"+
                "WHERE id_tipo_esito = %s GROUP BY t.id_template" , item.id);

        Cursor cursor = caller.getCurrentDB().rawQuery(qSql, null);
        if(cursor.getCount() == 0) {
            item.setStep_numbers(0);
        }else {
            cursor.moveToFirst();
            item.setStep_numbers(cursor.getInt(0));
        }
        cursor.close();
    }

    /**
     * The motivation flag comes from counting TipiMotivazioniInfo rows. The template list holds
     * the packages in their ordine order, then a MOTIVAZIONI entry if motivations exist, then a
     * SEGNALAZIONI entry. For example, two packages and one motivation give [A, B, MOTIVAZIONI,
     * SEGNALAZIONI].
     */
    private void processEsitiInfo(EsitiInfo item){
        boolean hasTemplate = false;

        String qSql = String.format("SELECT  Count(*) total FROM TipiMotivazioniInfo t\n"+
                "      WHERE id_tipo_esito = %s", item.id);

            Cursor cursor = caller.getCurrentDB().rawQuery(qSql, null);

            cursor.moveToFirst();
            item.setHasMotivazione(cursor.getInt(0) > 0);
            item.setHasTemplate(false);

            cursor.close();

        qSql = String.format("SELECT P.descrizione, t.obbligatorio, t.avviso, t.informativa FROM TemplatePackageInfo t\n"+
                "LEFT JOIN TemplateEsitiInfo TEI on t.id_template = TEI.id_template\n"+
                "LEFT JOIN PackagesInfo P on t.id_package = P.id\n"+
                "WHERE id_tipo_esito = %s\n"+
                "ORDER BY t.ordine;\n", item.id);

        cursor = caller.getCurrentDB().rawQuery(qSql, null);

        List<TemplatePackageInfo> templatePackageInfoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {

                String titolo = cursor.getString(0);
                String obbligatorio = cursor.getString(1);
                String avviso = cursor.getString(2);
                String informativa = cursor.getString(3);

                TemplatePackageInfo temp = new TemplatePackageInfo();
                temp.setDescrizione( titolo );
                temp.setObbligatorio( obbligatorio );
                // Warning and info texts are set only when non-empty, so a null or empty column
                // leaves the object's default value.
                if (! TextUtils.isEmpty(avviso) )
                    temp.setAvviso( avviso );
                if (! TextUtils.isEmpty(informativa) )
                    temp.setInformativa( informativa );

                templatePackageInfoList.add( temp );

            } while(cursor.moveToNext());
        }

        if( item.getHasMotivazione() ) {
              TemplatePackageInfo temp = new TemplatePackageInfo();
              temp.setDescrizione( "MOTIVAZIONI" );
              temp.setObbligatorio( "false" );
              templatePackageInfoList.add( temp );
        }

        cursor.close();

        TemplatePackageInfo temp = new TemplatePackageInfo();
        temp.setDescrizione( "SEGNALAZIONI" );
        temp.setObbligatorio( "false" );
        templatePackageInfoList.add( temp );

        item.setTemplates( templatePackageInfoList );
        // SEGNALAZIONI is always appended, so the list always has an entry and this always sets
        // hasTemplate to true.
        item.setHasTemplate( templatePackageInfoList.size() > 0 );
    }

    /**
     * The UNION adds a synthetic '[nessuna]' row with id 0 for the same outcome type, and %1$s
     * puts the one outcome id in both places. The 'Altro' entry is added only when the cursor
     * returns no rows at all.
     */
    public List<MotivazioniInfo> getMotivazioniLst( EsitiInfo esitiInfo ) {

        List<MotivazioniInfo> motiList = new ArrayList<>();
        if ( caller.getCurrentDB().isOpen() && Common.isTableExists( Collections.singletonList( "TipiMotivazioniInfo" ) , caller.getCurrentDB() ) ) {

            String qSql = String.format( "select 0 as id, %1$s as id_tipo_esito, '[nessuna]' as descrizione, 0 as note_obbligatorie union SELECT id, id_tipo_esito, descrizione, note_obbligatorie  FROM TipiMotivazioniInfo WHERE id_tipo_esito = %1$s" , esitiInfo.id );
            Cursor cursor = caller.getCurrentDB().rawQuery(qSql, null);
            if (cursor.moveToFirst()) {
                do {
                    motiList.add(new MotivazioniInfo(cursor));
                } while (cursor.moveToNext());
            }

            if (motiList.size() == 0) {
                motiList.add( new MotivazioniInfo(-1, -1, "Altro", true) );
            }

            cursor.close();
        }

        return motiList;
    }

    /**
     * The synthetic 'Nessuna segnalazione' entry with id -1 is appended only when at least one
     * real report type exists. With none, the list stays empty.
     */
    public List<MotivazioniInfo> getSegnalazioniLst( EsitiInfo esitiInfo ) {

        List<MotivazioniInfo> motiList = new ArrayList<>();

        if(caller.getCurrentDB().isOpen() && Common.isTableExists( Collections.singletonList( "TipiMotivazioniInfo" ) , caller.getCurrentDB() ) ) {
            String qSql = "SELECT id, id_tipo_esito, descrizione, note_obbligatorie  FROM TipiSegnalazioniInfo WHERE id_tipo_esito = "
                          + esitiInfo.id.toString();
            Cursor cursor = caller.getCurrentDB().rawQuery(qSql, null);
            if (cursor.moveToFirst()) {
                do {
                    motiList.add(new MotivazioniInfo(cursor));
                } while (cursor.moveToNext());
            }

            if (motiList.size() != 0) {
                motiList.add(new MotivazioniInfo(-1 , -1, "Nessuna segnalazione", true));
            }

            cursor.close();
        }

        return motiList;
    }


    /**
     * The delete first removes any earlier outcome with the same activity, mission, sheet and
     * executed sheet, so one row per key remains after the insert. A sync_status row then stores
     * the given JSON as custom_body. Any failure shows a long toast and is logged.
     */
    public void putNewEsito( EsitoAttivita esito , JSONObject esitazione ) {

        try {

            caller.getCurrentDB().execSQL(String.format("Delete from EsitazioniInfo where id_attivita=%s and id_missione=%s and id_missioni_scheda=%s and id_missioni_scheda_eseguito=%s", esito.getId(), esito.getIdMissione(), esito.getIdMissioniScheda(), esito.getIdMissioniSchedaEseguito() ));

            String sql = "INSERT INTO EsitazioniInfo ( id_attivita, id_missione, id_missioni_scheda, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito )";

            sql +=       String.format(" VALUES (%s,%s, %s, %s, %s, %s) ",
                    esito.getId(),                                  // id_attivita
                    esito.getIdMissione(),                          // id_missione
                    esito.getIdMissioniScheda(),                    // id_missioni_scheda
                    esito.getIdTipoEsito(),                         // id_tipo_esito
                    esito.getIdTipoSegnalazione(),                  // id_tipo_segnalazione
                    esito.getIdMissioniSchedaEseguito()             // id_missioni_scheda_eseguito
            );

            caller.getCurrentDB().execSQL(sql);

            // SQLiteDatabase.insert binds these ContentValues, so the description and JSON need no
            // quote doubling here, unlike the text-built insert in putNewEsitiTronchi.
            ContentValues mockCV = new ContentValues();

            mockCV.put("element_id", esito.getId() );
            mockCV.put("description", esito.getDescrizione());
            mockCV.put("custom_body", esitazione.toString());
            caller.getCurrentDB().insert("sync_status", null, mockCV);

        } catch (Exception ex) {
            caller.showLongToast("Errore durante il salvataggio dell'attività");
            Timber.tag( "TASKICLASS" ).d( "ERRORE SQWL" );
        }
    }

    /**
     * Deletes the earlier outcome for each item one at a time, then writes all new outcomes in one
     * multi-row INSERT and all sync_status rows in a second one. An empty list leaves both
     * statements with no value tuples, SQLite rejects them, and the catch shows the error toast.
     */
    public void putNewEsitiTronchi( List<EsitoAttivita> listattesiti ) {
        try {

            StringBuilder sqlER = new StringBuilder( "INSERT INTO EsitazioniInfo ( id_attivita, id_missione, id_missioni_scheda, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito ) VALUES " );
            StringBuilder sqlSS = new StringBuilder( "INSERT INTO sync_status ( element_id, description, custom_body) VALUES " );

            for ( int i = 0; i < listattesiti.size(); i++ ) {

                caller.getCurrentDB().execSQL( String.format("Delete from EsitazioniInfo where id_attivita=%s and id_missione=%s and id_missioni_scheda=%s and id_missioni_scheda_eseguito=%s" , listattesiti.get(i).getId(), listattesiti.get(i).getIdMissione(), listattesiti.get(i).getIdMissioniScheda(), listattesiti.get(i).getIdMissioniSchedaEseguito() ) );

                // A separator goes before every tuple except the first. Three items give "(...),
                // (...), (...)".
                if ( i > 0 ) {
                    sqlER.append( ", " );
                    sqlSS.append( ", " );
                }

                // Each item's segment JSON gets its CampiRegistrazione added. If that put fails,
                // the stack trace is printed and the item is still saved without it.
                JSONObject jsonTronchi = listattesiti.get(i).getJsonObjectTronchi();
                try {
                    jsonTronchi.put( "CampiRegistrazione" , listattesiti.get(i).getCampiRegistrazione() );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // String.valueOf turns a null description into the text "null" before the quotes
                // are doubled.
                sqlER.append(    String.format("(%s, %s, %s, %s, %s, %s)", listattesiti.get(i).getId(), listattesiti.get(i).getIdMissione(), listattesiti.get(i).getIdMissioniScheda(), listattesiti.get(i).getIdTipoEsito(), listattesiti.get(i).getIdTipoSegnalazione(), listattesiti.get(i).getIdMissioniSchedaEseguito() )    );
                // apici raddoppiati per non rompere i letterali SQL
                sqlSS.append(    String.format("(%s, '%s', '%s')", listattesiti.get(i).getId(), String.valueOf( listattesiti.get(i).getDescrizione() ).replace( "'" , "''" ), jsonTronchi.toString().replace( "'" , "''" ) )    );

            }

            caller.getCurrentDB().execSQL( sqlER.toString() );
            caller.getCurrentDB().execSQL( sqlSS.toString() );

        } catch (Exception ex) {
            caller.showLongToast("Errore durante il salvataggio dell'attività");
            Timber.tag( "TASKICLASS" ).d( "ERRORE SQWL" );
        }
    }

    /**
     * Returns an empty MezziInfo when the table is missing or no row has the id. The numeric id is
     * stored as a String.
     */
    public MezziInfo getMezzo( int IDMezzo ) {
        MezziInfo mezzo = new MezziInfo();

        if ( ! Common.isTableExists( Collections.singletonList( "MezziInfo" ) , caller.getCurrentDB() ) ) return mezzo;

        String sql = String.format( "SELECT id,categoria,descrizione,targa,societa,rispetta_vincoli FROM MezziInfo WHERE id = %s", IDMezzo );

        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);

        if( cursor.moveToFirst() ) {
            do {

                int ID = cursor.getInt(0);
                mezzo.setId( String.valueOf( ID ) );

                mezzo.setCategoria(cursor.getString(1));
                mezzo.setDescrizione(cursor.getString(2));
                mezzo.setTarga(cursor.getString(3));
                mezzo.setSocieta(cursor.getString(4));
                mezzo.setRispetta_vincoli(cursor.getString(5));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return mezzo;
    }

    /**
     * Confirms that the logged-in vehicle exists in the local MezziInfo table. It returns -1 when
     * there is no vehicle, the database is null or closed, the table is missing, or no row
     * matches.
     */
    public int getMezzoId(){

        Mezzo mezzo = LoginUserManager.getCurrentMezzo();
        if( mezzo == null || caller.getCurrentDB() == null || !caller.getCurrentDB().isOpen() || ! Common.isTableExists( Collections.singletonList( "MezziInfo" ) , caller.getCurrentDB() ) ) return -1;

        String sql = String.format( "SELECT id FROM MezziInfo WHERE id = %s", mezzo.ID );
        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        cursor.moveToFirst();
        int id = -1;
        if( cursor.getCount() > 0 ) {
            id = cursor.getInt(0);
        }
        cursor.close();

        return id;
    }

    /**
     * Only operators stored with attivo='true' are read. An inactive or unknown id returns an
     * empty OperatoriInfo.
     */
    public OperatoriInfo getOperatore( int id_operatore ){
        OperatoriInfo operatoriInfo = new OperatoriInfo();

        if ( ! Common.isTableExists( Collections.singletonList( "OperatoriInfo" ) , caller.getCurrentDB() ) ) return operatoriInfo;

        String sql =String.format("SELECT id, nome, cognome, attivo, id_user from OperatoriInfo WHERE id = %s and attivo='true'", id_operatore);
        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        if( cursor.moveToFirst() ) {
            do {
                int ID = cursor.getInt(0);
                operatoriInfo.setId( String.valueOf( ID ) );
                operatoriInfo.setNome(cursor.getString(1));
                operatoriInfo.setCognome(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return operatoriInfo;
    }

    /**
     * Maps the logged-in user to the operator row that has that id_user and is active. The table
     * check here uses caller.verificaTabelle. It returns -1 when there is no user or database, the
     * table is missing, or there is no match.
     */
    public int getOperatoreId(){
        User user =  LoginUserManager.getCurrentUser();
        if( user == null || caller.getCurrentDB() == null || ! caller.verificaTabelle( Collections.singletonList( "OperatoriInfo" ) ) ) return -1;

        String sql =String.format("SELECT id FROM OperatoriInfo WHERE id_user = %s  and attivo='true'", user.ID );
        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        cursor.moveToFirst();
        int id = -1;
        if ( cursor.getCount() > 0 ) {
            id = cursor.getInt(0);
        }
        cursor.close();

        return id;
    }

    /**
     * Reads every objective in the database with no mission filter, and attaches each one's latest
     * outcome for the given executed sheet. Each objective's geometry is turned into a Location,
     * the distance in metres from the given location is computed, and those closer than
     * distanzaMassima are kept. With distances of 50, 300 and 120 and a maximum of 200, the 50 and
     * 120 objectives remain.
     */
    public List<ObiettiviInfo> searchAttivitaProssimita( Location location, float distanzaMassima, String id_utenza_ref, int recupero_Scheda_Eseguito ) {

        String sql = "SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, o.descrizione as \"descrizione_tipo_obiettivo\", o.immagine, o.colore, count(t.id) as \"numero_attivita\",  count(t.data_inizio) as \"stats\" , COUNT(es.id_tipo_esito) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione FROM ObiettiviInfo t\n" +
                      "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                      "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                      "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                      "      LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id\n" +
                      "      GROUP BY t.id";

        sql = sql.replace("EsitazioniInfo" , String.format( "( %s )" , Get_Esitazioni_Query( recupero_Scheda_Eseguito ) ) );

        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        List<ObiettiviInfo> obiettiviList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do{
                ObiettiviInfo oo = new ObiettiviInfo( cursor , false , false );
                Location coord = MDBGeoHelper.getGooglCoordinates( oo.getGeometry() , id_utenza_ref );
                // Inside a do-while, continue jumps to the moveToNext() condition, so objectives
                // whose geometry gives no coordinates are skipped without stopping the loop.
                if ( coord == null ) continue;
                float[] distance = new float[1];
                Location.distanceBetween( coord.getLatitude() , coord.getLongitude() , location.getLatitude() , location.getLongitude() , distance);
                oo.setDistanza(distance[0]);
                if ( distance[0] < distanzaMassima ) {
                    obiettiviList.add(oo);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();

        // The list is sorted with ObiettiviInfo.SortByDistanza before the cap of 100, so that
        // order decides which objectives are kept.
        Collections.sort(obiettiviList , new ObiettiviInfo.SortByDistanza() );
        if ( obiettiviList.size() > 100 ) {
            // The subList is copied into a new ArrayList, so the result does not stay a view over
            // the longer list.
            obiettiviList = new ArrayList<>( obiettiviList.subList( 0 , 100 ) );
        }

        return obiettiviList;
    }

    /**
     * Builds one start event (type 1, origin 7) for the mission and operator, adds the vehicle
     * when given, and sends it as a one-element JSON array. Coordinates are included only when
     * both are nonzero, and the sheet id only when it is nonzero. The method does not subscribe,
     * it only returns the Observable. Any exception, for example from a null sheet id, returns
     * null, so callers must check for null.
     */
    public Observable<ResponseBody> Start_Missione(MissioneInfo mi , User user , Mezzo ref_mezzo , Location location , String codice_dispositivo) {

        try {
            double latitude = 0;
            double longitude = 0;
            if ( location != null ) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }

            Eventi_Missioni_Detail eventiMissioniDetails = new Eventi_Missioni_Detail();

            eventiMissioniDetails.id_missione = mi.getId_missione();
            if(user != null) {
                eventiMissioniDetails.id_operatori.add(user.operatore.ID);
            }

            if( ref_mezzo != null) {
                eventiMissioniDetails.id_mezzi.add(ref_mezzo.ID);
            }

            eventiMissioniDetails.data_evento = Common.getCurrentTime_SQL();
            eventiMissioniDetails.id_tipo_evento = 1;
            eventiMissioniDetails.id_tipo_origine = 7; // dispositivo.
            if ( latitude != 0 && longitude != 0 ) {
                eventiMissioniDetails.lat = latitude;
                eventiMissioniDetails.lng = longitude;
            }

            if ( mi.getId().intValue() != 0 ) {
                eventiMissioniDetails.id_missioni_schede = mi.getId();
            }

            eventiMissioniDetails.codice_dispositivo = codice_dispositivo;

            List<Eventi_Missioni_Detail> events = new ArrayList<>();
            events.add(eventiMissioniDetails);
            Gson gson1 = new Gson();
            String JSONRet = gson1.toJson( events );

            return caller.instance.postMissioniSchedeEseguiteEventi(JSONRet);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing without a positive executed sheet id. When the network is available, it posts a
     * stop event (type 2) and blocks until the first response or error. A missing body, a body
     * that is not a JSON array, or any error writes the prepared row into EVENTI_MISSIONE instead,
     * and so does having no network.
     */
    public void Stop_Missione( MissioneInfo mi , User user , Mezzo ref_mezzo , Location location , String codice_dispositivo , Date dataEvento ) {

        if ( mi.getId_schedaEseguito() <= 0 ) return;

        double latitude = 0;
        double longitude = 0;
        if ( location != null ) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        // The local fallback row uses the current time, while the posted event uses dataEvento. It
        // stores 0 for latitude and longitude when there is no location, and writes the word null
        // for a missing user or vehicle.
        String sql = String.format("INSERT INTO EVENTI_MISSIONE ( id_missione, id_operatore,id_mezzo, data_evento, tipo_evento, lat, long, id_missioni_schede, id_dispositivo, id_missioni_scheda_eseguito) values (%s, %s, %s, %s, 2, %s, %s, %s, %s, %s)",
                mi.getId_missione(),
                (user != null ? user.operatore.ID : "null"),
                (ref_mezzo != null ? ref_mezzo.ID : "null"),
                Common.GetNULL_str_SQL( Common.getCurrentTime_SQL() ),
                latitude,
                longitude,
                mi.getId(),
                Common.GetNULL_str_SQL( codice_dispositivo ),
                mi.getId_schedaEseguito() );

        if(Common.isNetworkAvailableSimple( caller.ctx , true ) ) {

            Eventi_Missioni_Detail eventiMissioniDetails = new Eventi_Missioni_Detail();
            if ( user != null )
                eventiMissioniDetails.id_operatori.add(user.operatore.ID);
            // Unlike Start_Missione, the vehicle is added only when its ID is positive.
            if ( ref_mezzo != null )
                if ( ref_mezzo.ID.intValue() > 0 )
                    eventiMissioniDetails.id_mezzi.add(ref_mezzo.ID);

            eventiMissioniDetails.data_evento = Common.Date_ToJsonFormat( dataEvento );
            eventiMissioniDetails.id_tipo_evento = 2;
            eventiMissioniDetails.id_tipo_origine = 7; // dispositivo.
            if ( latitude != 0 && longitude != 0 ) {
                eventiMissioniDetails.lat = latitude;
                eventiMissioniDetails.lng = longitude;
            }

            if ( mi.getId() > 0 )
                eventiMissioniDetails.id_missioni_schede  = mi.getId();

            eventiMissioniDetails.id_missione = mi.getId_missione();
            eventiMissioniDetails.id_missioni_scheda_eseguito = mi.getId_schedaEseguito();
            eventiMissioniDetails.codice_dispositivo = codice_dispositivo;

            List<Eventi_Missioni_Detail> events = new ArrayList<>();
            events.add( eventiMissioniDetails );
            Gson gson1 = new Gson();
            String JSONRet = gson1.toJson( events );

            Observable<ResponseBody> call = caller.instance.postMissioniSchedeEseguiteEventi( JSONRet );
            Single<ResponseBody> responseBodySingle = call.firstOrError();
            // Try-with-resources closes the response body on every path, including the exception
            // path that writes the local row.
            try ( ResponseBody responseBody = responseBodySingle.blockingGet() ) {
                if ( responseBody != null ) {
                    // una risposta non JSON fa salvare l'evento in locale
                    new JSONArray( responseBody.string() );
                } else {
                    Timber.tag("ContentValues").d("ERROR IN STOP MISSIONE, no body ");
                    caller.getCurrentDB().execSQL(sql);
                }
            } catch (Exception e) {
                Timber.tag("ContentValues").d("ERROR IN STOP MISSIONE ", e);
                caller.getCurrentDB().execSQL(sql);
            }
        } else {
            caller.getCurrentDB().execSQL(sql);
        }
    }

    /**
     * The query must parse as an integer, otherwise the result is empty. For example, "abc"
     * returns nothing, while "42" matches activity type 42 or activity id 42, plus the LIKE
     * conditions built from the same text. At most 50 objectives are returned.
     */
    public List<ObiettiviInfo> searchAttivitaList(String query, int IDMissioneSchedaEseguito){

        int tipoAttivita;
        try {
            tipoAttivita = Integer.parseInt( query );
        } catch ( Exception e ) {
            return new ArrayList<>();
        }

        List<ObiettiviInfo> obiettiviList = new ArrayList<>();

        String sql = String.format( "SELECT t.id, t.id_missione,t.id_tipo_obiettivo,t.descrizione,t.sequenza_passaggio,t.comune,t.via,t.civico,t.data_inizio, t.geometry, o.descrizione as \"descrizione_tipo_obiettivo\", o.immagine, o.colore, count(t.id) as \"numero_attivita\",  count(t.data_inizio) as \"stats\" , COUNT(es.id_tipo_esito) as \"fatte\", t.note, t.note_utente, t.valori_rapidi, t.data_eliminazione FROM ObiettiviInfo t\n" +
                "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                "      LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id\n" +
                "      WHERE ( a.id_tipo_attivita = %1$s or a.id=%1$s or a.valori_rapidi LIKE %2$s or a.note LIKE %2$s )\n" +
                "      or ( t.comune LIKE %2$s or t.via LIKE %2$s or t.descrizione LIKE %2$s or t.valori_rapidi LIKE %2$s or t.note LIKE %2$s  )\n" +
                "      GROUP BY t.id limit 50", tipoAttivita, Common.GetNULL_str_SQL_Like( query ) );

        sql = sql.replace("EsitazioniInfo" , String.format( "( %s )" , Get_Esitazioni_Query( IDMissioneSchedaEseguito ) ) );

        List<String> tabelle = new ArrayList<>();
        tabelle.add("ObiettiviInfo");
        tabelle.add("TipiObiettiviInfo");
        tabelle.add("AttivitaInfo");
        tabelle.add("EsitazioniInfo");
        tabelle.add("TipiEsitiInfo");

        // The table check runs after the SQL is built but before it is executed, so a missing
        // table returns the empty list without querying.
        if ( ! Common.isTableExists( tabelle , caller.getCurrentDB() ) ) return obiettiviList;

        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do{
                obiettiviList.add(new ObiettiviInfo(cursor , false , false));
            }while (cursor.moveToNext());
        }
        cursor.close();

        return obiettiviList;

    }

    /**
     * Returns every category in table order, or an empty list when CategorieInfo is missing.
     */
    public List<CategorieInfo> getCategorieList(){
        List<CategorieInfo> categorieList = new ArrayList<>();

        if ( ! Common.isTableExists( Collections.singletonList( "CategorieInfo" ) , caller.getCurrentDB() ) ) return categorieList;

        String sql = "SELECT t.id, t.descrizione FROM CategorieInfo t ";
        Cursor cursor = caller.getCurrentDB().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do{
                categorieList.add(new CategorieInfo(cursor));
            }while (cursor.moveToNext());
        }
        cursor.close();

        return categorieList;

    }

    public List<ComuniInfo> getComuniList(){
        List<ComuniInfo> comuniInfoList = new ArrayList<>();

        if ( ! Common.isTableExists( Collections.singletonList( "Comuni" ) , caller.getCurrentDB() ) ) return comuniInfoList;

        // DISTINCT removes duplicate code and name pairs, and the results are ordered by
        // municipality name.
        String sql = "SELECT DISTINCT t.CodeComune, t.DescComune FROM Comuni t order by t.DescComune ";

        Cursor cursorgetComuni = caller.getCurrentDB().rawQuery(sql, null);
        if (cursorgetComuni.moveToFirst()) {
            do{
                comuniInfoList.add( new ComuniInfo(cursorgetComuni) );
            }while (cursorgetComuni.moveToNext());
        }
        cursorgetComuni.close();

        return comuniInfoList;
    }

    public List<Enti> getEntiList(){
        List<Enti> entiList = new ArrayList<>();

        if ( ! Common.isTableExists( Collections.singletonList( "Enti" ) , caller.getCurrentDB() ) ) return entiList;

        // Only rows whose id_enti_tipologia is 3 are returned, ordered by description.
        String sql = "select id,descrizione,id_enti_tipologia from Enti where id_enti_tipologia=3 order by descrizione ";

        Cursor cursorgetEnti = caller.getCurrentDB().rawQuery(sql, null);
        if (cursorgetEnti.moveToFirst()) {
            do{
                entiList.add( new Enti(cursorgetEnti) );
            }while (cursorgetEnti.moveToNext());
        }
        cursorgetEnti.close();

        return entiList;
    }

    public List<TipiMateriali> getMaterialiList(){
        List<TipiMateriali> materialiList = new ArrayList<>();

        if ( ! Common.isTableExists( Collections.singletonList( "TipiMateriali" ) , caller.getCurrentDB() ) ) return materialiList;

        // Distinct material types, ordered by their description.
        String sql = "SELECT DISTINCT t.id_tipo_materiale, t.desc_materiale, t.colore FROM TipiMateriali t order by t.desc_materiale ";

        Cursor cursorgetMateriali = caller.getCurrentDB().rawQuery(sql, null);
        if (cursorgetMateriali.moveToFirst()) {
            do{
                materialiList.add( new TipiMateriali(cursorgetMateriali) );
            }while (cursorgetMateriali.moveToNext());
        }
        cursorgetMateriali.close();

        return materialiList;
    }

    public List<TipiSchede> getTipiSchedeList(){
        List<TipiSchede> tipischedeList = new ArrayList<>();

        if ( ! Common.isTableExists( Collections.singletonList( "TipiSchede" ) , caller.getCurrentDB() ) ) return tipischedeList;

        // Sheet types are ordered by priorita, so the list follows priority order.
        String sql = "SELECT DISTINCT t.id, t.descrizione, t.colore, t.priorita FROM TipiSchede t order by t.priorita";

        Cursor cursorgetTipiSchede = caller.getCurrentDB().rawQuery(sql, null);
        if (cursorgetTipiSchede.moveToFirst()) {
            do{
                tipischedeList.add( new TipiSchede(cursorgetTipiSchede) );
            }while (cursorgetTipiSchede.moveToNext());
        }
        cursorgetTipiSchede.close();

        return tipischedeList;
    }

    public int verificaMagazzino( String id_tipo , String codice ){

        // verifica codice in magazzino

        JSONObject jo_param = new JSONObject();
        // Sends the code and type as a JSON object and blocks for the first response. It returns
        // the response's esito_verifica integer. A null body, an IOException, a response that is
        // not JSON, or a missing key all end at the final return of 0, and JSON errors are caught
        // by this outer catch.
        try {
            jo_param.put( "codice" , codice );
            jo_param.put( "id_tipo" , id_tipo );

            String json = jo_param.toString();

            Observable<ResponseBody> responseServiceObs = caller.instance.getVerificaCodice( json );
            Single<ResponseBody> rxResponseObs = responseServiceObs.firstOrError();

            try( ResponseBody responseBody = rxResponseObs.blockingGet() ) {

                if ( responseBody != null ) {
                    JSONObject jsonRootObject = new JSONObject( responseBody.string() );
                    return jsonRootObject.getInt("esito_verifica");
                }

            } catch ( IOException ex ) {
                Timber.tag("ContentValues").d( "ERROR IN JSON STUFF" );
            }
        } catch( Exception ex) {
            Timber.tag("ContentValues").d( "ERROR IN JSON STUFF" );
        }

        return 0;                       // NON ok
    }

    /**
     * Returns "" when the table is missing or no row has the id. Because it uses SELECT *, the
     * description is read from the second column, so it depends on the table's column order.
     */
    public String getStatoMissione(int id_stato) {

        if ( ! Common.isTableExists( Collections.singletonList( "schede_eseguito_stati" ) , caller.getCurrentDB() ) ) return "";

        String descrizione = "";

        String qSql = "SELECT * FROM schede_eseguito_stati where id= " + id_stato;

        Cursor cursor = caller.getCurrentDB().rawQuery(qSql, null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0){
            descrizione = cursor.getString(1);
        }
        cursor.close();
        return descrizione;
    }

}
