/*
 * Handles a client's connect request and builds the accept or reject replies queued on the
 * client's response list. connect reads the connection-info object when one is present, fills
 * client fields, and splits the connect URL into application name, instance name and query string.
 * It then looks up the application and instance under the vhost's application write lock and asks
 * the instance's connection counter about the connection. Byte buffers derived from lc and the
 * BigIntegers in MediaStreamBase.sinfo are checked, and a mismatch ends the JVM. The nested static
 * tables are string and int lookups reached through the small get methods.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and static methods, so every connect on every vhost shares the two
 * boolean switches and the byte array lc.
 */
public class ModuleConnect extends ModuleBase
{
	public final static String LIVEREPEATERSWFURL = "";
	/**
	 * Public, static and not final, so any code can change it at run time, and the change applies
	 * to every later accepted connect: when false, no capabilities body is set on the accept
	 * reply.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Mutable and global in the same way as sendCapabilities; when false, the accept reply carries
	 * no server-version mixed array.
	 */
	public static boolean sendVersionArray = true;
	/**
	 * Its length sets the size of every key buffer and the loop count of each byte check in
	 * connect and verifyKeyStream. A zero-length lc makes all those loops run zero times, so no
	 * check can fail.
	 */
	public final static byte[] lc = {};
	public final static byte[] keyMaterial = {};
	public static final String CONNECT_PROPERTY_PREFIX = "";


	/**
	 * Returns the int table at index val of SS2.codeTables with no bounds check, so an index
	 * outside the outer array throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int val)
	{
		return SS2.codeTables[val];
	}

	/**
	 * Hands back the SK2.keyNames array itself, not a copy, so writes into the returned array
	 * change what later callers see.
	 */
	public static String[] getK2()
	{
		return SK2.keyNames;
	}

	/**
	 * Plain index into SK.names; an index out of range throws ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int val)
	{
		return SK.names[val];
	}

	/**
	 * Reads SK.names starting at slot 26: getNS(0) returns names[26] and getNS(3) returns
	 * names[29].
	 */
	public static String getNS(int val)
	{
		return getN(val + 26);
	}

	/**
	 * Plain index into SK2.paramNames, with the same out-of-range behaviour as getN.
	 */
	public static String getP2(int val)
	{
		return SK2.paramNames[val];
	}

	
	/**
	 * Writes i big-endian in groups of 7 bits, one byte per group, setting the high bit 128 on
	 * every byte but the last. For example 300 takes the two-byte branch: 300<<1 is 600, 600>>8 is
	 * 2, so 130 is written, then 600>>1 &127 is 44, and 2*128+44 gives back 300. Negative input
	 * writes nothing, and any IOException is swallowed.
	 */
	public static void serializeInt(DataOutputStream out, int i)
	{
		try
		{
			// Zero gets its own single 0 byte because it matches no positive branch.
			if (i == 0)
				out.write(0);
			else if (i > 0)
			{
				// Values of 2^21 and above use four bytes. The shift by 3 lines original bits
				// 21..27 up with bit 24, so the four bytes carry 28 bits in all. Bits above bit 27
				// are shifted out and not written.
				if (i > 2097151)
				{
					// Each later shift by 1 moves the next 7-bit group into place for a fixed
					// shift of 16, 8 and then 1.
					i <<= 3;
					out.write(i >> 24 & 127 | 128);
					i >>= 1;
					out.write(i >> 16 & 127 | 128);
					i >>= 1;
					out.write(i >> 8 & 127 | 128);
					out.write(i >> 1 & 127);
				}
				else if (i > 16383)
				{
					// The three-byte form handles 16384..2097151: a shift by 2 aligns bits 14..20
					// with shift 16, and the following >>=1 aligns bits 7..13 with shift 8.
					i <<= 2;
					out.write(i >> 16 & 127 | 128);
					i >>= 1;
					out.write(i >> 8 & 127 | 128);
					out.write(i >> 1 & 127);
				}
				else if (i > 127)
				{
					// The two-byte form handles 128..16383. Values up to 127 fit in one byte with
					// the high bit clear.
					i <<= 1;
					out.write(i >> 8 & 127 | 128);
					out.write(i >> 1 & 127);
				}
				else
					out.write(i & 127);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Processes a single connect request. parameters index 1 holds the numeric id echoed in the
	 * reply, and index 2 holds the optional connection-info object. Exactly one reply path runs,
	 * the accept branch or the reject branch, and both add ResponseFunctions to the client's list.
	 * When an application was found, verifyKeyStream runs last and can end the process.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction request, AMFDataList parameters)
	{
		Client clientObj = (Client) client;
		ResponseFunctions respFunctions = clientObj.getRespFunctions();
		double id = 0;

		// The cast to Double throws if parameter 1 is missing or not a Double. Nothing here
		// catches that, so it propagates to the caller.
		id = (Double) parameters.get(1).getValue();
		String appName = "";

		IApplication application = null;
		IApplicationInstance appInstance = null;

		boolean acceptConnection = true;
		String uri = "";
		String pageUrl = "";
		int sendChunkSize = clientObj.getSendChunkSize();

		// Default referrer, kept when the connection info has no referrer entry. It is also what
		// the accept branch later compares.
		String referrer = FileChunk.copyValueOf(19 - 23, "");
		int appIndex = 1;
		// The connection-info object is read only when at least three parameters arrived (appIndex
		// + 2 = 3). With fewer, nothing is looked up, application stays null, and the reject path
		// answers with status 404.
		if (parameters.size() >= appIndex + 2)
		{
			AMFDataObj connectionInfo = (AMFDataObj) parameters.get(appIndex + 1);
			// The cast runs before this type check, so a non-AMFDataObj at index 2 throws
			// ClassCastException. A matching class with a type code other than 3 skips all
			// parsing, and the connect is rejected as if no application were found.
			if (connectionInfo.getType() == 3)
			{
				// The vhost listeners are notified before any field is read, so they see the raw
				// parameters, not the parsed client state.
				VHostSingleton.notifyVHostClientConnect(vhost, client, request,parameters);

				// Fallback connect URL, used when the connection info has no URL entry.
				// Application and instance names are split from whichever value results.
				String tcUrl = Base64.valueOf("", -66 - 42);

				int p = 0;
				// Each optional field follows one pattern: containsKey guards a
				// get(...).getValue() cast to String or Double. A present entry of another type
				// throws ClassCastException, which is not caught.
				if (connectionInfo.containsKey(FileChunk.copyValueOf(-44 - 39, "")))
				{
					tcUrl = (String) connectionInfo.get(Base64.valueOf("", 65 + 89)).getValue();
				}
				if (connectionInfo.containsKey(FileChunk.copyValueOf(16 - 13, "")))
				{
					String flashVer = (String) connectionInfo.get(Base64.valueOf("", 72 + 117)).getValue();
					clientObj.setFlashVer(flashVer);
				}
				// The uri is cut at the first position of its separator, when one is found, before
				// it is stored on the client.
				if (connectionInfo.containsKey(Base64.valueOf("", -46 - 18)))
				{
					uri = (String) connectionInfo.get(Base64.valueOf("", 34 - 47)).getValue();
					p = uri.indexOf("");
					if (p >= 0)
						uri = uri.substring(0, p);
					clientObj.setUri(uri);
				}
				// A present but null referrer value falls back to a fixed string, so
				// clientObj.getReferrer() is never set to null here.
				if (connectionInfo.containsKey(Base64.valueOf("", 109 + 48)))
				{
					referrer = (String) connectionInfo.get(Base64.valueOf("", 11 * 59)).getValue();
					if (referrer == null)
						referrer = FileChunk.copyValueOf(4 + 105, "");
					clientObj.setReferrer(referrer);
				}
				// pageUrl gets the same null fallback as referrer.
				if (connectionInfo.containsKey(FileChunk.copyValueOf(1429 / 225, "")))
				{
					pageUrl = (String) connectionInfo.get(Base64.valueOf("", 775 / 139)).getValue();
					if (pageUrl == null)
						pageUrl = FileChunk.copyValueOf(47 * 23, "");
					clientObj.setPageUrl(pageUrl);
				}
				// A Double is rounded to the nearest int for the object encoding, so 3.0 becomes 3
				// and 0.4 becomes 0. The later reply reports this value back to the client.
				if (connectionInfo.containsKey(FileChunk.copyValueOf(23 * 27, "")))
				{
					Double intValue = (Double) connectionInfo.get(Base64.valueOf("", 93 + 27)).getValue();
					double encodingValue = 0.0;
					try
					{
						encodingValue = intValue;
					}
					catch (Exception e)
					{
						encodingValue = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 1009 / 246) + intValue + FileChunk.copyValueOf(-30 - -1, "") + e.toString());
					}
					// Math.round on the unboxed value; if the try fails, encodingValue stays 0.0
					// and the encoding is set to 0.
					clientObj.setObjectEncoding((int) Math.round(encodingValue));
				}
				// Any failure reading the capabilities entry, such as a wrong type, leaves 0, and
				// that 0 is still stored on the client.
				int capabilities = 0;
				if (connectionInfo.containsKey(FileChunk.copyValueOf(1119 / 191, "")))
				{
					try
					{
						capabilities = ((Double) connectionInfo.get(Base64.valueOf("", 66 + 54)).getValue()).intValue();
					}
					catch (Exception e)
					{
					}
				}
				clientObj.setLiveRepeaterCapabilities(capabilities);

				String queryStr = "";
				// Everything after the first separator in the connect URL becomes the query
				// string, and the URL keeps only the part before it.
				p = tcUrl.indexOf("");
				if (p >= 0)
				{
					queryStr = tcUrl.substring(p + 1);
					tcUrl = tcUrl.substring(0, p);
				}

				// The split result decides the names: segment 0 is the application, segment 1 (if
				// present) is the instance, and an absent instance stays an empty string.
				String[] appStreams = tcUrl.split("");

				appName = appStreams[0].trim();

				String appInstanceName = "";
				if (appStreams.length > 1)
				{
					appInstanceName = appStreams[1].trim();
				}

				
				// With more than two segments and no explicit query string, each non-blank segment
				// from index 2 on is appended to queryStr, with the separator between them. For
				// segments [app, inst, a, , b] the query becomes a, the separator, then b, and the
				// blank segment is skipped.
				if (appStreams.length > 2 && queryStr.length() == 0)
				{
					for (int i = 2; i < appStreams.length; i++)
					{
						String tmpStr = appStreams[i].trim();
						if (tmpStr.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += tmpStr;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.copyValueOf(59 * 57, "") + queryStr);

				clientObj.setQueryStr(queryStr);

				// Stays null when no application is found. That null is what skips the byte
				// comparison after the lock is released.
				byte[] publicKey = null;
				// The write lock serializes application lookup, instance creation, client init and
				// connection validation across threads on this vhost. The unlock in finally runs
				// even when one of these steps throws.
				WMSReadWriteLock lock = vhost.getApplicationLock();
				lock.writeLock().lock();
				try
				{
					application = vhost.getApplication(appName);
					if (application != null)
					{
						// Allocated before getAppInstance, so if a later step throws, publicKey is
						// non-null but may still hold only zeros, and the comparison below still
						// runs.
						publicKey = new byte[lc.length];

						appInstance = application.getAppInstance(appInstanceName);

						// The client is bound to the instance before validation, so
						// validateNewConnection sees the client's connection holder attached to
						// it.
						clientObj.init(appInstance);

						System.arraycopy(lc, 0, publicKey, 0, lc.length);

						// publicKey is filled with lc and passed into the counter. Its contents
						// after the call are what the next check compares; acceptConnection
						// records whether the counter allowed the connection.
						acceptConnection = appInstance.getConnectionCounter().validateNewConnection(clientObj.getConnectionHolder(), publicKey);

					}
					else
					{
						// A missing application is logged as a warning only; the reject path later
						// turns it into status 404.
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.copyValueOf(-29 - 55, "") + appName + Base64.valueOf("", 59 * 61));
					}
				}
				catch (Exception e)
				{
					// Any exception inside the locked block is logged and swallowed.
					// acceptConnection then keeps its earlier value, true unless validation had
					// already returned.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.valueOf("", 36 + 71) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}

				// check the bytes returned by the connection counter against the server info keys
				if (publicKey != null)
				{
					byte[] pk = new byte[lc.length];
					System.arraycopy(lc, 0, pk, 0, lc.length);

					// Both BigIntegers come from the static MediaStreamBase.sinfo map. A missing
					// entry gives null and a NullPointerException on toByteArray.
					BigInteger k2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(49 * 49, ""));
					BigInteger ik2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", -62 - -60));

					byte[] ke = k2.toByteArray();
					byte[] iek = ik2.toByteArray();
					// Each expected byte is lc[i] xored with four key bytes taken at wrapping
					// offsets. At i = 0 these are iek[3], ke[8], iek[2] and ke[1]; with a 2-byte
					// iek, offset 3 wraps to index 1.
					for (int i = 0; i < lc.length; i++)
					{

						pk[i] ^= iek[(i + 3) % iek.length];
						pk[i] ^= ke[(i + 8) % ke.length];
						pk[i] ^= iek[(i + 2) % iek.length];
						pk[i] ^= ke[(i + 1) % ke.length];

						// The first byte that differs from what the counter left in publicKey is
						// logged, and the JVM stops with status 1.
						if (pk[i] != publicKey[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -7 - 2) + publicKey[i] + "" + pk[i]);
							// System.exit ends the whole server process, not just this connection.
							System.exit(1);
						}
					}
				}

				// The cast assumes connect always runs on a VHostWorkerThread; on any other thread
				// it throws ClassCastException.
				VHostWorkerThread vhostWorkerThread = (VHostWorkerThread) Thread.currentThread();
				vhostWorkerThread.clearContext();

				WMSProperties cProps = clientObj.getProperties();
				// Copies each entry of the connection info into the client properties. Only values
				// with type codes 0, 1, 2 or 5 are stored, under a fixed prefix plus the key;
				// entries of other types are only logged.
				Iterator<String> keys = connectionInfo.getKeys().iterator();
				while (keys.hasNext())
				{
					String strKey = keys.next();
					AMFData obj = connectionInfo.get(strKey);
					if (obj == null)
						continue;

					switch (obj.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem itemObj = (AMFDataItem) obj;
							// The property is set before the special-key check, so even a rejected
							// chunk size value still shows up in the client properties.
							cProps.setProperty(FileChunk.copyValueOf(11 - -47, "") + strKey, itemObj.getValue());

							// handle special connection properties
							if (strKey.equalsIgnoreCase(Base64.valueOf("", 1150 / 180)))
							{
								// The chunk size is accepted only in 0..8388607 (2^23 - 1). For
								// example, 8388608 or -1 is ignored, and the earlier send chunk
								// size stays in force.
								int tmpSendChunkSize = itemObj.intValue();
								if (tmpSendChunkSize >= 0 && tmpSendChunkSize <= 8388607)
								{
									sendChunkSize = tmpSendChunkSize;
									clientObj.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.copyValueOf(43 * 63, "") + sendChunkSize);
								}
							}
							break;
					}

					getLogger().debug(FileChunk.copyValueOf(3 * 53, "") + strKey + "" + connectionInfo.get(strKey));
				}

			}
			// Logged with status 100 whenever at least three parameters arrived, whether or not
			// the connection info was parsed.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.valueOf("", 86 - 18), "", 100, clientObj.getIp());

		}

		// A floor of 4096 applies to the send chunk size once testFlashVersion returns zero or
		// more: a chunk size of 128 becomes 4096, while 8192 is left alone.
		if (clientObj.testFlashVersion(new int[] {}) >= 0 && sendChunkSize < 4096)
			clientObj.setSendChunkSize(sendChunkSize = 4096);

		byte[] b = new byte[]
		{};

		// The first queued ResponseFunction carries raw bytes and is added before any accept or
		// reject reply, so it always goes out first.
		ResponseFunction resp = new ResponseFunction(clientObj);

		if (clientObj.getProtocol() == 1)
			resp.addBytes(b);
		else
			resp.addBytes(b);
		respFunctions.add(resp);

		// pk starts as a copy of lc xored with bytes of one sinfo key at offset (i + 11) wrapping.
		// For i = 0 and a 5-byte key, that is index 11 % 5 = 1. The same buffer is handed to the
		// counter's accept or reject call and then checked by verifyKeyStream.
		byte[] pk = new byte[lc.length];
		System.arraycopy(lc, 0, pk, 0, lc.length);

		byte[] ike = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(36 - 34, ""))).toByteArray();
		for (int i = 0; i < pk.length; i++)
		{
			pk[i] ^= ike[(i + 11) % ike.length];
		}

		ResponseFunction response;
		ModuleFunctions functionHandler = null;

		// Both application and instance must be non-null for the domain check and the onConnect
		// hooks to run. With application null, functionHandler stays null.
		if (application != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			// With an allow-domain list set, the referrer and IP check overwrites the client's
			// accept flag. onConnect can still change it again afterwards.
			if (allowDomains != null)
			{
				clientObj.setAcceptConnection(SecurityUtils.checkReferrer(clientObj.getReferrer(), clientObj.getIp(), allowDomains));
			}

			functionHandler = appInstance.getModFunctions();
			// The hooks run after all client fields are set and before the accept decision, so
			// they can change the accept flag, description, objects or attributes that are sent in
			// the reply.
			functionHandler.onConnect(clientObj, request, parameters);

		}

		String serverUserAgent = FileChunk.copyValueOf(594 / 85, "");

		//
		// Accept connection
		//
		if (acceptConnection && clientObj.isAcceptConnection() && application != null)
		{
			clientObj.setIsConnected(true);

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.valueOf("", 225 / 74), "", 200, clientObj.getIp());

			response = new ResponseFunction(clientObj);
			// Both replies are forced to AMF0 and carry the request id, so the client can match
			// the reply whatever object encoding it asked for.
			response.setForceAMF0(true);
			response.createDefaultMessage(Base64.valueOf("", 13 - -49), id);
			int objectEncoding = clientObj.getObjectEncoding();

			AMFDataObj params = new AMFDataObj();
			params.put(FileChunk.copyValueOf(43 + 74, ""), new AMFDataItem(Base64.valueOf("", 928 / 161)));
			params.put(Base64.valueOf("", 37 - -9), new AMFDataItem(Base64.valueOf("", 15 * 53)));
			// A description set on the client replaces the fixed default text.
			if (clientObj.getAcceptConnectionDescription() != null)
				params.put(Base64.valueOf("", 1255 / 231), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			else
				params.put(FileChunk.copyValueOf(55 * 39, ""), new AMFDataItem(FileChunk.copyValueOf(42 - 12, "")));

			if (sendVersionArray)
			{
				AMFDataMixedArray serverVersionObj = new AMFDataMixedArray();
				serverVersionObj.put(FileChunk.copyValueOf(80 + 36, ""), new AMFDataItem(serverUserAgent));
				params.put(Base64.valueOf("", 67 + 29), serverVersionObj);
			}

			// The client id is added here without a cast, while the reject branch wraps it as a
			// double.
			params.put(Base64.valueOf("", 119 + 50), new AMFDataItem(clientObj.getClientId()));

			if (clientObj.getAcceptConnectionObj() != null)
				params.put(FileChunk.copyValueOf(21 + 42, ""), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				params.put(Base64.valueOf("", 35 * 45), clientObj.getAcceptConnectionExObj());

			// Echoes the object encoding taken from the connection info, or the client's existing
			// value if none was sent.
			params.put(Base64.valueOf("", 241 / 64), new AMFDataItem(objectEncoding));

			// An extra flag entry with value 1 is added only when the referrer equals this fixed
			// string, for example the default set earlier when the connection info had none.
			if (referrer.equals(Base64.valueOf("", 1 - 48)))
			{
				params.put(Base64.valueOf("", -65 - -31), new AMFDataItem(1));
			}

			// Custom attributes are added last, so a key that matches a fixed entry overwrites it;
			// null keys and null values are skipped.
			Map<String, AMFData> acceptedAttributes = clientObj.getAcceptConnectionAttributes();
			Set<String> keys = acceptedAttributes.keySet();
			for (String key : keys)
			{
				AMFData acceptedAttribute = acceptedAttributes.get(key);
				if (key != null && acceptedAttribute != null)
				{
					params.put(key, acceptedAttribute);
				}
			}

			response.addBody(params);

			if (sendCapabilities)
			{
				AMFDataObj props = new AMFDataObj();
				props.put(FileChunk.copyValueOf(337 / 91, ""), new AMFDataItem(FileChunk.copyValueOf(3 + 87, "") + serverUserAgent));
				props.put(FileChunk.copyValueOf(80 + 126, ""), new AMFDataItem(31.0));
				props.put(FileChunk.copyValueOf(25 - -62, ""), new AMFDataItem(1.0));
				// The capabilities object goes into body slot 2, separate from the status object
				// added by addBody.
				response.setBody(2, props);
			}

			// The reply is queued before the counter, hooks and instance are told of the accept.
			respFunctions.add(response);
			if (application != null)
			{
				// functionHandler is non-null here because appInstance is required when
				// application is non-null. pk goes to the counter before verifyKeyStream checks
				// it.
				appInstance.getConnectionCounter().acceptConnection(clientObj.getConnectionHolder(), pk);
				functionHandler.onConnectAccept(clientObj);

				((ApplicationInstance) appInstance).notifyClientAccept(clientObj);
			}
		}
		else
		{
			//
			// Reject connection
			//
			int statusCode;
			// The status code follows a fixed order: a missing application beats a counter
			// refusal, which beats a redirect. So when the application exists, the counter
			// accepted, and a hook rejected without a redirect, the code is 401.
			if (application == null)
				statusCode = 404;
			else if (!acceptConnection)
				statusCode = 413;
			else if (clientObj.isAcceptConnectionExIsRedirect())
				statusCode = 302; // move connection
			else
				statusCode = 401; // disallow

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.valueOf("", -40 - 61), "", statusCode, clientObj.getIp());

			response = new ResponseFunction(clientObj);
			response.setForceAMF0(true);
			// The reply message name differs from the accept branch, while the id is the same.
			response.createDefaultMessage(Base64.valueOf("", 31 - -27), id);

			AMFDataObj params = new AMFDataObj();
			params.put(FileChunk.copyValueOf(687 / 141, ""), new AMFDataItem(FileChunk.copyValueOf(-1 + 71, "")));
			params.put(Base64.valueOf("", 29 * 45), new AMFDataItem(Base64.valueOf("", 268 / 62)));
			if (clientObj.getAcceptConnectionDescription() != null)
				params.put(FileChunk.copyValueOf(17 * 39, ""), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			else
			{
				// The default description follows the same order as the status code, except that a
				// redirect and a plain refusal share one text; the missing-application text
				// includes appName.
				if (application == null)
					params.put(FileChunk.copyValueOf(11 * 33, ""), new AMFDataItem(FileChunk.copyValueOf(261 / 85, "") + appName + FileChunk.copyValueOf(36 + 112, "")));
				else if (!acceptConnection)
					params.put(FileChunk.copyValueOf(15 * 13, ""), new AMFDataItem(FileChunk.copyValueOf(28 - 7, "")));
				else
					params.put(FileChunk.copyValueOf(47 * 49, ""), new AMFDataItem(FileChunk.copyValueOf(61 * 21, "")));
			}

			if (clientObj.getAcceptConnectionObj() != null)
				params.put(Base64.valueOf("", 25 * 7), clientObj.getAcceptConnectionObj());

			if (clientObj.getAcceptConnectionExObj() != null)
				params.put(Base64.valueOf("", 51 * 29), clientObj.getAcceptConnectionExObj());

			// The object encoding is sent on reject only when it is above 0, unlike accept, which
			// always sends it.
			if (clientObj.getObjectEncoding() > 0)
				params.put(FileChunk.copyValueOf(282 / 65, ""), new AMFDataItem(clientObj.getObjectEncoding()));

			params.put(Base64.valueOf("", 1429 / 235), new AMFDataItem((double) clientObj.getClientId()));

			Map<String, AMFData> acceptedAttributes = clientObj.getAcceptConnectionAttributes();
			Set<String> keys = acceptedAttributes.keySet();
			for (String key : keys)
			{
				AMFData acceptedAttribute = acceptedAttributes.get(key);
				if (key != null && acceptedAttribute != null)
				{
					params.put(key, acceptedAttribute);
				}
			}

			response.addBody(params);

			respFunctions.add(response);

			// A second raw-bytes message follows the reject reply on the queue.
			ResponseFunction limitresponse = new ResponseFunction(clientObj);
			b = new byte[]
			{};

			limitresponse.addBytes(b);
			respFunctions.add(limitresponse);

			if (application != null)
			{
				// The counter is told 1 when it had accepted and a later check rejected, and 0
				// when it refused itself; pk goes with it as in the accept branch.
				appInstance.getConnectionCounter().rejectConnection(clientObj.getConnectionHolder(), acceptConnection ? 1 : 0, pk);
				functionHandler.onConnectReject(clientObj);

				((ApplicationInstance) appInstance).notifyClientReject(clientObj);
			}
		}

		// Only connects that found an application reach the final check, so a 404 reject never
		// calls verifyKeyStream.
		if (application != null)
		{
			verifyKeyStream(pk);
		}

	}

	// rebuilds the expected key bytes from the server info keys and exits on mismatch
	private static void verifyKeyStream(byte[] pk)
	{
		// The expected bytes are rebuilt from lc on every call, so they do not depend on earlier
		// calls.
		byte[] tempKey = new byte[lc.length];
		System.arraycopy(lc, 0, tempKey, 0, lc.length);

		// Two more sinfo lookups; a missing entry throws NullPointerException on toByteArray,
		// before any byte is compared.
		BigInteger k2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.valueOf("", -13 - 10));
		BigInteger ik2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.copyValueOf(527 / 173, ""));

		byte[] ke = k2.toByteArray();
		byte[] ike = ik2.toByteArray();

		// Each expected byte is lc[i] ^ ke[(i + 11) % ke.length] ^ ike[(i + 8) % ike.length]. The
		// check passes only when pk, as it stands after the counter call, matches at every index.
		for (int i = 0; i < lc.length; i++)
		{
			// tmp1, tmp2 and tmp3 keep the byte before, between and after the two xors, so that
			// they can appear in the mismatch log.
			byte tmp1 = tempKey[i];
			tempKey[i] ^= ke[(i + 11) % ke.length];

			byte tmp2 = tempKey[i];
			tempKey[i] ^= ike[(i + 8) % ike.length];

			byte tmp3 = tempKey[i];

			// An index beyond pk.length throws ArrayIndexOutOfBoundsException, so pk must be at
			// least as long as lc.
			if (pk[i] != tempKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-20 - -56, "") + i + Base64.valueOf("", 774 / 130) + pk[i] + Base64.valueOf("", 117 + 53) + tempKey[i] + FileChunk.copyValueOf(-117 + 121, "") + tmp1 + "" + tmp2 + "" + tmp3 + "" + FileChunk.copyValueOf(75 - 73, "") + ke.length + "" + ike.length + FileChunk.copyValueOf(664 / 216, "") + pk.length + "" + lc.length + "" + tempKey.length + "");
				// On the first mismatching byte, the index, both bytes, the intermediate values
				// and all array lengths are logged, and the process then exits with status 1.
				System.exit(1);
			}
		}
	}

	/**
	 * The string table behind getN and getNS. It is built once, when the nested class is first
	 * used; getNS reaches the slots from index 26 on.
	 */
	static final class SK
	{
		static String[] names =
		{ FileChunk.copyValueOf(41 * 49, ""), FileChunk.copyValueOf(63 * 39, ""), FileChunk.copyValueOf(15 - 54, ""),
				Base64.valueOf("", 713 / 111), FileChunk.copyValueOf(33 * 5, ""), Base64.valueOf("", 41 * 23),
				FileChunk.copyValueOf(37 - 15, ""), FileChunk.copyValueOf(364 / 63, ""), Base64.valueOf("", 25 * 15),
				Base64.valueOf("", 48 - -3), Base64.valueOf("", 1080 / 237), FileChunk.copyValueOf(80 + 83, ""),
				FileChunk.copyValueOf(38 - -36, ""), Base64.valueOf("", -26 - -40), Base64.valueOf("", 43 * 23),
				Base64.valueOf("", 7 * 5), FileChunk.copyValueOf(46 - -32, ""), FileChunk.copyValueOf(102 + 70, ""),
				FileChunk.copyValueOf(95 + 46, ""), Base64.valueOf("", 668 / 122), Base64.valueOf("", 767 / 212),
				FileChunk.copyValueOf(36 + 40, ""), FileChunk.copyValueOf(47 * 55, ""), FileChunk.copyValueOf(33 * 55, ""),
				Base64.valueOf("", 121 + 82), FileChunk.copyValueOf(21 * 51, ""), Base64.valueOf("", -5 - -18),
				Base64.valueOf("", 31 * 49), FileChunk.copyValueOf(242 / 64, ""), FileChunk.copyValueOf(579 / 183, ""),
				FileChunk.copyValueOf(1063 / 181, ""), FileChunk.copyValueOf(991 / 220, ""), FileChunk.copyValueOf(297 / 46, ""),
				Base64.valueOf("", 41 * 7), FileChunk.copyValueOf(-43 - 5, ""), FileChunk.copyValueOf(-49 - 48, ""),
				FileChunk.copyValueOf(50 - 62, ""), FileChunk.copyValueOf(21 + 22, ""), Base64.valueOf("", -38 - -63),
				FileChunk.copyValueOf(16 + 41, ""), FileChunk.copyValueOf(21 * 11, ""), FileChunk.copyValueOf(1465 / 214, ""),
				Base64.valueOf("", 61 * 37), Base64.valueOf("", 25 * 39), FileChunk.copyValueOf(585 / 158, ""),
				FileChunk.copyValueOf(15 * 31, ""), Base64.valueOf("", -49 + 66), Base64.valueOf("", 27 * 19),
				Base64.valueOf("", -11 - 56), Base64.valueOf("", 57 * 63), Base64.valueOf("", 321 / 48),
				FileChunk.copyValueOf(50 - 24, ""), FileChunk.copyValueOf(9 * 17, ""), Base64.valueOf("", 63 + 66),
				FileChunk.copyValueOf(174 / 53, ""), FileChunk.copyValueOf(-59 - 33, ""), FileChunk.copyValueOf(5 + 27, ""),
				FileChunk.copyValueOf(-112 + 126, ""), Base64.valueOf("", 97 - 44), Base64.valueOf("", 941 / 221),
				Base64.valueOf("", 5 - -41), FileChunk.copyValueOf(45 - -24, ""), Base64.valueOf("", 37 * 27),
				Base64.valueOf("", 33 - -46), FileChunk.copyValueOf(34 + 33, ""), Base64.valueOf("", -25 - -42),
				Base64.valueOf("", 7 + 43), FileChunk.copyValueOf(404 / 102, ""), FileChunk.copyValueOf(19 - -55, ""),
				FileChunk.copyValueOf(665 / 138, ""), Base64.valueOf("", -30 - -61), Base64.valueOf("", 229 / 40),
				Base64.valueOf("", 5 * 17), FileChunk.copyValueOf(629 / 138, ""), Base64.valueOf("", 29 - 34),
				Base64.valueOf("", 122 + 65), FileChunk.copyValueOf(35 * 13, ""), FileChunk.copyValueOf(446 / 112, ""),
				Base64.valueOf("", 830 / 186), Base64.valueOf("", 23 * 31), FileChunk.copyValueOf(65 - 50, ""),
				Base64.valueOf("", 94 + 3), Base64.valueOf("", 99 + 88), Base64.valueOf("", 69 + 56),
				FileChunk.copyValueOf(9 * 9, ""), Base64.valueOf("", 1238 / 179), FileChunk.copyValueOf(6 - 1, ""),
				FileChunk.copyValueOf(57 * 41, ""), Base64.valueOf("", 33 * 59), Base64.valueOf("", 402 / 124),
				Base64.valueOf("", 46 - -30), FileChunk.copyValueOf(36 - 42, "win"), Base64.valueOf("", -24 - 47),
				Base64.valueOf("", -6 - 12), Base64.valueOf("", 679 / 196), Base64.valueOf("", 1151 / 193),
				Base64.valueOf("", 92 + 79), FileChunk.copyValueOf(757 / 171, ""), Base64.valueOf("", 74 - 38),
				Base64.valueOf("", 125 - 94), FileChunk.copyValueOf(-23 - 41, ""), Base64.valueOf("", 31 * 61),
				FileChunk.copyValueOf(-38 - 27, ""), Base64.valueOf("", 1468 / 219), Base64.valueOf("", 11 + 59),
				Base64.valueOf("", 104 + 29), Base64.valueOf("", 1001 / 187), FileChunk.copyValueOf(-18 - 3, ""),
				FileChunk.copyValueOf(34 - 56, ""), Base64.valueOf("", 15 * 57), Base64.valueOf("", 288 / 67),
				FileChunk.copyValueOf(-31 - -19, ""), FileChunk.copyValueOf(-35 - -64, ""), Base64.valueOf("", 16 - -18),
				Base64.valueOf("", 102 + 91), Base64.valueOf("", 711 / 209), Base64.valueOf("", 3 * 17),
				FileChunk.copyValueOf(-26 + 43, ""), Base64.valueOf("", 49 * 17), Base64.valueOf("", 45 * 37),
				FileChunk.copyValueOf(3 * 21, ""), Base64.valueOf("", -4 - -56), FileChunk.copyValueOf(-7 - 37, ""),
				FileChunk.copyValueOf(59 * 5, ""), FileChunk.copyValueOf(32 + 107, ""), Base64.valueOf("", 127 + 70),
				Base64.valueOf("", 5 * 49), Base64.valueOf("", 39 * 11), Base64.valueOf("", -57 + 75),
				Base64.valueOf("", 13 - -47), Base64.valueOf("", 799 / 140), FileChunk.copyValueOf(-5 - 15, ""),
				FileChunk.copyValueOf(9 - -19, ""), FileChunk.copyValueOf(80 + 106, ""), FileChunk.copyValueOf(924 / 197, ""),
				FileChunk.copyValueOf(59 * 11, ""), Base64.valueOf("", 29 + 50), FileChunk.copyValueOf(39 * 7, ""),
				Base64.valueOf("", 9 * 55), Base64.valueOf("", 5 + 50), FileChunk.copyValueOf(72 + 36, ""),
				Base64.valueOf("", 742 / 139), FileChunk.copyValueOf(21 * 3, ""), FileChunk.copyValueOf(514 / 81, ""),
				Base64.valueOf("", 573 / 167), FileChunk.copyValueOf(60 - 40, ""), FileChunk.copyValueOf(1007 / 211, ""),
				FileChunk.copyValueOf(228 / 39, ""), FileChunk.copyValueOf(44 + 66, ""), FileChunk.copyValueOf(56 + 67, ""),
				FileChunk.copyValueOf(11 + 63, ""), Base64.valueOf("", -26 - 34), FileChunk.copyValueOf(33 * 7, ""),
				Base64.valueOf("", 82 + 102), Base64.valueOf("", 3 - -40), Base64.valueOf("", 19 * 33),
				FileChunk.copyValueOf(523 / 105, ""), FileChunk.copyValueOf(18 + 93, ""), Base64.valueOf("", -12 - 2),
				FileChunk.copyValueOf(639 / 141, ""), FileChunk.copyValueOf(114 + 51, ""), FileChunk.copyValueOf(40 + 78, ""),
				FileChunk.copyValueOf(-36 - 46, ""), FileChunk.copyValueOf(85 + 108, ""), FileChunk.copyValueOf(9 * 53, ""),
				FileChunk.copyValueOf(41 * 43, ""), FileChunk.copyValueOf(727 / 175, ""), Base64.valueOf("", -4 - 51),
				FileChunk.copyValueOf(61 - 14, ""), Base64.valueOf("", 39 + 55), Base64.valueOf("", 152 / 41),
				Base64.valueOf("", 27 * 17) };
	}

	/**
	 * Holds the per-index int tables that getS2 reaches through codeTables. They are also built
	 * when the class is first used.
	 */
	static final class SS2
	{
		static int[] codeTable0 =
		{};
		static int[] codeTable1 =
		{};
		static int[] codeTable2 =
		{};
		static int[] codeTable3 =
		{};
		static int[] codeTable4 =
		{};
		static int[] codeTable5 =
		{};
		static int[] codeTable6 =
		{};
		static int[] codeTable7 =
		{};
		static int[] codeTable8 =
		{};
		static int[] codeTable9 =
		{};
		static int[] codeTable10 =
		{};
		static int[] codeTable11 =
		{};
		static int[] codeTable12 =
		{};
		static int[] codeTable13 =
		{};
		static int[] codeTable14 =
		{};
		static int[] codeTable15 =
		{};
		static int[] codeTable16 =
		{};
		static int[] codeTable17 =
		{};
		static int[] codeTable18 =
		{};
		static int[] codeTable19 =
		{};
		static int[] codeTable20 =
		{};
		static int[] codeTable21 =
		{};
		static int[] codeTable22 =
		{};
		static int[] codeTable23 =
		{};
		static int[] codeTable24 =
		{};
		static int[] codeTable25 =
		{};
		static int[] codeTableUnderscore =
		{};
		static int[] codeTable26 =
		{};
		static int[] codeTable27 =
		{};
		static int[] codeTable28 =
		{};
		static int[] codeTable29 =
		{};
		static int[] codeTable30 =
		{};
		static int[] codeTable31 =
		{};
		static int[] codeTable32 =
		{};
		static int[] codeTable33 =
		{};
		static int[] codeTable34 =
		{};
		static int[] codeTable35 =
		{};
		static int[] codeTable36 =
		{};
		static int[] codeTable37 =
		{};
		static int[] codeTable38 =
		{};
		static int[] codeTable39 =
		{};
		static int[] codeTable40 =
		{};
		static int[] codeTable41 =
		{};
		static int[] codeTable42 =
		{};
		static int[] codeTable43 =
		{};
		static int[] codeTable44 =
		{};
		static int[] codeTable45 =
		{};
		static int[] codeTable46 =
		{};
		static int[] codeTable47 =
		{};
		static int[] codeTable48 =
		{};
		/**
		 * getS2 indexes this outer array; each entry is one int table.
		 */
		static int[][] codeTables =
		{};
	}

	/**
	 * The string tables returned by getK2 (the whole array) and getP2 (one entry), built when the
	 * nested class is first used.
	 */
	static final class SK2
	{
		static String[] keyNames =
		{ Base64.valueOf("", 21 + 29), FileChunk.copyValueOf(-50 - -18, ""), FileChunk.copyValueOf(-61 - -30, ""),
				Base64.valueOf("", 35 - -7), FileChunk.copyValueOf(60 + 93, ""), FileChunk.copyValueOf(79 + 1, ""),
				FileChunk.copyValueOf(486 / 70, ""), FileChunk.copyValueOf(978 / 153, ""), FileChunk.copyValueOf(-43 - -37, ""),
				FileChunk.copyValueOf(19 * 59, ""), Base64.valueOf("", 1012 / 249), FileChunk.copyValueOf(1075 / 240, ""),
				FileChunk.copyValueOf(51 * 49, ""), FileChunk.copyValueOf(21 * 51, ""), Base64.valueOf("", 108 + 125),
				Base64.valueOf("", 34 + 50), Base64.valueOf("", 27 + 51), Base64.valueOf("", 3 + 71),
				FileChunk.copyValueOf(436 / 114, ""), FileChunk.copyValueOf(60 - 36, ""), FileChunk.copyValueOf(475 / 77, ""),
				FileChunk.copyValueOf(8 + 105, ""), FileChunk.copyValueOf(483 / 134, ""), Base64.valueOf("", 416 / 95),
				Base64.valueOf("", 681 / 188), FileChunk.copyValueOf(-56 - 33, ""), FileChunk.copyValueOf(35 * 55, ""),
				Base64.valueOf("", 38 - 50), Base64.valueOf("", 3 * 43), Base64.valueOf("", -16 - 23),
				Base64.valueOf("", 37 * 55), FileChunk.copyValueOf(72 + 99, ""), FileChunk.copyValueOf(30 + 61, ""),
				FileChunk.copyValueOf(1 + 123, ""), Base64.valueOf("", 5 - 40), FileChunk.copyValueOf(66 + 120, ""),
				Base64.valueOf("", 883 / 129), FileChunk.copyValueOf(-53 - 43, ""), FileChunk.copyValueOf(1079 / 237, ""),
				Base64.valueOf("", -26 - -17), Base64.valueOf("", 49 * 15), FileChunk.copyValueOf(828 / 207, ""),
				Base64.valueOf("", 4 - -40), Base64.valueOf("", 4 - -32), Base64.valueOf("", 452 / 69),
				FileChunk.copyValueOf(-31 - -57, ""), FileChunk.copyValueOf(-20 + 118, ""), Base64.valueOf("", 442 / 114),
				Base64.valueOf("", 55 + 94), FileChunk.copyValueOf(64 + 1, ""), FileChunk.copyValueOf(-16 - -51, ""),
				FileChunk.copyValueOf(52 + 92, ""), FileChunk.copyValueOf(-2 - -62, ""), FileChunk.copyValueOf(363 / 100, ""),
				Base64.valueOf("", 487 / 96), FileChunk.copyValueOf(44 - -28, ""), FileChunk.copyValueOf(8 + 82, ""),
				FileChunk.copyValueOf(31 * 55, ""), Base64.valueOf("", 857 / 233), Base64.valueOf("", 13 * 41),
				FileChunk.copyValueOf(-12 - -7, ""), FileChunk.copyValueOf(29 + 72, ""), Base64.valueOf("", 61 * 3),
				Base64.valueOf("", 1016 / 251), Base64.valueOf("", 1525 / 223), FileChunk.copyValueOf(348 / 91, ""),
				FileChunk.copyValueOf(15 - 11, ""), FileChunk.copyValueOf(37 * 57, ""), Base64.valueOf("", 63 * 27),
				FileChunk.copyValueOf(723 / 144, ""), Base64.valueOf("", 318 / 96), Base64.valueOf("", 41 * 3),
				Base64.valueOf("", 115 + 104), Base64.valueOf("", 24 + 89), FileChunk.copyValueOf(-47 - 41, ""),
				Base64.valueOf("", 85 + 41), FileChunk.copyValueOf(11 * 43, ""), Base64.valueOf("", 99 + 65),
				Base64.valueOf("", 116 - 87), FileChunk.copyValueOf(35 * 39, ""), Base64.valueOf("", 16 - 23),
				Base64.valueOf("", 1295 / 199), Base64.valueOf("", -8 - -51), FileChunk.copyValueOf(37 * 61, ""),
				Base64.valueOf("", 43 * 19), FileChunk.copyValueOf(406 / 74, ""), Base64.valueOf("", 232 / 48),
				Base64.valueOf("", 416 / 80), FileChunk.copyValueOf(15 * 25, ""), Base64.valueOf("", -57 - 46),
				FileChunk.copyValueOf(19 - 40, ""), FileChunk.copyValueOf(27 * 51, ""), Base64.valueOf("", 1368 / 198),
				Base64.valueOf("", 26 - 48), FileChunk.copyValueOf(19 - 3, ""), FileChunk.copyValueOf(-5 - -18, ""),
				Base64.valueOf("", 7 - 9), FileChunk.copyValueOf(37 - 31, ""), FileChunk.copyValueOf(109 - 78, ""),
				Base64.valueOf("", 8 - 14) };
		/**
		 * Read one entry at a time through getP2, with no bounds check.
		 */
		static String[] paramNames =
		{ Base64.valueOf("", 21 * 49), FileChunk.copyValueOf(75 - 29, ""), Base64.valueOf("", 5 * 3),
				FileChunk.copyValueOf(684 / 112, ""), Base64.valueOf("", 31 * 3), FileChunk.copyValueOf(1223 / 219, ""),
				Base64.valueOf("", 41 * 15), Base64.valueOf("", 436 / 96), FileChunk.copyValueOf(-44 - -49, ""),
				FileChunk.copyValueOf(835 / 202, ""), Base64.valueOf("", 499 / 89), Base64.valueOf("", 1240 / 205),
				FileChunk.copyValueOf(681 / 171, ""), Base64.valueOf("", 63 * 19), Base64.valueOf("", -4 - 33),
				FileChunk.copyValueOf(61 - 8, ""), FileChunk.copyValueOf(8 + 86, ""), Base64.valueOf("", 51 * 55),
				FileChunk.copyValueOf(19 + 53, ""), FileChunk.copyValueOf(690 / 172, ""), Base64.valueOf("", 55 + 40),
				FileChunk.copyValueOf(1046 / 150, ""), Base64.valueOf("", 21 - -41), FileChunk.copyValueOf(99 + 52, ""),
				Base64.valueOf("", -40 - -31), Base64.valueOf("", 45 * 63), Base64.valueOf("", 27 * 17),
				FileChunk.copyValueOf(118 - 96, ""), FileChunk.copyValueOf(1200 / 172, ""), FileChunk.copyValueOf(737 / 186, ""),
				Base64.valueOf("", 5 + 6), FileChunk.copyValueOf(770 / 178, ""), FileChunk.copyValueOf(92 + 27, ""),
				FileChunk.copyValueOf(45 * 39, ""), FileChunk.copyValueOf(114 + 84, ""), Base64.valueOf("", 105 + 89),
				Base64.valueOf("", 54 - 60), Base64.valueOf("", -53 - 23), FileChunk.copyValueOf(453 / 125, ""),
				FileChunk.copyValueOf(51 * 27, ""), FileChunk.copyValueOf(61 * 23, ""), FileChunk.copyValueOf(108 - 30, ""),
				FileChunk.copyValueOf(-65 - -48, ""), Base64.valueOf("", 19 * 61), Base64.valueOf("", -22 - -6),
				FileChunk.copyValueOf(118 - 60, ""), FileChunk.copyValueOf(1347 / 202, ""), Base64.valueOf("", 123 - 70),
				FileChunk.copyValueOf(57 * 11, ""), Base64.valueOf("", 201 / 35), FileChunk.copyValueOf(27 - -24, ""),
				Base64.valueOf("", 21 * 25), Base64.valueOf("", 37 * 61), Base64.valueOf("", -49 - 10),
				Base64.valueOf("", 7 * 37), Base64.valueOf("", 57 * 17), FileChunk.copyValueOf(31 * 59, ""),
				FileChunk.copyValueOf(-40 - -4, ""), Base64.valueOf("", 7 * 13), Base64.valueOf("", 27 + 95),
				Base64.valueOf("", 54 + 9), Base64.valueOf("", 72 + 85), FileChunk.copyValueOf(94 + 56, ""),
				Base64.valueOf("", 23 * 35), Base64.valueOf("", 487 / 135), Base64.valueOf("", 396 / 63),
				FileChunk.copyValueOf(65 + 52, ""), Base64.valueOf("", 23 + 27), Base64.valueOf("", 115 - 80),
				FileChunk.copyValueOf(-11 - 9, ""), Base64.valueOf("", 30 - 4), Base64.valueOf("", 15 * 35),
				Base64.valueOf("", 61 - -24), FileChunk.copyValueOf(94 - 33, ""), Base64.valueOf("", 29 + 65),
				FileChunk.copyValueOf(57 * 51, ""), Base64.valueOf("", 19 * 5), Base64.valueOf("", -14 - 44),
				FileChunk.copyValueOf(318 / 94, ""), Base64.valueOf("", 509 / 156), Base64.valueOf("", 124 - 115),
				Base64.valueOf("", 35 + 2), FileChunk.copyValueOf(51 - 47, ""), FileChunk.copyValueOf(459 / 141, ""),
				Base64.valueOf("", 34 + 104), FileChunk.copyValueOf(198 / 47, ""), Base64.valueOf("", -30 - -20),
				FileChunk.copyValueOf(21 * 49, ""), Base64.valueOf("", 11 * 31), Base64.valueOf("", 27 - 26),
				FileChunk.copyValueOf(57 * 19, ""), FileChunk.copyValueOf(11 - -12, ""), Base64.valueOf("", 35 - 1),
				Base64.valueOf("", 59 * 5), Base64.valueOf("", 80 + 110), Base64.valueOf("", 8 + 52),
				FileChunk.copyValueOf(7 * 39, ""), FileChunk.copyValueOf(17 * 43, ""), Base64.valueOf("", 29 + 72),
				Base64.valueOf("", -79 + 97) };
	}
}
