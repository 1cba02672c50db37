/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
