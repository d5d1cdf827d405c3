/*
 * Stand-in for the UHF RFID module of the Chainway C71 terminal (reached over the serial line
 * through HardwareInterface_qcom, or over BLE by a test's IBluetoothData). It holds the tags a
 * run or test puts in its field and answers the frames it is sent, byte for byte, in the
 * module's frame format: A5 5A lenH lenL cmd payload xor 0D 0A. It understands:
 *   0x10 set power         -> A2 [20 01]  (power 5..33 dBm, else A2 [20 00])
 *   0x82 start inventory   -> 83 [01]     (every tag in the field is read once into the buffer)
 *   0x8C stop inventory    -> 8D [01]
 *   0xE0 [idxH idxL]       -> E1 [idxH idxL {epcLen epc rssiH rssiL}*]  (drains the buffer)
 *   0x60 write             -> 61 [01] done / [00] no matching tag, or a wrong access password
 *                                (reserved-bank words 2-3, checked when not zero)
 * Anything else, or a frame with a bad checksum, gets no answer.
 */
package com.rscja.team.qcom.deviceapi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UhfModule {

    /** One tag: its four memory banks (0 reserved, 1 EPC, 2 TID, 3 USER) and its RSSI in 0.1 dBm. */
    static class Tag {
        final byte[][] banks = new byte[4][];
        int rssi;

        String epc() {
            int words = (banks[1][2] & 0xFF) >> 3;
            return hex(Arrays.copyOfRange(banks[1], 4, 4 + words * 2));
        }
    }

    private final List<Tag> field = new ArrayList<>();
    private final List<Tag> buffer = new ArrayList<>();
    private int power = 30;
    private boolean inventory;

    /** Puts a tag with this EPC (hex) into the field, read with rssiTenths (e.g. -653 = -65.3 dBm). */
    public synchronized void putTag(String epcHex, int rssiTenths) {
        byte[] epc = bytes(epcHex);
        Tag t = new Tag();
        t.banks[0] = new byte[8];
        t.banks[1] = new byte[4 + epc.length];
        t.banks[1][2] = (byte) ((epc.length / 2) << 3);
        System.arraycopy(epc, 0, t.banks[1], 4, epc.length);
        t.banks[2] = new byte[12];
        t.banks[3] = new byte[0];
        t.rssi = rssiTenths;
        field.add(t);
    }

    /** The EPCs of the tags in the field, in the order they were put there. */
    public synchronized List<String> getEpcs() {
        List<String> out = new ArrayList<>();
        for (Tag t : field) out.add(t.epc());
        return out;
    }

    public synchronized int getPower() {
        return power;
    }

    public synchronized boolean isInventory() {
        return inventory;
    }

    /** Answers every whole, valid frame in data; returns the reply bytes (maybe none). */
    public synchronized byte[] receive(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i + 8 <= data.length) {
            if ((data[i] & 0xFF) != 0xA5 || (data[i + 1] & 0xFF) != 0x5A) { i++; continue; }
            int len = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
            if (len < 8 || i + len > data.length) { i++; continue; }
            int xor = 0;
            for (int k = i + 2; k < i + len - 3; k++) xor ^= data[k];
            if ((byte) xor == data[i + len - 3] && data[i + len - 2] == 0x0D && data[i + len - 1] == 0x0A) {
                byte[] reply = answer(data[i + 4] & 0xFF, Arrays.copyOfRange(data, i + 5, i + len - 3));
                if (reply != null) out.write(reply, 0, reply.length);
            }
            i += len;
        }
        return out.toByteArray();
    }

    private byte[] answer(int cmd, byte[] p) {
        switch (cmd) {
            case 0x10: {
                int dbm = (((p[2] & 0xFF) << 8) | (p[3] & 0xFF)) / 100;
                boolean ok = dbm >= 5 && dbm <= 33;
                if (ok) power = dbm;
                return frame(0xA2, 0x20, ok ? 1 : 0);
            }
            case 0x82:
                inventory = true;
                buffer.clear();
                buffer.addAll(field);
                return frame(0x83, 1);
            case 0x8C:
                inventory = false;
                return frame(0x8D, 1);
            case 0xE0: {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(p[0]);
                b.write(p[1]);
                if (inventory) {
                    for (Tag t : buffer) {
                        byte[] epc = bytes(t.epc());
                        b.write(epc.length);
                        b.write(epc, 0, epc.length);
                        b.write(t.rssi >> 8);
                        b.write(t.rssi);
                    }
                    buffer.clear();
                }
                return frame(0xE1, b.toByteArray());
            }
            case 0x60:
                return frame(0x61, write(p) ? 1 : 0);
            default:
                return null;
        }
    }

    /** pwd(4) fbank fptrBit(2) fcntBit(2) filter bank ptrWord(2) cntWord(2) data */
    private boolean write(byte[] p) {
        int fbank = p[4], fptr = u16(p, 5), fcnt = u16(p, 7);
        int o = 9 + (fcnt + 7) / 8;
        byte[] filter = Arrays.copyOfRange(p, 9, o);
        int bank = p[o], ptr = u16(p, o + 1), cnt = u16(p, o + 3);
        byte[] d = Arrays.copyOfRange(p, o + 5, p.length);
        if (bank < 0 || bank > 3 || d.length != cnt * 2) return false;
        for (Tag t : field) {
            if (fcnt == 0 || matches(t.banks[fbank], fptr, fcnt, filter)) {
                byte[] access = Arrays.copyOfRange(t.banks[0], 4, 8);
                if (!Arrays.equals(access, new byte[4]) && !Arrays.equals(access, Arrays.copyOf(p, 4))) return false;
                byte[] mem = t.banks[bank];
                if (mem.length < ptr * 2 + d.length) mem = Arrays.copyOf(mem, ptr * 2 + d.length);
                System.arraycopy(d, 0, mem, ptr * 2, d.length);
                t.banks[bank] = mem;
                return true;
            }
        }
        return false;
    }

    private static boolean matches(byte[] mem, int bit, int cnt, byte[] filter) {
        for (int k = 0; k < cnt; k++) {
            int m = bit + k;
            if (m / 8 >= mem.length) return false;
            int a = (mem[m / 8] >> (7 - m % 8)) & 1;
            int b = (filter[k / 8] >> (7 - k % 8)) & 1;
            if (a != b) return false;
        }
        return true;
    }

    private static int u16(byte[] p, int i) {
        return ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF);
    }

    static byte[] frame(int cmd, int... payload) {
        byte[] b = new byte[payload.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
        return frame(cmd, b);
    }

    static byte[] frame(int cmd, byte[] payload) {
        int len = payload.length + 8;
        byte[] f = new byte[len];
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        int xor = 0;
        for (int i = 2; i < len - 3; i++) xor ^= f[i];
        f[len - 3] = (byte) xor;
        f[len - 2] = 0x0D;
        f[len - 1] = 0x0A;
        return f;
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }
}
