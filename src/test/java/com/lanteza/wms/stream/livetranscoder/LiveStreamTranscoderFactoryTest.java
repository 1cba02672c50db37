package com.lanteza.wms.stream.livetranscoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class LiveStreamTranscoderFactoryTest
{
	@Test
	public void transcoderThatCannotBeMadeGivesNull()
	{
		final List<String> calls = new ArrayList<String>();
		final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(method.getName());
				return null;
			}
		});
		final MediaStreamMap streams = new MediaStreamMap(appInstance);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[] {IMediaStream.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getStreams"))
					return streams;
				return method.getName().equals("getName") ? "camera" : null;
			}
		});

		// as LiveReceiver asks for the transcoder of a published stream: here the transcoder can be made neither
		// without a licence nor without its native library; the receiver goes on without one, every time it asks
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcode", "camera");
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		// no transcoder was made, so none was announced or set up
		assertEquals("[]", calls.toString());
	}
}
