/*
 * Parses a shared object message and applies its events in order to one SharedObject of the
 * client's application instance. Flag bit 2 of the header picks the persistent or the temporary
 * set, and access rights are computed once for the name. The loop carries the current object from
 * one event to the next, so a use followed by a change in the same message works. Afterwards the
 * updates of every client of the object are gathered. A parse failure is logged and ends
 * processing, and events applied before it stay applied.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.sharedobject.SharedObjectClient;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Handles a shared object message from a client (type 0x13, or 0x10 with a leading format byte): the
 * shared object's name, version and flags, then events of a type byte, a length and a body.
 */
public class RequestProcessSO
{
	public static final int EVENT_USE = 1;
	public static final int EVENT_RELEASE = 2;
	public static final int EVENT_REQUEST_CHANGE = 3;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_REQUEST_REMOVE = 10;

	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		try
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance == null)
				return;

			byte[] data = function.getData();
			// Type 0x10 starts with one format byte, which is skipped.
			int offset = function.getType() == 0x10 ? 1 : 0;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));

			// readUTF reads a two-byte length followed by modified UTF-8.
			String name = in.readUTF();
			in.readInt(); // version
			int flags = in.readInt();
			// The fourth header int is read and ignored.
			in.readInt();
			boolean persistent = (flags & 2) != 0;

			ISharedObjects sharedObjects = appInstance.getSharedObjects(persistent);
			boolean[] access = SharedObject.getAccess(client, name);
			// May be null until a use event creates the object.
			SharedObject sharedObject = (SharedObject) sharedObjects.get(name);

			// Five bytes are one type byte plus a four-byte length; fewer remaining bytes end the
			// loop.
			while (in.available() >= 5)
			{
				int eventType = in.readUnsignedByte();
				int len = in.readInt();
				// A negative or overlong length stops the loop and drops the rest of the message
				// without an error.
				if (len < 0 || len > in.available())
					break;
				byte[] body = new byte[len];
				in.readFully(body);

				switch (eventType)
				{
					case EVENT_USE:
						if (!access[SharedObject.READACCESS])
						{
							// A denied use sends an error and leaves the current object as it was.
							SharedObject.writeError(client, name, persistent, "", true);
							break;
						}
						// getOrCreate lets the first use create the object.
						sharedObject = ((SharedObjects) sharedObjects).getOrCreate(name);
						sharedObject.addClient(client);
						break;

					case EVENT_RELEASE:
						if (sharedObject != null)
							sharedObject.removeClient(client);
						// After a release, change, remove and send events are ignored until
						// another use.
						sharedObject = null;
						break;

					case EVENT_REQUEST_CHANGE:
					{
						DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body));
						String slotName = bodyIn.readUTF();
						// The rest of the event body is the slot value, passed on unparsed.
						byte[] value = new byte[bodyIn.available()];
						bodyIn.readFully(value);
						// Changes from a client that is not a member are ignored without any
						// reply.
						if (sharedObject == null || !sharedObject.isClient(client))
							break;
						if (!access[SharedObject.WRITEACCESS])
							sharedObject.writeSetValueError(client, name, persistent, slotName, "");
						else
							sharedObject.setSlotValue(client, slotName, value);
						break;
					}

					case EVENT_REQUEST_REMOVE:
					{
						DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body));
						String slotName = bodyIn.readUTF();
						if (sharedObject == null || !sharedObject.isClient(client))
							break;
						if (!access[SharedObject.WRITEACCESS])
							sharedObject.writeDeleteError(client, name, persistent, slotName, "");
						else
							sharedObject.deleteSlot(client, slotName);
						break;
					}

					case EVENT_SEND_MESSAGE:
					{
						// the handler name is an AMF0 string (marker 2); the arguments follow as AMF
						if (sharedObject == null || body.length < 3 || body[0] != 2)
							break;
						// Sending needs membership and read access, not write access.
						if (!sharedObject.isClient(client) || !access[SharedObject.READACCESS])
							break;
						// Reading starts after the marker byte; readUTF then reads the two-byte
						// length and the name.
						DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body, 1, body.length - 1));
						String handlerName = bodyIn.readUTF();
						byte[] args = new byte[bodyIn.available()];
						bodyIn.readFully(args);
						sharedObject.sendInternal(client, handlerName, args);
						break;
					}

					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).debug("RequestProcessSO: event type not handled: " + eventType);
						break;
				}
			}

			// send the changes to every client of the shared object
			if (sharedObject != null)
			{
				for (SharedObjectClient soc : sharedObject.getClients())
					sharedObject.getClientUpdates(soc.getClient());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error("RequestProcessSO.execute: " + e.toString());
		}
	}
}
