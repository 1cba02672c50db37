/*
 * Stand-in for the modified MINA 1.x IdleStatus, which no registry serves: the three kinds of
 * session idleness.
 */
package org.apache.mina.common;

public final class IdleStatus
{
	public static final IdleStatus READER_IDLE = new IdleStatus("reader idle", 0);
	public static final IdleStatus WRITER_IDLE = new IdleStatus("writer idle", 1);
	public static final IdleStatus BOTH_IDLE = new IdleStatus("both idle", 2);

	private final String name;
	private final int index;

	private IdleStatus(String name, int index)
	{
		this.name = name;
		this.index = index;
	}

	/**
	 * 0, 1 or 2: a slot for per-status arrays.
	 */
	public int index()
	{
		return index;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
