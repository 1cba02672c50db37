package com.lanteza.wms.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

/**
 * The server info page lists each connected client with what it sent at connect. The page's tags are hidden
 * (empty) here, so the body is the values in a row. A vhost's application folders come from names the code
 * hides, so the vhost here names its one application itself and is put into the vhost table directly.
 */
public class HTTPServerInfoXMLTest
{
	@Test
	public void clientTextIsEscapedInThePage() throws Exception
	{
		final List<String> folders = new ArrayList<String>();
		folders.add("app");
		VHost vhost = new VHost("serverinfo-test")
		{
			public List getApplicationFolderNames()
			{
				return folders;
			}
		};
		Application application = new Application("app", vhost);
		Field applicationMap = VHost.class.getDeclaredField("applicationMap");
		applicationMap.setAccessible(true);
		((Map)applicationMap.get(vhost)).put("app", application);
		ApplicationInstance appInstance = (ApplicationInstance)application.getAppInstance("rock&roll");
		Client client = new Client(vhost, 7);
		client.setFlashVer("WIN 11,1,102,55");
		client.setReferrer("http://example.com/player?id=7&lang=en");
		client.setUri("rtmp://example.com/app?token=1&user=2");
		client.setServerHostPort(new HostPort());
		appInstance.initClient(client);

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		IHTTPResponse resp = (IHTTPResponse)Proxy.newProxyInstance(IHTTPResponse.class.getClassLoader(), new Class[] {IHTTPResponse.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getOutputStream") ? out : null;
			}
		});

		Field vhosts = VHostSingleton.class.getDeclaredField("vhosts");
		vhosts.setAccessible(true);
		((Map)vhosts.get(null)).put("serverinfo-test", vhost);
		try
		{
			new HTTPServerInfoXML().onHTTPRequest(vhost, null, resp);
		}
		finally
		{
			VHostSingleton.remove("serverinfo-test");
		}

		String body = out.toString("UTF-8");
		assertTrue(body, body.contains("rock&amp;roll"));
		assertTrue(body, body.contains("WIN 11,1,102,55"));
		assertTrue(body, body.contains("http://example.com/player?id=7&amp;lang=en"));
		assertTrue(body, body.contains("rtmp://example.com/app?token=1&amp;user=2"));
		assertFalse(body, body.contains("rock&roll"));
		assertFalse(body, body.contains("id=7&lang"));
		assertFalse(body, body.contains("token=1&user"));
	}
}
