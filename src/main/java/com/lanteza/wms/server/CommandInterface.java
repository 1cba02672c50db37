/*
 * Takes decoded command requests from a MINA session, checks them (unless disabled), dispatches
 * them to a command and writes a CommandInterfaceResponseMessage back on the same session. The
 * check uses the server's admin GUID, the request line and two headers. A hex digest of those
 * fields must match a token in one header, and a 16-byte key derived from the GUID and that digest
 * decrypts the request body in place. The key is also stored on the response, so messageReceived
 * encrypts the response body with it before writing. The date tolerance and the auth switch are
 * read once from server properties in the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";

	/**
	 * Default tolerance of 60000 ms; a request whose header date is further than this from the
	 * local clock, in either direction, is rejected while the tolerance is positive.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;//1 min in ms

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	
	/**
	 * Zero or a negative value turns off the freshness check in isRequestAuthorized.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	
	/**
	 * When false, isRequestAuthorized is never called, so request bodies stay as received and
	 * responses get no key, which leaves their bodies unencrypted.
	 */
	private boolean authEnabled = true;
	
	public static final String DATEFORMAT = "";
	private FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.copyValueOf(202 / 46, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);

	/**
	 * The command handler and both settings are read from the server only here; later property
	 * changes reach this instance only through setMessageDateTolerance.
	 */
	public CommandInterface(IServer server)
	{
		this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();

		messageDateTolerance = props.getPropertyInt(FileChunk.copyValueOf(682 / 138, ""), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(FileChunk.copyValueOf(35 - 4, ""), authEnabled);
	}
	
	@Override
	public void sessionCreated(IoSession session) 
	{
	}
	
	@Override
	public void sessionOpened(IoSession session) 
	{
        // Idle events after 10 s are raised, but sessionIdle does nothing with them.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L );
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception 
	{
		
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception 
	{
	}
	
	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+Base64.valueOf("",208 / 38);	
	}

	// derives a 16 byte key from the digest of the key hash and the message
	private static byte[] deriveKey(String keyHash, String message)
	{
		// Digests keyHash followed by message and keeps the first 16 bytes; any failure, including
		// a digest shorter than 16 bytes making arraycopy throw, is logged and gives null.
		byte[] ret = null;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.valueOf("",425 / 86)); 
			byte[] bytes = digest.digest((keyHash+""+message).getBytes(FileChunk.copyValueOf(23 * 3, "")));
			if (bytes != null)
			{
				ret = new byte[16];
				System.arraycopy(bytes,0,ret,0,ret.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.copyValueOf(19 * 3, "")+e.toString());
		}

		return ret;
	}

	private static String hashHex(String message)
	{
		// Returns the hex form of the digest, or null when the algorithm or charset lookup fails
		// or message is null, since each of these throws inside the try.
		String ret = null;

		byte[] b = null;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.valueOf("",-40 - -55)); 
			b = digest.digest(message.getBytes(Base64.valueOf("",73 + 120)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.copyValueOf(21 - -19, "")+e.toString());
		}

		if (b != null)
			ret = BufferUtils.encodeHexString(b);
		
		return ret;
	}

	public static String httpDate()
	{
		// A new formatter is built on each call because SimpleDateFormat instances hold mutable
		// state and are not shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.copyValueOf(34 - 2, ""), Locale.US);
	    sdf.setTimeZone(TimeZone.getTimeZone(Base64.valueOf("",105 - 7)));
	    return sdf.format(new Date()) + FileChunk.copyValueOf(944 / 141, "");
	}
	
	public static Date parseHTTPDate(String dateString)
    {
		// Returns null for a null or unparseable string; isRequestAuthorized treats null as a
		// rejection.
		Date date = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.copyValueOf(-13 + 31, ""), Locale.US);
	    sdf.setTimeZone(TimeZone.getTimeZone(Base64.valueOf("",-48 - 1)));
		
		try
		{
	        date = sdf.parse(dateString);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",469 / 92)+dateString+FileChunk.copyValueOf(1245 / 240, "")+e.toString());
		}
        return date;
    }

	private static byte[] decrypt(byte[] key, byte[] data)
	{
		// Returns null on any cipher failure, such as an unusable key or a body that does not fit
		// the cipher's padding; the caller then rejects the request.
		byte[] ret = null;
		
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, Base64.valueOf("",1176 / 201));
			Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(-1 - 52, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			ret = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",511 / 115)+e.toString());
		}
		
		return ret;
	}

	private static byte[] encrypt(byte[] key, byte[] data)
	{
		// Returns null on failure, and messageReceived then sends the plain body.
		byte[] ret = null;
		
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, FileChunk.copyValueOf(38 - 50, ""));
			Cipher cipher = Cipher.getInstance(FileChunk.copyValueOf(37 - 13, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			ret = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.copyValueOf(38 + 60, "")+e.toString());
		}
			
		return ret;
	}

	private final boolean isRequestAuthorized(CommandInterfaceRequestMessage rm, CommandInterfaceResponseMessage respondTo)
	{
		// True only when the GUID, method, path, protocol and date header are all present, the
		// date is within tolerance, the auth header's second token equals the digest, and, for a
		// positive content length, the body decrypts. Any exception also yields false.
		boolean ret = false;
		
		try
		{
			// Requires the server to be a Server; any other type throws here, and the catch turns
			// that into a rejection.
			String GUID = ((Server)server).getAdminGUID();
			
			if (GUID == null)
				return ret;

			String method = rm.getMethod();
			if (method == null)
			{
				return ret;
			}
			
			String path = rm.getPath();
			if (path == null)
				return ret;

			String protocolStr = rm.getProtocolStr();
			if (protocolStr == null)
				return ret;
			
			
			String realm = rm.getHeader(FileChunk.copyValueOf(113 - 46, ""));
			if (realm == null)
				return ret;
			
			long contentLength = rm.getContentLength();

			Date realmDate = parseHTTPDate(realm);
			if (realmDate == null)
				return ret;
				
			// Example with tolerance 60000: a header date 90 s behind gives d = 90000 and is
			// rejected; 30 s ahead gives d = 30000 and passes.
			long d = Math.abs(new Date().getTime()-realmDate.getTime());
			if (messageDateTolerance>0 && d > messageDateTolerance)
				return ret;

			// Both sides must join the same fields in this order with newlines, e.g. "GET\n/cmd\n"
			// + protocol + "\n" + date + "\n0\n" + GUID when the content length is zero.
			String hash = hashHex(method + "\n" + path + "\n" + protocolStr + "\n" + realm + "\n" + contentLength + "\n" + GUID);
			byte[] key = deriveKey(GUID,hash);
			// The key is stored before the auth header is compared, so a request that fails only
			// that comparison still gets an encrypted response body.
			if (respondTo != null)
				respondTo.setEncryptionKey(key);
			
			String authHeader = rm.getHeader(FileChunk.copyValueOf(111 - 30, ""));
			if (authHeader == null)
			{
				return ret;
			}
			
			// Token 0 is not checked. Repeated spaces create empty tokens, e.g. "A  h" splits to
			// ["A","","h"], so token 1 is empty and the match fails.
			String[] authParts = authHeader.trim().split(" ");
			
			if (authParts.length < 2 || !authParts[1].equals(hash))
			{
				return ret;
			}

			boolean b_contentLength = true;
			
			// A positive content length needs a body that decrypts. A null body, which the decoder
			// leaves when the length exceeds its limit, is rejected.
			if (contentLength > 0)
			{
				b_contentLength = false;
				
				if (key != null)
				{
					byte[] body = rm.getBody();
					if (body != null)
					{
						byte[] message = decrypt(key, body);
						if (message != null)
						{
							rm.setBody(message);
							b_contentLength = true;
						}
					}
				}
			}
			
			if (b_contentLength != true) return ret;
						
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",8 - 5)+e.toString());
		}
		
		return ret;
	}

	public void messageReceived(IoSession session, Object message)
    {
		// Objects of any other type are dropped without a response.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage rm = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage respondTo = null;

		rm.setIoSession(session);
		respondTo = new CommandInterfaceResponseMessage();
		
		// A failed check, a missing action and an unknown action all answer 404, so callers cannot
		// tell them apart.
		if ((authEnabled) && !isRequestAuthorized(rm,respondTo))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.valueOf("",-24 - 21));
			respondTo.setResponseCode(404);
		}
		else
		{
			String action = rm.getQueryParam(Base64.valueOf("",63 * 41));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.valueOf("",28 - 55));
				respondTo.setResponseCode(404);
			}
			else
			{
				// Lower-cased before lookup, so only command names registered in lower case can
				// match.
				action = action.toLowerCase();
				ICommandInterfaceCommand command = commandHandler.getCommand(action,rm);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.copyValueOf(28 - 2, "")+action);
					respondTo.setResponseCode(404);
				}
				else
				{
					try
					{
						command.invoke(rm, respondTo);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.copyValueOf(3 * 17, "")+e.toString());
						// Anything the command set on respondTo before throwing is kept alongside
						// the 500 code.
						respondTo.setResponseCode(500);
					}
				}
			}
		}

		
		if (respondTo != null)
		{
			// encrypt message body
			byte[] body = respondTo.getBody();
			byte[] key = respondTo.getEncryptionKey();
			// The body is encrypted only when a key was derived; if encryption fails, the plain
			// body is written.
			if ((body != null) && (key != null))
			{
				byte[] encrypted = encrypt(key, body);
				if (encrypted != null)
				{
					respondTo.setBody(encrypted);
				}
			}

			try
			{
				session.write(respondTo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.valueOf("",913 / 177)+e.toString());
			}

		}
    }
	
	public void exceptionCaught(IoSession session, Throwable cause)
    {
		// Any exception closes the session without sending a response.
		session.close();
    }

	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance) {
		// Takes effect from the next request; zero or less disables the date check.
		this.messageDateTolerance = messageDateTolerance;
	}


}
