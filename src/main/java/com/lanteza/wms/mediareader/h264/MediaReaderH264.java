/*
 * Reads a media file whose sample index is an atom tree and turns its tracks into metadata, seek
 * positions and timed audio, video and data messages. It writes those messages either as chunked
 * bytes straight to an output stream or as AMFPacket objects. Calls go in this order:
 * setMediaReaderItem and setProperties, then init, open, seek or setStreamPosition, the write
 * methods, and close; init must come before open because open uses the readers that init creates.
 * An H264Cursor walks samples in playback order, while read-ahead requests load the sample bytes
 * in blocks ahead of it on the I/O scheduler. The write loops change the cursor, the shared
 * chunkHeaderValues array, the work buffer and the read-ahead queue inside blocks synchronized on
 * lock, which init sets to the stream when one is given.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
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
import java.util.List;

import org.apache.log4j.Level;

/**
 * Acts as its own IQTDataDataToAMF handler by default, so dataDataToAMF below converts data-track
 * samples unless dataDataToAMFHandler is replaced.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF {
    protected MediaReaderItem mediaReaderItem = null;
    protected IMediaStream stream = null;
    /**
     * Monitor held by open and by each write loop for one sample at a time; init swaps it for the
     * stream object when a stream is given, so the reader and any code locking that same stream
     * share one monitor.
     */
    protected Object lock = new Object();
    protected String mediaReaderType = Base64.valueOf("", 725 / 179);
    protected String mediaReaderExt = Base64.valueOf("", 41 * 29);
    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = Base64.valueOf("", -33 - 20);
    protected QTMediaContainer container = null;
    /**
     * Playback cursor created in open; every write loop reads its current sample, type and time
     * and then advances it, and seek, rewind and setStreamPosition reposition it.
     */
    protected H264Cursor cursor = null;
    /**
     * Separate cursor used only by tiggerNextReadAhead to walk forward from the end of the last
     * read-ahead request, so collecting samples to prefetch never moves the playback cursor.
     */
    protected H264Cursor cursorReadAhead = null;
    /**
     * Read-ahead request whose packets are being consumed; nextReadAhead is the prefetched request
     * started once a packet past the trigger point is served, so up to two requests are in flight.
     */
    protected H264ReadAheadRequest currReadAhead = null;
    protected H264ReadAheadRequest nextReadAhead = null;
    /**
     * When true, request objects that no longer hold the wanted sample go into readAheadCache and
     * tiggerNextReadAhead reuses them instead of allocating new ones; when false they are dropped.
     */
    protected boolean cacheReadAhead = false;
    protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
    /**
     * Byte budget for one read-ahead request: samples are added until their total exceeds it, so
     * one request can hold one sample more than this. The trigger defaults to half of it and marks
     * how far into a request playback must get before the next request starts.
     */
    protected int readAheadSize = 64 * 1024;
    protected int readAheadTrigger = readAheadSize / 2;
    protected int indexBufferSize = 16384;
    /**
     * Chooses which pair of sizes readMetadata reports under the primary width and height keys:
     * the display size when true, the coded frame size when false.
     */
    protected boolean useDisplaySize = true;
    /**
     * Two readers over the same file: videoFileStream serves sample reads for the read-ahead
     * requests and getLength, while metaFileStream parses the index and is closed and set to null
     * after open when the parse context holds no reference to it.
     */
    protected IRandomAccessReader videoFileStream = null;
    protected IRandomAccessReader metaFileStream = null;
    /**
     * List holding one ByteBuffer with the serialized metadata message after open; it is null
     * before open and after close.
     */
    protected List metaData = null;
    /**
     * Duration in milliseconds filled by readMetadata; -1 means not yet known, which makes
     * getDuration parse the file itself.
     */
    protected long duration = -1;
    protected long length = 0;
    /**
     * Sample counts taken from the cursor in open and reset to -1 by close; writePackets uses
     * videoSampleCount to spot the last video sample.
     */
    protected long videoSampleCount = -1;
    protected long audioSampleCount = -1;
    protected long dataSampleCount = -1;
    /**
     * Scratch buffer shared by directOutput and directOutputBuf for headers and message prefixes;
     * checkWorkBuffer grows it to the chunk size before each write loop.
     */
    protected byte[] chunkWorkBuffer = null;
    /**
     * Per-sample message values shared by the write loops and the output methods: index 0 holds
     * the message type, 1 the payload size set by directOutput, 2 the timecode in milliseconds
     * (absolute or a delta), and 3 the first payload byte from getFirstByte.
     */
    protected int[] chunkHeaderValues = null;
    protected boolean doSendVideoTrakInfo = false;
    protected boolean doSendAudioTrakInfo = false;
    /**
     * One-shot flag armed by startPlayback and cleared by the first writeGeneratedKeyFrame or
     * sendVideoTrakData call that reads it, so at most one such call per arming brackets its
     * output with enhanced commands.
     */
    protected boolean doSendEnhanceSeek = false;
    /**
     * Makes open log a failure only once until an open succeeds, so repeated retries on a missing
     * or broken file do not flood the log.
     */
    protected boolean errorReported = false;
    /**
     * First payload byte of every audio message (175 is 0xAF, the same byte sendAudioTrakData
     * writes); readMetadata may switch it to 47. audioExtraSize is the number of generated header
     * bytes before audio sample data: 2 by default, 1 after that switch.
     */
    protected int audioType = 175;
    protected int audioExtraSize = 2;
    protected String randomAccessReaderClass = FileChunk.copyValueOf(761 / 209, "");
    protected IApplicationInstance appInstance = null;
    /**
     * With videoCodec left at 7, writePackets still walks video for clients that do not receive
     * video but sends those frames with an empty payload. audioCodec 10 lets the AMFPacket writer
     * emit audio config packets; readMetadata can change it to 2, which stops them.
     */
    protected int videoCodec = 7;
    protected int audioCodec = 10;
    protected boolean openAudioTrack = true;
    protected boolean openVideoTrack = true;
    /**
     * Which track of each kind open, readMetadata and the codec-config lookups use; they must be
     * set before open to take effect on the cursor.
     */
    protected int trackIndexVideo = 0;
    protected int trackIndexAudio = 0;
    protected int trackIndexData = 0;
    /**
     * Character set dataDataToAMF uses to decode text samples; an unsupported name leaves the text
     * empty because the decode exception is swallowed.
     */
    protected String trackDataCharSet = FileChunk.copyValueOf(93-66, "");
    protected IQTDataDataToAMF dataDataToAMFHandler = this;

    public MediaReaderH264() {
        super();
        // Five slots, of which the write paths shown use indexes 0 to 3.
        chunkHeaderValues = new int[5];
    }

    static long unsetTimecode = -1;


    /**
     * Reads overrides for the read-ahead, index buffer, reader class and display-size settings,
     * each falling back to the field's current value when the property is absent.
     */
    public void setProperties(WMSProperties props) {
        readAheadSize = props.getPropertyInt(Base64.valueOf("", 121 + 87), readAheadSize);
        // The trigger is recomputed from the possibly new size before its own override is read, so
        // setting only the size to 131072 yields a trigger of 65536.
        readAheadTrigger = readAheadSize/2;
        readAheadTrigger = props.getPropertyInt(FileChunk.copyValueOf(-43 - -7, ""), readAheadTrigger);
        indexBufferSize = props.getPropertyInt(FileChunk.copyValueOf(74 + 38, ""), indexBufferSize);
        cacheReadAhead = props.getPropertyBoolean(FileChunk.copyValueOf(20 + 97, ""), cacheReadAhead);
        randomAccessReaderClass = props.getPropertyStr(FileChunk.copyValueOf(308 / 63, ""), randomAccessReaderClass);
        useDisplaySize = props.getPropertyBoolean(FileChunk.copyValueOf(1508 / 223, ""), useDisplaySize);
        
        if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled()) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(736 / 152, "")+readAheadSize);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.copyValueOf(901 / 195, "")+readAheadTrigger);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", 34-15)+indexBufferSize);
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.valueOf("", 90+93)+randomAccessReaderClass);
        }
    }

    public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
        this.mediaReaderItem = mediaReaderItem;
    }

    /**
     * Stores the context and creates both file readers but opens nothing; setMediaReaderItem must
     * have been called first because the file extension comes from the media reader item.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String mediaDir, String mediaName){

        this.appInstance = appInstance;
        this.stream = stream;
        // With a null stream the private lock object stays in use.
        lock = stream == null ? lock : stream;
        this.mediaReaderType = this.mediaReaderType.toLowerCase();
        this.mediaReaderExt = this.mediaReaderType;
        this.basePath = mediaDir;
        this.mediaName = mediaName;
        mediaExtension = this.mediaReaderItem.getFileExtension();

        // Both readers are built from the same class name, directory, name and extension, so they
        // address the same file with separate positions.
        metaFileStream  = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, mediaDir, mediaName, mediaExtension, stream);
        videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, mediaDir, mediaName, mediaExtension, stream);

        // Listeners are told after both readers exist and before any open.
        this.appInstance.notifyMediaReaderInit(this, stream);
    }

    public void open(String mediaDir, String mediaName) {
        synchronized (lock) {
            // Reopening while the index reader is open first runs close, which resets the cursor,
            // metadata and counts.
            if (metaFileStream.isOpen())
                close();

            try {
                metaFileStream.open();
                videoFileStream.open();
                // A successful open turns failure logging back on.
                errorReported = false;
            } catch (Exception e) {
                if (!errorReported) {
                    WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.copyValueOf(58 + 74, "")+e.toString(), null, FileChunk.copyValueOf(762 / 175, ""), "", 404, this.mediaName);
                }
                errorReported = true;
            }
            // Stops here when the index reader could not be opened, leaving container null so
            // isOpen stays false.
            if (metaFileStream == null || !metaFileStream.isOpen()) {
                return;
            }
            try {
                // The file size is cached in length, while getLength reports the sample reader's
                // own length.
                length = metaFileStream.length();

                // The parse context carries the client id, index buffer size, index reader and
                // which track kinds to parse; with openAudioTrack or openVideoTrack false those
                // tracks are not parsed.
                QTParseContext qtParseContext = new QTParseContext();
                qtParseContext.setClientId(stream.getClientId());
                qtParseContext.setIndexBufferSize(indexBufferSize);
                qtParseContext.setIndexFilePtr(metaFileStream);
                qtParseContext.setParseAudioTrack(openAudioTrack);
                qtParseContext.setParseVideoTrack(openVideoTrack);

                container = QTUtils.parseQTMediaContainer(metaFileStream, metaFileStream.length(), qtParseContext);
                if (container != null) {
                    // Order matters: listeners hear about the open before metadata exists, and
                    // about metadata extraction only after readMetadata has filled metaData and
                    // duration.
                    appInstance.notifyMediaReaderOpen(this, stream);
                    readMetadata();
                    appInstance.notifyMediaReaderExtractMetaData(this, stream);

                    QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
                    QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
                    QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

                    // The cursor is built over the selected tracks; any of them may be null when
                    // the file lacks that kind, and readMetadata has already run, so duration is
                    // set before playback starts.
                    cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 2);
                    if (cursor != null) {
                        videoSampleCount = cursor.getVideoSampleCount();
                        audioSampleCount = cursor.getAudioSampleCount();
                        dataSampleCount = cursor.getDataSampleCount();
                    }

                    //Close the meta file if we can;
                    if (qtParseContext.getIndexRefCount() <= 0) {
                        // A reference count of zero or less means the parsed index holds no reader
                        // it will read later, so the index reader can be released now; close then
                        // skips it because the field is null.
                        metaFileStream.close();
                        metaFileStream = null;
                    }
                }

                // A parse that returns no container is logged once and leaves the reader not open.
                if (container == null) {
                    if (!errorReported) {
                        WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.copyValueOf(54 - -30, ""), null, FileChunk.copyValueOf(459 / 73, ""), "", 500, this.mediaName);
                    }
                    errorReported = true;
                }
            } catch (Exception e) {
                if (!errorReported) {
                    WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.valueOf("", 49*3)+e.toString(), null, FileChunk.copyValueOf(17 - -1, ""), "", 404, this.mediaName);
                }
                errorReported = true;
                // Any failure during parsing or metadata building leaves the reader not open, even
                // if the container was already parsed.
                container = null;
            }

        }
    }

    /**
     * Open means a container was parsed; readers being open is not enough.
     */
    public boolean isOpen() {
        return container != null;
    }

    /**
     * Releases the readers and cursor and resets every derived value so a later open starts fresh;
     * the reader objects themselves are kept for open to reuse.
     */
    public void close() {
        // Cleared first so isOpen and the container checks in seek and the write entry points see
        // a closed reader even if closing a stream throws.
        container = null;
        try {
            if (videoFileStream != null)
                videoFileStream.close();
            if (metaFileStream != null)
                metaFileStream.close();
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            // A failure closing one resource skips the closes after it in the try block, but the
            // state below is still reset.
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.copyValueOf(103 - 32, "")+e.toString());
        }

        metaData = null;
        duration = -1;
        videoSampleCount = -1;
        dataSampleCount = -1;
        audioSampleCount = -1;
        cursor = null;
        length = 0;

        // Requires init to have set appInstance.
        appInstance.notifyMediaReaderClose(this, stream);
    }

    /*
     * MetaData System
     */
    protected void readMetadata() {
        // Rebuilds metaData from container; with no container it is set to null, so getMetadata
        // returns null.
        if (container==null) {
            metaData = null;
            return;
        }

        // A fresh list each call, holding one serialized message.
        metaData = new ArrayList();
        AMFDataMixedArray metaMixedArray = new AMFDataMixedArray();

        QTAtommoov moovAtom = container.getMoovAtom();
        QTAtomtrak videoTrackAtom = moovAtom.getVideoTrack(trackIndexVideo);
        // The stbl atoms are null when the selected track is missing, and every later block checks
        // them before use.
        QTAtomstbl videoStblAtom = videoTrackAtom==null ? null : videoTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
        QTAtomtrak audioTrackAtom = moovAtom.getAudioTrack(trackIndexAudio);
        QTAtomstbl audioStblAtom = audioTrackAtom==null ? null : audioTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

        AMFDataArray trakArray = new AMFDataArray();
        // One object per track in file order, with that track's media timescale and duration, a
        // constant string entry and an array naming each of the track's sample data types.
        for (int t=0; t<moovAtom.getTrakCount(); t++) {
            QTAtomtrak trak = moovAtom.getTrak(t);
            if (trak==null) continue;

            AMFDataObj trakObj = new AMFDataObj();
            trakObj.put(FileChunk.copyValueOf(36 + 52, ""), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
            trakObj.put(FileChunk.copyValueOf(1059/181, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
            trakObj.put(FileChunk.copyValueOf(37 + 36, ""), new AMFDataItem(Base64.valueOf("", 62-63)));

            AMFDataArray segArray = new AMFDataArray();
            for (Object segType : trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes()) {
                AMFDataObj segObj = new AMFDataObj();
                String segTypeStr = (String)segType;
                segObj.put(Base64.valueOf("", 256/44), new AMFDataItem(segTypeStr));
                segArray.add(segObj);
            }
            trakObj.put(Base64.valueOf("", 49*25), segArray);

            trakArray.add(trakObj);
        }
        metaMixedArray.put(FileChunk.copyValueOf(9 - -36, ""), trakArray);

        if (audioStblAtom!=null) {
            // Channel count and audio media timescale, for example 2 and 44100.
            metaMixedArray.put(FileChunk.copyValueOf(35*25, ""), new AMFDataItem(audioStblAtom.getAudioChannels()));
            metaMixedArray.put(FileChunk.copyValueOf(592/114, ""), new AMFDataItem(audioTrackAtom.getMdiaAtom().getTimescale()));
        }

        if (videoStblAtom!=null) {
            long videoTimescale = videoTrackAtom.getMdiaAtom().getTimescale();
            double videoFrameRate = 0;
            // Frame rate from the first time-to-sample entry: the media timescale divided by the
            // value at (0, 1) of that table, e.g. 30000 / 1001 = 29.97. The double division gives
            // infinity or NaN instead of throwing when a value is zero; without the table the rate
            // stays 0.
            if (videoStblAtom.getTimeToSample()!=null) {
                long videoFrameDuration = (long) videoStblAtom.getTimeToSample().get(0, 1);
                videoFrameRate = (double)videoTimescale/(double)videoFrameDuration;
            }
            metaMixedArray.put(Base64.valueOf("", 45-17), new AMFDataItem(videoFrameRate));
        }

        metaMixedArray.put(Base64.valueOf("", 78+90), new AMFDataItem(2.0));

        if (videoStblAtom!=null) {
            // Level and profile come from the avcC record when the video sample description has
            // one.
            AVCCData avccData = videoStblAtom.getAVCCData();
            if (avccData!=null) {
                metaMixedArray.put(FileChunk.copyValueOf(-14 - 32, ""), new AMFDataItem(avccData.getAvcLevel()));
                metaMixedArray.put(Base64.valueOf("", 39*27), new AMFDataItem(avccData.getAvcProfile()));
            }
        }

        if (audioStblAtom!=null) {
            // Only the first sample data type of each track is reported.
            metaMixedArray.put(FileChunk.copyValueOf(37*19, ""), new AMFDataItem(audioStblAtom.getDataTypes().get(0)));
        }

        if (videoStblAtom!=null) {
            metaMixedArray.put(FileChunk.copyValueOf(713/110, ""), new AMFDataItem(videoStblAtom.getDataTypes().get(0)));
        }

        if (videoStblAtom!=null) {
            // The primary width and height follow useDisplaySize, and both size pairs are also
            // added under their own keys below.
            if (useDisplaySize) {
                metaMixedArray.put(Base64.valueOf("", 43*17), new AMFDataItem(videoStblAtom.getDisplayWidth()));
                metaMixedArray.put(Base64.valueOf("", 5*61), new AMFDataItem(videoStblAtom.getDisplayHeight()));
            } else {
                metaMixedArray.put(Base64.valueOf("", 31 - -6), new AMFDataItem(videoStblAtom.getFrameWidth()));
                metaMixedArray.put(Base64.valueOf("", 488/124), new AMFDataItem(videoStblAtom.getFrameHeight()));
            }
            metaMixedArray.put(FileChunk.copyValueOf(1160/177, ""), new AMFDataItem(videoStblAtom.getFrameWidth()));
            metaMixedArray.put(FileChunk.copyValueOf(35*13, ""), new AMFDataItem(videoStblAtom.getFrameHeight()));
            metaMixedArray.put(FileChunk.copyValueOf(41*31, ""), new AMFDataItem(videoStblAtom.getDisplayWidth()));
            metaMixedArray.put(FileChunk.copyValueOf(923/184, ""), new AMFDataItem(videoStblAtom.getDisplayHeight()));
            // The stbl frame rate is added only when positive.
            double frameRate = videoStblAtom.getFrameRate();
            if (frameRate>0)
                metaMixedArray.put(Base64.valueOf("", 35*31), new AMFDataItem(frameRate));
        }

        // Offset of the moov atom plus 8, which skips the atom's 4-byte size and 4-byte type.
        long moovAtomPos = container.getMoovAtom().getOffset() + 8L;
        metaMixedArray.put(FileChunk.copyValueOf(3*33, ""), new AMFDataItem(moovAtomPos));


        WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
        double audioDuration = 0;
        // Each track's duration in seconds is its media duration divided by its timescale, e.g.
        // 441000 / 44100 = 10.0 s of audio.
        if (audioTrackAtom!=null) {
            long audioTimescale = audioTrackAtom.getMdiaAtom().getTimescale();
            long audioDurationInt = audioTrackAtom.getMdiaAtom().getDuration();
            audioDuration = (double)audioDurationInt/(double)audioTimescale;
            logger.debug(Base64.valueOf("", -9 - -53)+audioDuration+""+audioTimescale+""+audioDurationInt);
        }

        double videoDuration = 0;
        if (videoTrackAtom!=null) {
            long videoTimescale = videoTrackAtom.getMdiaAtom().getTimescale();
            long videoDurationInt = videoTrackAtom.getMdiaAtom().getDuration();
            videoDuration = (double)videoDurationInt/(double)videoTimescale;
            logger.debug(FileChunk.copyValueOf(25 - 16, "")+videoDuration+""+videoTimescale+""+videoDurationInt);
        }


        logger.debug(FileChunk.copyValueOf(340 / 77, "")+Math.max(audioDuration, videoDuration));

        // The longer track wins: 10.0 s of audio and 300300 / 30000 = 10.01 s of video give 10.01
        // s, stored in the field as Math.round(10010.0) = 10010 ms while the metadata keeps
        // seconds.
        double duration = Math.max(audioDuration, videoDuration);
        long durationMillis = Math.round(duration*1000.0);
        this.duration = durationMillis;
        metaMixedArray.put(FileChunk.copyValueOf(61 * 63, ""), new AMFDataItem(duration));

        // The message is an AMF list of a name string followed by the mixed array, serialized once
        // and wrapped for reuse.
        AMFDataList list = new AMFDataList();
        list.add(new AMFDataItem(FileChunk.copyValueOf(53*29, "")));
        list.add(metaMixedArray);

        byte[] outbuf = list.serialize();

        metaData.add(ByteBuffer.wrap(outbuf));

        // One audio data type, or another type that lacks an esds config in sample description 0,
        // switches audio to a one-byte message header and audioCodec 2. Each audio message then
        // carries only audioType before the sample, and the AMFPacket writer sends no audio
        // config.
        if (audioStblAtom!=null)  {
            List dataTypes = audioStblAtom.getDataTypes();
            byte[] aacData = getAudioCodecConfig(0);
            if (dataTypes.contains(Base64.valueOf("", 63*47)) || (dataTypes.contains(FileChunk.copyValueOf(828/125, "")) && aacData==null)) {
                audioType = 47;
                audioExtraSize = 1;
                audioCodec = 2;
            }
        }
    }

    /**
     * Returns the cached duration when open; otherwise opens a temporary reader, parses the whole
     * index and returns the longest track duration in milliseconds without storing it, so repeated
     * calls on a closed reader parse again.
     */
    public long getDuration() {
        if (this.duration>=0)
            return this.duration;

        IRandomAccessReader metaFile = null;
        double duration = 0;
        try {
            // A separate reader, so this call does not disturb the playback readers.
            metaFile = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
            metaFile.open();

            QTParseContext qtParseContext = new QTParseContext();
            qtParseContext.setClientId(stream.getClientId());
            // Any exception from creating, opening or parsing, including a null container, leaves
            // duration at 0, and the method returns 0.
            QTMediaContainer container = QTUtils.parseQTMediaContainer(metaFile, metaFile.length(), qtParseContext);

            QTAtomtrak videoTrackAtom = container.getMoovAtom().getVideoTrack(trackIndexVideo);

            QTAtomtrak audioTrackAtom = container.getMoovAtom().getAudioTrack(trackIndexAudio);


            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
            double audioDuration = 0;
            if (audioTrackAtom!=null) {
                long audioTimescale = audioTrackAtom.getMdiaAtom().getTimescale();
                long audioDurationInt = audioTrackAtom.getMdiaAtom().getDuration();
                audioDuration = (double)audioDurationInt/(double)audioTimescale;
                logger.debug(FileChunk.copyValueOf(21*49, "")+audioDuration+""+audioTimescale+""+audioDurationInt);
            }

            double videoDuration = 0;
            if (videoTrackAtom!=null) {
                long videoTimescale = videoTrackAtom.getMdiaAtom().getTimescale();
                long videoDurationInt = videoTrackAtom.getMdiaAtom().getDuration();
                videoDuration = (double)videoDurationInt/(double)videoTimescale;
                logger.debug(FileChunk.copyValueOf(71 + 67, "")+videoDuration+""+videoTimescale+""+videoDurationInt);
            }

            duration = Math.max(audioDuration, videoDuration);
        } catch (Exception e) {
        }
        // The temporary reader is closed whether or not parsing succeeded.
        if (metaFile!=null) {
            try { metaFile.close(); } catch (Exception e1) {}
        }
        metaFile = null;
        long durationMillis = Math.round(duration*1000.0);

        return durationMillis;
    }

    /**
     * Without a container, an H264StreamPosition with default values is returned; otherwise the
     * cursor's audio, video and data sample numbers.
     */
    public IMediaReaderStreamPosition getStreamPosition() {
        if (container == null)
            return new H264StreamPosition();
        else
            return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.getDataSample());
    }

    /**
     * Only non-negative sample numbers are applied, so -1 for a track, as internalSeek builds when
     * no keyframe is found, leaves that track where it is. The cast requires a position produced
     * by this reader class.
     */
    public void setStreamPosition(IMediaReaderStreamPosition streamPos) {
        if (container == null)
            return;

        H264StreamPosition h264StreamPos = (H264StreamPosition)streamPos;

        long audioPos = h264StreamPos.getAudioSample();
        long videoPos = h264StreamPos.getVideoSample();
        long dataPos = h264StreamPos.getDataSample();

        if (audioPos >= 0)
            cursor.setAudioSample(audioPos);
        if (videoPos >= 0)
            cursor.setVideoSample(videoPos);
        if (dataPos >= 0)
            cursor.setDataSample(dataPos);
    }

    /**
     * Reads the length from the sample reader each time; the length field set in open is not used
     * here.
     */
    public long getLength() {
        if (videoFileStream != null) {
            return videoFileStream.length();
        }
        return 0;
    }

    public String getMediaExtension() {
        return mediaExtension;
    }

    public List getMetadata() {
        return metaData;
    }

    public String getPath() {
        return basePath;
    }

    /**
     * Moves all three tracks back to sample 0 without clearing any at-end state.
     */
    public void rewind() {
        if (container == null)
            return;
        cursor.setAudioSample(0);
        cursor.setVideoSample(0);
        cursor.setDataSample(0);
    }

    /**
     * Negative timecodes are clamped to 0 before seeking.
     */
    public PlaylistSeekResult seek(long timecode, int seekMode) {
        if (timecode <= 0) timecode = 0L;
        return internalSeek(timecode, seekMode);
    }

    /**
     * Maps a time in milliseconds to a sample on each present track; for key seek modes it also
     * computes a second position that starts video on a keyframe with audio and data aligned to
     * it. setResults carries the plain per-track position and setVideoStreamPos the
     * keyframe-aligned one.
     */
    protected PlaylistSeekResult internalSeek(long timecodeMillis, int seekMode) {
        PlaylistSeekResult seekResult = new PlaylistSeekResult(timecodeMillis);
        if (container == null)
            return seekResult;

        // -1 marks a track as absent or not positioned; later branches test these values against
        // 0.
        long audioTimecode = -1;
        long videoTimecode = -1;
        long keySample = -1;
        long videoSample = -1;
        long audioSample = -1;
        long dataSample = -1;

        // Each track converts milliseconds to its own timescale before looking up the sample,
        // since tracks may use different timescales.
        if (cursor.containsAudio()) {
            audioTimecode = cursor.audioTimeMillisToTimecode(timecodeMillis);
            audioSample = cursor.audioTimecodeToSample(audioTimecode);
        }

        if (cursor.containsData()) {
            long dataTimecode = cursor.dataTimeMillisToTimecode(timecodeMillis);
            dataSample = cursor.dataTimecodeToSample(dataTimecode);
        }

        if (cursor.containsVideo()) {
            videoTimecode = cursor.videoTimeMillisToTimecode(timecodeMillis);
            videoSample = cursor.videoTimecodeToSample(videoTimecode);

            // only the keyframe seek modes position the video stream
            switch(seekMode) {
                // Modes 1 to 3 pass their number to the key search; any other mode leaves
                // keySample at -1, so no keyframe-aligned position is produced.
                case 1:
                    keySample = cursor.videoFindKeySample(videoSample, 1);
                    break;
                case 2:
                    keySample = cursor.videoFindKeySample(videoSample, 2);
                    break;
                case 3:
                    keySample = cursor.videoFindKeySample(videoSample, 3);
                    break;
                default:
                    break;
            }
        }

        // Audio and data start at the keyframe's time rather than the requested time; a 5000 ms
        // request whose key sample lies at 4000 ms puts the aligned audio and data at the samples
        // around 4000 ms.
        if (keySample >= 0) {

            long seekVideoTC = cursor.videoSampleToTimecode(keySample);
            long seekVideoTime = cursor.videoTimecodeToTimeMillis(seekVideoTC);

            long seekAudioTC = cursor.audioTimeMillisToTimecode(seekVideoTime);
            long seekAudioSample = cursor.audioTimecodeToSample(seekAudioTC);

            long seekDataTC = cursor.dataTimeMillisToTimecode(seekVideoTime);
            long seekDataSample = cursor.dataTimecodeToSample(seekDataTC);

            long seekAudioAbsTime = cursor.audioSampleToTimecode(seekAudioSample);


            // When the audio sample found starts before the keyframe, compared as raw timecodes,
            // the next audio sample is taken instead if it exists, so aligned audio does not begin
            // ahead of the video.
            if (seekAudioAbsTime < seekVideoTC) {
                if (cursor.getAudioSampleValid(seekAudioSample + 1)) {
                    seekAudioSample += 1;
                    seekAudioAbsTime = cursor.audioSampleToTimecode(seekAudioSample);
                }
            }

            seekResult.setVideoStreamPos(new H264StreamPosition(seekAudioSample, keySample, seekDataSample));
            // With audio present, the reported video timecode is the earlier of the aligned audio
            // and video start times in milliseconds.
            if (audioSample >= 0) {
                seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(seekAudioAbsTime), seekVideoTime));
            } else {
                seekResult.setResultVideoTimecode(seekVideoTime);
            }

            cursor.resetVideoAtEnd();
        } else {
            // All -1, which setStreamPosition treats as leaving every track unchanged.
            seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
        }

        long timecode = 0;
        // The plain result timecode is the earlier of the audio and video sample start times, e.g.
        // audio at 4980 ms and video at 5005 ms give 4980 ms; at-end flags are cleared only for
        // tracks that were positioned.
        if (audioSample >= 0 && videoSample >= 0) {
            audioTimecode = cursor.audioSampleToTimecode(audioSample);
            audioTimecode = cursor.audioTimecodeToTimeMillis(audioTimecode);
            videoTimecode = cursor.videoSampleToTimecode(videoSample);
            videoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
            timecode = Math.min(audioTimecode, videoTimecode);
            cursor.resetAudioAtEnd();
            cursor.resetVideoAtEnd();
        } else if (videoSample >= 0) {
            videoTimecode = cursor.videoSampleToTimecode(videoSample);
            videoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
            timecode = videoTimecode;
            cursor.resetVideoAtEnd();
        } else if (audioSample >= 0) {
            audioTimecode = cursor.audioSampleToTimecode(audioSample);
            audioTimecode = cursor.audioTimecodeToTimeMillis(audioTimecode);
            timecode = audioTimecode;
            cursor.resetAudioAtEnd();
        }

        if (dataSample >= 0) {
            cursor.resetDataAtEnd();
        }

        H264StreamPosition streamPos = new H264StreamPosition(audioSample, videoSample, dataSample);
        // The requested time is kept as the search timecode next to the resolved one.
        seekResult.setResults(streamPos, timecode, 8, 1);
        seekResult.setResultTimecode(timecode);
        seekResult.setSearchTimecode(timecodeMillis);
        return seekResult;
    }

    /*
     * Packet System
     */
    protected void checkWorkBuffer(int bufSize) {
        // Grows the shared work buffer to at least bufSize and never shrinks it. Header assembly
        // writes up to index 11, so the chunk size the buffer is sized from must be at least 12.
        boolean resize = false;
        if (chunkWorkBuffer==null)
            resize = true;
        else if (chunkWorkBuffer.length < bufSize)
            resize = true;
        if (resize)
            chunkWorkBuffer = new byte[bufSize];
    }

    /**
     * Arms the one-shot track-info and enhanced-seek flags for the next playback start.
     */
    public void startPlayback() {
        doSendVideoTrakInfo = true;
        doSendAudioTrakInfo = true;
        doSendEnhanceSeek = true;
    }

    /**
     * Requires a client on the stream; the answer is whether its version test against an empty
     * version array returns zero or more, and streams without a client get no enhanced commands.
     */
    protected boolean isEnhancedSeekCapable(IMediaStream stream) {
        IClient client = stream.getClient();
        if (client != null) {
            return client.testFlashVersion(new int[]{})>=0;
        }
        return false;
    }

    /**
     * Prefers the sample description recorded in the read-ahead packet for this sample and falls
     * back to the cursor's; the lookup may also load or start read-ahead requests.
     */
    protected long getSampleDesc(H264Cursor cursor, long sample, int chunkType) {
        long sDesc = 0;
        H264ReadAheadPacket raPacket = null;

        if ((raPacket = getReadAheadPacket(chunkType, sample)) != null)
            sDesc = raPacket.getSampleDesc();
        else
            sDesc = cursor.getSampleDesc();

        return sDesc;
    }

    /**
     * Writes video frames only, starting at the cursor, and steps over audio and data samples.
     * With seekTarget 4 it keeps going until the cursor's video sample reaches the seek start
     * sample; otherwise it stops after the first video frame written.
     */
    public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fps, boolean ignoreTimecodes) {
        if (container == null)
            return 0;

        int totalSize = 0;
        int videoPackets = 0;
        // Read once and cleared, so only the first call after startPlayback can bracket its frames
        // with enhanced commands.
        boolean enhancedSeek = doSendEnhanceSeek;
        doSendEnhanceSeek = false;
        // Without a recorded seek start position, startSample stays -1, so the seekTarget 4 stop
        // test passes after the first sample.
        long startSample = -1;
        if (playlistCursor.getSeekStartStreamPos() != null)
            startSample = ((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();

        int seekTarget = playlistCursor.getSeekTarget();
        // The forced video timecode is read and cleared here; every frame written in this call
        // reports it as its last timecode.
        long absVideoTimecode = playlistCursor.getForceVideoTC();
        playlistCursor.setForceVideoTC(-1);

        boolean doEnhancedSeek = isEnhancedSeekCapable(stream);
        int chunkSize = playlistCursor.getWriteControl().getChunkSize();

        checkWorkBuffer(chunkSize);
        videoFileStream.setDirecton(1);
        boolean videoFirst = true;

        do {
            synchronized (lock) {
                // A break request or the end of the file ends the loop; reaching the end also sets
                // the hit-end result.
                if (playlistCursor.isBreakLoop())
                    break;
                if (cursor.isAtEnd()) {
                    writeResults.setHitEnd(true);
                    break;
                }

                chunkHeaderValues[2] = (int)cursor.getTimeMillis();
                chunkHeaderValues[0] = cursor.getCurrentType();
                chunkHeaderValues[3] = getFirstByte(cursor);

                long sample = cursor.getSample();
                long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

                switch (chunkHeaderValues[0]) {
                    case 9:
                    {
                        // Clients that do not receive video get nothing written, but the cursor
                        // still advances.
                        if (!stream.isReceiveVideo())
                            break;

                        // Only the first frame after the absolute-timecode flag is stamped with
                        // the forced timecode plus the start offset; every other frame gets
                        // timecode 0, so generated frames do not move the client's clock.
                        boolean doSendAbsTC = playlistCursor.isSendAbsVideoTC();
                        if (doSendAbsTC) {
                            chunkHeaderValues[2] = (int)(absVideoTimecode + playlistCursor.getStartTCOffset());
                            playlistCursor.setSendAbsVideoTC(false);
                        } else {
                            chunkHeaderValues[2] = 0;
                        }

                        playlistCursor.setLastVideoTC(absVideoTimecode);
                        playlistCursor.incVideoPacketCount();

                        if (ignoreTimecodes) chunkHeaderValues[2] = 0;

                        // The opening enhanced command goes out once, just before the first video
                        // frame of this call.
                        if (videoFirst) {
                            if (doEnhancedSeek && enhancedSeek) {
                                totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], doSendAbsTC, stream, os, videoAMFObj, writeStats, chunkSize);
                            }
                            videoFirst = false;
                        }

                        // When the frame's sample description differs from the last one sent, its
                        // avcC config is sent first if the playlist cursor's compare-and-set
                        // returns false. A config that went out carried the absolute timecode, so
                        // the frame follows with timecode 0 on a relative header.
                        if (sampleDesc != playlistCursor.getVideoSampleDesc()) {
                            byte[] acc = getVideoCodecConfig(sampleDesc);
                            if (!playlistCursor.compareAndSetVideoCodecConfig(acc)) {
                                int bytesSent = sendVideoTrakData(chunkHeaderValues[2], doSendAbsTC, stream, os, videoAMFObj, playlistCursor, writeControl, writeResults, writeStats, ignoreTimecodes, acc);
                                if (bytesSent > 0) {
                                    doSendAbsTC = false;
                                    chunkHeaderValues[2] = 0;
                                }
                            }
                            playlistCursor.setVideoSampleDesc(sampleDesc);
                        }
                        // directOutput takes the frame's bytes from the read-ahead packet for this
                        // sample.
                        int bytesSent = directOutput(chunkHeaderValues, sample, doSendAbsTC, stream.getSrc(), os, videoAMFObj, chunkWorkBuffer, chunkSize, cursor, false);

                        totalSize += bytesSent;

                        writeResults.incVideoPackets();
                        writeResults.setLastTC(absVideoTimecode);
                        writeStats[2] += bytesSent;
                        writeStats[3] += 1;
                        videoPackets++;
                    }
                        break;
                    default:
                        break;
                }

                // The cursor moves before the stop tests, so the frame just written is consumed.
                cursor.moveNextSample();
                if (seekTarget != 4) {
                    if (videoPackets > 0) {
                        break;
                    }
                } else if (cursor.getVideoSample() >= startSample) {
                    break;
                }
            }
        } while(true);

        // The closing enhanced command is sent only when a video sample was reached and the
        // opening command could have gone out.
        if (!videoFirst) {
            if (doEnhancedSeek && enhancedSeek)
                totalSize += writeEnhancedCmd(87, 1, 0, false, stream, os, videoAMFObj, writeStats, chunkSize);
        }

        writeResults.setTotalSize(totalSize);
        return totalSize;
    }

    /**
     * First payload byte for the cursor's current sample: audioType for type 8, 0x17 for a video
     * keyframe and 0x27 for other video frames, and 0 for data types 15 and 18 or any other type.
     */
    public byte getFirstByte(H264Cursor cursor) {
        byte firstByte = 0;
        switch (cursor.getCurrentType()) {
            case 8:
                firstByte = (byte)audioType;
                break;
            case 9:
                firstByte = (byte)(cursor.isKeyFrame() ? 0x17 : 0x27);
                break;
            case 15:
            case 18:
                firstByte = 0;
                break;
        }
        return firstByte;
    }


    /**
     * Writes one 2-byte video message holding the command type and the phase; returns the bytes
     * written, or 0 when the stream has no client. Errors are logged, and the result is what was
     * counted before the failure.
     */
    protected int writeEnhancedCmd(int type, int phase, int tcAdjMillis, boolean doSendAbsTC, IMediaStream stream, OutputStream os, AMFObj amfObj, long[] statTotals, int chunkSize) {
        int totalSize = 0;
        if (stream.getClient()==null) return 0;

        // When the output supports write control, the message is bracketed by start and end
        // control calls, with mode 1 for phase 0 and 2 for any other phase.
        IFasterByteArrayWriteControl writeControl = (os instanceof IFasterByteArrayWriteControl) ? (IFasterByteArrayWriteControl)os : null;
        try {
            if (writeControl != null)
                writeControl.writeControl(stream.getSrc(), true, phase == 0 ? 1 : 2, null);

            int chunkBodySize = 2;
            byte[] enhancedCmdBuff = new byte[chunkBodySize];
            int[] cmdHeaderValues = new int[5];
            cmdHeaderValues[1] = 0;
            cmdHeaderValues[2] = tcAdjMillis;
            cmdHeaderValues[0] = 9;

            enhancedCmdBuff[0] = (byte)type;
            enhancedCmdBuff[1] = (byte)(0xff & phase);
            cmdHeaderValues[1] = chunkBodySize;

            // Counted in the video slots 2 and 3 of the statistics array.
            int bytesSent = directOutputBuf(cmdHeaderValues, doSendAbsTC, stream.getSrc(), os, amfObj, chunkWorkBuffer, chunkSize, enhancedCmdBuff);
            totalSize += bytesSent;

            statTotals[2] += bytesSent;
            statTotals[3] += 1;

            if (writeControl != null)
                writeControl.writeControl(stream.getSrc(), false, phase == 0 ? 1 : 2, null);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", 15+59)+e.toString());
        }
        return totalSize;
    }


    /**
     * Sends a 5-byte keyframe-marked video message whose second byte is 1 and whose remaining
     * bytes are 0; any type other than 9 writes nothing and returns 0. The container must be open,
     * because its moov atom is read without a null check.
     */
    public int sendZeroLengthPacket(int type, int tcAdjMillis, boolean doSendAbsTC, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreTimecodes) {
        int totalSize = 0;
        switch (type) {
            case 9:
            {
                byte[] acc = null;
                QTAtomstbl stbl = null;
                QTAtommoov moov = container.getMoovAtom();
                if (moov != null) {
                    QTAtomtrak trackVideo = moov.getVideoTrack(trackIndexVideo);
                    if (trackVideo != null) {
                        QTAtommdia mdia = trackVideo.getMdiaAtom();
                        if (mdia != null) {
                            QTAtomminf minf = mdia.getMinfAtom();
                            if (minf != null) {
                                stbl = minf.getStblAtom();
                                if (stbl != null) {
                                    long videoSampleDesc = playlistCursor.getVideoSampleDesc();
                                    // A negative sample description, meaning none sent yet, is
                                    // looked up as description 0.
                                    if (videoSampleDesc < 0) videoSampleDesc = 0;
                                    AVCCData avccData = stbl.getAVCCData((int)videoSampleDesc);
                                    if (avccData != null) {
                                        acc = avccData.getAvccBytes();
                                    }
                                }
                            }
                        }
                    }
                }

                int chunkSize = playlistCursor.getWriteControl().getChunkSize();
                checkWorkBuffer(chunkSize);

                // The message body is the 5 header bytes only; no sample data follows.
                int chunkBodySize = 5;
                byte[] accBuff = new byte[chunkBodySize];

                int[] headerValues = new int[5];
                headerValues[1] = 0;
                headerValues[2] = tcAdjMillis;
                headerValues[0] = 9;

                accBuff[0] = (byte)0x17;
                accBuff[1] = (byte)0x1;
                accBuff[2] = 0;
                accBuff[3] = 0;
                accBuff[4] = 0;
                headerValues[1] = chunkBodySize;

                int bytesSent = directOutputBuf(headerValues, doSendAbsTC, stream.getSrc(), os, amfObj, chunkWorkBuffer, chunkSize, accBuff);
                totalSize += bytesSent;

                writeStats[2] += bytesSent;
                writeStats[3] += 1;
                break;
            }
        }

        return totalSize;
    }

    /**
     * Walks moov, the selected video track, mdia, minf and stbl, returning the avcC bytes for the
     * given sample description, or null if any level is missing. Requires an open container.
     */
    protected byte[] getVideoCodecConfig(long sampleDesc) {
        byte[] acc = null;
        QTAtomstbl stbl = null;
        QTAtommoov moov = container.getMoovAtom();
        if (moov != null) {
            QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
            if (trak != null) {
                QTAtommdia mdia = trak.getMdiaAtom();
                if (mdia != null) {
                    QTAtomminf minf = mdia.getMinfAtom();
                    if (minf != null) {
                        stbl = minf.getStblAtom();
                        if (stbl != null) {
                            AVCCData avccData = stbl.getAVCCData((int)sampleDesc);
                            if (avccData != null) {
                                acc = avccData.getAvccBytes();
                            }
                        }
                    }
                }
            }
        }

        return acc;
    }

    /**
     * Sends video trak data
     */
    public int sendVideoTrakData(int tcAdjMillis, boolean doSendAbsTC, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreTimecodes, byte[] config) {
        // Writes the video configuration sequence: an optional opening enhanced command, a 5-byte
        // message with second byte 2, an optional closing enhanced command, then the config
        // message itself; returns the total bytes written.
        int totalSize = 0;
        // The enhanced-seek flag is consumed here too, so when writeGeneratedKeyFrame already took
        // it these commands are skipped.
        boolean enhancedSeek = doSendEnhanceSeek;
        doSendEnhanceSeek = false;
        int chunkSize = playlistCursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        // Sized for the config message, 5 header bytes plus the config: a 40-byte config gives 45
        // bytes, of which the first message uses only 5.
        int chunkBodySize = (config == null ? 0 : config.length) + 5;
        byte[] accBuff = new byte[chunkBodySize];

        if (enhancedSeek)
            totalSize += writeEnhancedCmd(82, 0, tcAdjMillis, doSendAbsTC, stream, os, amfObj, writeStats, chunkSize);

        int[] headerValues = new int[5];
        headerValues[1] = 0;
        headerValues[2] = tcAdjMillis;
        headerValues[0] = 9;

        // First message: keyframe byte 0x17 and second byte 2; the size in headerValues limits its
        // body to 5 bytes.
        accBuff[0] = (byte)0x17;
        accBuff[1] = (byte)0x2;
        accBuff[2] = 0;
        accBuff[3] = 0;
        accBuff[4] = 0;
        headerValues[1] = 5;

        int bytesSent = directOutputBuf(headerValues, doSendAbsTC, stream.getSrc(), os, amfObj, chunkWorkBuffer, chunkSize, accBuff);
        totalSize += bytesSent;

        writeStats[2] += bytesSent;
        writeStats[3] += 1;

        if (enhancedSeek)
            totalSize += writeEnhancedCmd(82, 1, tcAdjMillis, doSendAbsTC, stream, os, amfObj, writeStats, chunkSize);

        // Second message: 0x17, second byte 0, three zero bytes, then the config, so a 40-byte
        // config gives a 45-byte body. It goes out with timecode 0 and no absolute flag, since the
        // first message carried the time.
        if (config != null) {
            accBuff[0] = (byte)0x17;
            accBuff[1] = (byte)0x0;
            accBuff[2] = 0;
            accBuff[3] = 0;
            accBuff[4] = 0;
            System.arraycopy(config, 0, accBuff, 5, config.length);
            headerValues[1] = config.length + 5;
            // The size change from 5 to 45 makes directOutputBuf write an 8-byte header with
            // timecode, size and type rather than a one-byte one.
            headerValues[2] = 0;

            doSendAbsTC = false;
            // Sent twice when the enhanced commands went out, once otherwise.
            for (int i=0; i<(enhancedSeek ? 2 : 1); i++) {
                bytesSent = directOutputBuf(headerValues, doSendAbsTC, stream.getSrc(), os, amfObj, chunkWorkBuffer, chunkSize, accBuff);
                totalSize += bytesSent;

                writeStats[2] += bytesSent;
                writeStats[3] += 1;
            }
        }

        return totalSize;
    }

    /**
     * Same walk as getVideoCodecConfig over the selected audio track, returning the esds specific
     * data for the sample description, or null. Requires an open container.
     */
    protected byte[] getAudioCodecConfig(long sampleDesc) {
        byte[] aac = null;
        QTAtomstbl stbl = null;
        QTAtommoov moov = container.getMoovAtom();
        if (moov != null) {
            QTAtomtrak trak = moov.getAudioTrack(trackIndexAudio);
            if (trak != null) {
                QTAtommdia mdia = trak.getMdiaAtom();
                if (mdia != null) {
                    QTAtomminf minf = mdia.getMinfAtom();
                    if (minf != null) {
                        stbl = minf.getStblAtom();
                        if (stbl != null) {
                            ESDSData esdsData = stbl.getESDSData((int)sampleDesc);
                            if (esdsData != null) {
                                aac = esdsData.specData;
                            }
                        }
                    }
                }
            }
        }

        return aac;
    }

    /**
     * Sends audio trak data
     */
    public int sendAudioTrakData(int tcAdjMillis, boolean doSendAbsTC, IMediaStream stream, OutputStream os, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreTimecodes, byte[] config) {
        // Writes one audio config message: 0xAF and 0 followed by the config bytes, e.g. 2 + 2 = 4
        // bytes for a 2-byte config; a null config writes nothing and returns 0.
        int totalSize = 0;
        if (config != null) {
            int chunkSize = playlistCursor.getWriteControl().getChunkSize();
            checkWorkBuffer(chunkSize);

            int[] headerValues = new int[5];
            headerValues[1] = 0;
            headerValues[2] = tcAdjMillis;
            headerValues[0] = 8;

            byte aacHeader[] = new byte[config.length + 2];
            aacHeader[0] = (byte)0xAF;
            aacHeader[1] = 0;
            System.arraycopy(config, 0, aacHeader, 2, config.length);
            headerValues[1] = config.length + 2;

            int bytesSent = directOutputBuf(headerValues, doSendAbsTC, stream.getSrc(), os, amfObj, chunkWorkBuffer, chunkSize, aacHeader);

            totalSize += bytesSent;

            // Counted in the audio statistics, slots 0 and 1.
            writeStats[0] += bytesSent;
            writeStats[1] += 1;
        }

        return totalSize;
    }

    /**
     * Returns 0 when not open. It picks the normal writer when fast-play settings are absent or
     * their direction is negative, and the fast-play writer when the direction is zero or
     * positive.
     */
    public int writePackets(IMediaStream stream, OutputStream os, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fps, boolean ignoreTimecodes) {
        if (container == null)
            return 0;
        if (fps != null){
            if (fps.getDirection() < 0)
                return writePackets(stream, os, audioAMFObj, videoAMFObj, dataAMFObj, playlistCursor, writeControl, writeResults, writeStats, ignoreTimecodes);
            else
                return writePacketsFastPlay(stream, os, audioAMFObj, videoAMFObj, dataAMFObj, playlistCursor, writeControl, writeResults, writeStats, fps, ignoreTimecodes);
        }
        return writePackets(stream, os, audioAMFObj, videoAMFObj, dataAMFObj, playlistCursor, writeControl, writeResults, writeStats, ignoreTimecodes);
    }

    /**
     * Writes audio, video and data messages in cursor order until a stop rule fires, turning
     * timecodes into per-kind deltas and sending codec configs when the sample description
     * changes. writeStats slots hold byte and message totals: 0 and 1 audio, 2 and 3 video, 4 and
     * 5 data, 6 and 7 filtered video.
     */
    public int writePackets(IMediaStream stream, OutputStream os, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreTimecodes) {

        int totalSize = 0;
        boolean videoSent = false;
        int packetCount = 0;

        boolean doSendAbsTC;

        // With maxTC 0, a call writes until one video frame is sent or more than 20 samples were
        // handled; otherwise it writes up to maxTC.
        long maxTC = writeControl.getMaxTC();



        videoFileStream.setDirecton(1);
        int chunkSize = playlistCursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        // Each iteration holds the lock for one sample, so other code locking the same object can
        // run between samples.
        do {
            synchronized (lock) {
                if (playlistCursor.isBreakLoop())
                    break;
                if (cursor.isAtEnd()) {
                    writeResults.setHitEnd(true);
                    break;
                }

                // The cursor time in milliseconds goes into the int slot; absTimecode below keeps
                // its low 32 bits as an unsigned value.
                chunkHeaderValues[2] = (int)cursor.getTimeMillis();
                chunkHeaderValues[0] = cursor.getCurrentType();
                chunkHeaderValues[3] = getFirstByte(cursor);

                long sample = cursor.getSample();
                long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
                long absTimecode = (chunkHeaderValues[2] & 0xffffffffL);

                // This stop happens before the cursor moves, so the sample at or past maxTC stays
                // current for the next call.
                if (maxTC > 0 && absTimecode >= maxTC)
                    break;

                switch (chunkHeaderValues[0]) {
                    case 15:
                    case 18:
                    {
                        // Data types 15 and 18 share one timeline: the first message after the
                        // absolute flag gets its cursor time plus the start offset, and later ones
                        // get the 32-bit difference from the last data timecode.
                        doSendAbsTC = playlistCursor.isSendAbsBroadcastTC();
                        if (playlistCursor.isSendAbsBroadcastTC()) {
                            chunkHeaderValues[2]  = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
                            // A negative offset time drops this sample and keeps the absolute flag
                            // set, so the next data sample tries again.
                            if (chunkHeaderValues[2] < 0){
                                break;
                            }
                            playlistCursor.setSendAbsBroadcastTC(false);
                        } else {
                            chunkHeaderValues[2] = (int)((absTimecode-playlistCursor.getLastBroadcastTC()) & 0xffffffffL);
                        }

                        // The last data timecode is updated even when ignoreTimecodes zeroes the
                        // value sent.
                        playlistCursor.setLastBroadcastTC(absTimecode);
                        playlistCursor.incDataPacketCount();

                        if (ignoreTimecodes) chunkHeaderValues[2] = 0;

                        // Data messages use their own chunk stream object, so their header state
                        // is tracked apart from audio and video.
                        int bytesSent = directOutput(chunkHeaderValues, sample, doSendAbsTC, stream.getSrc(), os, dataAMFObj, chunkWorkBuffer, chunkSize, cursor, false);

                        totalSize += bytesSent;

                        writeStats[4] += bytesSent;
                        writeStats[5] += 1;
                    }
                        break;

                    case 8:
                    {
                        // Skipped when audio is off for the client or filtered by write control;
                        // the cursor still advances, and the sample counts toward the 20-sample
                        // limit.
                        if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
                            break;

                        // The first audio message after the absolute flag gets its cursor time
                        // plus the start offset with a full header; later audio gets absTimecode
                        // minus the last audio timecode, e.g. 1023 - 1000 = 23 ms.
                        doSendAbsTC = playlistCursor.isSendAbsAudioTC();
                        if (playlistCursor.isSendAbsAudioTC()) {
                            chunkHeaderValues[2]  = (int)(chunkHeaderValues[2]+playlistCursor.getStartTCOffset());
                            if (chunkHeaderValues[2] < 0){
                                break;
                            }
                            playlistCursor.setSendAbsAudioTC(false);
                        } else {
                            chunkHeaderValues[2] = (int)((absTimecode-playlistCursor.getLastAudioTC()) & 0xffffffffL);
                        }

                        // A timecode that went backwards, e.g. 900 after 1000, masks to 4294967196
                        // and casts back to -100, so the sample is dropped here without updating
                        // the last audio timecode.
                        if (chunkHeaderValues[2] < 0) break;


                        if (ignoreTimecodes) chunkHeaderValues[2] = 0;

                        // A changed sample description fetches the esds config and sends it first
                        // when compare-and-set returns false; if bytes went out, the frame follows
                        // with timecode 0 and no absolute header, since the config carried the
                        // time.
                        if (sampleDesc != playlistCursor.getAudioSampleDesc()) {
                            byte[] acc = getAudioCodecConfig(sampleDesc);
                            if (!playlistCursor.compareAndSetAudioCodecConfig(acc)) {
                                int bytesSent = sendAudioTrakData(chunkHeaderValues[2], doSendAbsTC, stream, os, audioAMFObj, playlistCursor, writeControl, writeResults, writeStats, ignoreTimecodes, acc);
                                if (bytesSent > 0) {
                                    doSendAbsTC = false;
                                    chunkHeaderValues[2] = 0;
                                }
                            }
                            playlistCursor.setAudioSampleDesc(sampleDesc);
                        }

                        playlistCursor.setLastAudioTC(absTimecode);
                        playlistCursor.incAudioPacketCount();

                        int bytesSent = directOutput(chunkHeaderValues, sample, doSendAbsTC, stream.getSrc(), os, audioAMFObj, chunkWorkBuffer, chunkSize, cursor, false);
                        totalSize += bytesSent;
                        writeResults.incAudioPackets();

                        writeStats[0] += bytesSent;
                        writeStats[1] += 1;
                    }
                        break;
                    case 9:
                    {
                        // With videoCodec 7, video is processed even for clients that do not
                        // receive it, and skipAsh below sends those frames without payload.
                        if (!stream.isReceiveVideo() && videoCodec != 7) {
                            break;
                        }

                        // Video is dropped until the first keyframe, which clears the wait.
                        if(playlistCursor.isWaitForKeyFrame()) {
                            if(FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
                                break;
                            playlistCursor.setWaitForKeyFrame(false);
                        }

                        doSendAbsTC = playlistCursor.isSendAbsVideoTC();

                        // The first video after the absolute flag uses the forced timecode when
                        // one is set (also replacing absTimecode as the delta base), or the cursor
                        // time otherwise, plus the start offset. A negative sum drops the frame
                        // and keeps both the flag and the forced value for the next one.
                        if (playlistCursor.isSendAbsVideoTC()) {
                            long absTCVal = playlistCursor.getForceVideoTC();
                            if (absTCVal >= 0) {
                                chunkHeaderValues[2] = (int)(absTCVal+playlistCursor.getStartTCOffset());
                                absTimecode = absTCVal;
                            } else {
                                chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
                            }
                            if (chunkHeaderValues[2] < 0){
                                break;
                            }
                            playlistCursor.setForceVideoTC(-1);
                            playlistCursor.setSendAbsVideoTC(false);
                        } else {
                            // Later frames get the 32-bit difference from the last video timecode;
                            // a backwards step becomes negative after the cast and is dropped
                            // below.
                            chunkHeaderValues[2] = (int)((absTimecode-playlistCursor.getLastVideoTC()) & 0xffffffffL);
                        }

                        // Write control decides from the first payload byte whether this frame is
                        // kept; dropped frames are counted in slots 6 and 7 using
                        // chunkHeaderValues[1], the payload size left there by the previous
                        // directOutput call.
                        boolean includeFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);


                        if (chunkHeaderValues[2] < 0 || !includeFrame) {
                            if (!includeFrame) {
                                writeStats[6] += chunkHeaderValues[1];
                                writeStats[7] += 1;
                            }
                            break;
                        }

                        if (ignoreTimecodes) chunkHeaderValues[2] = 0;

                        // Same config handling as audio but with the avcC record; here the config
                        // bytes are added to the returned total.
                        if (sampleDesc != playlistCursor.getVideoSampleDesc()) {
                            byte[] acc = getVideoCodecConfig(sampleDesc);
                            if (!playlistCursor.compareAndSetVideoCodecConfig(acc)) {
                                int bytesSent = sendVideoTrakData(chunkHeaderValues[2], doSendAbsTC, stream, os, videoAMFObj, playlistCursor, writeControl, writeResults, writeStats, ignoreTimecodes, acc);
                                if (bytesSent > 0) {
                                    doSendAbsTC = false;
                                    chunkHeaderValues[2] = 0;
                                }
                                totalSize += bytesSent;
                            }
                            playlistCursor.setVideoSampleDesc(sampleDesc);
                        }

                        playlistCursor.setLastVideoTC(absTimecode);
                        playlistCursor.incVideoPacketCount();

                        // Sends header-only messages to clients that do not receive video, so
                        // those clients get each video message's header but no frame data.
                        boolean skipAsh = videoCodec == 7 && !stream.isReceiveVideo();

                        int bytesSent = directOutput(chunkHeaderValues, sample, doSendAbsTC, stream.getSrc(), os, videoAMFObj, chunkWorkBuffer, chunkSize, cursor, skipAsh);
                        totalSize += bytesSent;
                        writeResults.incVideoPackets();
                        // After the last video sample of the file, a second, empty-payload copy of
                        // the frame message is sent with the same header values.
                        if (videoSampleCount > 0 && sample == (videoSampleCount-1)) {
                            totalSize += directOutput(chunkHeaderValues, sample, doSendAbsTC, stream.getSrc(), os, videoAMFObj, chunkWorkBuffer, chunkSize, cursor, true);
                            writeResults.incVideoPackets();
                        }

                        videoSent = true;

                        writeStats[2] += bytesSent;
                        writeStats[3] += 1;
                    }
                        break;
                }
                // Recorded for every sample that reaches the switch, including skipped ones, so
                // the caller sees how far the cursor got.
                writeResults.setLastTC(absTimecode);
                packetCount++;

                // The cursor advances for sent and skipped samples alike, so a sample dropped
                // inside the switch is not retried.
                cursor.moveNextSample();

                // With maxTC 0 and a run of 21 audio samples and no video, the loop ends after the
                // 21st sample, because packetCount then exceeds 20.
                if (maxTC == 0) {
                    if (videoSent || packetCount > 20)
                        break;
                } else if (absTimecode >= maxTC)
                    break;
            }
        } while(true);

        writeResults.setTotalSize(totalSize);
        return totalSize;
    }


    /**
     * Writes keyframes at a speed multiplier, walking forward or backward by the fps direction,
     * along with data messages that always carry absolute times. It stops once at least one video
     * frame is written and either maxTC is 0 or the adjusted time reached maxTC.
     */
    public int writePacketsFastPlay(IMediaStream stream, OutputStream os, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fps, boolean ignoreTimecodes) {
        int totalSize = 0;
        double multiplier = fps.getMultiplier();
        int direction = fps.getDirection();
        long tcDist = Math.round(1000.0/fps.getFps());
        long startTC = fps.getStartTC();

        // Reverse play reads the file backwards and clears the playlist cursor's CanPFrame and
        // CanDFrame flags.
        videoFileStream.setDirecton(direction);
        if (direction < 0) {
            playlistCursor.setVideoCanDFrame(false);
            playlistCursor.setVideoCanPFrame(false);
        }

        int chunkSize = playlistCursor.getWriteControl().getChunkSize();
        checkWorkBuffer(chunkSize);

        int videoPacketsWritten = 0;
        long maxTC = writeControl.getMaxTC();

        do {
            synchronized (lock) {
                if (playlistCursor.isBreakLoop())
                    break;
                if (cursor.isAtEnd()) {
                    writeResults.setHitEnd(true);
                    break;
                }

                chunkHeaderValues[2] = (int)cursor.getTimeMillis();
                chunkHeaderValues[0] = cursor.getCurrentType();
                chunkHeaderValues[3] = getFirstByte(cursor);

                boolean doSendAbsTC = false;

                long sample = cursor.getSample();
                long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
                long absTimecode = (chunkHeaderValues[2] & 0xffffffffL);

                if (maxTC > 0 && absTimecode >= maxTC)
                    break;

                switch (chunkHeaderValues[0]) {
                    case 9:
                    {
                        int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
                        boolean keyFrame = (frameType == 1);

                        if(playlistCursor.isWaitForKeyFrame()) {
                            if(!keyFrame)
                                break;
                            playlistCursor.setWaitForKeyFrame(false);
                        }
                        boolean includeFrame = true;

                        // doSendAbsTC and absTC start equal; absTC is the copy cleared after a
                        // config message, so the frame then goes out on a relative header.
                        doSendAbsTC = playlistCursor.isSendAbsVideoTC();
                        boolean absTC = playlistCursor.isSendAbsVideoTC();

                        if (doSendAbsTC) {
                            long absTCVal = playlistCursor.getForceVideoTC();
                            if (absTCVal >= 0) {
                                chunkHeaderValues[2] = (int)(absTCVal+playlistCursor.getStartTCOffset());
                                absTimecode = absTCVal;
                            } else {
                                chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
                            }
                            if (chunkHeaderValues[2] < 0){
                                break;
                            }
                            playlistCursor.setForceVideoTC(-1);
                            playlistCursor.setSendAbsVideoTC(false);
                            // The first fast frame resets the fast-time base to its own timecode.
                            playlistCursor.setLastVideoFastTC(absTimecode);
                        } else {
                            // scale the distance from the start by the play speed; only keyframes are sent
                            long fastOffset = playlistCursor.getLastVideoFastTC() - startTC;
                            // Example: startTC 10000, multiplier 4, base 10000 after the first
                            // keyframe. A keyframe at 12000 gives fastOffset 0 and deltaTC
                            // round(2000 / 4) - 0 = 500, and the increment takes the base to
                            // 10500. The next at 14000 gives fastOffset 500 and deltaTC 1000 - 500
                            // = 500, so output time moves 500 ms per 2000 ms of source.
                            long deltaTC = Math.round(Math.abs(startTC - absTimecode) / multiplier) - fastOffset;
                            // In relative mode only keyframes are sent; the absolute first frame
                            // is sent whatever its type once any key wait is over.
                            includeFrame = keyFrame;
                            if (includeFrame) {
                                chunkHeaderValues[2] = (int)(deltaTC & 0xffffffffL);
                                playlistCursor.incLastVideoFastTC(deltaTC);
                            }
                        }

                        if (includeFrame) {
                            if (ignoreTimecodes) chunkHeaderValues[2] = 0;

                            if (sampleDesc != playlistCursor.getVideoSampleDesc()) {
                                byte[] acc = getVideoCodecConfig(sampleDesc);
                                if (!playlistCursor.compareAndSetVideoCodecConfig(acc)) {
                                    int bytesSent = sendVideoTrakData(chunkHeaderValues[2], absTC, stream, os, videoAMFObj, playlistCursor, writeControl, writeResults, writeStats, ignoreTimecodes, acc);
                                    if (bytesSent > 0) {
                                        absTC = false;
                                        chunkHeaderValues[2] = 0;
                                    }
                                }
                                playlistCursor.setVideoSampleDesc(sampleDesc);
                            }

                            playlistCursor.setLastVideoTC(absTimecode);
                            playlistCursor.incVideoPacketCount();

                            int bytesSent = directOutput(chunkHeaderValues, sample, absTC, stream.getSrc(), os, videoAMFObj, chunkWorkBuffer, chunkSize, cursor, false);
                            totalSize += bytesSent;

                            videoPacketsWritten++;

                            writeStats[2] += bytesSent;
                            writeStats[3] += 1;
                            writeResults.incVideoPackets();

                            // In forward play a sent frame sets CanPFrame and a sent keyframe also
                            // sets CanDFrame; skipped frames clear the same flags.
                            if (direction > 0) {
                                playlistCursor.setVideoCanPFrame(true);
                                if (keyFrame)
                                    playlistCursor.setVideoCanDFrame(true);
                            }
                        } else {
                            if (direction > 0) {
                                playlistCursor.setVideoCanPFrame(false);
                                if (keyFrame)
                                    playlistCursor.setVideoCanDFrame(false);
                            }
                        }

                    }
                        break;
                    case 15:
                    case 18:
                    {
                        // Data messages in fast play always go with a full header; their time is
                        // the start-offset time passed through calcTCAdj, and negative times are
                        // dropped.
                        doSendAbsTC = true;
                        long dataTimecode = (chunkHeaderValues[2] & 0xffffffffL) +  playlistCursor.getStartTCOffset();
                        if (dataTimecode < 0){
                            break;
                        }

                        chunkHeaderValues[2] = (int)(playlistCursor.calcTCAdj(dataTimecode) & 0xffffffffL);

                        if (ignoreTimecodes) chunkHeaderValues[2] = 0;

                        int bytesSent = directOutput(chunkHeaderValues, sample, doSendAbsTC, stream.getSrc(), os, dataAMFObj, chunkWorkBuffer, chunkSize, cursor, false);
                        totalSize += bytesSent;

                        playlistCursor.setLastBroadcastTC(absTimecode);
                        playlistCursor.incDataPacketCount();

                        writeStats[4] += bytesSent;
                        writeStats[5] += 1;
                    }
                        break;

                }

                writeResults.setLastTC(absTimecode);

                // The cursor steps in the play direction after every sample, sent or skipped.
                if (direction < 0)
                    cursor.movePrevSample();
                else
                    cursor.moveNextSample();

                // The stop test runs after the cursor moves: with maxTC 0 the call ends right
                // after the first frame is written, otherwise once the adjusted time of the last
                // sample reaches maxTC.
                if (videoPacketsWritten>0 && (maxTC == 0 || playlistCursor.calcTCAdj(absTimecode) >= maxTC))
                    break;
            }
        } while(true);

        writeResults.setTotalSize(totalSize);
        return totalSize;
    }

    /**
     * Writes one sample as a chunked message: a header as short as the chunk-stream state in
     * amfObj allows, an optional 4-byte extended timecode, then the body split into chunkSize
     * pieces with short continuation headers. The body is msgHeaderLen generated bytes followed by
     * the sample's read-ahead bytes. Returns the bytes written, headers included; exceptions are
     * logged and the partial count is returned.
     */
    protected int directOutput(int[] chunkValues, long sample, boolean doSendTC, int streamId, OutputStream os, AMFObj amfObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean testMode) {
        int bytesSentTotal = 0;
        try {
            long timecode = (chunkValues[2] & 0xffffffffL);

            int chunkType = chunkValues[0];

            boolean extendedTimecode = false;
            int chunkHeaderLen = 1;

            byte[] bufToSend = null;
            int bufToSendOffet = 0;
            int bufToSendTotal = 0;

            byte[] writeBuffer = chunkWorkBuffer;

            H264ReadAheadPacket raPacket = null;
            // Without a read-ahead packet for this sample, the body is just the generated header
            // with no sample bytes.
            if ((raPacket = getReadAheadPacket(chunkType, sample)) != null) {
                bufToSend = raPacket.getBuffer();
                bufToSendOffet = raPacket.getBufferOffet();
                bufToSendTotal = (int)raPacket.getSize();
                // A data sample whose first byte is 0 is sent as type 15 even when it arrived as
                // 18.
                if ( bufToSendTotal > 0 && ((chunkType == 18 || chunkType == 15) && bufToSend[bufToSendOffet] == 0) )
                    chunkType = 15;
            }

            // Test mode sends the message with an empty sample body, only the generated header;
            // chunkValues[1] records the sample byte count actually sent, without that header.
            if (testMode) bufToSendTotal = 0;
            chunkValues[1] = bufToSendTotal;

            // Audio carries audioExtraSize generated bytes, video 5 (first byte, a 1 and a 3-byte
            // composition offset) and data none, so a 1000-byte video sample gives a 1005-byte
            // body.
            int msgHeaderLen = 0;
            if (chunkType == 8)
                msgHeaderLen = audioExtraSize;
            else if (chunkType == 9)
                msgHeaderLen = 5;

            int chunkBodySize = bufToSendTotal + msgHeaderLen;

            int chunkId = amfObj.getId();
            // A forced absolute send is handled like a new chunk stream, which makes the full
            // header go out.
            boolean isNew = amfObj.isNew() | doSendTC;
            amfObj.setNew(false);

            // Buffer layout: byte 0 chunk id, 1 to 3 timecode, 4 to 6 body size, 7 type, 8 to 11
            // stream id low byte first. A new stream or a changed stream id adds the stream id and
            // also forces the size block.
            if (isNew || amfObj.getSrc() != streamId) {
                writeBuffer[0] = (byte)(0xff & chunkId);
                writeBuffer[8] = (byte)(0xff & streamId);
                writeBuffer[9] = (byte)(0xff & streamId >> 8);
                writeBuffer[10] = (byte)(0xff & streamId >> 16);
                writeBuffer[11] = (byte)(0xff & streamId >> 24);
                amfObj.setSrc(streamId);
                chunkHeaderLen += 4;
                isNew = true;
            } else {
                writeBuffer[0] = (byte)(0xff & chunkId);
            }

            // A changed size or type adds the size and type bytes. Because this method always
            // writes the timecode, the header length is 12, 8 or, with only the timecode, 4.
            if (isNew || amfObj.getSize() != chunkBodySize || amfObj.getType() != chunkType) {
                writeBuffer[4] = (byte)(0xff & chunkBodySize >> 16);
                writeBuffer[5] = (byte)(0xff & chunkBodySize >> 8);
                writeBuffer[6] = (byte)(0xff & chunkBodySize);
                writeBuffer[7] = (byte)chunkType;

                amfObj.setSize(chunkBodySize);
                amfObj.setType(chunkType);
                chunkHeaderLen += 4;
                isNew = true;
            }

            // Timecodes of 16777215 and up put 0xFFFFFF in the header and the full 32-bit value in
            // 4 extra bytes, after the header and after each continuation header.
            if (timecode >= 16777215L) {
                writeBuffer[1] = (byte)0xffL;
                writeBuffer[2] = (byte)0xffL;
                writeBuffer[3] = (byte)0xffL;
                extendedTimecode = true;
            } else {
                writeBuffer[1] = (byte)((0xffL & (timecode >> 16)));
                writeBuffer[2] = (byte)((0xffL & (timecode >> 8)));
                writeBuffer[3] = (byte)(0xffL & timecode);
            }
            amfObj.setTimecode(timecode);
            chunkHeaderLen += 3;

            // Chunk ids from 64 up use a 2-byte id form when id - 64 is at most 255, and a 3-byte
            // form otherwise. Id 70 gives the bytes fmt+0 and 6; id 400 gives fmt+1, 80 and 1,
            // since 400 - 64 = 336 = 0x150.
            if (chunkId >= 64) {
                int extId = chunkId - 64;
                int extIdLen = extId > 255 ? 3 : 2;

                byte[] extIdHeader = new byte[extIdLen];
                // The top two bits give the header form: 0xC0 for id only, 0x80 with timecode,
                // 0x40 with timecode, size and type, and 0x00 for the full 12 bytes.
                switch (chunkHeaderLen) {
                    case 1:
                        extIdHeader[0] = (byte)(0xC0 + (extIdLen - 2));
                        break;
                    case 4:
                        extIdHeader[0] = (byte)(0x80 + (extIdLen - 2));
                        break;
                    case 8:
                        extIdHeader[0] = (byte)(0x40 + (extIdLen - 2));
                        break;
                    case 12:
                        extIdHeader[0] = (byte)(0x00 + (extIdLen - 2));
                        break;
                }
                extIdHeader[1] = (byte)(0xff & extId);
                if (extIdLen == 3) {
                    extIdHeader[2] = (byte)(0xff & extId >> 8);
                }

                // The id bytes stand in for byte 0, so the rest of the header is written from
                // index 1.
                os.write(extIdHeader, 0, extIdLen);
                os.write(writeBuffer, 1, chunkHeaderLen - 1);

                bytesSentTotal += chunkHeaderLen + 1; // + 1 for the ext id
            } else {
                switch (chunkHeaderLen) {
                    case 1:
                        writeBuffer[0] |= (byte)0xc0;
                        break;
                    case 4:
                        writeBuffer[0] |= (byte)0x80;
                        break;
                    case 8:
                        writeBuffer[0] |= (byte)0x40;
                    case 12:
                        break;
                }

                os.write(writeBuffer, 0, chunkHeaderLen);
                bytesSentTotal += chunkHeaderLen;
            }

            if (extendedTimecode) {
                writeBuffer[0] = (byte)((0xffL & (timecode >> 24)));
                writeBuffer[1] = (byte)((0xffL & (timecode >> 16)));
                writeBuffer[2] = (byte)((0xffL & (timecode >> 8)));
                writeBuffer[3] = (byte)(0xffL & timecode);
                os.write(writeBuffer, 0, 4);
                bytesSentTotal += 4;
            }


            // A 300-byte body with chunkSize 128 goes out as 128, 128 and 44 bytes, the last two
            // each preceded by a continuation header (plus the extended timecode when used).
            if (chunkBodySize>0) {
                int doneLen = 0;
                int chunkLen = 0;
                byte[] buf = bufToSend;
                int bufOffset = bufToSendOffet;
                boolean firstPackage = true;
                do {
                    if (doneLen > 0) {
                        if (chunkId >= 64) {
                            int extId = chunkId - 64;
                            int extIdLen = extId > 255 ? 3 : 2;
                            writeBuffer[0] = (byte)(0xC0 + (extIdLen - 2));
                            writeBuffer[1] = (byte)(0xff & extId);
                            if (extIdLen == 3) {
                                writeBuffer[2] = (byte)(0xff & extId >> 8);
                            }
                            os.write(writeBuffer, 0, extIdLen);
                            bytesSentTotal += extIdLen;
                        } else {
                            writeBuffer[0] = (byte)(0xff & chunkId | 0xc0);
                            os.write(writeBuffer, 0, 1);
                            bytesSentTotal += 1;
                        }
                        if (extendedTimecode) {
                            writeBuffer[0] = (byte)((0xffL & (timecode >> 24)));
                            writeBuffer[1] = (byte)((0xffL & (timecode >> 16)));
                            writeBuffer[2] = (byte)((0xffL & (timecode >> 8)));
                            writeBuffer[3] = (byte)(0xffL & timecode);
                            os.write(writeBuffer, 0, 4);
                            bytesSentTotal += 4;
                        }
                    }

                    chunkLen = chunkSize;
                    if (chunkLen > chunkBodySize - doneLen) {
                        chunkLen = chunkBodySize - doneLen;
                    }

                    try {
                        // The generated message header is built in the work buffer, which is free
                        // again because the chunk header was already written. It goes only into
                        // the first piece, which then carries chunkLen - msgHeaderLen sample
                        // bytes.
                        if (msgHeaderLen > 0 && firstPackage) {
                            writeBuffer[0] = getFirstByte(cursor);

                            writeBuffer[1] = 1;

                            // The composition offset is the cursor's CTTS in milliseconds, written
                            // as a 24-bit big-endian value.
                            if ( msgHeaderLen >= 5 && cursor.getCurrentType() == 9){
                                int ctto = cursor.getCTTSMillis();
                                writeBuffer[2] = (byte)((ctto >> 16) & 0xff);
                                writeBuffer[3] = (byte)((ctto >> 8) & 0xff);
                                writeBuffer[4] = (byte)(ctto & 0xff);
                            }

                            os.write(writeBuffer, 0, msgHeaderLen);
                        }
                        if (buf!=null) {
                            int writeLen = firstPackage ? chunkLen - msgHeaderLen : chunkLen;
                            os.write(buf, bufOffset, writeLen);
                            bufOffset += writeLen;
                        }
                        firstPackage = false;
                    } catch (Exception e) {
                        // A write failure inside a piece is logged, and the loop goes on, counting
                        // the piece as sent.
                        WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.copyValueOf(29 + 22, "")+e.toString());
                        e.printStackTrace();
                    }
                    bytesSentTotal += chunkLen;
                    doneLen += chunkLen;
                } while(doneLen !=  chunkBodySize);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", 47*11)+e.toString());
            e.printStackTrace();
        }
        return bytesSentTotal;
    }



    /**
     * Same chunked framing as directOutput for a ready-made body in dataBuf whose length is
     * chunkValues[1]. Unlike directOutput, it leaves the timecode out of the header when it equals
     * the one last sent on this chunk stream, so a 1-byte header is possible.
     */
    protected int directOutputBuf(int[] chunkValues, boolean doSendTC, int streamId, OutputStream os, AMFObj amfObj, byte[] chunkWorkBuffer, int chunkSize, byte[] dataBuf) {
        int bytesSentTotal = 0;
        try {
            long timecode = (chunkValues[2] & 0xffffffffL);

            int chunkBodySize = chunkValues[1];
            int chunkType = chunkValues[0];

            int chunkHeaderLen = 1;
            int chunkId = amfObj.getId();
            // A forced absolute send makes the full header go out.
            boolean isNew = amfObj.isNew() | doSendTC;
            amfObj.setNew(false);

            byte[] writeBuffer2 = chunkWorkBuffer;

            if (isNew || amfObj.getSrc() != streamId) {
                writeBuffer2[0] = (byte)(0xff & chunkId);
                writeBuffer2[8] = (byte)(0xff & streamId);
                writeBuffer2[9] = (byte)(0xff & streamId >> 8);
                writeBuffer2[10] = (byte)(0xff & streamId >> 16);
                writeBuffer2[11] = (byte)(0xff & streamId >> 24);
                amfObj.setSrc(streamId);
                chunkHeaderLen += 4;
                isNew = true;
            } else {
                writeBuffer2[0] = (byte)(0xff & chunkId);
            }

            if (isNew || amfObj.getSize() != chunkBodySize || amfObj.getType() != chunkType) {
                writeBuffer2[4] = (byte)(0xff & chunkBodySize >> 16);
                writeBuffer2[5] = (byte)(0xff & chunkBodySize >> 8);
                writeBuffer2[6] = (byte)(0xff & chunkBodySize);
                writeBuffer2[7] = (byte)chunkType;

                amfObj.setSize(chunkBodySize);
                amfObj.setType(chunkType);
                chunkHeaderLen += 4;
                isNew = true;
            }

            boolean extendedTimecode = false;
            // A message that repeats the size, type and timecode last sent on the same chunk
            // stream, without a forced absolute send, gets a one-byte header.
            if (isNew || amfObj.getTimecode() != timecode) {
                if (timecode >= 16777215L) {
                    writeBuffer2[1] = (byte)0xffL;
                    writeBuffer2[2] = (byte)0xffL;
                    writeBuffer2[3] = (byte)0xffL;
                    extendedTimecode = true;
                } else {
                    writeBuffer2[1] = (byte)((0xffL & (timecode >> 16)));
                    writeBuffer2[2] = (byte)((0xffL & (timecode >> 8)));
                    writeBuffer2[3] = (byte)(0xffL & timecode);

                }
                amfObj.setTimecode(timecode);
                chunkHeaderLen += 3;
            }

            if (chunkId >= 64) {
                int extId = chunkId - 64;
                int extIdLen = extId > 255 ? 3 : 2;

                byte[] extIdHeader = new byte[extIdLen];
                switch (chunkHeaderLen) {
                    case 1:
                        extIdHeader[0] = (byte)(0xC0 + (extIdLen - 2));
                        break;
                    case 4:
                        extIdHeader[0] = (byte)(0x80 + (extIdLen - 2));
                        break;
                    case 8:
                        extIdHeader[0] = (byte)(0x40 + (extIdLen - 2));
                        break;
                    case 12:
                        extIdHeader[0] = (byte)(0x00 + (extIdLen - 2));
                        break;
                }
                extIdHeader[1] = (byte)(0xff & extId);
                if (extIdLen == 3) {
                    extIdHeader[2] = (byte)(0xff & extId >> 8);
                }

                os.write(extIdHeader, 0, extIdLen);
                os.write(writeBuffer2, 1, chunkHeaderLen - 1);

                bytesSentTotal += chunkHeaderLen + 1; // + 1 for the ext id
            } else {
                switch (chunkHeaderLen) {
                    case 1:
                        writeBuffer2[0] |= (byte)0xc0;
                        break;
                    case 4:
                        writeBuffer2[0] |= (byte)0x80;
                        break;
                    case 8:
                        writeBuffer2[0] |= (byte)0x40;
                    case 12:
                        break;
                }

                os.write(writeBuffer2, 0, chunkHeaderLen);
                bytesSentTotal += chunkHeaderLen;
            }

            if (extendedTimecode) {
                writeBuffer2[0] = (byte)((0xffL & (timecode >> 24)));
                writeBuffer2[1] = (byte)((0xffL & (timecode >> 16)));
                writeBuffer2[2] = (byte)((0xffL & (timecode >> 8)));
                writeBuffer2[3] = (byte)(0xffL & timecode);
                os.write(writeBuffer2, 0, 4);
                bytesSentTotal += 4;
            }

            // Body pieces are copied straight from dataBuf at the running offset.
            if (chunkBodySize>0) {
                int doneLen = 0;
                int chunkLen = 0;

                do {
                    if (doneLen > 0) {
                        if (chunkId >= 64) {
                            int extId = chunkId - 64;
                            int extIdLen = extId > 255 ? 3 : 2;
                            writeBuffer2[0] = (byte)(0xC0 + (extIdLen - 2));
                            writeBuffer2[1] = (byte)(0xff & extId);
                            if (extIdLen == 3) {
                                writeBuffer2[2] = (byte)(0xff & extId >> 8);
                            }
                            os.write(writeBuffer2, 0, extIdLen);
                            bytesSentTotal += extIdLen;
                        } else {
                            writeBuffer2[0] = (byte)(0xff & chunkId | 0xc0);
                            os.write(writeBuffer2, 0, 1);
                            bytesSentTotal += 1;
                        }

                        if (extendedTimecode) {
                            writeBuffer2[0] = (byte)((0xffL & (timecode >> 24)));
                            writeBuffer2[1] = (byte)((0xffL & (timecode >> 16)));
                            writeBuffer2[2] = (byte)((0xffL & (timecode >> 8)));
                            writeBuffer2[3] = (byte)(0xffL & timecode);
                            os.write(writeBuffer2, 0, 4);
                            bytesSentTotal += 4;
                        }
                    }

                    chunkLen = chunkSize;
                    if (chunkLen > chunkBodySize - doneLen) {
                        chunkLen = chunkBodySize - doneLen;
                    }

                    try {
                        os.write(dataBuf, doneLen, chunkLen);
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.valueOf("", 18+67)+e.toString());
                    }
                    bytesSentTotal += chunkLen;
                    doneLen += chunkLen;
                } while(doneLen !=  chunkBodySize);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.copyValueOf(745 / 148, "")+e.toString());
            e.printStackTrace();
        }
        return bytesSentTotal;
    }


    /**
     * Debug
     */
    public void debugPackets(int maxSize) {
        // Walks a fresh cursor over all tracks from the start, logging each sample whose size is
        // zero or less or at least maxSize, then logs a count. Requires an open container. The
        // count is one less than the samples walked, e.g. 2 for 3 samples.
        WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

        QTAtommoov moov = container.getMoovAtom();
        QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
        QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
        QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
        long count = 0;
        // A separate cursor, so the playback position is untouched.
        H264Cursor cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
        do {
            int size = (int)cursor.getSize();
            cursor.getTimeMillis();
            if (size <= 0 || size >= maxSize) {
                logger.info(Base64.valueOf("", 67+53)+size+""+maxSize);
            }
            cursor.moveNextSample();
            if (cursor.isAtEnd()) break;
            count++;
        } while(true);
        logger.info(FileChunk.copyValueOf(-15 - -34, "")+count);
    }



    /**
     * Builds the next read-ahead request by positioning the read-ahead cursor at the end of the
     * previous request, or at the playback cursor when none is given. It then collects consecutive
     * samples with their file offsets, sizes and descriptions. Returns null when the read-ahead
     * cursor is already at the end.
     */
    protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest lastRARequest) {
        H264ReadAheadRequest raPacket = null;
        long raSize = 0;
        QTAtommoov moov = container.getMoovAtom();
        QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
        QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
        QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);

        // Created lazily on first use, after the container exists.
        if (cursorReadAhead==null) {
            cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
        }

        if ( lastRARequest != null ) {
            cursorReadAhead.setCurrentPosition(lastRARequest.getCursorPosition());
        } else {
            cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
        }

        // Cached requests are cleared before reuse and keep the data track and handler they were
        // created with.
        if (!cursorReadAhead.isAtEnd()) {
            if (readAheadCache.size()>0) {
                raPacket = readAheadCache.remove(0);
                raPacket.clear();
            } else {
                raPacket = new H264ReadAheadRequest();
                raPacket.setDataTrack(dataTrak);
                raPacket.setDataDataToAMFHandler(dataDataToAMFHandler);
            }

            // Every request reads from the sample reader and marks the packets that lie past
            // readAheadTrigger.
            raPacket.setFileStream(videoFileStream);
            raPacket.setReadAheadTrigger(readAheadTrigger);

            // At least one sample goes in. With readAheadSize 65536 and 30000-byte samples the
            // total runs 30000, 60000, 90000, so the request holds three samples and 90000 bytes.
            do {
                long size = cursorReadAhead.getSize();
                int type = cursorReadAhead.getCurrentType();
                long sample = cursorReadAhead.getSample();
                long sampleDesc = cursorReadAhead.getSampleDesc();
                raPacket.addPacket(type, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
                raSize += size;
                cursorReadAhead.moveNextSample();
            } while(raSize <= readAheadSize && !cursorReadAhead.isAtEnd());

            if ( raPacket != null ) {
                // The end position is kept so the following request continues from it; the request
                // goes to the virtual host's I/O scheduler only when there is a stream.
                raPacket.setCursorPosition(cursorReadAhead.getCurrentPosition());
                if (stream != null) {
                    stream.getStreams().getVHost().getIOScheduler().executeRaw(raPacket);
                }
            }
        }
        return raPacket;
    }

    /**
     * Returns the read-ahead packet for a sample, trying the current request, then the prefetched
     * next one, then a new request at the playback cursor, and waits for each to finish loading.
     * Requests that miss are dropped or cached. On a hit past the trigger with no prefetch
     * running, the next request starts from the current one's end, so loading overlaps playback.
     * Returns null when no request holds the sample.
     */
    protected H264ReadAheadPacket getReadAheadPacket(int chunkType, long sample) {
        H264ReadAheadPacket raPacket = null;
        findPacket: {
            // waitForComplete blocks until the request's data is loaded.
            if (currReadAhead != null) {
                currReadAhead.waitForComplete();
                raPacket = currReadAhead.getReadAheadPacket(chunkType, sample);
                if (raPacket != null)
                    break findPacket;

                // could not locate the sample in the readAhead request, kick-off the next one
                if (cacheReadAhead)
                    readAheadCache.add(currReadAhead);
                currReadAhead = null;
            }

            currReadAhead = nextReadAhead;
            nextReadAhead = null;
            if (currReadAhead != null) {
                currReadAhead.waitForComplete();
                raPacket = currReadAhead.getReadAheadPacket(chunkType, sample);
                if (raPacket != null)
                    break findPacket;

                if (cacheReadAhead)
                    readAheadCache.add(currReadAhead);
                currReadAhead = null;
            }

            // Last resort, e.g. after a seek: a request starting at the playback cursor's
            // position.
            currReadAhead = tiggerNextReadAhead(null);
            if (currReadAhead != null) {
                currReadAhead.waitForComplete();
                raPacket = currReadAhead.getReadAheadPacket(chunkType, sample);
                if (raPacket == null) {
                    if (cacheReadAhead)
                        readAheadCache.add(currReadAhead);
                    currReadAhead = null;
                }
            }
        }

        // isAfterTrigger marks packets in the later part of a request, so the next block starts
        // loading before the current one runs out.
        if (raPacket != null) {
            if ( nextReadAhead == null && raPacket.isAfterTrigger)
                nextReadAhead = tiggerNextReadAhead(currReadAhead);
        }

        return raPacket;
    }

    /**
     * Builds AMFPacket objects in outPackets instead of writing bytes, setting an absolute
     * timecode on each packet. The stop rules match the byte writer: stop before samples at or
     * past maxTC, and with maxTC 0 after a video frame or more than 20 samples. totalsAdj uses the
     * same slots as writeStats.
     */
    public int writePackets(List<AMFPacket> outPackets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] totalsAdj, FastPlaySettings fastPlaySettings) {
        int totalSize = 0;
        boolean videoSent = false;
        int packetCount = 0;

        long maxTC = writeControl.getMaxTC();

        videoFileStream.setDirecton(1);
        do {
            synchronized (lock) {
                // A null cursor, as on a reader never opened or already closed, ends the loop at
                // once.
                if (playlistCursor.isBreakLoop() || cursor == null)
                    break;
                if (cursor.isAtEnd()) {
                    writeResults.setHitEnd(true);
                    break;
                }

                chunkHeaderValues[2] = (int)cursor.getTimeMillis();
                chunkHeaderValues[0] = cursor.getCurrentType();
                chunkHeaderValues[3] = getFirstByte(cursor);

                long sample = cursor.getSample();
                long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
                long absTimecode = (chunkHeaderValues[2] & 0xffffffffL);

                if (maxTC > 0 && absTimecode >= maxTC)
                    break;

                switch (chunkHeaderValues[0]) {
                    case 15:
                    case 18:
                    {
                        playlistCursor.incDataPacketCount();

                        // Data samples get no timecode change here, and getFramePacket copies
                        // their bytes with no generated header.
                        AMFPacket outPacket = getFramePacket(chunkHeaderValues, sample);
                        if (outPacket != null) {
                            outPacket.setAbsTimecode(absTimecode);
                            outPackets.add(outPacket);
                            packetCount++;
                            videoSent = false;
                            totalSize += outPacket.getSize();
                            writeResults.incDataPackets();

                            totalsAdj[4] += outPacket.getSize();
                            totalsAdj[5] += 1;
                        }
                    }

                        break;

                    case 8:
                    {
                        if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
                            break;

                        playlistCursor.setLastAudioTC(absTimecode);
                        playlistCursor.incAudioPacketCount();

                        // Audio config packets are built only while audioCodec is 10. The stored
                        // sample description changes only when a config packet was made, so the
                        // lookup repeats on later samples until one is.
                        if(audioCodec == 10){
                            if (sampleDesc != playlistCursor.getAudioSampleDesc()) {
                                byte[] acc = getAudioCodecConfig(sampleDesc);
                                if (!playlistCursor.compareAndSetAudioCodecConfig(acc)) {
                                    AMFPacket outPacket = createAudioConfigPacket(chunkHeaderValues[2], acc);
                                    if (outPacket != null) {
                                        outPacket.setAbsTimecode(absTimecode);
                                        outPackets.add(outPacket);
                                        packetCount++;
                                        totalSize += outPacket.getSize();

                                        totalsAdj[0] += outPacket.getSize();
                                        totalsAdj[1] += 1;

                                        playlistCursor.setAudioSampleDesc(sampleDesc);
                                    }
                                }
                            }
                        }

                        AMFPacket outPacket = getFramePacket(chunkHeaderValues, sample);
                        if (outPacket != null) {
                            outPacket.setAbsTimecode(absTimecode);
                            outPackets.add(outPacket);
                            packetCount++;
                            videoSent = false;
                            totalSize += outPacket.getSize();
                            writeResults.incAudioPackets();

                            totalsAdj[0] += outPacket.getSize();
                            totalsAdj[1] += 1;
                        }

                    }
                        break;

                    case 9:
                    {
                        // Unlike the byte writer, this writer gives clients that do not receive
                        // video no video packets at all.
                        if (!stream.isReceiveVideo())
                            break;

                        if(playlistCursor.isWaitForKeyFrame()) {
                            if(FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
                                break;
                            playlistCursor.setWaitForKeyFrame(false);
                        }

                        // Frames rejected by write control are counted in slots 6 and 7 of
                        // totalsAdj.
                        boolean includeFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
                        if (includeFrame) {
                            if (sampleDesc != playlistCursor.getVideoSampleDesc()) {
                                byte[] acc = getVideoCodecConfig(sampleDesc);
                                if (!playlistCursor.compareAndSetVideoCodecConfig(acc)) {
                                    AMFPacket outPacket = createVideoConfigPacket(chunkHeaderValues[2], acc);
                                    if (outPacket != null) {
                                        outPacket.setAbsTimecode(absTimecode);
                                        outPackets.add(outPacket);
                                        packetCount++;
                                        totalSize += outPacket.getSize();
                                        writeResults.incVideoPackets();

                                        totalsAdj[2] += outPacket.getSize();
                                        totalsAdj[3] += 1;

                                        playlistCursor.setVideoSampleDesc(sampleDesc);
                                    }
                                }
                            }


                            playlistCursor.setLastVideoTC(absTimecode);
                            playlistCursor.incVideoPacketCount();

                            AMFPacket outPacket = getFramePacket(chunkHeaderValues, sample);
                            if (outPacket != null) {
                                outPacket.setAbsTimecode(absTimecode);
                                outPackets.add(outPacket);
                                packetCount++;
                                totalSize += outPacket.getSize();
                                writeResults.incVideoPackets();

                                totalsAdj[2] += outPacket.getSize();
                                totalsAdj[3] += 1;
                                videoSent = true;
                            }
                        }  else {
                            totalsAdj[6] += chunkHeaderValues[1];
                            totalsAdj[7] += 1;
                        }
                    }
                        break;
                }

                writeResults.setLastTC(absTimecode);

                cursor.moveNextSample();

                // Same stop rule as the byte writer, applied after the cursor moves.
                if (maxTC == 0) {
                    if (videoSent || packetCount > 20)
                        break;
                } else if (absTimecode >= maxTC)
                    break;
            }
        } while(true);

        writeResults.setTotalSize(totalSize);
        return totalSize;
    }

    //NOTE: This assumes the VideoConfig is different than the last one sent to this client
    private final AMFPacket createVideoConfigPacket(int timecode, byte[] config) {
        AMFPacket configPacket = null;
        if(config != null){
            // Packet layout: 0x17, 0, three zero bytes, then the config from offset 5, so a
            // 40-byte config makes a 45-byte video packet.
            configPacket = new AMFPacket(9, 0, config.length + 5);
            byte[] data = configPacket.getData();
            data[0] = (byte)0x17;
            data[1] = (byte)0x0;
            data[2] = 0;
            data[3] = 0;
            data[4] = 0;
            configPacket.addDataEx(config, 0, 5, config.length);
        }
        return configPacket;
    }

    //NOTE: This assumes the AudioConfig is different than the last one sent to this client
    private final AMFPacket createAudioConfigPacket(int timecode, byte[] config) {
        AMFPacket configPacket = null;
        if(config != null){
            // Audio config packet: 0xAF, 0, then the config, 2 + config length bytes in all.
            configPacket = new AMFPacket(8, 0, config.length + 2);
            byte[] data = configPacket.getData();
            data[0] = (byte)0xAF;
            data[1] = (byte)0x0;
            configPacket.addDataEx(config, 0, 2, config.length);
        }
        return configPacket;
    }

    /**
     * Builds a packet holding a generated header and the sample's read-ahead bytes, or returns
     * null when no read-ahead packet holds the sample or it is empty. The header is audioExtraSize
     * bytes for audio, 0 for data and 5 for video and any other type. Exceptions are logged and
     * null is returned.
     */
    protected AMFPacket getFramePacket(int[] chunkValues, long sample) {
        AMFPacket outPacket = null;
        try {
            int packetSize = 0;
            int chunkType = chunkValues[0];
            H264ReadAheadPacket raPacket = null;

            if ((raPacket = getReadAheadPacket(chunkType, sample)) != null)
                packetSize = (int)raPacket.getSize();
            if (packetSize > 0) {
                int extraHeaderLen = 5;
                if (chunkType == 8)
                    extraHeaderLen = audioExtraSize;
                else if (chunkType == 18 || chunkType == 15)
                    extraHeaderLen = 0;

                outPacket = new AMFPacket(chunkValues[0], 0, packetSize + extraHeaderLen);

                byte[] outBuf = outPacket.getData();
                // The first byte comes from the shared chunkHeaderValues field, which the callers
                // also pass in as chunkValues; for data, the copied sample bytes overwrite it.
                outBuf[0] = (byte)chunkHeaderValues[3];

                // Byte 1 is set to 1 only for headers of two bytes or more, so a one-byte audio
                // header holds just audioType.
                if (extraHeaderLen > 1) {
                    outBuf[1] = 1;
                }

                // The composition offset of the playback cursor's current sample, 24-bit
                // big-endian as in directOutput.
                if (extraHeaderLen == 5){
                    int ctto = cursor.getCTTSMillis();
                    outBuf[2] = (byte)((ctto >> 16) & 0xff);
                    outBuf[3] = (byte)((ctto >> 8) & 0xff);
                    outBuf[4] = (byte)(ctto & 0xff);
                }

                byte[] indexBuf = null;
                int indexOffset = 0;

                if (raPacket != null) {
                    indexBuf = raPacket.getBuffer();
                    indexOffset = raPacket.boffset;
                }
                // Copies packetSize bytes from the read-ahead buffer at its offset into the packet
                // after the header, so a 1000-byte video sample gives a 1005-byte packet.
                outPacket.addDataEx(indexBuf, indexOffset, extraHeaderLen, packetSize);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.copyValueOf(47*27, "")+e.toString());
            e.printStackTrace();
        }

        return outPacket;
    }

    /*
     * get/set methods
     */

    public QTMediaContainer getContainer() {
        return container;
    }

    public int getTrackIndexVideo() {
        return trackIndexVideo;
    }

    public void setTrackIndexVideo(int trackIndexVideo) {
        this.trackIndexVideo = trackIndexVideo;
    }

    public int getTrackIndexAudio() {
        return trackIndexAudio;
    }

    public void setTrackIndexAudio(int trackIndexAudio) {
        this.trackIndexAudio = trackIndexAudio;
    }

    public int getTrackIndexData() {
        return trackIndexData;
    }

    public void setTrackIndexData(int trackIndexData) {
        this.trackIndexData = trackIndexData;
    }

    /**
     * Track counts are 0 and languages empty when not open; the track ids and sizes below return
     * -1 when not open or when the track does not exist.
     */
    public int getTrackCountVideo() {
        int trackCount = 0;
        if (container != null) {
            trackCount = container.getMoovAtom().getVideoTrackCount();
        }
        return trackCount;
    }

    public int getTrackCountAudio() {
        int trackCount = 0;
        if (container != null) {
            trackCount = container.getMoovAtom().getAudioTrackCount();
        }

        return trackCount;
    }

    public int getTrackCountData() {
        int trackCount = 0;
        if (container != null) {
            trackCount = container.getMoovAtom().getDataTrackCount();
        }

        return trackCount;
    }

    public String getTrackLanguageAudio(int trackId) {
        String language = "";
        if (container != null) {
            language = container.getMoovAtom().getAudioTrackLanguage(trackId);
        }

        return language;
    }

    public String getTrackLanguageData(int trackId) {
        String language = "";
        if (container != null) {
            language = container.getMoovAtom().getDataTrackLanguage(trackId);
        }

        return language;
    }

    public long getTrackDataTrackId(int trackId) {
        long trackID = -1;
        if (container != null) {
            // Tracks are found by kind through the minf type and by the index within that kind.
            QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackId);
            if (track != null) {
                trackID = track.getTkhdAtom().getTrackId();
            }
        }
        return trackID;
    }

    public long getTrackAudioTrackId(int trackId) {
        long trackID = -1;
        if (container != null) {
            QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackId);
            if (track != null) {
                trackID = track.getTkhdAtom().getTrackId();
            }
        }
        return trackID;
    }

    public QTAtomtrak getTrackDataAtom(int trackId) {
        QTAtomtrak track = null;
        if (container != null) {
            track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackId);
        }
        return track;
    }

    public QTAtomtrak getTrackAudioAtom(int trackId) {
        QTAtomtrak track = null;
        if (container != null) {
            track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackId);
        }
        return track;
    }

    public QTAtomtrak getTrackVideoAtom(int trackId) {
        QTAtomtrak track = null;
        if (container != null) {
            track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
        }
        return track;
    }

    public long getTrackVideoTrackId(int trackId) {
        long trackID = -1;
        if (container != null) {
            QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
            if (track != null) {
                trackID = track.getTkhdAtom().getTrackId();
            }
        }
        return trackID;
    }


    /**
     * Width and height come from the track header, not from the sample table values that
     * readMetadata reports.
     */
    public long getTrackVideoWidth(int trackId) {
        long trackWidth = -1;
        if (container != null) {
            QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
            if (track != null) {
                trackWidth = track.getTkhdAtom().getTrackWidth();
            }
        }
        return trackWidth;
    }

    public long getTrackVideoHeight(int trackId) {
        long trackHeight = -1;
        if (container != null) {
            QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackId);
            if (track != null) {
                trackHeight = track.getTkhdAtom().getTrackHeight();
            }
        }
        return trackHeight;
    }

    public String getTrackDataCharSet() {
        return trackDataCharSet;
    }

    public void setTrackDataCharSet(String trackDataCharSet) {
        this.trackDataCharSet = trackDataCharSet;
    }

    /*
     * IQTDataDataToAMF
     */
    public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] buff, int offset, int len) {
        // Converts one data-track sample to a serialized AMF list holding a name string and an
        // object with text, track id and language entries. Only data tracks of type 2 are
        // converted; any other type or a null track gives null.
        byte[] amfOut = null;
        AMFDataList obj = null;
        QTAtomstbl stbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        if (stbl!=null) {
            int dataType = stbl.getDataTrackType();
            switch (dataType) {
                case 2:
                {
                    obj = new AMFDataList();
                    AMFDataObj dataObj = new AMFDataObj();

                    obj.add(new AMFDataItem(Base64.valueOf("", -18-16)));
                    obj.add(dataObj);

                    // The text entry goes in empty first, so the object is complete even when the
                    // sample has no readable text.
                    String lang =  dataTrack.getLanguageStr();
                    String text = "";
                    dataObj.put(FileChunk.copyValueOf(80-32, ""), new AMFDataItem(text));
                    // The track id is that of the reader's selected data track, trackIndexData,
                    // not one looked up from the dataTrack argument.
                    dataObj.put(FileChunk.copyValueOf(-3 - -28, ""), new AMFDataItem(getTrackDataTrackId(trackIndexData)));
                    dataObj.put(FileChunk.copyValueOf(80+26, ""), new AMFDataItem(lang));

                    // 16-bit text length prefix followed by the text
                    if (len>=2) {
                        int pos = 0;
                        // The sample starts with a two-byte length, and text is decoded only when
                        // that length is positive and fits in the rest: len 7 with length 5
                        // decodes 5 bytes, while length 6 leaves the text empty.
                        int size = BufferUtils.byteArrayToInt(buff, offset, 2);
                        pos += 2;
                        if (size > 0 && size <= (len-pos)) {
                            try {
                                // A decoding failure keeps the empty text, which is then stored
                                // under the text key again.
                                text = new String(buff, offset+pos, size, trackDataCharSet);
                            } catch (Exception e) {}
                            dataObj.put(FileChunk.copyValueOf(322 / 57, ""), new AMFDataItem(text));
                        }
                    }
                }
                    break;
            }
        }
        if (obj!=null)
            amfOut = obj.serialize(0);

        return amfOut;
    }
}
