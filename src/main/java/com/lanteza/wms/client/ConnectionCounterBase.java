/*
 * Empty abstract base that ConnectionCounter extends; it adds no state or behavior.
 */
package com.lanteza.wms.client;

public abstract class ConnectionCounterBase
{
}
