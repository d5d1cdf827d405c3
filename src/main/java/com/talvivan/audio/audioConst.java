package com.talvivan.audio;

/**
 * TX/RX에서 같이 사용하는 상수값 등 
 */
public class audioConst {
	
	static final public boolean BigEndian		= true;
	static final public boolean LittleEndian	= false;
	
	/**
	 * Slicer symbols; a sample keeps its previous symbol while the signal sits between the two
	 * thresholds.
	 */
	static final public byte  BIT_LOW_SYMBOL	= 0;	 
	static final public byte  BIT_HIGH_SYMBOL	= 1;		 
	static final public byte  BIT_NONE_SYMBOL	= 2;		 
	static final public byte  BIT_DUMMY_SYMBOL	= 3;		 
}
