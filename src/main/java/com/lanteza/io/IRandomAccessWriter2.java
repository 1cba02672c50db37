/*
 * Declares no methods, so implementing it asks nothing of a class.
 */
package com.lanteza.io;

public interface IRandomAccessWriter2
{
}
