package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.team.qcom.deviceapi.UhfCommandBase;
import com.rscja.team.qcom.protocol.UhfCommandCodec;
import com.rscja.team.qcom.protocol.UhfProtocolParser;
import com.rscja.team.qcom.protocol.UhfUartLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal's built-in UHF module on its serial line. Commands are built by
 * {@link UhfCommandCodec}, sent through {@link UhfUartLink}, and each reply is taken from the
 * link's {@link UhfProtocolParser} by its command code.
 */
public class RFIDWithUHFUART {
    /** Serial device and speed of the module. */
    public static final String UART_DEVICE = "/dev/ttyHSL0";
    public static final int UART_BAUD = 115200;
    /** How long a reply is awaited. */
    static final int REPLY_TIMEOUT_MS = 1000;

    private static RFIDWithUHFUART instance;

    /**
     * Every request goes through this one link, and each reply is taken from its parser.
     */
    private final UhfUartLink link = new UhfUartLink(UART_DEVICE, UART_BAUD);
    private final UhfCommandCodec protocol = new UhfCommandCodec();
    private final List<UHFTAGInfo> tagBuffer = new ArrayList<>();
    /**
     * True only between a successful startInventoryTag and the next stopInventory or free; tags
     * are polled only while it is set.
     */
    private boolean inventory = false;
    private boolean open = false;

    private RFIDWithUHFUART() {
    }

    /**
     * The one reader of this terminal. A terminal without the module still gets it; its
     * {@link #init()} then fails.
     */
    public static synchronized RFIDWithUHFUART getInstance() throws ConfigurationException {
        if (instance == null) instance = new RFIDWithUHFUART();
        return instance;
    }

    /** Opens the serial line; false when there is no module. */
    public synchronized boolean init() {
        // A second init while the line is open does nothing and reports success.
        if (open) return true;
        // Discards whatever the parser still holds from before, so old bytes are not read as part
        // of the first reply.
        link.getParser().reset();
        open = link.open();
        return open;
    }

    /** Stops a running inventory and closes the serial line. */
    public synchronized boolean free() {
        // Stop is sent while the line is still open; after link.close it could not reach the
        // module.
        if (inventory) stopInventory();
        tagBuffer.clear();
        link.close();
        open = false;
        return true;
    }

    /** Output power in dBm. */
    public synchronized boolean setPower(int power) {
        // A settings command is answered under CMD_SETTINGS_REPLY, not under its own command code
        // plus one.
        byte[] reply = transceive(protocol.buildSetPowerSendData(1, power), UhfCommandBase.CMD_SETTINGS_REPLY);
        return reply != null && protocol.parseSetPowerData(reply);
    }

    /**
     * Starts continuous inventory; the tags read are then taken with {@link #readTagFromBuffer()}.
     * The anti-collision flag, initial Q and count are the module's own (0 = its default); this
     * module takes none.
     */
    public synchronized boolean startInventoryTag(int flagAnti, int initQ, int cont) {
        tagBuffer.clear();
        // The reply arrives under the command code plus one; any other reply code leaves inventory
        // false.
        byte[] reply = transceive(protocol.getStartInventoryTagSendData(), UhfCommandBase.CMD_START_INVENTORY + 1);
        inventory = reply != null && protocol.parseStartInventoryTagData(reply);
        return inventory;
    }

    public synchronized boolean stopInventory() {
        byte[] reply = transceive(protocol.getStopInventorySendData(), UhfCommandBase.CMD_STOP_INVENTORY + 1);
        // Inventory counts as stopped even without a reply, so readTagFromBuffer stops polling the
        // module.
        inventory = false;
        return reply != null && protocol.parseStopInventoryData(reply);
    }

    /** The next tag read during inventory, or null when none is waiting. */
    public synchronized UHFTAGInfo readTagFromBuffer() {
        // The module is asked only when the buffer is empty; one reply can carry several tags,
        // which are then handed out one per call in read order.
        if (tagBuffer.isEmpty()) {
            if (!inventory) return null;
            byte[] reply = transceive(protocol.getReadTagSendData(), UhfCommandBase.CMD_TAG_DATA);
            // No reply, or one that does not parse, leaves the buffer empty and gives null.
            List<UHFTAGInfo> list = reply == null ? null : protocol.parseReadTagData_EPC(reply);
            if (list != null) tagBuffer.addAll(list);
        }
        return tagBuffer.isEmpty() ? null : tagBuffer.remove(0);
    }

    /** Writes cnt words of data to bank from word ptr, on any tag in the field. */
    public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
        // A filter of zero bits matches every tag, so the filter bank, start and data have no
        // effect.
        return writeData(accessPwd, 0, 0, 0, "00", bank, ptr, cnt, data);
    }

    /**
     * Writes cnt words of data to bank from word ptr, on the tag whose filterBank holds
     * filterData from bit filterPtr for filterCnt bits.
     */
    public synchronized boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                                          int bank, int ptr, int cnt, String data) {
        byte[] reply = transceive(protocol.getWriteSendData(accessPwd, filterBank, filterPtr, filterCnt, filterData,
                bank, ptr, cnt, data), UhfCommandBase.CMD_WRITE + 1);
        return reply != null && protocol.parseWriteData(reply);
    }

    /** Sends a frame and waits for the reply frame with replyCmd; null when none comes. */
    private byte[] transceive(byte[] frame, int replyCmd) {
        // Not synchronized itself; every caller holds the instance lock, so only one request waits
        // on the parser at a time.
        UhfProtocolParser parser = link.getParser();
        while (parser.takeCmd(replyCmd, -1) != null) {
            // a late reply of an earlier request is dropped
        }
        if (!link.send(frame)) return null;
        // Polls every 5 ms for up to REPLY_TIMEOUT_MS (1000 ms), which is about 200 checks before
        // giving up.
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            UhfProtocolParser.CmdInfo info = parser.takeCmd(replyCmd, -1);
            if (info != null) return info.frame;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if no reply had come.
                return null;
            }
        }
        return null;
    }
}
