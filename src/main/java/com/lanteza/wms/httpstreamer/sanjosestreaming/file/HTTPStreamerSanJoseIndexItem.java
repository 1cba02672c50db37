/*
 * Describes one file-based rendition: its media attributes, a list of per-chunk index items, and
 * the San Jose media reader that fills them. open resolves the stream name, through a play alias
 * when enabled, and picks a reader by extension from the virtual host's readers. It keeps that
 * reader only if it is an IMediaReaderSanJose. indexFile then has the reader fill the item list,
 * getChunk asks it to fill one chunk per track number, and close releases it. open, close and
 * getChunk log exceptions and do not rethrow them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = FileChunk.copyValueOf(126 - 123, "");

	/**
	 * Per-chunk index entries in chunk order; getChunk maps track number n to position n-1 and
	 * getTrimmedDuration reads the first and last.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();

	/**
	 * Set only by open, and only when the factory's reader supports San Jose; while null,
	 * indexFile and getChunk do nothing.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;

	protected boolean resolvePlayAlias = false;

	protected long playStart = 0;
	protected long playDuration = -1;

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the new item's zero-based position, e.g. 0 for the first item added; adding the same
	 * item again stores it twice.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * An ndx at or past the size returns null, but a negative ndx reaches List.get and throws
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int ndx)
	{
		if (ndx < items.size())
			return items.get(ndx);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * With items, the result spans the first item's start timecode to the last item's stop
	 * timecode, e.g. start 0 and stop 60000 give 60000. With no items it falls back to the stored
	 * duration, which is -1 if never set.
	 */
	public long getTrimmedDuration()
	{
		long outDuration = duration;
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size() - 1);
			outDuration = lastItem.getStopTimecode() - firstItem.getStartTimecode();
		}
		return outDuration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Does nothing until open has set a reader; the reader fills this item's list through
	 * addIndexItem.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * The field is cleared after closing so a later getChunk or indexFile sees no reader. If close
	 * throws, the error is logged and the field keeps the old reader.
	 */
	public void close()
	{
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.valueOf("", -49 - 48) + e.toString());
		}
	}

	public void open()
	{
		// A reader from an earlier open is closed first so it is not left open when replaced.
		if (mediaReader != null)
			close();
		mediaReader = null;

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String suffix = FileChunk.copyValueOf(1447 / 254, "");

			String streamName = this.streamName;
			String streamExt = null;

			// A null alias skips the rest of the method and leaves mediaReader null.
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			if (streamName != null)
			{
				// Element 0 is the base name passed to the reader and element 1 the extension used
				// to choose it.
				String[] streamNameAry = ModuleUtils.decodeStreamExtension(streamName, suffix);
				streamName = streamNameAry[0];
				streamExt = streamNameAry[1];

				boolean isMediaList = streamName.indexOf(Base64.valueOf("", -27 - 34)) >= 0;

				int pos = streamName.indexOf("");
				if (!isMediaList && pos >= 0)
				{
					String queryStr = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}

				streamExt = streamExt + FileChunk.copyValueOf(464 / 112, "");
				// A null reader for the extension leaves this item without a reader and logs
				// nothing.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamExt);

				if (mediaReader != null)
				{
					String appRootPath = appInstance.getStreamStoragePath();
					// The reader is initialised before it is opened, and both use the
					// application's stream storage path.
					mediaReader.init(appInstance, index.getStream(), streamExt, appRootPath, streamName);
					mediaReader.open(appRootPath, streamName);

					// A reader that is not a San Jose reader is closed at once and an error is
					// logged, so mediaReader stays null.
					if (mediaReader instanceof IMediaReaderSanJose)
						this.mediaReader = (IMediaReaderSanJose)mediaReader;
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.valueOf("", 19 * 57) + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.valueOf("", 29 * 13) + e.toString());
		}
	}

	/**
	 * Track numbers are one-based, so trackNumber 1 reads items[0]. The result is null with no
	 * reader, with a number past the end, or when filling fails. A trackNumber of 0 or less gives
	 * a negative index that List.get rejects; that exception is caught and logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long trackNumber)
	{
		LiveStreamPacketizerSanJoseChunk liveChunk = null;
		try
		{
			if (mediaReader != null)
			{
				int itemIndex = (int)(trackNumber - 1);
				if (itemIndex < items.size())
				{
					IHTTPStreamerSanJoseIndexItem itemIndexItem = items.get(itemIndex);
					liveChunk = new LiveStreamPacketizerSanJoseChunk(itemIndex);
					mediaReader.fillChunk(itemIndexItem, liveChunk);
					// Runs only after fillChunk returns without throwing.
					liveChunk.addMDATHeader();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.valueOf("", 21 + 108) + e.toString());
		}
		return liveChunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return this.calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
