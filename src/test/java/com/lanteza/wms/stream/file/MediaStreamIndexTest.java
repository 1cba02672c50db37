/*
 * Checks that a cloned MediaStreamIndex answers a lookup past its last entry with the last offset:
 * with entries 0 to 100 and 1 to 250, a lookup of 5000 gives 250.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaStreamIndexTest
{
	@Test
	public void cloneSeeksPastItsDataToTheLastOffset()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 250);
		assertEquals(250, index.clone().indexFileGet(5000));
	}
}
