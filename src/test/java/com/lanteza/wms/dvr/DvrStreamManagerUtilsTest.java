/*
 * Checks that a null store name gives null from the manager lookup and from both store lookups,
 * rather than an exception.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorderTest;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Finding a stream's DVR manager and stores by the store's (versioned) name.
 */
public class DvrStreamManagerUtilsTest
{
	private static IApplicationInstance appInstance()
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		IApplicationInstance appInstance = (IApplicationInstance)LiveStreamDvrRecorderTest.stub(IApplicationInstance.class, answers);
		// Filled after the stub is made because the stream map is built around that same stub.
		answers.put("getStreams", new MediaStreamMap(appInstance));
		return appInstance;
	}

	@Test
	public void noStoreNameFindsNoManagerNorStore()
	{
		IApplicationInstance appInstance = appInstance();
		assertNull(DvrStreamManagerUtils.getStreamManager(appInstance, "dvr", null, true));
		assertNull(DvrStreamManagerUtils.getDefaultStreamingStore(appInstance, "dvr", null));
		assertNull(DvrStreamManagerUtils.getDvrStore(appInstance, "dvr", null));
	}
}
