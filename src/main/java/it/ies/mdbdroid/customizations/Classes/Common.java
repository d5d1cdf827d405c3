/*
 * Serializable records held as nested classes of Common: material types with a colour, container
 * type details with a stock-control flag, container types linked to a material, and upload errors.
 */
package it.ies.mdbdroid.customizations.Classes;

import java.io.Serializable;

public class Common {

    public static class TipoMateriale implements Serializable {
        public String ID_TIPO_MATERIALE;
        public String DESC_MATERIALE;
        public String COLORE;
    }

    public static class tipi_contenitore_detail implements Serializable {
        public String ID_TIPO_CONTENITORE;
        public int CONTROLLO_MAGAZZINO;
    }

    public static class tipi_contenitore implements Serializable {
        public String id_tipo;
        public String descrizione;
        public String id_tipo_materiale;

        /**
         * Separate uppercase copies of the three fields above; each spelling is its own field and
         * is set independently.
         */
        public String ID_TIPO;
        public String DESCRIZIONE;
        public String ID_TIPO_MATERIALE;
    }

    public static class Errori_Upload implements Serializable {
        public int id;
        public String desc_errore;
    }
}
