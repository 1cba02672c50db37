/*
 * Stand-in for the modified MINA 1.x ThreadModel, which no registry serves. Only MANUAL exists:
 * a service adds no executor of its own, events run on the service's I/O thread unless the
 * config's filter chain holds an ExecutorFilter.
 */
package org.apache.mina.common;

/**
 * MINA's ThreadModel is an interface instead.
 */
public final class ThreadModel
{
	public static final ThreadModel MANUAL = new ThreadModel();

	private ThreadModel()
	{
	}
}
