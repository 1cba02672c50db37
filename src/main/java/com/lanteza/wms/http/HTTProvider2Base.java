/*
 * Common base for HTTP providers, handling path filtering and optional authentication. The string
 * given to setRequestFilters is turned into QuickFilter objects by init. canHandle and getPath
 * test paths against those filters in list order. onBind resolves the authentication method into a
 * handler that doHTTPAuthentication consults. Because of this, setRequestFilters must come before
 * init, and setAuthenticationMethod before onBind, to take effect.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{

	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = null;
	
	public HTTProvider2Base()
	{
		// Default method name, used by onBind unless setAuthenticationMethod replaces it before
		// binding.
		authenticationMethod = Base64.valueOf("", 61 * 11);
		
	}
	
	public void init()
	{
		// Each call appends to the existing filter list, so calling init twice duplicates every
		// filter.
		buildFilters();
	}

	/**
	 * Holds one filter expression, classified into a match mode at construction. matches and
	 * stripMatch use the same matchText, so stripping removes exactly the part that matched.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String expression = null;
		private String matchText = null;
		private int matchMode = FILTER_UNKNOWN;
		
		public QuickFilter(String expression)
		{
			this.expression = expression;
			if (expression.equals(""))
			{
				matchMode = FILTER_MATCHALL;
			}
			else if (expression.startsWith(""))
			{
				matchMode = FILTER_ENDSWITH;
				// Ends-with mode keeps the expression minus its first character as the text to
				// match.
				matchText = this.expression.substring(1);
			}
			else if (expression.endsWith(""))
			{
				matchMode = FILTER_STARTSWITH;
				// Starts-with mode keeps the expression minus its last character.
				matchText = this.expression.substring(0, this.expression.length()-1);
			}
			else
			{
				// An expression fitting no mode stays FILTER_UNKNOWN. It is logged, never matches,
				// and stripMatch returns paths unchanged.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.valueOf("", -55 - 43)+expression);
			}
		}
		
		final boolean matches(String path)
		{
			switch(matchMode)
			{
				case FILTER_ENDSWITH:
					return path.endsWith(matchText);
				case FILTER_STARTSWITH:
					return path.startsWith(matchText);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}
		
		final String stripMatch(String path)
		{
			switch(matchMode)
			{
				case FILTER_ENDSWITH:
					// Example: with ends-with text ".xml", "/a/b.xml" becomes "/a/b"; with
					// starts-with text "/info", "/info/x" becomes "/x".
					return path.substring(0, path.length()-matchText.length());
				case FILTER_STARTSWITH:
					return path.substring(matchText.length());
				case FILTER_MATCHALL:
					return path;
			}
			return path;
		}
	}
	
	private final void buildFilters()
	{
		if (requestFilters != null)
		{
			// The filter string is split on a separator, and each piece is trimmed. Blank pieces
			// are dropped, so stray separators or spaces add no filters.
			String[] f = requestFilters.split(FileChunk.copyValueOf(7 - 20, ""));
			
			for(int i=0;i<f.length;i++)
			{
				String requestFilter = f[i].trim();
				if (requestFilter.length() > 0)
					filters.add(new QuickFilter(requestFilter));
			}
		}
	}

	public boolean canHandle(String path)
	{
		int p = path.indexOf("");
		if (p >= 0)
			path = path.substring(0,p);
		// The first matching filter wins; with no filters the provider never handles a request.
		for(QuickFilter filter : filters)
			if (filter.matches(path))
				return true;
		return false;
	}
	
	public String getPath(IHTTPRequest req, boolean stripFilter)
	{
		// The path is read from a request header, and a missing header gives an empty path.
		String path = req.getHeader(Base64.valueOf("", 19 * 15));
		if (path == null)
			path = "";
		
		if (stripFilter)
		{
			// Only the first matching filter is stripped, taken in the order the filters were
			// built.
			for(QuickFilter filter : filters)
			{
				if (filter.matches(path))
				{
					path = filter.stripMatch(path);
					break;
				}
			}
		}
		
		return path;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}
	
	public void setProperties(WMSProperties props)
	{
		// putAll copies the given entries into the instance created with this object, so the field
		// keeps its own properties object.
		properties.putAll(props);
	}
	
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// If the created object is not an IAuthenticateHTTPProvider, the handler field keeps its
		// previous value, which is null until such a bind.
		if(  authenticate instanceof IAuthenticateHTTPProvider) 
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) authenticate;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		
	}


	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	
	public boolean doHTTPAuthentication(IVHost vhost,IHTTPRequest req,IHTTPResponse resp)
	{
		// With no handler, authentication always passes; otherwise the handler's result decides,
		// and the subclasses shown return early on false.
		if (authenticateHTTPProviderHandler != null)		
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}

}
