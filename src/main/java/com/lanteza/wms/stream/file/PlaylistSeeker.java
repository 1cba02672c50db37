/*
 * Performs a reader seek on its own thread and then publishes the result to the shared
 * PlaylistCursor. seek records the request and marks the cursor as seeking. run takes the latest
 * request and seeks. If another seek arrives meanwhile, run repeats with the new location instead
 * of publishing the stale result. Until seek has been called, the requested location is 0.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean finished = false;
	private long reqLocation;
	private boolean restartRequested = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	public void run()
	{
		long resLocation = 0;
		long reqLocation = 0;
		synchronized (this)
		{
			this.running = true;
			reqLocation = this.reqLocation;
			this.restartRequested = false;
		}

		while (true)
		{
			// seekType 2 maps to reader mode 1, and every other type maps to mode 3.
			PlaylistSeekResult psr = reader.seek(reqLocation, seekType == 2 ? 1 : 3);
			if (psr == null)
			{
				// With no result, the reader is rewound and the result location is reported as 0.
				resLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.copyValueOf(725 / 104, ""));
			}
			else
			{
				resLocation = psr.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.valueOf("", 114 - 65) + psr.getResultTimecode());
			}

			// Holding this lock makes the restart check atomic with seek, so a request cannot slip
			// in between the check and the publish.
			synchronized (this)
			{
				if (restartRequested)
				{
					reqLocation = this.reqLocation;
					restartRequested = false;
				}
				else
				{
					running = false;
					finished = false;

					// All cursor fields are set under the stream lock, so code that syncs on the
					// same stream sees the seek result as one update. Seeking is cleared only
					// here, with the final result.
					synchronized (stream)
					{
						cursor.setSeeking(false);

						cursor.setInterruptPlay();
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(reqLocation);
						cursor.setSeekResLocation(resLocation);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
					}
					return;
				}
			}
		}
	}
	
	public synchronized void seek(long reqLocation, int seekType)
	{
		cursor.setSeeking(true);

		this.reqLocation = reqLocation;
		this.seekType = seekType;
		this.restartRequested = true;
	}

}
