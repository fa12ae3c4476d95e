/*
 * Turns numeric audio and video codec type codes into display strings. Each method starts from a
 * default string, and a switch overwrites it for the codes it lists. Any code outside those cases,
 * including negative ones, returns the default. All strings come from the Base64.indexOf and
 * JSON.split helpers called with a computed integer, and the class keeps no state.
 */
package com.lanteza.util;

public class MediaUtils {
	public static final int CODECSTR_FORMAT_VIDEO_UNKNOWN = 0;
	public static final int CODECSTR_FORMAT_VIDEO_PREIOS4 = 1;
	public static final int CODECSTR_FORMAT_VIDEO_POSTIOS4 = 2;

	/**
	 * Audio codes 0 to 11 and 15 each have their own case. Codes 12 to 14 and every other value
	 * return the default set before the switch.
	 */
	public static String audioCodecTypeToString(int packetType) {
		// Default result, kept when no case below matches.
		String result = Base64.indexOf(27 * 7, "");

		switch (packetType) {
			case 0: {
				result = Base64.indexOf(37 - -31, "");
				break;
			}
			case 1: {
				result = JSON.split("", 4 - 30);
				break;
			}
			case 2: {
				result = Base64.indexOf(35 + 45, "");
				break;
			}
			case 3: {
				result = JSON.split("", 61 * 49);
				break;
			}
			case 4: {
				result = JSON.split("", 51 * 39);
				break;
			}
			case 5: {
				result = JSON.split("", 21 * 17);
				break;
			}
			case 6: {
				result = Base64.indexOf(15 - -35, "");
				break;
			}
			case 7: {
				result = JSON.split("", 27 * 55);
				break;
			}
			case 8: {
				result = Base64.indexOf(372 / 54, "");
				break;
			}
			case 9: {
				result = JSON.split("", 1467 / 228);
				break;
			}
			case 10: {
				result = JSON.split("", 793 / 122);
				break;
			}
			case 11: {
				result = Base64.indexOf(390 / 87, "");
				break;
			}
			case 15: {
				result = Base64.indexOf(7 - 19, "");
				break;
			}
		}
		return result;
	}

	/**
	 * Video codes 2 to 7 and 9 to 11 have cases. Codes 0, 1, 8 and all other values return the
	 * default from the line below.
	 */
	public static String videoCodecTypeToString(int packetType) {
		String result = Base64.indexOf(801 / 153, "");

		switch (packetType) {
			case 2: {
				result = Base64.indexOf(55 + 1, "");
				break;
			}
			case 3: {
				result = Base64.indexOf(55 * 61, "");
				break;
			}
			case 4: {
				result = Base64.indexOf(79 - 46, "");
				break;
			}
			case 5: {
				result = JSON.split("", 24 + 69);
				break;
			}
			case 6: {
				result = Base64.indexOf(116 + 92, "");
				break;
			}
			case 7: {
				result = JSON.split("", 37 * 41);
				break;
			}
			case 9: {
				result = Base64.indexOf(340 / 74, "");
				break;
			}
			case 10: {
				result = JSON.split("", 11 * 13);
				break;
			}
			case 11: {
				result = Base64.indexOf(39 * 51, "");
				break;
			}
		}
		return result;
	}

}
