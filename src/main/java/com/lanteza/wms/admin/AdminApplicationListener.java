/*
 * Tracks the applications of one vhost for the admin layer. When an application is created, it can
 * register the application, its properties and its connection and I/O counters in the Commons
 * Modeler registry. It then creates an AdminApplicationInstanceListener and attaches it to the
 * application, so that instance events are handled by that class. On destroy it unregisters the
 * application's components by name and detaches that listener. The registry switch is read once,
 * in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify {
    public static final String APPLICATION_OBJECTNAME = "";

    public static final String APPLICATION_FILTERNAME = "";

    /**
     * Shared with every instance listener this object creates; the vhost name is also the first
     * variable part of each registry name.
     */
    private AdminAgent agent = null;
    private IVHost vhost = null;
    /**
     * Maps each application to the instance listener attached to it; it is accessed only inside
     * synchronized(this) blocks.
     */
    private Map instanceListeners = new HashMap();
	/**
	 * Starts true and is only ever cleared by the constructor; it gates registry calls but not
	 * listener setup.
	 */
	private boolean jmxRegistrationEnabled = true;
	
    public AdminApplicationListener(AdminAgent agent, IVHost vhost) {
        this.agent = agent;
        this.vhost = vhost;
        
        // The key is compared in lower case against the server's admin interface object list; if
        // the list lacks it, this object skips registry work for its whole lifetime.
        Server server = Server.getInstance();
        String jmxRegistrationEnabledKey = Base64.valueOf("", 63 + 6);
        if (!server.getAdminInterfaceObjectList().contains(jmxRegistrationEnabledKey.toLowerCase())) {
        	jmxRegistrationEnabled = false;
        }
    }

    /**
     * Registry name prefix for one application: fixed segments around the vhost name and the
     * application name. AdminApplicationInstanceListener builds its own prefixes from the same two
     * names followed by the instance name.
     */
    private final String buildObjectName(IApplication application) { 
        return FileChunk.copyValueOf(979 / 190, "") + vhost.getName() + Base64.valueOf("", 328 / 109) + application.getName(); 
    }

    /**
     * Called when an application starts. Registration runs first. The first exception stops the
     * remaining registrations, skips the listener setup and is only logged.
     */
    public void onApplicationCreate(IApplication application) {
        try {
        	if (jmxRegistrationEnabled) {
                // Order: the application, its properties, the overall connection counter, indexed
                // counters 0, 1, 2, 4, 3, then the same pattern for the I/O counters. Each is
                // registered under the prefix plus its own suffix, with its runtime class name as
                // the type.
                Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application) + Base64.valueOf("", 665 / 154), application.getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) + FileChunk.copyValueOf(5 * 61, ""), application.getProperties().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + FileChunk.copyValueOf(-31 + 45, ""), application.getConnectionCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + Base64.valueOf("", 1059 / 158), application.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + Base64.valueOf("", 347 / 110), application.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + FileChunk.copyValueOf(13 * 55, ""), application.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + Base64.valueOf("", 1645 / 245), application.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + FileChunk.copyValueOf(74 + 15, ""), application.getConnectionCounter(3).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + Base64.valueOf("", 63 * 43), application.getIoPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + FileChunk.copyValueOf(115 + 34, ""), application.getIoPerformanceCounter(0).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + FileChunk.copyValueOf(47 * 39, ""), application.getIoPerformanceCounter(1).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + Base64.valueOf("", 57 - -10), application.getIoPerformanceCounter(2).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + FileChunk.copyValueOf(125 + 97, ""), application.getIoPerformanceCounter(4).getClass().getName());
                Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + FileChunk.copyValueOf(991 / 195, ""), application.getIoPerformanceCounter(3).getClass().getName());
        	}
            // The new instance listener reads the registry switch again in its own constructor,
            // independently of this object's flag.
            synchronized(this) {
                AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, application);
                instanceListeners.put(application, instanceListener);
                application.addApplicationInstanceListener(instanceListener);
            }
        } catch (Exception e) {
            // The log line is a fixed prefix plus the exception's toString, with no stack trace.
            WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.copyValueOf(51 - -58, "") + e.toString());
        }
    }

    /**
     * Called when an application stops; it unregisters components by name and then detaches the
     * stored instance listener.
     */
    public void onApplicationDestroy(IApplication application) {
        try {
        	if (jmxRegistrationEnabled) {
                // An exception from any of these calls skips the map removal and detach below.
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(106 + 110, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.valueOf("", 9 + 41));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.valueOf("", 695 / 178));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.valueOf("", -47 - -5));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(100 + 6, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(35 + 27, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(34 - 33, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.valueOf("", 3 * 37));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.valueOf("", -2 - 46));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.valueOf("", 456 / 81));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(-12 - -8, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(79 + 87, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(5 - 35, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + FileChunk.copyValueOf(-55 - 15, ""));
        	}
            AdminApplicationInstanceListener instanceListener = null;
            synchronized(this) {
                // remove returns null when create never stored a listener for this application,
                // and the check below then skips the detach.
                instanceListener = (AdminApplicationInstanceListener) instanceListeners.remove(application);
            }
            // The detach runs after the monitor is released, so the application's method is never
            // called while this object is locked.
            if (instanceListener != null) application.removeApplicationInstanceListener(instanceListener);
        } catch (Exception e) {
            // Same format as the create-side log: fixed prefix plus the exception's toString.
            WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.copyValueOf(58 - -10, "").intern() + e.toString());
        }
    }
}
