/*
 * Reads an MP3 file frame by frame and emits each frame as a timed audio packet for a media
 * stream. init builds a random-access reader and a read-ahead wrapper; open puts a JLayer
 * Bitstream over the wrapper and runs readMetadata, which takes rate, channels, frame count and
 * duration from the first frame and serializes ID3 tags and duration as AMF metadata. seek turns a
 * timecode into a file offset and sample count, which setStreamPosition applies. Each writePackets
 * call then reads frames onward, stamps them from the running sample count, and writes them as
 * chunks or collects AMFPacket objects, mostly while holding lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * Raw reader for the media file. The length and existence checks and getStreamPosition use it
	 * directly; frame reads go through fileReader instead.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream. The Bitstream is built on it, so every frame read and
	 * every setStreamPosition seek moves its pointer.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;

	protected Bitstream bitstream = null;

	/**
	 * Set after the first logged failure so open and readMetadata log only one error per open;
	 * open clears it again.
	 */
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor for bitstream access. It starts as a private object, and init replaces it with the
	 * stream so the reader and the stream lock the same object.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.valueOf("", 33 * 37);
	protected String mediaReaderExt = Base64.valueOf("", -19 - 2);

	/**
	 * Four bytes filled from each frame header by getSyncHeader and written straight after the
	 * prefix byte.
	 */
	protected byte[] syncHeader;
	/**
	 * One-byte prefix sent before every frame. readMetadata recomputes it from channels and
	 * frequency; the constructor value is what that formula gives for two channels at 44100 Hz or
	 * more.
	 */
	protected byte[] packetHeader;
	/**
	 * Twelve-byte scratch area for chunk headers: byte 0 holds the id and format bits, bytes 1-3
	 * the timecode, 4-6 the size, 7 the type, 8-11 src in little-endian order. It is reused for
	 * the extended timecode.
	 */
	protected byte[] workBuffer;

	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not yet computed; getDuration recomputes while it is negative. readMetadata sets 0
	 * when no usable rate is found, which writePackets treats as end of media.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	/**
	 * Serialized AMF metadata buffers, at most one for tags and one for duration, built by
	 * decodeID3V2Tags. It stays null when tags are not read.
	 */
	protected List metaData = null;

	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.copyValueOf(62 + 23, "");

	/**
	 * Sample count at the reading position. It advances by samplesPerFrame for each frame sent,
	 * and every timecode is derived from it.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;

	protected int readAheadSize = 16384;
	/**
	 * Derived as half the read-ahead size, e.g. 16384 gives 8192; setProperties can override it
	 * after rederiving.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = FileChunk.copyValueOf(1398 / 244, "");
	protected IApplicationInstance appInstance = null;

	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;

	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;

	protected Header currentHeader = null;

	/**
	 * Attached pictures keyed by picture type, so a later picture with the same type replaces an
	 * earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];

		// Default prefix byte, used until readMetadata computes one for the file.
		packetHeader[0] = (byte) 0x2F;
	}

	/**
	 * Must run before init, because init passes readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass to the reader it builds. Each missing property keeps the current
	 * field value.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.valueOf("", -24 - 12), false);
		readID3Tags = props.getPropertyBoolean(FileChunk.copyValueOf(47 - 35, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.valueOf("", 540 / 162), readAttachedPictures);
		readAheadSize = props.getPropertyInt(Base64.valueOf("", 748 / 160), readAheadSize);
		// The trigger is rederived from the new size before its own property is read, so an
		// explicit trigger wins and an absent one follows the size.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.valueOf("", 45 * 19), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.valueOf("", 8 + 14), randomAccessReaderClass);

		calculateMoreAccurateFrameSize = props.getPropertyBoolean(FileChunk.copyValueOf(3 * 9, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(FileChunk.copyValueOf(86 - 67, ""), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(45 + 124, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(47 * 33, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 121 - 93) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(6 + 46, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 49 + 27) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(43 + 32, "") + randomAccessReaderClass);
		}
	}

	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem item)
	{
		this.mediaReaderItem = item;
	}

	/**
	 * Builds the readers but opens nothing; open must follow before frames can be read.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String parameters, String basePath, String mediaName)
	{
		this.appInstance = appInstance;

		this.stream = stream;
		// With no stream the private lock object stays in use.
		if (stream != null)
			lock = stream;

		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws if setMediaReaderItem was not called first.
		this.mediaExtension = mediaReaderItem.getFileExtension();

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// The wrapper reads ahead on behalf of the stream, pulling readAheadSize bytes and
		// refilling when readAheadTrigger is reached.
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Reopening closes the current readers first, which also resets the cached sizes and duration
	 * before readMetadata recomputes them.
	 */
	public void open(String streamType, String parameters)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
			{
				close();
			}

			try
			{
				fileStream.open();
				// The raw reader is opened before the wrapper that reads from it.
				fileReader.open();

				// A fresh Bitstream per open, so frame parsing starts at the wrapper's current
				// position.
				bitstream = new Bitstream(fileReader);

				errorReported = false;

				appInstance.notifyMediaReaderOpen(this, stream);
				// If readMetadata throws because no duration was found, the catch below logs it
				// and the extract-metadata notification is skipped; the reader stays open, and
				// writePackets reports end at once.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 1407 / 212) + e.toString());
				}
				errorReported = true;
			}
		}
	}

	/**
	 * Closes in the order Bitstream, wrapper, raw reader, each in its own try so a failure on one
	 * still lets the next close.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.valueOf("", 88 + 18));
						fileReader.close();
					}
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 77 + 47) + e1.toString());
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(76 + 45, ""));
						fileStream.close();
					}
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 51 - 19) + e1.toString());
				}

				// Resets the derived values. duration goes back to -1 so getDuration computes
				// again; channels, layers, isVBR and bitrateErrorSent are left as they are.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}

			// The listener is told after the lock is released.
			appInstance.notifyMediaReaderClose(this, stream);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 27 + 96) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Takes stream parameters from the first frame only, optionally refines the frame count,
	 * rewinds for playback and sets the prefix byte. Throws if no positive duration results, which
	 * open catches and logs.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();

			Header header = bitstream.readFrame();
			if (header != null)
			{
				this.frequency = header.frequency();
				this.bitrate = header.bitrate();
				this.samplesPerFrame = header.samples_per_frame();
				this.headerOffset = bitstream.header_pos();
				this.tailOffset = bitstream.tail_size();
				// Bytes of audio between the leading header area and the trailing tag, used by
				// seek to map time to offset.
				this.streamSize = length - headerOffset - tailOffset;
				this.isVBR = header.vbr();
				// Frame count as estimated by the header from streamSize; the refinement pass
				// below may replace it.
				this.maxFrames = header.max_number_of_frames((int) this.streamSize);

				// Milliseconds from samples. Example: 1152 samples per frame, 10000 frames at
				// 44100 Hz gives 11520000000 / 44100 = 261224.49, rounded to 261224.
				if (this.frequency > 0)
					this.duration = Math.round((1000.0 * this.samplesPerFrame * this.maxFrames) / this.frequency);
				else
					this.duration = 0;

				// Modes other than these four leave channels at its previous value.
				switch (header.mode())
				{
					case Header.STEREO:
					case Header.JOINT_STEREO:
					case Header.DUAL_CHANNEL:
						this.channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						this.channels = 1;
						break;
				}

				this.layers = header.layer();

				// Runs before the optional frame-size pass, so the duration placed in metadata is
				// this first estimate.
				if (this.readID3Tags)
					decodeID3V2Tags();

				// Releases the frame so the next readFrame moves on.
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			// report the error only once
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 549 / 118) + e.toString());
			}
			errorReported = true;
		}

		// Skipped for VBR files, whose frame sizes vary too much for an average.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();

				// pfpos starts at -1, so the first pass records a position without measuring; each
				// later pass adds the bytes consumed by the previous frame.
				long pfpos = -1;
				int sumFrameSize = 0;
				int numFrames = 0;

				// walk across the file and determine byte frame sizes
				while (true)
				{
					// calculate the size of this frame
					if (pfpos > 0)
					{
						sumFrameSize += (fileReader.getFilePointer() - pfpos);
						numFrames++;

						// don't read the whole file...stop at the check window
						if (numFrames > calculateMoreAccurateFrameWindow)
							break;
					}

					pfpos = fileReader.getFilePointer();

					Header frame = bitstream.readFrame();
					if (frame == null)
						break;

					bitstream.closeFrame();
				}

				if (numFrames > 0)
				{
					double avgFrameSize = sumFrameSize / (numFrames * 1.0);

					if (avgFrameSize > 0)
					{
						// replace original maxFrames value with more accurate one
						this.maxFrames = (int) Math.round(this.streamSize / avgFrameSize);

						if (frequency > 0)
							this.duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					}
				}

			}
			catch (Exception e)
			{
				// report the error only once
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 29 * 63) + e.toString());
				}
				errorReported = true;
			}
		}

		try
		{
			// Rewinds so playback starts at the first frame rather than where the measuring pass
			// stopped.
			bitstream.rewind();

			// The low bit is channels - 1 and bits 2-3 are chosen by the frequency band. Example:
			// 2 channels at 44100 Hz gives 0x22 + 1 = 0x23, then OR 0x0c = 0x2F; mono at 22050 Hz
			// gives 0x22 OR 0x08 = 0x2A.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels - 1;
			if (frequency >= 32000)
				packetHeader[0] |= 0x0c;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// When the client check passes, the frequency bits are replaced by a fixed value and
			// only the channel bit still varies.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 0x2E;
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e)
		{
			// report the error only once
			if (!errorReported)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(45 * 63, "") + e.toString());
			}
			errorReported = true;
		}

		// open catches this; a zero or negative duration also makes writePackets report end
		// immediately.
		if (duration <= 0)
			throw new Exception(Base64.valueOf("", 61 * 23) + mediaName);
	}

	/**
	 * True only when the stream has a client and that client's version test returns a non-negative
	 * value.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int version = client.testFlashVersion(new int[] {});
				if (version >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * Opens its own reader, used only for the file path that the jid3lib MP3File parser reads, so
	 * the playback readers' positions are untouched. That reader is closed at the end even after
	 * an error.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream = null;
		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream.open();

			int id3TagCount = 0;
			AMFDataObj id3DataTable = new AMFDataObj();

			MP3File mp3File = new MP3File(new java.io.File(fileStream.getPath()), false);
			if (mp3File != null)
			{
				// Tag renaming map from the virtual host. Without a stream an empty map is used,
				// so every tag keeps its own identifier.
				Map map = null;
				if (stream != null)
					map = stream.getStreams().getVHost().getMp3TagMap();
				else
					map = new HashMap();

				if (mp3File.hasID3v2Tag())
				{
					Iterator it = mp3File.getID3v2Tag().iterator();
					while (it.hasNext())
					{
						// setup defaults in case of a processing error
						String brief = Base64.valueOf("", 313 / 59);
						String dataTableName = Base64.valueOf("", 27 - -50);
						// Each frame has its own try, so one bad frame is logged and the rest are
						// still read.
						try
						{

							AbstractID3v2Frame id3v2Frame = (AbstractID3v2Frame) it.next();
							AbstractMP3FragmentBody body = id3v2Frame.getBody();

							if (body != null)
							{
								dataTableName = id3v2Frame.getIdentifier();

								// Identifiers longer than four characters are cut to their first
								// four for picture matching and map lookup; the full identifier
								// remains the fallback key.
								String short4CC = dataTableName;
								if (short4CC.length() > 4)
									short4CC = short4CC.substring(0, 4);

								brief = body.getBriefDescription();
								// Frames without a brief description are neither stored nor
								// counted.
								if (brief != null)
								{
									if (readAttachedPictures && short4CC.equals(FileChunk.copyValueOf(21 * 39, "")))
									{
										// Defaults that remain if a field is absent or its read
										// throws: encoding 0 and picture type 16.
										int textEncoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;

										try
										{
											Long encoding = (Long) body.getObject(Base64.valueOf("", 788 / 169));
											if (encoding != null)
												textEncoding = encoding.intValue();
											Long ptype = (Long) body.getObject(FileChunk.copyValueOf(16 + 43, ""));
											if (ptype != null)
												pictureType = ptype.intValue();
											mimeType = (String) body.getObject(FileChunk.copyValueOf(81 + 18, ""));
											description = (String) body.getObject(Base64.valueOf("", 30 + 115));
											pictureData = (byte[]) body.getObject(FileChunk.copyValueOf(-64 - -49, ""));
										}
										catch (Exception e)
										{
											// general error processing attached picture
										}

										// A picture is kept only when its data was read; missing
										// mime type or description just stays unset.
										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture picture = new ID3V2FrameAttachedPicture();

											picture.setTextEncoding(textEncoding);
											picture.setPictureType(pictureType);
											picture.setPictureData(pictureData);

											if (mimeType != null)
												picture.setMimeType(mimeType);
											if (description != null)
												picture.setDescription(description);

											attachedPictures.put(new Integer(pictureType), picture);
										}

									}

									// When the host map has an entry for the identifier and it
									// names a tag id, the value is stored under that name;
									// otherwise under the frame's full identifier.
									Map propMap = (Map) map.get(short4CC);
									if (propMap != null)
									{
										String tagId = (String) propMap.get(Base64.valueOf("", 10 - 28));
										if (tagId != null)
											id3DataTable.put(tagId, new AMFDataItem(brief));
										else
											id3DataTable.put(dataTableName, new AMFDataItem(brief));
									}
									else
										id3DataTable.put(dataTableName, new AMFDataItem(brief));

									// Counts stored entries. It is the loop bound for debug
									// logging and decides whether a tag buffer is built at all.
									id3TagCount++;
								}
							}
						}
						catch (UnsupportedOperationException uoe)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(57 * 53, "") + dataTableName + FileChunk.copyValueOf(-40 - 15, "") + brief + Base64.valueOf("", 1 - 34)
									+ uoe.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 54 + 65) + dataTableName + FileChunk.copyValueOf(43 * 47, "") + brief
									+ FileChunk.copyValueOf(1169 / 187, "") + e.toString());
						}
					}
				}

				// Each version-1 field is handled in its own try and skipped when null or empty,
				// so one failing field does not stop the others.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1Tag = mp3File.getID3v1Tag();

					try
					{
						if (id3v1Tag.getSongTitle() != null && id3v1Tag.getSongTitle().length() > 0)
						{
							String dataTableName = FileChunk.copyValueOf(63 * 35, "");
							String stringValue = id3v1Tag.getSongTitle();

							Map propMap = (Map) map.get(dataTableName);
							// For version-1 fields a host-map entry supplies the key name
							// directly, with no fallback to the field name.
							if (propMap != null)
								id3DataTable.put((String) propMap.get(FileChunk.copyValueOf(21 + 85, "")), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(92 + 64, "") + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(10 - -25, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getLeadArtist() != null && id3v1Tag.getLeadArtist().length() > 0)
						{
							String dataTableName = Base64.valueOf("", 45 - -16);
							String stringValue = id3v1Tag.getLeadArtist();

							Map propMap = (Map) map.get(dataTableName);
							if (propMap != null)
								id3DataTable.put((String) propMap.get(Base64.valueOf("", 15 * 11)), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 187 / 36) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", -14 - 52) + e.toString());
					}

					try
					{
						if (id3v1Tag.getAlbumTitle() != null && id3v1Tag.getAlbumTitle().length() > 0)
						{
							String dataTableName = FileChunk.copyValueOf(55 * 53, "");
							String stringValue = id3v1Tag.getAlbumTitle();

							Map propMap = (Map) map.get(dataTableName);
							if (propMap != null)
								id3DataTable.put((String) propMap.get(Base64.valueOf("", 324 / 92)), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 587 / 100) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(45 * 35, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getYearReleased() != null && id3v1Tag.getYearReleased().length() > 0)
						{
							String dataTableName = FileChunk.copyValueOf(116 - 44, "");
							String stringValue = id3v1Tag.getYearReleased();

							Map propMap = (Map) map.get(dataTableName);
							if (propMap != null)
								id3DataTable.put((String) propMap.get(Base64.valueOf("", 21 * 17)), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(47 * 13, "") + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(59 - 3, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getSongComment() != null && id3v1Tag.getSongComment().length() > 0)
						{
							String dataTableName = FileChunk.copyValueOf(114 - 71, "");
							String stringValue = id3v1Tag.getSongComment();

							Map propMap = (Map) map.get(dataTableName);
							if (propMap != null)
								id3DataTable.put((String) propMap.get(FileChunk.copyValueOf(6 - 2, "")), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.valueOf("", 83 + 41) + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 16 - 17) + e.toString());
					}

					try
					{
						if (id3v1Tag.getSongGenre() != null && id3v1Tag.getSongGenre().length() > 0)
						{
							String dataTableName = FileChunk.copyValueOf(-12 - -52, "");
							String stringValue = id3v1Tag.getSongGenre();

							Map propMap = (Map) map.get(dataTableName);
							if (propMap != null)
								id3DataTable.put((String) propMap.get(FileChunk.copyValueOf(7 * 31, "")), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(5 * 33, "") + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(36 + 25, "") + e.toString());
					}

					try
					{
						if (id3v1Tag.getTrackNumberOnAlbum() != null && id3v1Tag.getTrackNumberOnAlbum().length() > 0)
						{
							String dataTableName = FileChunk.copyValueOf(8 + 42, "");
							String stringValue = id3v1Tag.getTrackNumberOnAlbum();

							Map propMap = (Map) map.get(dataTableName);
							if (propMap != null)
								id3DataTable.put((String) propMap.get(FileChunk.copyValueOf(35 * 47, "")), new AMFDataItem(stringValue));
							else
								id3DataTable.put(dataTableName, new AMFDataItem(stringValue));

							id3TagCount++;
						}
					}
					catch (UnsupportedOperationException uoe)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.copyValueOf(-46 - 52, "") + uoe.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 7 * 9) + e.toString());
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Rebuilt on every call, so metadata from an earlier open is dropped.
			metaData = null;

			if (id3TagCount > 0)
			{
				if (this.metaData == null)
					this.metaData = new ArrayList();

				// The logger is non-null only with debug enabled, so the per-entry walk happens
				// only then.
				if (logger != null)
				{
					for (int i = 0; i < id3TagCount; i++)
					{
						String key = id3DataTable.getKey(i);
						AMFDataItem value = (AMFDataItem) id3DataTable.get(key);

						logger.debug(Base64.valueOf("", -20 - 26) + key + "" + value.toString());
					}
				}

				// Serialized as a two-item AMF list, a name string then the tag table, and stored
				// as one wrapped buffer.
				AMFDataList metaData = new AMFDataList();
				metaData.add(new AMFDataItem(Base64.valueOf("", -46 - -3)));
				metaData.add(id3DataTable);

				byte[] buff = metaData.serialize();

				this.metaData.add(ByteBuffer.wrap(buff));
			}
			
			// The duration entry is added even without tags, as a separate serialized list holding
			// seconds, e.g. 261224 ms becomes 261.224.
			if (duration > 0)
			{
				if (this.metaData == null)
					this.metaData = new ArrayList();

				AMFDataObj durationMetadata = new AMFDataObj();
				double durationSeconds = duration / 1000.0;
				durationMetadata.put(Base64.valueOf("", 47 - -35), new AMFDataItem(durationSeconds));

				if (logger != null)
				{
					logger.debug(FileChunk.copyValueOf(-31 - 40, "") + durationSeconds);
				}

				AMFDataList metaData = new AMFDataList();
				metaData.add(new AMFDataItem(FileChunk.copyValueOf(1033 / 225, "")));
				metaData.add(durationMetadata);

				byte[] buff = metaData.serialize();

				this.metaData.add(ByteBuffer.wrap(buff));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(357 / 65, "") + e.toString());
			e.printStackTrace();
		}

		// Closes the reader opened at the start whether or not parsing succeeded.
		try
		{
			if (fileStream != null)
			{
				fileStream.close();
			}
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(63 - -21, "") + e1.toString());
		}
	}

	/**
	 * Null until decodeID3V2Tags has run, and it stays null when ID3 reading is turned off.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Does nothing before open or after close, when bitstream is null.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Milliseconds for a sample count, truncated: sample 1152 at 44100 Hz gives 26. Divides by
	 * frequency, so callers in this class reach it only after checking that duration is positive.
	 */
	protected long sample2TC(long sample)
	{
		return (sample * 1000) / frequency;
	}

	/**
	 * Inverse of sample2TC, also truncated: 1000 ms at 44100 Hz gives 44100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000;
	}

	/**
	 * Calls touch on the stream's client if there is one; seek calls it around its read and frame
	 * search.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Returns a position object rather than moving the reader; the caller applies it through
	 * setStreamPosition. Falls back to the first frame when no frame can be located.
	 */
	public PlaylistSeekResult seek(long clientTimecode, int sendFLVBegin)
	{
		PlaylistSeekResult seekResult = null;

		// Negative requests are treated as zero.
		if (clientTimecode <= 0)
			clientTimecode = 0;

		// no seek result when the media file does not exist
		if (!this.fileStream.exists())
		{
			return null;
		}

		// logic for a specified duration
		if (duration > 0)
		{
			// don't seek past the end
			if (clientTimecode > duration)
				clientTimecode = duration;

			long filePos = -1;
			long samplePos = 0;

			IRandomAccessReader fileStream = null;

			if (clientTimecode <= 0)
			{
				filePos = headerOffset;
				samplePos = 0;
			}
			else
			{
				// Linear estimate. Example: headerOffset 1000, streamSize 4180000, duration 261224
				// and a request of 130612 ms gives 1000 + 2090000 = 2091000.
				long estimatedPos = headerOffset + (streamSize * clientTimecode) / duration;

				// handle seek to exactly the end of file
				if (estimatedPos >= headerOffset + streamSize)
				{
					filePos = headerOffset + streamSize;
					samplePos = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// A separate reader is used for the search so the playback wrapper's
						// position and buffer are left alone.
						fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fileStream.open();

						// Bytes scanned for a frame sync from the estimated position.
						long seekReadSize = 10240;

						// are we seeking too close to the end of the file
						if (estimatedPos + seekReadSize > fileStream.length())
						{
							// back off by average frame size
							long avgFrameSize = maxFrames > 0 ? streamSize / maxFrames : 256;
							if (avgFrameSize > 0 && avgFrameSize < estimatedPos)
								estimatedPos -= avgFrameSize;

							seekReadSize = fileStream.length() - estimatedPos;
						}

						fileStream.seek(estimatedPos);

						byte header[] = new byte[(int) seekReadSize];
						touchClient();
						fileStream.read(header, 0, header.length);
						touchClient();

						// Offset of the first frame found in the scanned bytes, or negative when
						// none is found.
						int fpos = MP3Utils.decodeFirstChunkMP3(header, 0, header.length, this.bitrate);
						touchClient();

						if (fpos >= 0)
						{
							filePos = estimatedPos + fpos;
							// Sample position is scaled the same way as the byte estimate.
							// Example: 10000 frames of 1152 samples at the halfway request gives
							// 5760000 samples, which sample2TC turns back into 130612 ms.
							samplePos = (maxFrames * samplesPerFrame * clientTimecode) / duration;
						}
						else if ((clientTimecode * 100.0) / duration > 95.0)
						{
							filePos = headerOffset + streamSize;
							samplePos = maxFrames * samplesPerFrame;
						}

					}

					catch (Exception e)
					{
						// go to the default playback from the beginning
						filePos = -1;
					}
				}
			}
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
			}
			fileStream = null;

			// The reported timecode comes from samplePos, so it matches what writePackets will
			// stamp rather than the raw request.
			if (filePos >= 0)
			{
				seekResult = new PlaylistSeekResult(0);

				MP3StreamPosition streamPos = new MP3StreamPosition(filePos, samplePos);

				long seekTC = sample2TC(samplePos);

				seekResult.setResults(streamPos, seekTC, 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}

		// Fallback: the first frame at headerOffset and sample 0.
		if (seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}

	/**
	 * Reports the sample count and the raw reader's file pointer, reading nothing.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition mp3StreamPositon = new MP3StreamPosition();
		try
		{
			mp3StreamPositon.setSample(currentSample);
			if (fileStream != null)
				mp3StreamPositon.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 51 * 7) + e.toString());
		}
		return mp3StreamPositon;
	}

	/**
	 * Moves the wrapper that the Bitstream reads from and sets the sample count, so the next
	 * writePackets stamps frames from there. Expects an MP3StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition mp3StreamPositon = (MP3StreamPosition) streamPosition;
		try
		{
			if (fileReader != null)
				fileReader.seek(mp3StreamPositon.getFilePos());

			currentSample = mp3StreamPositon.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(109 + 46, "") + e.toString());
		}
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int sendClient, int seekType, boolean absoluteTCPacket, IMediaStream stream, OutputStream httpChunkWriter, AMFObj videoAMFObjCurrent, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, boolean zeroTC)
	{

		return 0;
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int sendClient, long zeroTC, boolean sendPacket2, IMediaStream stream, OutputStream httpChunkWriter, AMFObj videoAMFObjCurrent, PlaylistCursor cursor,
			long[] chunkNumbers, FastPlaySettings fastPlaySettings)
	{

		return 0;
	}

	public void startPlayback()
	{

	}

	/**
	 * No frames are generated here; zero bytes are reported.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream httpChunkWriter, AMFObj audioAMFObjLast, AMFObj videoAMFObjCurrent, AMFObj amfObjIndex, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, FastPlaySettings fastPlaySettings, boolean zeroTC)
	{

		return 0;
	}

	/**
	 * Writes frames as chunked packets to httpChunkWriter until writeControl's maximum timecode is
	 * reached, media ends or the cursor asks to stop. Returns the bytes written, which are also
	 * added to chunkNumbers[0].
	 */
	public int writePackets(IMediaStream stream, OutputStream httpChunkWriter, AMFObj lastAudioAMFObj, AMFObj videoAMFObjCurrent, AMFObj videoAMFObjLast, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, FastPlaySettings fastPlaySettings, boolean zeroTC)
	{
		int packetsSize = 0;

		// Tag-only mode sends no audio and reports end at once.
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return packetsSize;
		}

		if (duration <= 0)
		{
			results.setHitEnd(true);
			return packetsSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return packetsSize;
			}
		}

		Header header = null;

		int packetCount1 = 0;

		// A maximum of zero means one frame per call; otherwise frames run until lastTC reaches
		// it.
		long seekTC2 = writeControl.getMaxTC();

		long lastTC = cursor.getLastAudioTC();
		long sample = currentSample;

		try
		{
			// The read happens before the lock is taken; the per-frame work then runs while
			// holding it.
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					// Only a positive frame size is sent. Anything else stops the loop and is
					// logged once per reader object, since close does not clear bitrateErrorSent.
					if (bitstream.framesize > 0)
					{
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(10 + 75, "") + bitstream.framesize
									+ FileChunk.copyValueOf(219 / 71, ""));
							bitrateErrorSent = true;
						}

						break;
					}

					boolean bSendPacket2 = cursor.isSendAbsAudioTC();

					int packetID = lastAudioAMFObj.getId();
					int src = this.stream.getSrc();

					// Payload size counts the prefix byte and the four sync bytes as well as the
					// frame body.
					int size = bitstream.framesize + 5;
					int type = 8;

					// A new packet object or an absolute-timecode request forces a full header.
					boolean bForceHeader = lastAudioAMFObj.isNew() | bSendPacket2;
					lastAudioAMFObj.setNew(false);

					long tc = 0;

					// Absolute mode stamps the frame with its own time plus the cursor's start
					// offset, and is used for one frame only.
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						tc = sample2TC(sample) + cursor.getStartTCOffset();
						// A negative absolute time drops the frame without advancing sample or
						// lastTC; the flag is already cleared, so the next frame takes the delta
						// path.
						if (tc < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						tc = sample2TC(sample) - lastTC;

					lastTC += tc;
					sample += samplesPerFrame;

					cursor.setLastAudioTC(lastTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastTC);
					currentSample = sample;
					results.setLastTC(lastTC);
					results.incAudioPackets();

					packetCount1++;

					{
						boolean addExtraByte = false;

						// zeroTC clears only the value written to the header; lastTC and the
						// cursor still advance.
						if (zeroTC)
							tc = 0;

						workBuffer[0] = (byte) (0x000000FF & packetID);
						int hs = 1;

						// Each branch that writes a field forces the later ones too, so the header
						// is 1, 4, 8 or 12 bytes: nothing, timecode only, size and timecode, or
						// all fields when src changes.
						if (bForceHeader || lastAudioAMFObj.getSrc() != src)
						{
							workBuffer[8] = (byte) (0x000000FF & (src));
							workBuffer[9] = (byte) (0x000000FF & (src >> 8));
							workBuffer[10] = (byte) (0x000000FF & (src >> 16));
							workBuffer[11] = (byte) (0x000000FF & (src >> 24));
							lastAudioAMFObj.setSrc(src);
							hs += 4;
							bForceHeader = true;
						}

						if (bForceHeader || lastAudioAMFObj.getSize() != size)
						{
							// Size is written as three bytes, most significant first.
							workBuffer[4] = (byte) (0x000000FF & (byte) (size >> 16));
							workBuffer[5] = (byte) (0x000000FF & (byte) (size >> 8));
							workBuffer[6] = (byte) (0x000000FF & (byte) (size));
							workBuffer[7] = (byte) (0x000000FF & (byte) (type));
							lastAudioAMFObj.setSize(size);
							lastAudioAMFObj.setType(type);
							hs += 4;
							bForceHeader = true;
						}

						if (bForceHeader || lastAudioAMFObj.getTimecode() != tc)
						{
							// Timecodes that do not fit in three bytes are written as 0xFFFFFF
							// with the full four-byte value sent after the header.
							if (tc >= 0xFFFFFF)
							{
								workBuffer[1] = (byte) 0xFF;
								workBuffer[2] = (byte) 0xFF;
								workBuffer[3] = (byte) 0xFF;
								addExtraByte = true;
							}
							else
							{
								workBuffer[1] = (byte) (0x0000000000FF & (tc >> 16));
								workBuffer[2] = (byte) (0x0000000000FF & (tc >> 8));
								workBuffer[3] = (byte) (0x0000000000FF & (tc));
							}
							lastAudioAMFObj.setTimecode(tc);
							hs += 3;
							bForceHeader = true;
						}

						// Ids of 64 or more take a two-byte form: the format bits alone in the
						// first byte and id minus 64 in the second, then the header fields from
						// workBuffer[1] onward.
						if (packetID >= 64)
						{
							byte[] header2 = new byte[2];
							switch (hs)
							{
								case 1:
									header2[0] = (byte) 0xC0;
									break;
								case 4:
									header2[0] = (byte) 0x80;
									break;
								case 8:
									header2[0] = (byte) 0x40;
									break;
								case 12:
									header2[0] = (byte) 0x00;
									break;
							}
							header2[1] = (byte) ((packetID - 64) & 0x000000FF);
							httpChunkWriter.write(header2, 0, 2);
							httpChunkWriter.write(workBuffer, 1, hs - 1);
							packetsSize += hs + 1;
						}
						else
						{
							// The two top bits of the first byte tell which header size follows:
							// 0xC0 for 1 byte, 0x80 for 4, 0x40 for 8 and 0x00 for 12.
							switch (hs)
							{
								case 1:
									workBuffer[0] |= (byte) 0xC0;
									break;
								case 4:
									workBuffer[0] |= (byte) 0x80;
									break;
								case 8:
									workBuffer[0] |= (byte) 0x40;
									break;
								case 12:
									workBuffer[0] |= (byte) 0x00;
									break;
							}
							httpChunkWriter.write(workBuffer, 0, hs);
							packetsSize += hs;
						}

						if (addExtraByte)
						{
							workBuffer[0] = (byte) (0x000000FF & (byte) (tc >> 24));
							workBuffer[1] = (byte) (0x000000FF & (byte) (tc >> 16));
							workBuffer[2] = (byte) (0x000000FF & (byte) (tc >> 8));
							workBuffer[3] = (byte) (0x000000FF & (byte) (tc));
							httpChunkWriter.write(workBuffer, 0, 4);
							packetsSize += 4;
						}

						// The prefix byte and the four sync bytes go out before the frame body;
						// they are the 5 extra bytes counted in size.
						header.getSyncHeader(syncHeader);
						httpChunkWriter.write(packetHeader, 0, 1);
						packetsSize++;

						httpChunkWriter.write(syncHeader, 0, 4);
						packetsSize += 4;

						// chunkNumbers[1] counts frames written.
						chunkNumbers[1]++;

						if (size > 0)
						{
							int chunkLen = 0;
							int totalSize = bitstream.framesize;
							int writeSize = 0;
							// The first chunk already holds the 5 bytes of prefix and sync header,
							// so it carries chunk size minus 5 bytes of frame body.
							int i = 5;

							do
							{
								// Every later chunk starts with a one-byte-form header (0xC0 bits,
								// or the two-byte form for ids of 64 or more), plus the four-byte
								// timecode again when it was extended.
								if (i == 0)
								{
									// calc prefix bytes
									if (packetID >= 64)
									{
										workBuffer[0] = (byte) (0xC0);
										workBuffer[1] = (byte) ((packetID - 64) & (byte) 0x000000FF);
										httpChunkWriter.write(workBuffer, 0, 2);
										packetsSize += 2;
									}
									else
									{
										workBuffer[0] = (byte) (0x000000FF & (packetID));
										workBuffer[0] |= 0xC0;
										httpChunkWriter.write(workBuffer, 0, 1);
										packetsSize++;
									}

									if (addExtraByte)
									{
										workBuffer[0] = (byte) (0x000000FF & (tc >> 24));
										workBuffer[1] = (byte) (0x000000FF & (tc >> 16));
										workBuffer[2] = (byte) (0x000000FF & (tc >> 8));
										workBuffer[3] = (byte) (0x000000FF & (tc));
										httpChunkWriter.write(workBuffer, 0, 4);
										packetsSize += 4;
									}
								}

								// Example: chunk size 128 and a 417-byte frame give 123 bytes,
								// then 128, 128 and 38 bytes.
								writeSize = cursor.getWriteControl().getChunkSize() - i;
								if (writeSize > totalSize - chunkLen)
									writeSize = totalSize - chunkLen;

								try
								{
									httpChunkWriter.write(bitstream.frame_bytes, chunkLen, writeSize);
									packetsSize += writeSize;
								}
								catch (Exception e)
								{
									// A failed write is logged and the offset still advances, so
									// the loop ends once all bytes have been attempted.
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(1147 / 209, "") + chunkLen + "" + writeSize + FileChunk.copyValueOf(5 * 5, "") + e.toString());
								}
								chunkLen += writeSize;
								i = 0;
							}
							while (chunkLen != totalSize);

						}

						// Frees the frame so the next readFrame moves on.
						bitstream.closeFrame();
					}

					if (seekTC2 == 0)
					{
						if (packetCount1 > 0)
							break;
						continue;
					}

					if (lastTC >= seekTC2)
						break;
				}
			}
			// End is reported only when the reader ran out of frames, not when the loop broke
			// early.
			if (header == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 29 * 51) + e.toString());
			e.printStackTrace();
		}

		// Totals are recorded even after an exception, covering the bytes written before it.
		results.setTotalSize(packetsSize);
		chunkNumbers[0] += packetsSize;
		return packetsSize;
	}

	/**
	 * Returns the cached value once readMetadata has set it, 0 included; otherwise opens its own
	 * reader and Bitstream and computes it without changing the fields, which the locals below
	 * shadow.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		long result = 0;

		boolean isVBR = false;
		int frequency = 0;
		int samplesPerFrame = 0;
		long streamSize = 0;
		long maxFrames = 0;
		long duration = 0;

		Bitstream bitstream = null;
		IRandomAccessReader fileStream = null;

		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			fileStream.open();

			bitstream = new Bitstream(fileStream);

			Header header = bitstream.readFrame();
			if (header != null)
			{
				frequency = header.frequency();
				samplesPerFrame = header.samples_per_frame();
				long headerOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				streamSize = fileStream.length() - headerOffset - tailOffset;
				isVBR = header.vbr();
				maxFrames = header.max_number_of_frames((int) streamSize);

				if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
				else
					duration = 0;

				bitstream.closeFrame();
			}

			bitstream.close();
			fileStream.close();
			// Any exception in this pass leaves result at 0.
			result = duration;
		}
		catch (Exception e)
		{
		}

		// Same refinement as in readMetadata, working on the local reader; an exception leaves the
		// first estimate in result.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();

				long pfpos = -1;
				int sumFrameSize = 0;
				int numFrames = 0;

				// walk across the file and determine byte frame sizes
				while (true)
				{
					// calculate the size of this frame
					if (pfpos > 0)
					{
						sumFrameSize += (fileStream.getFilePointer() - pfpos);
						numFrames++;

						// don't read the whole file...stop at the check window
						if (numFrames > calculateMoreAccurateFrameWindow)
							break;
					}

					pfpos = fileStream.getFilePointer();

					Header frame = bitstream.readFrame();
					if (frame == null)
						break;

					bitstream.closeFrame();
				}

				if (numFrames > 0)
				{
					double avgFrameSize = sumFrameSize / (numFrames * 1.0);

					if (avgFrameSize > 0)
					{
						// replace original maxFrames value with more accurate one
						maxFrames = (int) Math.round(streamSize / avgFrameSize);

						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);

						result = duration;
					}
				}

			}
			catch (Exception e)
			{
			}
		}

		// Final close of the local reader whatever happened above.
		try
		{
			if (fileStream != null)
				fileStream.close();
		}
		catch (Exception e)
		{
		}
		fileStream = null;

		return result;
	}

	/**
	 * Zero before init; after close, whatever the raw reader reports.
	 */
	public long getLength()
	{
		return this.fileStream != null ? this.fileStream.length() : 0;
	}

	/**
	 * Requires init to have built fileStream.
	 */
	public String getPath()
	{
		return this.fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Same frame loop and timing as the other writePackets, but each frame becomes an AMFPacket
	 * added to amfPackets instead of being written as chunks, and the byte count comes from each
	 * packet's size.
	 */
	@Override
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] chunkNumbers, FastPlaySettings fastPlaySettings)
	{
		int packetsSize = 0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return packetsSize;
		}

		if (duration <= 0)
		{
			results.setHitEnd(true);
			return packetsSize;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return packetsSize;
			}
		}


		Header header = null;

		int packetCount1 = 0;

		long seekTC2 = writeControl.getMaxTC();

		long lastTC = cursor.getLastAudioTC();
		long sample = currentSample;

		try
		{
			while ((header = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
					}
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.copyValueOf(-11 - -18, "") + bitstream.framesize
									+ FileChunk.copyValueOf(717 / 189, ""));
							bitrateErrorSent = true;
						}

						break;
					}

					long tc = 0;

					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						tc = sample2TC(sample) + cursor.getStartTCOffset();
						if (tc < 0)
						{
							bitstream.closeFrame();
							continue;
						}
					}
					else
						tc = sample2TC(sample) - lastTC;

					lastTC += tc;
					sample += samplesPerFrame;

					cursor.setLastAudioTC(lastTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(lastTC);
					currentSample = sample;
					results.setLastTC(lastTC);
					results.incAudioPackets();

					packetCount1++;

					AMFPacket amfPacket = createPacket(header);
					// Collected packets carry the absolute time, not the delta used for header
					// fields.
					amfPacket.setAbsTimecode(lastTC);

					amfPackets.add(amfPacket);

					int packetSize = amfPacket.getSize();

					packetsSize += packetSize;
					
					chunkNumbers[1]++;

					bitstream.closeFrame();

					if (seekTC2 == 0)
					{
						if (packetCount1 > 0)
							break;
						continue;
					}

					if (lastTC >= seekTC2)
						break;
				}
			}
			if (header == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", -54 - -7) + e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(packetsSize);
		chunkNumbers[0] += packetsSize;
		return packetsSize;
	}	
	
	/**
	 * Builds one packet of type 8 holding the prefix byte, the four sync bytes and the frame body,
	 * 5 bytes more than the frame size.
	 */
	protected AMFPacket createPacket(Header header)
	{
		// Must be called before closeFrame, while bitstream still holds this frame's size and
		// bytes.
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);

		try
		{
			amfPacket.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			// Errors are logged and the packet is still returned, possibly only partly filled.
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.valueOf("", 49 + 22) + e.toString());
			e.printStackTrace();
		}

		return amfPacket;
	}
}
