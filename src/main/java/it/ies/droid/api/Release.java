/*
 * Serializable release record with version checks against a caller's version string. A version
 * such as "1.2.3(45)" drops its parenthesized part, then splits on dots, and each part is read as
 * an int.
 */
package it.ies.droid.api;

import java.io.Serializable;

public class Release implements Serializable {
    public String Release;
    public int ReleaseID;
    public String Description;
    public String Type;
    public String ReleaseDate;

    /**
     * True when this Release is above version part by part. Example: version "1.2.3(45)" against
     * Release "1.2.4" gives major 1<=1, minor 2<=2 and patch 3<4, so true. A non-numeric part
     * throws NumberFormatException.
     */
    public boolean isNewVersion(String version) {
        String[] versionV = version.split("\\(")[0].split("\\.");
        String[] myVersionV = Release.split("\\.");

        // A four-part release is never compared against a three-part version
        if(myVersionV.length > 3 && versionV.length == 3) return false;
        else if (Integer.parseInt(versionV[0]) < Integer.parseInt(myVersionV[0])) return true;
        else if (Integer.parseInt(versionV[0]) <= Integer.parseInt(myVersionV[0])
                && Integer.parseInt(versionV[1]) < Integer.parseInt(myVersionV[1])) return true;

        // Any "-suffix" on the caller's third part is ignored; only the number before it is
        // compared.
        String[] versionP = versionV[2].split("-");
        if (Integer.parseInt(versionV[0]) <= Integer.parseInt(myVersionV[0])
                && Integer.parseInt(versionV[1]) <= Integer.parseInt(myVersionV[1])
                && Integer.parseInt(versionP[0]) < Integer.parseInt(myVersionV[2])) return true;

        // The fourth part counts only when this Release has four parts; a fourth part in version
        // alone is ignored.
        if(myVersionV.length > 3){
            String[] versionB = versionV[3].split("-");
            return Integer.parseInt(versionV[0]) <= Integer.parseInt(myVersionV[0])
                    && Integer.parseInt(versionV[1]) <= Integer.parseInt(myVersionV[1])
                    && Integer.parseInt(versionP[0]) <= Integer.parseInt(myVersionV[2])
                    && Integer.parseInt(versionB[0]) < Integer.parseInt(myVersionV[3]);
        }

        return false;
    }

    /**
     * Equal only with the same number of parts and equal numbers before any "-". For example
     * "1.2.3-beta" matches "1.2.3", while "1.2" does not match "1.2.3".
     */
    public boolean isSameVersion(String version){
        String[] versionV = version.split("\\(")[0].split("\\.");
        String[] myVersionV = Release.split("\\.");

        if(myVersionV.length != versionV.length) return false;

        for(int i = 0; i < versionV.length; i++){
            String[] versionP = versionV[i].split("-");
            String[] myVersionP = myVersionV[i].split("-");

            if(Integer.parseInt(versionP[0]) != Integer.parseInt(myVersionP[0])) return false;
        }

        return true;
    }
}
