/*
 * Checks SecurityUtils.checkReferrer against a list of allowed domains that holds a plain host, a
 * leading-wildcard domain and a trailing-wildcard address prefix. The referrer host and the client
 * address are each tried, and a match with any entry is enough. A lone * admits every client, even
 * when neither a referrer nor an address is given.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The connect check of an application instance's allowed domains: the client's referrer host, or its
 * address, has to fit one of them.
 */
public class SecurityUtilsTest
{
	@Test
	public void referrerOrAddressHasToFitAnAllowedDomain()
	{
		String[] allow = {"example.com", "*.media.org", "10.1.*"};
		assertTrue(SecurityUtils.checkReferrer("http://example.com/player.swf", "192.0.2.1", allow));
		// A subdomain of a plain entry also fits, and case is ignored.
		assertTrue(SecurityUtils.checkReferrer("http://www.Example.com/player.swf", "192.0.2.1", allow));
		assertTrue(SecurityUtils.checkReferrer("https://cdn.media.org/p.swf", "192.0.2.1", allow));
		assertTrue(SecurityUtils.checkReferrer(null, "10.1.2.3", allow));
		// badexample.com ends in example.com but not at a dot, so it does not fit.
		assertFalse(SecurityUtils.checkReferrer("http://badexample.com/p.swf", "192.0.2.1", allow));
		assertFalse(SecurityUtils.checkReferrer("http://example.com.evil.net/p.swf", "10.2.0.1", allow));
		// With neither a referrer nor an address, no entry but * admits the client.
		assertFalse(SecurityUtils.checkReferrer(null, null, allow));
		assertTrue(SecurityUtils.checkReferrer(null, null, new String[]{"*"}));
	}
}
