/*
 * Holds a license-check reply as public fields and answers queries on it. Because the class is
 * Serializable, a whole reply can travel between screens, as LicenseActivity does through an
 * Intent extra. Lookups by name over the extraData list all go through findExtraData, which backs
 * GetServiceUrl, GetServiceNameSpace and GetCustomData. IsModuleEnable scans EnabledModules,
 * matching a module code by ID or by name, and checks that module's expiration date against the
 * current time.
 */
package it.ies.support.license;

import it.ies.support.common.Common;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 *
 * Classe che rappresenta la risposta da parte del server
 * si tratta di una classe generica, costruita attorno al concetto delle risposte sui controlli di licensa
 *
 */
public class JsonLicenseResponse implements Serializable {

    private static final String TAG = "LICENSE_RESPONSE";

    /**
     * One entry of EnabledModules; ExpirationDate is text that IsModuleEnable parses with the
     * pattern dd/MM/yyyy HH:mm:ss.
     */
    public class enabledModules implements Serializable {
        public String ModuleName;
        public String ModuleID;
        public String ExpirationDate;
    }

    public class Release_Detail implements Serializable {
        public String Description;
        public String ReleaseDate;
        public String Notes;
    }

    public static class ExtraData implements Serializable {

        public String Name;
        public String Value;

    }

    public static class MaintenanceInfo implements Serializable {
        public String Start;
        public String End;
    }

    public String LicenseSerial;
    public String Seats;
    public String SeatsUsed;
    public String CreationDate;
    public String expirationDate;
    public String messaggio;
    public String long_messagge;

    public String releaseExpirationDate;

    //elenco dei moduli abilitati
    public List<enabledModules> EnabledModules;

    public Release_Detail release;
    public String user;
    public String devicename;

    public String app_version;
    public String svn_version;
    public String releaseAvailableVersion;
    public Boolean UpdateRequired;
    public Boolean UpdateAvailable;
    public String application;
    public String application_name;

    //lista di parametri aggiuntivi (nome/valore), es. URL e NAMESPACE del servizio
    public List<ExtraData> extraData;

    //periodo previsto per la manutenzione
    public List<MaintenanceInfo> NextMaintenance;

    public String GetServiceUrl()
    {
        return findExtraData("URL");
    }

    public String GetServiceNameSpace()
    {
        return findExtraData("NAMESPACE");
    }


    /**
     * Returns true only when the first module whose ID (by_id true) or name (by_id false) equals
     * code exactly has a date that parses and is not earlier than now; a null list, no match, a
     * missing date or an unparsable date all give false.
     */
    public boolean IsModuleEnable(String code, boolean by_id)
    {
        // cerca il modulo per ID o per nome e ne verifica la scadenza
        Date today = new Date();
        Timber.tag(TAG).d("TODAY: %s", today);
        if(EnabledModules == null) return false;
        for(enabledModules moduleInfo:EnabledModules)
        {
            Timber.tag(TAG).d("MODULE: %s", moduleInfo.ModuleName);
            // This default of now never decides the result: when ExpirationDate is null, expire_ok
            // turns false and the date is not consulted.
            Date expire = new Date();
            boolean expire_ok = true;
            if(moduleInfo.ExpirationDate == null)
            {
                Timber.tag(TAG).d("EXPIRATION DATE MISSING!");
                expire_ok = false;
            }
            else {
                try {
                    expire = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(moduleInfo.ExpirationDate);
                } catch (ParseException e) {
                    expire = null;
                }
                Timber.tag(TAG).d("GOOD EXPIRE:  %s", expire);
            }
            boolean id_ok = false;
            if(by_id == true)
            {
                id_ok = moduleInfo.ModuleID.equals(code);
            }
            else{
                // verifico il label del modulo
                id_ok = moduleInfo.ModuleName.equals(code);
            }
            Timber.tag(TAG).d("MODULES IS PRESENT: "+ id_ok + "  " + code);
            if(id_ok)
            {
                //controllo dell'expire
                if(expire_ok) {
                    Timber.tag(TAG).d("EXPIRE: %s", expire);
                    // An unparsable date gives null; that counts as not enabled.
                    if(expire == null) return false;
                    // The comparison is strict, so for example 31/12/2030 23:59:59 parses to that
                    // instant and the module stays enabled until that instant has passed.
                    if(expire.getTime() < today.getTime())
                    {
                        return false;
                    }
                    return true;
                }else{
                    Timber.tag(TAG).d("EXPIRE FAKE MISSIN");
                    // A matching module without an expiration date stops the scan, so a later
                    // entry with the same code is never checked and the method returns false.
                    break;
                }
            }

        }
        return false;
    }

    //rotuine di caccia agli oggetti extra
    private String findExtraData(String Name)
    {
        // Returns the empty string rather than null when the list is missing or holds no entry
        // with that exact, case-sensitive Name; if names repeat, the first match wins.
        if(extraData == null) return "";
        for(ExtraData data: extraData)
        {
            if(data.Name.equals(Name))
            {
                return data.Value;
            }
        }
        return "";
    }

    public String GetCustomData(String Name)
    {
        return findExtraData(Name);
    }


}
