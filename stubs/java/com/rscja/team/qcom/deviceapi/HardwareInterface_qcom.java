/*
 * Stand-in for the vendor's native hardware interface of qcom terminals (its UART part). The
 * serial line leads to the UhfModule a run or test attaches with attachModule(); with none
 * attached, uartOpen fails (-1), as on a terminal without the UHF module.
 */
package com.rscja.team.qcom.deviceapi;

import java.util.concurrent.LinkedBlockingQueue;

public class HardwareInterface_qcom {
    private static final HardwareInterface_qcom instance = new HardwareInterface_qcom();
    private static volatile UhfModule module;
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private int openFd = -1;

    public static HardwareInterface_qcom getInstance() {
        return instance;
    }

    /** Puts a module on the serial line (a new, empty one) and returns it. */
    public static UhfModule attachModule() {
        module = new UhfModule();
        return module;
    }

    public static void detachModule() {
        module = null;
    }

    public synchronized int uartOpen(String device, int baud) {
        if (module == null) return -1;
        received.clear();
        openFd = 7;
        return openFd;
    }

    public synchronized void uartClose(int fd) {
        if (fd == openFd) openFd = -1;
        received.clear();
    }

    public synchronized boolean uartSend(int fd, byte[] data) {
        UhfModule m = module;
        if (fd != openFd || m == null) return false;
        byte[] reply = m.receive(data);
        if (reply.length > 0) received.add(reply);
        return true;
    }

    /** The bytes the module sent since the last call, or null when there are none. */
    public byte[] uartReceive(int fd) {
        return received.poll();
    }
}
