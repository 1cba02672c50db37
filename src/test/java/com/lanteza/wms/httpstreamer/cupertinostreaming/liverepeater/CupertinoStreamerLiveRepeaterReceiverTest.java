/*
 * Publishes 22 s of synthetic stream into an origin packetizer and collects its whole event list.
 * Every event is then replayed through a repeater receiver on a separately stubbed edge
 * application, and the edge's first two chunks and its playlist are compared with the origin's.
 * The test never builds the edge packetizer itself: it is found afterwards in the edge's stream
 * map, which knows the packetizer class from the definition registered under the same name on the
 * edge vhost. Each event is fed in two halves to exercise reassembly across reads.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A repeater edge rebuilds the origin's live chunks from the origin packetizer's event log: each event goes over
 * the wire serialized, and the edge's receiver replays it into the edge packetizer the stream map makes for it.
 */
public class CupertinoStreamerLiveRepeaterReceiverTest
{
	/**
	 * Both sides use this one name, in the definitions, in the stream stub's answer and in the
	 * final lookup, so all of them must agree.
	 */
	private static final String PACKETIZER = "cupertinostreamingpacketizer";

	/**
	 * Joins a chunk's blocks in order, taking from each only its offset and length.
	 */
	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void edgeRebuildsTheOriginChunks()
	{
		// origin
		IApplicationInstance origin = LiveStreamPacketizerCupertinoTest.appInstance();
		LiveStreamPacketizerCupertino originPacketizer = new LiveStreamPacketizerCupertino();
		originPacketizer.init("myStream", PACKETIZER, origin, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		// At 22 s, media_1 and media_2 are complete, and the chunk begun at 20 s is still open.
		LiveStreamPacketizerCupertinoTest.publish(originPacketizer, LiveStreamPacketizerCupertinoTest.stream(origin, true), 22000, true);
		List<CupertinoRepeaterHolder> events = new ArrayList<CupertinoRepeaterHolder>();
		originPacketizer.getRepeaterItems(events, -1);
		assertTrue(events.size() > 100);

		// edge: an application instance whose vhost knows the packetizer by name
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		// Registering the definition under the name lets the edge find the packetizer class by
		// name.
		packetizers.getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		Map<String, Object> vhost = new HashMap<String, Object>();
		// Unlike the origin's vhost, this one answers no handler thread pool.
		vhost.put("getIdleWorkers", new IdleWorkersUtil());
		vhost.put("getLiveStreamPacketizerList", packetizers);
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "live");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getName", "_definst_");
		inst.put("getApplication", LiveStreamPacketizerCupertinoTest.stub(IApplication.class, app));
		inst.put("getVHost", LiveStreamPacketizerCupertinoTest.stub(IVHost.class, vhost));
		inst.put("getProperties", new WMSProperties());
		inst.put("getHTTPStreamerProperties", new WMSProperties());
		inst.put("getLiveStreamPacketizerProperties", new WMSProperties());
		inst.put("getModFunctions", new ModuleFunctions());
		IApplicationInstance edge = (IApplicationInstance)LiveStreamPacketizerCupertinoTest.stub(IApplicationInstance.class, inst);
		MediaStreamMap streams = new MediaStreamMap(edge);
		// The stream map needs the finished edge instance, so it is put into the answers after the
		// proxy is made; the proxy reads its map at call time.
		inst.put("getStreams", streams);
		Map<String, Object> s = new HashMap<String, Object>();
		s.put("getName", "myStream");
		s.put("getStreams", streams);
		// The stream answers with the packetizer name and shares its stream map with the edge
		// instance, so the packetizer made for it is the one looked up at the end.
		s.put("getLiveStreamPacketizer", PACKETIZER);
		IMediaStream stream = (IMediaStream)LiveStreamPacketizerCupertinoTest.stub(IMediaStream.class, s);

		CupertinoStreamerLiveRepeaterReceiver receiver = new CupertinoStreamerLiveRepeaterReceiver();
		receiver.init(stream);
		for (CupertinoRepeaterHolder event : events)
		{
			// each event arrives in two reads
			byte[] data = event.serialize();
			// For a 101-byte event, the first read carries 50 bytes and 51 remain.
			int half = data.length / 2;
			receiver.addVideoData(data, 0, half, data.length, event.getTimecode());
			// After the first half the receiver reports the rest as missing, which shows it holds
			// the partial event until it is complete.
			assertEquals(data.length - half, receiver.getVideoMissing(data.length));
			receiver.addVideoData(data, half, data.length - half, data.length, event.getTimecode());
		}

		LiveStreamPacketizerCupertino edgePacketizer = (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertNotNull(edgePacketizer);
		assertTrue(edgePacketizer.isRepeaterEdge());
		// Only chunks 1 and 2 are finished at 22 s.
		for (int i = 1; i <= 2; i++)
		{
			LiveStreamPacketizerCupertinoChunk originChunk = originPacketizer.getChunkByFilename("media_" + i + ".ts");
			LiveStreamPacketizerCupertinoChunk edgeChunk = edgePacketizer.getChunkByFilename("media_" + i + ".ts");
			assertNotNull(edgeChunk);
			assertEquals(originChunk.getStartTimecode(), edgeChunk.getStartTimecode());
			assertEquals(originChunk.getDuration(), edgeChunk.getDuration());
			assertEquals(originChunk.getVideoKeyCount(), edgeChunk.getVideoKeyCount());
			// The transport stream bytes must be identical, not just the chunk's metadata.
			assertArrayEquals(bytes(originChunk), bytes(edgeChunk));
			assertEquals(originChunk.getCodecInfoVideo().getVideoWidth(), edgeChunk.getCodecInfoVideo().getVideoWidth());
		}
		// Identical playlists show the edge ends with the same chunk list and numbering as the
		// origin.
		assertEquals(originPacketizer.getPlaylistStr(), edgePacketizer.getPlaylistStr());
	}
}
