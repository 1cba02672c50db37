/*
 * Plays an ordered playlist onto one published stream name, using a worker thread. The static
 * factories create a Publisher and publish the name. The first play or addToPlaylist call starts
 * the thread running run(). Under lock, the loop picks an item to start: a queued nextItem first,
 * otherwise item 0 when nothing is current. startItem builds a publishing provider for that item,
 * and the loop calls provider.play until it returns false, then moves to the next index, wrapping
 * when repeat is set. Listeners are told of stops and starts outside the lock, and close() sets a
 * flag that makes the loop release the provider and publisher and unpublish.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * When true, startItem logs each item switch at info level.
	 */
	private boolean switchLog = true;

	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String publishName = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean running = false;
	
	/**
	 * Each item's index is kept equal to its list position by the insert and remove methods,
	 * because run, next and previous navigate by getIndex rather than by list lookup.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * Set by play(int), next and previous; run starts it on its next pass, ahead of normal
	 * advancing.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between passes; startPublishing may replace the default of 75
	 * from stream properties.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards playlist, currentItem, nextItem, provider, publisher, closed, running and repeat;
	 * listeners use their own monitor instead.
	 */
	private Object lock = new Object();
	
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>(); 
	/**
	 * Lets run start item 0 once even when repeat is false; it is set again whenever play resets
	 * the playlist.
	 */
	private boolean newPlaylist = true;
	private boolean sendOnMetadata = false;
	
	/**
	 * Delegates to the four-argument factory, passing a fixed application instance string.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String publishName)
	{
		return createInstance(vhost, appName, Base64.valueOf("", 19 * 9), publishName);
	}

	/**
	 * Returns null when no Publisher can be created; otherwise the name is already published, but
	 * no thread runs until an item is added.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String appInstance, String publishName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, publishName);
		}
		return stream;
	}

	/**
	 * Code that synchronizes on this object blocks every method here that takes the lock,
	 * including the worker loop's state swaps.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance rtpAI, String publishName)
	{
		Stream stream = null;
		Publisher publisher = Publisher.createInstance(rtpAI);
		if (publisher != null)
		{
			stream = new Stream();
			stream.startPublishing(publisher, publishName);
		}
		return stream;
	}
	
	/**
	 * The stream property overrides pollingInterval, and the current value is the default when the
	 * property is absent.
	 */
	private final void startPublishing(Publisher publisher, String publishName)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.valueOf("", 13 + 4), pollingInterval);
	
		this.publishName = publishName;
		this.publisher = publisher;
		this.publisher.publish(this.publishName);
	}
	
	public void run()
	{
		try
		{
			while (true)
			{
				PlaylistItem newItem = null;
				PlaylistItem oldItem = null;
				
				boolean newContent = true;
				
				// A queued nextItem replaces the current item; with no current item, item 0 starts
				// only for a new playlist or when repeat is on, and newContent false makes the
				// loop idle.
				synchronized (lock)
				{
					if (nextItem != null)
					{
						newItem = nextItem;
						oldItem = currentItem;
						currentItem = newItem;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							if (newPlaylist || repeat)
							{
								newItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = newItem;
							}
							else
								newContent = false;
						}
						else
							newContent = false;
					}					
				}

				// Listeners are called outside the lock, so listener code that calls back into
				// this Stream does not run while the lock is held.
				if (oldItem != null)
					notifyItemStop(oldItem);

				if (!closed)
				{
					if (!newContent)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					
					if (newItem != null)
						startItem(newItem);
				
					// Clearing this after the first start means that, once a non-repeating
					// playlist runs out and currentItem becomes null, the check above fails and
					// the loop idles instead of replaying.
					newPlaylist = false;
				}

				IPublishingProvider provider = null;
				Publisher publisher = null;
				synchronized (lock)
				{
					// closed is read under the lock here, and breaking out leads to the cleanup
					// after the loop.
					if (closed)
						break;
					
					provider = this.provider;
					publisher = this.publisher;
				}
				
				if (publisher == null || provider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// A false result from play is taken as the end of the current item. Example: with
				// three items and the current at index 2, nextIndex is 3, so item 0 starts if
				// repeat is on; otherwise currentItem becomes null.
				if (!provider.play(publisher))
				{
					PlaylistItem newItem2 = null;
					PlaylistItem oldItem2 = null;
					
					synchronized (lock)
					{
						if (currentItem != null)
						{
							int nextIndex = currentItem.getIndex() + 1;
							if (nextIndex >= playlist.size())
							{
								if (playlist.size() > 0 && repeat)
								{
									newItem2 = playlist.get(0);
									oldItem2 = currentItem;
									currentItem = newItem2;									
								}
								else
								{
									oldItem2 = currentItem;
									currentItem = null;									
								}
							}
							else
							{
								newItem2 = playlist.get(nextIndex);
								oldItem2 = currentItem;
								currentItem = newItem2;
							}
						}
					}
					
					if (oldItem2 != null)
						notifyItemStop(oldItem2);					
					
					if (newItem2 != null)
						startItem(newItem2);
					
					// Skipping the sleep lets the next item begin playing at once.
					continue;
				}
				
				Thread.sleep(pollingInterval);
			}
		}
		catch (InterruptedException e)
		{
			closed = true;
		}
		
		// Provider and publisher are detached under the lock and closed after it is released.
		// Clearing running is what closeAndWait polls for, and publish(null) withdraws the name
		// before the publisher closes.
		IPublishingProvider provider = null;
		Publisher publisher = null;
		synchronized (lock)
		{
			provider = this.provider;
			publisher = this.publisher;
			playlist.clear();
			this.provider = null;
			this.publisher = null;
			playlist = null;
			running = false;
		}
		
		if (provider != null)
			provider.close();

		if (publisher != null)
		{
			publisher.publish(null);
			publisher.close();
		}
	}
	
	/**
	 * Returns a copy, which is empty once the stream is closed.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> pl = new ArrayList<PlaylistItem>();
		synchronized (lock)
		{
			if (!closed)
				pl.addAll(playlist);			
		}
		return pl;
	}
	
	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item = null;
		synchronized (lock)
		{
			item = currentItem;			
		}
		return item;
	}
	
	/**
	 * Appends an item at the end of the playlist. With reset, the playlist and current item are
	 * cleared first, so the loop then starts the new item 0. Returns false only when closed. The
	 * thread is created once and started after the lock is released.
	 */
	public boolean play(String uri, int start, int length, boolean reset)
	{
		boolean startThread = false;
		
		PlaylistItem oldItem = null;
		
		synchronized (lock)
		{
			if (closed)
				return false;
				
			if (reset)
			{
				this.playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				newPlaylist = true;
			}
			int index = playlist.size();
			this.playlist.add(new PlaylistItem(uri, start, length, index));
			if (thread == null)
			{
				thread = new Thread(this);
				startThread = true;
				running = true;
			}
		}
		
		if (oldItem != null)
			notifyItemStop(oldItem);
		
		if (startThread)
			thread.start();
		return true;
	}

	/**
	 * The index is clamped into 0..size, so with 3 items an index of 7 appends at 3; the items
	 * that follow are renumbered.
	 */
	public boolean addToPlaylist(int index, String uri, int start, int length)
	{
		boolean startThread = false;

		synchronized (lock)
		{
			if (closed)
				return false;

			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			
			this.playlist.add(index, new PlaylistItem(uri, start, length, index));

			int pl = playlist.size();
			for(int i=index; i<pl; i++)
				playlist.get(i).setIndex(i);

			if (thread == null)
			{
				thread = new Thread(this);
				startThread = true;
				running = true;
			}
		}
				
		if (startThread)
			thread.start();
		return true;
	}

	/**
	 * Inserts after the first item whose name equals name and returns false when none matches.
	 * Example: for names A, B, C and name B, the new item gets index 2 and C becomes 3.
	 */
	public boolean addToPlaylist(String name, String uri, int start, int length)
	{
		boolean startThread = false;
		boolean retVal = false;

		synchronized (lock)
		{
			if (closed)
				return false;

			int pl = playlist.size();
			int index = 0;
			for(index = 0; index<pl && !playlist.get(index).getName().equals(name); index++) {}
			if (index < pl)
			{
				index++;
				this.playlist.add(index, new PlaylistItem(uri, start, length, index));
				retVal = true;
				
				for(int i=index; i<playlist.size(); i++)
					playlist.get(i).setIndex(i);

				if (thread == null)
				{
					thread = new Thread(this);
					startThread = true;
					running = true;
				}
			}
		}
				
		if (startThread)
			thread.start();
		
		return retVal;
	}

	/**
	 * Removes items named uri unless one is the current or queued item, which is logged and kept.
	 * j renumbers the survivors to their new positions. Returns true if at least one item was
	 * removed.
	 */
	public boolean removeFromPlaylist(String uri)
	{
		boolean retCode = false;
		
		synchronized (lock)
		{
			if (closed)
				return false;

			int currentIndex = currentItem==null?-1:currentItem.getIndex();
			int nextIndex = nextItem==null?-1:nextItem.getIndex();
			int j=0;
			for(int i=0; i<playlist.size(); i++)
			{
				PlaylistItem item = playlist.get(i);
				if (item.getName().equals(uri))
				{
					// the item's index has not been renumbered yet, so it still identifies the current and next items
					int itemIndex = item.getIndex();
					if (itemIndex == currentIndex || itemIndex == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).error(Base64.valueOf("", 660 / 118) + i + FileChunk.copyValueOf(54 + 35, "") + uri);
						item.setIndex(j++);
					}
					else
					{
						// Stepping i back makes the loop visit the element that shifted into this
						// position.
						playlist.remove(i--);
						retCode = true;
					}
				}
				else
					item.setIndex(j++);
			}
		}
		
		return retCode;
	}
	
	/**
	 * Loads a playlist from an XML file with external entities and DTD loading disabled. A root
	 * attribute may set repeat, and each matching element becomes an item, where start defaults to
	 * 0 and length to -1. The first element resets the playlist. Any exception returns false, and
	 * items already added stay.
	 */
	public boolean play(String playListFile)
	{	
		try
		{
			File file = new File(playListFile);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(file);
			doc.getDocumentElement().normalize();
			
			String repeatAttr = doc.getDocumentElement().getAttribute(Base64.valueOf("", 386 / 124));
			if (repeatAttr.length() > 0)
			{
				synchronized (lock)
				{
					// Values other than the two recognised ones leave repeat unchanged.
					if (repeatAttr.equalsIgnoreCase(FileChunk.copyValueOf(52 + 62, "")))
						repeat = true;
					else if (repeatAttr.equalsIgnoreCase(FileChunk.copyValueOf(101 + 78, "")))
						repeat = false;					
				}
			}
			
			NodeList streamNodes = doc.getElementsByTagName(FileChunk.copyValueOf(47 - 39, ""));
			if (streamNodes.getLength() == 0)
				return false;
	
			for(int s = 0; s < streamNodes.getLength(); s++)
			{
				Node streamNode = streamNodes.item(s);
				
				if (streamNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element streamElement = (Element)streamNode;
					
					String name = streamElement.getAttribute(FileChunk.copyValueOf(40 - -7, ""));
					String startAttr = streamElement.getAttribute(Base64.valueOf("", 23 * 25));
					String lengthAttr = streamElement.getAttribute(Base64.valueOf("", 15 + 25));
					
					int start = startAttr.length() > 0 ? Integer.parseInt(startAttr) : 0;
					int length = lengthAttr.length() > 0 ? Integer.parseInt(lengthAttr) : -1;
					
					if (!play(name, start,length, s==0))
						return false;
				}
			}
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Only sets the flag; the worker sees it on its next pass and does the cleanup.
	 */
	public void close()
	{
		synchronized (lock)
		{
			closed = true;			
		}
	}
	
	/**
	 * Polls every 1 ms until running clears or about 3000 ms pass, and returns at once if the
	 * thread never started.
	 */
	public void closeAndWait()
	{
		boolean wasRunning = false;
		synchronized (lock)
		{
			closed = true;
			wasRunning = running;
		}
		
		long startTime = System.currentTimeMillis(); 

		if (wasRunning)
		{
			while(true)
			{
				boolean running = false;
				synchronized(lock)
				{
					running = this.running;
				}
				
				if (System.currentTimeMillis() - startTime > 3000 || !running)
					break;
				
				try
				{
					Thread.currentThread().sleep(1);
				}
				catch(Exception e)
				{}
			}
		}		
	}
	
	public String getName()
	{
		String name;
		synchronized (lock)
		{
			name = publishName;
		}
		return name;
	}
	
	public boolean getRepeat()
	{
		boolean repeat;
		synchronized (lock)
		{
			repeat = this.repeat;
		}
		return repeat;
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	public void play(int index)
	{
		synchronized (lock)
		{
			if (closed || playlist.size() == 0)
				return;
			
			// Wraps by playlist size, so with 4 items an index of 6 gives 2; a negative index
			// leaves a negative remainder, which the range check ignores.
			index = (index) % playlist.size();		

			if (index >= 0 && index < playlist.size())
				nextItem = playlist.get(index);
		}
	}
	
	/**
	 * Queues the item offset places after the current one, wrapping, or item 0 when nothing is
	 * current; with 5 items, current 3 and offset 4 give 2.
	 */
	public void next(int offset)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int newIndex = 0;
			if (currentItem != null)			
				newIndex = (currentItem.getIndex()+offset) % playlist.size();
			
			if (newIndex >= 0 && newIndex < playlist.size())
				nextItem = playlist.get(newIndex);
		}
	}

	public void next()
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int newIndex = 0;
			if (currentItem != null)			
				newIndex = (currentItem.getIndex()+1) % playlist.size();
			
			if (newIndex >= 0 && newIndex < playlist.size())
				nextItem = playlist.get(newIndex);
		}
	}

	/**
	 * Queues the item before the current one, wrapping from 0 to the last item; with no current
	 * item it queues the last.
	 */
	public void previous()
	{
		synchronized (lock)
		{
			if (closed)
				return;

			int newIndex = 0;
			if (currentItem != null)
			{
				newIndex = currentItem.getIndex()-1;
				if (newIndex < 0)
					newIndex = playlist.size()-1;
			}
			else
				newIndex = playlist.size()-1;

			if (newIndex >= 0 && newIndex < playlist.size())
			{
				nextItem = playlist.get(newIndex);
			}
		}
	}

	/**
	 * Any result below zero jumps to the last item instead of wrapping by the offset: with 5
	 * items, current 1 and offset 3 give -2, which becomes 4.
	 */
	public void previous(int offset)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			
			int newIndex = 0;
			if (currentItem != null)
			{
				newIndex = currentItem.getIndex()-offset;
				if (newIndex < 0)
					newIndex = playlist.size()-1;
			}
			else
				newIndex = playlist.size()-1;
			
			if (newIndex >= 0 && newIndex < playlist.size())
				nextItem = playlist.get(newIndex);
		}
	}
	
	/**
	 * Builds a provider chosen by start, swaps it into the field under the lock, closes the old
	 * one outside it, then notifies start. Without a publisher the provider becomes null, and the
	 * loop idles. Seconds become milliseconds, so start 30 seeks to 30000 and length 10 sets
	 * duration 10000.
	 */
	private final void startItem(PlaylistItem newItem)
	{
		long startTime = System.currentTimeMillis();

		IPublishingProvider newProvider = null;

		Publisher publisher = null;
		synchronized (lock)
		{
			publisher = this.publisher;
		}
		
		if (publisher != null && newItem != null)
		{
			// Used only in the switch log messages.
			String target = publisher.getAppInstance().getContextStr() + "" + publishName;
			
			String newItemName = newItem.getName();
			int start = newItem.getStart();
			int length = newItem.getLength();
			int index = newItem.getIndex();
			
			// start <= -2 plays a live source, -1 plays a file from its beginning, otherwise seeks to start seconds
			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.valueOf("", 71 + 60) + target + FileChunk.copyValueOf(43 * 49, "") + index + FileChunk.copyValueOf(-8 - -27, "") + newItemName + Base64.valueOf("", 35 * 5) + start + FileChunk.copyValueOf(6 - 8, "") + length);
				
				newProvider = new PublishingProviderLive(publisher, publisher.getMaxTimecode(), newItem.getName());
				newProvider.setSendOnMetadata(this.sendOnMetadata);
				newProvider.setRealTimeStartTime(startTime);
				if (length > 0)
					newProvider.setDuration(length * 1000);
			}
			else if (start == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.copyValueOf(-64 - -56, "") + target + FileChunk.copyValueOf(567 / 160, "") + index + Base64.valueOf("", 13 * 41) + newItemName + FileChunk.copyValueOf(6 - -22, "") + start + Base64.valueOf("", 45 * 15) + length);
				
				newProvider = new PublishingProviderMediaReader(publisher, publisher.getMaxTimecode(), newItem.getName());	
				newProvider.setSendOnMetadata(this.sendOnMetadata);
				
				newProvider.setRealTimeStartTime(startTime);
				if (length > 0)
					newProvider.setDuration(length * 1000);
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.valueOf("", 112 - 47) + target + FileChunk.copyValueOf(851 / 189, "") + index + FileChunk.copyValueOf(41 * 47, "") + newItemName + Base64.valueOf("", 536 / 150) + start + Base64.valueOf("", 45 - 43) + length);
				
				newProvider = new PublishingProviderMediaReader(publisher, publisher.getMaxTimecode(), newItem.getName());	
				newProvider.setSendOnMetadata(this.sendOnMetadata);
				
				newProvider.setRealTimeStartTime(startTime);
				if (start > 0)
					newProvider.seek(start * 1000);
				if (length > 0)
					newProvider.setDuration(length * 1000);
			}
		}

		IPublishingProvider oldProvider = null;
		synchronized (lock)
		{
			oldProvider = this.provider;
			this.provider = newProvider;
		}
		if (oldProvider != null)
			oldProvider.close();
		
		notifyItemStart(newItem);
	}

	/**
	 * The worker reads this field outside the lock before each sleep.
	 */
	public int getPollingInterval()
	{
		return this.pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		Publisher publisher;
		synchronized (lock) {
			publisher = this.publisher;
		}
		return publisher;
	}
	
	public void addListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeListener(IStreamActionNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * The listener list is copied, so callbacks run without holding its monitor and may add or
	 * remove listeners.
	 */
	private final void notifyItemStart(PlaylistItem newItem)
	{
		List<IStreamActionNotify>l = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			l.addAll(listeners);
		}
		
		for(IStreamActionNotify listener : l)
		{
			listener.onPlaylistItemStart(this, newItem);
		}
	}
	
	private final void notifyItemStop(PlaylistItem oldItem)
	{
		List<IStreamActionNotify>l = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{
			l.addAll(listeners);
		}
		
		for(IStreamActionNotify listener : l)
		{
			listener.onPlaylistItemStop(this, oldItem);
		}
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	/**
	 * Applies only to providers that startItem creates after this call.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
