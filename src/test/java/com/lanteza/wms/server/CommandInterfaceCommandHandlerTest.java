/*
 * Registers stub commands under one action name at chosen indexes, then checks which command
 * getCommand picks as their answers change.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/*
 * The command interface's dispatch: of the commands under an action name, the first (in the order given by
 * their index) that takes the request answers it.
 */
public class CommandInterfaceCommandHandlerTest
{
	static class Command implements ICommandInterfaceCommand
	{
		/**
		 * Whether canHandle accepts the request; the test changes it to alter the lookup.
		 */
		boolean takes = true;

		Command(boolean takes)
		{
			this.takes = takes;
		}

		public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
		{
		}

		public boolean canHandle(CommandInterfaceRequestMessage request)
		{
			return this.takes;
		}
	}

	@Test
	public void firstCommandThatTakesTheRequestAnswers()
	{
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();
		Command last = new Command(true);
		Command first = new Command(true);
		Command refusing = new Command(false);
		handler.addCommand("status", last);
		// Inserting at index 0 twice leaves the order as refusing, first, last, and then the entry
		// given by class name.
		handler.addCommand("status", first, 0);
		handler.addCommand("status", refusing, 0);
		// A class name that does not exist does not stop the lookup from finding the other
		// commands.
		handler.addCommand("status", "com.lanteza.wms.commandinterface.NoSuchCommand");

		assertSame(first, handler.getCommand("status", request));
		first.takes = false;
		// Once first also refuses, the lookup falls through to last.
		assertSame(last, handler.getCommand("status", request));
		assertNull(handler.getCommand("stop", request));
	}
}
