package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorderTest;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The chunks a DVR repeater's edge asks its origin for, as the origin's chunk streamer gathers them into
 * blocks. A request's URL (its type list and index range) is parsed under hidden separators, so the
 * streamer's gathering step is called directly.
 */
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void eachBlockCarriesTheTypeOfItsChunk() throws Exception
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(4000);
		chunk.setDuration(1000);
		chunk.setBytes(new byte[] {1, 2, 3});
		Map<String, Object> store = new HashMap<String, Object>();
		store.put("getDvrChunkByIndex", chunk);
		Map<String, Object> manager = new HashMap<String, Object>();
		manager.put("getStreamStore", LiveStreamDvrRecorderTest.stub(IDvrStreamStore.class, store));

		Method collect = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectChunksHolder", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collect.setAccessible(true);
		DvrRawChunksHolder sent = (DvrRawChunksHolder)collect.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), LiveStreamDvrRecorderTest.stub(IDvrStreamManager.class, manager), "live.0",
				new ArrayList<Integer>(Arrays.asList(8, 9)), 4, 4);

		// what the edge's store reads back from the response
		DvrRawChunksHolder received = new DvrRawChunksHolder();
		received.deserialize(sent.serialize());
		assertEquals(2, received.getNumberChunks());
		assertEquals(8, received.getBlockList().get(0).getType());
		assertEquals(9, received.getBlockList().get(1).getType());
		assertEquals(4, received.getBlockList().get(0).getIndex());
		assertEquals(4000, received.getBlockList().get(0).getChunk().getDvrStart());
	}
}
