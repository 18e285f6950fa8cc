/*
 * Finds the remote and local TCP addresses of a javax.websocket session by using reflection to
 * reach the socket wrapper inside Tomcat's session and server remote-endpoint classes.
 */
package welvedor.ws.tomcat.websocket;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.websocket.Session;

import org.apache.tomcat.util.net.SocketWrapperBase;
import org.apache.tomcat.websocket.WsSession;
import org.apache.tomcat.websocket.server.WsRemoteEndpointImplServer;

/**
 * Reads the TCP addresses of a Tomcat 9 websocket session
 */
public class IPExtractor
{
	public static InetSocketAddress getRemoteAddress(Session session)
	{
		SocketWrapperBase<?> socket = getSocket(session);
		return new InetSocketAddress(socket.getRemoteAddr(), socket.getRemotePort());
	}

	public static InetSocketAddress getLocalAddress(Session session)
	{
		SocketWrapperBase<?> socket = getSocket(session);
		return new InetSocketAddress(socket.getLocalAddr(), socket.getLocalPort());
	}

	private static SocketWrapperBase<?> getSocket(Session session)
	{
		try
		{
			// javax.websocket does not expose the socket: read it from Tomcat's remote endpoint
			Field remote = WsSession.class.getDeclaredField("wsRemoteEndpoint");
			Field socket = WsRemoteEndpointImplServer.class.getDeclaredField("socketWrapper");
			remote.setAccessible(true);
			socket.setAccessible(true);
			// Reads the endpoint from the session, then the socket wrapper from that endpoint;
			// both fields are private, hence the setAccessible calls.
			return (SocketWrapperBase<?>) socket.get(remote.get(session));
		}
		catch (ReflectiveOperationException ex)
		{
			// A field name that is not found, as with another Tomcat layout, comes up as
			// NoSuchFieldException and is rethrown unchecked.
			throw new IllegalStateException("Not a Tomcat 9 websocket session", ex);
		}
	}
}
