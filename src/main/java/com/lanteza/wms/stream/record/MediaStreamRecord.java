/*
 * Records a published stream by passing incoming audio, video and data packets, publish events and
 * codec ids on to a RecordReceiver that belongs to this stream. The receiver exists from
 * construction, but init must run before packets arrive. It lets the base class load the stream
 * properties, reads two boolean flags from them, and hands both to the receiver before starting
 * it. Length and size come from the base class while the stream is playing and from the receiver
 * otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream {

    /**
     * Created in the constructor with this stream as its owner, so it is never null when init or
     * the packet methods run.
     */
    private RecordReceiver receiver = null;

    public MediaStreamRecord() {
        receiver = new RecordReceiver(this);
    }

    /**
     * getProperties is read only after super.init has run, and both flags fall back to false when
     * the property is absent.
     */
    public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties) {
        super.init(streamMap, streamid, properties);

        // get properties
        boolean versionFile = getProperties().getPropertyBoolean(Base64.valueOf("",37*29), false);
        boolean waitForKey = getProperties().getPropertyBoolean(FileChunk.copyValueOf(16- -2,""), false);

        // init receiver
        receiver.setVersionFile(versionFile);
        receiver.setWaitForVideoKeyFrame(waitForKey);
        // Called after both setters, so the receiver starts with the configured flags.
        receiver.init();
    }

    public void resetRecord() {
        receiver.resetRecord();
    }

    public void trim() {
		
    }

    /**
     * Passes the base class's current videoSize and videoTC along with the byte range, and the
     * audio and data methods below do the same with their own fields.
     */
    public void addVideoData(byte[] data, int offset, int length) {
        receiver.addVideoData(data, offset, length,super.videoSize,super.videoTC);
    }

    public void addDataData(byte[] data, int offset, int length) {
    	receiver.addDataData(data, offset, length,super.dataSize,super.dataTC);
    }

    public void addAudioData(byte[] data, int offset, int length) {
    	receiver.addAudioData(data, offset, length,super.audioSize,super.audioTC);
    }

    /**
     * The receiver works out each missing count against the size held in the base class.
     */
    public int getAudioMissing() {
        return receiver.getAudioMissing(super.audioSize);
    }

    public int getVideoMissing() {
        return receiver.getVideoMissing(super.videoSize);
    }

    public int getDataMissing() {
        return receiver.getDataMissing(super.dataSize);
    }

    /**
     * The receiver is told first, and then the base stream state is cleared through super.reset,
     * because this class's own reset has an empty body.
     */
    public void publish() {
        receiver.publish();
        super.reset();
    }

    public boolean play() {
        return false;
    }

    public void resetNoLookup() {
    }

    public void reset() {
    }

    public void updateLoggingValues() {
        super.updateLoggingValues();
        if (!isPlay())
            receiver.updateLoggingValues();
    }

    /**
     * isPlay picks the source: a playing stream reports from the base class, and a recording one
     * reports from the receiver.
     */
    public double length() {
        if (isPlay())
            return super.length();
        else
            return receiver.length();
    }

    public long size() {
        if (isPlay())
            return super.size();
        else
            return receiver.size();
    }

    public void startPublishing() {
        receiver.startPublishing();
    }

    public void stopPublishing() {
        receiver.stopPublishing();
    }

    public void setVersionFile(boolean versionOn) {
        receiver.setVersionFile(versionOn);
    }

    public void startAudioPacket() {
        receiver.startAudioPacket();
    }

    public void startVideoPacket() {
        receiver.startVideoPacket();
    }

    public void startDataPacket() {
        receiver.startDataPacket();
    }

    public int getPublishVideoCodecId() {
        return receiver.getVideoCodecId();
    }

    public int getPublishAudioCodecId() {
        return receiver.getAudioCodecId();
    }

    public void setPublishVideoCodecId(int videoCodecId) {
        receiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId) {
        receiver.setAudioCodecId(audioCodecId);
    }

}
