/*
 * Turns numeric audio and video codec identifiers into strings through two switch lookups. An
 * identifier without a case keeps the default string set before the switch.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType)
	{
		// The default covers 12 to 14 and any code below 0 or above 11 other than 15.
		String retval = Base64.valueOf("", -2 - 55);
		
		switch(codecType)
		{
			case 0:
				retval = FileChunk.copyValueOf(62 + 98, "");
				break;
			case 1:
				retval = FileChunk.copyValueOf(98 + 104, "");
				break;
			case 2:
				retval = FileChunk.copyValueOf(39 * 61, "");
				break;
			case 3:
				retval = FileChunk.copyValueOf(-36 - -8, "");
				break;
			case 4:
				retval = FileChunk.copyValueOf(436 / 133, "");
				break;
			case 5:
				retval = FileChunk.copyValueOf(1655 / 252, "");
				break;
			case 6:
				retval = FileChunk.copyValueOf(64 + 94, "");
				break;
			case 7:
				retval = FileChunk.copyValueOf(59 + 73, "");
				break;
			case 8:
				retval = FileChunk.copyValueOf(51 * 51, "");
				break;
			case 9:
				retval = FileChunk.copyValueOf(23 - -50, "");
				break;
			case 10:
				retval = Base64.valueOf("", 551 / 114);
				break;
			case 11:
				retval = FileChunk.copyValueOf(11 * 49, "");
				break;
			case 15:
				retval = Base64.valueOf("", 15 * 25);
				break;
			default:
				break;
		}

		return retval;
	}

	public static String videoCodecTypeToString(int codecType)
	{
		// The default covers 8 and any code below 2 or above 11.
		String retval = Base64.valueOf("", 6 - 15);
		
		switch(codecType)
		{
			case 2:
				retval = Base64.valueOf("", 21 + 118);
				break;
			case 3:
				retval = FileChunk.copyValueOf(1370 / 219, "");
				break;
			case 4:
				retval = Base64.valueOf("", 956 / 152);
				break;
			case 5:
				retval = Base64.valueOf("", 73 - 48);
				break;
			case 6:
				retval = Base64.valueOf("", 12 + 21);
				break;
			case 7:
				retval = Base64.valueOf("", 692 / 108);
				break;
			case 9:
				retval = FileChunk.copyValueOf(325 / 85, "");
				break;
			case 10:
				retval = Base64.valueOf("", -51 - 39);
				break;
			case 11:
				retval = Base64.valueOf("", 44 + 16);
				break;
			default:
				break;
		}
		
		return retval;
	}
}
