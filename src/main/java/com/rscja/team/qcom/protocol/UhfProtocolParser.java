/*
 * Rebuilds frames from chunks of a serial byte stream and queues each valid one as a CmdInfo. A
 * frame is A5 5A, a two-byte big-endian total length, a command byte, the data bytes, an XOR
 * checksum and 0D 0A. parseData appends each chunk to pendingData and runs a byte-level state
 * machine over all of it. It then keeps only the bytes after the last complete frame for the next
 * call. Callers remove queued frames by command code, and optionally by control word, through the
 * take methods, which also drop unmatched entries older than 10 s.
 */
package com.rscja.team.qcom.protocol;

import android.os.SystemClock;

import com.rscja.team.qcom.util.LogUtil;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UhfProtocolParser {
    private String logTag = "UHFProtocolParseBase";
    /**
     * Holds one decoded frame. When the frame carries no data, controlWord keeps its default 0 and
     * payload is an empty array.
     */
    public class CmdInfo {
        public long timestamp;          // 时间戳（ms）
        public int cmd;               // 命令码
        public int controlWord;        // 控制字节（第1个数据字节，若有）
        public byte[] payload;         // 数据区（含控制字节）
        public byte[] frame;           // 完整帧（含魔术字到CRLF）
    }
    // 常量定义
    private final int ZERO = 0;
    private final int ONE = 0x01;
    private final int TWO = 0x02;
    private final int THREE = 0x03;
    private final int FOUR = 0x04;
    private final int FIVE = 0x05;
    private final int SIX = 0x06;
    private final int SEVEN = 0x07;
    private final int EIGHT = 0x08;
    private final int NINE = 0x09;
    private final int HEADER1 = 0xA5; // 帧头第一个魔术字
    private final int HEADER2 = 0x5A; // 帧头第二个魔术字
    private final int CR = 0x0D;      // 帧尾CR
    private final int LF = 0x0A;      // 帧尾LF
    private byte fill_byte = 0;
    /**
     * Scratch area for the data bytes of the frame being decoded. Its 2048 bytes fit the largest
     * data section the length check allows, 2048 - 8 = 2040.
     */
    private byte[] buffer = new byte[2048];
    /**
     * A CopyOnWriteArrayList lets the reader thread add frames while other threads scan and remove
     * them, and its iterators work on a snapshot.
     */
    private CopyOnWriteArrayList<CmdInfo> cmdList = null;
    public UhfProtocolParser() {
        cmdList = new CopyOnWriteArrayList<CmdInfo>();
        pendingData=null;
    }
    /**
     * Removes and returns the first queued entry whose cmd equals key_cmd and, unless
     * key_controlWord is -1, whose controlWord also matches; it returns null if none does. A match
     * is returned whatever its age, because the 10 s expiry test runs only after the match test.
     */
    public CmdInfo takeCmd(int key_cmd, int key_controlWord) {
        CmdInfo info=null;
        if (cmdList.isEmpty()) {
            return null;
        }
        LogUtil.log(logTag, "getCmd  =>>  cmd"+key_cmd+"  controlWord="+key_controlWord);
        for (int i = 0; i < cmdList.size(); i++) {
            info = cmdList.get(i);
            LogUtil.log(logTag, "["+i+"] cmdInfo.cmd"+info.cmd+"  controlWord="+info.controlWord);
            if (info.cmd == key_cmd) {
                LogUtil.log(logTag, "cmdInfo.cmd == cmd  ="+key_cmd);
                if (key_controlWord == -1) {
                    cmdList.remove(info);
                    return info;
                } else {
                    // controlWord holds payload[0] as a signed byte, so a control byte of 0x81 is
                    // stored as -127 and only -127 matches it here.
                    if(key_controlWord == info.controlWord){
                        cmdList.remove(info);
                        return info;
                    }
                }
            }
            // 清除过期命令
            if (SystemClock.elapsedRealtime() - info.timestamp > 10000) {
                cmdList.remove(info);
            }
        }
        return null;
    }
    public void reset()
    {
        cmdList.clear();
        pendingData=null;
    }
    /**
     * Returns the live queue itself, so changes made through it affect what the take methods find.
     */
    public List<CmdInfo> getCmdList(){
        return cmdList;
    }
    /**
     * Removes and returns all entries that match in the same way as takeCmd, in queue order, or
     * returns null rather than an empty list. The for-each loop walks a snapshot, so removing
     * entries inside it is allowed and every entry present at the start is visited once.
     */
    public List<CmdInfo> takeAllCmds(int key_cmd, int key_controlWord) {
        CmdInfo info=null;
        List<CmdInfo> infos=null;

        if (cmdList.isEmpty()) {
            return null;
        }
        for (CmdInfo item : cmdList) {
            info = item;
            boolean clearExpired=false;
            if (info.cmd == key_cmd) {
                if (key_controlWord == -1) {
                    if(infos==null) infos=new ArrayList<CmdInfo>();
                    infos.add(info);
                    cmdList.remove(info);
                } else {
                    if(key_controlWord == info.controlWord){
                        if(infos==null) infos=new ArrayList<CmdInfo>();
                        infos.add(info);
                        cmdList.remove(info);
                    }
                    else{
                        clearExpired=true;
                    }
                }
            }
            else{
                clearExpired=true;
            }
            if(clearExpired){
                // 清除过期命令
                if (SystemClock.elapsedRealtime() - info.timestamp > 10000) {
                    cmdList.remove(info);
                }
            }
        }
        return infos;
    }
    /**
     * Equivalent to takeAllCmds with -1, so the control word is ignored.
     */
    public List<CmdInfo> takeCmdsByCode(int key_cmd) {
        return takeAllCmds(key_cmd, -1);
    }
    /**
     * 添加命令
     *
     * @param cmdInfo 待添加的命令信息
     */
    private void addCmd(CmdInfo cmdInfo) {
        cmdList.add(cmdInfo);
        LogUtil.log(logTag, "addCmdList 增加解析后的命令数据 data="+ StringUtility.bytesHexString(cmdInfo.frame));
    }
    /**
     * 清空命令列表
     */
    private void clearCmds() {
        cmdList.clear();
    }
    /**
     * Bytes carried between calls: everything after the last complete frame, which may hold the
     * start of a frame split across reads.
     */
    private byte[] pendingData = null;
    /**
     * The state machine always restarts at the first pending byte, so a partial frame kept from an
     * earlier call is decoded again from its header once the rest arrives.
     */
    public void parseData(byte[] data)
    {
        if(data==null||data.length==0)
        {
            return;
        }
        if(pendingData!=null&&pendingData.length>0){
            LogUtil.log(logTag,"合并数据!");
            byte[] newPendingData = new byte[pendingData.length + data.length];
            System.arraycopy(pendingData, 0, newPendingData, 0, pendingData.length);
            System.arraycopy(data, 0, newPendingData, pendingData.length, data.length);
            pendingData = newPendingData;
        }
        else{
            pendingData=data;
        }
        Arrays.fill(buffer, fill_byte);

        // 解析状态定义
        final int STATE_MAGIC1 = 0;
        final int STATE_MAGIC2 = 1;
        final int STATE_LEN_H = 2;
        final int STATE_LEN_L = 3;
        final int STATE_CMD = 4;
        final int STATE_DATA = 5;
        final int STATE_CHECKSUM = 6;
        final int STATE_CR = 7;
        final int STATE_LF = 8;

        int state = STATE_MAGIC1;
        byte[] lenBytes = new byte[2];  // 长度字段
        int checksum = 0;               // 校验和
        int cmd = 0x00;                 // 命令码
        int dataLen = ZERO;              // 数据长度
        int dataIndex = ZERO;            // 数据索引
        int frameEnd = ZERO;             // 帧结束索引
        boolean frameComplete = false;  // 帧完整标志
        int currentIndex = ZERO;         // 当前数据索引

        // 遍历所有数据
        while (currentIndex < pendingData.length) {
            int currentByte = pendingData[currentIndex] & 0xFF;// 取低8位（避免负数）
            // 状态机：0=找A5(第一个魔术字), 1=找5A(第二个魔术字), 2=取长度H, 3=取长度L, 4=取cmd, 5=取数据, 6=取校验, 7=取0D, 8=取0A
            switch (state) {
                case STATE_MAGIC1:
                    if (currentByte == HEADER1) {
                        state = STATE_MAGIC2;
                    }
                    // Scratch state is cleared on every byte seen while searching for A5, so each
                    // frame starts with checksum 0 and an empty buffer.
                    Arrays.fill(buffer, fill_byte);
                    checksum = 0;
                    dataIndex = 0;
                    dataLen = 0;
                    frameComplete = false;
                    break;
                case STATE_MAGIC2:
                    if (currentByte == HEADER2) {
                        state = STATE_LEN_H;
                    } else {
                        state = STATE_MAGIC1;
                    }
                    break;
                case STATE_LEN_H://帧长度高字节
                    lenBytes[1] = (byte) currentByte;
                    checksum ^= currentByte;
                    dataLen = currentByte * 256;
                    state = STATE_LEN_L;
                    break;
                case STATE_LEN_L:
                    // 验证数据长度合法性（至少包含：魔术字+长度+命令码+校验和+CRLF = 8字节）
                    lenBytes[0] = (byte) currentByte;
                    checksum ^= currentByte;
                    dataLen += currentByte;
                    // The length counts the whole frame: high byte times 256 plus low byte. For
                    // example, 00 0C is 12 bytes, which leaves 12 - 8 = 4 data bytes; anything
                    // under the 8 fixed bytes or over the buffer size restarts the search.
                    if (dataLen >= 8 && dataLen <= 2048) {
                        dataLen = dataLen - 8; // 实际数据长度
                        state = STATE_CMD;
                    } else {
                        state = STATE_MAGIC1; // 长度校验失败
                    }
                    break;
                case STATE_CMD:
                    checksum ^= currentByte;
                    // With no data bytes, the next byte is already the checksum.
                    if (dataLen > 0) {
                        cmd = currentByte;
                        state = STATE_DATA;
                    } else {
                        cmd = currentByte;
                        state = STATE_CHECKSUM;
                    }
                    break;
                case STATE_DATA:
                    if (dataLen == 0) {
                        state = STATE_MAGIC1;
                        break;
                    }
                    if (dataIndex < dataLen) {
                        checksum ^= currentByte; // 数据参与校验和计算
                        buffer[dataIndex++] = (byte) currentByte;
                        if (dataIndex >= dataLen) {
                            state = STATE_CHECKSUM;
                        }
                    }
                    break;
                case STATE_CHECKSUM://校验码
                    // The checksum is the XOR of both length bytes, the command byte and every
                    // data byte, without the magic bytes or CRLF. For example, length 00 09, cmd
                    // 0x10 and data 0x01 give 0x09^0x10^0x01 = 0x18. Each operand is 0..255, so
                    // the result compares directly with the unsigned received byte.
                    if (checksum == currentByte) {
                        state = STATE_CR;
                    } else {
                        // 校验失败
                        state = STATE_MAGIC1;
                    }
                    break;
                case STATE_CR:
                    if (currentByte == CR) {
                        state = STATE_LF;
                    } else {
                        // CR校验失败
                        state = STATE_MAGIC1;
                    }
                    break;
                case STATE_LF:
                    if (currentByte == LF) {
                        frameEnd = currentIndex + 1; // 帧结束索引（包含LF）
                        state = STATE_MAGIC1;        // 准备下一次解析
                        frameComplete = true;
                    } else {
                        // LF校验失败
                        state = STATE_MAGIC1;
                    }
                    break;
                default:
                    // 未知状态，重置
                    state = STATE_MAGIC1;
                    Arrays.fill(buffer, fill_byte);
                    checksum = 0;
                    dataIndex = 0;
                    dataLen = 0;
                    frameComplete = false;
                    break;
            }

            // 完成一次完整帧解析，处理数据
            if (frameComplete) {
                // Past 100000 queued entries the whole queue is discarded before adding, which
                // bounds memory when nobody takes frames.
                if (cmdList.size() > 100000) {
                    LogUtil.log(logTag,"缓存数据过多先清空!");
                    clearCmds();
                }
                // 构建命令信息
                CmdInfo cmdInfo = new CmdInfo();
                // 1. 复制数据区
                cmdInfo.cmd = cmd;
                if(dataLen>0)
                {
                    // Copies exactly dataLen bytes out of the reused buffer, so later frames
                    // cannot overwrite this payload.
                    cmdInfo.payload = Arrays.copyOf(buffer, dataLen);
                    // 2. 解析控制字节
                    cmdInfo.controlWord = cmdInfo.payload[0];
                }else{
                    cmdInfo.payload = new byte[0]; // 空数据
                }
                // 2. 组装完整帧
                byte[] frameData = new byte[8 + dataLen];
                frameData[0] = (byte) 0xA5;
                frameData[1] = (byte) 0x5A;
                frameData[2] =lenBytes[1];
                frameData[3] = lenBytes[0];
                frameData[4] = (byte) cmd;
                if (dataLen > 0) {
                    for (int i = 0; i < dataLen; i++) {
                        frameData[5 + i] = cmdInfo.payload[i];
                    }
                }
                frameData[frameData.length - 3] = (byte) checksum;//校验码
                frameData[frameData.length - 2] = (byte) 0x0D;//帧尾
                frameData[frameData.length - 1] = (byte) 0x0A;//帧尾
                cmdInfo.frame=frameData;

                // Marks the queue time on the elapsedRealtime clock, which the take methods
                // compare against for the 10 s expiry.
                cmdInfo.timestamp =SystemClock.elapsedRealtime();
                addCmd(cmdInfo);
                // 清除帧完整标志，准备下一次解析
                frameComplete = false;
            }
            // 下一个字节
            currentIndex++;
        }
        // frameEnd sits just past the LF of the last complete frame, or is 0 if none completed in
        // this call. For example, 30 pending bytes that begin with a 10-byte frame give frameEnd
        // 10 and keep a 20-byte tail. If the tail would exceed 1024 bytes, everything is dropped
        // instead.
        int leftLen=pendingData.length-frameEnd;
        if(leftLen>1024){
            LogUtil.log(logTag,"缓存数据过多先清空2!");
            pendingData=null;
            return;
        }
        if(pendingData.length>frameEnd)
        {
            pendingData = Arrays.copyOfRange(pendingData, frameEnd, pendingData.length);
        }
        else{
            pendingData=null;
        }
    }
}
