package com.lanteza.wms.sharedobject;

import static com.lanteza.wms.request.RequestProcessDataTest.deliver;
import static com.lanteza.wms.request.RequestProcessDataTest.message;
import static com.lanteza.wms.request.RequestProcessDataTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessDataTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SharedObjectTest
{
	private final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();

	// a shared object message of a client (type 0x13): name, version, flags, reserved, then events
	private static void send(Client client, String name, byte[]... events) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] event : events)
			out.write(event);
		deliver(client, message(0, 3, 0, 0x13, 0, bytes.toByteArray(), 128));
	}

	private static byte[] event(int type, String slotName, AMFData value) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream bodyOut = new DataOutputStream(body);
		if (type == 6)
			bodyOut.write(2);
		if (slotName != null)
			bodyOut.writeUTF(slotName);
		if (value != null)
		{
			AMFDataList list = new AMFDataList();
			list.add(value);
			bodyOut.write(list.serialize());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(type);
		out.writeInt(body.size());
		out.write(body.toByteArray());
		return bytes.toByteArray();
	}

	// the shared object events sent to a client, read back from its output as a peer reads them: the
	// type, then the slot or handler name and the value
	private List<String> updates(Client client) throws IOException
	{
		client.setHandshake(RTMPRequestAdapter.HANDSHAKE_DONE);
		Client peer = setup.newClient();
		peer.setReceiveChunkSize(client.getSendChunkSize());
		List<String> events = new ArrayList<String>();
		byte[] output = RTMPRequestAdapter.getOutput(client);
		if (output.length == 0)
			return events;
		for (RequestFunction function : read(peer, output))
		{
			assertEquals(0x13, function.getType());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(function.getData()));
			in.readUTF();
			in.skipBytes(12);
			while (in.available() > 0)
			{
				int type = in.readUnsignedByte();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				String text = String.valueOf(type);
				if (type == 4 || type == 5 || type == 6 || type == 9)
				{
					DataInputStream bodyIn = new DataInputStream(new ByteArrayInputStream(body, type == 6 ? 1 : 0, body.length));
					text += " " + bodyIn.readUTF();
					byte[] rest = new byte[bodyIn.available()];
					bodyIn.readFully(rest);
					AMFDataList values = new AMFDataList(rest);
					for (int i = 0; i < values.size(); i++)
						text += (i == 0 ? "=" : ",") + values.get(i).getValue();
				}
				events.add(text);
			}
		}
		return events;
	}

	// the job: two clients use a shared object; a value one sets is confirmed to it and sent to the other
	@Test
	public void setValueIsConfirmedToTheSetterAndSentToTheOtherClient() throws IOException
	{
		Client a = setup.newClient();
		Client b = setup.newClient();
		send(a, "room", event(1, null, null));
		send(b, "room", event(1, null, null));
		assertEquals(Arrays.asList("11", "8"), updates(a));
		assertEquals(Arrays.asList("11", "8"), updates(b));

		send(a, "room", event(3, "x", new AMFDataItem("hi")));

		assertEquals(Arrays.asList("5 x"), updates(a));
		assertEquals(Arrays.asList("4 x=hi"), updates(b));
		SharedObject sharedObject = (SharedObject) setup.appInstance.getSharedObjects(false).get("room");
		assertEquals("hi", sharedObject.getProperty("x").getValue());
	}

	// a client that comes later gets the values set before; a removed value is sent as removed to every
	// client; a message sent on the shared object goes to every client with its arguments
	@Test
	public void lateUserRemoveAndSendMessage() throws IOException
	{
		Client a = setup.newClient();
		Client b = setup.newClient();
		send(a, "room", event(1, null, null), event(3, "x", new AMFDataItem(4.0)), event(3, "y", new AMFDataItem("v")));
		updates(a);
		send(b, "room", event(1, null, null));
		List<String> first = updates(b);
		assertEquals(Arrays.asList("11", "8"), first.subList(0, 2));
		assertTrue(first.containsAll(Arrays.asList("4 x=4.0", "4 y=v")));
		assertEquals(4, first.size());

		send(b, "room", event(10, "x", null));
		assertEquals(Arrays.asList("9 x"), updates(a));
		assertEquals(Arrays.asList("9 x"), updates(b));

		send(a, "room", event(6, "say", new AMFDataItem("yo")));
		assertEquals(Arrays.asList("6 say=yo"), updates(a));
		assertEquals(Arrays.asList("6 say=yo"), updates(b));
	}

	// a client without write access to the name gets its change undone and an error; the others see nothing
	@Test
	public void changeWithoutWriteAccessIsRefused() throws IOException
	{
		Client a = setup.newClient();
		Client b = setup.newClient();
		a.setSharedObjectWriteAccess("z");
		send(a, "room", event(1, null, null));
		send(b, "room", event(1, null, null));
		updates(a);
		updates(b);

		send(a, "room", event(3, "x", new AMFDataItem("hi")));

		List<String> refused = updates(a);
		assertEquals(Arrays.asList("9 x", "7"), refused);
		assertEquals(0, updates(b).size());
		assertNull(((SharedObject) setup.appInstance.getSharedObjects(false).get("room")).getProperty("x"));
	}

	// the shared object lives while it has clients: listeners hear of its creation, each connect and
	// disconnect and its end, after which the set no longer holds it
	@Test
	public void sharedObjectEndsWithItsLastClient() throws IOException
	{
		final List<String> heard = new ArrayList<String>();
		SharedObjects sharedObjects = (SharedObjects) setup.appInstance.getSharedObjects(false);
		sharedObjects.addSharedObjectListener(new ISharedObjectNotify()
		{
			public void onSharedObjectCreate(ISharedObject sharedObject)
			{
				heard.add("create");
			}

			public void onSharedObjectDestroy(ISharedObject sharedObject)
			{
				heard.add("destroy");
			}

			public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
			{
				heard.add("connect");
			}

			public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
			{
				heard.add("disconnect");
			}
		});
		Client a = setup.newClient();
		Client b = setup.newClient();
		send(a, "room", event(1, null, null));
		send(b, "room", event(1, null, null));
		send(a, "room", event(2, null, null));
		assertTrue(sharedObjects.get("room") != null);
		sharedObjects.removeClient(b);

		assertNull(sharedObjects.get("room"));
		assertEquals(Arrays.asList("create", "connect", "connect", "disconnect", "disconnect", "destroy"), heard);
	}

	// a shared object made with the storage constructor and no parent counts its references on its own lock
	@Test
	public void sharedObjectWithoutParentCountsReferences()
	{
		SharedObject sharedObject = new SharedObject("room", false, null);
		sharedObject.acquire();

		assertEquals(1, sharedObject.getRefCount());
	}
}
