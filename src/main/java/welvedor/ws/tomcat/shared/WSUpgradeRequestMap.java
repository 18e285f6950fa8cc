package welvedor.ws.tomcat.shared;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WSUpgradeRequestMap
{
	/**
	 * A single process-wide map shared by the filter and the websocket endpoint.
	 */
	private static final WSUpgradeRequestMap instance = new WSUpgradeRequestMap();
	
	/**
	 * Upgrade request data by the client's "ip:port"
	 */
	private final Map<String, ClientUpgradeParams> requests = new ConcurrentHashMap<>();

	public static WSUpgradeRequestMap getInstance()
	{
		return instance;
	}

	public void addAddress(String ipAndPort, ClientUpgradeParams params)
	{
		// Replaces any earlier entry for the same ip:port. ConcurrentHashMap throws on a null key
		// or value.
		requests.put(ipAndPort, params);
	}

	/**
	 * Remove the data of an upgrade request
	 * 
	 * @param ipAndPort client socket address
	 * @return the request data, or null if not found
	 */
	public ClientUpgradeParams removeAddress(String ipAndPort)
	{
		// Entries leave the map only here, so each one should be removed once it is used.
		return requests.remove(ipAndPort);
	}
}
