/*
 * Drives a UHF RFID reader over a Bluetooth link held in an IBluetoothData object, through a
 * single shared instance. Most operations follow one pattern: the protocol parser builds a request
 * frame, transceive sends it and waits for the reply, and the matching parse method turns a
 * non-empty reply into a boolean, number, string or tag. Continuous inventory works differently:
 * startInventoryTag sends the start command and starts a send thread that requests numbered data
 * packets and a parse thread that assembles incoming bytes into tag lists. The two threads share
 * the volatile working flag, the resendIndexes ring of missing packet numbers and the queues.
 * Callers drain tags with the readTagFromBuffer methods until stopInventory waits for the stop
 * acknowledgement and ends both threads. setBluetoothData must come first, since commands get no
 * reply without a link and startThreads dereferences it.
 */
package com.rscja.team.qcom.ble;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.deviceapi.BluetoothReader;
import com.rscja.deviceapi.UhfBase;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;
import com.rscja.deviceapi.interfaces.IUHFLocationCallback;
import com.rscja.deviceapi.interfaces.IUHFProtocolParse;
import com.rscja.deviceapi.interfaces.IUhfBle;
import com.rscja.deviceapi.interfaces.KeyEventCallback;
import com.rscja.deviceapi.interfaces.ScanBTCallback;
import com.rscja.team.qcom.deviceapi.ProtocolFactory;
import com.rscja.team.qcom.deviceapi.UhfProtocolV1;
import com.rscja.team.qcom.deviceapi.UhfCommandBase;
import com.rscja.team.qcom.deviceapi.UhfHelper;
import com.rscja.team.qcom.util.LogUtil;
import com.rscja.utility.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Also a ConnectionStatusCallback, so a DISCONNECTED status can end the inventory threads. All
 * reader state lives in the one instance handed out by getInstance.
 */
public class BleUhfReader2 extends UhfBase implements IUhfBle, ConnectionStatusCallback {
    private final String logTag = "RFIDWithUHFBLEN52";
    private static BleUhfReader2 instance = null;
    UhfHelper commandBuilder = null;
    /**
     * Holds the rest of the tag list last taken from tagQueue, so readTagFromBuffer can return
     * tags one at a time. It is reset to null each time a new inventory session starts.
     */
    private List<UHFTAGInfo> tagBuffer = null;
    protected final int shortTimeout = 400;
    /**
     * Reply timeout in milliseconds that most command methods pass to transceive.
     */
    protected final int defaultTimeout = 1000;
    /**
     * Builds request frames and parses replies for every request/response command. It is chosen
     * once, in the constructor.
     */
    protected IUHFProtocolParse protocolParser = null;
    private IBluetoothData bluetoothData = null;
    //补发的index
    private int[] resendIndexes = new int[100];
    /**
     * Run flag for both inventory threads. It is volatile so that stopThreads, running on another
     * thread, is seen by their loops, which check it between sleeps and polls.
     */
    private volatile boolean working = false;
    private ParseThread parseThread = null;
    private SendThread sendThread = null;
    /**
     * Sleep unit in milliseconds for the send thread: 60 units of start-up delay, 5 units between
     * requests and 5 more after a resend. At the default of 5 that is 300 ms, 25 ms and 25 ms.
     */
    private int sendIntervalMs = 5;
    /**
     * Passes parsed tag lists from the parse thread to the readTagFromBuffer methods. Capacity is
     * 10240 lists, and offer drops a list instead of blocking once the queue is full.
     */
    private LinkedBlockingQueue<List<UHFTAGInfo>> tagQueue = new LinkedBlockingQueue<List<UHFTAGInfo>>(1024 * 10);
    /**
     * Carries raw bytes from the Bluetooth listener to the parse thread. startThreads creates it
     * and stopThreads sets it to null, which makes the listener stop queueing.
     */
    private LinkedBlockingQueue<Byte> byteQueue = null;
    /**
     * Running total of received bytes, reset on each start and used only in the debug log.
     */
    private long receivedByteCount = 0;
    /**
     * 包序列号的最大值. 最小值为1，最大值为该值
     */
    private int maxSeq = 10000;

    //选择的协议版本
    public static int protocolVersion = 1;


    /**
     * Private, so the instance comes only from getInstance. Version 1 selects UhfCommandBase and
     * any other value selects UhfProtocolV1.
     */
    private BleUhfReader2() {

        // 根据协议版本选择解析类
        if (protocolVersion == 1) {
            protocolParser = UhfCommandBase.getInstance();
        } else {
            protocolParser = UhfProtocolV1.getInstance();
        }

    }

    /**
     * 发送命令并接收返回数据
     *
     * @param data
     * @param timeoutMs 超时(单位：毫秒)
     * @return 返回接收的数据。返回null表示没有接收到数据
     */
    protected byte[] transceive(byte[] data, int timeoutMs) {

        // With no link set there is nothing to send, so the method returns null. Every caller
        // treats null the same as an empty reply and returns its failure value: false, -1 or null.
        if (bluetoothData != null) {
            return bluetoothData.sendAndReceive(data, timeoutMs);
        }
        return null;
    }


    /**
     * Accepts only 0 or 1 and throws IllegalArgumentException for anything else before sending.
     * Returns the parser's verdict on a non-empty reply, or false when none arrives. Being
     * synchronized, two callers cannot interleave their exchanges through this method.
     */
    public synchronized boolean setWorkMode(int workMode) {
        if (workMode != 0 && workMode != 1)
            throw new IllegalArgumentException();

        byte[] atData = protocolParser.setR6WorkmodeSendData((char) workMode);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            return protocolParser.parseSetR6WorkModeData(rxData);
        }

        return false;
    }

    @Override
    public boolean setBeep(boolean beepEn) {
        return false;
    }

    @Override
    public boolean triggerBeep(int delayMs) {
        return false;
    }

    @Override
    public byte[] scanBarcodeToBytes() {
        return new byte[0];
    }

    @Override
    public String scanBarcode() {
        return null;
    }

    @Override
    public boolean setPwm(int dutyBase, int dutyVary) {
        return false;
    }

    @Override
    public boolean closeLed() {
        return false;
    }

    @Override
    public boolean openLed() {
        return false;
    }

    @Override
    public boolean blinkOfLed(int ledCnt, int highLevelTime, int lowLevelTime) {
        return false;
    }

    @Override
    public int[] getPwm() {
        return null;
    }

    @Override
    public int getEPCAndTIDUserModeEx(int[] wordCnt, int[] tidUserStartAddr, int[] epcStartAddr, int[] epcWordCnt) {
        return 0;
    }

    @Override
    public boolean setEPCAndTIDUserModeEx(int wordCnt, int tidUserStartAddr, int epcStartAddr, int epcWordCnt, int userWordCnt) {
        return false;
    }

    @Override
    public boolean free() {
        return false;
    }

    /**
     * Uses a 300 ms reply timeout instead of defaultTimeout, and returns null when no reply
     * arrives in time.
     */
    @Override
    public String getSTM32Version() {
        byte[] atData = protocolParser.getSTM32VersionSendData();

        byte[] rxData = transceive(atData, 300);
        if (rxData != null && rxData.length > 0) {
            return protocolParser.parseSTM32VersionData(rxData);
        }
        return null;
    }

    @Override
    public boolean init(Context context) {
        return false;
    }

    @Override
    public void connect(String address) {

    }

    @Override
    public void connect(String address, ConnectionStatusCallback<Object> connectionStatusCallback) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> connectionStatusCallback) {

    }

    @Override
    public void setInventoryCallback(IUHFInventoryCallback inventoryCallback) {

    }

    @Override
    public void setKeyEventCallback(KeyEventCallback keyEventCallback) {

    }

    @Override
    public boolean setRemoteBluetoothName(String name) {
        return false;
    }

    @Override
    public void setOnDataChangeListener(BluetoothReader.OnDataChangeListener onDataChangeListener) {

    }

    @Override
    public ConnectionStatus getConnectStatus() {
        return null;
    }

    @Override
    public String getBleHardwareVersion() {
        return null;
    }

    @Override
    public HashMap<String, String> getBluetoothVersion() {
        return null;
    }

    @Override
    public void startScanBTDevices(ScanBTCallback scanCallback) {

    }

    @Override
    public void stopScanBTDevices() {

    }

    @Override
    public int getBattery() {
        return 0;
    }

    /**
     * Consumer side of inventory. It assembles frames that start with A5 5A and end with 0D 0A,
     * parses each frame into a tag list for tagQueue, and compares packet sequence numbers so that
     * gaps are written into resendIndexes for the send thread.
     */
    private class ParseThread extends Thread {
        //存储所有接收到的数据
        List<Byte> frameBytes = new ArrayList<Byte>();

        /**
         * 记录上次收到的数据包序号，用于确认是否有丢失包
         */
        int lastSeq = 0;

        /**
         * 补发序号数组的写入位置
         */
        int resendWriteIndex = 0;
        final int maxFrameSize = 10;
        StringBuilder sbLog = new StringBuilder();

        @Override
        public void run() {

            // The buffer starts empty on each run. frameIndex 0 means searching for a header, and
            // 1 means a header with the right frame type sits at the front and the thread is
            // waiting for the frame end.
            frameBytes.clear();
            int frameIndex = 0;

            //记录无效的数据长度
            int invalidLen = 0;
            //记录有效的数据长度
            int validLen = 0;
            // Keeps a local reference to byteQueue, so stopThreads setting the field to null does
            // not break this loop, which ends through the working flag instead.
            final LinkedBlockingQueue<Byte> queue = byteQueue;
            while (working) {
                try {
                    Byte frameByte;
                    // The 10 ms poll keeps the loop responsive to working turning false. A null
                    // result adds nothing, but the buffer is still examined below.
                    frameByte = queue.poll(10, TimeUnit.MILLISECONDS);

                    if (frameByte != null) {
                        frameBytes.add(frameByte);
                    }

                    // Nothing is examined until more than five bytes are buffered, which covers
                    // the two header bytes, the two length bytes and the frame type at offset 4.
                    if (frameBytes.size() > 5) {

                        //查找帧头的状态
                        if (frameIndex == 0) {
                            //查找帧头
                            if ((frameBytes.get(0) & 0xFF) == 0xA5 && (frameBytes.get(1) & 0xFF) == 0x5A) {
                                //如果帧类型不是接收数据的帧类型的话，则丢弃
                                if ((frameBytes.get(4) & 0xFF) == 0xE1) {
                                    // Header found and frame type is E1: switch to waiting for the
                                    // tail. Any other type clears the whole buffer and the header
                                    // search starts over.
                                    frameIndex = 1;
                                } else {
                                    frameBytes.clear();
                                    frameIndex = 0;
                                }
                            } else {
                                // No header at the front: drop one byte and try again, so the
                                // buffer slides forward until A5 5A lines up at index 0.
                                frameBytes.remove(0);
                            }
                            // Goes back to the top after each header step. The tail check below
                            // runs only once frameIndex is 1.
                            continue;
                        }

                        //查找帧尾的状态
                        if (frameBytes.get(frameBytes.size() - 2) == 0x0D && frameBytes.get(frameBytes.size() - 1) == 0x0A) {

                            //获取数据的长度
                            int dataLen = (frameBytes.get(2) & 0xFF) << 8 | (frameBytes.get(3) & 0xFF);
                            // Bytes 2 and 3 form a big-endian length; for example 0x00 0x1E gives
                            // 30. If a 0D 0A ends the buffer before that many bytes are in,
                            // nothing is consumed and reading continues, so the frame closes only
                            // at a later 0D 0A once the length is reached.
                            if (frameBytes.size() >= dataLen) {
                                List<UHFTAGInfo> list = null;
                                // Mainboards that pass the version check get the parser for EPC,
                                // TID and user data, and older ones get the EPC-only parser. Both
                                // receive the whole frame, header and tail included.
                                if (BleUhfReader2.this.isMainboardVersionSupported()) {
                                    list = ProtocolFactory.getParser().parseReadTagDataEPC_TID_USER(toByteArray(frameBytes, frameBytes.size()));
                                } else {
                                    list = ProtocolFactory.getParser().parseReadTagData_EPC(toByteArray(frameBytes, frameBytes.size()));
                                }
                                // Any non-empty list counts as valid data. It is queued only if
                                // its first tag has an EPC, but every tag in it still goes through
                                // the sequence check below.
                                if (list != null && list.size() > 0) {
                                    if (!TextUtils.isEmpty(list.get(0).getEPC())) {
                                        tagQueue.offer(list);
                                    }
                                    validLen += frameBytes.size();
                                    // The debug line is built only when debug logging is on,
                                    // because it hex-encodes the whole frame.
                                    if (LogUtil.isDebug()) {
                                        sbLog = new StringBuilder();
                                        sbLog.append("接收的数据长度:" + receivedByteCount);
                                        sbLog.append("解析总长度:" + (validLen + invalidLen));
                                        sbLog.append(", 有效长度:" + validLen);
                                        sbLog.append(", 无效的长度:" + invalidLen);


                                        sbLog.append(",  解析数据成功,接收到的原始数据:");
                                        sbLog.append(StringUtility.bytesHexString(toByteArray(frameBytes, frameBytes.size()), frameBytes.size()));
                                        sbLog.append("   ===>");
                                        sbLog.append("标签数量:" + list.size());
                                        sbLog.append(", 标签信息:");
                                    }
                                    for (int i = 0; i < list.size(); i++) {
                                        UHFTAGInfo info = list.get(i);

                                        // Only a forward jump of more than one is logged here; the
                                        // gap itself is handled below.
                                        if (info.getIndex() - lastSeq > 1) {
                                            Log.i(logTag, "receive seq:" + info.getIndex() + ",last seq:" + lastSeq);
                                        }
                                        // lastSeq 0 means no packet has been seen since this
                                        // thread started, so the first packet only sets it.
                                        if (lastSeq != 0) {
                                            int diff = 0;
                                            // diff is the forward distance from lastSeq and wraps
                                            // through maxSeq when the new number is not larger.
                                            // For example, lastSeq 9995 and index 3 give 3 + 10000
                                            // - 9995 = 8. A repeat of lastSeq gives exactly
                                            // maxSeq.
                                            if (info.getIndex() > lastSeq) {
                                                diff = info.getIndex() - lastSeq;
                                            } else {
                                                diff = info.getIndex() + maxSeq - lastSeq;
                                            }
                                            // A forward step under 50 is the normal path. Every
                                            // number strictly between lastSeq and the new one is
                                            // queued for resending, and lastSeq advances; lastSeq
                                            // 5 and index 8 queue 6 and 7, while a step of 1
                                            // queues nothing.
                                            if (diff > 0 && diff < 50) {
                                                for (int j = 1; j < diff; j++) {
                                                    LogUtil.d(logTag, "补发*****************add package:" + (lastSeq + j));
                                                    // Writes at resendWriteIndex and wraps to slot 0
                                                    // after slot 99.
                                                    resendIndexes[resendWriteIndex++] = (lastSeq + j) % maxSeq;
                                                    if (resendWriteIndex >= resendIndexes.length) {
                                                        resendWriteIndex = 0;
                                                    }
                                                }
                                                lastSeq = info.getIndex();
                                            } else {
                                                // 收到的序号已在补发列表中，则从列表中移除
                                                for (int j = 0; j < resendIndexes.length; j++) {
                                                    // A distance of 50 or more is read as a late, resent
                                                    // packet. For example, lastSeq 100 and index 96 give
                                                    // 96 + 10000 - 100 = 9996, so every slot holding 96
                                                    // is cleared and lastSeq stays at 100.
                                                    if (info.getIndex() == resendIndexes[j]) {
                                                        resendIndexes[j] = 0;
                                                    }
                                                }
                                            }
                                        } else {
                                            //首次接收包赋值
                                            lastSeq = info.getIndex();
                                        }

                                        if (LogUtil.isDebug()) {
                                            sbLog.append(" 索引:");
                                            sbLog.append(info.getIndex());
                                            sbLog.append(" epc:");
                                            sbLog.append(info.getEPC());
                                            sbLog.append(", ");
                                        }
                                    }
                                    if (LogUtil.isDebug()) {
                                        LogUtil.d(logTag, sbLog.toString());
                                    }
                                } else {
                                    // No tags were parsed: the frame still counts as consumed, as
                                    // invalid length. Its hex form is logged unless it equals the
                                    // single frame text excluded below.
                                    invalidLen += frameBytes.size();
                                    String strFrame = StringUtility.bytesHexString(toByteArray(frameBytes, frameBytes.size()), frameBytes.size());
                                    if (!"A55A000AE10000EB0D0A".equals(strFrame))
                                        LogUtil.d(logTag, "解析错误，接收到的原始数据：" + strFrame);
                                }
                                // After any complete frame, parsed or not, the buffer is cleared
                                // so the next header search starts from empty.
                                frameIndex = 0;
                                frameBytes.clear();
                            }
                        } else {
                            // A header with no valid end after 10240 bytes is dropped as invalid,
                            // which keeps the buffer from growing without bound.
                            if (frameBytes.size() > 1024 * 10) {
                                invalidLen += frameBytes.size();
                                if (LogUtil.isDebug())
                                    LogUtil.d(logTag, "接收到的原始数据 ParseTagRunnable  list.size()>1024  clear()");
                                frameBytes.clear();
                                frameIndex = 0;
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on for as long as working stays
                    // true.
                    if (LogUtil.isDebug()) {
                        LogUtil.d(logTag, "ParseTagRunnable  InterruptedException =" + e.toString());
                    }
                }

            }
        }
    }

    /**
     * Producer side of inventory. After a start-up delay it keeps requesting data packets by
     * increasing sequence number, and about every 80 ms it requests one missing number from
     * resendIndexes again.
     */
    private class SendThread extends Thread

    {
        @Override
        public void run() {
            // currentTime marks the last resend check. Starting it before the 300 ms start-up
            // delay makes the check fire in the first cycle after that delay.
            long currentTime = SystemClock.uptimeMillis();
            // Waits 60 intervals before the first request and checks working after each one, so a
            // stop during the delay ends the thread without sending.
            for (int i = 0; i < 60; i++) {
                SystemClock.sleep(sendIntervalMs);
                if (!working) {
                    break;
                }
            }
            // 包序号
            int index = 0;
            // index starts at 0 and is incremented before each request, so the first packet
            // requested is 1.
            while (working) {
                try {
                    // Paces requests at 5 intervals, 25 ms by default. A stop only breaks this
                    // pause: the request below is still sent before the while condition is checked
                    // again.
                    for (int i = 0; i < 5; i++) {
                        Thread.sleep(sendIntervalMs);
                        if (!working) {
                            break;
                        }
                    }

                    // 每隔80ms检查一次是否有需要补发的包
                    if ((SystemClock.uptimeMillis() - currentTime) > 80) {
                        currentTime = SystemClock.uptimeMillis();

                        //查找补发的包序号resendIndexes，每次只补发一个
                        for (int i = 0; i < resendIndexes.length; i++) {
                            // Scans from slot 0 and resends only the first non-zero entry per
                            // check. The entry is not cleared here, so it is requested again on
                            // later checks until the parse thread clears it when the packet
                            // arrives. If working is false, the scan returns from the thread at
                            // the first empty slot it reaches.
                            if (resendIndexes[i] != 0) {

                                LogUtil.d(logTag, "补发 sendThread  index =" + resendIndexes[i]);

                                byte[] sendData = ProtocolFactory.getParser().getInventoryDataSendData(resendIndexes[i]);
                                sendData(sendData);

                                // An extra pause of 5 intervals follows a resend before the next
                                // regular request.
                                for (int j = 0; j < 5; j++) {
                                    Thread.sleep(sendIntervalMs);
                                    if (!working) {
                                        break;
                                    }
                                }
                                break;
                            } else {
                                if (!working) {
                                    LogUtil.d(logTag, "跳出发送线程222");
                                    return;
                                }
                            }

                        }
                    }

                    //发送 uhfInventoryDataSendData
                    index++;

                    // Keeps sequence numbers in 1..maxSeq, so after 10000 the next request is 1
                    // and 0 is never requested. In resendIndexes, 0 marks an empty slot.
                    if (index <= 0 || index > maxSeq) {
                        index = 1;
                    }

                    byte[] uhfbtLoopInventoryRealTime_comdata_send = ProtocolFactory.getParser().getInventoryDataSendData(index);

                    sendData(uhfbtLoopInventoryRealTime_comdata_send);

                } catch (InterruptedException e) {
                    if (LogUtil.isDebug())
                        LogUtil.w(logTag, "sendThread  InterruptedException =" + e.toString());
                }
            }

            LogUtil.d(logTag, "跳出发送线程111");

        }
    }
    /**
     * Requires version 2.20 or later: a first component above 2, or 2 with a second component of at
     * least 20. The returned array must hold at least two elements.
     */
    private boolean isMainboardVersionSupported() {
        if (bluetoothData != null) {
            int[] mainboardVersion = bluetoothData.getMainboardVersion();
            if (mainboardVersion != null && (mainboardVersion[0] > 2 || (mainboardVersion[0] == 2 && mainboardVersion[1] >= 20))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Resets protocolVersion to 1 on each call, then creates the single instance on first use. The
     * synchronized method already serializes callers, and the inner block checks once more under
     * the class lock.
     */
    public static synchronized BleUhfReader2 getInstance() {
        protocolVersion = 1;
        if (instance == null) {
            synchronized (BleUhfReader2.class) {
                if (instance == null) {
                    instance = new BleUhfReader2();
                }
            }
        }

        return instance;
    }

    /**
     * Shortcut with no tag filter: EPCId goes into the access-password position, filter type,
     * pointer and length are 0, and filter data is "00".
     */
    @Override
    public boolean writeData(String EPCId, int memBank, int address, int wordcnt, String writeData) {
        return writeData(EPCId, 0, 0, 0, "00", memBank, address, wordcnt, writeData);
    }

    /**
     * Shortcut with filter type, pointer and length 0 and filter data "00".
     */
    @Override
    public boolean lockMem(String accessPassword, String lockCode) {
        return lockMem(accessPassword, 0, 0, 0, "00", lockCode);
    }

    /**
     * Passes filter type 1 with pointer and length 0 and filter data "00"; the other shortcut
     * overloads pass filter type 0.
     */
    @Override
    public boolean eraseData(String EPCId, int memBank, int address, int wordcnt) {
        return eraseData(EPCId, 1, 0, 0, "00", memBank, address, wordcnt);
    }

    /**
     * Shortcut with filter type, pointer and length 0 and data "00".
     */
    @Override
    public boolean killTag(String killPasswd) {

        return killTag(killPasswd, 0, 0, 0, "00");
    }

    @Override
    public boolean writeDataToEpc(String accessPassword, String data) {
        return false;
    }

    /**
     * Sends the kill command and returns the parser's verdict, or false if no reply arrives within
     * defaultTimeout.
     */
    @Override
    public boolean killTag(String accessPassword, int btMemBank, int btWordAddr, int btWordCnt, String data) {
        byte[] atData = protocolParser.getKillSendData(accessPassword, btMemBank, btWordAddr, btWordCnt, data);
        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            return protocolParser.parseKillData(rxData);
        }
        return false;
    }

    /**
     * Shortcut with no tag filter: epcId goes into the access-password position, followed by zeros
     * and filter data "00".
     */
    @Override
    public String readData(String epcId, int memBank, int address, int readCnt) {

        return readData(epcId, 0, 0, 0, "00", memBank, address, readCnt);
    }

    @Override
    public boolean writeDataToEpc(String accessPassword, int btMemBank, int btWordAddr, int btWordCnt, String writedata, String epc) {
        return false;
    }

    /**
     * filterType, memType and lenAddr are narrowed to char, so only their low 16 bits reach the
     * parser. Returns false on no reply.
     */
    @Override
    public boolean blockWriteData(String password, int filterType, int filterPtrBit, int filterLen, String filterData, int memType, int ptrAddr, int lenAddr, String writeData) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.blockWriteDataSendData(password, (char) filterType, filterPtrBit, filterLen, filterData, (char) memType, ptrAddr, (char) lenAddr, writeData);


        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {

            result = protocolParser.parseBlockWriteData(rxData);
        }
        return result;
    }

    /**
     * Write-only path used during inventory. It never waits for a reply, returns false when no
     * link is set, and otherwise returns the link's send result.
     */
    @Override
    public boolean sendData(byte[] data) {
        boolean result = false;
        if (bluetoothData != null) {
            result = bluetoothData.send(data);
        }
        return result;
    }

    /**
     * Waits at most 1 ms for the next tag list and returns null if none is queued or the wait is
     * interrupted. readTagFromBuffer draws from the same queue, so a list taken by one caller is
     * not seen by another.
     */
    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList() {
        try {
            return tagQueue.poll(1, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * One-shot inventory over transceive, separate from the threaded inventory. Returns null when
     * nothing replies within defaultTimeout.
     */
    @Override
    public UHFTAGInfo inventorySingleTag() {
        byte[] atData = new byte[0];
        byte[] rxData = new byte[0];
        atData = protocolParser.getInventorySingleTagSendData();
        rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            return protocolParser.parseInventorySingleTagData(rxData);
        }
        return null;
    }

    /**
     * Same queue and same 1 ms poll as readTagFromBufferList. Which fields the tags carry depends
     * on the parser the parse thread picked for the mainboard version.
     */
    @Override
    public synchronized List<UHFTAGInfo> readTagFromBufferList_EpcTidUser() {
        try {
            return tagQueue.poll(1, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Returns tags one at a time. When no list is held, it takes a whole list from tagQueue and
     * returns its first tag; later calls return the remaining tags of that list before polling
     * again. For example, a list [A, B, C] yields A, B and C over three calls. null means no tag
     * was queued.
     */
    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if (tagBuffer == null || tagBuffer.size() <= 0) {
            tagBuffer = readTagFromBufferList();

            if (tagBuffer != null && tagBuffer.size() > 0) {
                UHFTAGInfo data = tagBuffer.get(0);
                tagBuffer.remove(0);
                return data;
            } else {
                return null;
            }

        } else {
            UHFTAGInfo data = tagBuffer.get(0);
            tagBuffer.remove(0);
            return data;
        }
    }

    /**
     * Sends the start command without waiting for a reply, pauses 100 ms, and then starts the
     * threads. It returns true whether or not the send succeeded, and an interrupted pause is
     * printed and ignored.
     */
    @Override
    public boolean startInventoryTag() {
        LogUtil.d(logTag, "startInventoryTag being");
        sendData(protocolParser.getStartInventoryTagSendData());
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startThreads();
        return true;
    }

    @Override
    public boolean isWorking() {
        return working;
    }

    /**
     * Returns true at once if inventory is not running. Otherwise it sends the stop command and
     * polls stopAck every 20 ms for up to 100 rounds, about 2 s. It resends at rounds 0, 25, 50
     * and 75, so there are at most five sends in all. After the acknowledgement or the timeout it
     * waits 300 ms more and stops the threads, always returning true.
     */
    @Override
    public synchronized boolean stopInventory() {
        if (!working) {
            LogUtil.w(logTag, "stopInventory() isRuning=false");
            return true;
        }

        LogUtil.d(logTag, "stopInventory");


        // Cleared before the first send, so only an acknowledgement seen after this point can end
        // the wait. parseReceivedData sets it from the Bluetooth listener.
        stopAck = false;
        final byte[] stopData = protocolParser.getStopInventorySendData();
        sendData(stopData);
        int i = 0;
        int count = 1;
        while (i < 100) {
            if (stopAck) {
                break;
            }
            if (i % 25 == 0) {
                LogUtil.d(logTag, "发送停止命令!==========>" + (count++));
                sendData(stopData);
            }
            SystemClock.sleep(20);
            i++;
        }
        SystemClock.sleep(300);

        LogUtil.d(logTag, "stopInventory 准备停止线程!");
        stopThreads();
        return true;
    }

    private void setSendInterval(int intervalMs) {
        sendIntervalMs = intervalMs;
    }

    /**
     * Copies the first len bytes of the list into a new array. Returns null when the list is null
     * or shorter than len; the parse thread always passes the full size.
     */
    private byte[] toByteArray(List<Byte> data, int len) {
        byte[] result = null;
        if (data != null && data.size() >= len) {
            result = new byte[len];
            for (int i = 0; i < len; i++) {
                result[i] = data.get(i);
            }
        }
        return result;
    }

    /**
     * Starts a new session only when no parse thread exists. It clears the held tag list, the
     * resend ring and tagQueue, creates a fresh byte queue, raises working and starts both
     * threads. The Bluetooth listener is replaced on every call, and bluetoothData must already be
     * set or the call throws NullPointerException.
     */
    public void startThreads() {
        if (parseThread == null) {
            tagBuffer = null;
            LogUtil.d(logTag, "startInventoryThread");
            Arrays.fill(resendIndexes, 0);
            byteQueue = new LinkedBlockingQueue<Byte>(1024*10);
            tagQueue.clear();
            // working must be true before the threads start, or their loops would exit at once.
            working = true;
            receivedByteCount = 0;
            parseThread = new ParseThread();
            parseThread.start();
            sendThread = new SendThread();
            sendThread.start();
        }


        //接收蓝牙发送的数据
        bluetoothData.setOnBleDataChangeListener(new IBluetoothData.OnBleDataChangeListener() {
            @Override
            public void receive(byte[] data) {
                // Each chunk goes first to the stop-acknowledgement detector, which keeps running
                // after stopThreads because the listener stays registered. Then, while a session
                // is active, it goes byte by byte into byteQueue, where add throws
                // IllegalStateException once 10240 bytes are waiting.
                if (data != null) {
                    parseReceivedData(data);
                    receivedByteCount += data.length;
                    // Reads the field once, so a concurrent stopThreads setting it to null cannot
                    // cause a null dereference partway through the loop.
                    LinkedBlockingQueue<Byte> queue = byteQueue;
                    if (queue != null) {
                        for (int i = 0; i < data.length; i++) {
                            queue.add(data[i]);
                        }
                        if (LogUtil.isDebug()) {
                            LogUtil.d(logTag, "queueReceive.size=" + queue.size());
                        }
                    }
                }
            }
        });

    }

    /**
     * Lowers working, which ends both thread loops after their current sleep or poll. It then
     * drops the thread references and byteQueue so the next startThreads builds a new session. It
     * does not wait for the threads to finish, and the listener stays registered.
     */
    public void stopThreads() {
        working = false;

        if (parseThread != null || sendThread != null) {

            if (sendThread != null) {
                sendThread = null;
            }
            if (parseThread != null) {
                parseThread = null;
            }
            byteQueue = null;
        }

    }

    /**
     * Sets the link used by transceive, sendData, the mainboard version check and the listener
     * registered by startThreads. Changing it does not move a listener that is already registered.
     */
    public void setBluetoothData(IBluetoothData bleData) {
        bluetoothData = bleData;
    }

    /**
     * Reads the EPCs stored in the reader's flash. The parsed payload starts with a tag count, and
     * each tag follows as a length byte plus that many EPC bytes. For example, 02 02 AA BB 01 CC
     * yields two tags, with EPC bytes AA BB and CC.
     */
    @Override
    public List<UHFTAGInfo> getTagDataFromFlash() {
        byte[] atData = new byte[0];
        //1.发送
        atData = protocolParser.btGetTagDataFromFlashSendData();
        byte[] rxData = transceive(atData, defaultTimeout);

        //2.解析
        if (rxData != null && rxData.length > 0) {
            byte[] tagData = protocolParser.parseBtGetTagDataFromFlashData(rxData);
            if (tagData != null && tagData.length > 0) {
                ArrayList<UHFTAGInfo> ltInventoryTagEntity = new ArrayList<UHFTAGInfo>();
                // count is read unsigned, so 0xFF means 255 tags. A payload holding only a count
                // of 0 gives an empty list, not null.
                final int count = tagData[0] & 0xFF;
                int flag = 1;
                // 每个标签: 1字节EPC长度 + EPC数据
                for (int i = 0; i < count; i++) {
                    // Stops early instead of reading past the end when the payload holds fewer
                    // tags than count or a length byte overruns the data. The tags read so far are
                    // still returned.
                    if (flag >= tagData.length) {
                        break;
                    }
                    UHFTAGInfo entity = new UHFTAGInfo();
                    int readLen = tagData[flag] & 0xFF;
                    int start = flag + 1;
                    if (readLen > tagData.length - start) {
                        break;
                    }
                    // flag moves to the next length byte; in the example, the second tag's length
                    // sits at 1 + 1 + 2 = 4.
                    flag = readLen + start;
                    byte[] epcByte = Arrays.copyOfRange(tagData, start, flag);
                    entity.setEPC(StringUtility.bytesHexString(epcByte, epcByte.length));
                    ltInventoryTagEntity.add(entity);
                }
                return ltInventoryTagEntity;
            }
        }
        // null means there was no reply or the parser returned an empty payload.
        return null;
    }

    /**
     * Sends the jump-to-boot command with argument 1. uhfJump2BootSTM32 sends the same command
     * with 0 and reads the reply with the same parser.
     */
    @Override
    public boolean uhfJump2Boot() {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.uhfJump2BootSendData((char) 1);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseUHFJump2BootData(rxData);
        }
        return result;
    }

    /**
     * Returns -1 when no reply arrives, as the other int getters here do; otherwise it returns
     * whatever the parser returns.
     */
    @Override
    public int getCW() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getCWSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetCWData(rxData);
        }
        return result;
    }

    /**
     * flag is narrowed to char before it reaches the parser.
     */
    @Override
    public boolean setCW(int flag) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setCWSendData((char) flag);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetCWData(rxData);
        }
        return result;
    }

    /**
     * true is sent as 1 and false as 0.
     */
    @Override
    public boolean setTagFocus(boolean focus) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setTagfocusSendData((char) (focus ? 1 : 0));

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetTagfocusData(rxData);

        }
        return result;
    }

    @Override
    public synchronized boolean startLocation(Context context, String epc, int match, int buzzerEn, IUHFLocationCallback callBack) {
        return false;
    }

    @Override
    public synchronized boolean stopLocation() {
        return false;
    }

    /**
     * bank is narrowed to char, while startAddr, bitLength and data pass through unchanged.
     */
    @Override

    public boolean setFilter(int bank, int startAddr, int bitLength, String data) {

        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setFilterSendData((char) bank, startAddr, bitLength, data);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetFilterData(rxData);
        }
        return result;
    }

    @Override
    public boolean deleteAllTagToFlash() {
        byte[] atData = new byte[0];
        boolean result = false;
        //1.发送
        atData = protocolParser.btDeleteAllTagToFlashSendData();
        byte[] rxData = transceive(atData, defaultTimeout);

        //2.解析
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseBtDeleteAllTagToFlashData(rxData);
        }
        return result;
    }

    @Override
    public int getAllTagTotalFromFlash() {
        byte[] atData = new byte[0];
        int result = -1;
        //1.发送
        atData = protocolParser.btGetAllTagNumFromFlashSendData();
        byte[] rxData = transceive(atData, defaultTimeout);

        //2.解析
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseBtGetAllTagNumFromFlashData(rxData);
        }
        return result;
    }

    @Override
    public int getNewTagTotalFromFlash() {
        byte[] atData = new byte[0];
        int result = -1;
        //1.发送
        atData = protocolParser.btGetNewTagNumFromFlashSendData();
        byte[] rxData = transceive(atData, defaultTimeout);

        //2.解析
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseBtGetNewTagNumFromFlashData(rxData);
        }
        return result;
    }

    @Override
    public boolean setEPCMode() {
        boolean result = false;
        byte[] atData = new byte[0];
        atData = protocolParser.setEPCModeSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetEPCModeData(rxData);
        }
        return result;
    }

    @Override
    public boolean setEPCAndTIDMode() {
        boolean result = false;
        byte[] atData = new byte[0];
        atData = protocolParser.setEPCAndTIDModeSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetEPCAndTIDModeData(rxData);
        }
        return result;
    }

    @Override
    public boolean setEPCAndTIDUserMode(int startAddr, int wordCount) {
        boolean result = false;
        byte[] atData = new byte[0];
        atData = protocolParser.setEPCAndTIDUserModeSendData(startAddr, wordCount);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetEPCAndTIDUserModeData(rxData);
        }

        return result;
    }

    /**
     * Queries the mode with both arguments 0 and returns the parser's raw bytes, or null when
     * there is no reply.
     */
    @Override
    public byte[] getEPCAndTIDUserMode() {
        byte[] atData = new byte[0];
        byte[] result = null;
        atData = protocolParser.getEPCTIDModeSendData((char) 0x00, (char) 0x00);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetEPCTIDModeData(rxData);
        }

        return result;
    }

    /**
     * Maps true to 1 and false to 0 for the parser.
     */
    @Override
    public boolean setFastID(boolean isOpen) {
        byte[] atData = new byte[0];
        boolean result = false;
        int fastid = 0;
        if (isOpen == true) {
            fastid = 1;
        } else {
            fastid = 0;
        }

        atData = protocolParser.setFastIdSendData(fastid);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseFastIdData(rxData);

        }
        return result;
    }

    @Override
    public boolean setRFLink(int mode) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setRFLinkSendData(mode);  //设置射频链路配置

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetRFLinkData(rxData);
        }
        return result;
    }

    @Override
    public int getRFLink() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getRFLinkSendData();
        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetRFLinkData(rxData);
        }
        return result;
    }

    /**
     * Accepts 0 to 254 only. 255 or a negative value throws IllegalArgumentException before
     * anything is sent.
     */
    @Override
    public boolean setReaderAwaitSleepTime(int awaitTime) {
        if (awaitTime < 0 || awaitTime >= 255) {
            throw new IllegalArgumentException();
        }
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setReaderAwaitSleepTimeSendData((char) awaitTime);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetReaderAwaitSleepTimeData(rxData);
        }

        return result;
    }

    @Override
    public int getReaderAwaitSleepTime() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getReaderAwaitSleepTimeSendData();
        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetReaderAwaitSleepTimeData(rxData);
        }
        return result;
    }

    /**
     * Multiplies by 1000 and truncates toward zero, so 915.25 is sent as 915250 and any part finer
     * than a thousandth is lost.
     */
    @Override
    public boolean setFreHop(float min) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setJumpFrequencySendData((int) (min * 1000));//设置指定的跳频频率

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetJumpFrequencyData(rxData);
        }
        return result;
    }

    @Override
    public String getVersion() {
        byte[] atData = new byte[0];
        String result = null;
        atData = protocolParser.getVersionSendData();
        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseVersionData(rxData);
        }
        return result;
    }

    @Override
    public int getTemperature() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getTemperatureSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseTemperatureData(rxData);
        }
        return result;
    }

    @Override
    public boolean setPower(int power) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setPowerSendData(power);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetPowerData(rxData);
        }
        return result;
    }

    @Override
    public int getPower() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getPowerSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetPowerData(rxData);
        }
        return result;
    }

    @Override
    public boolean setFrequencyMode(int fre) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setFrequencyModeSendData(fre);  //设置射频频率

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetFrequencyModeData(rxData);
        }
        return result;
    }

    @Override
    public int getFrequencyMode() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getFrequencyModeSendData();
        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetFrequencyModeData(rxData);
        }
        return result;
    }

    /**
     * Each of the fourteen values is narrowed to char in the order listed, so only their low 16
     * bits reach the parser.
     */
    @Override
    public boolean setGen2(int qvalue, int session, int target, int inventoryFlag, int startQ,
                           int endQ, int lastAlgorithm, int minQ, int maxQ,
                           int task, int qrMode, int repeatCount, int tm, int rdTime
    ) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setGen2SendData((char) qvalue,
                (char) session,
                (char) target,
                (char) inventoryFlag,
                (char) startQ,
                (char) endQ,
                (char) lastAlgorithm,
                (char) minQ,
                (char) maxQ,
                (char) task,
                (char) qrMode,
                (char) repeatCount,
                (char) tm,
                (char) rdTime);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetGen2Data(rxData);
        }
        return result;
    }

    /**
     * Converts the parsed reply bytes to chars. Returns null when there is no reply or the parser
     * returns nothing.
     */
    @Override
    public char[] getGen2() {
        byte[] atData = new byte[0];
        char[] result = null;
        atData = protocolParser.getGen2SendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            rxData = protocolParser.parseGetGen2Data(rxData);
            if (rxData != null && rxData.length > 0) {
                result = StringUtility.bytesTochars(rxData, rxData.length);
            }
        }
        return result;
    }

    @Override
    public boolean setProtocol(int protocolNum) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.setProtocolSendData(protocolNum);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseSetProtocolData(rxData);
        }
        return result;
    }

    @Override
    public int getProtocol() {
        byte[] atData = new byte[0];
        int result = -1;
        atData = protocolParser.getProtocolSendData();
        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseGetProtocolData(rxData);
        }
        return result;
    }

    @Override
    public boolean setQTPara(boolean qt) {
        return false;
    }

    @Override
    public int[] getQTPara() {
        return null;
    }

    /**
     * Returns the parser's string for a non-empty reply, or null when none arrives within
     * defaultTimeout.
     */
    @Override
    public String readData(String accessPassword, int filterType, int filterPtrBit, int filterLen, String filterData, int memType, int ptrAddr, int lenAddr) {
        byte[] atData = new byte[0];
        String strReadData = null;
        byte[] rxData = null;


        atData = protocolParser.getReadSendData(accessPassword, filterType
                , filterPtrBit, filterLen, filterData, memType, ptrAddr, lenAddr);
        rxData = transceive(atData, defaultTimeout);

        if (rxData != null && rxData.length > 0) {
            strReadData = protocolParser.parseReadData(rxData);
        }
        return strReadData;
    }

    /**
     * Waits 1000 ms for the reply and returns false if none arrives.
     */
    @Override
    public boolean writeData(String accessPassword, int filterType, int filterPtrBit, int filterLen, String filterData, int memType, int ptrAddr, int lenAddr, String writeData) {
        byte[] atData = new byte[0];
        boolean result = false;
        atData = protocolParser.getWriteSendData(accessPassword, filterType
                , filterPtrBit, filterLen, filterData, memType, ptrAddr, lenAddr, writeData);
        byte[] rxData = transceive(atData, 1000);
        if (rxData != null && rxData.length > 0) {

            result = protocolParser.parseWriteData(rxData);
        }
        return result;
    }

    @Override
    public boolean lockMem(String accessPassword, int filterType,
                           int filterPtrBit, int filterLen, String filterData,
                           String lockData) {
        byte[] atData = new byte[0];
        atData = protocolParser.getLockSendData(accessPassword, filterType, filterPtrBit, filterLen, filterData, lockData);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            return protocolParser.parseLockData(rxData);
        }
        return false;
    }

    /**
     * filterType, memBank and wordcnt are narrowed to char, while address passes through
     * unchanged.
     */
    @Override
    public boolean eraseData(String accessPassword, int filterType, int filterPtrBit, int filterLen, String filterData, int memBank, int address, int wordcnt) {
        byte[] atData = new byte[0];
        boolean result = false;

        atData = protocolParser.blockEraseDataSendData(accessPassword, (char) filterType, filterPtrBit, filterLen, filterData, (char) memBank, address, (char) wordcnt);


        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseBlockEraseDataData(rxData);
        }
        return result;
    }

    @Override
    public boolean uhfJump2BootSTM32() {
        byte[] atData = new byte[0];
        boolean result = false;

        atData = protocolParser.uhfJump2BootSendData((char) 0);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseUHFJump2BootData(rxData);

        }
        return result;
    }

    /**
     * Sends the given bytes in one update frame and returns the parsed reply, or false on no
     * reply.
     */
    @Override
    public boolean uhfUpdating(byte[] ckFile) {
        byte[] atData = new byte[0];
        boolean result = false;

        atData = protocolParser.uhfUpdatingSendData(ckFile);

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseUHFUpdatingData(rxData);

        }
        return result;
    }

    @Override
    public boolean uhfStartUpdate() {
        byte[] atData = new byte[0];
        boolean result = false;

        atData = protocolParser.uhfStartUpdateSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseUHFStartUpdateData(rxData);

        }
        return result;
    }

    @Override
    public boolean uhfStopUpdate() {
        byte[] atData = new byte[0];
        boolean result = false;

        atData = protocolParser.UHFStopUpdateSendData();

        byte[] rxData = transceive(atData, defaultTimeout);
        if (rxData != null && rxData.length > 0) {
            result = protocolParser.parseUHFStopUpdateData(rxData);

        }
        return result;
    }

    @Override
    public boolean uhfBlockPermalock(String password, int filterType, int filterPtrBit, int filterLen, String filterData, int lockAction, int memBank, int blockAddr, int blockRange, byte[] mask) {
        return false;
    }

    /**
     * Works locally: it builds the lock code through the parser without talking to the reader.
     */
    @Override
    public String generateLockCode(ArrayList<Integer> actionLists, int memType) {
        return protocolParser.generateLockCode(actionLists, memType);
    }

    /**
     * Shortcut with filter type, pointer and length 0 and filter data "00".
     */
    @Override
    public boolean uhfGBTagLock(String password, int lockMemType, int lockType, int lockStatus) {
        return uhfGBTagLock(password, 0, 0, 0, "00", lockMemType, lockType, lockStatus);
    }

    /**
     * The reply is checked with parseLockData, the same parser that lockMem uses; waits 1000 ms.
     */
    @Override
    public boolean uhfGBTagLock(String password, int filterType, int filterPtrBit, int filterLen, String filterData, int lockMemType, int lockType, int lockStatus) {
        byte[] atData = new byte[0];
        atData = protocolParser.GBTagLockSendData(password, (char) filterType, filterPtrBit, filterLen, filterData, (char) lockMemType, (char) lockType, (char) lockStatus);


        byte[] rxData = transceive(atData, 1000);
        if (rxData != null && rxData.length > 0) {
            return protocolParser.parseLockData(rxData);
        }
        return false;
    }

    /**
     * Set by parseReceivedData on the listener thread when the stop acknowledgement appears, and
     * cleared and polled by stopInventory.
     */
    private boolean stopAck = false;

    /**
     * DISCONNECTED stops the inventory threads so the send thread stops requesting packets over a
     * lost link. Other statuses are only logged.
     */
    @Override
    public void getStatus(ConnectionStatus status, Object obj) {
        LogUtil.d(logTag, "getStatus  status=" + status);

        if (status == ConnectionStatus.DISCONNECTED) {
            stopThreads();
        }

    }

    /**
     * Sliding 9-byte window over the received stream. It is kept across listener calls, so an
     * acknowledgement split between two chunks is still matched. This frameIndex is separate from
     * the parse thread's local one.
     */
    private byte[] frameData = new byte[9];
    private int frameIndex = 0;
    /**
     * Checks every 9-byte run of the stream for the stop acknowledgement. Bytes fill the window
     * first; once it is full, each new byte completes a 9-byte candidate that is compared, and the
     * window then shifts left by one. This runs on the listener thread, independently of
     * byteQueue.
     */
    private void parseReceivedData(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            frameData[frameIndex++] = data[i];
            if (frameIndex < 9) {
                continue;
            }
            // Holding frameIndex at 8 makes the next byte land in the last slot after the shift.
            // With bytes b1 to b10, the windows checked are b1..b9 and then b2..b10.
            frameIndex = 8;
            // 检测停止盘点的应答帧 A55A00098D01850D0A
            if ((frameData[0] & 0xFF) == 0xA5 && (frameData[1] & 0xFF) == 0x5A
                    && (frameData[2] & 0xFF) == 0x00 && (frameData[3] & 0xFF) == 0x09
                    && (frameData[4] & 0xFF) == 0x8D && (frameData[5] & 0xFF) == 0x01
                    && (frameData[6] & 0xFF) == 0x85
                    && (frameData[7] & 0xFF) == 0x0D && (frameData[8] & 0xFF) == 0x0A) {
                stopAck = true;
            }
            for (int j = 0; j < frameData.length - 1; j++) {
                frameData[j] = frameData[j + 1];
            }
        }

    }

}
