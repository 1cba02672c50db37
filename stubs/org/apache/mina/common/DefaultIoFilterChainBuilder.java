/*
 * Stand-in for the modified MINA 1.x DefaultIoFilterChainBuilder, which no registry serves: the
 * named filters a service config puts into the chain of each new session.
 */
package org.apache.mina.common;

import java.util.ArrayList;
import java.util.List;

public class DefaultIoFilterChainBuilder
{
	private final List<String> names = new ArrayList<String>();
	private final List<IoFilter> filters = new ArrayList<IoFilter>();

	/**
	 * Duplicate names are kept here; MINA throws IllegalArgumentException for them.
	 */
	public synchronized void addLast(String name, IoFilter filter)
	{
		names.add(name);
		filters.add(filter);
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
