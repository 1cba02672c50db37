/*
 * Sends JMX notifications about connection license limits. sendConnectionLicenseLimit fills a
 * ConnectionLicenseLimit from a client's vhost, application, instance, IP and referrer and turns
 * it into text. It broadcasts that text through the lazily created shared notifier, whose
 * listeners NotificationBroadcasterSupport manages. getNotificationInfo advertises the
 * notification types to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
    public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
    public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT   = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
    public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT  = "com.lanteza.wms.connect.WarningVHostLimit";
    public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT    = "com.lanteza.wms.connect.ErrorVHostLimit";

    public static AdminServerNotifier instance = null;
    
    /**
     * Sequence numbers for sent notifications; the post-increment below gives the first
     * notification 0 and each later one one more.
     */
    private int sequence = 0;

    public AdminServerNotifier()
    {
        super();
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        // Four notification type strings, described together as one MBeanNotificationInfo entry.
        String[] types = new String[] 
		{
    		Base64.valueOf("", 61 * 45),
    		Base64.valueOf("", 14 - -41),
    		FileChunk.copyValueOf(1168 / 204, ""),
    		FileChunk.copyValueOf(127 - 69, "")
		};
        String name = Base64.valueOf("", 27 * 59);
        String description = "Streamhub License Limit Notifier";
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[] { info };
    }
    
    public static AdminServerNotifier getInstance()
    {
    	// Created on the first call; later calls return the same object unless the public field
    	// has been reassigned.
    	if (instance == null)
    		instance = new AdminServerNotifier();
    	return instance;
    }
    
    public static void sendConnectionLicenseLimit(IClient client, String notifyType)
    {
    	ConnectionLicenseLimit limitStatus = new ConnectionLicenseLimit();
    	limitStatus.setVhostName(client.getVHost().getName());
    	// When the client has no application instance, the instance and application names are both
    	// left null; the vhost is read without a null check.
    	limitStatus.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
    	limitStatus.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
    	limitStatus.setIpAddress(client.getIp());
    	limitStatus.setReferrer(client.getReferrer());
    	
    	String msg = limitStatus.toString();
    	AdminServerNotifier an = getInstance();
    	
        // The caller's notifyType becomes the notification type and the limit text its message;
        // the sequence is read and advanced on the shared instance.
        Notification notification = new Notification(notifyType, msg, an.sequence++);
    	an.sendNotification(notification);
    }  
}
