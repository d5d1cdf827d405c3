/*
 * Serializable data holders for the helpdesk flow, grouped as static nested classes of Helpdesk:
 * client and contract associations, contract services, server-described service cards, ticket
 * categories, reports created on the device (Segnalazioni) and tickets read from the server
 * (Ticket_Esistenti), plus the payloads built to upload a new report. Segnalazioni and
 * Ticket_Esistenti both implement Elementi_Segnalazione, so a caller can show a local report and a
 * server ticket through the same getters. Each of the two returns null, an empty value or a fixed
 * flag for data it does not hold. Creazione_Ticket collects a ticket being created and serializes
 * its Location by hand, because default serialization is told to skip it.
 */
package it.ies.mdbdroid.customizations.Classes;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;

import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.support.Interface.Elementi_Segnalazione;
import it.ies.support.R;
import it.ies.support.models.ThreeRowElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Every member is a static nested class, so none of them needs a Helpdesk instance.
 */
public class Helpdesk {

    //region "Elementi interni al json di associazione cliente"
    public static class Nodo_Contratto implements Serializable {
        /**
         * Contract node holding its municipality and street.
         */
        public String id_contratto;
        public String comune;
        public String via;
    }

    public static class Nodo_Cliente implements Serializable {
        public String id_cliente;
        public String ragione_sociale;
        public String nome;
        public String cognome;
        /**
         * The client's contracts are held as plain id strings, not as Nodo_Contratto objects.
         */
        public List<String> lst_contratti;
    }
    //endregion

    public static class Dettaglio_Associazioni implements Serializable {
       /**
        * Clients and contracts of one association sit in two separate flat lists rather than
        * nested inside each other.
        */
       public List<Nodo_Cliente> clienti;
       public List<Nodo_Contratto> contratti;
    }

    //region "Elementi del dettaglio contratto"
    public static class Nodo_Servizio implements Serializable {
        /**
         * Service attached to a contract, with two transponder codes, a plain one and a _uhf one,
         * next to the container code and material data.
         */
        public int id_servizio;
        public String id_tiposervizio;
        public String desc_tiposervizio;
        public String cod_transponder;
        public String cod_transponder_uhf;
        public String cod_contenitore;
        public String desc_materiale;
        public String colore;
    }

    public static class Anagrafica_Servizio implements Serializable {
        /**
         * Pairs a contract's association data with its list of services.
         */
        public Dettaglio_Associazioni associazione;
        public List<Nodo_Servizio> servizi;
    }
    //endregion

    //region "Elementi Anagrafica Servizio dinamica"
    public static class Anagrafica_Servizio_Dinamica_Sezione implements Serializable {
        public String titolo_sezione;
        public String dettaglio_sezione;
    }

    /**
     * Card described entirely by data: colour, title, logo and a list of titled text sections, so
     * the shown content is not fixed by fields.
     */
    public static class Anagrafica_Servizio_Dinamica implements Serializable {
        public String colore;
        public String titolo;
        public String logo;
        public List<Anagrafica_Servizio_Dinamica_Sezione> lista;
    }
    //endregion

    //region "classi ticket"
    public static class Categorie implements Serializable, ThreeRowElement {
        public int id;
        public String descrizione;
        public String logo;
        public int Colore;
        public Boolean enabled;
        public Boolean disabled;

        /**
         * ThreeRowElement view of a category: descrizione is the only text row, since both
         * subtitles return null, and the int Colore is the logo colour.
         */
        public String getTitle(){ return descrizione; }
        public String getLogo(){ return logo; }
        public int getLogoColor(){ return Colore; }
        /**
         * Loads the font from resources on every call; getFont needs a Context, which is why the
         * method takes one.
         */
        public Typeface getLogoFont(Context c){ return ResourcesCompat.getFont(c, R.font.fa_regular);}
        public int getID(){ return id; }
        public String getSubTitle(){ return null; }
        public String getSubSubTitle(){ return null; }
    }

    /**
     * Attachment with an id, file name, photo description and Uri.
     */
    public static class FileAllegati implements Serializable { public int id; public String nome_file; public String desc_foto; public Uri uri;}

    /**
     * Report created on the device: setters fill it in, and uploaded, errore and desc_errore
     * record how sending it went.
     */
    public static class Segnalazioni implements Serializable, Elementi_Segnalazione {
        private int id;
        /**
         * Kept as an Integer, so it stays null until setId_categoria is called, and getIdCategoria
         * then returns that null.
         */
        private Integer id_categoria;
        private int id_tipologia;
        private Date data_inserimento;
        private String id_contratto;
        private String id_cliente;
        private int id_servizio;
        private String id_tiposervizio;
        private String cod_comune;
        private String codevia;
        private String civico_intervento;
        private String note;
        private List<String> file_allegati;
        private Location posizione;
        private boolean uploaded;
        private String desc_errore;
        private boolean errore;
        private String id_dispositivo;
        private String codice_letto;

        public void setID(int id){ this.id = id; }
        public void setErrore(boolean err){ errore = err; }
        public void setTipoServizio(String idtiposervizio){ id_tiposervizio = idtiposervizio; }
        public void setDescErrore(String err){ desc_errore = err; }
        /**
         * Sets the municipality code, street code and house number together as one manual address.
         */
        public void setPosizioneManuale(String cod_comune, String codevia, String civico_intervento){
            this.cod_comune = cod_comune;
            this.codevia = codevia;
            this.civico_intervento = civico_intervento;
        }
        public void setUploaded(boolean sent){ uploaded = sent; }
        public void setNote(String nt){ note = nt; }
        public void setLocation(Location lc){ posizione = lc; }
        public void setFileAllegati(List<String> fa){ file_allegati = fa; }
        public void setId_contratto(String idc){ id_contratto = idc; }
        public void setId_cliente(String idc){ id_cliente = idc; }
        public void setId_tipologia(int idt){ id_tipologia = idt; }
        public void setId_categoria(int ic){ id_categoria = ic; }
        public void setData_inserimento(Date data){ data_inserimento = data; }
        public void setId_dispositivo(String idd){ id_dispositivo = idd; }
        public void set_codice_letto(String cl){ codice_letto = cl; }
        public void setid_servizio(int id_serv){ id_servizio = id_serv; }

        public int getID(){ return id; }
        public Integer getIdCategoria(){ return id_categoria; }
        public int getIdTipologia(){ return  id_tipologia; }
        /**
         * Builds a multi-line summary: a Data line with the Date in its toString form, then
         * "Contratto" and the contract id if one is set, then the read code on its own line if
         * set. For example, contract 123 and no code give two lines: the date line, then
         * "Contratto 123".
         */
        public String getDatiSegnalazione(){
            String txt = String.format("Data: %s", data_inserimento);

            if(id_contratto != null && id_contratto.length() != 0)
                txt += String.format("%sContratto %s", System.lineSeparator(), id_contratto);

            if(codice_letto != null && codice_letto.length() != 0)
                txt += String.format("%s%s", System.lineSeparator(), codice_letto);

            return txt;
        }
        /**
         * Converts the Date to the JSON string form through the shared Common helper, unlike
         * getDatiSegnalazione, which prints Date.toString.
         */
        public String getDataInserimento(){ return it.ies.support.common.Common.Date_ToJsonFormat(data_inserimento); }
        public String getIdContratto(){ return id_contratto; }
        public String getIdCliente(){ return id_cliente; }
        public String getTipoServizio(){ return id_tiposervizio; }
        public String getCodeComune(){ return cod_comune; }
        public String getCodeVia(){ return codevia; }
        public String getCivico_intervento(){ return civico_intervento; }
        public String getNote(){ return note; }
        public List<String> getFileAllegati(){ return file_allegati; }
        public boolean getErrore(){ return errore; }
        /**
         * Swaps one specific server error text, compared ignoring case, for a message about the
         * zone; any other text, and null, comes back unchanged.
         */
        public String getDescErrore(){ return (desc_errore != null && desc_errore.equalsIgnoreCase("Specificare il comune di riferimento del ticket")) ? "Segnalazione non inviata perchè registrata su zona fuori competenza" : desc_errore; }
        public boolean getUploaded(){ return uploaded; }
        public Location getPosizione(String cod_comune){ return posizione; }
        public String getID_Dispositivo(){ return id_dispositivo; }
        /**
         * An empty code is reported as null, the same as a missing one, so callers need only a
         * null check.
         */
        public String getCodice_Letto() { return (codice_letto == null || codice_letto.length() == 0) ? null : codice_letto; }
        /**
         * 0 is the default of the int field and is reported as null, meaning no service was set.
         */
        public Integer getID_Servizio() { return (id_servizio == 0) ? null : id_servizio; }

        /**
         * A local report has none of these, so these Elementi_Segnalazione getters return null.
         */
        public String getDataEsecuzione(){ return null; }
        public String getDescStato(){ return null; }
        public String getDenominazione(){ return null; }
        public List<String> getValoriRapidi(){ return null; }

    }

    /**
     * Ticket read from the server; the class has no setters, so its private fields are never
     * assigned within it, and its interface getters return fixed values for data a server ticket
     * does not carry.
     */
    public static class Ticket_Esistenti implements Serializable, Elementi_Segnalazione{
        private int id;
        private String COMUNE_DOM;
        private int id_tipologia;
        private String data_creazione;
        private String data_esecuzione;
        private String id_contratto;
        private String id_cliente;
        private String denominazione;
        private String valori_rapidi;
        private String desc_stato;
        private String note;
        private String geometry;

        // getters
        public int getID(){ return id; }
        public int getIdTipologia(){return id_tipologia;}
        /**
         * Parses data_creazione from its JSON date form and reformats it for display; a null date
         * gives an empty string instead of null.
         */
        public String getDataInserimento(){ return data_creazione == null ? "" : it.ies.support.common.Common.StringFromDate(it.ies.support.common.Common.DateFromJsonDate(data_creazione));}

        public String getDataEsecuzione(){return data_esecuzione;}
        public String getIdContratto(){ return id_contratto; }
        public String getDenominazione(){ return denominazione; }
        /**
         * Splits the pipe-separated string, so "a|b|c" gives [a, b, c]; the pipe is escaped
         * because a bare | is regex alternation. split drops trailing empty parts, so "a|" gives
         * [a]. The empty case returns an ArrayList, while a filled one returns a fixed-size
         * Arrays.asList list.
         */
        public List<String> getValoriRapidi(){
            List<String> lst = new ArrayList<>();
            if(valori_rapidi == null || valori_rapidi.length() == 0)
                return  lst;

            return Arrays.asList(valori_rapidi.split("\\|"));
        }
        public String getDescStato(){ return desc_stato; }
        public String getNote(){ return note; }
        /**
         * Server tickets carry no attachments here; each call returns a new empty list.
         */
        public List<String>getFileAllegati(){ return new ArrayList<>(); }
        /**
         * No geometry means no position; otherwise the geometry string and the municipality code
         * go to MDBGeoHelper, which builds the Location.
         */
        public Location getPosizione(String cod_comune){ return (geometry == null || geometry.length() == 0) ? null : MDBGeoHelper.getGooglCoordinates(geometry, cod_comune); }

        // abstract ma non valorizzati
        public boolean getUploaded(){ return true; }
        public boolean getErrore(){ return false; }
        public String getDescErrore(){ return null; }
        public String getID_Dispositivo(){ return null; }
        public String getCodice_Letto(){ return null; }
        public Integer getID_Servizio(){ return null; }
        public String getIdCliente(){ return null; }
        public String getTipoServizio(){ return null; }
        public String getCodeComune(){ return null; }
        public String getCodeVia(){ return null; }
        public String getCivico_intervento(){ return null; }
        public String getDatiSegnalazione(){ return null; }
        public Integer getIdCategoria() { return null; }
    }
    //endregion

    //region "classi per upload"
    public static class Creazione_Ticket implements Serializable {
        /**
         * State of a ticket being created: category, activity, report type, position, note,
         * attachments, two lists of existing tickets and equipment data.
         */
        public Integer id_categoria;
        public String descrizione_categoria;
        public String descrizione_attivita;
        public String logo_attivita;
        public int id_tipo_segnalazione;
        /**
         * Missing from serialPersistentFields, so default serialization skips it; writeObject and
         * readObject carry it by hand.
         */
        public Location loc;
        public String note;
        public List<String> file_allegati;
        public List<Ticket_Esistenti> segnalazioni;
        public List<Ticket_Esistenti> segnalazioni_gps;
        public Dati_Attrezzatura dati_attrezzatura;

        /**
         * Replaces the usual rule that every non-transient field is serialized: only the fields
         * listed here are written. A field added to the class but not added here is silently not
         * saved. loc is left out and handled in writeObject.
         */
        private static final ObjectStreamField[] serialPersistentFields = {
                new ObjectStreamField("id_categoria", Integer.class),
                new ObjectStreamField("descrizione_categoria", String.class),
                new ObjectStreamField("descrizione_attivita", String.class),
                new ObjectStreamField("logo_attivita", String.class),
                new ObjectStreamField("id_tipo_segnalazione", int.class),
                new ObjectStreamField("note", String.class),
                new ObjectStreamField("file_allegati", List.class),
                new ObjectStreamField("segnalazioni", List.class),
                new ObjectStreamField("segnalazioni_gps", List.class),
                new ObjectStreamField("dati_attrezzatura", Dati_Attrezzatura.class)
        };

        /**
         * Writes the listed fields, then a presence flag, and only when loc is set its provider,
         * latitude, longitude, time, accuracy flag and accuracy. readObject must read in exactly
         * this order, and other Location data such as altitude or speed is not kept.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeBoolean(loc != null);
            if (loc != null) {
                out.writeObject(loc.getProvider());
                out.writeDouble(loc.getLatitude());
                out.writeDouble(loc.getLongitude());
                out.writeLong(loc.getTime());
                out.writeBoolean(loc.hasAccuracy());
                // The accuracy value is written even when hasAccuracy is false, so the stream
                // layout is the same in both cases.
                out.writeFloat(loc.getAccuracy());
            }
        }

        /**
         * Mirrors writeObject; a false flag leaves loc null, and the provider string is the only
         * argument the Location constructor needs.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            if (in.readBoolean()) {
                loc = new Location((String) in.readObject());
                loc.setLatitude(in.readDouble());
                loc.setLongitude(in.readDouble());
                loc.setTime(in.readLong());
                boolean hasAccuracy = in.readBoolean();
                // Always read so the stream stays aligned, but applied only when the flag is set,
                // so a restored Location has an accuracy only if the original had one.
                float accuracy = in.readFloat();
                if (hasAccuracy)
                    loc.setAccuracy(accuracy);
            }
        }
    }

    /**
     * Equipment a ticket refers to: manual position codes, service and contract keys, container
     * and transponder codes, warehouse id and type, and address and owner fields for display.
     */
    public static class Dati_Attrezzatura implements Serializable {
        public String posizione_codeComune;
        public String posizione_codeVia;
        public String posizione_civico;

        public String id_tiposervizio;
        /**
         * Integer rather than int, so an unknown service or warehouse can stay null.
         */
        public Integer id_servizio;
        public String id_contratto;
        public String id_cliente;
        public String cod_contenitore;
        public String cod_transponder;
        public String cod_transponder_uhf;
        public Integer id_magazzino;
        public String id_tipomagazzino;

        public String via;
        public String comune;
        public String ragione_sociale;
        public String nome;
        public String cognome;
    }

    /**
     * Flat upload payload for one report: the creation date and geometry are already strings here,
     * so the caller must format them, and the type-specific data goes in dati_tipologia.
     */
    public static class Segnalazione_Upload_JSON implements Serializable {
        public String codice_dispositivo;
        public int id_tipologia;
        public int id_fonte;
        public int id_stato;
        public String id_contratto;
        public String id_cliente;
        public String note;
        public int id_modalita_segnalazione;
        public String cod_comune;
        public String codevia;
        public String civico_intervento;
        public String data_creazione;
        public String geometry;
        public Classe_Tipologia dati_tipologia;
    }
    //endregion

    //region "classi tipologia"
    public static class Classe_Tipologia implements Serializable {
        /**
         * Type-specific part of an upload; its Integer ids can be null, unlike the int fields of
         * Segnalazione_Upload_JSON.
         */
        public String cod_contenitore;
        public Integer id_magazzino_anagrafica_manutenzione;
        /**
         * Abandoned and non-conforming items are given as lists of service entries, while
         * dataNonConformiManuale is a single String.
         */
        public List<Classe_Dati_Servizio> dataAbbandono;
        public List<Classe_Dati_Servizio> dataNonConformi;
        public Integer id_disservizio_categoria;
        public Integer id_abbandono_categoria;
        public Integer id_non_conformita_categoria;
        public String dataNonConformiManuale;
        public String id_tiposervizio;
        public Integer id_servizio;
    }

    /**
     * One service entry: service id, service type code and container code.
     */
    public static class Classe_Dati_Servizio implements Serializable {
        public Integer id_servizio;
        public String id_tiposervizio;
        public String cod_contenitore;
    }
    //endregion

    //region "classi per download contenitori e Anagrafica Tipologia"
    public static class Anagrafica_Tipologia implements Serializable {
        /**
         * Download result: one warehouse record and a list of container types, each with its
         * material type.
         */
        public Anagrafica_Magazzino magazzino;
        public List<Anagrafica_Tipo_Contenitore> tipi_materiali;
    }

    public static class Anagrafica_Magazzino implements Serializable {
        /**
         * Warehouse record for one container: id, UHF and plain transponder codes, container code
         * and type id.
         */
        public int id;
        public String cod_transponder_uhf;
        public String cod_transponder;
        public String cod_contenitore;
        public String id_tipo;
    }

    public static class Anagrafica_Tipo_Contenitore implements Serializable {
        public String id_tipo;
        public String id_tipo_materiale;
    }

    /**
     * Service data for one container: warehouse id, container and UHF transponder codes, contract
     * code and service id.
     */
    public static class Dati_Servizio implements Serializable {
        public int id_magazzino;
        public String cod_contenitore;
        public String cod_transponder_uhf;
        public String cod_contratto;
        public int id_servizio;
    }
    //endregion
}
