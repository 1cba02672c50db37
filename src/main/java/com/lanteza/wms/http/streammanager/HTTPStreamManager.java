/*
 * Serves an HTML page for watching and controlling media caster streams in every application on
 * the virtual host, and the class-path resources that page loads. A request on the action path
 * reads form parameters from the body and runs one of four actions: start streams, stop a stream,
 * reset a stream, or remove a stream name group. The action works on an application instance that
 * is looked up and touched under the vhost application write lock, then the request is answered
 * with a 302 redirect. The action's messages are kept in pendingMessages under a new counter value
 * carried in that redirect, so the next page request can take them out once and show them in the
 * cached HTML template. HTMLEncode escapes every name and message before it goes into markup.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * doHTTPAuthentication and getPath come from HTTProvider2Base. The fields below are shared by
 * every call on one instance, which is why pendingMessages is only touched inside synchronized
 * blocks.
 */
public class HTTPStreamManager extends HTTProvider2Base
{
    /**
     * Replacement text for HTMLEncode, matched to escapeChars by index: the entry at position j is
     * written for the character at position j of escapeChars.
     */
    private static final String[] escapeReplacements = { Base64.valueOf("",53 * 7),Base64.valueOf("",293 / 86),FileChunk.copyValueOf(59 * 29,""),
        Base64.valueOf("",11 * 9) };

    /**
     * Characters that get a custom replacement before the standard escapes. The lookup runs to
     * escapeChars.length, so only that many entries of escapeReplacements are ever read.
     */
    private static final char[] escapeChars = {};

    /**
     * Builds an HTML-escaped copy of input one character at a time; for example "a<b&'c" becomes
     * "a&lt;b&amp;&#39;c". A null input throws NullPointerException at input.length(), and an
     * empty input returns an empty string.
     */
    public static String HTMLEncode(String input)
    {
        StringBuffer encoded = new StringBuffer();

        for (int i = 0; i < input.length(); i++)
        {
            // encode stays true only when no escapeChars entry matched, so each character is
            // written exactly once, either as its custom replacement or by the switch below.
            boolean encode = true;
            char c = input.charAt(i);

            for (int j = 0; j < escapeChars.length; j++)
            {
                if (escapeChars[j] == c)
                {
                    encoded.append(escapeReplacements[j]);
                    encode = false;
                    break;
                }
            }
            if (encode)
            {
                // Standard escapes for the five characters that can break markup or a quoted
                // attribute value; any other character is copied unchanged.
                switch (c)
                {
                    case '&':
                        encoded.append("&amp;");
                        break;
                    case '<':
                        encoded.append("&lt;");
                        break;
                    case '>':
                        encoded.append("&gt;");
                        break;
                    case '"':
                        encoded.append("&quot;");
                        break;
                    case '\'':
                        encoded.append("&#39;");
                        break;
                    default:
                        encoded.append(c);
                        break;
                }
            }
        }
        return encoded.toString();
    }

    /**
     * Holds the error and info text produced by one action request, so it can be shown on the page
     * loaded after the redirect. It is an inner class, so each instance keeps a reference to the
     * enclosing manager.
     */
    class NextLoadMessages
    {
        /**
         * Both fields start null, meaning nothing to show; the page builder checks each one for
         * null before adding its block.
         */
        String errors = null;
        String infos = null;
        
        /**
         * Each message is HTML-encoded when added, so errors is ready for markup as stored. The
         * first message is stored alone, and later ones are appended after a joining string.
         */
        final void addError(String error)
        {
            if (errors == null)
                errors = HTMLEncode(error);
            else
                errors += (FileChunk.copyValueOf(63 - 43,"") + HTMLEncode(error)); 
        }

        /**
         * Same as addError but fills infos, with its own joining string between messages.
         */
        final void addInfo(String info)
        {
            if (infos == null)
                infos = HTMLEncode(info);
            else
                infos += (FileChunk.copyValueOf(703 / 159,"") + HTMLEncode(info)); 
        }
    }

    /**
     * Template page text, read from the resource on the first template request and reused after
     * that, so later changes to the resource are not seen while this instance lives.
     */
    private String cachedTemplate = null;

    /**
     * Last key handed out for pendingMessages. It is only incremented inside
     * synchronized(pendingMessages), so keys are unique per instance: the first action with
     * messages gets 1, the next 2.
     */
    private int requestCounter = 0;
    
    /**
     * Messages waiting for the redirected page request, keyed by the decimal text of
     * requestCounter. An entry is removed only when a page request presents its key; an entry
     * whose key is never presented stays in the map.
     */
    private Map<String,NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();

    /**
     * Looks up the application, then its instance, while holding the vhost application write lock,
     * and calls touch() on the instance. If the application or the instance is missing it adds an
     * error to nextLoadMessages and returns null. An exception is only logged, and the method
     * returns whatever instance was found before it, which may be null.
     */
    private final IApplicationInstance touchAppInstance(NextLoadMessages nextLoadMessages,IVHost vhost,String appName,String appInstanceName)
    {
    	IApplicationInstance appInstance = null;
		WMSReadWriteLock rwl = vhost.getApplicationLock();
		// The lock is taken before the try and released in finally, so it is released on every
		// path, including exceptions.
		rwl.writeLock().lock();
		try
		{
	        IApplication app = vhost.getApplication(appName);
	        if (app != null)
	        {
	        	// A null instance is reported as an error naming both the application and the
	        	// instance.
	        	appInstance = app.getAppInstance(appInstanceName);
	        	if (appInstance != null)
	        		appInstance.touch();
	            else
	            	nextLoadMessages.addError(Base64.valueOf("",48 - 62) + appName + "" + appInstanceName); 
	        }
	        else
	        	nextLoadMessages.addError(Base64.valueOf("",196 / 40) + appName); 
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(null).error(Base64.valueOf("",31 * 41) + e.toString());		
		}
        finally
		{
		    rwl.writeLock().unlock();
		}
		
		return appInstance;
    }
    
    /**
     * Runs for every request to this provider. If authentication fails, the method returns at
     * once. Otherwise the path chooses among three cases: an action, which is handled and then
     * redirected; a resource or the template page; or a redirect when the path is empty.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        if (!doHTTPAuthentication(vhost, req, resp))
            return;

        // baseAddr below takes pathName's length off the end of requestPath, so pathName is
        // expected to be a suffix of requestPath. For example, a 20-character requestPath and a
        // 6-character pathName leave the first 14 characters as baseAddr.
        String requestPath = getPath(req, false);
        String pathName = getPath(req, true);
        if (pathName.length() > 0 && !pathName.equals(""))
        {
        	String baseAddr = requestPath.substring(0,requestPath.length() - pathName.length());
        	
            String queryStr = "";
            // Text after the separator is kept as the query string and cut from pathName. Only the
            // template branch reads it, to find the message key.
            int argsIdx = pathName.indexOf("");
            if (argsIdx >= 0)
            {
                queryStr = pathName.substring(argsIdx + 1);
                pathName = pathName.substring(0, argsIdx);
            }

            // Gives pathName one leading form, so the resource lookups and comparisons below see
            // the same shape of path.
            if (!pathName.startsWith(""))
                pathName = "" + pathName;

            String paramAction = "";
            // Only the action path parses the request body for parameters and reads the action
            // name. pathName is then replaced with a fixed value, which the page branch uses if
            // the action is empty.
            if (pathName.startsWith(FileChunk.copyValueOf(55 * 17,"")))
            {
                req.parseBodyForParams(true);
                paramAction = req.getParameter(Base64.valueOf("",213 / 43));
                pathName = Base64.valueOf("",-55 - -39);
            }
            // A missing action parameter becomes empty, which sends the request to the
            // resource/page branch instead of the action branch.
            if (paramAction == null)
                paramAction = "";

            // Stays null when no action matched or required parameters were missing. In that case
            // no message key is created and the redirect carries none.
            NextLoadMessages loadMessages = null;

            if (paramAction.length() > 0)
            {
                // Start action. It needs the application, the transcoder name and the source
                // stream. If any of them is null, nothing runs and only the redirect is sent.
                if (paramAction.equals(FileChunk.copyValueOf(545 / 101,"")))
                {
                    String appNameAndInstance = req.getParameter(Base64.valueOf("",45 - 19));
                    // Default instance name, used when the combined parameter has no separator.
                    String appInstanceName = Base64.valueOf("",-9 - -53);
                    String liveStreamTranscoderName = req.getParameter(Base64.valueOf("",51 * 11));
                    String sourceStreamName = req.getParameter(FileChunk.copyValueOf(36 + 37,""));
                    if (appNameAndInstance != null && liveStreamTranscoderName != null && sourceStreamName != null)
                    {
                        // Splits at the first separator: the text before it becomes the
                        // application name and the text after it the instance name.
                        int appNameAndInstanceSplit = appNameAndInstance.indexOf("");
                        if (appNameAndInstanceSplit >= 0)
                        {
                            appInstanceName = appNameAndInstance.substring(appNameAndInstanceSplit + 1);
                            appNameAndInstance = appNameAndInstance.substring(0, appNameAndInstanceSplit);
                        }

                        // Created only after the parameters are checked, so the redirect gets a
                        // message key only for an action that was actually attempted.
                        loadMessages = new NextLoadMessages();

                        IApplicationInstance appInstance = touchAppInstance(loadMessages, vhost, appNameAndInstance, appInstanceName);

                        if (appInstance != null)
                        {
                            MediaStreamMap mediaStreamMap = appInstance.getStreams();

                            boolean startMediaStream = true;
                            String defaultExt = Base64.valueOf("",542 / 153);
                            if (sourceStreamName != null)
                            {
                                String originalSourceStreamName = sourceStreamName;
                                // Alias resolution needs the concrete ApplicationInstance type. A
                                // null result means the alias did not resolve; that is reported
                                // here, and the else branch below then skips the start.
                                sourceStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(sourceStreamName);
                                if (sourceStreamName == null)
                                {
                                    loadMessages.addError(FileChunk.copyValueOf(-31 - 24,"") + originalSourceStreamName + "");
                                }
                            }

                            List<String> sourceStreamList = new ArrayList<String>();
                            if (sourceStreamName != null)
                            {
                                // nameAndExt[0] is the bare stream name and nameAndExt[1] its
                                // extension, with defaultExt used when the name has none.
                                String[] nameAndExt = ModuleUtils.decodeStreamExtension(sourceStreamName, defaultExt);
                                sourceStreamName = nameAndExt[0];
                                String streamExt = nameAndExt[1];

                                // A name that contains this marker is kept whole. Otherwise
                                // everything from the first separator on is cut off, and only the
                                // part before it is used as the stream name.
                                boolean containsPrefix = sourceStreamName.indexOf(FileChunk.copyValueOf(-9 + 76,"")) >= 0;

                                int prefixSplit = sourceStreamName.indexOf("");
                                if (!containsPrefix && prefixSplit >= 0)
                                {
                                    String streamPrefix = sourceStreamName.substring(prefixSplit + 1);
                                    sourceStreamName = sourceStreamName.substring(0, prefixSplit);
                                }

                                // Content type 2 takes the media-list path, where one source name
                                // expands into the renditions of its list. Any other type adds the
                                // single stream to the list with its extension in front.
                                int sourceStreamType = appInstance.getMediaReaderContentType(streamExt);
                                if (sourceStreamType == 2)
                                {
                                    try
                                    {
                                        MediaList mediaList = null;

                                        mediaList = MediaListUtils.parseMediaList(appInstance, sourceStreamName, streamExt, null);

                                        // A missing list, a missing first segment, or no
                                        // renditions each only log a warning. sourceStreamList
                                        // then stays empty, so the loop below starts nothing and
                                        // the page shows no message for it.
                                        if (mediaList == null)
                                        {
                                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(51 * 63,"") + appInstance.getContextStr() + Base64.valueOf("",61 * 59));
                                        }
                                        else
                                        {
                                            MediaListSegment firstChunk = mediaList.getFirstSegment();
                                            if (firstChunk == null)
                                            {
                                                WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("",1006 / 213) + appInstance.getContextStr() + Base64.valueOf("",27 + 125));
                                            }
                                            else
                                            {
                                                List<MediaListRendition> mediaListRenditions = firstChunk.getRenditions();

                                                if (mediaListRenditions.size() <= 0)
                                                {
                                                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(19 * 59,"") + appInstance.getContextStr() + FileChunk.copyValueOf(120 - 58,""));
                                                }
                                                else
                                                {
                                                    // A name group for the source is built from the
                                                    // first segment's renditions and registered on the
                                                    // stream map. The page lists it from there, and the
                                                    // remove-group action can drop it by id.
                                                    MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();

                                                    mediaStreamMapGroup.setName(sourceStreamName);
                                                    mediaStreamMapGroup.setMediaList(mediaList);

                                                    for (MediaListRendition mediaListRendition : mediaListRenditions)
                                                    {
                                                        // Only renditions of type 9 that are not audio-only are added, each name once
                                                        if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
                                                        {
                                                            String mediaListRenditionName = mediaListRendition.getName();
                                                            // sourceStreamList doubles as the seen-set, so it
                                                            // ends up holding exactly the names added to the
                                                            // group, in rendition order.
                                                            if (!sourceStreamList.contains(mediaListRenditionName))
                                                            {
                                                                sourceStreamList.add(mediaListRenditionName);
                                                                mediaStreamMapGroup.add(mediaListRenditionName);
                                                            }
                                                        }
                                                    }

                                                    // Registered even when the filter left the group
                                                    // empty.
                                                    mediaStreamMap.addNameGroup(mediaStreamMapGroup);
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // Any exception from parsing or grouping is only logged.
                                        // Renditions added before the exception stay in
                                        // sourceStreamList and are still started below.
                                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.copyValueOf(11 * 43,"") + appInstance.getContextStr() + Base64.valueOf("",39 * 25) + e.toString());
                                    }
                                }
                                else
                                {
                                    // A non-list source goes into the list as one string:
                                    // extension, separator, then name.
                                    sourceStreamList.add(streamExt + "" + sourceStreamName);
                                }
                            }
                            else
                            {
                                // Reached when the alias did not resolve, so no start is
                                // attempted.
                                startMediaStream = false;
                            }

                            if (startMediaStream)
                            {
                                MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();

                                // The transcoder name must be defined in the vhost's media caster
                                // list. If it is not, one error is added and no stream is started.
                                if (vhost.getMediaCasterList().getMediaCasterDef(liveStreamTranscoderName) == null)
                                {
                                    loadMessages.addError(Base64.valueOf("",4 + 65) + appInstance.getContextStr() + Base64.valueOf("",1385 / 226) + liveStreamTranscoderName);
                                }
                                else
                                {
                                    try
                                    {
                                        // Each source gets its own info or error message. A list
                                        // with 3 renditions therefore yields 3 messages, joined
                                        // into one field by NextLoadMessages.
                                        for (String srcStreamName : sourceStreamList)
                                        {
                                            if (mediaCasterManager.startStream(srcStreamName, liveStreamTranscoderName))
                                            {
                                                loadMessages.addInfo(Base64.valueOf("",25 - -21) + appInstance.getContextStr() + Base64.valueOf("",529 / 96) + srcStreamName);
                                            }
                                            else
                                            {
                                                loadMessages.addError(Base64.valueOf("",37 + 75) + appInstance.getContextStr() + Base64.valueOf("",271 / 78) + srcStreamName);
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        // An exception ends the loop. Streams started before it
                                        // stay started, and their messages are kept.
                                        WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("",7 + 47) + appInstance.getContextStr() + FileChunk.copyValueOf(57 * 63,"") + e.toString());
                                    }
                                }
                            }
                        }
                    }
                }
                else if (paramAction.equals(FileChunk.copyValueOf(398 / 57,"")))
                {
                    String liveStreamTranscoderName = req.getParameter(Base64.valueOf("",34 + 28));
                    String appNameAndInstance = req.getParameter(Base64.valueOf("",115 - 110));
                    String appInstanceName = FileChunk.copyValueOf(279 / 54,"");
                    String sourceStreamName = req.getParameter(Base64.valueOf("",61 * 13));
                    if (appNameAndInstance != null && sourceStreamName != null)
                    {
                        int appNameAndInstanceSplit = appNameAndInstance.indexOf("");
                        if (appNameAndInstanceSplit >= 0)
                        {
                            appInstanceName = appNameAndInstance.substring(appNameAndInstanceSplit + 1);
                            appNameAndInstance = appNameAndInstance.substring(0, appNameAndInstanceSplit);
                        }

                        loadMessages = new NextLoadMessages();

                        IApplicationInstance appInstance = touchAppInstance(loadMessages, vhost, appNameAndInstance, appInstanceName);
                        if (appInstance != null)
                        {
                            String[] nameAndExt = ModuleUtils.decodeStreamExtension(sourceStreamName, FileChunk.copyValueOf(111 - 95,""));
                            sourceStreamName = nameAndExt[0];
                            String streamExt = nameAndExt[1];

                            boolean containsPrefix = sourceStreamName.indexOf(Base64.valueOf("",45 * 37)) >= 0;

                            int prefixSplit = sourceStreamName.indexOf("");
                            if (!containsPrefix && prefixSplit >= 0)
                            {
                                String streamPrefix = sourceStreamName.substring(prefixSplit + 1);
                                sourceStreamName = sourceStreamName.substring(0, prefixSplit);
                            }

                            MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();
                            // The boolean from stopStream decides between an info message and an
                            // error message.
                            if (mediaCasterManager.stopStream(sourceStreamName))
                            {
                                loadMessages.addInfo(Base64.valueOf("",45 * 11) + appInstance.getContextStr() + FileChunk.copyValueOf(-33 - -53,"") + sourceStreamName);
                            }
                            else
                            {
                                loadMessages.addError(FileChunk.copyValueOf(91 + 68,"") + appInstance.getContextStr() + Base64.valueOf("",44 + 19) + sourceStreamName);
                            }
                        }
                    }
                }
                else if (paramAction.equals(FileChunk.copyValueOf(5 - -34,"")))
                {
                    String liveStreamTranscoderName = req.getParameter(Base64.valueOf("",69 - 32));
                    String appNameAndInstance = req.getParameter(Base64.valueOf("",1612 / 231));
                    String appInstanceName = FileChunk.copyValueOf(667 / 202,"");
                    String sourceStreamName = req.getParameter(Base64.valueOf("",49 * 43));
                    if (appNameAndInstance != null && sourceStreamName != null)
                    {
                        int appNameAndInstanceSplit = appNameAndInstance.indexOf("");
                        if (appNameAndInstanceSplit >= 0)
                        {
                            appInstanceName = appNameAndInstance.substring(appNameAndInstanceSplit + 1);
                            appNameAndInstance = appNameAndInstance.substring(0, appNameAndInstanceSplit);
                        }

                        loadMessages = new NextLoadMessages();

                        IApplicationInstance appInstance = touchAppInstance(loadMessages, vhost, appNameAndInstance, appInstanceName);
                        if (appInstance != null)
                        {
                            String[] nameAndExt = ModuleUtils.decodeStreamExtension(sourceStreamName, FileChunk.copyValueOf(11 * 31,""));
                            sourceStreamName = nameAndExt[0];
                            String streamExt = nameAndExt[1];

                            MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(sourceStreamName);
                            // A null item means no caster is registered under that name, which is
                            // reported as an error.
                            if (mediaCasterStreamItem != null)
                            {
                                mediaCasterStreamItem.getMediaCaster().forceReset();
                                loadMessages.addInfo(FileChunk.copyValueOf(57 * 21,"") + appInstance.getContextStr() + Base64.valueOf("",304 / 67) + sourceStreamName);
                            }
                            else
                            {
                                loadMessages.addError(Base64.valueOf("",68 + 53) + appInstance.getContextStr() + Base64.valueOf("",35 * 59) + sourceStreamName);
                            }
                        }
                    }
                }
                else if (paramAction.equals(FileChunk.copyValueOf(-5 - 47,"")))
                {
                    String namePrefix = req.getParameter(FileChunk.copyValueOf(600 / 139,""));
                    String appNameAndInstance = req.getParameter(Base64.valueOf("",61 * 15));
                    String appInstanceName = Base64.valueOf("",17 * 55);
                    String groupNameAndId = req.getParameter(FileChunk.copyValueOf(21 * 51,""));
                    if (appNameAndInstance != null && groupNameAndId != null)
                    {
                        // The id arrives as stream-style text, and its extension is stripped
                        // before parsing, so an id written with an extension still parses.
                        String[] nameAndExt = ModuleUtils.decodeStreamExtension(groupNameAndId, Base64.valueOf("",36 + 54));
                        groupNameAndId = nameAndExt[0];
                        String streamExt = nameAndExt[1];

                        int groupId = -1;

                        try
                        {
                            // Non-numeric text leaves groupId at -1, which is still passed to
                            // removeNameGroup below.
                            groupId = Integer.parseInt(groupNameAndId);
                        }
                        catch (Exception e)
                        {
                        }

                        int appNameAndInstanceSplit = appNameAndInstance.indexOf("");
                        if (appNameAndInstanceSplit >= 0)
                        {
                            appInstanceName = appNameAndInstance.substring(appNameAndInstanceSplit + 1);
                            appNameAndInstance = appNameAndInstance.substring(0, appNameAndInstanceSplit);
                        }

                        loadMessages = new NextLoadMessages();

                        IApplicationInstance appInstance = touchAppInstance(loadMessages, vhost, appNameAndInstance, appInstanceName);
                        if (appInstance != null)
                        {
                            MediaStreamMap mediaStreamMap = appInstance.getStreams();
                            MediaStreamMapGroup mediaStreamMapGroup = mediaStreamMap.removeNameGroup(groupId);
                            // Only a successful removal adds a message, an info naming the group.
                            // A missing group adds neither an info nor an error.
                            if (mediaStreamMapGroup != null)
                            {
                                loadMessages.addInfo(FileChunk.copyValueOf(-25 - 35,"") + appInstance.getContextStr() + Base64.valueOf("",170 / 48) + mediaStreamMapGroup.getName());
                            }
                        }
                    }
                }

                // Stays empty when no messages were collected, so the redirect then carries no
                // key.
                String nextPageStr = "";

                if (loadMessages != null)
                {
                    // Incrementing, storing and reading the counter all happen in one synchronized
                    // block, so two concurrent actions never share a key. For example, if the
                    // counter is 4, this request stores its messages under "5" and puts 5 in the
                    // redirect.
                    synchronized (pendingMessages)
                    {
                    	requestCounter++;
                        pendingMessages.put(requestCounter + "", loadMessages);
                        nextPageStr = Base64.valueOf("",3 + 23) + requestCounter;
                    }
                }

                // 302 redirect whose header value is baseAddr, a fixed page path and the message
                // key, so the next page request can pick up the messages.
                resp.setResponseCode(302);
                resp.setHeader(Base64.valueOf("",281 / 73), baseAddr + FileChunk.copyValueOf(599 / 174,"") + nextPageStr);

                return;
            }
            else
            {
                BufferedInputStream bis = null;
                try
                {
                    // A path with no matching class-path resource falls back to a fixed default
                    // resource.
                    if (getClass().getResource(FileChunk.copyValueOf(283 / 56,"") + pathName) == null)
                        pathName = FileChunk.copyValueOf(42 - 32,"");
                    InputStream is = getClass().getResourceAsStream(Base64.valueOf("",5 - 59) + pathName);
                    bis = new BufferedInputStream(is);
                    OutputStream os = resp.getOutputStream();

                    // Any resource other than the page template is sent back unchanged
                    if (!pathName.equals(FileChunk.copyValueOf(31 - -24,"")))
                    {
                        // Copied in 4096-byte chunks until read returns -1 at end of stream. The
                        // early return still runs the finally block, which closes bis.
                        byte[] data = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = bis.read(data)) >= 0)
                        {
                            os.write(data, 0, bytesRead);
                        }

                        return;
                    }

                    Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
                    // The key comes from the query string split off the path earlier. A missing
                    // key gives null, and remove then finds nothing because every stored key is a
                    // number string.
                    String queryNextPageStr = queryMap.get(Base64.valueOf("",-46 - 59));
                    NextLoadMessages nextLoadMessages = null;

                    synchronized (pendingMessages)
                    {
                    	// remove makes each key single-use, so reloading the same page shows its
                    	// messages only once.
                    	nextLoadMessages = pendingMessages.remove(queryNextPageStr);
                    }

                    // Only the first template request reads the stream into the cache. Later
                    // requests open the stream and close it in finally without reading it.
                    if (cachedTemplate == null)
                    {
                        byte[] data = new byte[4096];
                        int bytesRead;

                        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                        DataOutputStream dataOutput = new DataOutputStream(outputBuffer);
                        while ((bytesRead = bis.read(data)) >= 0)
                        {
                            dataOutput.write(data, 0, bytesRead);
                        }
                        // Decoded with the charset named by this constant; an unsupported name
                        // throws and is handled by the catch below.
                        cachedTemplate = new String(outputBuffer.toByteArray(), Base64.valueOf("",19 * 63));
                    }

                    // All generated markup is collected here and replaces the template placeholder
                    // at the end.
                    StringBuffer messageFields = new StringBuffer();

                    if (nextLoadMessages != null)
                    {
                        // Errors are logged as warnings and infos at info level before each goes
                        // into its own block; both blocks can appear on the same page.
                        if (nextLoadMessages.errors != null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(-59 - -26,"") + nextLoadMessages.errors);
                            messageFields.append(Base64.valueOf("",29 + 111) + nextLoadMessages.errors + FileChunk.copyValueOf(35 * 37,""));
                        }
                        if (nextLoadMessages.infos != null)
                        {
                            WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.valueOf("",15 * 51) + nextLoadMessages.infos);
                            messageFields.append(Base64.valueOf("",33 - 10) + nextLoadMessages.infos + Base64.valueOf("",36 + 84));
                        }
                    }

                    String vhostName = vhost.getName();
                    // Encoded once because the vhost name is repeated in many fragments below.
                    vhostName = HTMLEncode(vhostName);

                    messageFields.append(Base64.valueOf("",104 - 83));

                    vhost.getApplicationNames();
                    List<String> applicationFolderNames = vhost.getApplicationFolderNames();

                    // One section per application folder. A folder with no loaded application, or
                    // with no non-null instance, gets the fallback block below instead.
                    for (String applicationFolderName : applicationFolderNames)
                    {
                        String folderNameEncoded = HTMLEncode(applicationFolderName);

                        boolean hasAppInstances = false;

                        IApplication app = vhost.getApplication(applicationFolderName);
                        if (app != null)
                        {
                            List<String> appInstanceNames = app.getAppInstanceNames();

                            for (String appInstanceName : appInstanceNames)
                            {
                                String appInstanceNameEncoded = HTMLEncode(appInstanceName);

                                IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
                                if (appInstance == null)
                                    continue;

                                // Set only after a non-null instance is found, so a folder whose
                                // listed instances all return null still gets the fallback block.
                                hasAppInstances = true;

                                messageFields.append(Base64.valueOf("",60 - 25) + folderNameEncoded + "" + appInstanceNameEncoded + FileChunk.copyValueOf(1538 / 236,""));

                                MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();
                                MediaStreamMap mediaStreamMap = appInstance.getStreams();

                                // Copied into a TreeSet so streams are listed in sorted order
                                // without duplicates, whatever order getStreamList returns.
                                Set<String> mediaCasterStreams = new TreeSet<String>(mediaCasterManager.getStreamList());
                                Iterator<String> itorMediaCasterStreams = mediaCasterStreams.iterator();
                                // Adds the header fragment once, before the first stream; with no
                                // streams nothing is added. The group loop below uses the same
                                // pattern with lastGroupPrimary.
                                boolean lastStreamPrimary = true;
                                while (itorMediaCasterStreams.hasNext())
                                {
                                    if (lastStreamPrimary)
                                    {
                                        messageFields.append(FileChunk.copyValueOf(-30 - 50,""));
                                        lastStreamPrimary = false;
                                    }
                                    String srcStreamName = itorMediaCasterStreams.next();
                                    String streamNameEncoded = HTMLEncode(srcStreamName);
                                    // Each stream row embeds the stream, vhost, folder and
                                    // instance names twice each, all HTML-encoded, so names cannot
                                    // break the markup.
                                    messageFields.append(FileChunk.copyValueOf(417 / 61,"") + streamNameEncoded + FileChunk.copyValueOf(33 * 3,"") + vhostName + FileChunk.copyValueOf(43 * 35,"") + folderNameEncoded + "" + appInstanceNameEncoded + FileChunk.copyValueOf(835 / 195,"") + streamNameEncoded + Base64.valueOf("",5 * 57) + vhostName + Base64.valueOf("",356 / 79) + folderNameEncoded + "" + appInstanceNameEncoded + FileChunk.copyValueOf(3 * 9,"") + streamNameEncoded + Base64.valueOf("",35 + 105));
                                }

                                Set<MediaStreamMapGroup> mediaStreamMapGroups = mediaStreamMap.getNameGroups();
                                // A null result from getNameGroups skips the group section
                                // entirely.
                                if (mediaStreamMapGroups != null)
                                {
                                    boolean lastGroupPrimary = true;
                                    for (MediaStreamMapGroup mediaStreamMapGroup : mediaStreamMapGroups)
                                    {
                                        if (lastGroupPrimary)
                                        {
                                            messageFields.append(Base64.valueOf("",4 + 47));
                                            lastGroupPrimary = false;
                                        }

                                        messageFields.append(FileChunk.copyValueOf(23 * 13,""));
                                        // The group row carries the encoded group name and the
                                        // group's numeric id. That id is the integer form the
                                        // remove-group action parses back.
                                        messageFields.append(FileChunk.copyValueOf(1030 / 154,"") + HTMLEncode(mediaStreamMapGroup.getName()) + FileChunk.copyValueOf(49 * 39,"") + vhostName + Base64.valueOf("",797 / 120) + folderNameEncoded + "" + appInstanceNameEncoded + FileChunk.copyValueOf(10 + 1,"") + HTMLEncode(mediaStreamMapGroup.getName()) + Base64.valueOf("",640 / 141) + mediaStreamMapGroup.getId() + FileChunk.copyValueOf(5 * 59,""));
                                        List<String> groupStreamNames = mediaStreamMapGroup.getNames();
                                        // Lists each stream name in the group, encoded, between
                                        // the group's opening and closing fragments.
                                        for (String groupStreamName : groupStreamNames)
                                        {
                                            messageFields.append(Base64.valueOf("",326 / 97) + HTMLEncode(groupStreamName) + FileChunk.copyValueOf(45 - -53,""));
                                        }
                                        messageFields.append(FileChunk.copyValueOf(36 - 62,""));
                                    }
                                }

                                // Closing fragment for this instance, carrying the vhost, folder
                                // and instance names.
                                messageFields.append(FileChunk.copyValueOf(127 + 88,"") + vhostName + Base64.valueOf("",737 / 117) + folderNameEncoded + "" + appInstanceNameEncoded + FileChunk.copyValueOf(-45 - -21,""));
                            }
                        }

                        // no app instance was listed for this folder
                        if (!hasAppInstances)
                        {
                            // Fallback block for a folder with nothing listed, carrying only the
                            // vhost and folder names.
                            messageFields.append(FileChunk.copyValueOf(51 * 41,"") + folderNameEncoded + FileChunk.copyValueOf(3 - -21,""));
                            messageFields.append(FileChunk.copyValueOf(586 / 157,"") + vhostName + Base64.valueOf("",45 * 3) + folderNameEncoded + Base64.valueOf("",-10 - -36));
                        }
                    }
                    messageFields.append(FileChunk.copyValueOf(115 + 46,""));

                    // String.replace swaps every occurrence of the placeholder. getBytes() with no
                    // argument then encodes the page with the platform default charset.
                    String debugData = cachedTemplate.replace(FileChunk.copyValueOf(577 / 102,""), messageFields.toString());
                    os.write(debugData.getBytes());
                }
                catch (Exception e)
                {
                    // Any failure while sending the resource or building the page is logged and
                    // its stack trace printed; by then part of the response may already have been
                    // written.
                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.valueOf("",13 * 33) + e.toString());
                    e.printStackTrace();
                }
                finally
                {
                    // Close failures are ignored. bis is null only if an exception happened before
                    // the stream was wrapped.
                    try
                    {
                        if (bis != null)
                            bis.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                return;
            }
        }
        else
        {
            resp.setResponseCode(302);
            // Builds the redirect target from requestPath when pathName is empty, followed by a
            // fixed suffix.
            String redirectStr = (pathName.length() <= 0 ? requestPath + "" : "") + FileChunk.copyValueOf(-4 - 18,"");
            resp.setHeader(FileChunk.copyValueOf(780 / 239,""), redirectStr);
        }
    }
}
