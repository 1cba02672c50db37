/*
 * Checks that two encryption infos built from equal but separately allocated strings and key
 * arrays compare equal, so their equality goes by content.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupertinoEncInfoTest
{
	@Test
	public void infosReadTwiceFromTheSameKeyAreEqual()
	{
		byte[] key = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
		// new String and clone give each info its own objects, so no reference is shared with the
		// other info.
		CupertinoEncInfo first = new CupertinoEncInfo(new String("000102030405060708090a0b0c0d0e0f"), key.clone(), new String("http://keys/key"));
		CupertinoEncInfo second = new CupertinoEncInfo(new String("000102030405060708090a0b0c0d0e0f"), key.clone(), new String("http://keys/key"));
		assertEquals(first, second);
	}
}
