package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.team.qcom.deviceapi.HardwareInterface_qcom;
import com.rscja.team.qcom.deviceapi.UhfModule;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terminal's UART UHF reader, over the module stand-in on the serial line. */
@RunWith(RobolectricTestRunner.class)
public class RFIDWithUHFUARTTest {

    @After
    public void tearDown() throws Exception {
        // Freeing the singleton reader and detaching the module keeps state from leaking into the
        // next test.
        RFIDWithUHFUART.getInstance().free();
        HardwareInterface_qcom.detachModule();
    }

    @Test
    public void inventoryGivesEachTagThenNothingAndFreeStopsIt() throws Exception {
        UhfModule module = HardwareInterface_qcom.attachModule();
        // RSSI is given in tenths of dBm: -653 reads back as -65.3.
        module.putTag("E28011700000020F1A2B3C4D", -653);
        module.putTag("300833B2DDD9014000000000", -402);
        RFIDWithUHFUART reader = RFIDWithUHFUART.getInstance();

        assertTrue(reader.init());
        assertTrue(reader.setPower(20));
        assertEquals(20, module.getPower());
        // 40 is outside the accepted power range and is refused.
        assertFalse(reader.setPower(40));
        assertTrue(reader.startInventoryTag(0, 0, 0));
        UHFTAGInfo first = reader.readTagFromBuffer();
        UHFTAGInfo second = reader.readTagFromBuffer();
        assertEquals("E28011700000020F1A2B3C4D", first.getEPC());
        // The RSSI text may use a comma as decimal separator.
        assertEquals(-65.3, Double.parseDouble(first.getRssi().replace(",", ".")), 1e-9);
        assertEquals("300833B2DDD9014000000000", second.getEPC());
        assertEquals(-40.2, Double.parseDouble(second.getRssi()), 1e-9);
        // Each tag is reported once per inventory; after that the buffer gives null.
        assertNull(reader.readTagFromBuffer());

        assertTrue(module.isInventory());
        // free also stops a running inventory and empties the buffer.
        reader.free();
        assertFalse(module.isInventory());
        assertNull(reader.readTagFromBuffer());
    }

    @Test
    public void writtenEpcIsReadBack() throws Exception {
        UhfModule module = HardwareInterface_qcom.attachModule();
        module.putTag("111111111111111111111111", -500);
        module.putTag("222222222222222222222222", -500);
        RFIDWithUHFUART reader = RFIDWithUHFUART.getInstance();
        assertTrue(reader.init());

        // C71's filtered write: the tag whose EPC (bank 1 from bit 32, 96 bits) matches, 8 words from word 2
        assertTrue(reader.writeData("00000000", 1, 32, 96, "222222222222222222222222", 1, 2, 8, "ABCDEF0123456789ABCDEF01"));
        // No tag matches this filter, so the write fails and no EPC changes.
        assertFalse(reader.writeData("00000000", 1, 32, 96, "333333333333333333333333", 1, 2, 8, "ABCDEF0123456789ABCDEF01"));
        // Only the matching second tag has its EPC replaced.
        assertEquals(Arrays.asList("111111111111111111111111", "ABCDEF0123456789ABCDEF01"), module.getEpcs());
        // without a filter, on the first tag in the field: an access password into its reserved bank (words 2-3),
        // then 6 EPC words, done only with that password
        assertTrue(reader.writeData("00000000", 0, 2, 2, "11223344"));
        // Works only because the previous write set this access password.
        assertTrue(reader.writeData("11223344", 1, 2, 6, "000000000000000000000042"));
        // A wrong access password makes the write fail.
        assertFalse(reader.writeData("DEADBEEF", 1, 2, 6, "000000000000000000000099"));

        assertTrue(reader.startInventoryTag(0, 0, 0));
        // Inventory gives tags in module order, with the first tag now carrying its rewritten EPC.
        assertEquals("000000000000000000000042", reader.readTagFromBuffer().getEPC());
        assertEquals("ABCDEF0123456789ABCDEF01", reader.readTagFromBuffer().getEPC());
    }

    @Test
    public void withoutModuleTheReaderIsAbsent() throws Exception {
        // With no module attached, every call fails and reading gives null.
        RFIDWithUHFUART reader = RFIDWithUHFUART.getInstance();
        assertFalse(reader.init());
        assertFalse(reader.setPower(10));
        assertFalse(reader.startInventoryTag(0, 0, 0));
        assertNull(reader.readTagFromBuffer());
    }
}
