package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	// a key set to null is copied like any other, and the keys after it are copied too
	@Test
	public void clonePropertiesCopiesNullValues()
	{
		WMSProperties source = new WMSProperties();
		source.setProperty("a", "1");
		source.setProperty("b", null);
		source.setProperty("c", 3);
		WMSProperties destination = new WMSProperties();
		WMSProperties.cloneProperties(source, destination);

		assertEquals(3, destination.size());
		assertEquals("1", destination.getPropertyStr("a"));
		assertTrue(destination.containsKey("b"));
		assertNull(destination.getProperty("b"));
		assertEquals(3, destination.getPropertyInt("c", 0));
	}
}
