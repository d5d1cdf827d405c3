/*
 * Declares the command set of a reader protocol, grouped as common, registry, application, test,
 * misc., type C and direct-send operations. Every method takes an RcpPacket as its first argument
 * and returns a boolean. The remaining arguments carry what each command needs, either as plain
 * ints and bytes or as parameter objects such as RcpTypeCTag, RcpTypeCQuery, RcpTypeCSelect,
 * RcpFhLbtParam and RcpChannelInfo. No implementation or packet layout is given here, so
 * implementers decide what the packet holds and what false means.
 */
package com.talvivan.rcp;

public interface iRcp
{
	/* [Command] */
	// common
	boolean loopBackTest(RcpPacket pkt);
	boolean getReaderInfo(RcpPacket pkt, int type);
	boolean resetReader(RcpPacket pkt);
	boolean testReader(RcpPacket pkt, int type);
	
	// registry
	boolean getRegistry(RcpPacket pkt, int idx);
	boolean updateRegistry(RcpPacket pkt, int idx);
	boolean eraseRegistry(RcpPacket pkt, int idx);
	
	// application
	boolean startReadTags(RcpPacket pkt, int mux, int antMask, int maskEnable);
	boolean startReadTagsWithRssi(RcpPacket pkt, int mux, int antMask, int maskEnable);
	boolean stopReadTags(RcpPacket pkt);
	boolean getRssi(RcpPacket pkt);
	/**
	 * Key material travels as raw byte arrays beside key-number bytes, and the interface itself
	 * sets no length for them.
	 */
	boolean readSignature(RcpPacket pkt, byte[] iv, byte[] key, byte aKeyNo, byte keyNo);
	boolean readFromTagMemory(RcpPacket pkt, RcpTypeCTag tag);
	boolean writeToTagMemory(RcpPacket pkt, RcpTypeCTag tag);
	boolean startReadTagsWithTid(RcpPacket pkt, int mux, int antMask, int maskEnable);
	/**
	 * Adds power, tidBank and tidLen after the same four leading arguments used by the other
	 * read-start commands.
	 */
	boolean startReadTagsEx2(RcpPacket pkt, int mux, int antMask, int maskEnable, int power, int tidBank, int tidLen);
	
	// test
	boolean waveTest(RcpPacket pkt, int type);
	boolean scanRssi(RcpPacket pkt);
	
	// misc.
	boolean setFhLbtParam(RcpPacket pkt, RcpFhLbtParam fhlbt);
	boolean getFhLbtParam(RcpPacket pkt);
	boolean getTemperature(RcpPacket pkt);
	boolean setRfCw(RcpPacket pkt, int fhNo);
	boolean setCurrChannel(RcpPacket pkt, RcpChannelInfo chNo);
	boolean getCurrChannel(RcpPacket pkt);
	boolean getFreqHoppingTable(RcpPacket pkt);
	boolean getOutputPowerLevel(RcpPacket pkt);
	boolean getOutputPowerTable(RcpPacket pkt);
	boolean setOutputPowerLevel(RcpPacket pkt, byte pwr);
	boolean setRegion(RcpPacket pkt, int region);
	boolean getRegion(RcpPacket pkt);
	boolean setReaderPowerManagement(RcpPacket pkt, int ctrl);
	boolean calGpAdc(RcpPacket pkt, int type, int val);
	boolean getBeep(RcpPacket pkt);
	boolean setBeep(RcpPacket pkt, boolean on);
	boolean FERtest(RcpPacket pkt);
	boolean genericTransport(RcpPacket pkt, RcpTypeCTag tag);
	boolean setSession(RcpPacket pkt, int session);
	boolean getSession(RcpPacket pkt);
	
	// type C
	boolean setTypeCQueryParam(RcpPacket pkt, RcpTypeCQuery typeCQuery);
	boolean getTypeCQueryParam(RcpPacket pkt);
	boolean setTypeCSelectParam(RcpPacket pkt, RcpTypeCSelect typeCSelect);
	boolean getTypeCSelectParam(RcpPacket pkt);
	boolean killTag(RcpPacket pkt, RcpTypeCTag tag);
	boolean lockTagMemory(RcpPacket pkt, RcpTypeCTag tag);
	boolean authentication(RcpPacket pkt, boolean isIso, byte[] chl, byte[] key);
	boolean authenticationEx(RcpPacket pkt, boolean isIso, byte[] chl, byte[] key);
	boolean readLongTag(RcpPacket pkt, RcpTypeCTag tag);
	boolean untraceable(RcpPacket pkt, byte[] epc, byte[] tid, byte aKeyNo, byte keyNo, byte ctrlEpc, byte ctrlTid, byte ctrlUser);
	boolean untraceableEx(RcpPacket pkt, byte[] epc, byte[] tid, byte aKeyNo, byte keyNo, byte ctrlEpc, byte ctrlTid, byte ctrlUser);
	boolean ReadTypeCUserData(RcpPacket pkt, RcpTypeCTag tag);
	
	// direct send
	boolean nativeRcp(RcpPacket pkt, byte[] buf);
	
	/**
	 * The ...Param variants take the same tag object as their plain counterparts, plus an explicit
	 * length int.
	 */
	boolean lockTagMemoryParam(RcpPacket pkt, RcpTypeCTag tag, int length);
	boolean readFromTagMemoryParam(RcpPacket pkt, RcpTypeCTag tag, int length);
	boolean writeToTagMemoryParam(RcpPacket pkt, RcpTypeCTag tag, int length);
	boolean blockwriteToTagMemory(RcpPacket pkt, RcpTypeCTag tag);
	boolean blockeraseTagMemory(RcpPacket pkt, RcpTypeCTag tag);
	
	
}
