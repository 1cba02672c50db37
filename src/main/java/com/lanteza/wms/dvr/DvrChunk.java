/*
 * One DVR media chunk: timing values, bitrate, optional audio and video codec info, encryption
 * info and the raw chunk bytes, with binary serialization, deep copy, equality and hashing. The
 * layout is a version byte, then dvrStart, duration, realStart, packetStart and packetStart90,
 * then four sections (audio, video, encryption, bytes), each led by an int length where 0 means
 * absent. deserialize reads the same order. bitrate is not written, so it is lost in a round trip.
 * Both directions log exceptions instead of throwing, which leaves output or fields partly
 * written.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk {

	private final static Class<DvrChunk> logClass = DvrChunk.class;

	private byte[] bytes = null;
	/**
	 * A timing value of -1 means it has not been set yet.
	 */
	private long dvrStart = -1;
	private long realStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;		
	/**
	 * Starts as an empty holder rather than null; setEncrypts can replace it with any holder, null
	 * included.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public long getDvrStart() {
		return dvrStart;
	}
	
	public void setDvrStart(long start) {
		this.dvrStart = start;
	}
	
	public long getRealStart() {
		return realStart;
	}
	
	public void setRealStart(long start) {
		this.realStart = start;
	}

	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}	

	public long getPacketStart() {
		return packetStart;
	}
	
	public void setPacketStart(long seqStart) {
		this.packetStart = seqStart;
	}
	
	public long getPacketStart90() {
		return packetStart90;
	}
	
	public void setPacketStart90(long pts) {
		this.packetStart90 = pts;
	}	
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public int getBitrate() {
		return this.bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder holder) {
		this.encryptionHolder = holder;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return encryptionHolder;
	}

	/**
	 * The write order here must match the read order in deserialize(ByteBuffer) exactly, or every
	 * later field is misread.
	 */
	public void serialize(DataOutputStream out, boolean includeEncryption) {
		try {
			
			// Format version byte; deserialize reads it but does not act on it.
			out.writeByte((byte)1);
			
			out.writeLong(dvrStart);
			out.writeInt(duration);
			out.writeLong(realStart);
			out.writeLong(packetStart);
			out.writeLong(packetStart90);

			byte[] b = null;
			
			// write audio info
			b = null;
			if (mediaInfoAudio != null) {
				b = mediaInfoAudio.serialize();
			}
			if (b != null) {
				out.writeInt(b.length);
				out.write(b);
			}
			else {
				out.writeInt(0);
			}
			
			// write video info
			b = null;
			if (mediaInfoVideo != null) {
				b = mediaInfoVideo.serialize();
			}
			if (b != null) {
				out.writeInt(b.length);
				out.write(b);
			}
			else {
				out.writeInt(0);
			}
			
			// write encryption info
			b = null;
			// The encryption section is filled only when includeEncryption is true. A holder that
			// serializes to zero bytes is written as length 0, the same as absent.
			if (includeEncryption && encryptionHolder != null) {
				b = encryptionHolder.serialize();
			}
			
			if (b != null && b.length > 0) {
				out.writeInt(b.length);
				out.write(b);
			}
			else {
				out.writeInt(0);
			}
			
			// write chunk bytes
			b = null;
			if (this.bytes != null) {
				out.writeInt(this.bytes.length);
				out.write(this.bytes);
			}
			else {
				out.writeInt(0);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.copyValueOf(-40 - -34, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Because serialize(out, ...) catches its own errors, this returns whatever was written before
	 * a failure.
	 */
	public byte[] serialize(boolean includeEncryption) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		serialize(out, includeEncryption);
		byte[] b = baos.toByteArray();
		return b;
	}
	
	public void deserialize(byte[] bytes) {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		deserialize(bb);
	}
	
	/**
	 * Reads from the buffer's current position and moves it forward. A section with length 0
	 * leaves the current field as it was, so old codec info, encryption or bytes stay when an
	 * object is reused.
	 */
	public void deserialize(ByteBuffer bb) {
		try {
			@SuppressWarnings("unused")
			byte metadataVers = bb.get();
			
			this.dvrStart = bb.getLong();
			this.duration = bb.getInt();
			this.realStart = bb.getLong();
			this.packetStart = bb.getLong();
			this.packetStart90 = bb.getLong();
			
			byte[] b = null;
			int length;
			
			length = bb.getInt();
			if (length > 0) {
				b = new byte[length];
				// bb.get throws if fewer than length bytes remain. The catch below then leaves the
				// fields already read in place.
				bb.get(b, 0, length);
				this.mediaInfoAudio = new MediaCodecInfoAudio();
				this.mediaInfoAudio.deserialize(b, 0, b.length);
			}
			
			length = bb.getInt();
			if (length > 0) {
				b = new byte[length];
				bb.get(b, 0, length);
				this.mediaInfoVideo = new MediaCodecInfoVideo();
				this.mediaInfoVideo.deserialize(b, 0, b.length);
			}			
			
			length = bb.getInt();
			if (length > 0) {
				b = new byte[length];
				bb.get(b, 0, length);
				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(b);
			}				
			
			length = bb.getInt();
			if (length > 0) {
				b = new byte[length];
				bb.get(b, 0, length);
				this.bytes = b;
			}
			
		}
		catch(Exception e) {
			// Logs the buffer's capacity and position to show where reading stopped.
			WMSLoggerFactory.getLogger(logClass).error(Base64.valueOf("", 684 / 127) + bb.capacity() + "" + bb.position() + FileChunk.copyValueOf(1310 / 241, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void deepCopy(DvrChunk chunk) {
		
		// A null source changes nothing. Below, a null nested field in the source also leaves this
		// object's field as it was instead of clearing it.
		if (chunk == null)
			return;
			
		this.dvrStart = chunk.dvrStart;
		this.realStart = chunk.realStart;
		this.packetStart = chunk.packetStart;
		this.packetStart90 = chunk.packetStart90;
		this.duration = chunk.duration;
		this.bitrate = chunk.bitrate;
		
		if (chunk.mediaInfoVideo != null) {
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(chunk.mediaInfoVideo);
		}
		
		if (chunk.mediaInfoAudio != null) {
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(chunk.mediaInfoAudio);
		}
		
		// make sure to deep copy the encrypts
		DvrEncryptionInfoHolder chunkEncryptionHolder = chunk.getEncryptionHolder();
		if (chunkEncryptionHolder != null) {
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List <IDvrEncryptionInfo> encrypts = chunkEncryptionHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts)) {
				for(IDvrEncryptionInfo encrypt : encrypts) {
					this.encryptionHolder.addEncryption(encrypt.deepCopy());
				}
			}
		}
		
		if (chunk.bytes != null) {
			this.bytes = new byte[chunk.bytes.length];
			System.arraycopy(chunk.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj != null && (obj instanceof DvrChunk)) {
			DvrChunk objChunk = (DvrChunk)obj;
			// Compares every field, bitrate included, nested objects through their own equals, and
			// byte content through Arrays.equals.
			return (this.dvrStart == objChunk.dvrStart) &&
					(this.duration == objChunk.duration) &&
					(this.packetStart == objChunk.packetStart) &&
					(this.packetStart90 == objChunk.packetStart90) &&
					(this.realStart == objChunk.realStart) &&
					(this.bitrate == objChunk.bitrate) &&
					(this.mediaInfoAudio == null ? objChunk.mediaInfoAudio == null : this.mediaInfoAudio.equals(objChunk.mediaInfoAudio)) &&
					(this.mediaInfoVideo == null ? objChunk.mediaInfoVideo == null : this.mediaInfoVideo.equals(objChunk.mediaInfoVideo)) &&
					(this.encryptionHolder == null ? objChunk.encryptionHolder == null : this.encryptionHolder.equals(objChunk.encryptionHolder)) &&
					Arrays.equals(this.bytes, objChunk.bytes);	
		}
		
		return false;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long lvalue = 0;
		// The cast keeps only the low 32 bits of each long, so values that differ only in their
		// high bits hash the same. hashCode uses the same fields as equals, so the two stay
		// consistent.
		result = prime * result + (int) (lvalue = dvrStart);
		result = prime * result + duration;
		result = prime * result + (int) (lvalue = this.packetStart);
		result = prime * result + (int) (lvalue = this.packetStart90);
		result = prime * result + (int) (lvalue = this.realStart);
		result = prime * result + this.bitrate;
		result = prime * result + (this.mediaInfoAudio == null ? 0 : this.mediaInfoAudio.hashCode());
		result = prime * result + (this.mediaInfoVideo == null ? 0 : this.mediaInfoVideo.hashCode());
		result = prime * result + (this.encryptionHolder == null ? 0 : this.encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(this.bytes);
		return result;
	}

	@Override
	public String toString() {
		// Shows the byte array's length, not its contents.
		return String.format(Base64.valueOf("", 60 - 1), 
				this.dvrStart,
				this.duration,
				this.packetStart,
				this.packetStart90,
				this.realStart,
				this.bitrate,
				this.bytes == null ? 0 : this.bytes.length,
				this.mediaInfoAudio,
				this.mediaInfoVideo,
				this.encryptionHolder);
	}
	
	
}
