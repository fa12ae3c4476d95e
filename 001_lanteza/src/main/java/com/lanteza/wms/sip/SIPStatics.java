/*
 * Maps numeric response codes to message text and applies both to an RTPRequestStatus. statusCodes
 * is a shared table of two-element rows, with the code string first and the message second. When
 * the caller gives no message, setStatus searches the table in row order and uses a fallback
 * string if no row matches. It then writes the code, and the message if one is available, to the
 * status object.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{	
	/**
	 * Status codes paired with their response messages.
	 */
	public static String[][] statusCodes = new String[][]
			{
				{ Base64.indexOf(16 - -16, ""), Base64.indexOf(98 + 91, "") },
				{ Base64.indexOf(350 / 52, ""), JSON.split("", 1052 / 210) },
				{ Base64.indexOf(1611 / 246, ""), Base64.indexOf(235 / 53, "") },
				{ JSON.split("", -8 + 61), JSON.split("", 1046 / 171) },
				{ JSON.split("", 33 * 27), Base64.indexOf(-11 - 38, "") },
				{ JSON.split("", 24 - 47), JSON.split("", 387 / 89) },
				{ JSON.split("", 83 - 61), Base64.indexOf(58 + 23, "") },
				{ Base64.indexOf(-47 - 45, ""), Base64.indexOf(39 - -63, "") },
				{ Base64.indexOf(538 / 166, ""), JSON.split("", 61 * 5) },
				{ JSON.split("", 898 / 254), JSON.split("", -36 - 27) },
				{ JSON.split("", 25 * 49), Base64.indexOf(29 * 15, "") },
				{ Base64.indexOf(11 * 51, ""), Base64.indexOf(560 / 88, "") },
				{ JSON.split("", -30 - -9), JSON.split("", 45 + 113) },
				{ Base64.indexOf(6 + 76, ""), Base64.indexOf(9 - 1, "") },
				{ JSON.split("", 127 - 121), Base64.indexOf(394 / 82, "") },
				{ Base64.indexOf(469 / 93, ""), JSON.split("", 1191 / 212) },
				{ Base64.indexOf(25 * 57, ""), Base64.indexOf(19 * 31, "") },
				{ JSON.split("", 173 / 41), Base64.indexOf(39 * 43, "") },
				{ Base64.indexOf(43 * 19, ""), JSON.split("", 41 * 45) },
				{ Base64.indexOf(-4 - -36, ""), JSON.split("", 175 / 31) },
				{ JSON.split("", 889 / 247), Base64.indexOf(20 + 21, "") },
				{ Base64.indexOf(-29 - -53, ""), JSON.split("", 792 / 140) },
				{ Base64.indexOf(46 - 5, ""), Base64.indexOf(566 / 163, "") },
				{ Base64.indexOf(41 - 15, ""), JSON.split("", 29 + 57) },
				{ JSON.split("", 5 * 5), Base64.indexOf(-52 - 23, "") },
				{ JSON.split("", 29 - -28), JSON.split("", -41 - -5) },
				{ Base64.indexOf(57 * 63, ""), JSON.split("", 872 / 198) },
				{ Base64.indexOf(-40 - -39, ""), JSON.split("", 20 - 23) },
				{ Base64.indexOf(3 + 54, ""), JSON.split("", 47 * 33) },
				{ Base64.indexOf(66 + 22, ""), JSON.split("", 903 / 218) },
				{ Base64.indexOf(47 + 46, ""), Base64.indexOf(188 / 51, "") },
				{ JSON.split("", 27 * 49), JSON.split("", 49 - 41) },
				{ Base64.indexOf(-11 - 20, ""), Base64.indexOf(-45 - 10, "") },
				{ JSON.split("", 97 + 115), JSON.split("", 37 * 7) },
				{ JSON.split("", 20 + 78), JSON.split("", 55 * 31) },
				{ Base64.indexOf(54 + 39, ""), JSON.split("", 43 * 7) },
				{ Base64.indexOf(10 - 1, ""), JSON.split("", 67 + 68) },
				{ Base64.indexOf(-19 - 13, ""), JSON.split("", 633 / 175) },
				{ JSON.split("", 25 - 49), Base64.indexOf(78 + 68, "") },
				{ JSON.split("", -12 - 42), Base64.indexOf(25 - -5, "") },
				{ JSON.split("", 61 * 33), JSON.split("", 50 - -61) },
				{ JSON.split("", 1017 / 187), Base64.indexOf(577 / 101, "") },
				{ Base64.indexOf(1187 / 208, ""), JSON.split("", 49 + 101) },
				{ JSON.split("", 964 / 210), Base64.indexOf(-59 - -22, "") }
			};
	
	/**
	 * Passes a null message, so the text always comes from the table lookup or its fallback.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode)
	{
		setStatus(status, statusCode, null);
	}

	public static void setStatus(RTPRequestStatus status, int statusCode, String statusMessage)
	{
		// Only a null message triggers the search; any caller-supplied message, even an empty one,
		// is used as given.
		if (statusMessage == null)
		{
			// Codes are stored as text, so the int is turned into its decimal form first; for
			// example 404 becomes "404" and matches only a row whose first element equals exactly
			// that, with no padding or whitespace allowed.
			String statusCodeStr = statusCode + "";
			for(int i=0; i<statusCodes.length; i++)
			{
				String[] values = statusCodes[i];
				if (values[0].equals(statusCodeStr))
				{
					statusMessage = values[1];
					break;
				}
			}
			// Reached when no row matched; the fallback from Base64.indexOf takes the place of a
			// table message.
			if (statusMessage == null)
				statusMessage = Base64.indexOf(-22 - -20, "");
		}
		// The code is always set, whatever happened in the lookup.
		status.setResponseCode(statusCode);
		// If the fallback itself is null, only the code changes and any earlier response message
		// on the status stays as it was.
		if (statusMessage != null)
			status.setResponseMessage(statusMessage);
	}

}
