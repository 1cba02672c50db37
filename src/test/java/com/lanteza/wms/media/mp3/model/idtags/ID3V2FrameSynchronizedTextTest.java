package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class ID3V2FrameSynchronizedTextTest
{
	// a synchronized lyrics frame body: encoding, language, time stamp format, content type, content descriptor,
	// then each synchronized text with its 32-bit time stamp
	private static byte[] body(String contentDescriptor, String[] texts, int[] timecodes) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeBytes("eng");
		out.writeByte(ID3V2FrameSynchronizedText.TIMESTAMPFORMAT_MILLISECONDS);
		out.writeByte(ID3V2FrameSynchronizedText.CONTENTTYPE_LYRICS);
		out.writeBytes(contentDescriptor);
		out.writeByte(0);
		for (int i = 0; i < texts.length; i++)
		{
			out.writeBytes(texts[i]);
			out.writeByte(0);
			out.writeInt(timecodes[i]);
		}
		return bytes.toByteArray();
	}

	// job: an MP3's synchronized lyrics frame is read into its timed texts; the frame's content descriptor is
	// not taken for one of them
	@Test
	public void contentDescriptorIsNotReadAsATimedText() throws IOException
	{
		byte[] buf = body("words", new String[] {"La", "Lo"}, new int[] {1000, 2000});
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(buf, 0, buf.length);

		List<ID3V2FrameSynchronizedTextDescriptor> texts = frame.getContentDescriptors();
		assertEquals("La", texts.get(0).getValue());
		assertEquals(1000, texts.get(0).getTimecode());
	}

	// the last timed text's time stamp ends at the end of the frame; that text is kept too
	@Test
	public void lastTimedTextEndingTheFrameIsKept() throws IOException
	{
		byte[] buf = body("", new String[] {"La", "Lo"}, new int[] {1000, 2000});
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(buf, 0, buf.length);

		List<ID3V2FrameSynchronizedTextDescriptor> texts = frame.getContentDescriptors();
		assertEquals(2, texts.size());
		assertEquals("Lo", texts.get(1).getValue());
		assertEquals(2000, texts.get(1).getTimecode());
	}
}
