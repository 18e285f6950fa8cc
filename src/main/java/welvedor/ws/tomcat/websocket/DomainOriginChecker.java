package welvedor.ws.tomcat.websocket;

import java.util.ArrayList;
import java.util.List;

public class DomainOriginChecker
{
	/**
	 * The configured allowed origins
	 */
	private final List<IOriginMatcher> allowedOrigins = new ArrayList<>();

	/**
	 * Default constructor
	 * 
	 * @param allowedWebsocketOrigins domains, those starting with * are wildcard domains
	 */
	public DomainOriginChecker(List<String> allowedWebsocketOrigins)
	{
		for (String origin : allowedWebsocketOrigins)
		{
			// The leading * is stripped, so "*.example.org" is stored as ".example.org" and tested
			// as WILDCARD.
			if (origin.startsWith("*"))
				allowedOrigins.add(new AllowedOrigin(origin.substring(1), OriginTestType.WILDCARD));
			else
				allowedOrigins.add(new AllowedOrigin(origin, OriginTestType.STRICT));
		}
	}

	/**
	 * Tests the origin host against the allowed origins (an empty list allows all)
	 * 
	 * @param host origin host, null if missing
	 * @return true if it is allowed, false otherwise
	 */
	public boolean checkOrigin(String host)
	{
		// With no configured origins, every host passes, null included.
		if (allowedOrigins.isEmpty())
			return true;
		
		// Once any origin is configured, a missing Origin header is refused.
		if (host == null)
			return false;
		
		for (IOriginMatcher origin : allowedOrigins)
		{
			if (origin.match(host))
				return true;
		}
		
		return false;
	}
}
