/*
 * A pool's factory for T: one method creates an instance and the other disposes of one.
 */
package com.lanteza.util;

public interface IGenericPoolFactory<T>
{
	public T createInstance();

	public void destroyInstance(T instance);
}
