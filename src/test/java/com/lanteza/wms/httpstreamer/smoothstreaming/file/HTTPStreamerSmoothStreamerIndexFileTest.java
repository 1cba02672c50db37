/*
 * Opens an on-demand file through a smooth streaming session's index and checks that the manifest
 * it builds carries the file's protection data. A stub reader, registered under the media reader
 * type "prf", supplies a movie container whose moov holds a system id and header bytes. The same
 * reader reports 10 s of duration and writes one config packet plus 430 AAC frames in a single
 * call. The application instance and vhost are map-backed stubs that give the names, properties,
 * storage path and reader list the index uses. The test then looks for the system id in hyphenated
 * GUID form and the header in Base64 within the manifest text.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoTest;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * An on-demand file opened through the smooth streaming session's index, as the provider opens it for a manifest.
 */
public class HTTPStreamerSmoothStreamerIndexFileTest
{
	/**
	 * Sixteen bytes of system id. The manifest must show them in order, as uppercase hex in
	 * 8-4-4-4-12 groups.
	 */
	static final byte[] SYSTEM_ID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, (byte)0x99, (byte)0xAA, (byte)0xBB, (byte)0xCC, (byte)0xDD, (byte)0xEE, (byte)0xFF, 0x01};
	/**
	 * Protection header bytes, expected in the manifest as their standard Base64 encoding.
	 */
	static final byte[] HEADER = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

	/**
	 * Stands for an MP4 file whose moov carries a protection header, as the MP4 parser stores it (atom names are
	 * hidden strings, so no file on disk parses that far): 10 s of AAC audio.
	 */
	public static class ProtectedFileReader extends MediaReaderH264
	{
		/**
		 * Left empty so none of the real reader's set-up runs. Everything the index reads comes
		 * from open.
		 */
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String mediaDir, String mediaName)
		{
		}

		public void open(String mediaDir, String mediaName)
		{
			// Builds the container the index takes the protection info from: a moov holding the id
			// and header, set on the inherited container field.
			PlayReadyMediaInfo info = new PlayReadyMediaInfo();
			info.setSystemId(SYSTEM_ID);
			info.setExtraData(HEADER);
			QTAtommoov moov = new QTAtommoov("", 0, 0, 8);
			moov.setPlayReadyInfo(info);
			container = new QTMediaContainer("", 0, 0, 8);
			container.setMoovAtom(moov);
		}

		public void close()
		{
			// Clearing the container is all close does here, so open must run again before the
			// container exists once more.
			container = null;
		}

		public PlaylistSeekResult seek(long timecode, int seekMode)
		{
			// Every seek lands exactly on the requested time.
			return new PlaylistSeekResult(timecode);
		}

		public long getDuration()
		{
			// 10000 ms, matching the span of the frames writePackets emits.
			return 10000;
		}

		public int writePackets(List<AMFPacket> outPackets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totalsAdj, FastPlaySettings fastPlaySettings)
		{
			// A type 8 packet at time 0 whose last two bytes are the AAC config 0x12 0x10. It
			// comes ahead of every frame.
			outPackets.add(LiveStreamPacketizerCupertinoTest.packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
			// Frame n is stamped at n·1024·1000/44100 ms, rounded, for 1024 samples a frame at
			// 44100 Hz. Frame 1 lands at 23 ms and frame 429 at 9962 ms, so the 430 frames span
			// about 9985 ms.
			for (int n = 0; n < 430; n++)
				outPackets.add(LiveStreamPacketizerCupertinoTest.packet(8, Math.round(n * 1024 * 1000.0 / 44100), LiveStreamPacketizerCupertinoTest.aacFrame(n)));
			// Everything is written in this one call, so the end flag is set before returning.
			writeResults.setHitEnd(true);
			return 0;
		}
	}

	@Test
	public void manifestCarriesTheProtectionHeaderOfTheFile()
	{
		MediaReaderList mediaReaders = new MediaReaderList();
		// Maps the reader type "prf" to this class's name, which is how the index below is pointed
		// at the stub reader when asked for a "prf" file.
		mediaReaders.getMediaReaderDefs().put("prf", new MediaReaderItem("prf", ProtectedFileReader.class.getName()));
		Map<String, Object> vhost = new HashMap<String, Object>();
		vhost.put("getMediaReaders", mediaReaders);
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getName", "vod");
		Map<String, Object> inst = new HashMap<String, Object>();
		inst.put("getName", "_definst_");
		inst.put("getApplication", LiveStreamPacketizerCupertinoTest.stub(IApplication.class, app));
		inst.put("getVHost", LiveStreamPacketizerCupertinoTest.stub(IVHost.class, vhost));
		inst.put("getProperties", new WMSProperties());
		inst.put("getModFunctions", new ModuleFunctions());
		inst.put("getStreamStoragePath", "content");
		IApplicationInstance appInstance = (IApplicationInstance)LiveStreamPacketizerCupertinoTest.stub(IApplicationInstance.class, inst);
		// getStreams is added only after the instance stub exists, because the stream map is built
		// from it.
		inst.put("getStreams", new MediaStreamMap(appInstance));
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		// Set up before the session uses it to open the index.
		appContext.init(appInstance, null);

		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		// Asks for the file "protected" with reader type "prf". A null index means the file could
		// not be opened.
		IHTTPStreamerSmoothStreamerIndex index = session.getIndex(session, appContext, "prf", "protected", 0, -1);
		assertNotNull(index);
		String manifest = index.getPlaylistStr();
		assertTrue(manifest, manifest.contains("11223344-5566-7788-99AA-BBCCDDEEFF01"));
		assertTrue(manifest, manifest.contains(Base64.getEncoder().encodeToString(HEADER)));
	}
}
