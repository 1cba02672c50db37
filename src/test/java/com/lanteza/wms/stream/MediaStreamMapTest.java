/*
 * Builds a VHost whose only stream type, "live", pairs MediaStreamLive with MediaStreamLivePlay,
 * and takes the MediaStreamMap of one application instance. The tests create streams by index and
 * type, either through getStreamClientless or from a client's stream type. Once setName is called
 * they find the streams by name, and they remove them by index. They also check how name groups
 * merge the stream names of groups that share a name.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class MediaStreamMapTest
{
	private VHost vhost = null;
	private MediaStreamMap streams = null;

	@Before
	public void setUp()
	{
		vhost = new VHost("streams-map-test");
		// Registering the type under this name is what lets getStreamClientless(index, "live")
		// pick these two classes; a type that is not registered gives a MediaStreamDisconnected.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		streams = new Application("app", vhost).getAppInstance("inst").getStreams();
	}

	@Test
	public void streamIsCreatedFromItsTypeFoundByNameAndRemoved()
	{
		int index = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(index, "live");
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
		// A second lookup with the same index returns the same object rather than building a new
		// one.
		assertSame(stream, streams.getStreamClientless(index, "live"));

		// Setting the name on the stream is enough for the map to find it by that name and to list
		// it among the publish names.
		stream.setName("cam1");
		assertSame(stream, streams.getStream("cam1"));
		assertTrue(streams.getPublishStreamNames().contains("cam1"));
		assertTrue(streams.getStreams().contains(stream));

		streams.removeStream(index);
		assertNull(streams.getStream("cam1"));
		assertFalse(streams.getStreams().contains(stream));
		assertEquals(0, streams.getCount());
	}

	// looking up a stream that exists does not tell the listeners it was created again
	@Test
	public void lookingUpAnExistingStreamNotifiesNoCreate()
	{
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});
		int index = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(index, "live");
		assertSame(stream, streams.getStreamClientless(index, "live"));
		assertEquals(Arrays.asList(stream), created);
	}

	@Test
	public void clientStreamTakesTheDvrRecordersOfTheApplicationInstance()
	{
		streams.getAppInstance().setDvrRecorderList("dvr");
		Client client = new Client(vhost, 7);
		client.setStreamType("live");
		// The list set on the application instance before the stream existed is what the new
		// client stream reports.
		assertEquals("dvr", streams.getStream(client, 1, true).getDvrRecorderList());
	}

	@Test
	public void unknownStreamTypeGivesDisconnectedStream()
	{
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "nosuchtype");
		assertTrue(stream instanceof MediaStreamDisconnected);
		// The fallback stream still reports the type that was asked for.
		assertEquals("nosuchtype", stream.getStreamType());
	}

	@Test
	public void removingAStreamKeepsTheNameAnotherStreamNowHolds()
	{
		int firstIndex = streams.getNextStreamIndex();
		IMediaStream first = streams.getStreamClientless(firstIndex, "live");
		first.setName("cam1");
		IMediaStream second = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		second.setName("cam1");

		// Both streams hold "cam1"; removing the first must not drop the name while the second
		// still has it.
		streams.removeStream(firstIndex);
		assertSame(second, streams.getStream("cam1"));
	}

	private static MediaStreamMapGroup group(String name, String... streamNames)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName(name);
		for (String streamName : streamNames)
			group.add(streamName);
		return group;
	}

	@Test
	public void nameGroupsJoinTheNamesOfAStreamsGroups()
	{
		MediaStreamMapGroup first = group("g1", "a", "b");
		streams.addNameGroup(first);
		streams.addNameGroup(group("g2", "b", "c"));
		assertTrue(first.getId() > 0);
		// "b" is in both groups, so its names are the union of g1 and g2; "a" is only in g1, so it
		// gets g1's names alone.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), streams.getNameGroupStreamNames("b"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), streams.getNameGroupStreamNames("a"));

		// a group of the same name and names takes the old one's place
		MediaStreamMapGroup again = group("g1", "a", "b");
		assertSame(again, streams.addNameGroup(again));
		// Replacing g1 keeps the count at 2 instead of adding a third group.
		assertEquals(2, streams.getNameGroups().size());
		assertSame(again, streams.getNameGroupByGroupName("g1"));

		streams.removeNameGroup((int)again.getId());
		// Once g1 is gone, "a" belongs to no group and gives null, while "b" keeps only g2's
		// names.
		assertNull(streams.getNameGroupStreamNames("a"));
		assertEquals(new HashSet<String>(Arrays.asList("b", "c")), streams.getNameGroupStreamNames("b"));
	}
}
