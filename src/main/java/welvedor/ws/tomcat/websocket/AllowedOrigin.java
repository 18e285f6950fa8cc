package welvedor.ws.tomcat.websocket;

/**
 * One configured allowed origin; the test type decides how match compares an incoming origin with
 * the domain.
 */
public class AllowedOrigin implements IOriginMatcher
{
	/**
	 * Domain name or host address
	 */
	private final String domain;

	/**
	 * Determine the type of match (strict or wildcard matching)
	 */
	private final OriginTestType testType;
	
	/**
	 * Default constructor
	 * 
	 * @param domain domain name or host address
	 * @param testType match type (strict or wildcard)
	 */
	public AllowedOrigin(String domain, OriginTestType testType)
	{
		this.domain = domain;
		this.testType = testType;
	}

	/**
	 * Get the domain name or host address
	 * 
	 * @return domain string
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * Get the test strategy (strict or wildcard)
	 * 
	 * @return origin test type
	 */
	public OriginTestType getTestType()
	{
		return testType;
	}

	/**
	 * Tests if the provided origin string matches this domain with the current strategy
	 * 
	 * @param origin domain name or host address to test
	 * @return true if it matches, false otherwise
	 */
	public boolean match(String origin)
	{
		switch(testType)	
		{
			case STRICT:
				return strictTest(origin);
				
			case WILDCARD:
				return wildcardTest(origin);
				
			// Any test type other than STRICT or WILDCARD never matches.
			default:
				return false;
		}
	}

	@Override
	public String toString()
	{
		return String.format("[Origin: %s, Type: %s]", domain, testType);
	}
	
	/*
	 * Using a Strict Test the incoming host address must be matched completely with the domain in the list of configured allowed origins.
	 * The match is Case-Insensitive
	 */
	private boolean strictTest(String origin)
	{
		return domain.equalsIgnoreCase(origin);
	}
	
	/*
	 * In Wildcard test we check for the ending substring, so the origin matches
	 * when it ends with the configured domain, or when it equals the domain
	 * without its first character (so the bare domain is accepted too)
	 */
	private boolean wildcardTest(String origin)
	{
		// The domain ".example.com" matches "api.example.com" by suffix and "example.com" by the
		// second test. The suffix test is case-sensitive; only the bare-domain test ignores case.
		return origin.endsWith(domain) || origin.equalsIgnoreCase(domain.substring(1));
	}
}
