/*
 * Holds the numeric codes of the RCP protocol as static constants. These cover message types,
 * command codes, result and acknowledge error codes, two marker bytes, and parameter values for
 * region, session, hopping, LBT, CW, anti-collision, tag selection, memory bank and tag state.
 * Codes declared as byte that are above 0x7F are written as negative two's-complement values.
 * Parameter values are int and need a narrowing cast before they go into a byte array. The class
 * has no methods, and several names share a value, so a value alone does not always identify one
 * constant.
 */
package com.talvivan.rcp;

public class RcpConst {

	/*--------------------------------------------------------------------------------
	 * RCP Message Type
	 --------------------------------------------------------------------------------*/
    public static final byte RCP_MSG_CMD                               = 0;
    /**
     * Message types are 0 to 4. RCP_MSG_CMD's 0 is also HEADER_CMD, NO_ERROR and RCP_CMD_INVALID,
     * so which constant a 0 byte matches depends on the field it came from.
     */
    public static final byte RCP_MSG_RSP                               = 1;
    public static final byte RCP_MSG_NOTI                              = 2;
    public static final byte RCP_MSG_TEST                              = 3;
    public static final byte RCP_MSG_CAP                               = 4;

    /*--------------------------------------------------------------------------------
     * RCP Command
     --------------------------------------------------------------------------------*/
    public static final byte RCP_CMD_INVALID 							= 0;
    /**
     * Command codes are grouped by function, not by value: 23 sits among 11 to 14, and 46 and 47
     * follow 58. Search the whole list for a value before adding a code.
     */
    public static final byte RCP_CMD_CTL_RD_PWR 						= 1;
    public static final byte RCP_CMD_CTL_RD_CON 						= 2;
    public static final byte RCP_CMD_GET_RD_INFO 						= 3;

    public static final byte RCP_CMD_GET_REGION                        = 6;
    public static final byte RCP_CMD_SET_REGION                        = 7;
    public static final byte RCP_CMD_CTL_RESET 						= 8;
    public static final byte RCP_CMD_GET_C_SEL_PARAM                   = 11;
    public static final byte RCP_CMD_SET_C_SEL_PARAM                   = 12;
    public static final byte RCP_CMD_GET_C_QRY_PARAM                   = 13;
    public static final byte RCP_CMD_SET_C_QRY_PARAM                   = 14;
    public static final byte RCP_CMD_CTL_CW                            = 23;

    public static final byte RCP_CMD_GET_CH                            = 17;
    public static final byte RCP_CMD_SET_CH                            = 18;
    public static final byte RCP_CMD_GET_FH_LBT                        = 19;
    public static final byte RCP_CMD_SET_FH_LBT                        = 20;
    public static final byte RCP_CMD_GET_HOPPING_TBL                   = 48;
    public static final byte RCP_CMD_SET_HOPPING_TBL                   = 49;
    public static final byte RCP_CMD_GET_MODULATION                    = 50;
    public static final byte RCP_CMD_SET_MODULATION                    = 51;
    public static final byte RCP_CMD_GET_ANTICOL_MODE                  = 52;
    public static final byte RCP_CMD_SET_ANTICOL_MODE                  = 53;
    public static final byte RCP_CMD_STRT_AUTO_READ_EX                 = 54;
    public static final byte RCP_CMD_STOP_AUTO_READ_EX                 = 55;       // 0x37
    public static final byte RCP_CMD_START_AUTO_READ_RSSI              = 56;
    public static final byte RCP_CMD_STOP_AUTO_READ_RSSI               = 57;
    public static final byte RCP_CMD_STRT_AUTO_READ_EX2                = 58;		// 0x3a
    public static final byte RCP_CMD_GET_SESSION                       = 46;
    public static final byte RCP_CMD_SET_SESSION                       = 47;

    /**
     * Read commands occupy 34 to 43. The plain auto-read pair is start 39 then stop 40, which is
     * the reverse of their declaration order.
     */
    public static final byte RCP_CMD_READ_C_UII 						= 34;	// 0x22 (34)
    public static final byte RCP_CMD_READ_C_USER_DT 					= 36;	// 0x24 (36)
    public static final byte RCP_CMD_READ_C_UII_TID 					= 37;	// 0x25 (37)
    public static final byte RCP_CMD_READ_C_DT 						= 41;
    public static final byte RCP_CMD_READ_C_DT_EX 						= 42;
    public static final byte RCP_CMD_READ_C_DT_PARM 					= 43;
    public static final byte RCP_CMD_STOP_AUTO_READ 					= 40;
    public static final byte RCP_CMD_STRT_AUTO_READ 					= 39;	// 0x27 (39)
    public static final byte RCP_CMD_READ_C_UII_RSSI 					= 35;
    public static final byte RCP_CMD_READ_C_EX2 						= 38;

    /**
     * Write and erase commands use 70 to 73, with the parameterised write (73) declared before the
     * block variants (71, 72).
     */
    public static final byte RCP_CMD_WRITE_C_DT                        = 70;   // 0x46	(70)
    public static final byte RCP_CMD_WRITE_C_DT_PARM                   = 73;   // 0x49	(73)
    public static final byte RCP_CMD_BLOCKWRITE_C_DT                   = 71;
    public static final byte RCP_CMD_BLOCKERASE_C_DT                   = 72;
    public static final byte RCP_CMD_READSIGNATURE						= 88; 	// 0x58	(88)
    public static final byte RCP_CMD_TRANSPORT							= 77; 	// 0x4d (77)	
    /**
     * From here on, codes of 0x80 and above are negative because Java's byte is signed: 0xd2 is
     * 210, and 210 - 256 = -46. An unsigned int read from a stream (0 to 255) must be narrowed
     * with (byte) or compared after & 0xFF, or it never equals these constants.
     */
    public static final byte RCP_UPDATE_REGISTRY						= -46;	// 0xd2 (-46)
    public static final byte RCP_GET_REGISTRY_ITEM						= -44;	// 0xd4 (-44)
    public static final byte RCP_ERASE_REGISTRY						= -45;	// 0xd3 (-45)
    /**
     * Lock and authentication codes lie in 0x82 to 0x88. LOCK_C_PARM is numerically last although
     * it is declared second.
     */
    public static final byte RCP_CMD_LOCK_C                            = -126; // 0x82 (-126)
    public static final byte RCP_CMD_LOCK_C_PARM                       = -120; // 0x88 (-120)
    public static final byte RCP_CMD_KILL_RECOM_C 						= 101;	// 0x65 (101)
    public static final byte RCP_CMD_AUTHENTICATE 						= -124; // 0x84 (-124)
    public static final byte RCP_CMD_UNTRACEABLE 						= -123; // 0x85 (-123)
    public static final byte RCP_CMD_AUTHENTICATE_EX 					= -122; // 0x86 (-122)
    public static final byte RCP_CMD_UNTRACEABLE_EX 					= -121; // 0x87 (-121)

    /**
     * SET_BEEP and GET_BEEP reuse the values of SET_CH_OBSOLETE and GET_CH_OBSOLETE below. Java
     * rejects duplicate case labels, so one switch cannot name both constants of a pair.
     */
    public static final byte RCP_CMD_SET_BEEP                         = -85;  // 0xab (-85)
    public static final byte RCP_CMD_GET_BEEP                         = -86;  // 0xaa (-86)

    public static final byte RCP_CMD_SET_TX_PWR                       = -78;  // 0xb2 (-78)
    public static final byte RCP_CMD_GET_TX_PWR                        = -77; // 0xb3 (-77)
    public static final byte RCP_CMD_SET_CH_OBSOLETE                  = -85;  // 0xab (-85)
    public static final byte RCP_CMD_GET_CH_OBSOLETE                  = -86;  // 0xaa (-86)
    /**
     * CTL_CW_OBSOLETE (-80) equals PDR_STATUS, and CTL_RESET_OBSOLETE (1) equals CTL_RD_PWR, so
     * neither pair can be told apart by the code byte alone.
     */
    public static final byte RCP_CMD_CTL_CW_OBSOLETE        			= -80;  // 0xb0 (-80)
    public static final byte RCP_CMD_CTL_RESET_OBSOLETE              	= 1;    // 0x01 (1)

    /**
     * RSSI and test command codes span 0xac to 0xce, so all of them are negative as bytes.
     */
    public static final byte RCP_CMD_GET_RSSI                         = -59;  // 0xc5 (-59)
    public static final byte RCP_CMD_SCAN_RSSI                        = -58;  // 0xc6 (-58)
    public static final byte RCP_CMD_GET_LEAKAGE_RSSI                 = -50;  // 0xce (-50)
    public static final byte RCP_CMD_PACKET_TEST                      = -84;  // 0xac (-84)
    public static final byte RCP_CMD_FER_TEST                         = -83;  // 0xad (-83)

    public static final byte RCP_CMD_CAL_GPADC  						= -81;  // 0xaf (-81)
    public static final byte RCP_CMD_GET_TEMPERATURE 					= -73;  // 0xb7 (-73)

    /*--------------------------------------------------------------------------------
     * RCP Response
     --------------------------------------------------------------------------------*/

    public static final byte RCP_BATTERY_RES 							= -35;	// 0xdd
    /**
     * 0xb0 and 0xb1 lie above 0x7F, which is why they are written as -80 and -79.
     */
    public static final byte PDR_STATUS 								= -80;  // 0xb0
    public static final byte PDR_INFO_SET 								= -79;  // 0xb1

    /*--------------------------------------------------------------------------------
     * ATOMIC RESPONSE
     --------------------------------------------------------------------------------*/
    public static final byte NO_ERROR									= 0;
    /**
     * Result codes mix signs. COMMAND_FAIL and UNKNOWN_FAILURE are negative, while argument and
     * packet errors are small positives, so result < 0 catches only the first group.
     * COMMAND_FAIL's -1 also equals CRC_ERROR.
     */
    public static final byte COMMAND_FAIL 								= -1;
    public static final byte UNKNOWN_FAILURE 							= -2;
    public static final byte INVALID_ARGUMENT 							= 2;
    public static final byte INVALID_PACKET 							= 3;
    public static final byte INVALID_PACKET_CRC 						= 4;

    public static final byte NOT_RESPONSE 								= 5;
    public static final byte NOT_NOTIFICATION 							= 6;
    public static final byte UNEXPECTED_RESPONSE 						= 7;
    /**
     * UNEXPECTED_NOTIFICATION leaves the 5 to 8 run with -15, which is 0xf1 read unsigned.
     */
    public static final byte UNEXPECTED_NOTIFICATION 					= -15;
    public static final byte INVALID_RESPONSE_ARGUMENT 				= 8;
    
	/*--------------------------------------------------------
	 * Protocol
	 --------------------------------------------------------*/
    public static final byte PREAMBLE	 								= (byte)0xBB;
    /**
     * 0x7E is 126 and fits in a byte, so it reads the same signed or unsigned.
     */
    public static final byte ENDMARK                                   = (byte)0x7E;

    /*--------------------------------------------------------
     * Fixed Header (for PC Application)
     --------------------------------------------------------*/
    public static final byte 	HEADER_CMD 								= 0x00;		// Command

    /*--------------------------------------------------------
     * Constants
     --------------------------------------------------------*/
    public static final byte 	NATIVE_NOT_SUPPORT 						= -11;
    public static final byte 	NOT_SUPPORTED_COMMAND 					= 24;
    public static final byte 	READER_NOT_READY 	 					= 1;
    /*--------------------------------------------------------
     * RF Parameters
     --------------------------------------------------------*/

    // Region. 	
    public static final int 	REGION_US       						= 0x21; // region 33
    /**
     * Region codes are int, and each is below 0x80, so a (byte) cast keeps its value. CHINA1 and
     * CHINA2 differ only in the low hex digit.
     */
    public static final int 	REGION_EU       						= 0x31; // region 49
    public static final int 	REGION_KOREA    						= 0x11; // region 17
    public static final int 	REGION_CHINA1   						= 0x51; // region 81
    public static final int 	REGION_CHINA2   						= 0x52; // region 82
    public static final int 	REGION_JAPAN    						= 0x41; // region 65	
    /**
     * REGISTRY_VERSION and DR81 share 0 with MODEL, and DR643 shares 1 with SERIAL_NUM, so these
     * sets overlap in value.
     */
    public static final int MODEL             = 0;       // Model
    public static final int SERIAL_NUM        = 1;       // Serial Number
    public static final int MANUFACTURER      = 2;       // Manufacturer
    public static final int REGISTRY_VERSION  = 0;       // Version of registry
    public static final int TAG_TYPE          = 4;       // tag type
    public static final int DR81              = 0;       // DR81 ID
    public static final int DR643             = 1;       // DR643 ID
    // Session
    public static final int 	SESSION_S0 								= 0x00;
    /**
     * SESSION_S0 to SESSION_S3 are 0 to 3, the same values as INVENTORY_S0 to INVENTORY_S3.
     */
    public static final int 	SESSION_S1 								= 0x01;
    public static final int 	SESSION_S2 								= 0x02;
    public static final int 	SESSION_S3 								= 0x03;
	
     // Data Option (Tag Select).
    public static final int 	INVENTORY_S0 							= 0x00;
    public static final int 	INVENTORY_S1 							= 0x01;
    public static final int 	INVENTORY_S2 							= 0x02;
    public static final int 	INVENTORY_S3 							= 0x03;
    /**
     * INVENTORY_SL extends the data options to 4, which has no SESSION counterpart.
     */
    public static final int 	INVENTORY_SL 							= 0x04;

    // FHLBT Parameters.
    public static final int 	MANUAL 									= 0xff; // for LBT and FH case(value 255)
    /**
     * MANUAL above is the int 0xff (255), which becomes -1 when cast to byte. The FH and LBT flags
     * both use 1 for enable and 0 for disable.
     */
    public static final int 	FH_DISABLE 								= 0x00; // disable
    public static final int 	FH_ENABLE  								= 0x01; // enable
    public static final int 	LBT_DISABLE 							= 0x00; // disable
    public static final int 	LBT_ENABLE 								= 0x01; // enable

    // CW 
    public static final int 	CW_DISABLE 								= 0x00; // disable
    public static final int 	CW_ENABLE  								= 0x01; // enable
    public static final int 	CW_SIG_OFF  							= 0x00; // disable
    /**
     * CW_SIG_ON is 0xff rather than 1, unlike CW_ENABLE, so it becomes -1 as a byte. CW_SIG_OFF
     * and CW_DISABLE are both 0.
     */
    public static final int 	CW_SIG_ON  								= 0xff; // enable

    // Anti-Collision (Anticol) Parameters.
    public static final int 	MIN_SLOT 								= 0x00;
    /**
     * Slot values span 0 to 15 inclusive, which fits in four bits.
     */
    public static final int 	MAX_SLOT 								= 0x0f;

    //Query Tag Group(Selecting Tag)
    public static final int 	SEL_ALL1 								= 0x00;
    /**
     * Selection group codes are 0 to 3. SEL_ALL1 and SEL_ALL2 are distinct values despite their
     * similar names.
     */
    public static final int 	SEL_ALL2 								= 0x01;
    public static final int 	SEL_NOT_SL 								= 0x02;
    public static final int 	SEL_SL 									= 0x03;

    //Query Target
    public static final int 	TARGET_A								= 0x00;
    public static final int 	TARGET_B								= 0x01;
    
    /*--------------------------------------------------------
     * Etc Parameters
     --------------------------------------------------------*/
    public static final int 	NO_PILOT 								= 0;
    public static final int 	PILOT 									= 1;
    
    public static final int 	TRUC_DISABLE 							= 0x00; // disable
    public static final int 	TRUC_ENABLE  							= 0x01; // enable
    
    public static final int 	NO_RN16_HANDLE 							= 0;
    public static final int 	APPEND_RN16_HANDLE 						= 1;
    
    public static final int 	NO_CRC									= 0;
    public static final int 	APPEND_CRC								= 1;
    /**
     * RESERVE_B shares 1 with APPEND_CRC, so these two sets overlap in value.
     */
    public static final int 	RESERVE_B								= 1;
    public static final int 	RESERVE_C								= 2;
    
    /**
     * Memory bank numbers run 0 to 3 in the order RFU, EPC, TID, USER.
     */
    public static final int 	MB_RFU 									= 0;
    public static final int 	MB_EPC 									= 1;
    public static final int 	MB_TID 									= 2;
    public static final int 	MB_USER 								= 3;
    
    public static final int SLEEP                  = 0;
    public static final int DEEPSLEEP              = 1;
    /**
     * STORE shares 1 with DEEPSLEEP, so the two cannot be told apart by value.
     */
    public static final int STORE                  = 1;
    /*--------------------------------------------------------
     * RCP Acknowledge Error Code
     --------------------------------------------------------*/

    public static final byte NOT_IN_READ_MULTIPLE 						= 13;
    /**
     * Acknowledge codes are declared out of numeric order (21 before 19, 19 before 18, 9 after
     * 16), so sort them by value when checking for clashes.
     */
    public static final byte INVALID_COMMAND_PARAM 					= 14;
    public static final byte READ_TAG_FAILURE 							= 21;
    public static final byte LOCK_TAG_FAILURE 							= 19;
    public static final byte KILL_TAG_FAILURE 							= 18;
    public static final byte WRITE_DATA_FAILURE 						= 16;
    public static final byte READ_MEM_FAILURE 							= 9;
    public static final byte BUSY_READ_MULTIPLE 						= 11;
    /**
     * CRC_ERROR's -1 equals COMMAND_FAIL. AUTOREAD_COMPLETE is -16 (0xf0 unsigned), next to
     * UNEXPECTED_NOTIFICATION's -15.
     */
    public static final byte CRC_ERROR 								= -1;
    public static final byte AUTOREAD_COMPLETE 						= -16;

    public static final int HIGH_SENSITIVE 							= 0;
    public static final int HIGH_SPEED 								= 1;

    /**
     * ERASE is the int 0xff and becomes -1 as a byte. The power table codes that follow are the
     * bytes 0xd9 and 0xd8.
     */
    public static final int ERASE										= 0xff;
    public static final byte SET_POWER_TABLE							= -39; 	// 0xd9 (-39)
    public static final byte GET_POWER_TABLE							= -40; 	// 0xd8 (-40)

    public static final int FREQUENCY 									= 3;
    
	/*--------------------------------------------------------
	 * RFID Tag Param
	 --------------------------------------------------------*/
    public static final int SELECT_STATE               = 0x01;
    public static final int QUERY_STATE                = 0x02;
    public static final int REPLY_STATE                = 0x03;
    public static final int ACKNOWLEDGED_STATE         = 0x04;
    public static final int OPEN_STATE                 = 0x05;
    public static final int SECURED_STATE              = 0x06;
    public static final int NO_ACTION_STATE            = 0x00;

    /**
     * TX_POWER_TABLE (9), like FREQUENCY (3), is an int, not a byte.
     */
    public static final int TX_POWER_TABLE = 9;    
}
