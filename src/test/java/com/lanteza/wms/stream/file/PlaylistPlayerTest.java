/*
 * Plays a file through the player of a client's stream, with ClipReader registered as the media
 * reader for the "clip" extension. setUp writes a four-byte song.clip into a temporary storage
 * folder, registers the "file" stream type and the reader on a VHost, and opens a stream for a
 * connected client. Each test names the stream with setName and calls playOnce, which runs the
 * player once and returns the bytes it wrote. ClipReader records every name it opens in a static
 * list, so the tests can tell whether the player reached the reader.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * File playback through the play list player, wired as the RTMP code wires it (the client's
 * stream of a type played by MediaStreamFilePlay, its reader made from the VHost's media reader
 * of the file's extension). The program's own readers need a random access reader class whose
 * name is hidden, so the reader here reads the whole file as one audio packet.
 */
public class PlaylistPlayerTest
{
	public static class ClipReader implements IMediaReader
	{
		/**
		 * The list is static so that the tests can see opens on reader instances the player
		 * creates itself; setUp clears it before each test.
		 */
		static final List<String> opened = new ArrayList<String>();
		private File file = null;
		private byte[] data = null;
		private long position = 0;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String parameters, String basePath, String mediaName)
		{
			// Only the path is fixed here; the file itself is read in open.
			file = new File(basePath, mediaName + ".clip");
		}

		public void open(String basePath, String mediaName)
		{
			opened.add(mediaName);
			try
			{
				// A missing or unreadable file leaves data null, which isOpen reports as not open.
				data = file.exists() ? Files.readAllBytes(file.toPath()) : null;
			}
			catch (Exception e)
			{
				data = null;
			}
		}

		public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor,
				PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totals, FastPlaySettings fastPlaySettings, boolean zeroTC)
		{
			// position is the timecode that seek last stored; beyond the write control's maximum,
			// nothing is written.
			if (position > writeControl.getMaxTC())
				return 0;
			// The whole file becomes one packet of type 8 on the stream's source, cut into chunks
			// of the write control's chunk size.
			AMFPacket packet = new AMFPacket(8, stream.getSrc(), data.length);
			packet.addData(data, 0, data.length);
			int len = StreamUtils.packetOutput(out, stream, packet, 0, audioObj, new byte[writeControl.getChunkSize()], writeControl.getChunkSize());
			results.incAudioPackets();
			// Reporting the end after the first packet means the whole clip is sent in a single
			// play call.
			results.setHitEnd(true);
			return len;
		}

		public boolean isOpen() { return data != null; }
		public void close() { data = null; }
		public void setProperties(WMSProperties props) {}
		public void setMediaReaderItem(MediaReaderItem item) {}
		public long getDuration() { return 20; }
		public long getLength() { return data == null ? 0 : data.length; }
		public String getPath() { return file.getPath(); }
		public String getMediaExtension() { return "clip"; }
		public List getMetadata() { return new ArrayList(); }
		public void rewind() {}
		public PlaylistSeekResult seek(long clientTimecode, int sendFLVBegin)
		{
			// The timecode is stored so that writePackets can compare it with the maximum
			// timecode.
			position = clientTimecode;
			PlaylistSeekResult result = new PlaylistSeekResult(clientTimecode);
			result.setResults(null, clientTimecode, sendFLVBegin, 0);
			return result;
		}
		public IMediaReaderStreamPosition getStreamPosition() { return null; }
		public void setStreamPosition(IMediaReaderStreamPosition streamPosition) {}
		public void startPlayback() {}
		public int sendZeroLengthPacket(int sendClient, int seekType, boolean absoluteTCPacket, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor cursor,
				PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totals, boolean zeroTC) { return 0; }
		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj indexObj, PlaylistCursor cursor,
				PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totals, FastPlaySettings fastPlaySettings, boolean zeroTC) { return 0; }
		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] totals, FastPlaySettings fastPlaySettings) { return 0; }
	}

	private File storage = null;
	private Client client = null;
	private IMediaStream play = null;

	@Before
	public void setUp() throws Exception
	{
		storage = Files.createTempDirectory("playlist-player-test").toFile();
		Files.write(new File(storage, "song.clip").toPath(), new byte[] { 0x2f, 0x11, 0x22, 0x33 });

		VHost vhost = new VHost("playlist-player-test");
		vhost.getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		vhost.getMediaReaders().getMediaReaderDefs().put("clip", new MediaReaderItem("clip", ClipReader.class.getName()));
		ApplicationInstance appInstance = (ApplicationInstance)new Application("app", vhost).getAppInstance("inst");
		appInstance.setStreamStorageDir(storage.getPath());
		MediaStreamMap streams = appInstance.getStreams();

		client = new Client(vhost, 9);
		client.setIsConnected(true);
		client.setStreamType("file");
		play = streams.getStream(client, 1, true);
		client.addPlayStreams(play);
		play.setOpen(true);
		play.setPlay(true);
		// Cleared after setup so that the list holds only what the test itself causes to be
		// opened.
		ClipReader.opened.clear();
	}

	@After
	public void tearDown()
	{
		// A folder can be deleted only once it is empty, so its files are deleted first.
		for (File f : storage.listFiles())
			f.delete();
		storage.delete();
	}

	private byte[] playOnce()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One call to play, with the client's audio, video and data objects and a fresh eight-slot
		// totals array.
		play.getPlayer().play(out, client.getRespAMFAudioObj(play), client.getRespAMFVideoObj(play), client.getRespAMFDataObj(play), new long[8]);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, int from, int... bytes)
	{
		// A negative start counts as 0; each int is cast to a byte, so values are compared as the
		// raw bytes of the output.
		for (int i = Math.max(from, 0); i + bytes.length <= data.length; i++)
		{
			int j = 0;
			while (j < bytes.length && data[i + j] == (byte)bytes[j])
				j++;
			if (j == bytes.length)
				return i;
		}
		return -1;
	}

	@Test
	public void fileIsReadAndSentThenThePlaylistEnds()
	{
		play.setName("song", null, "clip", "", -2.0, -1.0, 1);
		byte[] out = playOnce();
		// The reader was opened once, and for exactly the name given.
		assertEquals("[song]", ClipReader.opened.toString());
		// The four bytes written to song.clip, preceded by 0x08, mark where the media appears in
		// the output.
		int media = indexOf(out, 0, 0x08, 0x2f, 0x11, 0x22, 0x33);
		assertTrue(media > 0);
		// the play stop status names the file
		assertTrue(indexOf(out, media, 0x00, 0x04, 's', 'o', 'n', 'g') > media);
		// A second play writes nothing, because the playlist ended after the clip.
		assertEquals(0, playOnce().length);
	}

	@Test
	public void playFromTenSecondsInSendsMedia()
	{
		play.setName("song", null, "clip", "", 10000.0, -1.0, 1);
		// seek stores 10000 as the reader's position, so media in the output shows that
		// writePackets ran with a maximum timecode of at least 10000.
		assertTrue(indexOf(playOnce(), 0, 0x08, 0x2f, 0x11, 0x22, 0x33) > 0);
	}

	@Test
	public void missingFileIsNotPlayed()
	{
		play.setName("nosuchsong", null, "clip", "", -2.0, -1.0, 1);
		byte[] out = playOnce();
		// The reader is still asked to open the missing name, but then has no data to send.
		assertEquals("[nosuchsong]", ClipReader.opened.toString());
		assertEquals(-1, indexOf(out, 0, 0x2f, 0x11, 0x22, 0x33));
		assertEquals(0, playOnce().length);
	}

	@Test
	public void nameLeadingOutOfTheStorageFolderIsRefused()
	{
		play.setName("../song", null, "clip", "", -2.0, -1.0, 1);
		assertEquals(0, playOnce().length);
		// No open was recorded, so the name is refused before any reader opens it.
		assertTrue(ClipReader.opened.isEmpty());
	}
}
