/*
 * Stand-in for the modified MINA 1.x DefaultIoFilterChainBuilder, which no registry serves: the
 * named filters a service config puts into the chain of each new session. Names need not be
 * unique (the project's names are hidden strings); get and remove take the first match.
 */
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.List;

public class DefaultIoFilterChainBuilder
{
	private final List<String> names = new ArrayList<String>();
	private final List<IoFilter> filters = new ArrayList<IoFilter>();

	public synchronized void addFirst(String name, IoFilter filter)
	{
		names.add(0, name);
		filters.add(0, filter);
	}

	public synchronized void addLast(String name, IoFilter filter)
	{
		names.add(name);
		filters.add(filter);
	}

	public synchronized IoFilter remove(String name)
	{
		int index = names.indexOf(name);
		if (index < 0)
			return null;
		names.remove(index);
		return filters.remove(index);
	}

	public synchronized boolean contains(String name)
	{
		return names.contains(name);
	}

	/**
	 * Adds this builder's filters, in order, to the end of chain.
	 */
	public synchronized void buildFilterChain(IoFilterChain chain)
	{
		for (int i = 0; i < names.size(); i++)
			chain.addLast(names.get(i), filters.get(i));
	}
}
