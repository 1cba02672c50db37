/*
 * Drives remote calls end to end. Commands are serialized as chunked RTMP messages and delivered
 * to a client of the shared setup. ModuleFunctions then dispatches them to a registered module
 * method, to onCall handlers, or to per-client component instances. Every handler records what ran
 * in the static calls list, which clearCalls empties before each test. The first test also reads
 * the client's output back through a second client to check the result message.
 */
package com.lanteza.wms.module;

import static com.lanteza.wms.request.RequestProcessDataTest.deliver;
import static com.lanteza.wms.request.RequestProcessDataTest.message;
import static com.lanteza.wms.request.RequestProcessDataTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessDataTest;
import com.lanteza.wms.util.ModuleUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ModuleFunctionsTest
{
	/**
	 * The list is static so that the static nested handler classes can record into it, including
	 * those the application creates from their class names.
	 */
	private static final List<String> calls = new ArrayList<String>();

	private final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();
	/**
	 * This is the registry of the setup's application; a method added here can be called by that
	 * application's clients.
	 */
	private final ModuleFunctions functions = setup.appInstance.getModFunctions();

	public static class SumModule extends ModuleBase
	{
		public void sum(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("sum");
			// Elements 0 to 2 are the name, the transaction id and the null, so the arguments
			// start at 3; for 2 and 3 the result is 5.
			sendResult(client, params, params.getDouble(3) + params.getDouble(4));
		}

		public void onConnectAccept(IClient client)
		{
			calls.add("sum accept");
		}
	}

	public static class ChainModule extends ModuleBase
	{
		public void onConnectAccept(IClient client)
		{
			calls.add("chain accept");
		}

		public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add("onCall " + name);
		}
	}

	public static class CounterComponent
	{
		/**
		 * The count lives in each instance, so the number recorded shows which instance handled
		 * the call.
		 */
		private int count = 0;

		public void count(IClient client, RequestFunction function, AMFDataList params)
		{
			count++;
			calls.add(client.getClientId() + ":" + count);
		}
	}

	@Before
	public void clearCalls()
	{
		calls.clear();
	}

	// a module's remote method registered the way ModuleUtils registers one (its own check of the return
	// type reads a hidden name, so it registers none)
	private void addMethod(Object module, String name) throws Exception
	{
		Method method = module.getClass().getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class);
		// The method is registered under the name the command carries, so a client's "sum" finds
		// it.
		functions.add(name, new ModuleFunction(module.getClass(), method, name, module));
	}

	// a command as a client sends it: name, transaction id, null, arguments; a long text makes it span chunks
	private static byte[] command(String name, double id, Object... args)
	{
		AMFDataList list = new AMFDataList();
		list.add(name);
		list.add(id);
		list.add(new AMFDataItem());
		for (Object arg : args)
			list.add(arg instanceof String ? new AMFDataItem((String) arg) : new AMFDataItem(((Number) arg).doubleValue()));
		// The 300-character text pushes the body past the 128-byte chunk size passed to message,
		// so the command is split into several chunks; the handlers never read this last argument.
		char[] padding = new char[300];
		Arrays.fill(padding, 'p');
		list.add(new String(padding));
		// 0x14 is the RTMP message type of an AMF0 command.
		return message(0, 3, 0, 0x14, 0, list.serialize(), 128);
	}

	// the job: a call in chunks runs the module's method; its result goes back with the call's transaction id
	@Test
	public void remoteCallRunsTheModuleMethodAndItsResultGoesBack() throws Exception
	{
		addMethod(new SumModule(), "sum");
		Client client = setup.newClient();

		deliver(client, command("sum", 5.0, 2.0, 3.0));

		assertEquals(Arrays.asList("sum"), calls);
		client.setHandshake(RTMPRequestAdapter.HANDSHAKE_DONE);
		Client peer = setup.newClient();
		// The peer must read with the chunk size the client sends with, or it would split the
		// answer's chunks in the wrong places.
		peer.setReceiveChunkSize(client.getSendChunkSize());
		List<RequestFunction> back = read(peer, RTMPRequestAdapter.getOutput(client));
		assertEquals(1, back.size());
		AMFDataList result = back.get(0).getMessage();
		// Element 1 is the call's transaction id, 5, and element 3 is the sum 2 + 3, which is also
		// 5.
		assertEquals(5.0, result.getDouble(1), 0.0);
		assertEquals(5.0, result.getDouble(3), 0.0);
	}

	// modules as the application's configuration loads them: their event handlers run in load order; their
	// remote methods are not registered (the registration's check of the return type reads a hidden name),
	// so a call goes to the onCall handlers; a client that has not connected calls nothing
	@Test
	public void loadedModulesGetEventsInLoadOrderAndCallsGoToOnCall() throws Exception
	{
		ModuleUtils.addModuleToApp(setup.appInstance, "sum", SumModule.class.getName());
		ModuleUtils.addModuleToApp(setup.appInstance, "chain", ChainModule.class.getName());
		Client client = setup.newClient();

		deliver(client, command("sum", 1.0, 1.0, 1.0));
		// Connect-accept reaches every loaded module in load order: sum first, then chain.
		functions.onConnectAccept(client);
		client.setIsConnected(false);
		// With the client marked as not connected, this call with id 3 reaches no handler, so only
		// one onCall appears in the list.
		deliver(client, command("sum", 3.0, 1.0, 1.0));

		assertEquals(Arrays.asList("onCall sum", "sum accept", "chain accept"), calls);
		assertTrue(functions.isOnCall());
	}

	// a call "component.method" runs on an instance of the component of the calling client's own; a
	// client's instances go when it disconnects
	@Test
	public void componentCallsUseOneInstancePerClient() throws Exception
	{
		functions.addComponentClass("counter", CounterComponent.class.getName());
		Method method = CounterComponent.class.getMethod("count", IClient.class, RequestFunction.class, AMFDataList.class);
		// No instance is passed here; the object that runs the call comes from the per-client
		// instances made from the class registered just above.
		functions.addComponentFunction("counter", "count", new ModuleFunction(CounterComponent.class, method, "count", null));
		Client a = setup.newClient();
		Client b = setup.newClient();

		// Client a counts 1 and then 2 on its own instance, and b starts at 1 on another. After a
		// disconnects, a gets a new instance and starts again at 1.
		deliver(a, command("counter.count", 0.0));
		deliver(a, command("counter.count", 0.0));
		deliver(b, command("counter.count", 0.0));
		functions.onDisconnect(a);
		deliver(a, command("counter.count", 0.0));

		assertEquals(Arrays.asList(a.getClientId() + ":1", a.getClientId() + ":2", b.getClientId() + ":1", a.getClientId() + ":1"), calls);
	}
}
