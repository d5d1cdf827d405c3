/*
 * Mutable holder of hopping, LBT, timing and CW settings as public ints.
 */
package com.talvivan.rcp;

public class RcpFhLbtParam {

	public int lbtmode;
	public int lbtlevel;
	public int fhmode;
	public int sensetime;
	public int idletime;
	public int readtime;
	public int cwmode;
	
}
