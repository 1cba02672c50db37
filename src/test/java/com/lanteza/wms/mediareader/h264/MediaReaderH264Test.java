package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class MediaReaderH264Test
{
	// job: a text sample of an MP4 timed text track goes out as a data event whose text is the sample's text,
	// as long as its 16-bit length prefix says; what follows the text (style and other modifier boxes) stays out
	@Test
	public void textSampleGivesOnlyThePrefixedText() throws Exception
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8))
		{
			@Override
			public int getDataTrackType()
			{
				return DATATRACKTYPE_TEXT;
			}
		};
		QTAtomminf minf = new QTAtomminf(stbl);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(stbl);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(stbl);
		trak.setMdiaAtom(mdia);

		byte[] sample = {9, 9, 0, 5, 'H', 'e', 'l', 'l', 'o', 0, 0, 0, 12, 's', 't', 'y', 'l', 0, 0, 0, 0, 9};
		MediaReaderH264 reader = new MediaReaderH264();
		reader.setTrackDataCharSet("UTF-8");
		byte[] amf = reader.dataDataToAMF(trak, sample, 2, sample.length - 3);

		AMFDataObj data = (AMFDataObj)new AMFDataList(amf).get(1);
		List<String> values = new ArrayList<String>();
		for (String key : data.getKeys())
			values.add(data.getString(key));
		assertTrue(values.toString(), values.contains("Hello"));
	}
}
