/*
 * Plain mutable holder of seven int fields, with no behaviour of its own.
 */
package com.talvivan.rcp;

public class RcpTypeCQuery
{
	public int		target;
	public int		queryM;
	public int		queryDR;
	public int		sel;
	public int		session;
	public int		slot_num;
	public int		trext;
}
