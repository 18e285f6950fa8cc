/*
 * Saves the Origin header and the first X-Forwarded-For address of each request in
 * WSUpgradeRequestMap, keyed by the client socket's "ip:port", and then passes the request on.
 */
package welvedor.ws.tomcat.shared;

import java.io.IOException;
import java.net.InetSocketAddress;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Records the Origin and X-Forwarded-For headers of a websocket upgrade request by the socket's "ip:port"
 */
public class WSUpgradeRequestFilter implements Filter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) request;
		String ipAndPort = new InetSocketAddress(req.getRemoteAddr(), req.getRemotePort()).toString().substring(1);
		String forwarded = req.getHeader("X-Forwarded-For");
		String ip = (forwarded != null ? forwarded.split(",")[0].trim() : null);
		
		WSUpgradeRequestMap.getInstance().addAddress(ipAndPort, new ClientUpgradeParams(req.getHeader("Origin"), ip, -1));
		chain.doFilter(request, response);
	}
}
