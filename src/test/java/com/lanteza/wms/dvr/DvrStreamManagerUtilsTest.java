package com.lanteza.wms.dvr;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Finding a stream's DVR manager and stores by the store's (versioned) name.
 */
public class DvrStreamManagerUtilsTest
{
	private static IApplicationInstance appInstance()
	{
		final MediaStreamMap[] streams = new MediaStreamMap[1];
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreams"))
					return streams[0];
				Class<?> r = method.getReturnType();
				if (r == boolean.class)
					return false;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
		streams[0] = new MediaStreamMap(appInstance);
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
