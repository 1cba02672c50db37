/*
 * Declares an empty public class that holds no state and defines no behaviour.
 */
package com.lanteza.wms.plugin.test.serverlistener;

public class ServerListenerWebMDemoPublisher
{
}
