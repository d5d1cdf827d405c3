/*
 * Builds outgoing reader command packets in a caller-supplied RcpPacket, one method per command.
 * Each working method checks its arguments, calls startEncodePacket with a command code and
 * payload length, writes the payload from index 5 of outPkt.packet through the RcpLib converters,
 * then calls endEncodePacket, so payload writes always sit between those two calls. Query methods
 * send no payload, while setters validate ranges and throw RcpException, which their own catch
 * prints and turns into a false return. True means the packet in outPkt is complete and ready for
 * the caller. The remaining interface methods return false without touching the packet.
 */
package com.talvivan.rcp;

public class Rcp9000 implements iRcp{
    @Override
    public boolean getReaderInfo(RcpPacket outPkt, int info) {
        try
        {
            // destination reader, command 0x03, 1-byte payload
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x03, 1, false);
            // The one-byte payload declared above is written at index 5, the payload start used by
            // every encoder in this class.
            RcpLib.convertIntToByteArray(info, outPkt.packet, 5, 1);
            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean getRegion(RcpPacket outPkt) {
        try
        {
            // The region query carries no payload, so endEncodePacket follows startEncodePacket
            // directly; an exception from either is printed and reported as false.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x06, 0, false);
            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setRegion(RcpPacket outPkt, int region) {
        try
        {
            // only these region codes are accepted
            if(region != 0x11 &&
                    region != 0x21 &&
                    region != 0x31 &&
                    region != 0x41 &&
                    region != 0x51 &&
                    region != 0x52)
                throw new RcpException("invalid argument", (byte) 0x02);

            // Only an accepted code gets here; for example, region 0x21 becomes the single payload
            // byte 0x21 at index 5, and command 0x07 pairs with the 0x06 query above.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x07, 1, false);

            RcpLib.convertIntToByteArray(region, outPkt.packet, 5, 1);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only through the catch, since a successful try returns true; the caller sees the
        // same false as from the other setters.
        return false;
    }





    @Override
    public boolean getTypeCSelectParam(RcpPacket outPkt) {
        try
        {
            // Reading the select parameters needs no payload; the matching setter below uses
            // command 0x0C.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x0B, 0, false);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setTypeCSelectParam(RcpPacket outPkt, RcpTypeCSelect param) {
        // Computed before the try, so a null param or null mask throws a NullPointerException to
        // the caller instead of returning false.
        int payloadLen = 7 + param.mask.length;
        try
        {
            // A failed check throws RcpException, which the catch below turns into a printed trace
            // and a false return. The packet is then never encoded. Length is the mask size in bits;
            // mask must hold exactly that many bits in whole bytes, the bytes copied at offset 12.
            if((param.target != 0 &&
                    param.target != 1 &&
                    param.target != 2 &&
                    param.target != 3 &&
                    param.target != 4) ||
                    (param.memoryBank != 1 &&
                            param.memoryBank != 0 &&
                            param.memoryBank != 2 &&
                            param.memoryBank != 3) ||
                    (param.truncate != 1 &&
                            param.truncate != 0) ||
                    param.mask.length != ((param.length + 7) >> 3))
                throw new RcpException("invalid argument", (byte) 0x02);

            // The payload is 7 fixed bytes plus the mask; a 96-bit length needs (96+7)>>3 = 12
            // mask bytes, giving 19 bytes at indices 5 to 23.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x0C, payloadLen, false);

            // payload: target/action/memory bank, pointer (4), length (1), truncate (1), mask
            RcpLib.convertIntToByteArray((param.target<<5)+(param.action<<2) + param.memoryBank, outPkt.packet, 5, 1);
            // The byte just written packs target shifted left by 5, action shifted left by 2 and
            // memory bank in the low two bits: target 4, action 0, bank 1 gives 128+0+1 = 0x81.
            // The pointer then fills four bytes at indices 6 to 9.
            RcpLib.convertLongToByteArray((long)param.pointer, outPkt.packet, 5+1, 4);
            // The mask length in bits goes in the single byte at offset 10; the check above ties
            // it to the mask bytes copied at offset 12.
            RcpLib.convertIntToByteArray((int)param.length, outPkt.packet, 5+5, 1);
            // Truncate lands in the top bit, so this byte is 0x80 when truncate is 1 and 0x00 when
            // it is 0, with the lower seven bits always zero.
            RcpLib.convertIntToByteArray((((param.truncate<<7)+0)), outPkt.packet, 5+6, 1);
            // The mask fills indices 12 to 11+mask.length, which ends exactly at the last byte of
            // the declared payload.
            RcpLib.copyByteArray(param.mask, 0, outPkt.packet, 5+7, param.mask.length);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean getTypeCQueryParam(RcpPacket outPkt) {
        try
        {
            // The query-parameter read sends command 0x0D with an empty payload.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x0D, 0, false);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setTypeCQueryParam(RcpPacket outPkt, RcpTypeCQuery param) {
        try
        {

            // These ranges keep every field inside its bit slot, so the OR below never lets one
            // field spill into another: one bit for DR, TRext and target, two for M, Sel and
            // Session, four for the slot number.
            if(
                    (param.queryDR != 0 && param.queryDR != 1) ||
                            (param.queryM < 0 || param.queryM > 3) ||
                            (param.trext != 0 && param.trext != 1) ||
                            (param.sel < 0 || param.sel > 3) ||
                            (param.session < 0 || param.session > 3) ||
                            (param.target != 0 && param.target != 1) ||
                            (param.slot_num < 0 || param.slot_num > 15)
                )
                throw new RcpException("invalid argument", (byte) 0x02);

            // Two payload bytes; for example DR 1, M 2, TRext 1, Sel 0, Session 1 give
            // 0x80|0x40|0x10|0x00|0x01 = 0xD1 in the first byte.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x0E, 2, false);

            // first byte: DR, M, TRext, Sel, Session; second byte: target and slot number
            RcpLib.convertIntToByteArray(param.queryDR<<7 | param.queryM<<5 | param.trext<<4 | param.sel<<2
                    | param.session, outPkt.packet, 5, 1);
            // Target goes to bit 7 and the slot number to bits 3 to 6, with bits 0 to 2 left zero;
            // slot 15 with target 1 gives 0x78|0x80 = 0xF8.
            int targetBits = param.target<<7;
            RcpLib.convertIntToByteArray(param.slot_num<<3 | targetBits, outPkt.packet, 6, 1);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }





    @Override
    public boolean getCurrChannel(RcpPacket outPkt) {
        try
        {
            // The channel query is command 0xAA with no payload; the setter below uses 0xAB.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0xAA, 0, false);
            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setCurrChannel(RcpPacket outPkt, RcpChannelInfo info) {
        try
        {
            // Each value is written as a single byte, so both must lie in 0 to 255; anything else
            // throws before encoding starts.
            if(info.channel_num < 0 || info.channel_num > 255
                    || info.channel_offset < 0 || info.channel_offset > 255)
                throw new RcpException("invalid argument", (byte) 0x02);

            outPkt.startEncodePacket((byte) 0x00, (byte) 0xAB, 2, false);

            // Channel number and offset fill indices 5 and 6 in that order; channel 10 with offset
            // 0 gives the bytes 0x0A, 0x00.
            RcpLib.convertIntToByteArray(info.channel_num, outPkt.packet, 5, 1);
            RcpLib.convertIntToByteArray(info.channel_offset, outPkt.packet, 5+1, 1);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean setRfCw(RcpPacket outPkt, int onoff) {
        try
        {
            // 0xFF turns the carrier wave on, 0x00 turns it off
            if(onoff != 0xFF && onoff != 0x00)
                throw new RcpException("invalid argument", (byte) 0x02);

            // Only 0xFF or 0x00 reach encoding, and the value becomes the one payload byte as
            // given.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0xB0, 1, false);

            RcpLib.convertIntToByteArray(onoff, outPkt.packet, 5, 1);

            outPkt.endEncodePacket();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }


    @Override
    public boolean startReadTags(RcpPacket outPkt, int pauseDuration, int useRssiFilter, int rssiLowerThreshold) {
        try {
            // Starting a tag read sends command 0x22 with a zero-length payload, so nothing is
            // written between start and end.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x22, 0, false);

            outPkt.endEncodePacket();

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean stopReadTags(RcpPacket outPkt) {
        try {
            // Stopping the read is command 0x28, also with no payload.
            outPkt.startEncodePacket((byte) 0x00, (byte) 0x28, 0, false);
            outPkt.endEncodePacket();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }






    @Override
    public boolean FERtest(RcpPacket outPkt) {
        // Returns false without calling startEncodePacket, so outPkt is left as it was and the
        // caller sees the same result as a failed encoding.
        return false;
    }

    @Override
    public boolean ReadTypeCUserData(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean authentication(RcpPacket outPkt, boolean seq_repeat_en, byte[] rand, byte[] power) {
        return false;
    }

    @Override
    public boolean authenticationEx(RcpPacket outPkt, boolean rand, byte[] seq, byte[] option) {
        return false;
    }

    @Override
    public boolean blockeraseTagMemory(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean blockwriteToTagMemory(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean calGpAdc(RcpPacket outPkt, int parmRssiAdc, int parmTemperatureAdc) {
        return false;
    }

    @Override
    public boolean eraseRegistry(RcpPacket outPkt, int registry) {
        return false;
    }

    @Override
    public boolean genericTransport(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean getBeep(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getFhLbtParam(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getFreqHoppingTable(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getOutputPowerLevel(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getOutputPowerTable(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getRegistry(RcpPacket outPkt, int buffer) {
        return false;
    }

    @Override
    public boolean getRssi(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getSession(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean getTemperature(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean killTag(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean lockTagMemory(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean lockTagMemoryParam(RcpPacket outPkt, RcpTypeCTag tag, int pwd) {
        return false;
    }

    @Override
    public boolean loopBackTest(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean nativeRcp(RcpPacket outPkt, byte[] cmd) {
        return false;
    }

    @Override
    public boolean readFromTagMemory(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean readFromTagMemoryParam(RcpPacket outPkt, RcpTypeCTag tag, int pwd) {
        return false;
    }

    @Override
    public boolean readLongTag(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    @Override
    public boolean readSignature(RcpPacket outPakt, byte[] target, byte[] option1, byte option2, byte option3) {
        return false;
    }

    @Override
    public boolean resetReader(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean scanRssi(RcpPacket outPkt) {
        return false;
    }

    @Override
    public boolean setBeep(RcpPacket outPkt, boolean isOn) {
        return false;
    }

    @Override
    public boolean setFhLbtParam(RcpPacket outPkt, RcpFhLbtParam param) {
        return false;
    }

    @Override
    public boolean setOutputPowerLevel(RcpPacket outPkt, byte power) {
        return false;
    }

    @Override
    public boolean setReaderPowerManagement(RcpPacket outPkt, int mode) {
        return false;
    }

    @Override
    public boolean setSession(RcpPacket outPkt, int session) {
        return false;
    }

    @Override
    public boolean startReadTagsEx2(RcpPacket outPakt, int byteOffset, int bitOffset, int bitLen, int byteData1, int byteData2, int byteData3) {
        return false;
    }

    @Override
    public boolean startReadTagsWithRssi(RcpPacket outPkt, int onTime, int offTime, int rssiLevel) {
        return false;
    }

    @Override
    public boolean startReadTagsWithTid(RcpPacket outPkt, int bankInfo, int offset, int readLength) {
        return false;
    }

    @Override
    public boolean testReader(RcpPacket outPakt, int antennaPort) {
        return false;
    }

    @Override
    public boolean untraceable(RcpPacket outPkt, byte[] tidLinkTime, byte[] userLinkTime, byte epcLength, byte option1, byte option2, byte option3, byte option4) {
        return false;
    }

    @Override
    public boolean untraceableEx(RcpPacket outPkt, byte[] tidLenOption, byte[] userLenOption, byte epcLen, byte option1, byte euiLen, byte demod, byte rssi) {
        return false;
    }

    @Override
    public boolean updateRegistry(RcpPacket outPkt,int buffer) {
        return false;
    }

    @Override
    public boolean waveTest(RcpPacket outPakt, int waveMode) {
        return false;
    }

    @Override
    public boolean writeToTagMemory(RcpPacket outPkt, RcpTypeCTag tag) {
        return false;
    }

    /**
     * Like every method from FERtest down, this returns false and builds no packet.
     */
    @Override
    public boolean writeToTagMemoryParam(RcpPacket outPkt, RcpTypeCTag tag, int pwd) {
        return false;
    }
}
