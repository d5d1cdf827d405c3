/*
 * Shared by the scan-engine stand-ins (com.hsm.barcode, com.zebra.adc.decoder,
 * vendor.mediatek.hardware.zebra, com.imagealgorithmlab.barcode, com.dawn.decoderapijni,
 * com.rscja.cwq.decodeapi, com.rscja.scanner): what is in front of the scan window. A run or
 * test puts codes there; an engine's scan takes the next one, or times out, or is cancelled.
 * Nothing is decoded: the bytes put here are what the engine hands its caller.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ScanWindow {

    /**
     * A code in view: its bytes, its symbology id in the engine's own numbering, and its AIM
     * identifier (e.g. "]C0"; engines that report one).
     */
    public static final class Code {
        public final byte[] data;
        public final int symbology;
        public final String aimId;

        Code(byte[] data, int symbology, String aimId) {
            this.data = data;
            this.symbology = symbology;
            this.aimId = aimId;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** How one scan ended: a code, or null with timedOut / cancelled; elapsed in ms. */
    public interface Result {
        void done(Code code, boolean cancelled, int elapsedMs);
    }

    private static final LinkedBlockingQueue<Code> inView = new LinkedBlockingQueue<>();

    private ScanWindow() {
    }

    public static void put(String text, int symbology) {
        put(text.getBytes(StandardCharsets.UTF_8), symbology, "]Z0");
    }

    public static void put(String text, int symbology, String aimId) {
        put(text.getBytes(StandardCharsets.UTF_8), symbology, aimId);
    }

    public static void put(byte[] data, int symbology, String aimId) {
        inView.add(new Code(data, symbology, aimId));
    }

    public static void clear() {
        inView.clear();
    }

    /** One running scan, answered on its own thread. */
    public static final class Scan {
        private volatile boolean cancelled;
        private final Thread thread;

        public Scan(long timeoutMs, Result result) {
            thread = new Thread(() -> {
                long start = System.currentTimeMillis();
                Code code = null;
                try {
                    long left = timeoutMs;
                    while (!cancelled && left > 0 && code == null) {
                        code = inView.poll(Math.min(left, 20), TimeUnit.MILLISECONDS);
                        left = timeoutMs - (System.currentTimeMillis() - start);
                    }
                } catch (InterruptedException e) {
                    cancelled = true;
                }
                if (cancelled && code != null) {
                    code = null;
                }
                result.done(code, cancelled, (int) (System.currentTimeMillis() - start));
            }, "ScanWindow");
            thread.start();
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
