/*
 * Manages a named group of transcoder output streams. The group is registered with the
 * application's stream map as a MediaStreamMapGroup backed by one MediaList segment holding each
 * member's rendition. The lifecycle runs PREINIT, then ACTIVE after init, then SHUTDOWN after
 * shutdown. send registers the group once while ACTIVE, and shutdown unregisters it if it was
 * sent. Before registration, init drops members whose destinations are missing or disabled, and
 * send drops members whose codecs fail the checks. Member lists are copied under the shared lock
 * and walked outside it, so loops can remove members and call out without holding it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{

	// name group statuses
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;

	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;

	/**
	 * True from a completed send until shutdown; it blocks a repeat registration and stops
	 * checkRediness from probing members.
	 */
	protected boolean isSent = false;

	public TranscoderStreamNameGroup()
	{
		super();
		// The segment is attached to the list once here, so renditions that addMember adds later
		// are visible through mediaList.
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Registers the group only if init has made it ACTIVE and it is not yet sent; if no members
	 * are left after codec validation, it logs a warning and registers nothing. The lock is
	 * released around addInternal, so lifecycle is checked again afterwards: if shutdown ran in
	 * the meantime, the group just added is removed instead of being marked sent.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}

		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int curMemberCount = 0;

		synchronized (lock)
		{
			curMemberCount = this.members.size();
		}

		if (curMemberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean doRemove = false;
			synchronized (lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					doRemove = true;
			}
			if (doRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(96 + 48, "") + liveStreamTranscoder.getContextStr() + FileChunk.copyValueOf(985 / 198, "") + getName());
		}
	}

	/**
	 * Builds a new MediaStreamMapGroup from a snapshot of the members and adds it to the
	 * application's stream map. Only then is it stored in nameGroup, where removeInternal can find
	 * it; the transcoder is notified of the registration last.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(this.name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> tmpMembers = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			tmpMembers.addAll(this.members);
		}

		for (TranscoderStreamNameGroupMember member : tmpMembers)
			nameGroup.add(member.getName());

		streamMap.addNameGroup(nameGroup);

		synchronized (lock)
		{
			this.nameGroup = nameGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.valueOf("", 39 * 45)+liveStreamTranscoder.getContextStr()+Base64.valueOf("", 117 + 74)+nameGroup.getName());
	}

	/**
	 * Takes and clears nameGroup in one locked step, so if two calls race only one sees a non-null
	 * group and unregisters it; a call with nothing registered does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		synchronized (lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}

		if (nameGroup != null)
		{
			streamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);

			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.copyValueOf(24 + 82, "")+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(17 * 25, "")+nameGroup.getName());
		}
	}

	/**
	 * Must run before send or checkRediness, which use the transcoder and stream stored here.
	 * Placeholders in the name are expanded with one key bound to the stream name, invalid members
	 * are dropped, and only after that does the group become ACTIVE.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;

		Map<String, String> propsMap = new HashMap<String, String>();
		propsMap.put(Base64.valueOf("", 357 / 64), liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name, propsMap);

		validateMembers(liveStreamTranscoder, transcoderStream);

		synchronized (lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}

	/**
	 * Sets SHUTDOWN first, so a send still in progress sees it and undoes its own registration;
	 * removal happens here only if a send had completed.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		synchronized (lock)
		{
			this.lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSent = false;
				doRemove = true;
			}
		}

		if (doRemove)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Runs only before the group is sent: each member in a snapshot is asked to report readiness
	 * to redinessNotify, using the values init stored.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness redinessNotify)
	{
		List<TranscoderStreamNameGroupMember> tmpNameGroupMembers = null;
		synchronized (lock)
		{
			if (!isSent)
			{
				tmpNameGroupMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				tmpNameGroupMembers.addAll(members);
			}
		}

		if (tmpNameGroupMembers != null && tmpNameGroupMembers.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : tmpNameGroupMembers)
				member.checkRediness(redinessNotify, this.liveStreamTranscoder, this.transcodingStream);
		}
	}

	/**
	 * Audio members pass only with codec 10, or with codec 2 and a matching codec id; video
	 * members pass only with codec 7. A null codec id is replaced by a fixed fallback before the
	 * comparison. Any failure logs a warning and removes the member: an audio member with codec 2
	 * and a different id is dropped, while codec 10 passes whatever its id.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			members.addAll(this.members);
		}

		for (TranscoderStreamNameGroupMember member : members)
		{
			boolean didChange = false;
			if (member.isAudio)
			{
				int audioCodecInt = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String audioCodecId = member.getMediaListRendition().getAudioCodecId();
				if (audioCodecId == null)
					audioCodecId = Base64.valueOf("", 51 * 37);
				if (audioCodecInt != 10 && audioCodecInt != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(27 * 23, "")+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(51 * 25, "")+member.getName()+Base64.valueOf("", 876 / 235)+FLVUtils.audioCodecToString(audioCodecInt)+Base64.valueOf("", -28 - 56)+audioCodecId+"");
					didChange = true;
				}
				else if (audioCodecInt == 2 && !Base64.valueOf("", 30 - 20).equals(audioCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.copyValueOf(22 + 43, "")+liveStreamTranscoder.getContextStr()+Base64.valueOf("", 616 / 129)+member.getName()+FileChunk.copyValueOf(63 * 63, "")+FLVUtils.audioCodecToString(audioCodecInt)+FileChunk.copyValueOf(590 / 136, "")+audioCodecId+"");
					didChange = true;
				}
			}
			if (member.isVideo)
			{
				int videoCodecInt = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String videoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecId == null)
					videoCodecId = Base64.valueOf("", 15 * 7);
				if (videoCodecInt != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.valueOf("", 114 + 112)+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(375 / 58, "")+member.getName()+FileChunk.copyValueOf(114 + 74, "")+FLVUtils.videoCodecToString(videoCodecInt)+Base64.valueOf("", 20 - 15)+videoCodecId+"");
					didChange = true;
				}
			}

			if (didChange)
				removeMember(member);
		}
	}

	/**
	 * A disabled destination removes the member without a warning, and a missing stream or session
	 * destination removes it with one. Otherwise the member stays, but its audio or video flag is
	 * cleared when the destination disables that track, which narrows what validateMemberCodec
	 * checks later.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized (lock)
		{
			members.addAll(this.members);
		}

		for (TranscoderStreamNameGroupMember member : members)
		{
			String streamDestinationName = member.getName();
			TranscoderStreamDestination transcoderStreamDestination = transcoderStream.getDestination(streamDestinationName);
			TranscoderSessionDestination transcoderSessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(streamDestinationName);

			boolean doRemove = false;

			if (transcoderStreamDestination != null && !transcoderStreamDestination.isEnable())
				doRemove = true;
			else if (transcoderStreamDestination == null || transcoderSessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.valueOf("", 102 + 10)+liveStreamTranscoder.getContextStr()+FileChunk.copyValueOf(3 + 22, "")+streamDestinationName);
				doRemove = true;
			}
			else
			{
				synchronized (lock)
				{
					if (transcoderStreamDestination.isAudioDisable())
						member.isAudio = false;
					if (transcoderStreamDestination.isVideoDisable())
						member.isVideo = false;
				}
			}

			if (doRemove)
				removeMember(member);
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public int getMemberCount()
	{
		synchronized (lock)
		{
			return members.size();
		}
	}

	/**
	 * Falls back to a prefixed form when the name is null, then replaces every occurrence of a
	 * fixed token with strReplace.
	 */
	public String getName(String strReplace)
	{
		String name = getName();
		if (name == null)
			name = Base64.valueOf("", 1442 / 217)+this.name;
		return name.replace(FileChunk.copyValueOf(51 - 29, ""), strReplace);
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Adds the member and its rendition in one locked step, which keeps the member list and the
	 * media list segment in step; the member is handed this group's current lock.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized (lock)
		{
			this.members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the member from both the list and the segment under the lock; if the member is
	 * absent, the list is left unchanged.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;
		synchronized (lock)
		{
			this.members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return removedMember;
	}

	/**
	 * Returns a copy, so callers can iterate over it or change it without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized (lock)
		{
			ret.addAll(members);
		}
		return ret;
	}

}
