/*
 * Stand-in for the vendor helper cn.pda.serialport.Tools (C5000 library). Only the called member,
 * with the real conversion: the first len bytes as uppercase hex, two digits each, no separators.
 */
package cn.pda.serialport;

public class Tools {

    public static String Bytes2HexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            String h = Integer.toHexString(b[i] & 0xFF).toUpperCase();
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }
}
