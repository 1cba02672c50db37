package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * The publishing API. The media it then adds goes to the stream's live receiver, whose licence
 * check stays locked here (no licence information), so the tests stop at the published stream.
 */
public class PublisherTest
{
	@Test
	public void publisherPublishesANamedStreamAndCloseRemovesIt()
	{
		VHost vhost = new VHost("publisher-test");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("inst");
		MediaStreamMap streams = appInstance.getStreams();

		Publisher publisher = Publisher.createInstance(appInstance);
		assertTrue(((ApplicationInstance)appInstance).getPublishers().contains(publisher));
		publisher.setStreamType("live");
		publisher.setFileExtension("flv");
		publisher.publish("cam1");

		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, streams.getStream("cam1"));
		assertTrue(stream.isOpen());
		assertFalse(stream.isPlay());
		assertEquals("flv", stream.getExt());

		publisher.close();
		assertNull(publisher.getStream());
		assertNull(streams.getStream("cam1"));
		assertEquals(0, streams.getCount());
		assertFalse(((ApplicationInstance)appInstance).getPublishers().contains(publisher));
	}

	// a publish without the append type does not append because an earlier publish did
	@Test
	public void appendDoesNotOutliveItsPublish()
	{
		IApplicationInstance appInstance = new Application("app", new VHost("publisher-test")).getAppInstance("inst");
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.publish("cam1", FileChunk.copyValueOf(15 * 51, ""));
		assertTrue(publisher.getStream().isAppend());
		publisher.publish("cam1", null);
		assertFalse(publisher.getStream().isAppend());
	}

	// a playlist item whose file has no media reader ends its play, so the stream goes on to the next item
	@Test
	public void itemWithoutMediaReaderEndsPlay()
	{
		IApplicationInstance appInstance = new Application("app", new VHost("publisher-test")).getAppInstance("inst");
		Publisher publisher = Publisher.createInstance(appInstance);
		PublishingProviderMediaReader provider = new PublishingProviderMediaReader(publisher, 0, "missing");
		assertFalse(provider.seek(0));
		assertFalse(provider.play(publisher));
	}
}
