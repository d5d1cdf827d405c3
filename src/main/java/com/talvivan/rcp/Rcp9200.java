/*
 * Builds outgoing tag-reader command packets, with each public method encoding one command into
 * the RcpPacket it is given. Every method follows the same steps: check the arguments, call
 * startEncodePacket with a fixed command code and the payload length in bytes, write the fields
 * with RcpLib helpers, then call endEncodePacket. No state is kept between calls, and the methods
 * only fill a packet; none of them sends one. Any exception is caught, printed and turned into a
 * false return. So a false result means pkt may be unchanged or only partly written, depending on
 * which step threw.
 */
package com.talvivan.rcp;

// Command payloads are encoded starting at byte offset 5 of the packet.
public class Rcp9200 implements iRcp {
  /**
   * Accepts only mode 0 or 1. Any other value throws before startEncodePacket, so pkt is left as
   * it was and false is returned. The mode becomes the single payload byte of command 0x01.
   */
  public boolean setReaderPowerManagement(RcpPacket pkt, int mode) {
    try {
      if ((mode != 0) && (mode != 1))
        throw new RcpException("invalid argument", (byte) 2);
      // The third argument is the payload length in bytes and has to equal what is written from
      // offset 5 onward, here exactly one byte.
      pkt.startEncodePacket((byte) 0x00, (byte) 0x01, 1, true);
      RcpLib.convertIntToByteArray(mode, pkt.packet, 5, 1);
      // endEncodePacket comes after the last payload write, so whatever it finishes sees the
      // complete payload; every method here keeps that order.
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      // Every exception ends up here, including the RcpException from the argument check and any
      // failure inside the packet calls; the trace is printed and control falls through to return
      // false.
      e.printStackTrace();
    }
    return false;
  }

  /**
   * desc is not range-checked and goes into a one-byte field. Values outside 0..255 therefore
   * depend on how RcpLib.convertIntToByteArray narrows them.
   */
  public boolean getReaderInfo(RcpPacket pkt, int desc) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x03, 1, true);
      RcpLib.convertIntToByteArray(desc, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Commands with no arguments pass a payload length of 0 and call endEncodePacket straight after
   * startEncodePacket.
   */
  public boolean getRegion(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x06, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Region codes must match one of the six listed values exactly. A near value such as 0x12 is
   * rejected, and false is returned without pkt being touched.
   */
  public boolean setRegion(RcpPacket pkt, int region) {
    try {
      if ((region != 0x11) && (region != 0x21) && (region != 0x31) && (region != 0x41)
          && (region != 0x51) && (region != 0x52)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x07, 1, true);
      RcpLib.convertIntToByteArray(region, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * No argument check exists here, so false can only come from the packet calls themselves.
   */
  public boolean resetReader(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x08, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getTypeCSelectParam(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x0B, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Packs a select filter into a bit-packed control byte followed by fixed-width fields and the
   * mask bytes.
   */
  public boolean setTypeCSelectParam(RcpPacket pkt, RcpTypeCSelect select) {
    // Payload is 1 (target/action/bank) + 4 (pointer) + 1 (length) + 1 (truncate) + mask bytes,
    // which is 7 + select.mask.length; for a 4-byte mask that is 11.
    final int CMD_LENGTH = 5 + 2 + select.mask.length;
    try {
      // Rejects out-of-range fields before any byte is written, so a bad argument leaves the
      // packet untouched and the method returns false. select.length is the mask size in bits
      // (the length byte sent); mask must hold exactly that many bits in whole bytes.
      if (((select.target != 0) && (select.target != 1)
          && (select.target != 2) && (select.target != 3) && (select.target != 4))
          || ((select.memoryBank != 0x1) && (select.memoryBank != 0x0) && (select.memoryBank != 0x2) && (select.memoryBank != 0x3))
          || ((select.truncate != 1) && (select.truncate != 0))
          || (select.mask.length != ((select.length + 7) >> 3)))
        throw new RcpException("invalid argument", (byte) 2);
      pkt.startEncodePacket((byte) 0x00, (byte) 0x0C, CMD_LENGTH, true);
      // Control byte layout is target in bits 5-7, action in bits 2-4 and memoryBank in bits 0-1.
      // For target 1, action 2 and memoryBank 1 the byte is 32 + 8 + 1 = 41 (0x29). action has
      // three bits, so it needs to stay within 0..7.
      RcpLib.convertIntToByteArray((select.target << 5) + (select.action << 2) + select.memoryBank, pkt.packet, 5, 1);
      // pointer is a long written as four bytes, filling offsets 6 through 9.
      RcpLib.convertLongToByteArray(select.pointer, pkt.packet, 5 + 1, 4);
      RcpLib.convertIntToByteArray(select.length, pkt.packet, 5 + 1 + 4, 1);
      // truncate is 0 or 1 after the check, and shifting it to the top bit sends 0x00 or 0x80.
      RcpLib.convertIntToByteArray(select.truncate << 7, pkt.packet, 5 + 1 + 4 + 1, 1);
      // Mask bytes start at offset 12, right after the four fixed fields. For a 12-bit length the
      // check above demanded (12 + 7) >> 3 = 2 mask bytes.
      RcpLib.copyByteArray(select.mask, 0, pkt.packet, 5 + 1 + 4 + 1 + 1, select.mask.length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getTypeCQueryParam(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x0D, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Packs the query settings into two bytes. Each field is checked against the bit width it gets:
   * one bit for queryDR, trext and target, two bits for queryM, sel and session, and four bits for
   * slot_num (0..15).
   */
  public boolean setTypeCQueryParam(RcpPacket pkt, RcpTypeCQuery query) {
    try {
      if (((query.queryDR != 0) && (query.queryDR != 1)) || ((query.queryM < 0) || (query.queryM > 3)) || ((query.trext != 0) && (query.trext != 1))
          || ((query.sel < 0) || (query.sel > 3)) || ((query.session < 0) || (query.session > 3))
          || ((query.target != 0) && (query.target != 1)) || ((query.slot_num < 0) || (query.slot_num > 15)))
        throw new RcpException("invalid argument", (byte) 2);
      pkt.startEncodePacket((byte) 0x00, (byte) 0x0E, 2, true);
      // First byte has queryDR in bit 7, queryM in bits 5-6, trext in bit 4, sel in bits 2-3 and
      // session in bits 0-1. With queryDR 1, queryM 2, trext 1, sel 0 and session 1 it is 128 + 64
      // + 16 + 0 + 1 = 209 (0xD1).
      RcpLib.convertIntToByteArray((query.queryDR << 7) + (query.queryM << 5) + (query.trext << 4) + (query.sel << 2) + query.session, pkt.packet,
          5, 1);
      // Second byte holds target in bit 7 and slot_num in bits 3-6, with bits 0-2 left zero.
      // target 1 with slot_num 4 gives 128 + 32 = 160 (0xA0).
      RcpLib.convertIntToByteArray((query.target << 7) + (query.slot_num << 3), pkt.packet, 5 + 1, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getCurrChannel(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x11, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Both values must fit in a byte (0..255) because each gets one payload byte: channel_num at
   * offset 5 and channel_offset at offset 6.
   */
  public boolean setCurrChannel(RcpPacket pkt, RcpChannelInfo channel) {
    try {
      if ((channel.channel_num < 0) || (channel.channel_num > 0xff) || (channel.channel_offset < 0) || (channel.channel_offset > 0xff)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x12, 2, true);
      RcpLib.convertIntToByteArray(channel.channel_num, pkt.packet, 5, 1);
      RcpLib.convertIntToByteArray(channel.channel_offset, pkt.packet, 5 + 1, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getSession(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x2E, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Accepts 0 through 4 inclusive, five values in all, and sends the number as the one payload
   * byte.
   */
  public boolean setSession(RcpPacket pkt, int sessionNum) {
    try {
      if ((sessionNum < 0) || (sessionNum > 4)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x2F, 1, true);
      RcpLib.convertIntToByteArray(sessionNum, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getFhLbtParam(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x13, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean setFhLbtParam(RcpPacket pkt, RcpFhLbtParam fhLbtParam) {
    // Four 2-byte fields plus three 1-byte flags make 8 + 3 = 11 payload bytes.
    final int CMD_LENGTH = 4 * 2 + 1 * 3;
    try {
      // Each 2-byte field is held to 0..0xFFFF and each mode flag to 0 or 1, matching the widths
      // written below.
      if ((fhLbtParam.readtime < 0) || (fhLbtParam.readtime > 0xFFFF) || (fhLbtParam.idletime < 0) || (fhLbtParam.idletime > 0xFFFF)
          || (fhLbtParam.sensetime < 0) || (fhLbtParam.sensetime > 0xFFFF) || (fhLbtParam.lbtlevel < 0) || (fhLbtParam.lbtlevel > 0xFFFF)
          || ((fhLbtParam.fhmode != 1) && (fhLbtParam.fhmode != 0)) || ((fhLbtParam.lbtmode != 1) && (fhLbtParam.lbtmode != 0))
          || ((fhLbtParam.cwmode != 1) && (fhLbtParam.cwmode != 0))) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x14, CMD_LENGTH, true);
      // Fields are packed back to back: readtime at 5, idletime at 7, sensetime at 9, lbtlevel at
      // 11, then fhmode, lbtmode and cwmode at 13, 14 and 15. The last one ends exactly at 5 + 11.
      RcpLib.convertIntToByteArray(fhLbtParam.readtime, pkt.packet, 5, 2);
      RcpLib.convertIntToByteArray(fhLbtParam.idletime, pkt.packet, 5 + 2, 2);
      RcpLib.convertIntToByteArray(fhLbtParam.sensetime, pkt.packet, 5 + 2 + 2, 2);
      RcpLib.convertIntToByteArray(fhLbtParam.lbtlevel, pkt.packet, 5 + 2 + 2 + 2, 2);
      RcpLib.convertIntToByteArray(fhLbtParam.fhmode, pkt.packet, 5 + 2 + 2 + 2 + 2, 1);
      RcpLib.convertIntToByteArray(fhLbtParam.lbtmode, pkt.packet, 5 + 2 + 2 + 2 + 2 + 1, 1);
      RcpLib.convertIntToByteArray(fhLbtParam.cwmode, pkt.packet, 5 + 2 + 2 + 2 + 2 + 1 + 1, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getOutputPowerLevel(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xB3, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The level travels as a two-byte field whose first byte is always 0 and whose second is
   * pwr_level as given. Because the parameter is a byte, it cannot exceed one byte and no check is
   * made.
   */
  public boolean setOutputPowerLevel(RcpPacket pkt, byte pwr_level) {
    byte[] pwr_data = { 0, pwr_level };
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xB2, 2, true);
      RcpLib.copyByteArray(pwr_data, 0, pkt.packet, 5, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Only 0x00 and 0xFF pass; values in between, such as 1, are rejected.
   */
  public boolean setRfCw(RcpPacket pkt, int mode) {
    try {
      if ((mode != 0xFF) && (mode != 0x00))
        throw new RcpException("invalid argument", (byte) 2);
      pkt.startEncodePacket((byte) 0x00, (byte) 0x17, 1, true);
      RcpLib.convertIntToByteArray(mode, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Payload is a 2-byte EPC length, the EPC bytes, a 2-byte start address and a 2-byte data
   * length. A 12-byte EPC gives 2 + 12 + 2 + 2 = 18 bytes.
   */
  public boolean ReadTypeCUserData(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 2 + tag.epc_length + 2 + 2;
      // epc_length may not exceed the EPC array, since copyByteArray reads that many bytes from
      // tag.epc.
      if ((tag.epc_length < 0) || (tag.epc_length > 0xFFFF) || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x24, CMD_LENGTH, true);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 2 + tag.epc_length, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 2 + tag.epc_length + 2, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Addresses one tag by its EPC and names a range in a memory bank. The layout after offset 5 is
   * a 4-byte password, 2-byte EPC length, the EPC, a 1-byte bank, a 2-byte start address and a
   * 2-byte length.
   */
  public boolean readFromTagMemory(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      // With a 12-byte EPC the payload is 4 + 2 + 12 + 1 + 2 + 2 = 23 bytes. The bank byte then
      // sits at offset 23 and the length field occupies offsets 26-27.
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2;
      // password is a long, so the whole unsigned 32-bit range 0..0xFFFFFFFF can be checked and
      // stored in four bytes. memory_bank must be 0 to 3, and the 16-bit fields are held to
      // 0..0xFFFF.
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF)
          || ((tag.memory_bank != 0x1) && (tag.memory_bank != 0x0) && (tag.memory_bank != 0x2) && (tag.memory_bank != 0x3)) || (tag.start_address < 0)
          || (tag.start_address > 0xFFFF) || (tag.data_length < 0) || (tag.data_length > 0xFFFF) || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x29, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, pkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same payload as readFromTagMemory under code 0x2B, plus a trailing 2-byte option; CMD_LENGTH
   * grows by 2 to match.
   */
  public boolean readFromTagMemoryParam(RcpPacket pkt, RcpTypeCTag tag, int option) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2 + 2;
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF)
          || ((tag.memory_bank != 0x1) && (tag.memory_bank != 0x0) && (tag.memory_bank != 0x2) && (tag.memory_bank != 0x3))
          || (tag.start_address < 0) || (tag.start_address > 0xFFFF) || (tag.data_length < 0) || (tag.data_length > 0xFFFF)
          || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x2B, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, pkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      // option follows the data length field. With a 12-byte EPC it starts at 5 + 4 + 2 + 12 + 1 +
      // 2 + 2 = 28.
      RcpLib.convertIntToByteArray(option, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2 + 2, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getFreqHoppingTable(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x30, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Five-byte payload: a constant first byte 0x02, floorRssi, zeroOption, then readCount as two
   * bytes. None of the values are range-checked.
   */
  public boolean startReadTags(RcpPacket pkt, int floorRssi, int zeroOption, int readCount) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x36, 5, true);
      RcpLib.convertIntToByteArray(0x02, pkt.packet, 5, 1);
      RcpLib.convertIntToByteArray(floorRssi, pkt.packet, 5 + 1, 1);
      RcpLib.convertIntToByteArray(zeroOption, pkt.packet, 5 + 1 + 1, 1);
      RcpLib.convertIntToByteArray(readCount, pkt.packet, 5 + 1 + 1 + 1, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same payload as startReadTags; only the command code, 0x38, differs.
   */
  public boolean startReadTagsWithRssi(RcpPacket pkt, int floorRssi, int zeroOption, int readCount) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x38, 5, true);
      RcpLib.convertIntToByteArray(0x02, pkt.packet, 5, 1);
      RcpLib.convertIntToByteArray(floorRssi, pkt.packet, 5 + 1, 1);
      RcpLib.convertIntToByteArray(zeroOption, pkt.packet, 5 + 1 + 1, 1);
      RcpLib.convertIntToByteArray(readCount, pkt.packet, 5 + 1 + 1 + 1, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same payload again, under code 0x25.
   */
  public boolean startReadTagsWithTid(RcpPacket pkt, int floorRssi, int zeroOption, int readCount) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x25, 5, true);
      RcpLib.convertIntToByteArray(0x02, pkt.packet, 5, 1);
      RcpLib.convertIntToByteArray(floorRssi, pkt.packet, 5 + 1, 1);
      RcpLib.convertIntToByteArray(zeroOption, pkt.packet, 5 + 1 + 1, 1);
      RcpLib.convertIntToByteArray(readCount, pkt.packet, 5 + 1 + 1 + 1, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Seven bytes without the leading constant that the other start methods write. floorRssi,
   * zeroOption, readCount, option and accessPasswd take one byte each at offsets 5 to 9, then
   * searchTime takes two bytes at 10 and 11. readCount gets one byte here rather than two.
   */
  public boolean startReadTagsEx2(RcpPacket pkt, int floorRssi, int zeroOption, int readCount, int option, int accessPasswd, int searchTime) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x3A, 7, true);
      RcpLib.convertIntToByteArray(floorRssi, pkt.packet, 5, 1);
      RcpLib.convertIntToByteArray(zeroOption, pkt.packet, 5 + 1, 1);
      RcpLib.convertIntToByteArray(readCount, pkt.packet, 5 + 1 + 1, 1);
      RcpLib.convertIntToByteArray(option, pkt.packet, 5 + 1 + 1 + 1, 1);
      RcpLib.convertIntToByteArray(accessPasswd, pkt.packet, 5 + 1 + 1 + 1 + 1, 1);
      RcpLib.convertIntToByteArray(searchTime, pkt.packet, 5 + 1 + 1 + 1 + 1 + 1, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean stopReadTags(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x37, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * data_length counts 16-bit words, so the payload carries data_length * 2 data bytes after the
   * header fields. For a 12-byte EPC and 2 words, CMD_LENGTH is 4 + 2 + 12 + 1 + 2 + 2 + 4 = 27.
   */
  public boolean writeToTagMemory(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2 + (tag.data_length * 2);
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF)
          || ((tag.memory_bank != 0x1) && (tag.memory_bank != 0x0) && (tag.memory_bank != 0x2) && (tag.memory_bank != 0x3))
          || (tag.start_address < 0) || (tag.start_address > 0xFFFF) || (tag.data_length < 0) || (tag.data_length > 0xFFFF)
          || (tag.epc_length > tag.epc.length) || (tag.data_length > tag.data.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x46, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, pkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      // Data bytes start right after the data length field. copyByteArray reads data_length * 2
      // bytes from tag.data into that position.
      RcpLib.copyByteArray(tag.data, 0, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2 + 2, tag.data_length * 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * writeToTagMemory's payload under code 0x49, with a 2-byte option appended after the data.
   */
  public boolean writeToTagMemoryParam(RcpPacket pkt, RcpTypeCTag tag, int option) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2 + (tag.data_length * 2) + 2;
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF)
          || ((tag.memory_bank != 0x1) && (tag.memory_bank != 0x0) && (tag.memory_bank != 0x2) && (tag.memory_bank != 0x3))
          || (tag.start_address < 0) || (tag.start_address > 0xFFFF) || (tag.data_length < 0) || (tag.data_length > 0xFFFF)
          || (tag.epc_length > tag.epc.length) || (tag.data_length > tag.data.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x49, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, pkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      RcpLib.copyByteArray(tag.data, 0, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2 + 2, tag.data_length * 2);
      // option sits after all data bytes. For a 12-byte EPC and 2 words it starts at 28 + 4 = 32.
      RcpLib.convertIntToByteArray(option, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2 + 2 + (tag.data_length * 2), 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same payload layout and checks as writeToTagMemory; only the code, 0x47, differs.
   */
  public boolean blockwriteToTagMemory(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2 + (tag.data_length * 2);
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF)
          || ((tag.memory_bank != 0x1) && (tag.memory_bank != 0x0) && (tag.memory_bank != 0x2) && (tag.memory_bank != 0x3))
          || (tag.start_address < 0) || (tag.start_address > 0xFFFF) || (tag.data_length < 0) || (tag.data_length > 0xFFFF)
          || (tag.epc_length > tag.epc.length) || (tag.data_length > tag.data.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x47, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, pkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      RcpLib.copyByteArray(tag.data, 0, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2 + 2, tag.data_length * 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Same header fields as readFromTagMemory, ending with data_length as a 2-byte field, under code
   * 0x48; no data bytes follow.
   */
  public boolean blockeraseTagMemory(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2;
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF)
          || ((tag.memory_bank != 0x1) && (tag.memory_bank != 0x0) && (tag.memory_bank != 0x2) && (tag.memory_bank != 0x3))
          || (tag.start_address < 0) || (tag.start_address > 0xFFFF) || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x48, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, pkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, pkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Payload is only the password, EPC length and EPC: 4 + 2 + epc_length bytes, which is 18 for a
   * 12-byte EPC.
   */
  public boolean killTag(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length;
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF) || (tag.recom < 0)
          || (tag.recom > 0xFF) || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x65, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * lock_mask is appended as a 3-byte field after the EPC. The check caps it at 0xFFFFF, a 20-bit
   * value that fits the 24 bits available. A 12-byte EPC gives 4 + 2 + 12 + 3 = 21 bytes.
   */
  public boolean lockTagMemory(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 3;
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF) || (tag.lock_mask < 0)
          || (tag.lock_mask > 0xFFFFF) || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x82, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.lock_mask, pkt.packet, 5 + 4 + 2 + tag.epc_length, 3);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * lockTagMemory's payload under code 0x88, plus a 2-byte option placed at 5 + 4 + 2 + epc_length
   * + 3.
   */
  public boolean lockTagMemoryParam(RcpPacket pkt, RcpTypeCTag tag, int option) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 3 + 2;
      if ((tag.password < 0) || (tag.password > 0xFFFFFFFFL) || (tag.epc_length < 0) || (tag.epc_length > 0xFFFF) || (tag.lock_mask < 0)
          || (tag.lock_mask > 0xFFFFF) || (tag.epc_length > tag.epc.length)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0x88, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, pkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, pkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, pkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.lock_mask, pkt.packet, 5 + 4 + 2 + tag.epc_length, 3);
      RcpLib.convertIntToByteArray(option, pkt.packet, 5 + 4 + 2 + tag.epc_length + 3, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getTemperature(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xB7, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getRssi(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xC5, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean scanRssi(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xC6, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean testReader(RcpPacket pkt, int notiY) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xCE, 1, true);
      RcpLib.convertIntToByteArray(notiY, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Only 1 is accepted, so a successful call always sends the payload byte 1.
   */
  public boolean updateRegistry(RcpPacket pkt, int reserve) {
    try {
      if (reserve != 1)
        throw new RcpException("invalid argument", (byte) 2);
      pkt.startEncodePacket((byte) 0x00, (byte) 0xD2, 1, true);
      RcpLib.convertIntToByteArray(reserve, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Only 0xFF is accepted, so the byte sent is always 0xFF.
   */
  public boolean eraseRegistry(RcpPacket pkt, int reserve) {
    try {
      if (reserve != 0xFF)
        throw new RcpException("invalid argument", (byte) 2);
      pkt.startEncodePacket((byte) 0x00, (byte) 0xD3, 1, true);
      RcpLib.convertIntToByteArray(reserve, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * index must be 0..9. It is still sent as a 2-byte field, which is why the payload length is 2.
   */
  public boolean getRegistry(RcpPacket pkt, int index) {
    try {
      if ((index < 0) || (index > 9)) {
        throw new RcpException("invalid argument", (byte) 2);
      }
      pkt.startEncodePacket((byte) 0x00, (byte) 0xD4, 2, true);
      RcpLib.convertIntToByteArray(index, pkt.packet, 5, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getOutputPowerTable(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xD8, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Takes a packet the caller has already built instead of encoding fields. The length comes from
   * bytes 3-4 and the command code from byte 2. The whole buffer is copied over pkt from offset 0,
   * and then endEncodePacket and checkValidPacket run on the result.
   */
  public boolean nativeRcp(RcpPacket pkt, byte[] nativeBuffer) {
    try {
      int nativePacketLength = RcpLib.convertByteArrayToInt(nativeBuffer, 3, 2);
      // nativeBuffer[2] is a signed byte widened to int. All four codes compared below are under
      // 0x80, so the comparison works without masking.
      int nativeCmd = nativeBuffer[2];

      // Automatic read start/stop commands are rejected here
      if ((nativeCmd == 0x27) || (nativeCmd == 0x36)
          || (nativeCmd == 0x28) || (nativeCmd == 0x37)) {
        throw new RcpException("auto read is not supported in native API", (byte) -11);
      }
      // Runs before the copy, so a size failure throws while pkt still holds its earlier content.
      pkt.checkPacketSize(nativePacketLength, true);
      RcpLib.copyByteArray(nativeBuffer, 0, pkt.packet, 0, nativeBuffer.length);
      pkt.endEncodePacket();

      // Validation comes after endEncodePacket so it inspects the finished packet. If it throws,
      // pkt already holds the copied bytes and the method still returns false.
      pkt.checkValidPacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Builds the payload as text. Each field is rendered by RcpLib.byte2string for a single byte or
   * byte2str for an array, and the pieces are appended in order. convertStringToByteArray then
   * turns the string back into bytes, which are encoded under code 0x84.
   */
  public boolean authentication(RcpPacket pkt, boolean firstExec, byte[] tagKey, byte[] challenge) {
    StringBuffer cmd = new StringBuffer();
    // The challenge length is split into a high and a low byte. A 10-byte challenge gives 0x00 and
    // 0x0A; a 300-byte one gives 0x01 and 0x2C.
    byte challenge_len_high = (byte) ((challenge.length >> 8) & 0xFF);
    byte challenge_len_low = (byte) (challenge.length & 0xFF);
    // firstExec picks one of two fixed layouts. Both begin with the challenge length, the
    // challenge and two bytes of 1. They differ in the constant bytes around tagKey, and the
    // second branch adds a final three-byte group.
    if (firstExec == true) {
      cmd.append(RcpLib.byte2string(challenge_len_high)).append(RcpLib.byte2string(challenge_len_low)).append(RcpLib.byte2str(challenge));
      cmd.append(RcpLib.byte2string((byte) 1)).append(RcpLib.byte2string((byte) 1));

      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0x60));

      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2str(tagKey));
    } else {
      cmd.append(RcpLib.byte2string(challenge_len_high)).append(RcpLib.byte2string(challenge_len_low)).append(RcpLib.byte2str(challenge));
      cmd.append(RcpLib.byte2string((byte) 1)).append(RcpLib.byte2string((byte) 1));

      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0x78));

      cmd.append(RcpLib.byte2string((byte) 0x20)).append(RcpLib.byte2string((byte) 1)).append(RcpLib.byte2str(tagKey));
      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0x11));
    }

    // The payload length passed to startEncodePacket is cmdData.length, so the declared size
    // always equals what the string conversion produced.
    byte[] cmdData = RcpLib.convertStringToByteArray(cmd.toString());

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x84, cmdData.length, true);
      RcpLib.copyByteArray(cmdData, 0, pkt.packet, 5, cmdData.length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Built the same way as authentication, with a leading byte 2 before the challenge length in
   * both branches and command code 0x86.
   */
  public boolean authenticationEx(RcpPacket pkt, boolean firstExec, byte[] tagKey, byte[] challenge) {
    StringBuffer cmd = new StringBuffer();
    byte challenge_len_high = (byte) ((challenge.length >> 8) & 0xFF);
    byte challenge_len_low = (byte) (challenge.length & 0xFF);
    if (firstExec == true) {
      cmd.append(RcpLib.byte2string((byte) 2)).append(RcpLib.byte2string(challenge_len_high)).append(RcpLib.byte2string(challenge_len_low))
          .append(RcpLib.byte2str(challenge));
      cmd.append(RcpLib.byte2string((byte) 1)).append(RcpLib.byte2string((byte) 1));

      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0x60));

      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2str(tagKey));
    } else {
      cmd.append(RcpLib.byte2string((byte) 2)).append(RcpLib.byte2string(challenge_len_high)).append(RcpLib.byte2string(challenge_len_low))
          .append(RcpLib.byte2str(challenge));
      cmd.append(RcpLib.byte2string((byte) 1)).append(RcpLib.byte2string((byte) 1));

      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0x78));

      cmd.append(RcpLib.byte2string((byte) 0x20)).append(RcpLib.byte2string((byte) 1)).append(RcpLib.byte2str(tagKey));
      cmd.append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0)).append(RcpLib.byte2string((byte) 0x11));
    }

    byte[] cmdData = RcpLib.convertStringToByteArray(cmd.toString());

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x86, cmdData.length, true);
      RcpLib.copyByteArray(cmdData, 0, pkt.packet, 5, cmdData.length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Writes, in order: the EPC bytes with no length prefix, a two-byte length taken from
   * userData.length, the userData bytes, then the five single-byte settings. The result is encoded
   * under code 0x85.
   */
  public boolean untraceable(RcpPacket pkt, byte[] epc, byte[] userData, byte untraceableSection, byte sectionLock, byte redefine, byte asserted, byte rfuBits) {
    StringBuffer cmd = new StringBuffer();
    // epcLen_high and epcLen_low split userData.length into two bytes, so 4 bytes of userData give
    // 0x00 0x04.
    byte epcLen_high = (byte) ((userData.length >> 8) & 0xFF);
    byte epcLen_low = (byte) (userData.length & 0xFF);
    cmd.append(RcpLib.byte2str(epc));
    cmd.append(RcpLib.byte2string(epcLen_high)).append(RcpLib.byte2string(epcLen_low));
    cmd.append(RcpLib.byte2str(userData));
    cmd.append(RcpLib.byte2string(untraceableSection));
    cmd.append(RcpLib.byte2string(sectionLock));
    cmd.append(RcpLib.byte2string(redefine));
    cmd.append(RcpLib.byte2string(asserted));
    cmd.append(RcpLib.byte2string(rfuBits));

    byte[] cmdData = RcpLib.convertStringToByteArray(cmd.toString());

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x85, cmdData.length, true);
      RcpLib.copyByteArray(cmdData, 0, pkt.packet, 5, cmdData.length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * untraceable's layout with a byte 2 inserted between the EPC and the length field, under code
   * 0x87.
   */
  public boolean untraceableEx(RcpPacket pkt, byte[] epc, byte[] userData, byte untraceableSection, byte sectionLock, byte redefine, byte asserted, byte rfuBits) {
    StringBuffer cmd = new StringBuffer();
    byte epcLen_high = (byte) ((userData.length >> 8) & 0xFF);
    byte epcLen_low = (byte) (userData.length & 0xFF);
    cmd.append(RcpLib.byte2str(epc));
    cmd.append(RcpLib.byte2string((byte) 2));
    cmd.append(RcpLib.byte2string(epcLen_high)).append(RcpLib.byte2string(epcLen_low));
    cmd.append(RcpLib.byte2str(userData));
    cmd.append(RcpLib.byte2string(untraceableSection));
    cmd.append(RcpLib.byte2string(sectionLock));
    cmd.append(RcpLib.byte2string(redefine));
    cmd.append(RcpLib.byte2string(asserted));
    cmd.append(RcpLib.byte2string(rfuBits));

    byte[] cmdData = RcpLib.convertStringToByteArray(cmd.toString());

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x87, cmdData.length, true);
      RcpLib.copyByteArray(cmdData, 0, pkt.packet, 5, cmdData.length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean getBeep(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xAA, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * true is sent as 1 and false as 0 in the single payload byte.
   */
  public boolean setBeep(RcpPacket pkt, boolean beep) {
    byte[] data = new byte[1];

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xAB, 1, true);
      if (beep == true) {
        data[0] = 0x01;
      } else {
        data[0] = 0x00;
      }
      RcpLib.copyByteArray(data, 0, pkt.packet, 5, 1);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Only the low 8 bits of each reference reach the packet, so 300 would be sent as 300 & 0xFF =
   * 44.
   */
  public boolean calGpAdc(RcpPacket pkt, int adcRef1, int adcRef2) {
    byte[] data = new byte[2];

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xAF, 2, true);
      data[0] = (byte) (adcRef1 & 0xFF);
      data[1] = (byte) (adcRef2 & 0xFF);
      RcpLib.copyByteArray(data, 0, pkt.packet, 5, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean FERtest(RcpPacket pkt) {
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xAD, 0, true);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Sends a fixed 20-byte pattern of 0xAA. The count 20 appears in the loop, the payload length
   * and the copy, and all three have to change together.
   */
  public boolean loopBackTest(RcpPacket pkt) {
    byte[] data = new byte[20];
    for (int i = 0; i < 20; i++)
      data[i] = (byte) 0xAA;

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xAC, 20, true);
      RcpLib.copyByteArray(data, 0, pkt.packet, 5, 20);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Two bytes are sent: a constant 0xFF, then the low byte of waveNum. waveNum 258 is therefore
   * sent as 2.
   */
  public boolean waveTest(RcpPacket pkt, int waveNum) {
    byte[] data = { (byte) 0xFF, (byte) (waveNum & 0xFF) };
    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0xAE, 2, true);
      RcpLib.copyByteArray(data, 0, pkt.packet, 5, 2);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Lays out the same fields as readFromTagMemory under code 0x2A. The bytes go into the RcpPacket
   * returned by RcpPacket.getInstance().
   */
  public boolean readLongTag(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      final int CMD_LENGTH = 4 + 2 + tag.epc_length + 1 + 2 + 2;
      RcpPacket longPkt = RcpPacket.getInstance();
      longPkt.startEncodePacket((byte) 0x00, (byte) 0x2A, CMD_LENGTH, true);
      RcpLib.convertLongToByteArray(tag.password, longPkt.packet, 5, 4);
      RcpLib.convertIntToByteArray(tag.epc_length, longPkt.packet, 5 + 4, 2);
      RcpLib.copyByteArray(tag.epc, 0, longPkt.packet, 5 + 4 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.memory_bank, longPkt.packet, 5 + 4 + 2 + tag.epc_length, 1);
      RcpLib.convertIntToByteArray(tag.start_address, longPkt.packet, 5 + 4 + 2 + tag.epc_length + 1, 2);
      RcpLib.convertIntToByteArray(tag.data_length, longPkt.packet, 5 + 4 + 2 + tag.epc_length + 1 + 2, 2);
      longPkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean genericTransport(RcpPacket pkt, RcpTypeCTag tag) {
    try {
      // data_length counts bits here, and the payload carries (data_length + 7) >> 3 data bytes.
      // So 20 bits need 27 >> 3 = 3 bytes, and with a 12-byte EPC the total is 1 + 4 + 1 + 2 + 12
      // + 2 + 3 = 25.
      final int CMD_LENGTH = 1 + 4 + 1 + 2 + tag.epc_length + 2 + ((tag.data_length + 7) >> 3);
      RcpPacket longPkt = RcpPacket.getInstance();
      longPkt.startEncodePacket((byte) 0x00, (byte) 0x4D, CMD_LENGTH, true);
      // Field order is the ts byte, 4-byte password, rm byte, 2-byte EPC length, the EPC, the
      // 2-byte bit count, then the data bytes.
      RcpLib.convertIntToByteArray(tag.ts, longPkt.packet, 5, 1);
      RcpLib.convertLongToByteArray(tag.password, longPkt.packet, 5 + 1, 4);
      RcpLib.convertIntToByteArray(tag.rm, longPkt.packet, 5 + 1 + 4, 1);
      RcpLib.convertIntToByteArray(tag.epc_length, longPkt.packet, 5 + 1 + 4 + 1, 2);
      RcpLib.copyByteArray(tag.epc, 0, longPkt.packet, 5 + 1 + 4 + 1 + 2, tag.epc_length);
      RcpLib.convertIntToByteArray(tag.data_length, longPkt.packet, 5 + 1 + 4 + 1 + 2 + tag.epc_length, 2);
      RcpLib.copyByteArray(tag.data, 0, longPkt.packet, 5 + 1 + 4 + 1 + 2 + tag.epc_length + 2, ((tag.data_length + 7) >> 3));
      longPkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Built as text like untraceable: epcData without a prefix, a two-byte length from
   * readData.length, readData, then mode and sectionLock, encoded under code 0x58.
   */
  public boolean readSignature(RcpPacket pkt, byte[] epcData, byte[] readData, byte mode, byte sectionLock) {
    StringBuffer cmd = new StringBuffer();
    byte epcLen_high = (byte) ((readData.length >> 8) & 0xFF);
    byte epcLen_low = (byte) (readData.length & 0xFF);
    cmd.append(RcpLib.byte2str(epcData));
    cmd.append(RcpLib.byte2string(epcLen_high)).append(RcpLib.byte2string(epcLen_low));
    cmd.append(RcpLib.byte2str(readData));
    cmd.append(RcpLib.byte2string(mode));
    cmd.append(RcpLib.byte2string(sectionLock));

    byte[] cmdData = RcpLib.convertStringToByteArray(cmd.toString());

    try {
      pkt.startEncodePacket((byte) 0x00, (byte) 0x58, cmdData.length, true);
      RcpLib.copyByteArray(cmdData, 0, pkt.packet, 5, cmdData.length);
      pkt.endEncodePacket();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
