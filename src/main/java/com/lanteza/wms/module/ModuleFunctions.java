/*
 * Dispatches remote calls, component calls and server events to the functions registered by loaded
 * modules. Named functions and event handlers are kept as lists in registration order. A call runs
 * the last one registered, while an event runs every handler in that list. Component calls instead
 * find a function by component and method name and run it on an instance created lazily for each
 * client, which onDisconnect discards. The registries are guarded by this object's monitor, and
 * readers copy a list under that lock before invoking outside it. A registration made while a call
 * runs therefore does not affect that call. Component instances have a separate lock.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The module methods of an application instance. ModuleUtils registers, in module load order, each
 * public method of the form (IClient, RequestFunction, AMFDataList) under its name, and each event
 * method (the names in SPECIALS) as a handler of that event. A remote call runs the method of the last
 * module that has it; that module may hand the call on to the one before it (invokePrevious). An
 * event runs the handlers of every module in load order.
 */
public class ModuleFunctions
{
	/**
	 * The event names; isSpecial tests a name against them.
	 */
	public static final String[] SPECIALS = new String[]
	{
		"onAppStart", "onAppStop", "onConnect", "onConnectAccept", "onConnectReject", "onDisconnect", "onCall",
		"onStreamCreate", "onStreamDestroy", "onHTTPSessionCreate", "onHTTPSessionDestroy",
		"onHTTPCupertinoStreamingSessionCreate", "onHTTPCupertinoStreamingSessionDestroy",
		"onHTTPSmoothStreamingSessionCreate", "onHTTPSmoothStreamingSessionDestroy",
		"onHTTPSanJoseStreamingSessionCreate", "onHTTPSanJoseStreamingSessionDestroy",
		"onHTTPCupertinoEncryptionKeyRequest", "onHTTPCupertinoEncryptionKeyData",
		"onHTTPCupertinoEncryptionKeyCreateVOD", "onHTTPCupertinoEncryptionKeyCreateLive",
		"onHTTPCupertinoEncryptionKeyVODChunk", "onHTTPCupertinoEncryptionKeyLiveChunk",
		"onHTTPSanJoseEncryptionKeyCreateLive", "onHTTPSmoothStreamingPlayReadyCreateLive",
		"onHTTPSmoothStreamingPlayReadyCreateVOD"
	};

	/**
	 * Set form of SPECIALS for constant-time membership tests.
	 */
	private static final Set<String> specialNames = new HashSet<String>(Arrays.asList(SPECIALS));

	/**
	 * Method name to registered functions; invoke runs the last one in each list.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	private Map<String, List<ModuleFunction>> specials = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Component name to the class instantiated for each client; a later registration replaces an
	 * earlier one.
	 */
	private Map<String, String> componentClasses = new HashMap<String, String>();
	/**
	 * Component name to method name to function; putting the same method twice replaces the first.
	 */
	private Map<String, Map<String, ModuleFunction>> componentFunctions = new HashMap<String, Map<String, ModuleFunction>>();
	/**
	 * Client id, or -1 for a null client, to component name to instance. Guarded by its own
	 * monitor, not this object's.
	 */
	private Map<Integer, Map<String, Object>> componentInstances = new HashMap<Integer, Map<String, Object>>();

	public boolean isSpecial(String name)
	{
		return specialNames.contains(name);
	}

	/**
	 * Duplicates are allowed: a second registration under one name is appended and becomes the one
	 * invoke runs.
	 */
	public synchronized void add(String name, ModuleFunction function)
	{
		List<ModuleFunction> list = functions.get(name);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functions.put(name, list);
		}
		list.add(function);
	}

	public synchronized void addSpecial(String name, ModuleFunction function)
	{
		List<ModuleFunction> list = specials.get(name);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			specials.put(name, list);
		}
		list.add(function);
	}

	public synchronized void addComponentClass(String componentName, String className)
	{
		componentClasses.put(componentName, className);
	}

	public synchronized void addComponentFunction(String componentName, String name, ModuleFunction function)
	{
		Map<String, ModuleFunction> map = componentFunctions.get(componentName);
		if (map == null)
		{
			map = new HashMap<String, ModuleFunction>();
			componentFunctions.put(componentName, map);
		}
		map.put(name, function);
	}

	private synchronized List<ModuleFunction> getFunctions(String name)
	{
		List<ModuleFunction> list = functions.get(name);
		// Returns a copy so callers iterate outside the lock; null means the name was never
		// registered.
		return list == null ? null : new ArrayList<ModuleFunction>(list);
	}

	private synchronized List<ModuleFunction> getSpecials(String name)
	{
		List<ModuleFunction> list = specials.get(name);
		// An empty list instead of null lets every event loop run without a check.
		return list == null ? new ArrayList<ModuleFunction>() : new ArrayList<ModuleFunction>(list);
	}

	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		List<ModuleFunction> list = getFunctions(name);
		if (list == null || list.size() == 0)
			return false;
		// The last registered function wins, and only it runs.
		list.get(list.size() - 1).invoke(client, function, params);
		return true;
	}

	public boolean invokePrevious(String name, Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		List<ModuleFunction> list = getFunctions(name);
		if (list == null)
			return false;
		// The search runs from the end and stops before index 0, so the first module has no
		// previous. With [A, B, C], module C runs B, while module A or an unknown module returns
		// false. The target is compared by identity.
		for (int i = list.size() - 1; i > 0; i--)
		{
			if (list.get(i).target == module)
			{
				list.get(i - 1).invoke(client, function, params);
				return true;
			}
		}
		return false;
	}

	private Object getComponentInstance(IClient client, String componentName)
	{
		String className;
		// This lock is released before the componentInstances lock is taken.
		synchronized (this)
		{
			className = componentClasses.get(componentName);
		}
		if (className == null)
			return null;
		// All calls with a null client share one set of instances under key -1.
		Integer clientKey = Integer.valueOf(client == null ? -1 : client.getClientId());
		synchronized (componentInstances)
		{
			Map<String, Object> instances = componentInstances.get(clientKey);
			if (instances == null)
			{
				instances = new HashMap<String, Object>();
				componentInstances.put(clientKey, instances);
			}
			Object instance = instances.get(componentName);
			if (instance == null)
			{
				try
				{
					// Needs a public no-argument constructor. On failure the error is logged, null
					// is returned and nothing is cached, so the next call tries to create the
					// instance again.
					instance = Class.forName(className).newInstance();
					instances.put(componentName, instance);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleFunctions.class).error("ModuleFunctions.getComponentInstance[" + componentName + "]: " + e.toString());
				}
			}
			return instance;
		}
	}

	/**
	 * Runs a call named "component.method" on the client's instance of that component.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// The last dot splits the name, so "a.b.run" gives component "a.b" and method "run". A
		// missing or leading dot returns false.
		int idx = name.lastIndexOf('.');
		if (idx <= 0)
			return false;
		String componentName = name.substring(0, idx);
		String methodName = name.substring(idx + 1);
		ModuleFunction moduleFunction = null;
		synchronized (this)
		{
			Map<String, ModuleFunction> map = componentFunctions.get(componentName);
			if (map != null)
				moduleFunction = map.get(methodName);
		}
		if (moduleFunction == null)
			return false;
		Object target = getComponentInstance(client, componentName);
		if (target == null)
			return false;
		// Runs the function on the client's component instance rather than on a module object.
		moduleFunction.invoke(client, function, params, target);
		return true;
	}

	public synchronized boolean isOnCall()
	{
		// Lets callers skip building an onCall dispatch when no handler exists.
		List<ModuleFunction> list = specials.get("onCall");
		return list != null && list.size() > 0;
	}

	public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		// Every onCall handler receives the method name along with the call.
		for (ModuleFunction moduleFunction : getSpecials("onCall"))
			moduleFunction.invoke(name, client, function, params);
	}

	/**
	 * This overloads Object.notifyAll by its argument list; it dispatches single-argument events
	 * and does not wake threads.
	 */
	private void notifyAll(String event, Object arg)
	{
		for (ModuleFunction moduleFunction : getSpecials(event))
			moduleFunction.invoke(arg);
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		notifyAll("onAppStart", appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		notifyAll("onAppStop", appInstance);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		// Every onConnect handler runs with the full call, not just the client.
		for (ModuleFunction moduleFunction : getSpecials("onConnect"))
			moduleFunction.invoke(client, function, params);
	}

	public void onConnectAccept(IClient client)
	{
		notifyAll("onConnectAccept", client);
	}

	public void onConnectReject(IClient client)
	{
		notifyAll("onConnectReject", client);
	}

	public void onDisconnect(IClient client)
	{
		// Handlers run first, and then the client's component instances are dropped, so a later
		// call with that client id creates new ones.
		notifyAll("onDisconnect", client);
		if (client != null)
		{
			synchronized (componentInstances)
			{
				componentInstances.remove(Integer.valueOf(client.getClientId()));
			}
		}
	}

	public void onStreamCreate(IMediaStream stream)
	{
		notifyAll("onStreamCreate", stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		notifyAll("onStreamDestroy", stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		notifyAll("onHTTPSessionCreate", httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		notifyAll("onHTTPSessionDestroy", httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		notifyAll("onHTTPCupertinoStreamingSessionCreate", httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		notifyAll("onHTTPCupertinoStreamingSessionDestroy", httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		notifyAll("onHTTPSmoothStreamingSessionCreate", httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		notifyAll("onHTTPSmoothStreamingSessionDestroy", httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		notifyAll("onHTTPSanJoseStreamingSessionCreate", httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		notifyAll("onHTTPSanJoseStreamingSessionDestroy", httpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		// Events with several arguments use a direct loop, since notifyAll passes only one.
		for (ModuleFunction moduleFunction : getSpecials("onHTTPCupertinoEncryptionKeyRequest"))
			moduleFunction.invoke(httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] content)
	{
		for (ModuleFunction moduleFunction : getSpecials("onHTTPCupertinoEncryptionKeyData"))
			moduleFunction.invoke(httpSession, req, resp, content);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] key)
	{
		for (ModuleFunction moduleFunction : getSpecials("onHTTPCupertinoEncryptionKeyCreateVOD"))
			moduleFunction.invoke(httpSession, key);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] key)
	{
		for (ModuleFunction moduleFunction : getSpecials("onHTTPCupertinoEncryptionKeyCreateLive"))
			moduleFunction.invoke(appInstance, streamName, key);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkNumber, int keyType)
	{
		// The chunk number and key type reach every handler unchanged.
		for (ModuleFunction moduleFunction : getSpecials("onHTTPCupertinoEncryptionKeyVODChunk"))
			moduleFunction.invoke(httpSession, index, encInfo, chunkNumber, keyType);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long chunkNumber, int keyType)
	{
		for (ModuleFunction moduleFunction : getSpecials("onHTTPCupertinoEncryptionKeyLiveChunk"))
			moduleFunction.invoke(packetizer, streamName, encInfo, chunkNumber, keyType);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] key)
	{
		for (ModuleFunction moduleFunction : getSpecials("onHTTPSanJoseEncryptionKeyCreateLive"))
			moduleFunction.invoke(appInstance, streamName, key);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		// Each handler receives the same key info object.
		for (ModuleFunction moduleFunction : getSpecials("onHTTPSmoothStreamingPlayReadyCreateLive"))
			moduleFunction.invoke(appInstance, streamName, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		for (ModuleFunction moduleFunction : getSpecials("onHTTPSmoothStreamingPlayReadyCreateVOD"))
			moduleFunction.invoke(httpSession, keyInfo);
	}
}
