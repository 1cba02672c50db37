package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class QTWriterUtilsTest
{
	// job: an MP4 recording's AAC track is described by an audio sample entry laid out as ISO base media gives it:
	// channel count, sample size, a zero compression id, a reserved field, then the sample rate as 16.16
	@Test
	public void aacSampleEntryHasZeroCompressionIdAndTheSampleRate() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".stsd");
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			QTWriterContext context = new QTWriterContext();
			QTWriterContextTrack audio = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_AUDIO);
			audio.setTimescale(44100);
			QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
			config.setAudioSampleRate(44100);
			config.setAudioChannelCount(2);
			audio.addCodecConfig(config);

			QTWriterUtils.writeAtomSTSD(out, context, audio, 1);

			// stsd header and entry count (16 bytes), entry header (8), reserved and data reference id (8),
			// version, revision and vendor (8)
			out.seek(16 + 8 + 8 + 8);
			assertEquals(2, out.readUnsignedShort());
			assertEquals(16, out.readUnsignedShort());
			assertEquals(0, out.readUnsignedShort());
			assertEquals(0, out.readUnsignedShort());
			assertEquals(44100L << 16, out.readInt() & 0xffffffffL);
		}
		finally
		{
			file.delete();
		}
	}
}
