/*
 * Stand-in for the modified MINA 1.x RuntimeIOException, which no registry serves: an I/O failure
 * reported without a checked exception (a failed connect, for one).
 */
package org.apache.mina.common;

public class RuntimeIOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only one constructor; MINA has four.
	 */
	public RuntimeIOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
