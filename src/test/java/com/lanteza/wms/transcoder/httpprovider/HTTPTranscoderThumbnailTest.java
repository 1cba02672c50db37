/*
 * Drives HTTPTranscoderThumbnail.onHTTPRequest with a request and a response that are dynamic
 * proxies sharing one recorder, plus a VHost subclass that logs each application lookup into the
 * same list. The recorder answers getQueryString with a fixed string and every other call with
 * null, logging the method name and arguments, so the shared list shows the order in which the
 * provider makes its lookup and response calls.
 */
package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.VHost;

/**
 * A thumbnail request as far as the code goes: every query name the provider reads is hidden (empty), so the
 * application it looks up is named by an empty value, which no VHost holds. Past that lookup the grab needs a
 * LiveStreamTranscoder (licensed) and the native transcoder library, which fills the grabbed frame.
 */
public class HTTPTranscoderThumbnailTest
{
	@Test
	public void requestLooksUpTheApplicationAndAnswers404WithoutAFrame()
	{
		final List<String> calls = new ArrayList<String>();
		InvocationHandler recorder = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// getQueryString is answered but not recorded, so the list holds only the calls
				// whose order is being checked.
				if (method.getName().equals("getQueryString"))
					return "x";
				calls.add(method.getName() + (args == null ? "" : Arrays.asList(args).toString()));
				return null;
			}
		};
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(IHTTPRequest.class.getClassLoader(), new Class[] {IHTTPRequest.class}, recorder);
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class[] {IHTTPResponse.class}, recorder);
		VHost vhost = new VHost("thumbnail-test")
		{
			public IApplication getApplication(String applicationName)
			{
				calls.add("getApplication[" + applicationName + "]");
				// Delegating keeps the VHost's own lookup, so the provider acts on its real
				// result.
				return super.getApplication(applicationName);
			}
		};

		new HTTPTranscoderThumbnail().onHTTPRequest(vhost, req, resp);
		// Exactly two recorded calls are expected: one lookup, then a 404 status. Any header, body
		// write or second lookup would lengthen the list and fail the check.
		assertEquals("[getApplication[], setResponseCode[404]]", calls.toString());
	}
}
