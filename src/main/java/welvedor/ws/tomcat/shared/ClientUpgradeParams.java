package welvedor.ws.tomcat.shared;

/**
 * Origin header and forwarded address (null IP, -1 port if none) of an upgrade request
 */
public class ClientUpgradeParams
{
	private final String origin;
	private final String ip;
	private final int port;

	/**
	 * WSUpgradeRequestFilter passes -1 as port; ip is null without an X-Forwarded-For header.
	 */
	public ClientUpgradeParams(String origin, String ip, int port)
	{
		this.origin = origin;
		this.ip = ip;
		this.port = port;
	}

	public String getOrigin()
	{
		return origin;
	}

	public String getIp()
	{
		return ip;
	}

	public int getPort()
	{
		return port;
	}
}
