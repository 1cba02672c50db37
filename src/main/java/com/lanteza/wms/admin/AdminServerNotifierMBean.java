/*
 * An empty MBean interface, so JMX shows no attributes or operations through it.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
