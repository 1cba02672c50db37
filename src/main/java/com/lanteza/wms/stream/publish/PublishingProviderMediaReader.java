package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String fileName = FileChunk.copyValueOf(55 * 23, "$<8::!9");
	private String mediaType = Base64.valueOf("9,7", 74 + 21);
	private long timecodeOffset = 0L;
	private long realTimeStart = -1L;
	private Publisher publisher = null;
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	private long trackIds[] = null;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;

	public PublishingProviderMediaReader(Publisher publisher, long timecodeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timecodeOffset = timecodeOffset;

		try
		{
			String newStreamName = "";

			String streamNameParts[] = ModuleUtils.decodeStreamExtension(streamName, Base64.valueOf("hcf", 77 + 65));
			newStreamName = streamNameParts[0];
			String fileExt = streamNameParts[1];

			boolean hasQueryStr = newStreamName.indexOf(Base64.valueOf("<('", 1751 / 252)) >= 0;
			int pos = newStreamName.indexOf("?");
			if (!hasQueryStr && pos >= 0)
			{
				newStreamName.substring(pos + 1);
				newStreamName = newStreamName.substring(0, pos);
			}
			
			this.fileName = newStreamName;
			this.mediaType = fileExt;
			this.mediaReader = createMediaReader(publisher.getAppInstance());		
			playlistCursor = new PlaylistCursor();
			trackIds = new long[8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.copyValueOf(59 * 7, "Mk}lhqkmkaWzf|bhh|Buu{rFpws}k4xssmk24!7+7|g") + e.toString());
		}
	}

	private final IMediaReader createMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;

		String streamType = mediaType.toLowerCase();
		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamType);
		if (mediaReader != null)
		{
			String streamDir = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), mediaType, streamDir, fileName);			
			mediaReader.open(streamDir, fileName);
		}

		return mediaReader;
	}

	public boolean seek(long playbackTCHint)
	{
		return seek(playbackTCHint, 3);
	}

	public boolean seek(long playbackTCHint, int toutMode)
	{
		boolean ret = false;
		if (mediaReader != null && mediaReader.isOpen())
		{
			PlaylistSeekResult seekResult = mediaReader.seek(playbackTCHint, toutMode);

			if (seekResult != null)
			{
				switch (1)
				{
				case 1:
					if (seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid())
					{
						seekTimecode = seekResult.getResultVideoTimecode();
						mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
					}
					else
					{
						seekTimecode = seekResult.getResultTimecode();
						mediaReader.setStreamPosition(seekResult.getStreamPos());
					}
					break;
				case 3:
					seekTimecode = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				case 4:
					seekTimecode = seekResult.getResultTimecode();
					mediaReader.setStreamPosition(seekResult.getStreamPos());
					break;
				}

			}
		}

		return ret;
	}
	
	public boolean play(Publisher publisher)
	{
		boolean more = true;

		if (realTimeStart == -1L)
			realTimeStart = System.currentTimeMillis();

		try
		{
			long tNow = System.currentTimeMillis();
			long tcMax = seekTimecode + (tNow - realTimeStart);
			if (mediaReader != null && mediaReader.isOpen())
			{
				PlaylistWriteControl playlistWriteControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults results = playlistCursor.getWriteResults();

				playlistWriteControl.setMaxTC(tcMax);

				ArrayList<AMFPacket> amfPackets = new ArrayList<>();

				mediaReader.writePackets(amfPackets, playlistCursor, playlistWriteControl, results, trackIds, null);

				more = !results.isHitEnd();

				Iterator<AMFPacket> iterator = amfPackets.iterator();
				while (iterator.hasNext())
				{
					AMFPacket packet = iterator.next();
					long tc = packet.getAbsTimecode() - seekTimecode;
					if (tc < 0)
						continue;

					// duration is measured before the timecode offset is applied
					if (duration > 0 && tc > duration)
						return false;

					tc = tc + timecodeOffset;

					if (metadataPending == true)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadataList = mediaReader.getMetadata();
								for (int i = 0; i < metadataList.size(); i++)
								{
									ByteBuffer byteBuffer = metadataList.get(i);
									byte buff[] = byteBuffer.array();
									if (buff == null)
										continue;
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.copyValueOf(-10 - 12, "'.($/=5066&\u000e99\u0015<.:8<*>];\"geq<") + tc);
									publisher.addDataData(buff, buff.length, tc);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.valueOf("Used`yceci_b~dzppdZ}}szNx\u007f{es,shd\u007f\\el~jhlznM+2", 29 * 9) + e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}

					switch (packet.getType())
					{
					case 9:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.copyValueOf(-62 - 27, "jmmcj~hokuc(3b|") + (FLVUtils.isVideoKeyFrame(packet) ? "k" : "p") + ":" + tc);
						publisher.addVideoData(packet.getData(), packet.getSize(), tc);
						break;
					case 8:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.valueOf("kbl`kyiljjb+2raq,", -18 - -56) + tc);
						publisher.addAudioData(packet.getData(), packet.getSize(), tc);
						break;
					case 15:
					case 18:
						if (debugEnabled)
							WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.copyValueOf(1554 / 225, "kbl`kyiljjb+2wua,") + tc);
						publisher.addDataData(packet.getData(), packet.getSize(), tc);
						break;
					}

				}
			}
			else
				more = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.valueOf("\u000fucnjwmoioYxdzdjjb\\ww}tDry}\u007fi2mr~y;\"", 49 * 47) + e.toString());
			e.printStackTrace();
		}

		return more;
	}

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
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.valueOf("Z~nag|xx|tDgyaq}\u007fiQxzvaSgb``t)keexi7.", -41 - -51) + e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

}
