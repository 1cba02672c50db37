/*
 * Registers the seven command handlers with a CommandInterfaceCommandHandler, each under a key
 * produced by a string lookup, and each as a new instance. If any registration throws, the error
 * is logged and the commands after it are not added. The handler can then be left with only some
 * of the commands.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory {
	
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		try
		{
			commandHandler.addCommand(Base64.valueOf("", 159 / 50),new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(Base64.valueOf("", 5 - 8),new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.valueOf("", 98 + 109),new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(FileChunk.copyValueOf(3 * 5, ""),new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(FileChunk.copyValueOf(5 * 51, ""),new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(FileChunk.copyValueOf(20 - -40, ""),new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(FileChunk.copyValueOf(63 * 37, ""),new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.valueOf("", 21 * 37) + e.toString());
		}
	}
}
