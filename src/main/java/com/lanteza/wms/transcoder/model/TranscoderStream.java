/*
 * Models one transcoding profile: a single source, a set of named destinations, and a name-group
 * object that init and shutdown pass their calls on to. The destination map is the shared state;
 * every method that reads or changes it synchronizes on the map itself, and listDestinations hands
 * out a copy so callers such as toString can iterate without holding that lock. The four count
 * methods walk every destination and sort its audio or video track by whether it reports
 * pass-through, skipping destinations that lack that track.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderStream {

    // Reserved placeholders
    public static final String STREAMNAME_PLACEHOLDERNAME             = "SourceStreamName"; //$NON-NLS-1$
    public static final String AUDIOBITRATE_PLACEHOLDERNAME           = "SourceAudioBitrate"; //$NON-NLS-1$
    public static final String VIDEOBITRATE_PLACEHOLDERNAME           = "SourceVideoBitrate"; //$NON-NLS-1$
    /**
     * Each of these equals the bare name above wrapped in ${ and }.
     */
    public static final String STREAMNAME_PLACEHOLDER             = "${SourceStreamName}"; //$NON-NLS-1$
    public static final String AUDIOBITRATE_PLACEHOLDER           = "${SourceAudioBitrate}"; //$NON-NLS-1$
    public static final String VIDEOBITRATE_PLACEHOLDER           = "${SourceVideoBitrate}"; //$NON-NLS-1$

    /**
     * Sentinel values for a destination track's codec field; TranscoderStreamDestination compares
     * the codec against them to decide pass-through and disabled, and the two differ, so a track
     * can match at most one.
     */
    public static final int TRANSCODING_PASSTHROUGH           = -1;
    public static final int TRANSCODING_DISABLE               = -2;

    public static final int ENCODING_IMPLEMENTATION_DEFAULT                = 0;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT          = 0;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC   = 1;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA  = 2;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL      = 3;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2  = 4;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

    public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT          = 0;
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC   = 1;

    /**
     * QUICKSYNC_AUTO has the same value, 1, as DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so
     * code that compares ints cannot tell the two names apart.
     */
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO     = 1;
    public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

    public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT          = 0;
    public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT          = 0;

    /**
     * Fit modes are numbered 1 to 6; no mode uses 0.
     */
    public static final int FRAMESIZE_FITMODE_LETTERBOX     = 1;
    public static final int FRAMESIZE_FITMODE_FITWIDTH      = 2;
    public static final int FRAMESIZE_FITMODE_FITHEIGHT     = 3;
    public static final int FRAMESIZE_FITMODE_CROP          = 4;
    public static final int FRAMESIZE_FITMODE_STRETCH       = 5;
    public static final int FRAMESIZE_FITMODE_MATCHSOURCE   = 6;

    public static final int FOURCC_YV12                     = 842094169;
    public static final int FOURCC_I420                     = 808596553;
    public static final int FOURCC_NV12                     = 842094158;
    public static final int FOURCC_ARGB                     = 1111970369;
    public static final int FOURCC_BGRA                     = 1095911234;
    public static final int FOURCC_VUYA                     = 1096373590;

    /**
     * Created eagerly and never reassigned in this class, so getSource never returns null.
     */
    private TranscoderStreamSource source = new TranscoderStreamSource();
    /**
     * Keyed by destination name; the map object is also the lock for every access to it.
     */
    private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
    private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

    /**
     * Only nameGroups is initialized here; source and destinations are left as they are.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodeProfile) {
        nameGroups.init(liveStreamTranscoder, transcodeProfile);
    }

    public void shutdown(LiveStreamTranscoder liveStreamTranscoder) {
        nameGroups.shutdown(liveStreamTranscoder);
    }

    /**
     * Counts destinations whose audio exists and reports pass-through. Together with
     * getCountOfTrueAudioEncodes this sums to the number of destinations that have audio:
     * destinations with pass-through audio, encoded audio, and no audio give 1 here, 1 there, and
     * the third counts in neither.
     */
    public int getCountOfPassThroughAudioEncodes() {
        int audioEncodesCount = 0;
        // Holding the map lock for the whole walk stops putDestination and removeDestination from
        // changing the map mid-iteration, which would otherwise throw
        // ConcurrentModificationException.
        synchronized (destinations) {
            Collection<TranscoderStreamDestination> dests = destinations.values();
            Iterator<TranscoderStreamDestination> iterator = dests.iterator();
            while (iterator.hasNext()) {
                TranscoderStreamDestination dest = iterator.next();
                TranscoderStreamDestinationAudio audio = dest.getAudio();
                if (audio != null && audio.isPassTrough())
                    audioEncodesCount++;
            }
        }
        return audioEncodesCount;
    }

    /**
     * Same walk as the pass-through count with the test negated; destinations without audio are
     * still skipped.
     */
    public int getCountOfTrueAudioEncodes() {
        int audioEncodesCount = 0;
        synchronized (destinations) {
            Collection<TranscoderStreamDestination> dests = destinations.values();
            Iterator<TranscoderStreamDestination> iterator = dests.iterator();
            while (iterator.hasNext()) {
                TranscoderStreamDestination dest = iterator.next();
                TranscoderStreamDestinationAudio audio = dest.getAudio();
                if (audio != null && !audio.isPassTrough())
                    audioEncodesCount++;
            }
        }
        return audioEncodesCount;
    }

    /**
     * Video counterpart of the audio counts; a destination with no video track counts in neither
     * video method.
     */
    public int getCountOfPassThroughVideoEncodes() {
        int videoEncodesCount = 0;
        synchronized (destinations) {
            Collection<TranscoderStreamDestination> dests = destinations.values();
            Iterator<TranscoderStreamDestination> iterator = dests.iterator();
            while (iterator.hasNext()) {
                TranscoderStreamDestination dest = iterator.next();
                TranscoderStreamDestinationVideo video = dest.getVideo();
                if (video != null && video.isPassTrough())
                    videoEncodesCount++;
            }
        }
        return videoEncodesCount;
    }

    public int getCountOfTrueVideoEncodes() {
        int videoEncodesCount = 0;
        synchronized (destinations) {
            Collection<TranscoderStreamDestination> dests = destinations.values();
            Iterator<TranscoderStreamDestination> iterator = dests.iterator();
            while (iterator.hasNext()) {
                TranscoderStreamDestination dest = iterator.next();
                TranscoderStreamDestinationVideo video = dest.getVideo();
                if (video != null && !video.isPassTrough())
                    videoEncodesCount++;
            }
        }
        return videoEncodesCount;
    }
    
    public TranscoderStreamSource getSource() {
        return source;
    }
    
    /**
     * A destination already stored under the same name is replaced and dropped without notice.
     */
    public void putDestination(String transcodeStreamDestinationName, TranscoderStreamDestination transcodeStreamDestination) {
        synchronized (destinations) {
            destinations.put(transcodeStreamDestinationName, transcodeStreamDestination);
        }
    }
    
    public TranscoderStreamDestination getDestination(String transcodeStreamDestinationName) {
        synchronized (destinations) {
            return destinations.get(transcodeStreamDestinationName);
        }
    }
    
    /**
     * Returns the removed destination, or null when nothing was stored under that name.
     */
    public TranscoderStreamDestination removeDestination(String transcodeStreamDestinationName) {
        synchronized (destinations) {
            return destinations.remove(transcodeStreamDestinationName);
        }
    }
    
    /**
     * The copy follows HashMap iteration order, which is unspecified, so callers must not rely on
     * destination order.
     */
    final List<TranscoderStreamDestination> listDestinations() {
        List<TranscoderStreamDestination> l = new ArrayList<TranscoderStreamDestination>();
        synchronized (destinations) {
            l.addAll(destinations.values());
        }
        return l;
    }

    public String toString() {
        StringBuffer sbTranscoderProfile = new StringBuffer();
        sbTranscoderProfile.append(Base64.valueOf("", 329 / 77)); //$NON-NLS-1$
        sbTranscoderProfile.append(Base64.valueOf("", 101 - 79) + source.toString() + Base64.valueOf("", 121 - 5)); //$NON-NLS-1$ $NON-NLS-2$
        sbTranscoderProfile.append(FileChunk.copyValueOf(27 - 11, "")); //$NON-NLS-1$
        // Works on the snapshot so the map lock is not held while each destination builds its own
        // string.
        List<TranscoderStreamDestination> dests = listDestinations();
        int i = 0;
        Iterator<TranscoderStreamDestination> iterator = dests.iterator();
        while (iterator.hasNext()) {
            TranscoderStreamDestination transcodeStreamDestination = iterator.next();
            // Separator only between entries: with three destinations it is added twice, before
            // the second and the third.
            if (i > 0)
                sbTranscoderProfile.append(Base64.valueOf("", 30 + 37)); //$NON-NLS-1$
            sbTranscoderProfile.append(transcodeStreamDestination.toString());
            i++;
        }
        sbTranscoderProfile.append("}"); //$NON-NLS-1$
        return sbTranscoderProfile.toString();
    }

	public TranscoderStreamNameGroups getNameGroups() {
		return this.nameGroups;
	}
    
}
