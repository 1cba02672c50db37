/*
 * Checks that a San Jose index built from a media list keeps the requested play window on every
 * rendition it lists. A stubbed vhost registers TwoRenditionListReader under the lst extension, so
 * the index can read a two-rendition list. init then gets the lst name, the list stream and a play
 * start and duration. The test expects one order item per rendition, each with those two values.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HTTPStreamerSanJoseIndexTest
{
	/** A playlist of two renditions. */
	public static class TwoRenditionListReader implements IMediaListReader
	{
		/**
		 * These lifecycle methods do nothing; the test only needs getMediaList.
		 */
		public void setProperties(WMSProperties props)
		{
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String extension, String basePath, String mediaName, IHTTPStreamerSession httpSession)
		{
		}

		public void open(String streamName, String options)
		{
		}

		public void close()
		{
		}

		/**
		 * Builds one segment with renditions at 500000 and 1000000 bits per second, named r500000
		 * and r1000000. The loop ends after two passes because the next step, 1500000, is past the
		 * bound.
		 */
		public MediaList getMediaList()
		{
			MediaListSegment segment = new MediaListSegment();
			for (int bitrate = 500000; bitrate <= 1000000; bitrate += 500000)
			{
				MediaListRendition rendition = new MediaListRendition();
				rendition.setType(9);
				rendition.setName("r" + bitrate);
				rendition.setBitrateTotal(bitrate);
				segment.addRendition(rendition);
			}
			MediaList mediaList = new MediaList();
			mediaList.addSegment(segment);
			return mediaList;
		}
	}

	@Test
	public void playlistRenditionsKeepTheRequestedPlayWindow()
	{
		MediaReaderList mediaReaders = new MediaReaderList();
		// Registers this reader's class name under the lst extension in the vhost's reader
		// definitions.
		mediaReaders.getMediaReaderDefs().put("lst", new MediaReaderItem("lst", TwoRenditionListReader.class.getName()));
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getMediaReaders", mediaReaders);
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getApplication", LiveStreamPacketizerCupertinoTest.stub(IApplication.class, new HashMap<String, Object>()));
		inst.put("getVHost", LiveStreamPacketizerCupertinoTest.stub(IVHost.class, vhost));
		inst.put("getMediaReaderContentType", 2);
		IApplicationInstance appInstance = (IApplicationInstance)LiveStreamPacketizerCupertinoTest.stub(IApplicationInstance.class, inst);
		// The streams map is added only after the instance stub exists, because MediaStreamMap
		// takes that instance.
		inst.put("getStreams", new MediaStreamMap(appInstance));
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("getAppInstance", appInstance);

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		// The last two arguments, 20000 and 30000, are the play start and duration that each item
		// must carry.
		index.init((IHTTPStreamerApplicationContext)LiveStreamPacketizerCupertinoTest.stub(IHTTPStreamerApplicationContext.class, ctx), null, "", "lst", "list", 20000, 30000);

		// Two items, one for each rendition the reader returned.
		assertEquals(2, index.order.size());
		for (HTTPStreamerSanJoseIndexItem item : index.order)
		{
			assertEquals(20000, item.getPlayStart());
			assertEquals(30000, item.getPlayDuration());
		}
	}
}
