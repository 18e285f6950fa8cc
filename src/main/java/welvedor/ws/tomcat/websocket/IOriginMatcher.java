package welvedor.ws.tomcat.websocket;

/**
 * One instance per configured origin, tested in list order by DomainOriginChecker.
 */
public interface IOriginMatcher
{
	/**
	 * Tests if the provided origin string matches
	 * 
	 * @param origin domain name or host address to test
	 * @return true if it matches, false otherwise
	 */
	boolean match(String origin);
}
