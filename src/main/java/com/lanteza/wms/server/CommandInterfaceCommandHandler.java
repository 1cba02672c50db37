/*
 * Keeps a registry from command names to ordered lists of command objects, with every read and
 * write of the map done under one lock. Commands are added as instances or as class names, which
 * are created through a no-argument constructor, either at a position or at the end of the list.
 * getCommand returns the first command in a name's list whose canHandle accepts the request, so
 * list order decides which one wins when several could handle it. The read methods hand out copies
 * that callers can iterate without holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler 
{
	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	public void addCommand(String name, String commandClass)
	{
		addCommand(name, commandClass, -1);
	}
	
	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		addCommand(name, command, -1);
	}
	
	public void addCommand(String name, String commandClass, int index)
	{
		// Any failure to load or create the class is logged and nothing is registered.
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class<?> classType = Class.forName(commandClass);
			if (classType == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.copyValueOf(11 + 44, "")+commandClass);
			}
			else
			{
				command = (ICommandInterfaceCommand)classType.newInstance();
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.valueOf("",15 * 35)+commandClass);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.valueOf("",7 * 37)+e.toString());
		}
		
		if (command != null)
			addCommand(name, command, index);
		
	}
	
	public void addCommand(String name, ICommandInterfaceCommand command, int index)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name, commands);
			}
			
			// An index of -1 or past the end appends: with two entries, index 5 adds at position 2
			// and index 0 puts the command first. The same command can be added more than once.
			if (index < 0 || index >= commands.size())
				commands.add(command);
			else
				commands.add(index, command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(lock)
		{
			// A copy is returned so later registrations do not change what the caller holds.
			names.addAll(commandsByName.keySet());
		}
		return names;
	}
	
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandsLkUp = commandsByName.get(name);
			if (commandsLkUp != null)
				commands.addAll(commandsLkUp);
		}
	
		return commands;
	}
	
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage rm)
	{
		ICommandInterfaceCommand command = null;
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands != null)
			{
				boolean handled = false;
				for(ICommandInterfaceCommand commandItem : commands)
				{
					handled = false;
					try
					{
						// An exception from canHandle counts as not handled and the search moves
						// on; canHandle runs under the lock, so a slow check holds up
						// registrations and other lookups.
						handled = commandItem.canHandle(rm);
					}
					catch (Exception e)
					{
					}
					if (handled)
					{
						command = commandItem;
						break;
					}
				}
			}
		}

		return command;
	}

}
