/*
 * Maps a 16-bit XDS command code to a label String. The class declares the known codes as short
 * constants, grouped by their high byte. getXDSCommandString clears bit 7 of both bytes of an
 * incoming code and matches the result against those constants in one switch. It returns the
 * String produced by the matching case, or by the default case for any code it does not list.
 * There is no instance state: the single method is static and each call stands alone.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Holds only static constants and one static method, so nothing here needs an instance. No
 * constructor is declared, so Java's implicit public one is the only one.
 */
public class CEA608XDSUtils
{

	/// current program evaluating
	public static final short CMD_START_CURRENT_PROGRAM_ID = 0x101;
	public static final short CMD_START_CURRENT_SHOW_LENGTH = 0x102;
	public static final short CMD_START_CURRENT_PROGRAM_NAME = 0x103;
	public static final short CMD_START_CURRENT_PROGRAM_TYPE = 0x104;
	public static final short CMD_START_CURRENT_CONTENT_ADVISORY = 0x105;
	public static final short CMD_START_CURRENT_AUDIO_SERVICES = 0x106;
	public static final short CMD_START_CURRENT_CAPTION_SERVICES = 0x107;
	public static final short CMD_START_CURRENT_COPY_CONTROL = 0x108;
	/**
	 * Low bytes 0x0A, 0x0B, 0x0E and 0x0F have no constant in this group, so a masked code such as
	 * 0x10A reaches the default case of getXDSCommandString.
	 */
	public static final short CMD_START_CURRENT_RESERVED = 0x109;
	public static final short CMD_START_CURRENT_COMPOSITE_PACKET_1 = 0x10C;
	public static final short CMD_START_CURRENT_COMPOSITE_PACKET_2 = 0x10D;
	/**
	 * The eight description rows take consecutive low bytes 0x10 through 0x17, so row n has low
	 * byte 0x0F + n; row 1 is 0x10 and row 8 is 0x17.
	 */
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_1 = 0x110;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_2 = 0x111;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_3 = 0x112;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_4 = 0x113;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_5 = 0x114;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_6 = 0x115;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_7 = 0x116;
	public static final short CMD_START_CURRENT_PROGRAM_DESC_ROW_8 = 0x117;

	/**
	 * Mirrors the start block above one for one, with the same low bytes and high byte 0x02.
	 */
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_ID = 0x201;
	public static final short CMD_CONTINUE_CURRENT_SHOW_LENGTH = 0x202;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_NAME = 0x203;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_TYPE = 0x204;
	public static final short CMD_CONTINUE_CURRENT_CONTENT_ADVISORY = 0x205;
	public static final short CMD_CONTINUE_CURRENT_AUDIO_SERVICES = 0x206;
	public static final short CMD_CONTINUE_CURRENT_CAPTION_SERVICES = 0x207;
	public static final short CMD_CONTINUE_CURRENT_COPY_CONTROL = 0x208;
	public static final short CMD_CONTINUE_CURRENT_RESERVED = 0x209;
	public static final short CMD_CONTINUE_CURRENT_COMPOSITE_PACKET_1 = 0x20C;
	public static final short CMD_CONTINUE_CURRENT_COMPOSITE_PACKET_2 = 0x20D;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_1 = 0x210;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_2 = 0x211;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_3 = 0x212;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_4 = 0x213;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_5 = 0x214;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_6 = 0x215;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_7 = 0x216;
	public static final short CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_8 = 0x217;
	
	// future program evaluating
	public static final short CMD_START_FUTURE_PROGRAM_ID = 0x301;
	public static final short CMD_START_FUTURE_SHOW_LENGTH = 0x302;
	public static final short CMD_START_FUTURE_PROGRAM_NAME = 0x303;
	public static final short CMD_START_FUTURE_PROGRAM_TYPE = 0x304;
	public static final short CMD_START_FUTURE_CONTENT_ADVISORY = 0x305;
	public static final short CMD_START_FUTURE_AUDIO_SERVICES = 0x306;
	public static final short CMD_START_FUTURE_CAPTION_SERVICES = 0x307;
	public static final short CMD_START_FUTURE_COPY_CONTROL = 0x308;
	public static final short CMD_START_FUTURE_RESERVED = 0x309;
	public static final short CMD_START_FUTURE_COMPOSITE_PACKET_1 = 0x30C;
	public static final short CMD_START_FUTURE_COMPOSITE_PACKET_2 = 0x30D;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_1 = 0x310;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_2 = 0x311;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_3 = 0x312;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_4 = 0x313;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_5 = 0x314;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_6 = 0x315;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_7 = 0x316;
	public static final short CMD_START_FUTURE_PROGRAM_DESC_ROW_8 = 0x317;

	public static final short CMD_CONTINUE_FUTURE_PROGRAM_ID = 0x401;
	public static final short CMD_CONTINUE_FUTURE_SHOW_LENGTH = 0x402;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_NAME = 0x403;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_TYPE = 0x404;
	public static final short CMD_CONTINUE_FUTURE_CONTENT_ADVISORY = 0x405;
	public static final short CMD_CONTINUE_FUTURE_AUDIO_SERVICES = 0x406;
	public static final short CMD_CONTINUE_FUTURE_CAPTION_SERVICES = 0x407;
	public static final short CMD_CONTINUE_FUTURE_COPY_CONTROL = 0x408;
	public static final short CMD_CONTINUE_FUTURE_RESERVED = 0x409;
	public static final short CMD_CONTINUE_FUTURE_COMPOSITE_PACKET_1 = 0x40C;
	public static final short CMD_CONTINUE_FUTURE_COMPOSITE_PACKET_2 = 0x40D;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_1 = 0x410;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_2 = 0x411;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_3 = 0x412;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_4 = 0x413;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_5 = 0x414;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_6 = 0x415;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_7 = 0x416;
	public static final short CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_8 = 0x417;
	
	// channel evaluating
	public static final short CMD_START_CHANNEL_NETWORK_NAME = 0x501;
	public static final short CMD_START_CHANNEL_CALL_LETTERS = 0x502;
	public static final short CMD_START_CHANNEL_TAPE_DELAY = 0x503;
	public static final short CMD_START_CHANNEL_TSID = 0x504;

	public static final short CMD_CONTINUE_CHANNEL_NETWORK_NAME = 0x601;
	public static final short CMD_CONTINUE_CHANNEL_CALL_LETTERS = 0x602;
	public static final short CMD_CONTINUE_CHANNEL_TAPE_DELAY = 0x603;
	public static final short CMD_CONTINUE_CHANNEL_TSID = 0x604;
	
	// misc evaluating
	public static final short CMD_START_MISC_TIME_OF_DAY = 0x701;
	public static final short CMD_START_MISC_IMPULSE_CAPTURE_ID = 0x702;
	public static final short CMD_START_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x703;
	public static final short CMD_START_MISC_LOCAL_TIMEZONE_AND_DST = 0x704;

	/**
	 * As with every constant in the class, both bytes stay below 0x80. These values therefore pass
	 * the 0x7f7f mask in getXDSCommandString unchanged and stay reachable as cases.
	 */
	public static final short CMD_START_MISC_OOB_CHANNEL_INFO = 0x740;
	public static final short CMD_START_MISC_CHANNEL_MAP_POINTER = 0x741;
	public static final short CMD_START_MISC_CHANNEL_MAP_HEADER_PACKET = 0x742;
	public static final short CMD_START_MISC_CHANNEL_MAP_PACKET = 0x743;

	public static final short CMD_CONTINUE_MISC_TIME_OF_DAY = 0x801;
	public static final short CMD_CONTINUE_MISC_IMPULSE_CAPTURE_ID = 0x802;
	public static final short CMD_CONTINUE_MISC_SUPPLEMENTAL_DATA_LOCATION = 0x803;
	public static final short CMD_CONTINUE_MISC_LOCAL_TIMEZONE_AND_DST = 0x804;

	public static final short CMD_CONTINUE_MISC_OOB_CHANNEL_INFO = 0x840;
	public static final short CMD_CONTINUE_MISC_CHANNEL_MAP_POINTER = 0x841;
	public static final short CMD_CONTINUE_MISC_CHANNEL_MAP_HEADER_PACKET = 0x842;
	public static final short CMD_CONTINUE_MISC_CHANNEL_MAP_PACKET = 0x843;

	// public service evaluating
	public static final short CMD_START_PUBLIC_SERVICE_NWS_CODE = 0x901;
	public static final short CMD_START_PUBLIC_SERVICE_NWS_MESSAGE = 0x902;

	public static final short CMD_CONTINUE_PUBLIC_SERVICE_NWS_CODE = 0xA01;
	public static final short CMD_CONTINUE_PUBLIC_SERVICE_NWS_MESSAGE = 0xA02;

	/**
	 * Finds the label by masking, then running a single switch. The result depends only on the
	 * masked value, so codes that differ only in bit 15 or bit 7 get the same label. No input is
	 * rejected: every short maps to either a listed case or the default, and every path reassigns
	 * label before it is returned.
	 */
	public static String getXDSCommandString(short cmd)
	{
		// Placeholder only. Every branch of the switch below, the default included, overwrites it
		// before the return.
		String label = "";
			
		// cmd is a short, so it is sign-extended to int before the AND. The mask then clears bit
		// 15, bit 7 and everything above bit 15, leaving a value from 0 to 0x7F7F. For example,
		// cmd 0x0183 becomes 0x0103 and matches CMD_START_CURRENT_PROGRAM_NAME. Likewise
		// (short)0x8101, which is -32511, widens to int 0xFFFF8101 and then becomes 0x0101, which
		// is CMD_START_CURRENT_PROGRAM_ID.
		int maskedCmd = (int)(cmd & 0x7f7f);
		
		// The short constants are compile-time constants, so Java accepts them as case labels on
		// this int. The case values must stay distinct or the switch does not compile. A new code
		// needs both a constant above and a case here, otherwise it falls to the default.
		switch (maskedCmd) 
		{
			// Each case gets its label from one of two helpers, and they take their arguments in
			// opposite order: JSON.split takes the String first and the int second, while
			// Base64.indexOf takes the int first. Keep that order when editing a case. The int
			// argument is plain Java int arithmetic, so division truncates, as in 1439 / 243
			// giving 5 on the next line. Some arguments are negative, e.g. 4 - 24 gives -20.
			case CMD_START_CURRENT_PROGRAM_ID: label = JSON.split("", 52 - 23); break;
			case CMD_START_CURRENT_SHOW_LENGTH: label = JSON.split("", 1439 / 243); break;
			case CMD_START_CURRENT_PROGRAM_NAME: label = JSON.split("", 55 * 47); break;
			case CMD_START_CURRENT_PROGRAM_TYPE: label = Base64.indexOf(127 - 14, ""); break;
			case CMD_START_CURRENT_CONTENT_ADVISORY: label = JSON.split("", 35 * 63); break;
			case CMD_START_CURRENT_AUDIO_SERVICES: label = Base64.indexOf(15 * 23, ""); break;
			case CMD_START_CURRENT_CAPTION_SERVICES: label = Base64.indexOf(61 * 15, ""); break;
			case CMD_START_CURRENT_COPY_CONTROL: label = Base64.indexOf(50 + 28, ""); break;
			case CMD_START_CURRENT_RESERVED: label = JSON.split("", 18 + 63); break;
			case CMD_START_CURRENT_COMPOSITE_PACKET_1: label = Base64.indexOf(262 / 39, ""); break;
			case CMD_START_CURRENT_COMPOSITE_PACKET_2: label = JSON.split("", 686 / 99); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_1: label = Base64.indexOf(1068 / 229, ""); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_2: label = JSON.split("", 300 / 96); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_3: label = Base64.indexOf(-18 - -58, ""); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_4: label = Base64.indexOf(41 * 57, ""); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_5: label = JSON.split("", 5 * 63); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_6: label = JSON.split("", 57 * 35); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_7: label = Base64.indexOf(648 / 195, ""); break;
			case CMD_START_CURRENT_PROGRAM_DESC_ROW_8: label = JSON.split("", 19 * 35); break;

			// Start and continue codes for the same field have separate cases with separate calls.
			// Changing the label for one field means touching both, e.g. the cases for 0x103 and
			// 0x203.
			case CMD_CONTINUE_CURRENT_PROGRAM_ID: label = JSON.split("", 15 * 11); break;
			case CMD_CONTINUE_CURRENT_SHOW_LENGTH: label = JSON.split("", -97 + 122); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_NAME: label = Base64.indexOf(11 - -5, ""); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_TYPE: label = Base64.indexOf(45 + 98, ""); break;
			case CMD_CONTINUE_CURRENT_CONTENT_ADVISORY: label = JSON.split("", 81 + 36); break;
			case CMD_CONTINUE_CURRENT_AUDIO_SERVICES: label = JSON.split("", 35 * 61); break;
			case CMD_CONTINUE_CURRENT_CAPTION_SERVICES: label = Base64.indexOf(23 * 33, ""); break;
			case CMD_CONTINUE_CURRENT_COPY_CONTROL: label = JSON.split("", 43 * 3); break;
			case CMD_CONTINUE_CURRENT_RESERVED: label = JSON.split("", 11 + 47); break;
			case CMD_CONTINUE_CURRENT_COMPOSITE_PACKET_1: label = Base64.indexOf(29 * 47, ""); break;
			case CMD_CONTINUE_CURRENT_COMPOSITE_PACKET_2: label = Base64.indexOf(-53 - 9, ""); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_1: label = Base64.indexOf(-49 - 48, ""); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_2: label = JSON.split("", 99 - 47); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_3: label = JSON.split("", 48 - -45); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_4: label = JSON.split("", -52 - 48); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_5: label = Base64.indexOf(681 / 205, ""); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_6: label = JSON.split("", 5 * 33); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_7: label = JSON.split("", 1082 / 161); break;
			case CMD_CONTINUE_CURRENT_PROGRAM_DESC_ROW_8: label = Base64.indexOf(25 - 8, ""); break;

			// Matches masked codes with high byte 0x03. For example, cmd (short)0x8383 masks to
			// 0x0303 and lands on the future program name case.
			case CMD_START_FUTURE_PROGRAM_ID: label = Base64.indexOf(478 / 136, ""); break;
			case CMD_START_FUTURE_SHOW_LENGTH: label = Base64.indexOf(858 / 132, ""); break;
			case CMD_START_FUTURE_PROGRAM_NAME: label = JSON.split("", 498 / 109); break;
			case CMD_START_FUTURE_PROGRAM_TYPE: label = Base64.indexOf(4 - 24, ""); break;
			case CMD_START_FUTURE_CONTENT_ADVISORY: label = JSON.split("", 40 - -21); break;
			case CMD_START_FUTURE_AUDIO_SERVICES: label = Base64.indexOf(-51 - 37, ""); break;
			case CMD_START_FUTURE_CAPTION_SERVICES: label = Base64.indexOf(670 / 109, ""); break;
			case CMD_START_FUTURE_COPY_CONTROL: label = Base64.indexOf(664 / 205, ""); break;
			case CMD_START_FUTURE_RESERVED: label = Base64.indexOf(52 - -6, ""); break;
			case CMD_START_FUTURE_COMPOSITE_PACKET_1: label = JSON.split("", -60 - 13); break;
			case CMD_START_FUTURE_COMPOSITE_PACKET_2: label = JSON.split("", 5 + 4); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_1: label = JSON.split("", 720 / 175); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_2: label = JSON.split("", 25 * 5); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_3: label = Base64.indexOf(375 / 108, ""); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_4: label = Base64.indexOf(53 + 33, ""); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_5: label = JSON.split("", 35 * 17); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_6: label = JSON.split("", 556 / 166); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_7: label = JSON.split("", 57 * 9); break;
			case CMD_START_FUTURE_PROGRAM_DESC_ROW_8: label = Base64.indexOf(12 - 19, ""); break;

			// Continue cases for future-program fields, reached by masked codes with high byte
			// 0x04 and the same low bytes as the start block.
			case CMD_CONTINUE_FUTURE_PROGRAM_ID: label = Base64.indexOf(-53 - -22, ""); break;
			case CMD_CONTINUE_FUTURE_SHOW_LENGTH: label = JSON.split("", 117 - 110); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_NAME: label = Base64.indexOf(466 / 152, ""); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_TYPE: label = Base64.indexOf(-9 - -52, ""); break;
			case CMD_CONTINUE_FUTURE_CONTENT_ADVISORY: label = Base64.indexOf(-85 + 111, ""); break;
			case CMD_CONTINUE_FUTURE_AUDIO_SERVICES: label = Base64.indexOf(43 * 43, ""); break;
			case CMD_CONTINUE_FUTURE_CAPTION_SERVICES: label = Base64.indexOf(-18 + 126, ""); break;
			case CMD_CONTINUE_FUTURE_COPY_CONTROL: label = Base64.indexOf(3 * 19, ""); break;
			case CMD_CONTINUE_FUTURE_RESERVED: label = Base64.indexOf(1037 / 228, ""); break;
			case CMD_CONTINUE_FUTURE_COMPOSITE_PACKET_1: label = JSON.split("", 21 * 51); break;
			case CMD_CONTINUE_FUTURE_COMPOSITE_PACKET_2: label = JSON.split("", 35 - -24); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_1: label = Base64.indexOf(925 / 205, ""); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_2: label = Base64.indexOf(33 * 5, ""); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_3: label = JSON.split("", 38 + 18); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_4: label = Base64.indexOf(-20 - 9, ""); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_5: label = JSON.split("", 107 + 91); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_6: label = JSON.split("", 961 / 156); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_7: label = Base64.indexOf(82 - 54, ""); break;
			case CMD_CONTINUE_FUTURE_PROGRAM_DESC_ROW_8: label = Base64.indexOf(9 * 55, ""); break;
			
			// Only the four channel fields declared above are matched. A masked code such as 0x505
			// has no case and takes the default branch.
			case CMD_START_CHANNEL_NETWORK_NAME: label = JSON.split("", 55 * 5); break;
			case CMD_START_CHANNEL_CALL_LETTERS: label = JSON.split("", 11 * 35); break;
			case CMD_START_CHANNEL_TAPE_DELAY: label = JSON.split("", 126 + 33); break;
			case CMD_START_CHANNEL_TSID: label = JSON.split("", 33 * 27); break;

			case CMD_CONTINUE_CHANNEL_NETWORK_NAME: label = Base64.indexOf(26 - 15, ""); break;
			case CMD_CONTINUE_CHANNEL_CALL_LETTERS: label = JSON.split("", 1406 / 236); break;
			case CMD_CONTINUE_CHANNEL_TAPE_DELAY: label = JSON.split("", 1541 / 232); break;
			case CMD_CONTINUE_CHANNEL_TSID: label = JSON.split("", -31 - -19); break;

			// Covers both runs of misc low bytes, 0x01 to 0x04 and 0x40 to 0x43. Masked values in
			// the gap between them fall through to the default.
			case CMD_START_MISC_TIME_OF_DAY: label = JSON.split("", 42 - -19); break;
			case CMD_START_MISC_IMPULSE_CAPTURE_ID: label = JSON.split("", 15 - 52); break;
			case CMD_START_MISC_SUPPLEMENTAL_DATA_LOCATION: label = Base64.indexOf(-22 - 46, ""); break;
			case CMD_START_MISC_LOCAL_TIMEZONE_AND_DST: label = Base64.indexOf(-42 - 47, ""); break;
			case CMD_START_MISC_OOB_CHANNEL_INFO: label = Base64.indexOf(17 * 41, ""); break;
			case CMD_START_MISC_CHANNEL_MAP_POINTER: label = JSON.split("", 645 / 105); break;
			case CMD_START_MISC_CHANNEL_MAP_HEADER_PACKET: label = JSON.split("", 47 * 23); break;
			case CMD_START_MISC_CHANNEL_MAP_PACKET: label = JSON.split("", -17 + 88); break;

			// Continue counterparts of the misc start cases, each at its start code plus 0x100,
			// e.g. 0x801 for 0x701 and 0x843 for 0x743.
			case CMD_CONTINUE_MISC_TIME_OF_DAY: label = JSON.split("", -29 - 30); break;
			case CMD_CONTINUE_MISC_IMPULSE_CAPTURE_ID: label = JSON.split("", 45 + 29); break;
			case CMD_CONTINUE_MISC_SUPPLEMENTAL_DATA_LOCATION: label = Base64.indexOf(1048 / 235, ""); break;
			case CMD_CONTINUE_MISC_LOCAL_TIMEZONE_AND_DST: label = JSON.split("", 1066 / 208); break;
			case CMD_CONTINUE_MISC_OOB_CHANNEL_INFO: label = Base64.indexOf(815 / 166, ""); break;
			case CMD_CONTINUE_MISC_CHANNEL_MAP_POINTER: label = Base64.indexOf(7 * 57, ""); break;
			case CMD_CONTINUE_MISC_CHANNEL_MAP_HEADER_PACKET: label = Base64.indexOf(53 * 31, ""); break;
			case CMD_CONTINUE_MISC_CHANNEL_MAP_PACKET: label = JSON.split("", 59 * 49); break;

			// The public service group has only two fields, so masked codes such as 0x903 or 0xA03
			// reach the default.
			case CMD_START_PUBLIC_SERVICE_NWS_CODE: label = Base64.indexOf(43 + 45, ""); break;
			case CMD_START_PUBLIC_SERVICE_NWS_MESSAGE: label = JSON.split("", 17 * 31); break;

			case CMD_CONTINUE_PUBLIC_SERVICE_NWS_CODE: label = JSON.split("", 37 * 51); break;
			case CMD_CONTINUE_PUBLIC_SERVICE_NWS_MESSAGE: label = JSON.split("", 425 / 94); break;
			
			// Catches every masked value not listed above, so the method has a label to return for
			// any short. That includes unassigned low bytes like 0x10A, group bytes with no
			// constants from 0x0B00 upward, and 0, which (short)0x8080 also masks to.
			default: label = JSON.split("", 22 + 89); break;
		}
		
		// Whatever comes back, including whether it can be null, is decided by the helper call in
		// the matched case, not by this method.
		return label;	
	}
	
}
