package com.rscja.team.qcom.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IBluetoothData;
import com.rscja.team.qcom.deviceapi.UhfModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One inventory through BleUhfReader2 over a caller's Bluetooth link to the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleUhfReader2Test {

    /** A BLE link whose other end is the module: replies come back through the listener. */
    static class ModuleLink implements IBluetoothData {
        final UhfModule module = new UhfModule();
        volatile OnBleDataChangeListener listener;

        @Override
        public byte[] sendAndReceive(byte[] data, int timeoutMs) {
            // An empty module reply becomes null, which the reader takes as no answer.
            byte[] reply = module.receive(data);
            return reply.length > 0 ? reply : null;
        }

        @Override
        public boolean send(byte[] data) {
            byte[] reply = module.receive(data);
            // The listener is read once into a local, so a concurrent reset cannot null it between
            // the check and the call.
            OnBleDataChangeListener l = listener;
            if (reply.length > 0 && l != null) l.receive(reply);
            return true;
        }

        @Override
        public int[] getMainboardVersion() {
            return null;
        }

        @Override
        public void setOnBleDataChangeListener(OnBleDataChangeListener listener) {
            this.listener = listener;
        }
    }

    @Test
    public void inventoryStreamsTagsAndStops() throws Exception {
        ModuleLink link = new ModuleLink();
        // The RSSI is in tenths of a dBm: -581 is read back as "-58.1".
        link.module.putTag("E2000017221101441890ABCD", -581);
        BleUhfReader2 reader = BleUhfReader2.getInstance();
        reader.setBluetoothData(link);

        assertTrue(reader.startInventoryTag());
        UHFTAGInfo tag = null;
        // Polls up to 200 times at 10 ms, about 2 s, for the first tag to reach the buffer.
        for (int i = 0; i < 200 && tag == null; i++) {
            tag = reader.readTagFromBuffer();
            if (tag == null) Thread.sleep(10);
        }
        assertEquals("E2000017221101441890ABCD", tag.getEPC());
        assertEquals("-58.1", tag.getRssi());
        assertTrue(tag.getIndex() >= 1);

        assertTrue(reader.stopInventory());
        assertFalse(reader.isWorking());
        // Stopping the reader must also end inventory on the module side.
        assertFalse(link.module.isInventory());
    }
}
