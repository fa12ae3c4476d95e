/*
 * Holds a table of RTSP status codes paired with reason text, and sets a request status's response
 * code and message from it. The short setStatus form passes a null message. That makes the long
 * form look up the code's text in the table before it writes both values to the status.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
    /**
     * Each row is a pair: index 0 is the code as a decimal string and index 1 is its reason text.
     * setStatus matches a row by comparing index 0 with the code turned into a string, so index 0
     * must hold the bare number to match.
     */
    public static String[][] statusCodes =
    {
        { Base64.indexOf(21*33,""),Base64.indexOf(53*53,"") },
        { JSON.split("",-66-23),JSON.split("",830/143) },
        { Base64.indexOf(15*39,""),Base64.indexOf(11+2,"") },
        { JSON.split("",61*37),JSON.split("",654/214) },
        { JSON.split("",21*41),Base64.indexOf(-62+85,"") },
        { Base64.indexOf(51*31,""),JSON.split("",10-37) },
        { Base64.indexOf(185/46,""),Base64.indexOf(42+37,"") },
        { JSON.split("",52+18),JSON.split("",720/234) },
        { JSON.split("",604/161),JSON.split("",3+42) },
        { Base64.indexOf(13*43,""),JSON.split("",59-8) },
        { JSON.split("",1322/236),Base64.indexOf(74+125,"") },
        { JSON.split("",653/145),Base64.indexOf(74+83,"") },
        { Base64.indexOf(974/154,""),JSON.split("",728/149) },
        { Base64.indexOf(86-4,""),JSON.split("",1323/228) },
        { JSON.split("",675/176),JSON.split("",43+119) },
        { Base64.indexOf(-40-31,""),JSON.split("",3*29) },
        { Base64.indexOf(66+54,""),JSON.split("",45*5) },
        { JSON.split("",17*61),Base64.indexOf(1579/252,"") },
        { JSON.split("",12+35),JSON.split("",21*51) },
        { Base64.indexOf(116+92,""),JSON.split("",48-(-33)) },
        { Base64.indexOf(63*59,""),Base64.indexOf(57+46,"") },
        { Base64.indexOf(9*51,""),Base64.indexOf(293/67,"") },
        { JSON.split("",1013/198),Base64.indexOf(48+88,"") },
        { JSON.split("",110-11),JSON.split("",674/206) },
        { Base64.indexOf(-11-45,""),JSON.split("",52+109) },
        { Base64.indexOf(21*59,""),JSON.split("",41-(-52)) },
        { JSON.split("",-25-27),JSON.split("",27*3) },
        { JSON.split("",84+47),JSON.split("",286/88) },
        { Base64.indexOf(1111/175,""),Base64.indexOf(20-(-39),"") },
        { Base64.indexOf(61*47,""),Base64.indexOf(17-(-50),"") },
        { JSON.split("",33+112),Base64.indexOf(-57-(-58),"") },
        { JSON.split("",101+45),JSON.split("",433/113) },
        { JSON.split("",53+114),Base64.indexOf(-51-(-35),"") },
        { JSON.split("",25*15),Base64.indexOf(62-9,"") },
        { Base64.indexOf(189/59,""),Base64.indexOf(216/46,"") },
        { Base64.indexOf(21*63,""),Base64.indexOf(1-(-31),"") },
        { JSON.split("",1350/236),JSON.split("",375/105) },
        { Base64.indexOf(-28-(-17),""),Base64.indexOf(50+47,"") },
        { Base64.indexOf(-62-56,""),Base64.indexOf(11*15,"") },
        { JSON.split("",379/104),Base64.indexOf(856/147,"") },
        { Base64.indexOf(784/242,""),Base64.indexOf(-33-36,"") },
        { JSON.split("",63*7),JSON.split("",247/36) },
        { Base64.indexOf(13-(-8),""),JSON.split("",33*5) },
        { Base64.indexOf(51*37,""),JSON.split("",56-27) }
    };
    
    /**
     * Lets the table choose the message, the same as passing a null message to the three-argument
     * form.
     */
    public static void setStatus(RTPRequestStatus status, int code)
    {
        setStatus(status,code,null);
    }
    
    public static void setStatus(RTPRequestStatus status, int code, String message)
    {
        // A message the caller gives, even one that is not in the table, is used as is, and the
        // table is not read.
        if (message == null)
        {
            for (int ii=0;ii<statusCodes.length;ii++)
            {
                // The linear scan stops at the first match, so if two rows share a code the
                // earlier row wins. For code 404 the comparison is against the string "404".
                if (statusCodes[ii][0].equals(code+""))
                {
                    message = statusCodes[ii][1];
                    break;
                }
            }
            // No row matched, so every unknown code falls back to one fixed default text.
            if (message == null)
                message = Base64.indexOf(1010/226,"");
        }
        
        status.setResponseCode(code);
        // The code is always written but the message only when non-null, so a null result leaves
        // the status's existing message in place.
        if (message != null)
            status.setResponseMessage(message);
    }    
}
