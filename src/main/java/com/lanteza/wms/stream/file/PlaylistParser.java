/*
 * An interface that declares no methods, so any class can implement it without adding code.
 */
package com.lanteza.wms.stream.file;

public interface PlaylistParser
{
}
