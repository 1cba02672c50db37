/*
 * Holds a start index and an end index, both -1 by default, and checks whether an index lies
 * between them.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest entry indexes; a negative start means an empty range.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// An end before the start also counts as empty, so [5-3] contains nothing.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		// Both ends are included: [3-5] contains 3, 4 and 5, and the default range contains
		// nothing.
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}

	public String toString()
	{
		return "[" + startIndex + "-" + endIndex + "]";
	}
}
