/*
 * Keeps the registry of media streams for one application instance: a map from 64-bit stream keys
 * to streams, a name-to-stream map for published names, name groups, per-key live stream
 * packetizers and DVR recorders, and the license holders tied to streams and packetizers. Stream
 * keys put the owning client or connection id in the high 32 bits and the per-owner stream index
 * in the low bits, and clientless streams use the bare index. Index allocators reserve a key by
 * inserting a null value, later get/create calls fill it in, and destroyStream removes it. The
 * stream map and both license maps are guarded by streamLock, while published names, name groups
 * and the group id counter are guarded by streamNamesLock. Packetizers, DVR recorders and
 * listeners are guarded by synchronizing on their own collections.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Keyed by (ownerId << 32) + streamIndex, or the bare index for clientless streams; a null
	 * value marks an index reserved by getNextStreamIndex but not yet filled, so readers must skip
	 * nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published stream name to the stream that registered it; guarded by streamNamesLock, not
	 * streamLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();

	/**
	 * Per stream key, one LicenseHolder per protocol number; guarded by streamLock's write lock
	 * and emptied in destroyStream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Per packetizer instance, one LicenseHolder per protocol; also guarded by streamLock and
	 * emptied in removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

	/**
	 * Created lazily by initNameGroups under the streamNamesLock write lock; stays null until the
	 * first group add or remove, and readers check for that.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for name groups, starting at 1; shared by getNextNameGroupId and the auto-id path of
	 * addNameGroup so both draw from one sequence.
	 */
	protected long nameGroupId = 1;
	
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods iterate a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter behind the clientless getNextStreamIndex; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Keyed by packetizer definition name followed by stream name (see makePacketizerKey); the map
	 * object is also the monitor for its access.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	/**
	 * Exposes the lock over the stream map and license maps so callers can hold it across several
	 * calls.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return this.streamLock;
	}

	/**
	 * Exposes the lock over the published-name map and the name-group structures.
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return this.streamNamesLock;
	}

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Returns a snapshot of the published names, so later publishes or unpublishes do not change
	 * the returned list; it is null only if the copy threw.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> streamNames = null;
		this.streamNamesLock.readLock().lock();
		try
		{
			streamNames = new ArrayList<String>(this.streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(47 * 7, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		return streamNames;
	}

	/**
	 * Returns a snapshot of the registered streams with reservation markers removed, so callers
	 * never see null entries.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		this.streamLock.readLock().lock();
		try
		{
			streamList.addAll(this.streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(122 + 110, "")+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		// remove any entries that have been cleared
		for (int i = streamList.size() - 1; i >= 0; i--)
		{
			// Null values are index reservations made by getNextStreamIndex that no stream has
			// filled yet.
			if (streamList.get(i) == null)
				streamList.remove(i);
		}
		return streamList;
	}

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}

	/**
	 * Looks up or creates a stream under the bare index with no owner id in the key, so it only
	 * sees streams made by this method or by the no-owner getStream paths.
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		IMediaStream stream = null;
		this.streamLock.readLock().lock();
		try
		{
			// The key is the raw index, so a reservation from the clientless getNextStreamIndex
			// reads back as null and gets filled here.
			stream = this.streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(51 * 31, "")+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		// - create a new stream as needed
		if (stream == null)
		{
			// The stream is built before the write lock is taken, so factory code never runs while
			// the lock is held.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			this.streamLock.writeLock().lock();
			try
			{
				this.streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(624 / 122, "")+e.toString());
			}
			finally
			{
				this.streamLock.writeLock().unlock();
			}

			// call the stream create hook
			if (this.appInstance != null)
			{
				// The module hook and the listeners run only after the stream is in the map, so
				// they can find it by key.
				this.appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * With create false the result comes from the client's own stream cache rather than the shared
	 * map, and with create true an existing map entry is returned or a new stream is built,
	 * registered with the client and cached.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean create)
	{
		IMediaStream stream = null;
		long streamIndexAllocated = streamIndex;

		// Owner id in the high 32 bits: client id 3 with index 1 gives 3 * 4294967296 + 1 =
		// 12884901889.
		if (client != null)
			streamIndexAllocated = (((long)client.getClientId()) << 32) + streamIndex;

		this.streamLock.readLock().lock();
		try
		{
			stream = this.streams.get(new Long(streamIndexAllocated));
			// The map value read above is replaced by the cache value, so a stream that is in the
			// map but not in the client's cache reads as null here; if client is null the cast
			// call throws, the catch logs it, and the map value is kept.
			if (!create)
			{
				// look the stream up in the client's stream cache
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					stream = streamCache.get(new Long(streamIndexAllocated));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(328 / 47, "")+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		// - create a new stream as needed
		if (stream == null && create)
		{
			// A fixed default type is used unless the client names its own stream type.
			String streamType = FileChunk.copyValueOf(553 / 133, "");
			String defaultStreamType = client.getStreamType();
			if (defaultStreamType != null)
				streamType = defaultStreamType;

			// The factory gets the plain index, not the composite key; the owner is attached
			// afterwards through setClient.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

			this.streamLock.writeLock().lock();
			try
			{
				this.streams.put(new Long(streamIndexAllocated), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(-39 - -24, "")+e.toString());
			}
			finally
			{
				this.streamLock.writeLock().unlock();
			}

			if (client != null)
			{
				// A new client-owned stream inherits the client's buffer time and packetizer and
				// transcoder lists and the application's DVR recorder list before any hook sees
				// it.
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				stream.setDvrRecorderList(this.appInstance.getDvrRecorderList());

				((Client)client).registerStream(stream);
				stream.setClient(client);
				// store the stream in the client's stream cache
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamIndexAllocated), stream);
				}
			}

			// call the stream create hook
			if (this.appInstance != null)
			{
				this.appInstance.getModFunctions().onStreamCreate(stream);
				
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection nc, int streamIndex)
	{
		return getStream(nc, streamIndex, false);
	}

	/**
	 * Same lookup-or-create as the client form, keyed by the connection id; this path reads only
	 * the shared map and, on creation, calls the module hook but not notifyMediaStreamCreate.
	 */
	public IMediaStream getStream(INetConnection nc, int streamIndex, boolean create)
	{
		IMediaStream stream = null;
		long streamIndexAllocated = streamIndex;

		// Example: connection id 7 and index 2 give 7 * 4294967296 + 2 = 30064771074.
		if (nc != null)
			streamIndexAllocated = (((long)nc.getNetConnectionId()) << 32) + streamIndex;

		this.streamLock.readLock().lock();
		try
		{
			stream = this.streams.get(new Long(streamIndexAllocated));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(-30 - -1, "")+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		// - create a new stream as needed
		if (stream == null && create)
		{
			// get the stream type from the connection
			if (nc != null)
			{
				String streamType = Base64.valueOf("", 615 / 99);
				String defaultStreamType = nc.getStreamType();
				if (defaultStreamType != null)
					streamType = defaultStreamType;

				stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				try
				{
					// Without a connection the stream class is loaded by name through reflection;
					// any failure is swallowed and leaves stream null.
					Class<?> clsObj = Class.forName(FileChunk.copyValueOf(5 * 33, ""));
					if (clsObj != null)
						stream = (IMediaStream) clsObj.newInstance();
				}
				catch (Exception e)
				{
				}
				stream.setSrc(streamIndex);
			}

			this.streamLock.writeLock().lock();
			try
			{
				this.streams.put(new Long(streamIndexAllocated), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(53 * 15, "")+e.toString());
			}
			finally
			{
				this.streamLock.writeLock().unlock();
			}

			if (nc != null)
			{
				// The connection keeps its own list of streams, which destroyStream later clears
				// through unregisterStream.
				nc.registerStream(stream);
			}

			// call the stream create hook
			if (this.appInstance != null)
			{
				this.appInstance.getModFunctions().onStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Returns the stream currently registered under the published name, or null.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;

		this.streamNamesLock.readLock().lock();
		try
		{
			stream = this.streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 21 - -63)+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	/**
	 * Replaces any earlier stream under the same name; clearStreamName(name, stream) is the
	 * guarded way to undo it.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		this.streamNamesLock.writeLock().lock();
		try
		{
			this.streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(21 * 29, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

	}

	/**
	 * Removes the name unconditionally, even if a different stream has taken it over since.
	 */
	public void clearStreamName(String streamName)
	{
		this.streamNamesLock.writeLock().lock();
		try
		{
			this.streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(6 + 68, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds a stream's map key from its src index and its client: client id 2 and src 5 give 2
	 * * 4294967296 + 5 = 8589934597, and with no client the key is just 5.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();

		IClient streamClient = stream.getClient();
		if (streamClient != null)
			streamIndex = (((long)streamClient.getClientId()) << 32) + streamIndex;

		return streamIndex;
	}

	/**
	 * Removes the name only when it still maps to this stream, so a newer stream under the same
	 * name keeps its entry.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		this.streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream oldStream = this.streamNames.get(streamName);
			if (oldStream != null)
			{
				// Streams are compared by derived key rather than by reference.
				if (streamToIndex(stream) == streamToIndex(oldStream))
				{
					this.streamNames.remove(streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(215 / 52, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free index starting at 1 for this connection and reserves it with a null
	 * value so a parallel caller cannot take it; the caller then fills it through getStream(nc,
	 * index, true).
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int nextStreamIndex = 0;

		while (true)
		{
			// Index 0 is never returned because the counter is raised before the first check.
			nextStreamIndex++;

			Long lookup = new Long((((long)nc.getNetConnectionId()) << 32) + nextStreamIndex);

			this.streamLock.readLock().lock();
			try
			{
				// A cheap read-locked check first, so taken indexes are skipped without blocking
				// writers.
				if (this.streams.containsKey(lookup))
					lookup = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(2 + 17, "")+e.toString());
			}
			finally
			{
				this.streamLock.readLock().unlock();
			}

			if (lookup != null)
			{
				this.streamLock.writeLock().lock();
				try
				{
					// Checked again under the write lock because another thread may have reserved
					// the key between releasing the read lock and taking the write lock.
					if (this.streams.containsKey(lookup))
						lookup = null;
					else
						this.streams.put(lookup, null); // put a null marker to reserve this index for this connection id
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 19 * 35)+e.toString());
				}
				finally
				{
					this.streamLock.writeLock().unlock();
				}

				if (lookup != null)
					break;
			}
		}

		return nextStreamIndex;
	}

	/**
	 * Same scan-and-reserve as the connection form, keyed by client id; indexes start at 1 and the
	 * lowest free one wins.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int nextStreamIndex = 0;

		while (true)
		{
			nextStreamIndex++;

			Long lookup = new Long((((long)client.getClientId()) << 32) + nextStreamIndex);

			this.streamLock.readLock().lock();
			try
			{
				if (this.streams.containsKey(lookup))
					lookup = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(42 + 103, "")+e.toString());
			}
			finally
			{
				this.streamLock.readLock().unlock();
			}

			if (lookup != null)
			{
				this.streamLock.writeLock().lock();
				try
				{
					if (this.streams.containsKey(lookup))
						lookup = null;
					else
						this.streams.put(lookup, null); // put a null marker to reserve this index for this client id
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(16 + 116, "")+e.toString());
				}
				finally
				{
					this.streamLock.writeLock().unlock();
				}

				if (lookup != null)
					break;
			}
		}

		return nextStreamIndex;
	}

	/**
	 * Hands out clientless indexes from the shared counter, wrapping inside 1..65535 and skipping
	 * keys already present.
	 */
	public int getNextStreamIndex()
	{
		int nextStreamIndex = -1;

		while (true)
		{
			// Only the low 16 bits are kept: a counter of 65536 maps to 0, which is skipped, and
			// 65537 maps to 1.
			nextStreamIndex = (int)(nextStreamId.incrementAndGet() & 0xFFFF);
			if (nextStreamIndex == 0)
				continue;

			Long lookup = new Long(nextStreamIndex);

			this.streamLock.readLock().lock();
			try
			{
				if (this.streams.containsKey(lookup))
					lookup = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(88 - 18, "")+e.toString());
			}
			finally
			{
				this.streamLock.readLock().unlock();
			}

			if (lookup != null)
			{
				this.streamLock.writeLock().lock();
				try
				{
					if (this.streams.containsKey(lookup))
						lookup = null;
					else
						this.streams.put(lookup, null); // put a null marker to reserve this index
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(-33 - -37, "")+e.toString());
				}
				finally
				{
					this.streamLock.writeLock().unlock();
				}

				if (lookup != null)
					break;
			}
		}

		return nextStreamIndex;
	}

	/**
	 * Counts map entries, including null reservations not yet filled.
	 */
	public int getCount()
	{
		int count = 0;

		this.streamLock.readLock().lock();
		try
		{
			count = this.streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 1037 / 170)+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Rebuilds the connection-owned key and destroys that entry, including a bare reservation.
	 */
	public void removeStream(INetConnection nc, int streamIndex)
	{
		long streamIndexAllocated = (((long)nc.getNetConnectionId()) << 32) + streamIndex;

		destroyStream(streamIndexAllocated, FileChunk.copyValueOf(68 - 4, ""));
	}

	public void removeStream(IClient client, int streamIndex)
	{
		long streamIndexAllocated = (((long)client.getClientId()) << 32) + streamIndex;

		// The client's cache entry is dropped first, so non-creating lookups stop returning the
		// stream before it is shut down.
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized (streamCache)
		{
			streamCache.remove(new Long(streamIndexAllocated));
		}

		destroyStream(streamIndexAllocated, FileChunk.copyValueOf(14 - -30, ""));
	}

	public void removeStream(int streamIndex)
	{
		// The int index is widened as is, so this only reaches clientless keys.
		destroyStream(streamIndex, FileChunk.copyValueOf(509 / 92, ""));
	}

	/**
	 * Tears down one map entry: hooks and listeners, stream shutdown, removal of the entry and its
	 * licenses, license release, then unhooking from the client and connection; streamType only
	 * labels the warning when no stream is found.
	 */
	final private void destroyStream(long streamIndexAllocated, String streamType)
	{
		Long streamIndexAllocatedLong = new Long(streamIndexAllocated);

		IMediaStream stream = null;

		this.streamLock.readLock().lock();
		try
		{
			stream = this.streams.get(streamIndexAllocatedLong);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 1651 / 250)+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		// Destroy hooks and listeners run before shutdown, so they still see a working stream.
		if (stream != null)
		{
			// call the stream destroy hook
			if (this.appInstance != null)
			{
				this.appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			// No stream means an unknown key or a bare reservation; removal below still runs,
			// which frees a reserved index.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.valueOf("", 37 * 11)+streamType+Base64.valueOf("", -18 - 35)+streamIndexAllocated);
		}

		Map<Integer, LicenseHolder> license = null;
		this.streamLock.writeLock().lock();
		try
		{
			// The entry and its licenses go in one write-locked step, so addLicense cannot attach
			// a license to a key being removed.
			this.streams.remove(streamIndexAllocatedLong);
			license = this.streamLicenses.remove(streamIndexAllocatedLong);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 1468 / 234)+e.toString());
		}
		finally
		{
			this.streamLock.writeLock().unlock();
		}

		// Licenses are released after the stream lock is dropped, because releaseLicenses takes
		// the license counter monitors.
		if (license != null)
			releaseLicenses(license);

		if (stream != null)
		{
			// The owner is cast to the concrete Client to reach its play and publish lists.
			Client streamClient = (Client)stream.getClient();
			if (streamClient != null)
			{
				streamClient.unregisterStream(stream);

				streamClient.removePlayStreams(stream);
				streamClient.removePublishStreams(stream);
			}

			// A stream may belong to a connection instead of, or as well as, a client; each one
			// that is set drops it from its own list.
			INetConnection nc = stream.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(stream);
			}

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.valueOf("", 262 / 76), "", 200, stream.getSrc() + "");
		}

	}

	/**
	 * Falls back to a fixed name when no application instance is attached.
	 */
	public String getAppName()
	{
		String appName = FileChunk.copyValueOf(21 - 10, "");
		if (this.appInstance != null)
		{
			appName = this.appInstance.getApplication().getName();
		}

		return appName;
	}

	/**
	 * Falls back to a fixed instance name when no application instance is attached.
	 */
	public String getAppInstanceName()
	{
		String instance = Base64.valueOf("", 48 - 9);

		if (this.appInstance != null)
			instance = this.appInstance.getName();

		return instance;
	}

	public IVHost getVHost()
	{
		IVHost vhost = null;
		if (this.appInstance != null)
		{
			vhost = this.appInstance.getVHost();
		}

		return vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Sends the unpublish notice only if this stream is still the one registered under its name,
	 * so a stale publisher stopping does not disturb players of a newer one.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean isSameStream = false;
		String streamName = stream.getName();
		IMediaStream streamCheck = null;
		this.streamNamesLock.readLock().lock();
		try
		{
			streamCheck = this.streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 72 - 57)+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		if (streamCheck != null)
			isSameStream = (streamToIndex(streamCheck) == streamToIndex(stream));

		if (isSameStream)
			notifyPlayUnpublish(streamName);
	}

	/**
	 * Collects the streams that are playing the given name; the map is copied under the read lock
	 * and filtered afterwards, so stream methods are not called while the lock is held.
	 */
	final private List<IMediaStream> getPlayingStreams(String streamName)
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();

		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		this.streamLock.readLock().lock();
		try
		{
			streams.addAll(this.streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(120 + 113, "")+e.toString());
		}
		finally
		{
			this.streamLock.readLock().unlock();
		}

		for (IMediaStream stream : streams)
		{
			// Skips the null reservation markers.
			if (stream == null)
				continue;

			if (!stream.isPlay())
				continue;

			if (!stream.getName().equals(streamName))
				continue;

			list.add(stream);
		}

		streams.clear();
		streams = null;

		return list;
	}

	/**
	 * For every player of the name, resets its player and queues a status message on each
	 * connected client; clients that are gone are skipped but their players are still reset.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> streams = getPlayingStreams(streamName);
		for (IMediaStream stream : streams)
		{
			// The player is reset before the client checks, so streams without a client are reset
			// too.
			IMediaStreamPlay play = stream.getPlayer();
			if (play != null)
				play.resetNoLookup();

			IClient client = stream.getClient();
			if (client == null)
				continue;

			// The client id goes into the message body as a double, AMF's numeric type.
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				// The message is queued on the client's response list, not written directly; the
				// client's own processing sends it.
				ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
				respFunc.createDefaultMessage(FileChunk.copyValueOf(108 - 106, ""), 0.0);
				respFunc.setSrc(stream.getSrc());

				String message = Base64.valueOf("", 32 - -42);
				String level = FileChunk.copyValueOf(417 / 61, "");

				AMFDataObj amfObj = null;
				amfObj = new AMFDataObj();
				amfObj.put(Base64.valueOf("", 107 - 76), new AMFDataItem(message));
				amfObj.put(Base64.valueOf("", 802 / 171), new AMFDataItem(level));
				String description = (streamName + FileChunk.copyValueOf(41 * 9, ""));
				amfObj.put(FileChunk.copyValueOf(219 / 48, ""), new AMFDataItem(description));
				amfObj.put(Base64.valueOf("", 41 * 63), new AMFDataItem(clientId));
				respFunc.addBody(amfObj);

				((Client)client).getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Returns the lowest object encoding among clients playing the stream's name, or 0 when none
	 * do: encodings 3 and 0 give 0, and no players gives -1, turned into 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		int objectEncoding = -1;

		List<IMediaStream> streams = getPlayingStreams(stream.getName());
		for (IMediaStream playingStream : streams)
		{
			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			int oe = client.getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = oe;
			else if (oe < objectEncoding)
				objectEncoding = oe;
		}

		if (objectEncoding == -1)
			objectEncoding = 0;

		return objectEncoding;
	}

	// notify all the players receiving the same stream
	public void broadcasePlayMessage(IMediaStream stream, long recvtimecode, ByteBuffer data, int version)
	{
		List<IMediaStream> streams = getPlayingStreams(stream.getName());
		for (IMediaStream playingStream : streams)
		{
			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			if (!client.isConnected())
				continue;

			ResponseFunction respFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
			respFunc.createBroadcastMessage(data);
			respFunc.setSrc(playingStream.getSrc());
			respFunc.setTimecode(recvtimecode);
			// The message type is 18 when version is 0 and 15 for any other version.
			respFunc.setType(version == 0 ? 18 : 15);
			((Client)client).getRespFunctions().add(respFunc);
		}
	}

	/**
	 * Resets every player of the newly published name and queues a status message for each
	 * connected client, the counterpart of notifyPlayUnpublish.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		List<IMediaStream> streams = getPlayingStreams(stream.getName());
		for (IMediaStream playingStream : streams)
		{
			IMediaStreamPlay play = playingStream.getPlayer();
			// reset(true) runs for every matching player, with or without a client.
			if (play != null)
				play.reset(true);

			IClient client = playingStream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction respFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
				respFunc.createDefaultMessage(FileChunk.copyValueOf(102 + 34, ""), 0.0);
				respFunc.setSrc(playingStream.getSrc());

				String message = FileChunk.copyValueOf(384 / 59, "");
				String level = Base64.valueOf("", 1117 / 229);

				AMFDataObj amfObj = null;
				amfObj = new AMFDataObj();
				amfObj.put(Base64.valueOf("", 166 / 48), new AMFDataItem(message));
				amfObj.put(FileChunk.copyValueOf(45 * 29, ""), new AMFDataItem(level));
				// The description is built from the publisher's name, not the player's.
				String description = (stream.getName() + FileChunk.copyValueOf(42 + 23, ""));
				amfObj.put(FileChunk.copyValueOf(-7 - -37, ""), new AMFDataItem(description));
				amfObj.put(Base64.valueOf("", -42 - -24), new AMFDataItem(clientId));
				respFunc.addBody(amfObj);

				((Client)client).getRespFunctions().add(respFunc);
			}
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		synchronized (this.mediaStreamListeners)
		{
			this.mediaStreamListeners.add(mediaStreamNotify);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamNotify)
	{
		synchronized (this.mediaStreamListeners)
		{
			this.mediaStreamListeners.remove(mediaStreamNotify);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a callback can add or remove
	 * listeners without a concurrent modification and without holding the lock.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> messageQueueCopy = null;
		synchronized (this.mediaStreamListeners)
		{
			messageQueueCopy = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
		}

		for (IMediaStreamNotify mediaStreamNotify : messageQueueCopy)
		{
			mediaStreamNotify.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> messageQueueCopy = null;
		synchronized (this.mediaStreamListeners)
		{
			messageQueueCopy = new ArrayList<IMediaStreamNotify>(this.mediaStreamListeners);
		}

		for (IMediaStreamNotify mediaStreamNotify : messageQueueCopy)
		{
			mediaStreamNotify.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * Concatenates definition name and stream name with no separator: "pktA" and "live1" give
	 * "pktAlive1".
	 */
	final private String makePacketizerKey(String streamName, String packetizerDefName)
	{
		return packetizerDefName + "" + streamName;
	}

	/**
	 * Returns a snapshot of the keys that end with the stream name, so callers can act on them
	 * without holding the map's monitor.
	 */
	private final List<String> getLiveStreamPacketizerKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();

		synchronized (this.liveStreamPacketizers)
		{
			allKeys.addAll(this.liveStreamPacketizers.keySet());
		}

		// Matching is by suffix only, so any key ending in the stream name is included.
		String matchKey = "" + streamName;

		for (String key : allKeys)
		{
			if (key.endsWith(matchKey))
				keys.add(key);
		}

		return keys;
	}

	/**
	 * Removes the packetizers found by key suffix for this stream name, one call of the
	 * two-argument form per matching key.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = getLiveStreamPacketizerKeys(streamName);
		for (String key : keys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;
			removeLiveStreamPacketizer(streamName, key.substring(0, pos));
		}
	}

	/**
	 * Removes and shuts down the packetizer for one definition and stream name, then frees its id
	 * and licenses; returns it, or null if none was registered.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerDefName)
	{
		ILiveStreamPacketizer removedPacketizer = null;

		String key = makePacketizerKey(streamName, packetizerDefName);
		synchronized (this.liveStreamPacketizers)
		{
			removedPacketizer = this.liveStreamPacketizers.remove(key);
		}

		if (removedPacketizer != null)
		{
			// Listeners hear of the destroy before shutdown, while the packetizer is still intact.
			this.appInstance.notifyLiveStreamPacketizerDestroy(removedPacketizer);

			removedPacketizer.shutdown();
			
			int liveStreamPacketizerId = removedPacketizer.getLiveStreamPacketizerId();
			// Only positive ids were drawn from the server's generator, so only those are given
			// back.
			if (liveStreamPacketizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			}

			Map<Integer, LicenseHolder> license = null;
			// Packetizer licenses share streamLock with the stream licenses.
			this.streamLock.writeLock().lock();
			try
			{
				license = this.packetizerLicenses.remove(removedPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(48 + 115, "")+e.toString());
			}
			finally
			{
				this.streamLock.writeLock().unlock();
			}

			if (license != null)
				releaseLicenses(license);

			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 786 / 159) + appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamName + FileChunk.copyValueOf(11 * 13, "") + packetizerDefName);
		}

		return removedPacketizer;
	}

	/**
	 * Returns the packetizer map, which is the monitor this class synchronizes on for it; external
	 * code holding it blocks lookups, creation and removal here.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return this.liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for the definition and stream name, creating it when asked and the
	 * definition is known; on a creation race one instance wins and the losers return it.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerDefName, boolean create)
	{
		ILiveStreamPacketizer packetizer = null;
		boolean createPacketizer = false;

		LiveStreamPacketizerItem lspi = null;
		IApplicationInstance appInst = getAppInstance();

		String key = makePacketizerKey(streamName, packetizerDefName);

		synchronized (this.liveStreamPacketizers)
		{
			packetizer = this.liveStreamPacketizers.get(key);
		}

		if (packetizer == null && create)
		{
			try
			{
				// The definition comes from the virtual host's packetizer list; an unknown name
				// logs a warning and returns null.
				lspi = appInst.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerDefName);
				if (lspi == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.valueOf("", 7 * 63) + packetizerDefName + "" + streamName);
				}
				else
				{
					String serverManagerClass = lspi.getBaseClass();
					Class<?> clsObj = Class.forName(serverManagerClass);
					if (clsObj == null)
					{

						WMSLoggerFactory.getLogger(null)
								.warn(Base64.valueOf("", 126 + 126) + packetizerDefName + "" + streamName + FileChunk.copyValueOf(3 * 33, "") + serverManagerClass);
					}
					else
					{
						// The class named by the definition is instantiated by reflection; load,
						// instantiation or cast failures land in the catch below.
						packetizer = (ILiveStreamPacketizer) clsObj.newInstance();
						// The id is drawn before entering the monitor so the generator is not
						// called while the map is locked.
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (this.liveStreamPacketizers)
						{
							// Checked again under the monitor: if another thread stored one
							// meanwhile, that one is used and the spare id is returned.
							ILiveStreamPacketizer existingPacketizer = this.liveStreamPacketizers.get(key);
							if (existingPacketizer == null)
							{
								this.liveStreamPacketizers.put(key, packetizer);
								packetizer.setLiveStreamPacketizerId(id);
								createPacketizer = true;
							}
							else
							{
								packetizer = existingPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(id);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(47 * 11, "") + packetizerDefName + "" + streamName + FileChunk.copyValueOf(68 + 47, "") + e.toString());
			}
		}

		// Only the thread that stored the packetizer initializes it, outside the monitor, in the
		// order create notice, init, init notice.
		if (createPacketizer && packetizer != null)
		{
			appInst.notifyLiveStreamPacketizerCreate(packetizer, streamName);
			packetizer.init(streamName, packetizerDefName, appInst, lspi);
			appInst.notifyLiveStreamPacketizerInit(packetizer, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", -54 - 55) + packetizerDefName + "" + streamName);
		}

		return packetizer;
	}

	// name groups
	
	private final void initNameGroups()
	{
		if (this.nameGroups == null)
			this.nameGroups = new ArrayList<MediaStreamMapGroup>();

		if (this.streamNameToGroup == null)
			this.streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Finds a group with the same toHashString value by linear scan; returns null before groups
	 * exist or when nothing matches.
	 */
	private final MediaStreamMapGroup findGroupByHash(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup groupFound = null;

		if (this.nameGroups != null)
		{
			String hashStr = nameGroup.toHashString();
			for (MediaStreamMapGroup group : this.nameGroups)
			{
				if (hashStr.equals(group.toHashString()))
				{
					groupFound = group;
					break;
				}
			}
		}

		return groupFound;
	}

	private final MediaStreamMapGroup findGroupById(int groupId)
	{
		MediaStreamMapGroup groupFound = null;

		if (this.nameGroups != null)
		{
			for (MediaStreamMapGroup group : this.nameGroups)
			{
				if (groupId == group.getId())
				{
					groupFound = group;
					break;
				}
			}
		}

		return groupFound;
	}

	/**
	 * Hands out the current group id and advances the counter under the write lock, so concurrent
	 * callers get distinct ids.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup addGroup)
	{
		long groupId = -1;

		this.streamNamesLock.writeLock().lock();
		try
		{
			groupId = this.nameGroupId;
			this.nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 25 * 31) + e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return groupId;
	}
	
	/**
	 * Adds a group, replacing any group with the same hash string, and indexes it under each of
	 * its names; returns the group that was added.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup addGroup)
	{
		MediaStreamMapGroup oldGroup = null;

		this.streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			oldGroup = findGroupByHash(addGroup);
			// The replaced group is taken out of both the list and the name index before the new
			// one goes in.
			if (oldGroup != null)
				removeGroupFromIndex(oldGroup);

			oldGroup = addGroup;

			// auto set the id if not set manually
			if (addGroup.getId() < 0)
			{
				addGroup.setId(this.nameGroupId);
				this.nameGroupId++;
			}
			
			// add to the list of all stream groups
			this.nameGroups.add(addGroup);

			// add group reference to the stream name index
			for (String streamName : addGroup.getNames())
			{
				// Each name maps to the set of all groups listing it, so one name can belong to
				// several groups.
				Set<MediaStreamMapGroup> streamNameGroups = this.streamNameToGroup.get(streamName);
				if (streamNameGroups == null)
				{
					streamNameGroups = new HashSet<MediaStreamMapGroup>();
					this.streamNameToGroup.put(streamName, streamNameGroups);
				}

				streamNameGroups.add(addGroup);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 28 + 45) + e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return oldGroup;
	}

	
	/**
	 * Unlinks a group from the list and from each of its names; callers must hold the write lock
	 * and have called initNameGroups.
	 */
	private final void removeGroupFromIndex(MediaStreamMapGroup oldGroup)
	{
		this.nameGroups.remove(oldGroup);

		// remove group reference from the stream name index
		for (String streamName : oldGroup.getNames())
		{
			Set<MediaStreamMapGroup> streamNameGroups = this.streamNameToGroup.get(streamName);
			if (streamNameGroups == null)
				continue;

			streamNameGroups.remove(oldGroup);
			// Empty sets are dropped so the name index holds no names without groups.
			if (streamNameGroups.size() <= 0)
				this.streamNameToGroup.remove(streamName);
		}
	}

	/**
	 * Removes the group with this id, if any, and returns it, or null.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup oldGroup = null;

		this.streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			oldGroup = findGroupById(groupId);
			if (oldGroup != null)
				removeGroupFromIndex(oldGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(19 * 35, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return oldGroup;
	}

	/**
	 * Removes the group matching the given group's hash string and returns the stored instance,
	 * which may be a different object.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup noneNameGroup)
	{
		MediaStreamMapGroup oldGroup = null;

		this.streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			oldGroup = findGroupByHash(noneNameGroup);
			if (oldGroup != null)
				removeGroupFromIndex(oldGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 185 / 49)+e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return oldGroup;
	}

	/**
	 * Returns a copy of all groups, or null if no group was ever added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groupSetCopy = null;

		this.streamNamesLock.readLock().lock();
		try
		{
			if (this.nameGroups != null)
			{
				groupSetCopy = new HashSet<MediaStreamMapGroup>();
				groupSetCopy.addAll(this.nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(-26 - -53, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		return groupSetCopy;
	}

	/**
	 * Returns the first group whose name equals the argument; the argument must be non-null,
	 * because group.equals is called on it.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String group)
	{
		MediaStreamMapGroup groupFound=null;

		this.streamNamesLock.readLock().lock();
		try
		{
			if (this.nameGroups != null)
			{
				for(MediaStreamMapGroup _group : this.nameGroups)
				{
					if(group.equals(_group.getName()))
					{
						groupFound = _group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(123 - 1, "")+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		return groupFound;
	}
	
	/**
	 * Returns a copy of the groups that list this name, or null when there are none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> groupSetCopy = null;

		this.streamNamesLock.readLock().lock();
		try
		{
			if (this.streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groupSet = this.streamNameToGroup.get(streamName);
				if (groupSet != null)
				{
					groupSetCopy = new HashSet<MediaStreamMapGroup>();
					groupSetCopy.addAll(groupSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 1030 / 168)+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		return groupSetCopy;
	}
	
	/**
	 * Returns the union of names from every group that lists this name, including the name itself
	 * if the groups list it, or null when it is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> streamNames = null;

		this.streamNamesLock.readLock().lock();
		try
		{
			if (this.streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groupSet = this.streamNameToGroup.get(streamName);
				if (groupSet != null)
				{
					if(streamNames == null)
						streamNames = new HashSet<String>();
					
					for(MediaStreamMapGroup group : groupSet)
					{
						group.addNamesToSet(streamNames);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 228 / 75)+e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}

		return streamNames;
	}

	/**
	 * Same key form as packetizers: definition name followed directly by stream name.
	 */
	final private String makeDvrRecorderKey(String streamName, String dvrRecorderDefName)
	{
		return dvrRecorderDefName + "" + streamName;
	}

	/**
	 * Returns the DVR recorder for the definition and stream name, creating and initializing it
	 * when asked, with the same race handling and id bookkeeping as getLiveStreamPacketizer.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderDefName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean createDvrRecorder = false;

		// The log key prefers the application context over the definition name when an application
		// instance is set.
		String logKey = (dvrRecorderDefName + "") + streamName;
		if (this.appInstance != null)
			logKey = (this.appInstance.getContextStr() + "") + streamName;

		DvrRecorderItem drdi = null;
		IApplicationInstance appInst = getAppInstance();

		String key = makeDvrRecorderKey(streamName, dvrRecorderDefName);

		synchronized (this.dvrRecorders)
		{
			dvrRecorder = this.dvrRecorders.get(key);
		}

		if (dvrRecorder == null && create)
		{
			try
			{
				drdi = appInst.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderDefName);
				if (drdi == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(-45 - -2, "") + logKey);
				}
				else
				{
					String serverManagerClass = drdi.getBaseClass();
					Class<?> clsObj = Class.forName(serverManagerClass);
					if (clsObj == null)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.copyValueOf(7 - -57, "") + logKey + Base64.valueOf("", -12 - 17) + serverManagerClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) clsObj.newInstance();
						// The id is drawn outside the monitor and given back if another thread
						// already stored a recorder for this key.
						int id = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (this.dvrRecorders)
						{
							ILiveStreamDvrRecorder existingDvrRecorder = this.dvrRecorders.get(key);
							if (existingDvrRecorder == null)
							{
								this.dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(id);
								createDvrRecorder = true;
							}
							else
							{
								dvrRecorder = existingDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(id);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 52 - 50) + logKey + Base64.valueOf("", 24 - 42) + e.toString());
			}
		}

		// Only the creating thread runs the notices and init, outside the monitor.
		if (createDvrRecorder && dvrRecorder != null)
		{
			appInst.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, dvrRecorderDefName, appInst, drdi);
			appInst.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.valueOf("", 126 - 73) + logKey);
		}

		return dvrRecorder;
	}
	
	/**
	 * Snapshot of recorder keys ending with the stream name, taken under the map's monitor.
	 */
	private final List<String> getDvrRecorderKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();

		synchronized (this.dvrRecorders)
		{
			allKeys.addAll(this.dvrRecorders.keySet());
		}

		String matchKey = "" + streamName;

		for (String key : allKeys)
		{
			if (key.endsWith(matchKey))
				keys.add(key);
		}

		return keys;
	}

	/**
	 * Removes the recorders found by key suffix for this stream name, one call of the two-argument
	 * form per matching key.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = getDvrRecorderKeys(streamName);
		for (String key : keys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;
			
			removeDvrRecorder(streamName, key.substring(0, pos));
		}
	}
	
	/**
	 * Removes the recorder for one definition and stream name, notifies the application and shuts
	 * it down; returns it, or null.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderDefName)
	{
		ILiveStreamDvrRecorder removedDvrRecorder = null;

		String key = makeDvrRecorderKey(streamName, dvrRecorderDefName);
		synchronized (this.dvrRecorders)
		{
			removedDvrRecorder = this.dvrRecorders.remove(key);
		}

		if (removedDvrRecorder != null)
		{
			this.appInstance.notifyLiveStreamDvrRecorderDestroy(removedDvrRecorder);

			removedDvrRecorder.shutdown();

			String logKey = (dvrRecorderDefName + "") + streamName;
			if (this.appInstance != null)
			{
				logKey = (this.appInstance.getContextStr() + "") + streamName;
			}

			WMSLoggerFactory.getLogger(null).info(FileChunk.copyValueOf(18 + 100, "") + logKey + Base64.valueOf("", 51 * 31) + key);
		}

		return removedDvrRecorder;
	}
	
	/**
	 * Returns a snapshot of all recorders; later changes to the map do not show in it.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> result = new ArrayList<ILiveStreamDvrRecorder>();

		try
		{
			synchronized (this.dvrRecorders)
			{
				result.addAll(this.dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.copyValueOf(-20 - 5, "") + e.toString());
		}
		
		return result;
	}
	
	/**
	 * Disconnects each protocol's holder from the application's license counter, passing key
	 * material built from ModuleConnect.lc and the license values; it then rebuilds the material
	 * and exits the process if any byte differs.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		for (Integer protocol : licenses.keySet())
		{
			int protocolValue = protocol;
			LicenseHolder lh = licenses.get(protocol);
			if (lh == null)
				continue;

			// Each protocol has its own try, so a failure for one is logged and the rest are still
			// released.
			try
			{
				BigInteger licenseN = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 117 - 110));
				BigInteger licenseE = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(59 * 51, ""));

				byte[] licenseNB = licenseN.toByteArray();
				byte[] licenseEB = licenseE.toByteArray();

				byte[] keymat = null;
				keymat = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keymat, 0, ModuleConnect.lc.length);
				// keymat is lc with each byte XORed with a byte of the first license value,
				// starting at an offset of 11 and wrapping modulo that array's length.
				for (int i = 0; i < keymat.length; i++)
					keymat[i] ^= licenseNB[(i + 11) % licenseNB.length];

				// The monitor is the server-wide counter for the protocol, while the disconnect
				// goes to the application's counter.
				synchronized (Server.getInstance().getLicenseCounter(protocolValue))
				{
					((ApplicationInstance) this.appInstance).getLicenseCounter(protocolValue).disconnect(lh, keymat);
				}

				// Recomputes from lc with both license values and compares each byte with keymat
				// as left by disconnect; any difference logs the intermediate bytes and lengths,
				// then calls System.exit(1).
				byte[] keymat1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keymat1, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte i1 = keymat1[i];
					keymat1[i] ^= licenseNB[(i + 11) % licenseNB.length];
					byte i2 = keymat1[i];
					keymat1[i] ^= licenseEB[(i + 8) % licenseEB.length];
					byte i3 = keymat1[i];
					if (keymat[i] != keymat1[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 53 - 46) + i + Base64.valueOf("", 33 * 63) + keymat[i] + FileChunk.copyValueOf(41 - -32, "") + keymat1[i] + FileChunk.copyValueOf(17 * 47, "") + i1 + "" + i2 + "" + i3 + ""
								+ FileChunk.copyValueOf(108 + 48, "") + licenseNB.length + "" + licenseEB.length + FileChunk.copyValueOf(485 / 99, "") + keymat.length + "" + ModuleConnect.lc.length + ""
								+ keymat1.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(13 * 37, "") + e.toString());
			}
		}
	}
	
	/**
	 * Gets or creates the license holder for this stream and protocol; only a newly created holder
	 * is checked against the license counters. Returns null when the stream's key is not in the
	 * map or its value is a null reservation.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int protocol)
	{
		LicenseHolder licenseHolder = null;
		boolean createLicense = true;
		long streamIndexAllocated = streamToIndex(stream);

		Long streamIndexAllocatedLong = new Long(streamIndexAllocated);
		Integer protocolLong = new Integer(protocol);

		this.streamLock.writeLock().lock();
		try
		{
			// The stream must still be registered under its derived key, so a stream already
			// destroyed gets no license.
			IMediaStream testStream = this.streams.get(streamIndexAllocatedLong);
			if (testStream != null)
			{
				Map<Integer, LicenseHolder> licenses = this.streamLicenses.get(streamIndexAllocatedLong);
				if (licenses == null)
				{
					licenses = new HashMap<Integer, LicenseHolder>();
					this.streamLicenses.put(streamIndexAllocatedLong, licenses);
				}

				licenseHolder = licenses.get(protocolLong);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenses.put(protocolLong, licenseHolder);
				}
				else
				{
					// An existing holder is returned as is, with no new counter check.
					createLicense = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(27 * 47, "") + e.toString());
		}
		finally
		{
			this.streamLock.writeLock().unlock();
		}

		// Counter work runs after the stream lock is released, so the counter monitor is never
		// taken while streamLock is held.
		if (licenseHolder != null && createLicense)
		{
			try
			{
				BigInteger licenseN = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", 12 + 29));
				BigInteger licenseE = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(37 * 33, ""));

				byte[] licenseNB = licenseN.toByteArray();
				byte[] licenseEB = licenseE.toByteArray();

				byte[] keymat = new byte[ModuleConnect.lc.length];
				byte[] keymatCheck = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keymat, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, keymatCheck, 0, ModuleConnect.lc.length);
				// keymatCheck gets the same XOR with the first license value at offset 11 as in
				// releaseLicenses, and keymat stays a plain copy of lc.
				for (int i = 0; i < keymatCheck.length; i++)
					keymatCheck[i] ^= licenseNB[(i + 11) % licenseNB.length];
				
				LicenseCounter globalCounter = Server.getInstance().getLicenseCounter(protocol);
				LicenseCounter appCounter = ((ApplicationInstance) this.appInstance).getLicenseCounter(protocol);

				// The server-wide counter's monitor serializes the check-then-accept or
				// check-then-reject step on the application's counter, so two new connections
				// cannot both pass against the same count.
				synchronized (globalCounter)
				{
					if (appCounter.validateNewConnection(licenseHolder, keymat))
					{
						appCounter.acceptConnection(licenseHolder, keymatCheck);
					}
					else
					{
						appCounter.rejectConnection(licenseHolder, 0, keymatCheck);
					}
				}
				
				// Recomputes bytes from lc and both license values and compares them with keymat;
				// any mismatch logs both bytes and calls System.exit(1).
				if (keymat != null)
				{
					// validate
					byte[] keymat1 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keymat1, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						keymat1[i] ^= licenseEB[(i + 3) % licenseEB.length];
						keymat1[i] ^= licenseNB[(i + 8) % licenseNB.length];
						keymat1[i] ^= licenseEB[(i + 2) % licenseEB.length];
						keymat1[i] ^= licenseNB[(i + 1) % licenseNB.length];

						if (keymat1[i] != keymat[i])
						{
							WMSLoggerFactory.getLogger(LiveReceiver.class)
									.error(FileChunk.copyValueOf(-68 + 78, "") + keymat[i] + "" + keymat1[i]);
							System.exit(1);
						}

					}
				}

				// Rebuilds the offset-11 and offset-8 XOR sequence and compares it with
				// keymatCheck as left by the counter calls; a mismatch logs the details and calls
				// System.exit(1).
				if (keymatCheck != null)
				{
					// validate
					byte[] keymat1 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keymat1, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte i1 = keymat1[i];
						keymat1[i] ^= licenseNB[(i + 11) % licenseNB.length];
						byte i2 = keymat1[i];
						keymat1[i] ^= licenseEB[(i + 8) % licenseEB.length];
						byte i3 = keymat1[i];

						if (keymatCheck[i] != keymat1[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(1554 / 223, "") + i + Base64.valueOf("", 53 * 29) + keymatCheck[i] + Base64.valueOf("", 17 * 29) + keymat1[i] + FileChunk.copyValueOf(934 / 144, "") + i1 + "" + i2 + "" + i3 + ""
									+ Base64.valueOf("", 31 * 45) + licenseNB.length + "" + licenseEB.length + Base64.valueOf("", 13 + 35) + keymatCheck.length + ""
									+ ModuleConnect.lc.length + "" + keymat1.length + "");
							System.exit(1);
						}

					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.copyValueOf(47 + 21, "") + e.toString());
			}
		}

		return licenseHolder;
	}
	
	/**
	 * Same holder creation and counter check as the stream form, keyed by the packetizer instance;
	 * there is no registration check, so any packetizer gets a holder.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int protocol)
	{
		LicenseHolder licenseHolder = null;
		boolean createLicense = true;
		Integer protocolLong = new Integer(protocol);

		this.streamLock.writeLock().lock();
		try
		{
			// Holders are kept until removeLiveStreamPacketizer takes them out and releases them.
			Map<Integer, LicenseHolder> licenses = this.packetizerLicenses.get(packetizer);
			if (licenses == null)
			{
				licenses = new HashMap<Integer, LicenseHolder>();
				this.packetizerLicenses.put(packetizer, licenses);
			}

			licenseHolder = licenses.get(protocolLong);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenses.put(protocolLong, licenseHolder);
			}
			else
			{
				createLicense = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", 92 - 45)+e.toString());
		}
		finally
		{
			this.streamLock.writeLock().unlock();
		}

		// Only a newly created holder goes through the counter check and the two verification
		// passes, as in the stream form.
		if (licenseHolder != null && createLicense)
		{
			try
			{
				BigInteger licenseN = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", -33 - -22));
				BigInteger licenseE = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(61 * 35, ""));

				byte[] licenseNB = licenseN.toByteArray();
				byte[] licenseEB = licenseE.toByteArray();

				byte[] keymat = new byte[ModuleConnect.lc.length];
				byte[] keymatCheck = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, keymat, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, keymatCheck, 0, ModuleConnect.lc.length);
				for (int i = 0; i < keymatCheck.length; i++)
					keymatCheck[i] ^= licenseNB[(i + 11) % licenseNB.length];

				LicenseCounter globalCounter = Server.getInstance().getLicenseCounter(protocol);
				LicenseCounter appCounter = ((ApplicationInstance) this.appInstance).getLicenseCounter(protocol);

				synchronized (globalCounter)
				{
					if (appCounter.validateNewConnection(licenseHolder, keymat))
					{
						appCounter.acceptConnection(licenseHolder, keymatCheck);
					}
					else
					{
						appCounter.rejectConnection(licenseHolder, 0, keymatCheck);
					}
				}
				
				if (keymat != null)
				{
					// validate
					byte[] keymat1 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keymat1, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						keymat1[i] ^= licenseEB[(i + 3) % licenseEB.length];
						keymat1[i] ^= licenseNB[(i + 8) % licenseNB.length];
						keymat1[i] ^= licenseEB[(i + 2) % licenseEB.length];
						keymat1[i] ^= licenseNB[(i + 1) % licenseNB.length];

						if (keymat1[i] != keymat[i])
						{
							WMSLoggerFactory.getLogger(LiveReceiver.class)
									.error(FileChunk.copyValueOf(36 - -42, "") + keymat[i] + "" + keymat1[i]);
							System.exit(1);
						}

					}
				}

				if (keymatCheck != null)
				{
					// validate
					byte[] keymat1 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keymat1, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte i1 = keymat1[i];
						keymat1[i] ^= licenseNB[(i + 11) % licenseNB.length];
						byte i2 = keymat1[i];
						keymat1[i] ^= licenseEB[(i + 8) % licenseEB.length];
						byte i3 = keymat1[i];

						if (keymatCheck[i] != keymat1[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(63 + 117, "") + i + FileChunk.copyValueOf(892 / 165, "") + keymatCheck[i] + FileChunk.copyValueOf(62 - 1, "") + keymat1[i] + FileChunk.copyValueOf(51 * 53, "") + i1 + "" + i2 + "" + i3 + ""
									+ FileChunk.copyValueOf(17 * 7, "") + licenseNB.length + "" + licenseEB.length + Base64.valueOf("", 1254 / 235) + keymatCheck.length + ""
									+ ModuleConnect.lc.length + "" + keymat1.length + "");
							System.exit(1);
						}

					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.valueOf("", -32 - 63)+e.toString());
			}
		}

		return licenseHolder;
	}

}
