package com.lanteza.wms.module;

import static com.lanteza.wms.request.RequestProcessDataTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessDataTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.PlaylistPlayerTest;

import java.util.List;

import org.junit.Test;

public class ModuleCoreTest
{
	private final RequestProcessDataTest.Setup setup = new RequestProcessDataTest.Setup();

	// a client asks the lengths of a list of streams: each name in the list is looked up, one length each
	// (the default media type's name is hidden, so the reader is registered under the empty name)
	@Test
	public void streamLengthsOfAListAreTheLengthsOfItsStreams() throws Exception
	{
		setup.vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", PlaylistPlayerTest.ClipReader.class.getName()));
		Client client = setup.newClient();
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "song");
		names.put("1", "other");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(4.0);
		params.add(new AMFDataItem());
		params.add(names);

		ModuleCore.getStreamLength(client, null, params);

		client.setHandshake(RTMPRequestAdapter.HANDSHAKE_DONE);
		Client peer = setup.newClient();
		peer.setReceiveChunkSize(client.getSendChunkSize());
		List<RequestFunction> back = read(peer, RTMPRequestAdapter.getOutput(client));
		assertEquals(1, back.size());
		AMFDataArray lengths = (AMFDataArray) back.get(0).getMessage().get(3);
		assertEquals(2, lengths.size());
		assertEquals(0.02, ((AMFDataItem) lengths.get(0)).doubleValue(), 0.0);
		assertEquals(0.02, ((AMFDataItem) lengths.get(1)).doubleValue(), 0.0);
	}

	// a stream published with the append type, unpublished and published again without a type does not append
	// (the type names are hidden, so the empty type stands for append)
	@Test
	public void appendDoesNotOutliveItsPublish() throws Exception
	{
		Client client = setup.newClient();
		AMFDataList create = new AMFDataList();
		create.add("createStream");
		create.add(2.0);
		create.add(new AMFDataItem());
		ModuleCore.createStream(client, null, create);
		int streamId = client.getLastStreamId();
		RequestFunction function = new RequestFunction();
		function.setSrc(streamId);
		AMFDataList params = new AMFDataList();
		params.add("publish");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add("cam");
		params.add("");
		ModuleCore.publish(client, function, params);
		IMediaStream stream = client.getAppInstance().getStreams().getStream(client, streamId);
		assertTrue(stream.isAppend());

		params.set(3, new AMFDataItem(false));
		ModuleCore.publish(client, function, params);
		params.set(3, new AMFDataItem("cam"));
		params.remove(4);
		ModuleCore.publish(client, function, params);
		assertFalse(stream.isAppend());
	}
}
