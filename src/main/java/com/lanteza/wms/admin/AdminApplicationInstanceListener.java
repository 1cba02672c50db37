/*
 * Mirrors the instances of a single application into the admin layer. When an instance is created,
 * it can register the instance, its properties, its connection and I/O counters and its media
 * caster stream manager as components in the Commons Modeler registry. It then builds one client,
 * media stream, shared object, module and media caster listener and attaches each to the instance.
 * The listeners are kept in maps keyed by the instance, so that destroy can find and detach the
 * objects create attached. Whether registry work happens at all is decided once, in the
 * constructor, from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves a single application: AdminApplicationListener builds one per created
 * application and passes in its own agent and vhost.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify {
	
    public static final String APPLICATIONINSTANCE_OBJECTNAME = "";

    public static final String APPLICATIONINSTANCE_FILTERNAME = "";

    /**
     * Context handed unchanged to every child listener built in onApplicationInstanceCreate; the
     * vhost and application names also supply the variable parts of every registry name.
     */
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    /**
     * Five maps, one per listener kind, each keyed by the application instance; they are read and
     * written only inside synchronized(this) blocks, so create and destroy on different threads do
     * not interleave their map updates.
     */
    private Map clientListeners = new HashMap();
    private Map mediaStreamListeners = new HashMap();
    private Map sharedObjectListeners = new HashMap();
    private Map moduleListeners = new HashMap();
    private Map mediaCasterListeners = new HashMap();
	/**
	 * Starts true and is only ever cleared by the constructor; it gates every register and
	 * unregister call, while listener attachment and removal happen regardless of its value.
	 */
	private boolean jmxRegistrationEnabled=true;

	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application) {
        this.agent = agent;
        this.vhost = vhost;
        this.application = application;
        
        // The key is compared in lower case against the server's admin interface object list; when
        // the list lacks it, registry work is skipped for this object's whole lifetime, since the
        // flag is never re-read.
        Server server = Server.getInstance();
        String jmxRegistrationEnabledKey = FileChunk.copyValueOf(37 * 11, "");
        if (!server.getAdminInterfaceObjectList().contains(jmxRegistrationEnabledKey.toLowerCase())) {
        	jmxRegistrationEnabled = false;
        }
	}

    /**
     * Builds the prefix shared by every registry name of one instance by joining fixed segments
     * from the helper calls with the vhost, application and instance names, in that order; each
     * caller appends a further per-component suffix. It is recomputed on every call rather than
     * cached.
     */
    private final String buildObjectName(IApplicationInstance applicationInstance) { 
        return Base64.valueOf("", 8 + 112) + vhost.getName() + "".intern() + Base64.valueOf("", 70 - 50) + application.getName() + FileChunk.copyValueOf(57 * 7, "") + applicationInstance.getName(); 
    }

    /**
     * Called when an instance starts. Registry work comes first, then listener attachment. Any
     * exception from either step is caught and logged, so a failure in an early registration
     * leaves the later components unregistered and no listeners attached.
     */
    public void onApplicationInstanceCreate(IApplicationInstance applicationInstance) {
        try {
        	if (jmxRegistrationEnabled) {
                // Each call registers one object under the prefix plus its own suffix, with the
                // object's runtime class name as the component type. The overall counter comes
                // from the no-argument getter, then indexed counters follow in the order 0, 1, 2,
                // 4, 3.
                Registry.getRegistry(null, null).registerComponent(applicationInstance, buildObjectName(applicationInstance) + Base64.valueOf("", 491 / 89), applicationInstance.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getProperties(), buildObjectName(applicationInstance) + Base64.valueOf("", 60 - -7), applicationInstance.getProperties().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(), buildObjectName(applicationInstance) + Base64.valueOf("", 549 / 174), applicationInstance.getConnectionCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(0), buildObjectName(applicationInstance) + Base64.valueOf("", 259 / 71), applicationInstance.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(1), buildObjectName(applicationInstance) + Base64.valueOf("", 63 * 7), applicationInstance.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(2), buildObjectName(applicationInstance) + FileChunk.copyValueOf(8 - -32, ""), applicationInstance.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(4), buildObjectName(applicationInstance) + Base64.valueOf("", 45 * 3), applicationInstance.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(3), buildObjectName(applicationInstance) + Base64.valueOf("", 43 * 47), applicationInstance.getConnectionCounter(3).getClass().getName());
                // Same pattern for the I/O performance counters: the overall counter, then indexes
                // 0, 1, 2, 4, 3.
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(), buildObjectName(applicationInstance) + Base64.valueOf("", 49 * 23), applicationInstance.getIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(0), buildObjectName(applicationInstance) + Base64.valueOf("", 23 * 43), applicationInstance.getIOPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(1), buildObjectName(applicationInstance) + FileChunk.copyValueOf(218 / 34, ""), applicationInstance.getIOPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(2), buildObjectName(applicationInstance) + FileChunk.copyValueOf(17 * 49, ""), applicationInstance.getIOPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(4), buildObjectName(applicationInstance) + FileChunk.copyValueOf(9 + 66, ""), applicationInstance.getIOPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(3), buildObjectName(applicationInstance) + FileChunk.copyValueOf(-2 - 25, ""), applicationInstance.getIOPerformanceCounter(3).getClass().getName());
                // Reached only if every earlier registration succeeded; getMediaCasterStreams()
                // must return non-null here, or the exception also skips the listener setup below.
                Registry.getRegistry(null, null).registerComponent(applicationInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(applicationInstance) + Base64.valueOf("", -53 - 2), applicationInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
        	}
            // Creation, map insertion and attachment share one lock with destroy's map removal, so
            // destroy sees the maps either before or after this block as a whole, unless a step
            // inside it throws.
            synchronized(this) {
                AdminClientListener clientListener = new AdminClientListener(agent, vhost,application, applicationInstance);
                clientListeners.put(applicationInstance, clientListener);
                applicationInstance.addClientListener(clientListener);
                AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, applicationInstance);
                mediaStreamListeners.put(applicationInstance, mediaStreamListener);
                applicationInstance.addMediaStreamListener(mediaStreamListener);
                AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, applicationInstance);
                sharedObjectListeners.put(applicationInstance, sharedObjectListener);
                // The same shared object listener is added twice, once with false and once with
                // true; destroy removes it with both flags as well.
                applicationInstance.addSharedObjectListener(sharedObjectListener, false);
                applicationInstance.addSharedObjectListener(sharedObjectListener, true);
                AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, applicationInstance);
                moduleListeners.put(applicationInstance, moduleListener);
                applicationInstance.addModuleListener(moduleListener);
                AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, applicationInstance);
                mediaCasterListeners.put(applicationInstance, mediaCasterListener);
                applicationInstance.addMediaCasterListener(mediaCasterListener);
            }
        } catch (Exception e) {
            // The log line is a fixed prefix followed by the exception's toString; the stack trace
            // is not passed to the logger.
            WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.copyValueOf(17 - 29, "") + e.toString());
        }
    }

    /**
     * Called when an instance stops; undoes create by first unregistering components by name, then
     * detaching the stored listeners.
     */
    public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance) {
        try {
        	if (jmxRegistrationEnabled) {
                // Each name is rebuilt from the prefix plus a per-component suffix; an exception
                // from any call jumps to the catch below and skips the listener removal that
                // follows.
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.valueOf("", 96 + 102));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.valueOf("", -2 - -32));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.valueOf("", 7 * 11));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(458 / 110, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.valueOf("", 99 / 32));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(-44 - 16, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(45 * 11, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.valueOf("", 234 / 51));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(37 * 39, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(242 / 36, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(517 / 135, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(5 - -47, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(17 * 57, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.valueOf("", 42 + 113));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + FileChunk.copyValueOf(129 / 31, ""));
        	}
            // Declared outside the lock so the removed listeners can be detached after the monitor
            // is released; the instance's remove methods are never called while this object's
            // monitor is held.
            AdminClientListener clientListener = null;
            AdminMediaStreamListener mediaStreamListener = null;
            AdminSharedObjectListener sharedObjectListener = null;
            AdminModuleListener moduleListener = null;
            AdminMediaCasterListener mediaCasterListener = null;
            synchronized(this) {
                // remove returns null for an instance create never stored, for example one whose
                // create threw before reaching the put; the null checks below then turn that
                // removal into a no-op.
                clientListener = (AdminClientListener) clientListeners.remove(applicationInstance);
                mediaStreamListener = (AdminMediaStreamListener) mediaStreamListeners.remove(applicationInstance);
                sharedObjectListener = (AdminSharedObjectListener) sharedObjectListeners.remove(applicationInstance);
                moduleListener = (AdminModuleListener) moduleListeners.remove(applicationInstance);
                mediaCasterListener = (AdminMediaCasterListener) mediaCasterListeners.remove(applicationInstance);
            }
            if (clientListener != null) applicationInstance.removeClientListener(clientListener);
            if (mediaStreamListener != null) applicationInstance.removeMediaStreamListener(mediaStreamListener);
            if (moduleListener != null) applicationInstance.removeModuleListener(moduleListener);
            if (mediaCasterListener != null) applicationInstance.removeMediaCasterListener(mediaCasterListener);
            // Both flag variants are removed, matching the two adds made in create.
            if (sharedObjectListener != null) {
                applicationInstance.removeSharedObjectListener(sharedObjectListener, false);
                applicationInstance.removeSharedObjectListener(sharedObjectListener, true);
            }
        } catch (Exception e) {
        	// Same format as the create-side log: fixed prefix plus the exception's toString.
        	WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.copyValueOf(112 + 20, "").intern() + e.toString());
        }
    }
}
