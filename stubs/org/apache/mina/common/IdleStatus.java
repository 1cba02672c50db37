/*
 * Stand-in for the modified MINA 1.x IdleStatus, which no registry serves: the session idleness
 * the project uses, no reads and no writes.
 */
package org.apache.mina.common;

public final class IdleStatus
{
	/**
	 * MINA also defines READER_IDLE and WRITER_IDLE; this stub does not.
	 */
	public static final IdleStatus BOTH_IDLE = new IdleStatus();

	private IdleStatus()
	{
	}
}
