/*
 * Stores a live stream's packets as persisted chunks for a DVR and reads them back for playback.
 * The manager hands batches of audio, video and data packets to storeChunks. It checks each batch
 * and maps packet timecodes onto a continuous DVR timeline through a DvrTimeMapper. It then
 * converts the packets into chunks, writes them into containers and the memory cache, and passes
 * the resulting manifest entries to the manager. Reads look chunks up through the manifest and
 * fetch them from the memory cache, the subclass's store or a repeater origin, in that order. init
 * must run before any other call, because it builds the converter, cache, chunker, manifest and
 * time mapper.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, the purge controller, manifest creation, reads from their
 * own store and artifact removal. This class holds the shared recording state, the timing checks
 * and the chunk pipeline.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore {

    private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

    /**
     * Turns packet holders into DvrChunk objects. It is set by initPacketConverter during init;
     * when it is null, each store method skips conversion and logs a warning.
     */
    protected IDvrPacketConverter packetConverter;
    /**
     * Created last in init from the latest channel time in the manifest. It is null before init,
     * and resetTimeMap does nothing while it is null.
     */
    private DvrTimeMapper timeMapper;

    /**
     * Largest allowed gap in ms between the audio and video packet timecodes of one storeChunks
     * batch. A larger gap rejects the whole batch; for data the same gap only logs a warning
     * before the data time is snapped.
     */
    protected int allowableAVPacketDelta = 2000;
    /**
     * Upper bound on an audio or video chunk duration; a longer chunk rejects the whole
     * storeChunks batch.
     */
    protected int allowableMaximumChunkDuration = 30000;
    /**
     * How many rejected batches get a detailed packet dump; with the default of 0 none are dumped.
     * numInvalidChunksLogged counts the dumps already written and is never reset here.
     */
    protected int maxInvalidChunksLogged = 0;
    protected int numInvalidChunksLogged = 0;
    /**
     * A gap between the expected and the actual packet timecode larger than this remaps the
     * timeline. packetDeltaToNotify then decides whether that remap is also reported to the
     * manager.
     */
    protected int packetDeltaToTriggerTimeReset = 200;
    protected int packetDeltaToNotify = 200;
    protected WMSProperties properties = new WMSProperties();
    protected String streamName;
    protected IDvrManifest manifest;
    /**
     * Passed to the chunker in init, which uses it to group chunks into containers by start time.
     */
    protected int chunkGroupingSeconds = 600;
    /**
     * Overwritten by initProperties before initChunkCaching reads it, so the cache factory sees
     * the configured class name.
     */
    protected String chunkMemoryCacheClass = FileChunk.copyValueOf(51 + 96, "");
    protected String purgeControlClass = FileChunk.copyValueOf(-36 - 30, "");
    protected IDvrPurgeController purgeController;
    protected DvrArtifactChunker chunker;
    protected IDvrFileSystem fileSystem;
    protected IDvrManifestPersister manifestWriter;
    protected String manifestPersisterClass;
    /**
     * canRecord, isRecording and a false isRecordingPaused must all hold for storeChunks and
     * storeOnMetadata to write anything.
     */
    protected boolean canRecord = true;
    protected boolean canPlay = true;
    protected boolean hasEncryption = false;
    protected boolean isRecordingPaused = false;
    protected boolean isRecording = false;
    /**
     * Prefix for log lines, built in init from the manager's context string and the stream name;
     * it stays empty until then.
     */
    protected String contextString = "";
    /**
     * Guarded by synchronizing on the list itself, not on the store, so adding or removing a
     * listener does not wait for chunk storage.
     */
    protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
    /**
     * Timecode at which each channel's next chunk is expected to start, set to packet time plus
     * chunk duration after each accepted chunk. The value -1 means no chunk has arrived yet and
     * forces a timeline remap on the next one.
     */
    protected long vNextExpectedPacketTime = -1;
    protected long aNextExpectedPacketTime = -1;
    protected IDvrChunkMemoryCache chunkCache;
    protected IDvrStreamManager dvrManager;
    /**
     * Origin used by retrieveChunkFromRepeater. It comes from the DVR application context, or from
     * the application instance's repeater origin when that is null or empty.
     */
    protected String repeaterChunkOriginUrl;
    /**
     * Limits the repeater warnings to a single burst for the life of this store; once it is set,
     * later misses return null without logging.
     */
    private boolean repeaterWarned = false;

    public DvrStreamStoreBase(IDvrStreamManager inStreamManager, String inStreamName) {
        dvrManager = inStreamManager;
        streamName = inStreamName;
    }

    /**
     * The order of steps matters. The context string comes first because later steps log with it.
     * initProperties must run before the cache and the chunker, which read chunkMemoryCacheClass
     * and chunkGroupingSeconds. The time mapper is built last because its start time comes from
     * the manifest that createManifest produces.
     */
    public void init() {
        synchronized (this) {
            contextString = dvrManager.getContextStr() + "" + streamName;
            notifyStateChanged(Base64.valueOf("", 90 - 80));
            initProperties();
            initializeStorageSystem();
            initChunkCaching();
            initPacketConverter();
            initPurgeController();
            chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
            createManifest();
            // With a manifest that already holds entries, the timeline resumes at its latest
            // channel time instead of 0.
            long dvrStartTime = getNextDvrTimeFromManifest();
            timeMapper = new DvrTimeMapper(dvrStartTime);
        }
    }

    protected abstract void initializeStorageSystem();

    protected abstract void initPurgeController();

    /**
     * Subclasses may override this to supply another converter; the default is DvrPacketConverter.
     */
    protected void initPacketConverter() {
        packetConverter = new DvrPacketConverter();
    }

    /**
     * Uses the class name read by initProperties; the factory decides which cache to build for it.
     */
    protected void initChunkCaching() {
        chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
    }

    /**
     * Copies the manager's properties over this store's set, then reads each tuning value with a
     * fallback. A missing property gives 600 s grouping, a 2000 ms A/V gap, a 30000 ms maximum
     * chunk, 200 ms reset and notify gaps, and 0 dumped invalid chunks.
     */
    protected void initProperties() {
        // Reached through dvrManager, so dvrManager must be non-null when init runs.
        DvrApplicationContext appContext = getAppInstance().getDvrApplicationContext();
        if (dvrManager != null)
            properties.putAll(dvrManager.getProperties());
        chunkGroupingSeconds = properties.getPropertyInt(Base64.valueOf("", 574 / 93), 600);
        allowableAVPacketDelta = properties.getPropertyInt(Base64.valueOf("", -38 - -30), 2000);
        allowableMaximumChunkDuration = properties.getPropertyInt(Base64.valueOf("", -51 - 39), 30000);
        packetDeltaToTriggerTimeReset = properties.getPropertyInt(Base64.valueOf("", 329 / 75), 200);
        packetDeltaToNotify = properties.getPropertyInt(FileChunk.copyValueOf(92 + 29, ""), 200);
        maxInvalidChunksLogged = properties.getPropertyInt(FileChunk.copyValueOf(5 - 54, ""), 0);
        repeaterChunkOriginUrl = appContext.getRepeaterChunkOriginUrl();
        // An origin set for the DVR application context wins over the application instance's
        // repeater origin.
        if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
            repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        // These reads replace the fields' initial values. initChunkCaching runs afterwards and
        // uses the cache class read here.
        chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.copyValueOf(23 + 27, ""), "");
        manifestPersisterClass = properties.getPropertyStr(FileChunk.copyValueOf(107 + 113, ""), "");
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        String infoStr = String.format(Base64.valueOf("", 25 * 29), FileChunk.copyValueOf(17 * 59, ""), getContextStr(), repeaterChunkOriginUrl);
        logger.info(infoStr);
        // The property summary is formatted only when info logging is on.
        if (logger.isInfoEnabled()) {
            List<String> propertyStrs = new ArrayList<String>();
            propertyStrs.add(String.format(Base64.valueOf("", 27 * 49), Base64.valueOf("", 49 * 49), Integer.valueOf(chunkGroupingSeconds)));
            propertyStrs.add(String.format(FileChunk.copyValueOf(57 * 17, ""), Base64.valueOf("", 92 + 21), Integer.valueOf(allowableAVPacketDelta)));
            propertyStrs.add(String.format(Base64.valueOf("", 40 + 109), FileChunk.copyValueOf(213 / 54, ""), Integer.valueOf(packetDeltaToTriggerTimeReset)));
            propertyStrs.add(String.format(Base64.valueOf("", 47 * 17), Base64.valueOf("", 69 + 52), Integer.valueOf(packetDeltaToNotify)));
            infoStr = String.format(Base64.valueOf("", 23 * 37), FileChunk.copyValueOf(680 / 134, ""), getContextStr(), propertyStrs);
            logger.info(infoStr);
        }
    }

    public void shutdown() {
    }

    /**
     * Returns the larger of the DVR times of manifest channels 8 and 9, using 0 for a missing
     * manifest or channel. For example, channel 8 at 5000 and channel 9 at 4200 give 5000, so new
     * chunks start after the furthest point already recorded on either channel.
     */
    protected long getNextDvrTimeFromManifest() {
        long dvrVideoTime = 0;
        long    dvrDataTime = 0;
        long dvrStartTime = 0;
        if (manifest != null) {
            DvrChannelManifest vManifest = manifest.getManifestChannel(8);
            if (vManifest != null)
                dvrVideoTime = vManifest.getDvrTime();
            DvrChannelManifest dManifest = manifest.getManifestChannel(9);
            if (dManifest != null)
                dvrDataTime = dManifest.getDvrTime();
        }
        dvrStartTime = dvrDataTime;
        if (dvrVideoTime > dvrDataTime)
            dvrStartTime = dvrVideoTime;
        return dvrStartTime;
    }

    public abstract void createManifest();

    /**
     * replaceAll treats its first argument as a regular expression, so every match of the pattern
     * is removed from the name.
     */
    protected String normalizeStreamName(String inStreamName) {
        return inStreamName.replaceAll(Base64.valueOf("", 55 * 31), "");
    }

    /**
     * These has* queries return false until createManifest has set a manifest.
     */
    public boolean hasVideo() {
        if (manifest != null)
            return manifest.hasVideo();
        return false;
    }

    public boolean hasAudio() {
        if (manifest != null)
            return manifest.hasAudio();
        return false;
    }

    public boolean hasData() {
        if (manifest != null)
            return manifest.hasData();
        return false;
    }

    public boolean hasOnMetadata() {
        if (manifest != null)
            return manifest.hasOnMetadata();
        return false;
    }

    public boolean canRecord() {
        return canRecord;
    }

    /**
     * Takes effect only while not recording; otherwise the flag is left as it was and a warning is
     * logged. The manifest is refreshed after a change, so the manifest must exist.
     */
    public void setCanRecord(boolean canRecord) {
        if (!isRecording()) {
            this.canRecord = canRecord;
            manifest.refreshManifest();
        } else {
            String warningStr = String.format(FileChunk.copyValueOf(27 * 63, ""), FileChunk.copyValueOf(47 + 114, ""), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warningStr);
        }
        notifyStateChanged(Base64.valueOf("", 1 + 110));
    }

    public boolean canPlay() {
        return canPlay;
    }

    /**
     * Refreshes the manifest without checking for null, so call this only after init.
     */
    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
        manifest.refreshManifest();
        notifyStateChanged(FileChunk.copyValueOf(113 + 123, ""));
    }

    public boolean hasEncryption() {
        return hasEncryption;
    }

    public void setHasEncryption(boolean hasEncryption) {
        this.hasEncryption = hasEncryption;
        manifest.refreshManifest();
        notifyStateChanged(FileChunk.copyValueOf(1011 / 218, ""));
    }

    public boolean isRecordingPaused() {
        return isRecordingPaused;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Succeeds only when recording is allowed and not already running. Each refusal logs a warning
     * and returns false.
     */
    public boolean startRecording() {
        boolean changeApplied = false;
        if (canRecord() && !isRecording()) {
            isRecording = true;
            changeApplied = true;
        } else if (!canRecord()) {
            String warningStr = String.format(Base64.valueOf("", 41 + 58), Base64.valueOf("", 63 * 15), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warningStr);
        } else {
            String warningStr = String.format(FileChunk.copyValueOf(1425 / 241, ""), Base64.valueOf("", 462 / 107), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warningStr);
        }
        notifyStateChanged(FileChunk.copyValueOf(1298 / 232, ""));
        return changeApplied;
    }

    /**
     * Resets the time mapper to the manifest's latest time, and storeChunks drops every batch
     * while paused. Pausing does not require an active recording, and a second pause only logs a
     * warning.
     */
    public boolean pauseRecording() {
        boolean changeApplied = false;
        if (!isRecordingPaused()) {
            isRecordingPaused = true;
            resetTimeMap();
            changeApplied = true;
        } else {
            String warningStr = String.format(Base64.valueOf("", 334 / 108), FileChunk.copyValueOf(25 * 11, ""), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warningStr);
        }
        notifyStateChanged(Base64.valueOf("", 36 - 46));
        return changeApplied;
    }

    /**
     * Only clears the pause flag. The expected timecodes are those from before the pause, so the
     * first batch after resuming is compared against them and usually remaps.
     */
    public boolean resumeRecording() {
        boolean changeApplied = false;
        if (isRecordingPaused()) {
            isRecordingPaused = false;
            changeApplied = true;
        } else {
            String warningStr = String.format(FileChunk.copyValueOf(-58 - 46, ""), FileChunk.copyValueOf(19 + 38, ""), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warningStr);
        }
        notifyStateChanged(FileChunk.copyValueOf(7 * 41, ""));
        return changeApplied;
    }

    /**
     * Also clears the pause flag, so a later startRecording does not begin paused. The expected
     * timecodes and the time mapper are left unchanged.
     */
    public boolean stopRecording() {
        boolean changeApplied = false;
        if (isRecording()) {
            isRecordingPaused = false;
            isRecording = false;
            changeApplied = true;
        } else {
            String warningStr = String.format(Base64.valueOf("", 57 * 33), Base64.valueOf("", 41 - 13), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warningStr);
        }
        notifyStateChanged(FileChunk.copyValueOf(259 / 67, ""));
        return changeApplied;
    }

    public void start() {
    }

    /**
     * Resets the time mapper's next DVR time under the store lock. The expected packet timecodes
     * are kept, so a reset alone does not force a remap.
     */
    public void reset() {
        synchronized (this) {
            resetTimeMap();
        }
    }

    /**
     * Turns one batch of video, audio and data packet holders, any of which may be null, into
     * manifest entries. Under the store lock it checks durations and A/V alignment and decides
     * whether the timeline must be remapped. It then computes each channel's DVR time, writes the
     * chunks plus a codec entry when the codec changed, and moves the purge controller forward.
     * The entries and any time-reset notice go to the manager after the lock is released.
     */
    public void storeChunks(int videoChunkDuration, DvrPacketHolder videoHolder, int audioChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration,
            DvrPacketHolder dataHolder) {
        boolean error = false;
        boolean doTimestampReset = false;
        boolean doNotification = false;
        long prevPacketTime = 0L;
        long prevDvrTime = 0L;
        long mappedPacketTime = 0L;
        long mappedRealTime = 0L;
        long mappedDvrTime = 0L;
        List<DvrManifestEntry> indexEntries = new ArrayList<DvrManifestEntry>();
        // When not recording or when paused, the batch is dropped and only logged.
        if (!canRecord() || !isRecording() || isRecordingPaused()) {
            String infoStr = String.format(Base64.valueOf("", 108 + 83), FileChunk.copyValueOf(6 - 38, ""), getContextStr(), Long.valueOf(videoHolder == null ? -1L : videoHolder.getPacketTimecode()), Integer.valueOf(videoChunkDuration));
            WMSLoggerFactory.getLogger(logClass).info(infoStr);
            notifyStateChanged(FileChunk.copyValueOf(44 - -57, ""));
            return;
        }
        long lTimecode = -1L;
        // The expected timecodes, the time mapper and the manifest indexes are read and changed
        // together under this lock.
        synchronized (this) {
            long videoPacketTime = 0L;
            long videoRealTime = 0L;
            long audioPacketTime = 0L;
            long audioRealTime = 0L;
            long dataPacketTime = 0L;
            boolean hasVideo = false;
            boolean hasAudio = false;
            boolean hasData = false;
            if (audioHolder != null) {
                hasAudio = true;
                audioPacketTime = audioHolder.getPacketTimecode();
                audioRealTime = audioHolder.getRealTimecode();
            }
            if (videoHolder != null) {
                hasVideo = true;
                videoPacketTime = videoHolder.getPacketTimecode();
                videoRealTime = videoHolder.getRealTimecode();
            }
            if (dataHolder != null) {
                hasData = true;
                dataPacketTime = dataHolder.getPacketTimecode();
            }
            // All checks run before returning, so one rejected batch can log several errors. For
            // example, audio at 10000 and video at 12500 differ by 2500, which is above the 2000
            // default, so the batch is rejected.
            if (hasVideo && videoChunkDuration <= 0) {
                String errorStr = String.format(Base64.valueOf("", 23 * 51), FileChunk.copyValueOf(48 - -62, ""), getContextStr(), Integer.valueOf(videoChunkDuration));
                WMSLoggerFactory.getLogger(logClass).error(errorStr);
                error = true;
            }
            if (hasAudio && audioChunkDuration <= 0) {
                String errorStr = String.format(Base64.valueOf("", -5 - 15), FileChunk.copyValueOf(61 * 29, ""), getContextStr(), Integer.valueOf(audioChunkDuration));
                WMSLoggerFactory.getLogger(logClass).error(errorStr);
                error = true;
            }
            if (hasVideo && videoChunkDuration > allowableMaximumChunkDuration) {
                String errorStr = String.format(Base64.valueOf("", 890 / 202), FileChunk.copyValueOf(5 * 21, ""), getContextStr(), Integer.valueOf(videoChunkDuration), Integer.valueOf(allowableMaximumChunkDuration));
                WMSLoggerFactory.getLogger(logClass).error(errorStr);
                error = true;
            }
            if (hasAudio && audioChunkDuration > allowableMaximumChunkDuration) {
                String errorStr = String.format(Base64.valueOf("", 49 * 23), Base64.valueOf("", 59 * 15), getContextStr(), Integer.valueOf(audioChunkDuration), Integer.valueOf(allowableMaximumChunkDuration));
                WMSLoggerFactory.getLogger(logClass).error(errorStr);
                error = true;
            }
            if (hasAudio && hasVideo) {
                long chunkPacketDelta = Math.abs(audioPacketTime - videoPacketTime);
                if (chunkPacketDelta > allowableAVPacketDelta) {
                    String errorStr = String.format(FileChunk.copyValueOf(660 / 151, ""), FileChunk.copyValueOf(766 / 128, ""), getContextStr(), Long.valueOf(chunkPacketDelta), Integer.valueOf(allowableAVPacketDelta), Long.valueOf(audioPacketTime),
                            Long.valueOf(videoPacketTime));
                    WMSLoggerFactory.getLogger(logClass).error(errorStr);
                    error = true;
                }
            }
            // A rejected batch returns before the expected timecodes are updated, so the next
            // batch is compared against the last accepted one.
            if (error) {
                if (numInvalidChunksLogged < maxInvalidChunksLogged) {
                    numInvalidChunksLogged++;
                    logInvalidChunk(FileChunk.copyValueOf(54 - 63, ""), videoChunkDuration, videoHolder, audioChunkDuration, audioHolder, dataChunkDuration, dataHolder);
                }
                return;
            }
            // The data timecode is replaced by the video timecode, or by the audio one when there
            // is no video, so the data chunk shares that channel's DVR time. A gap above
            // allowableAVPacketDelta only logs a warning here.
            if (hasVideo && hasData) {
                if (Math.abs(videoPacketTime - dataPacketTime) > allowableAVPacketDelta) {
                    String warnStr = String.format(Base64.valueOf("", 5 * 43), FileChunk.copyValueOf(55 * 13, ""), getContextStr(), Integer.valueOf(allowableAVPacketDelta), Long.valueOf(videoPacketTime),
                            Long.valueOf(dataPacketTime));
                    WMSLoggerFactory.getLogger(logClass).warn(warnStr);
                }
                dataPacketTime = videoPacketTime;
            } else if (hasAudio && hasData) {
                if (Math.abs(audioPacketTime - dataPacketTime) > allowableAVPacketDelta) {
                    String warnStr = String.format(FileChunk.copyValueOf(-56 - -10, ""), FileChunk.copyValueOf(55 * 31, ""), getContextStr(), Integer.valueOf(allowableAVPacketDelta), Long.valueOf(audioPacketTime),
                            Long.valueOf(dataPacketTime));
                    WMSLoggerFactory.getLogger(logClass).warn(warnStr);
                }
                dataPacketTime = audioPacketTime;
            }
            // A remap happens on the first chunk of a channel, or when its timecode strays from
            // the expected one by more than packetDeltaToTriggerTimeReset. With the defaults,
            // expected 10000 and actual 10150 differ by 150 and keep the mapping; an actual 10500
            // differs by 500, which remaps and also notifies. Notification is checked only once
            // the reset threshold has been passed.
            if (hasVideo) {
                long lVideoPacketDelta = -1L;
                if (vNextExpectedPacketTime == -1L) {
                    doTimestampReset = true;
                    doNotification = true;
                } else {
                    lVideoPacketDelta = Math.abs(vNextExpectedPacketTime - videoPacketTime);
                    if (lVideoPacketDelta > packetDeltaToTriggerTimeReset) {
                        doTimestampReset = true;
                        if (lVideoPacketDelta > packetDeltaToNotify)
                            doNotification = true;
                    }
                }
            }
            if (hasAudio) {
                long lAudioPacketDelta = -1L;
                if (aNextExpectedPacketTime == -1L) {
                    doTimestampReset = true;
                    doNotification = true;
                } else {
                    lAudioPacketDelta = Math.abs(aNextExpectedPacketTime - audioPacketTime);
                    if (lAudioPacketDelta > packetDeltaToTriggerTimeReset) {
                        doTimestampReset = true;
                        if (lAudioPacketDelta > packetDeltaToNotify)
                            doNotification = true;
                    }
                }
            }
            // The earlier of the audio and video timecodes becomes the new mapping origin and is
            // tied to the manifest's latest DVR time. For example, audio at 20000 and video at
            // 20040 select the audio time; with only one channel present, that channel's time is
            // used.
            if (doTimestampReset) {
                long nextDvrTime = getNextDvrTimeFromManifest();
                boolean useAudioTime = false;
                if (hasAudio && hasVideo) {
                    if (audioPacketTime < videoPacketTime) {
                        useAudioTime = true;
                    } else {
                        useAudioTime = false;
                    }
                } else if (hasVideo)
                    useAudioTime = false;
                else if (hasAudio)
                    useAudioTime = true;
                prevPacketTime = timeMapper.getPacketTime();
                prevDvrTime = timeMapper.getDvrTime();
                mappedDvrTime = 0L;
                if (useAudioTime) {
                    mappedPacketTime = audioPacketTime;
                    mappedRealTime = audioRealTime;
                } else {
                    mappedPacketTime = videoPacketTime;
                    mappedRealTime = videoRealTime;
                }
                String infoStr = String.format(FileChunk.copyValueOf(54 - 21, ""), FileChunk.copyValueOf(1593 / 237, ""), getContextStr(), Long.valueOf(prevDvrTime),
                        Long.valueOf(prevPacketTime), Long.valueOf(nextDvrTime), Long.valueOf(mappedPacketTime), DebugUtils.formatUtcTime(mappedRealTime));
                WMSLoggerFactory.getLogger(logClass).info(infoStr);
                timeMapper.setMapping(nextDvrTime, mappedPacketTime);
                mappedDvrTime = nextDvrTime;
                // The new mapping is recorded as a time map entry at the head of this batch's
                // list. Its third value is the packet time times 90, so 20000 becomes 1800000, and
                // the real time is stored alongside it.
                TimeMapRecord mapRecord = new TimeMapRecord(mappedDvrTime, mappedPacketTime, mappedPacketTime * 90L, mappedRealTime);
                DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), mappedDvrTime, mapRecord);
                indexEntries.add(timeMapEntry);
            }
            long videoDvrTime = -1L;
            long audioDvrTime = -1L;
            long dataDvrTime = -1L;
            // The expected timecode is advanced before the negative-time check. A batch that maps
            // below zero therefore still moves the expectation forward, although it stores
            // nothing.
            if (hasVideo) {
                videoDvrTime = timeMapper.getDvrTime(videoPacketTime);
                vNextExpectedPacketTime = videoPacketTime + videoChunkDuration;
                if (videoDvrTime < 0L) {
                    String errorStr = String.format(FileChunk.copyValueOf(58 - -56, ""), FileChunk.copyValueOf(43 * 27, ""), getContextStr(), Long.valueOf(videoDvrTime));
                    WMSLoggerFactory.getLogger(logClass).error(errorStr);
                    return;
                }
            }
            if (hasAudio) {
                aNextExpectedPacketTime = audioPacketTime + audioChunkDuration;
                audioDvrTime = timeMapper.getDvrTime(audioPacketTime);
                if (audioDvrTime < 0L) {
                    String errorStr = String.format(FileChunk.copyValueOf(19 - 62, ""), FileChunk.copyValueOf(515 / 158, ""), getContextStr(), Long.valueOf(audioDvrTime));
                    WMSLoggerFactory.getLogger(logClass).error(errorStr);
                    return;
                }
            }
            // A negative data time ends the call before any chunk is written, so no entry from
            // this batch reaches the manifest.
            if (hasData) {
                dataDvrTime = timeMapper.getDvrTime(dataPacketTime);
                if (dataDvrTime < 0L) {
                    String warnStr = String.format(Base64.valueOf("", 124 - 105), Base64.valueOf("", 35 * 23), getContextStr(), Long.valueOf(dataDvrTime));
                    WMSLoggerFactory.getLogger(logClass).warn(warnStr);
                    return;
                }
            }
            // All channels in the batch share one chunk index, read before any chunk is stored.
            int nextChunkIndex = manifest.getNextChunkIndex();
            MediaCodecInfoAudio aCodecInfo = null;
            MediaCodecInfoVideo vCodecInfo = null;
            boolean isNewCodecInfo = false;
            // A codec entry is needed when the manifest has none at this chunk's DVR time, or
            // holds a different codec for this channel. The flag is shared, so a change on either
            // channel adds one entry that carries both codecs.
            if (hasVideo) {
                IMediaCodecInfo vCodec = videoHolder.getCodecInfo();
                if (vCodec != null)
                    if (vCodec instanceof MediaCodecInfoVideo) {
                        vCodecInfo = (MediaCodecInfoVideo) vCodec;
                        DvrManifestCodecEntry manifestCodec = manifest.getCodecEntryForTime(videoDvrTime);
                        if (manifestCodec == null)
                            isNewCodecInfo = true;
                        else if (manifestCodec instanceof DvrManifestCodecEntry) {
                            DvrManifestCodecEntry manifestCodecEntry = (DvrManifestCodecEntry) manifestCodec;
                            IMediaCodecInfo manifestVCodec = manifestCodecEntry.getVideoCodec();
                            if (!vCodecInfo.equals(manifestVCodec))
                                isNewCodecInfo = true;
                        }
                    }
                // The chunk is stored even when its codec info is missing or of another type.
                // lTimecode tracks the latest start time among the stored entries.
                DvrManifestEntry indexChunkEntry = storeVideoChunk(videoDvrTime, nextChunkIndex, videoChunkDuration, videoHolder);
                if (indexChunkEntry != null) {
                    indexEntries.add(indexChunkEntry);
                    lTimecode = maxStartTimecode(lTimecode, indexChunkEntry);
                }
            }
            if (hasAudio) {
                IMediaCodecInfo aCodec = audioHolder.getCodecInfo();
                if (aCodec != null)
                    if (aCodec instanceof MediaCodecInfoAudio) {
                        aCodecInfo = (MediaCodecInfoAudio) aCodec;
                        DvrManifestCodecEntry manifestCodec = manifest.getCodecEntryForTime(audioDvrTime);
                        if (manifestCodec == null)
                            isNewCodecInfo = true;
                        else if (manifestCodec instanceof DvrManifestCodecEntry) {
                            DvrManifestCodecEntry manifestCodecEntry = (DvrManifestCodecEntry) manifestCodec;
                            IMediaCodecInfo manifestACodec = manifestCodecEntry.getAudioCodec();
                            if (!aCodecInfo.equals(manifestACodec))
                                isNewCodecInfo = true;
                        }
                    }
                DvrManifestEntry indexChunkEntry = storeAudioChunk(audioDvrTime, nextChunkIndex, audioChunkDuration, audioHolder);
                if (indexChunkEntry != null) {
                    indexEntries.add(indexChunkEntry);
                    lTimecode = maxStartTimecode(lTimecode, indexChunkEntry);
                }
            }
            // The codec entry begins at the earlier of the audio and video DVR times; for example,
            // audio at 90000 and video at 90040 give 90000. It follows the chunk entries in the
            // list.
            if (isNewCodecInfo) {
                DvrManifestCodecEntry codecEntry = null;
                long codecChunkStart = videoDvrTime;
                if (hasAudio && hasVideo)
                    codecChunkStart = Math.min(audioDvrTime, videoDvrTime);
                else if (hasAudio)
                    codecChunkStart = audioDvrTime;
                codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecChunkStart, aCodecInfo, vCodecInfo);
                if (codecEntry != null)
                    indexEntries.add(codecEntry);
            }
            // The data chunk takes the video duration, or the audio duration when there is no
            // video, to match the timecode it was snapped to. The passed data duration is used
            // only in data-only batches.
            if (hasData) {
                if (hasVideo && videoChunkDuration > 0)
                    dataChunkDuration = videoChunkDuration;
                else if (hasAudio && audioChunkDuration > 0)
                    dataChunkDuration = audioChunkDuration;
                DvrManifestEntry indexChunkEntry = storeDataChunk(dataDvrTime, nextChunkIndex, dataChunkDuration, dataHolder);
                if (indexChunkEntry != null) {
                    indexEntries.add(indexChunkEntry);
                    lTimecode = maxStartTimecode(lTimecode, indexChunkEntry);
                }
            }
            // Pushes the latest stored start time to the purge controller. If nothing was stored,
            // lTimecode stays -1, and changeCurrentTime only logs it whenever it is below the
            // controller's current time.
            changeCurrentTime(lTimecode);
        }
        // Runs after the lock is released, so the manager's manifest handling does not hold the
        // store. The time map entry, if there is one, comes first in the list.
        dvrManager.addManifestEntries(streamName, indexEntries);
        // Passes the previous and the new packet/DVR time pairs captured during the remap; all
        // four stay 0 when no remap happened.
        if (doNotification)
            dvrManager.notifyTimeReset(this, prevPacketTime, prevDvrTime, mappedPacketTime, mappedDvrTime);
    }

    /**
     * Logs the batch's durations, then dumps each holder that is present at warning level. Called
     * only for the first maxInvalidChunksLogged rejected batches.
     */
    protected void logInvalidChunk(String reason, int videoChunkDuration, DvrPacketHolder videoHolder, int audioChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration,
            DvrPacketHolder dataHolder) {
        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
        String errorPrefix = String.format(Base64.valueOf("", -61 - -64), FileChunk.copyValueOf(9 * 11, ""), reason, getContextStr());
        String errorStr = String.format(FileChunk.copyValueOf(1393 / 252, ""), errorPrefix, Integer.valueOf(videoChunkDuration),
                Integer.valueOf(audioChunkDuration), Integer.valueOf(dataChunkDuration));
        logger.info(errorStr);
        if (videoHolder != null) {
            logger.log(Level.WARN, String.format(FileChunk.copyValueOf(665 / 106, ""), errorPrefix));
            DvrDebugUtils.logPacketHolder(logger, Level.WARN, errorPrefix, videoHolder);
        }
        if (audioHolder != null) {
            logger.log(Level.WARN, String.format(Base64.valueOf("", 54 + 90), errorPrefix));
            DvrDebugUtils.logPacketHolder(logger, Level.WARN, errorPrefix, audioHolder);
        }
        if (dataHolder != null) {
            logger.log(Level.WARN, String.format(FileChunk.copyValueOf(66 + 79, ""), errorPrefix));
            DvrDebugUtils.logPacketHolder(logger, Level.WARN, errorPrefix, dataHolder);
        }
    }

    /**
     * Writes an onMetadata packet as its own chunk at the current DVR time of manifest channel 9,
     * passing delta on to the converter. Unlike media chunks, its entry goes straight to the
     * manager through addOnMetadataChunk.
     */
    public void storeOnMetadata(long delta, AMFPacket metaPacket) {
        if (!canRecord() || !isRecording() || isRecordingPaused()) {
            String warnStr = String.format(Base64.valueOf("", 695 / 104), Base64.valueOf("", 59 - -44), getContextStr(), Long.valueOf(metaPacket.getAbsTimecode()));
            WMSLoggerFactory.getLogger(logClass).info(warnStr);
            notifyStateChanged(Base64.valueOf("", -23 - -59));
            return;
        }
        if (metaPacket == null) {
            String errroStr = String.format(Base64.valueOf("", 27 * 37), Base64.valueOf("", 3 * 17), getContextStr(), Long.valueOf(delta));
            WMSLoggerFactory.getLogger(logClass).warn(errroStr);
            return;
        }
        // Channel 9's DVR time anchors the metadata, so metadata that arrives while that time is
        // negative is rejected.
        long dataDvrTime = manifest.getDvrTime(9);
        String errorStr;
        if (dataDvrTime < 0L) {
            errorStr = String.format(FileChunk.copyValueOf(66 + 69, ""), FileChunk.copyValueOf(646 / 197, ""), getContextStr(), Long.valueOf(dataDvrTime));
            WMSLoggerFactory.getLogger(logClass).error(errorStr);
            return;
        }
        DvrChunk dvrDataChunk = null;
        if (packetConverter != null)
            dvrDataChunk = packetConverter.createDvrOnMetadataChunk(dataDvrTime, delta, metaPacket);
        if (dvrDataChunk == null) {
            errorStr = String.format(FileChunk.copyValueOf(-29 - 54, ""), FileChunk.copyValueOf(-3 - -30, ""), getContextStr(), Long.valueOf(delta));
            WMSLoggerFactory.getLogger(logClass).warn(errorStr);
            return;
        } else {
            addOnMetadataChunk(dataDvrTime, dvrDataChunk, metaPacket);
            return;
        }
    }

    /**
     * Needs a non-empty holder and a result from the converter. The returned entry carries the
     * holder's encryption info but is not yet in the manifest, because storeChunks passes it on.
     * Any failure logs and returns null, which storeChunks skips.
     */
    protected DvrManifestEntry storeAudioChunk(long startTime, int index, int duration, DvrPacketHolder audioPackets) {
        FileChunk.copyValueOf(29 * 31, "");
        DvrChunk dvrAudioChunk = null;
        if (audioPackets != null && audioPackets.getPacketCount() > 0) {
            if (packetConverter != null)
                dvrAudioChunk = packetConverter.createDvrAudioChunk(startTime, duration, audioPackets);
            if (dvrAudioChunk == null) {
                String warnStr = String.format(FileChunk.copyValueOf(3 * 39, ""), FileChunk.copyValueOf(-4 - -38, ""), FileChunk.copyValueOf(26 - 32, ""), getContextStr(), Long.valueOf(startTime),
                        Integer.valueOf(duration));
                WMSLoggerFactory.getLogger(logClass).warn(warnStr);
            } else {
                DvrManifestChunkEntry dvrManifestEntry = addChunk(audioPackets.getType(), startTime, duration, index, dvrAudioChunk);
                dvrManifestEntry.setEncryptions(audioPackets.getEncryptions());
                return dvrManifestEntry;
            }
        } else {
            String warnStr = String.format(FileChunk.copyValueOf(9 * 3, ""), Base64.valueOf("", 44 - 7), Base64.valueOf("", 29 * 35), getContextStr(), Integer.valueOf(duration));
            WMSLoggerFactory.getLogger(logClass).warn(warnStr);
        }
        return null;
    }

    /**
     * Follows the same flow as storeAudioChunk, for the video holder.
     */
    protected DvrManifestEntry storeVideoChunk(long startTime, int index, int duration, DvrPacketHolder videoPackets) {
        Base64.valueOf("", -42 - 53);
        DvrChunk dvrVideoChunk = null;
        if (videoPackets != null && videoPackets.getPacketCount() > 0) {
            if (packetConverter != null)
                dvrVideoChunk = packetConverter.createDvrVideoChunk(startTime, duration, videoPackets);
            if (dvrVideoChunk == null) {
                String warnStr = String.format(Base64.valueOf("", 68 + 49), FileChunk.copyValueOf(85 + 53, ""), Base64.valueOf("", -28 - -36), getContextStr(), Long.valueOf(startTime),
                        Integer.valueOf(duration));
                WMSLoggerFactory.getLogger(logClass).warn(warnStr);
            } else {
                DvrManifestChunkEntry dvrManifestEntry = addChunk(videoPackets.getType(), startTime, duration, index, dvrVideoChunk);
                dvrManifestEntry.setEncryptions(videoPackets.getEncryptions());
                return dvrManifestEntry;
            }
        } else {
            String warnStr = String.format(Base64.valueOf("", 51 - -31), Base64.valueOf("", 23 * 61), Base64.valueOf("", 80 + 108), getContextStr(), Integer.valueOf(duration));
            WMSLoggerFactory.getLogger(logClass).warn(warnStr);
        }
        return null;
    }

    /**
     * Follows the same flow without encryption info, but first refuses a negative duration. Zero
     * is allowed here.
     */
    protected DvrManifestEntry storeDataChunk(long startTime, int index, int duration, DvrPacketHolder dataPackets) {
        FileChunk.copyValueOf(101 + 35, "");
        DvrChunk dvrDataChunk = null;
        if (dataPackets != null && dataPackets.getPacketCount() > 0) {
            if (duration < 0) {
                String errorStr = String.format(Base64.valueOf("", 23 * 41), FileChunk.copyValueOf(1312 / 200, ""), FileChunk.copyValueOf(3 + 95, ""), getContextStr(),
                        Integer.valueOf(duration));
                WMSLoggerFactory.getLogger(logClass).error(errorStr);
                return null;
            }
            if (packetConverter != null)
                dvrDataChunk = packetConverter.createDvrDataChunk(startTime, duration, dataPackets);
            if (dvrDataChunk == null) {
                String warnStr = String.format(FileChunk.copyValueOf(98 - 38, ""), FileChunk.copyValueOf(9 * 7, ""), Base64.valueOf("", 1 - 10), getContextStr(), Long.valueOf(startTime),
                        Integer.valueOf(duration));
                WMSLoggerFactory.getLogger(logClass).warn(warnStr);
            } else {
                return addChunk(dataPackets.getType(), startTime, duration, index, dvrDataChunk);
            }
        } else {
            String warnStr = String.format(Base64.valueOf("", 41 * 23), Base64.valueOf("", -5 - 37), Base64.valueOf("", -64 - 58), getContextStr(), Integer.valueOf(duration));
            WMSLoggerFactory.getLogger(logClass).warn(warnStr);
        }
        return null;
    }

    /**
     * Fires the pre-add listeners, persists the chunk into its container, and builds an entry
     * running from start to start plus duration; for example, 90000 and 2000 give 90000 to 92000.
     * It then caches the chunk under that entry and fires the post-add listeners. The entry is
     * only returned; adding it to the manifest is left to the caller.
     */
    protected DvrManifestChunkEntry addChunk(int type, long startTime, int duration, int index, DvrChunk dvrChunk) {
        firePreChunkAdded(this);
        DvrChunkArtifact dvrChunkArtifact = createChunkArtifact(type, startTime, dvrChunk);
        DvrManifestChunkEntry indexEntry = new DvrManifestChunkEntry(type, index, startTime, startTime + duration, dvrChunkArtifact);
        if (chunkCache != null)
            chunkCache.addToCache(indexEntry, dvrChunk);
        firePostChunkAdded(this);
        return indexEntry;
    }

    /**
     * Metadata artifacts use type 0 for their file name and take the next metadata index from the
     * manifest. The entry is sent to the manager here instead of being returned.
     */
    protected void addOnMetadataChunk(long startTime, DvrChunk dvrChunk, AMFPacket metaPacket) {
        firePreChunkAdded(this);
        DvrChunkArtifact dvrChunkArtifact = createChunkArtifact(0, startTime, dvrChunk);
        int metaDataIndex = manifest.getNextMetadataIndex();
        DvrManifestOnMetadataEntry metaDataEntry = new DvrManifestOnMetadataEntry(metaDataIndex, startTime, dvrChunkArtifact, metaPacket.getData());
        ArrayList<DvrManifestEntry> indexEntries = new ArrayList<DvrManifestEntry>();
        indexEntries.add(metaDataEntry);
        dvrManager.addManifestEntries(streamName, indexEntries);
        firePostChunkAdded(this);
    }

    /**
     * Places the chunk in the container the chunker picks for its start time, creating the
     * container on first use, and returns null if that fails. A file already at the same path is
     * deleted first so the new chunk replaces it; a failed delete only warns. The artifact records
     * the container, the name and the stored size narrowed to int.
     */
    protected DvrChunkArtifact createChunkArtifact(int type, long startTime, DvrChunk dvrChunk) {
        String chunkContainerId = chunker.determineChunkGroupIdentifier(startTime);
        if (!fileSystem.exists(chunkContainerId))
            if (!fileSystem.createContainer(chunkContainerId)) {
                String errorMsg = String.format(FileChunk.copyValueOf(-4 - -49, ""), Base64.valueOf("", 86 - 20), getContextStr(), chunkContainerId);
                WMSLoggerFactory.getLogger(logClass).error(errorMsg);
                return null;
            }
        String chunkName = buildChunkName(type, startTime, dvrChunk);
        String chunkPath = chunkContainerId + IDvrFileSystem.separator + chunkName;
        if (fileSystem.exists(chunkPath) && !fileSystem.delete(chunkPath)) {
            String s1 = String.format(Base64.valueOf("", 42 - 21), getContextStr(), chunkPath);
            WMSLoggerFactory.getLogger(logClass).warn(s1);
        }
        try {
            DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), chunkPath, dvrChunk);
        } catch (Exception ex) {
            String errorStr = String.format(FileChunk.copyValueOf(15 * 7, ""), Base64.valueOf("", 289 / 88), getContextStr(), chunkPath);
            WMSLoggerFactory.getLogger(logClass).error(errorStr, ex);
            chunkPath = null;
        }
        long size = fileSystem.getSize(chunkPath);
        DvrChunkArtifact dvrChunkArtifact = new DvrChunkArtifact(chunkContainerId, chunkName, (int) size);
        return dvrChunkArtifact;
    }

    /**
     * Splits the start time in ms into hours, minutes, seconds and ms for the name format; for
     * example, 3723456 gives 1, 2, 3 and 456. Types 8, 9, 0 and 18 each pick their own format, and
     * any other type keeps the default one.
     */
    private final String buildChunkName(int type, long startTime, DvrChunk dvrChunk) {
        long startTimeInHours = startTime / 3600000L;
        long startTimeInHoursFraction = startTime % 3600000L;
        long startTimeInMinutes = startTimeInHoursFraction / 60000L;
        startTimeInHoursFraction = startTimeInHoursFraction % 60000L;
        long startTimeInSeconds = startTimeInHoursFraction / 1000L;
        long startTimeMs = startTimeInHoursFraction % 1000L;
        String chunkFormat = Base64.valueOf("", 47 + 47);
        switch (type) {
        case 8: // '\b'
            chunkFormat = Base64.valueOf("", 848 / 137);
            break;

        case 9: // '\t'
            chunkFormat = Base64.valueOf("", 48 + 119);
            break;

        case 0: // '\0'
            chunkFormat = Base64.valueOf("", 1 - 13);
            break;

        case 18: // '\022'
            chunkFormat = Base64.valueOf("", -31 + 108);
            break;
        }
        String chunkName = String.format(chunkFormat, Long.valueOf(startTimeInHours), Long.valueOf(startTimeInMinutes), Long.valueOf(startTimeInSeconds), Long.valueOf(startTimeMs));
        return chunkName;
    }

    /**
     * Looks up the manifest entry covering the time on that channel under the store lock. A
     * missing entry or one that is not a chunk entry yields null.
     */
    public DvrChunk getDvrChunkAtTime(int type, long time) {
        DvrChunk dvrChunk = null;
        synchronized (this) {
            DvrManifestEntry indexEntry = manifest.getDvrEntryAtTime(type, time);
            if (indexEntry != null && (indexEntry instanceof DvrManifestChunkEntry))
                dvrChunk = retrieveChunk((DvrManifestChunkEntry) indexEntry);
        }
        return dvrChunk;
    }

    public DvrChunk getDvrChunkByIndex(int type, int index) {
        DvrChunk dvrChunk = null;
        synchronized (this) {
            DvrManifestEntry indexEntry = manifest.getDvrEntryByIndex(type, index);
            if (indexEntry != null && (indexEntry instanceof DvrManifestChunkEntry))
                dvrChunk = retrieveChunk((DvrManifestChunkEntry) indexEntry);
        }
        return dvrChunk;
    }

    /**
     * Tries the memory cache, then the subclass's store, then the repeater origins, stopping at
     * the first hit. The chunk found is put back into the memory cache, even on a cache hit.
     */
    protected DvrChunk retrieveChunk(DvrManifestChunkEntry indexEntry) {
        DvrChunk dvrChunk = null;
        if (indexEntry != null) {
            DvrChunk dvrChunkFromCache = retrieveChunkFromMemoryCache(indexEntry);
            if (dvrChunkFromCache != null)
                dvrChunk = dvrChunkFromCache;
            if (dvrChunk == null)
                dvrChunk = retrieveChunkFromDvrStore(indexEntry);
            if (dvrChunk == null)
                dvrChunk = retrieveChunkFromRepeater(indexEntry);
            if (dvrChunk != null)
                addChunkToCache(indexEntry, dvrChunk);
        }
        return dvrChunk;
    }

    protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry indexEntry) {
        DvrChunk dvrChunk = null;
        if (chunkCache != null)
            dvrChunk = chunkCache.retrieveRawChunk(indexEntry);
        return dvrChunk;
    }

    protected void addChunkToCache(DvrManifestChunkEntry indexEntry, DvrChunk dvrChunk) {
        if (indexEntry != null && dvrChunk != null)
            addChunkToMemoryCache(indexEntry, dvrChunk);
    }

    /**
     * Checks for null so callers can pass lookup results straight in; with no cache configured it
     * does nothing.
     */
    protected void addChunkToMemoryCache(DvrManifestChunkEntry indexEntry, DvrChunk dvrChunk) {
        if (indexEntry == null || dvrChunk == null || chunkCache == null)
            return;
        chunkCache.addToCache(indexEntry, dvrChunk);
    }

    protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry indexEntry);

    /**
     * Tries each origin URL in turn, requesting the chunk by application, stream name, type and
     * index. It keeps the first block of the first non-empty reply. Warnings about missing origins
     * or failed reads are logged at most once per store lifetime.
     */
    protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry indexEntry) {
        DvrChunk dvrChunk = null;
        LiveMediaStreamURL originUrls[] = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
        if (originUrls == null || originUrls.length == 0) {
            if (!repeaterWarned) {
                String warnStr = String.format(FileChunk.copyValueOf(37 * 33, ""), FileChunk.copyValueOf(13 * 45, ""), getContextStr());
                WMSLoggerFactory.getLogger(logClass).warn(warnStr);
                repeaterWarned = true;
            }
            return null;
        }
        for (LiveMediaStreamURL originUrl : originUrls) {
            String chunkPath = String.format(FileChunk.copyValueOf(57 * 5, ""), originUrl.getApplication(), streamName, Integer.valueOf(indexEntry.type), Integer.valueOf(indexEntry.index));
            HTTPDvrRawChunkReader httpClient = new HTTPDvrRawChunkReader();
            httpClient.init(String.format(Base64.valueOf("", -50 - 22), originUrl.getDomain(), Integer.valueOf(originUrl.getPort())), chunkPath);
            byte buffer[] = httpClient.read();
            // A null or zero-length reply moves on to the next origin.
            if (buffer != null && buffer.length > 0) {
                DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();
                chunksHolder.deserialize(buffer);
                List<DvrRawChunkBlock> blockList = chunksHolder.getBlockList();
                dvrChunk = blockList.get(0).getChunk();
            }
            if (dvrChunk != null)
                break;
        }
        if (dvrChunk == null && !repeaterWarned) {
            String warnStr = String.format(Base64.valueOf("", 9 - 55), FileChunk.copyValueOf(1248 / 232, ""), getContextStr());
            WMSLoggerFactory.getLogger(logClass).warn(warnStr);
            for (LiveMediaStreamURL originUrl : originUrls) {
                warnStr = String.format(FileChunk.copyValueOf(-33 - 12, ""), FileChunk.copyValueOf(207 / 49, ""), getContextStr(),
                        originUrl.toString().replace(FileChunk.copyValueOf(41 * 3, ""), ""));
                WMSLoggerFactory.getLogger(logClass).warn(warnStr);
            }

            repeaterWarned = true;
        }
        return dvrChunk;
    }

    /**
     * Unlike the other lookups, this one runs without the store lock and logs a warning when the
     * entry is missing.
     */
    public DvrManifestEntry getDvrEntryByIndex(int type, int index) {
        DvrManifestEntry indexEntry = null;
        indexEntry = manifest.getDvrEntryByIndex(type, index);
        if (indexEntry == null) {
            String warnStr = String.format(Base64.valueOf("", 37 + 20), Base64.valueOf("", 88 + 11), getContextStr(), Integer.valueOf(type), Integer.valueOf(index));
            WMSLoggerFactory.getLogger(logClass).warn(warnStr);
        }
        return indexEntry;
    }

    /**
     * Delegates to the manifest under the store lock, so the list is never taken while a batch is
     * being stored.
     */
    public List<DvrManifestEntry> getPlaylistEntriesAtTime(int channelType, long time, int maximumChunks) {
        List<DvrManifestEntry> indexEntries = null;
        synchronized (this) {
            indexEntries = manifest.getPlaylistEntriesAtTime(channelType, time, maximumChunks);
        }
        return indexEntries;
    }

    public List<DvrManifestEntry> getAllEntriesAtTime(int channelType, long time, int maximumChunks) {
        List<DvrManifestEntry> indexEntries = null;
        synchronized (this) {
            indexEntries = manifest.getAllEntriesAtTime(channelType, time, maximumChunks);
        }
        return indexEntries;
    }

    /**
     * Asks the time mapper to continue from the manifest's latest channel time, for example 90000
     * when channel 8 ends there. Does nothing before init has built the mapper.
     */
    protected void resetTimeMap() {
        if (timeMapper == null)
            return;
        long nextDvrTime = getNextDvrTimeFromManifest();
        String resetStr = String.format(Base64.valueOf("", -14 - -11), FileChunk.copyValueOf(886 / 247, ""), getContextStr(), Long.valueOf(nextDvrTime));
        WMSLoggerFactory.getLogger(logClass).info(resetStr);
        timeMapper.resetNextDvrTime(nextDvrTime);
    }

    public long calculateClosestTime(int channelType, long absTimeMs) {
        return manifest.calculateClosestTime(channelType, absTimeMs);
    }

    /**
     * Returns the later of startTime and the entry's start; for example, -1 and 90000 give 90000.
     * A null entry leaves startTime unchanged.
     */
    private final long maxStartTimecode(long startTime, DvrManifestEntry entry) {
        if (entry != null) {
            long clipStart = entry.getStartTimecode();
            if (clipStart > startTime)
                startTime = clipStart;
        }
        return startTime;
    }

    /**
     * Only moves the purge controller's time forward. An earlier time is logged and ignored, and
     * with no controller nothing happens.
     */
    protected void changeCurrentTime(long dvrTime) {
        if (purgeController != null)
            if (dvrTime < purgeController.getCurrentTime()) {
                String debugStr = String.format(FileChunk.copyValueOf(-59 - 56, ""), FileChunk.copyValueOf(3 * 35, ""), getContextStr(), Long.valueOf(purgeController.getCurrentTime()), Long.valueOf(dvrTime));
                WMSLoggerFactory.getLogger(logClass).warn(debugStr);
            } else {
                purgeController.setCurrentDvrTime(dvrTime);
            }
    }

    /**
     * Does nothing for a null or empty group. Pre-purge listeners run before the lock and
     * post-purge listeners after it; the post-purge listeners receive the entries the manifest
     * removed, or null when there is no manifest. The subclass deletes the artifacts of those
     * entries while the lock is held.
     */
    public void purgeEntries(DvrManifestEntryRangeGroup manifestEntryRangeGroup) {
        if (manifestEntryRangeGroup != null && !manifestEntryRangeGroup.isEmpty()) {
            firePreChunksPurged(this, manifestEntryRangeGroup);
            List<DvrManifestEntry> purgedEntries = null;
            synchronized (this) {
                if (manifest != null) {
                    List<DvrManifestEntry> entriesBeingPurged = new ArrayList<DvrManifestEntry>();
                    for (DvrManifestEntryRange entryRange : manifestEntryRangeGroup.ranges)
                        entriesBeingPurged.addAll(manifest.getAllEntriesInRange(entryRange));

                    purgedEntries = manifest.purgeEntries(manifestEntryRangeGroup);
                    removeArtifacts(purgedEntries);
                }
            }
            firePostChunksPurged(this, manifestEntryRangeGroup, purgedEntries);
        }
    }

    protected abstract void removeArtifacts(Collection<DvrManifestEntry> collection);

    /**
     * Adding and removing listeners locks the list, matching the snapshot the fire methods take.
     */
    public void addDvrChunkListener(IDvrStoreChunkListener dvrChunkListener) {
        synchronized (dvrChunkListeners) {
            dvrChunkListeners.add(dvrChunkListener);
        }
    }

    public void removeDvrChunkListener(IDvrStoreChunkListener dvrChunkListener) {
        synchronized (dvrChunkListeners) {
            dvrChunkListeners.remove(dvrChunkListener);
        }
    }

    /**
     * Each fire method works on a snapshot, so a listener may add or remove listeners during its
     * callback without disturbing the loop. Callbacks receive the manager and this store.
     */
    final void firePreChunkAdded(IDvrStreamStore dvrStreamStore) {
        ArrayList<IDvrStoreChunkListener> lListeners = copyChunkListeners();
        for (IDvrStoreChunkListener chunkListener : lListeners)
            chunkListener.preChunkAdded(dvrManager, this);

    }

    final void firePostChunkAdded(IDvrStreamStore dvrStreamStore) {
        ArrayList<IDvrStoreChunkListener> lListeners = copyChunkListeners();
        for (IDvrStoreChunkListener chunkListener : lListeners)
            chunkListener.postChunkAdded(dvrManager, this);

    }

    final void firePreChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup rangeGroup) {
        ArrayList<IDvrStoreChunkListener> lListeners = copyChunkListeners();
        for (IDvrStoreChunkListener chunkListener : lListeners)
            chunkListener.preChunksPurged(dvrManager, this, rangeGroup);

    }

    final void firePostChunksPurged(IDvrStreamStore dvrStreamStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries) {
        ArrayList<IDvrStoreChunkListener> lListeners = copyChunkListeners();
        for (IDvrStoreChunkListener chunkListener : lListeners)
            chunkListener.postChunksPurged(dvrManager, this, rangeGroup, purgedEntries);

    }

    /**
     * Copies the list under its own lock so the fire methods can iterate outside it.
     */
    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners() {
        ArrayList<IDvrStoreChunkListener> lListeners = null;
        synchronized (dvrChunkListeners) {
            lListeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
        }
        return lListeners;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getContextStr() {
        return contextString;
    }

    public DvrTimeMapper getTimeMapper() {
        return timeMapper;
    }

    public IDvrPurgeController getPurgeController() {
        return purgeController;
    }

    public IDvrChunker getChunker() {
        return chunker;
    }

    public IDvrFileSystem getFileSystem() {
        return fileSystem;
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public IApplicationInstance getAppInstance() {
        return dvrManager.getApplicationInstance();
    }

    public IDvrManifest getManifest() {
        return manifest;
    }

    public IDvrStreamManager getDvrManager() {
        return dvrManager;
    }

    /**
     * Adds the entries straight to the manifest without taking the store lock.
     */
    public void addManifestEntries(List<DvrManifestEntry> indexEntries) {
        manifest.addToManifest(indexEntries);
    }

    private final void notifyStateChanged(String changeReason) {
    }

    /**
     * Summarizes the flags, the stream name and the properties for logging.
     */
    @Override
    public String toString() {
        String info = String.format(FileChunk.copyValueOf(27 * 41, ""), Base64.valueOf("", -18 - -46), Boolean.valueOf(canPlay), Boolean.valueOf(canRecord), Boolean.valueOf(hasEncryption), Boolean.valueOf(isRecording), Boolean.valueOf(isRecordingPaused),
                streamName, properties);
        return info;
    }

}
