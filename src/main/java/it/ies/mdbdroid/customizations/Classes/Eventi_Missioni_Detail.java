/*
 * Serializable record of one mission event: linking ids, position, a date string and a device
 * code, plus operator and vehicle id lists that start empty rather than null.
 */
package it.ies.mdbdroid.customizations.Classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Eventi_Missioni_Detail implements Serializable {
    public Integer id_missione, id_missioni_scheda_eseguito, id_missioni_schede, id_tipo_evento, id_tipo_origine, id_orig;
    public double lat, lng;
    public String data_evento, codice_dispositivo;
    public List<Integer> id_operatori = new ArrayList<>();
    public List<Integer> id_mezzi = new ArrayList<>();
}
