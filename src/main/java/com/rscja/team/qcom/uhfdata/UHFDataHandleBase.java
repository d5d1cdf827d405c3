/*
 * Rebuilds framed packets from a byte stream that may arrive split or joined in arbitrary chunks.
 * processReceived joins each new chunk to the bytes left over from the previous call and runs a
 * byte-by-byte state machine over the whole buffer. For every frame whose checksum and CR LF
 * trailer match, it builds a CmdInfo, asks validateFrame whether to attach the rebuilt raw frame,
 * and hands the CmdInfo to the subclass through onFrameParsed. cmdList and cmdQueue are protected
 * stores for subclasses; takeCmdsByCmdAndParam, purgeStaleCmds, pollCmd and clearQueue read and
 * trim them, and entries older than five seconds expire.
 */
package com.rscja.team.qcom.uhfdata;

import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.team.qcom.util.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class UHFDataHandleBase {

    private String tag = "UHFDataHandleBase";

    //接收数据状态
    private final int stateIdle = 0;
    /**
     * States of the frame parser in processReceived, in the order a well-formed frame passes
     * through them.
     */
    private final int stateSync = 1;
    private final int stateHeaderHigh = 2;
    private final int stateHeaderLow = 3;
    private final int stateCheckSumWait = 4;
    private final int stateDataRead = 5;
    private final int stateDataCheck = 6;
    private final int stateTail = 7;
    private final int stateEnd = 8;
    private final int stateReserved = 9;

    /**
     * Frame layout: A5 5A, a two-byte big-endian length that counts the whole frame, one command
     * byte, the data, one XOR checksum byte, then CR LF; a frame with n data bytes is n + 8 bytes
     * long.
     */
    private final int syncHead = 0xA5;
    private final int syncTail = 0x5A;

    private final int lineCr = 0x0D;// 13
    private final int lineLf = 0x0A;// 10

    private byte fillByte = (byte) 0x0;

    /**
     * Holds the data bytes of the frame being parsed; its 2048 bytes cover the largest accepted
     * length, 2048 - 8 = 2040 data bytes. It is reused across frames and zero-filled at each frame
     * start.
     */
    private byte[] frameBuffer = new byte[1024 * 2];
    /**
     * Bytes not yet consumed by a complete frame, carried between processReceived calls; null when
     * nothing is left over.
     */
    private byte[] pendingData = null;

    //未处理缓存
    protected CopyOnWriteArrayList<CmdInfo> cmdList = new CopyOnWriteArrayList<>();
    /**
     * Bounded at 20480 entries: a put on a full queue blocks and an offer returns false. Nothing
     * in this class adds to it.
     */
    protected LinkedBlockingQueue<CmdInfo> cmdQueue = new LinkedBlockingQueue<>(1024 * 20);

    /**
     * Called for each completed frame before onFrameParsed; true makes processReceived attach the
     * rebuilt frame bytes as rawFrame, false leaves rawFrame null. The frame still goes to
     * onFrameParsed either way.
     */
    public abstract boolean validateFrame(CmdInfo parseFrame);

    protected IUHFInventoryCallback inventoryCallback = null;

    public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {
        if (LogUtil.isDebug()) {
            LogUtil.debug(tag, "setInventoryCallback" + " inventoryCallback=" + inventoryCallback);
        }
        this.inventoryCallback = inventoryCallback;
    }

    public void clearQueue() {
        cmdQueue.clear();
    }

    /**
     * Does not block: returns null at once when the queue is empty.
     */
    public CmdInfo pollCmd() {
        return cmdQueue.poll();
    }

    /**
     * 查询指定命令
     */
    public List<CmdInfo> takeCmdsByCmd(int cmd) {
        // -1 acts as a wildcard for the parameter, so every entry with this cmd is returned and
        // removed.
        return takeCmdsByCmdAndParam(cmd, -1);
    }

    /**
     * 查询指定命令及参数
     */
    public List<CmdInfo> takeCmdsByCmdAndParam(int cmd, int param) {

        // Returns null, not an empty list, when nothing matches. Matched entries move out of
        // cmdList into the result, and non-matching entries older than 5000 ms are dropped along
        // the way. Example: cmd 0x10 with param 2 takes the entries with cmd 0x10 and param 2,
        // keeps a fresh cmd 0x10 entry with param 3, and drops a six-second-old one.
        List<CmdInfo> cmdInfoList = null;

        //未处理缓存为空
        if (cmdList.isEmpty()) return null;

        //是否有匹配参数
        for (int i = 0; i < cmdList.size(); i++) {
            CmdInfo cmdInfo = cmdList.get(i);

            boolean check = false;
            if (cmdInfo.cmd == cmd) {
                check = true;
                if (param == -1) {
                    if (cmdInfoList == null) {
                        cmdInfoList = new ArrayList<>();
                    }
                    cmdInfoList.add(cmdInfo);


                    //如果指定参数为-1，则查询所有cmd数据，查询过的数据不需要再保留
                    cmdList.remove(cmdInfo);
                    // Steps back so the loop revisits index i, which after the removal holds the
                    // next entry, since removal shifts later elements down.
                    i--;
                } else if (param == cmdInfo.param) {
                    if (cmdInfoList == null) {
                        cmdInfoList = new ArrayList<>();
                    }
                    cmdInfoList.add(cmdInfo);

                    //如果指定参数，命令查询过的数据不需要再保留
                    cmdList.remove(cmdInfo);
                    i--;
                } else {
                    //这里指定了参数但是此时的参数和查询的参数不一致，则需要保留数据
                    check = false;
                }
            }

            //如果当前命令和参数不匹配，则需要清理同一过去数据
            if (!check) {
                //过期的数据要清空
                long validTime = System.currentTimeMillis() - cmdInfo.timestamp;
                // Age is measured from the timestamp set in processReceived just after the frame
                // was parsed.
                if (validTime > 1000 * 5) {
                    cmdList.remove(cmdInfo);
                    i--;
                }
            }
        }

        return cmdInfoList;
    }

    /**
     * 清除过期命令
     */
    public void purgeStaleCmds() {
        // Above 100 entries the whole cache is cleared at once instead of aged entry by entry;
        // otherwise only entries older than 5000 ms are removed.
        if (cmdList.isEmpty()) return;
        if (cmdList.size() > 100) {
            cmdList.clear();
            return;
        }
        for (int i = 0; i < cmdList.size(); i++) {
            CmdInfo cmdInfo = cmdList.get(i);
            long validTime = System.currentTimeMillis() - cmdInfo.timestamp;
            if (validTime > 1000 * 5) {
                cmdList.remove(cmdInfo);
                i--;
            }
        }
    }

    public void processReceived(byte[] receivedData) {
        // Null or empty input returns before touching pendingData, so leftover bytes from earlier
        // calls wait for the next call.
        if (receivedData == null || receivedData.length == 0) return;

        if (pendingData != null && pendingData.length > 0) {
            //如果存在未处理的数据，则需要合并数据
            if (LogUtil.isDebug()) {
                LogUtil.debug(tag, "\u5408\u5e76\u6570\u636e!");
            }
            // Leftover bytes come first so a frame split across two reads is parsed as one; for
            // example, 3 leftover bytes plus 10 new ones make a 13-byte buffer.
            byte[] newBuffer = new byte[receivedData.length + pendingData.length];
            System.arraycopy(pendingData, 0, newBuffer, 0, pendingData.length);
            System.arraycopy(receivedData, 0, newBuffer, pendingData.length, receivedData.length);
            pendingData = newBuffer;
        } else {
            //不需要合并数据
            pendingData = receivedData;
        }

        // Parser state is local, so each call reparses pendingData from its first byte; only bytes
        // carry over between calls, never a half-finished state.
        int state = stateIdle;
        int index = 0;
        boolean completed = false;
        int checkSum = 0;
        int cmd = 0;
        int dataLen = 0;

        //帧头可能不完整，看缓存里有没有之前剩余的帧头，这里并不是一个一个字节处理，而是整个缓存处理，所以每次都需要初始化这个帧头
        byte[] protocolHead = new byte[2];

        // Index just past the LF of the last complete frame; bytes before it are consumed, and 0
        // means no frame ended in this pass.
        int endIndex = 0;

        Arrays.fill(frameBuffer, fillByte);

        for (int i = 0; i < pendingData.length; i++) {

            // Masked to 0..255 so comparisons with 0xA5, 0x5A, CR, LF and the XOR checksum work on
            // unsigned values.
            int recByte = pendingData[i] & 0xFF;

            switch (state) {
                case stateIdle:
                    if (recByte == syncHead) {
                        state = stateSync;
                    } else {
                        state = stateIdle;
                    }
                    completed = false;
                    checkSum = 0;
                    cmd = 0;
                    dataLen = 0;
                    index = 0;

                    Arrays.fill(frameBuffer, fillByte);
                    break;
                case stateSync:

                    if (recByte == syncTail) {
                        state = stateHeaderHigh;
                    } else {
                        // A byte other than 0x5A after 0xA5 is consumed here and not rechecked as
                        // a new 0xA5.
                        state = stateIdle;
                    }
                    break;
                case stateHeaderHigh:
                    protocolHead[1] = (byte) recByte;
                    int commandHight = recByte;
                    checkSum ^= recByte;
                    // High byte first: length bytes 0x00 0x0A give 10. Both length bytes enter the
                    // checksum.
                    dataLen = commandHight * 256;
                    state = stateHeaderLow;
                    break;
                case stateHeaderLow:
                    protocolHead[0] = (byte) recByte;
                    int commandLow = recByte;
                    checkSum ^= recByte;
                    dataLen = dataLen + commandLow;

                    // Accepts total lengths from 8 to 2048; anything else returns to idle and
                    // scanning resumes at the next byte. For a total of 10, subtracting the 8
                    // framing bytes leaves 2 data bytes.
                    if (dataLen < 8 || dataLen > 1024 << 1) {
                        // 数据长度有误
                        state = stateIdle;
                        index = 0;
                        completed = false;
                        cmd = 0;
                        break;
                    }
                    dataLen = dataLen - 8;
                    state = stateCheckSumWait;
                    break;
                case stateCheckSumWait:
                    checkSum ^= recByte;
                    // The command byte also enters the checksum; with no data bytes, the next byte
                    // is read directly as the checksum.
                    cmd = recByte;
                    if (dataLen > 0) {
                        state = stateDataRead;
                    } else {// 没有数据
                        state = stateDataCheck;
                    }

                    break;
                case stateDataRead:
                    if (dataLen == 0) {
                        state = stateIdle;
                        break;
                    }
                    // Each data byte is XORed into the checksum and stored; after the last one,
                    // the next byte is the checksum.
                    if (index < dataLen) {
                        checkSum ^= recByte;
                        frameBuffer[index++] = (byte) recByte;
                        if (index >= dataLen) {
                            state = stateDataCheck;
                        }
                    }
                    break;
                case stateDataCheck:
                    // The checksum byte must equal the XOR of both length bytes, the command byte
                    // and every data byte; for example, length 00 09, cmd 0x21 and data 0x05 give
                    // 0x09 ^ 0x21 ^ 0x05 = 0x2D.
                    if (checkSum == recByte) {
                        state = stateTail;
                    } else {
                        state = stateIdle;
                        index = 0;
                        completed = false;
                        cmd = 0;

                    }
                    break;
                case stateTail:
                    if (recByte == lineCr) {
                        state = stateEnd;
                    } else {
                        state = stateIdle;
                        index = 0;
                        completed = false;
                        cmd = 0;
                    }
                    break;
                case stateEnd:
                    if (recByte == lineLf) {
                        completed = true;
                        // Marks where consumed input ends, so only the bytes after this frame are
                        // kept.
                        endIndex = i + 1;
                        state = stateIdle;
                    } else {
                        state = stateIdle;
                        index = 0;
                        completed = false;
                        cmd = 0;
                    }
                    break;
                default:
                    checkSum = 0;
                    index = 0;
                    dataLen = 0;
                    completed = false;

                    Arrays.fill(frameBuffer, fillByte);
                    break;
            }


            // Runs in the same iteration as the closing LF, before a following byte can start a
            // new frame and reset frameBuffer, cmd and checkSum.
            if (completed) {
                // 如果缓存数据过多 则需要删除之前的数据
                if (cmdList.size() > 1000) {
                    if (LogUtil.isDebug()) {
                        LogUtil.debug(tag, "\u7f13\u5b58\u6570\u636e\u8fc7\u591a\u5148\u6e05\u7a7a!");
                    }
                    cmdList.clear();
                }

                CmdInfo cmdInfo = new CmdInfo();
                cmdInfo.cmd = cmd;

                if (dataLen > 0) {
                    cmdInfo.data = Arrays.copyOf(frameBuffer,dataLen);
                    // param is the first data byte as a signed Java byte, so values 0x80 to 0xFF
                    // become negative; frames without data keep param 0.
                    cmdInfo.param = cmdInfo.data[0];
                } else {
                    cmdInfo.data = new byte[0];
                }

                if (validateFrame(cmdInfo)) {
                    // Rebuilds the frame byte for byte from its parsed parts: data starts at
                    // offset 5, and the checksum, CR and LF fill the last three slots. With 2 data
                    // bytes, len is 10 and the checksum lands at index 7.
                    int len = dataLen + 8;
                    byte[] endBuf = new byte[len];
                    endBuf[0] = (byte) syncHead;
                    endBuf[1] = (byte) syncTail;
                    endBuf[2] = protocolHead[1];
                    endBuf[3] = protocolHead[0];
                    endBuf[4] = (byte) cmd;
                    if (dataLen > 0) {
                        for (int ii = 0; ii < dataLen; ii++) {
                            endBuf[ii + 5] = cmdInfo.data[ii];
                        }
                    }

                    endBuf[len - 3] = (byte) checkSum;
                    endBuf[len - 2] = (byte) lineCr;
                    endBuf[len - 1] = (byte) lineLf;

                    cmdInfo.rawFrame = endBuf;

                }
                // takeCmdsByCmdAndParam and purgeStaleCmds measure each entry's age from this
                // value.
                cmdInfo.timestamp = System.currentTimeMillis();

                if (LogUtil.isDebug()) {
                    LogUtil.debug(tag, "\u589e\u52a0\u89e3\u6790\u540e\u7684\u6570\u636e!" + "cmdInfo.cmd=" + Integer.toHexString(cmdInfo.cmd));
                }
                onFrameParsed(cmdInfo);


                completed = false;
            }
        }

        //整个缓存都处理完成
        if (pendingData.length - endIndex > 1024) {
            if (LogUtil.isDebug()) {
                LogUtil.debug(tag, "\u7f13\u5b58\u6570\u636e\u8fc7\u591a\u5148\u6e05\u7a7a2!");
            }
            pendingData = null;
            return;
        }

        //整个缓存处理完成后还剩几个数据
        if (pendingData.length > endIndex) {
            byte[] remainingData = Arrays.copyOfRange(pendingData, endIndex, pendingData.length);

            pendingData = remainingData;
        } else {
            pendingData = null;
        }

    }

    /**
     * 当收到一条完整的数据帧就会回调这个方法，子类可以把它存入自己的队列。
     */
    public abstract void onFrameParsed(CmdInfo cmdInfo);


    /**
     * Inner, non-static class, so each instance belongs to an enclosing handler; data holds only
     * the payload bytes, and rawFrame holds the whole frame only when validateFrame accepted it.
     */
    public class CmdInfo {
        public int cmd;
        public int param;
        public byte[] data;
        public byte[] rawFrame;
        public long timestamp;
    }

}
