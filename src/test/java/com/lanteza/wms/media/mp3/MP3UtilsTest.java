package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;

public class MP3UtilsTest
{
	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo: 417 byte frames
	private static final byte[] MPEG1_L3 = {(byte)0xff, (byte)0xfb, (byte)0x90, 0x40};
	// MPEG-2 layer III, 64 kbit/s, 22050 Hz, mono: 208 byte frames
	private static final byte[] MPEG2_L3_MONO = {(byte)0xff, (byte)0xf3, (byte)0x80, (byte)0xc0};

	// job: an MP4 recording of an MP3 stream takes its audio track's rate and channels from a frame header
	@Test
	public void recordingTrackTakesAudioFormatFromFrame()
	{
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.extractAudioDataFromMP3Frame(new byte[]{(byte)0xff, (byte)0xf3, (byte)0x80, (byte)0xc0, 0, 0, 0, 0});
		assertEquals(22050, config.getAudioSampleRate());
		assertEquals(1, config.getAudioChannelCount());
	}

	// a stream joined at any point: the first frame is the one whose successor sits a frame size later, not a false
	// sync word in the data before it
	@Test
	public void findsFirstFrameOfJoinedStream()
	{
		byte[] chunk = new byte[1500];
		System.arraycopy(MPEG2_L3_MONO, 0, chunk, 20, 4);	// a lone false header
		for (int pos = 77; pos + 417 <= chunk.length; pos += 417)
			System.arraycopy(MPEG1_L3, 0, chunk, pos, 4);
		assertEquals(77, MP3Utils.decodeFirstChunkMP3(chunk, 0, chunk.length, 0));
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[100], 0, 100, 0));
	}

	// WAVEFORMATEX of the fragmented streamers: layer III tag 85, channels from the mode, rate little endian
	@Test
	public void buildsWaveFormatEX()
	{
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(MPEG2_L3_MONO);
		assertEquals(18, wfx.length);
		assertEquals(85, wfx[0]);
		assertEquals(1, wfx[2]);
		assertEquals(0x22, wfx[4] & 0xff);
		assertEquals(0x56, wfx[5] & 0xff);
		assertEquals(2, MP3Utils.mp3FrameToWaveFormatEX(MPEG1_L3)[2]);
		assertNull(MP3Utils.mp3FrameToWaveFormatEX(new byte[]{0, 0, 0, 0}));
		assertEquals(3, MP3Utils.getLayer(MPEG1_L3, 0, 4));
	}

	// ID3v2 recommended buffer size: a 3 byte size, the embedded flag and the optional 4 byte offset to the next
	// tag, each read when it ends at the frame's end
	@Test
	public void readsRecommendedBufferSizeToFrameEnd()
	{
		byte[] body = {0, 0x27, 0x10, 1, 0, 0, 0x04, (byte)0xd2};
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(10000, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(1234, frame.getOffsetToNextTag());

		frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, 4);
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(0, frame.getOffsetToNextTag());
	}

	// ID3v2 attached picture whose description is UTF-16 (with byte order mark, or big endian): the description ends
	// at a two-byte zero and the picture data follows it whole, read and written
	@Test
	public void readsUTF16PictureDescription()
	{
		byte[] picture = {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0, 0x10};
		byte[][] texts = {{(byte)0xff, (byte)0xfe, 'f', 0, 'r', 0, 'o', 0, 'n', 0, 't', 0, 0, 0}, {0, 0}};
		for (int encoding = 1; encoding <= 2; encoding++)
		{
			byte[] text = texts[encoding - 1];
			byte[] body = new byte[3 + text.length + picture.length];
			body[0] = (byte)encoding;
			body[2] = ID3V2FrameAttachedPicture.PICTURETYPE_COVERFRONT;
			System.arraycopy(text, 0, body, 3, text.length);
			System.arraycopy(picture, 0, body, 3 + text.length, picture.length);
			ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture();
			frame.deserializeBody(body, 0, body.length);
			assertEquals(ID3V2FrameAttachedPicture.PICTURETYPE_COVERFRONT, frame.getPictureType());
			assertEquals(encoding == 1 ? "front" : "", frame.getDescription());
			assertArrayEquals(picture, frame.getPictureData());

			frame.setMimeType("");
			byte[] written = new byte[frame.getBodySize()];
			assertEquals(written.length, frame.serializeBody(written, 0));
			ID3V2FrameAttachedPicture read = new ID3V2FrameAttachedPicture();
			read.deserializeBody(written, 0, written.length);
			assertEquals(frame.getDescription(), read.getDescription());
			assertArrayEquals(picture, read.getPictureData());
		}
	}
}
