/*
 * DomainOriginChecker picks WILDCARD for entries starting with *, and STRICT otherwise.
 */
package welvedor.ws.tomcat.websocket;

public enum OriginTestType
{
	STRICT,
	WILDCARD
}
