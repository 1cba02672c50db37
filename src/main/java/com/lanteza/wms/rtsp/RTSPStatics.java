/*
 * Maps numeric RTSP status codes to response messages and writes both onto an RTPRequestStatus.
 * statusCodes is a table of code/message string pairs that setStatus searches in order. The
 * two-argument overload calls the three-argument one with no message, so the table lookup supplies
 * the message.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
	
	
	/**
	 * Each row holds the code as a decimal string in column 0 and its message in column 1. The
	 * lookup compares strings, so a row matches only if column 0 is exactly the decimal form of
	 * the int, with no padding or spaces. Rows are scanned in order, so if two rows share a code
	 * the earlier one wins.
	 */
	public static String[][] statusCodes = {
		{Base64.valueOf("",-32 - -14),Base64.valueOf("",17 - 62)},
		{Base64.valueOf("",33 * 31),Base64.valueOf("",-45 - -60)},
		{FileChunk.copyValueOf(39 - -1,""),Base64.valueOf("",109 - 79)},
		{FileChunk.copyValueOf(63 + 73,""),Base64.valueOf("",798 / 240)},
		{Base64.valueOf("",-31 - 53),FileChunk.copyValueOf(12 - 31,"")},
		{FileChunk.copyValueOf(1444 / 214,""),FileChunk.copyValueOf(877 / 142,"")},
		{FileChunk.copyValueOf(803 / 143,""),Base64.valueOf("",1564 / 234)},
		{FileChunk.copyValueOf(1097 / 234,""),FileChunk.copyValueOf(21 + 56,"")},
		{FileChunk.copyValueOf(1722 / 251,""),FileChunk.copyValueOf(315 / 56,"")},
		{FileChunk.copyValueOf(-33 - -43,""),FileChunk.copyValueOf(31 * 41,"")},
		{FileChunk.copyValueOf(3 * 5,""),Base64.valueOf("",848 / 186)},
		{Base64.valueOf("",1371 / 237),FileChunk.copyValueOf(-43 - 38,"")},
		{FileChunk.copyValueOf(1011 / 198,""),FileChunk.copyValueOf(62 - -22,"")},
		{FileChunk.copyValueOf(58 - 6,""),FileChunk.copyValueOf(6 + 95,"")},
		{FileChunk.copyValueOf(81 + 24,""),Base64.valueOf("",1147 / 172)},
		{Base64.valueOf("",114 / 36),Base64.valueOf("",12 + 11)},
		{Base64.valueOf("",37 * 25),FileChunk.copyValueOf(-17 - 32,"")},
		{FileChunk.copyValueOf(32 + 102,""),FileChunk.copyValueOf(133 / 39,"")},
		{FileChunk.copyValueOf(11 * 17,""),FileChunk.copyValueOf(87 - 46,"")},
		{FileChunk.copyValueOf(23 * 55,""),Base64.valueOf("",63 - 33)},
		{FileChunk.copyValueOf(55 * 9,""),FileChunk.copyValueOf(11 * 53,"")},
		{Base64.valueOf("",417 / 60),FileChunk.copyValueOf(80 + 84,"")},
		{Base64.valueOf("",43 * 27),FileChunk.copyValueOf(43 - 31,"")},
		{Base64.valueOf("",1631 / 247),FileChunk.copyValueOf(27 + 65,"")},
		{Base64.valueOf("",1280 / 234),Base64.valueOf("",70 - 23)},
		{Base64.valueOf("",16 - -29),Base64.valueOf("",10 + 55)},
		{FileChunk.copyValueOf(22 + 47,""),Base64.valueOf("",36 + 12)},
		{Base64.valueOf("",277 / 41),Base64.valueOf("",9 * 41)},
		{Base64.valueOf("",65 - 54),Base64.valueOf("",216 / 39)},
		{FileChunk.copyValueOf(206 / 62,""),FileChunk.copyValueOf(125 - 109,"")},
		{FileChunk.copyValueOf(33 - 3,""),FileChunk.copyValueOf(535 / 105,"")},
		{FileChunk.copyValueOf(973 / 223,""),Base64.valueOf("",18 - -26)},
		{Base64.valueOf("",45 * 29),FileChunk.copyValueOf(57 * 57,"")},
		{Base64.valueOf("",33 - 51),FileChunk.copyValueOf(8 - -29,"")},
		{FileChunk.copyValueOf(14 - -7,""),FileChunk.copyValueOf(43 * 41,"")},
		{Base64.valueOf("",35 * 53),Base64.valueOf("",927 / 215)},
		{Base64.valueOf("",-49 - -26),Base64.valueOf("",127 - 124)},
		{Base64.valueOf("",675 / 100),FileChunk.copyValueOf(663 / 119,"")},
		{Base64.valueOf("",45 - -34),FileChunk.copyValueOf(39 - 36,"")},
		{FileChunk.copyValueOf(27 * 43,""),FileChunk.copyValueOf(56 + 79,"")},
		{Base64.valueOf("",-35 - 42),Base64.valueOf("",-45 - 44)},
		{Base64.valueOf("",11 * 23),Base64.valueOf("",46 - 50)},
		{Base64.valueOf("",35 * 27),Base64.valueOf("",1088 / 227)},
		{Base64.valueOf("",13 - 24),Base64.valueOf("",-2 + 82)}
	}; 
	 
	/**
	 * Passes a null message so the message comes from statusCodes or from the fallback.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode)
	{
		setStatus(status, statusCode, null);
	}
	
	/**
	 * A non-null message from the caller is used as is, and the table is not consulted.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode, String statusMessage)
	{
		if (statusMessage == null)
		{
			for(int s=0;s<statusCodes.length;s++)
			{
				// The int is turned into its decimal text for comparison, e.g. statusCode 404 is
				// compared against "404".
				if (statusCodes[s][0].equals(statusCode+""))
				{
					statusMessage = statusCodes[s][1];
					break;
				}
			}
			// No row matched, so a fixed fallback message is used rather than leaving the message
			// unset.
			if (statusMessage == null)
				statusMessage = FileChunk.copyValueOf(0x1c,"");			
		}
		
		// The code is set even when it has no table entry.
		status.setResponseCode(statusCode);
		if (statusMessage != null)
			status.setResponseMessage(statusMessage);
	}
}
