// SmartFoxServer 2X stand-in: sessions, connection filter, settings, websocket service.
package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;
import com.smartfoxserver.bitswarm.websocket.WebSocketService;
import com.smartfoxserver.v2.SmartFoxServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitSwarmEngine
{
	private static BitSwarmEngine instance;
	
	private final List<String> bannedAddresses = SmartFoxServer.getListSetting("sfs.bannedAddresses");
	private final int maxIncomingRequestSize = Integer.getInteger("sfs.maxRequestSize", 4096);
	private final List<ISession> sessions = new CopyOnWriteArrayList<>();
	private final WebSocketService webSocketService = new WebSocketService();
	
	private final IConnectionFilter connectionFilter = ip ->
	{
		if (bannedAddresses.contains(ip))
			throw new RefusedAddressException("Banned address: " + ip);
	};
	
	private final ISessionManager sessionManager = new ISessionManager()
	{
		public ISession createWebSocketSession(IWebSocketChannel channel, String ip)
		{
			return new Session(channel, ip);
		}
		
		public void addSession(ISession session)
		{
			sessions.add(session);
		}
		
		public void onSocketDisconnected(ISession session)
		{
			sessions.remove(session);
		}
		
		public List<ISession> getAllSessions()
		{
			return sessions;
		}
	};

	// Builds the engine from the settings
	public static void init()
	{
		instance = new BitSwarmEngine();
	}

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}

	public SocketAcceptor getSocketAcceptor()
	{
		return new SocketAcceptor();
	}

	public ISessionManager getSessionManager()
	{
		return sessionManager;
	}

	public Configuration getConfiguration()
	{
		return new Configuration();
	}

	public Object getServiceByName(String name)
	{
		return "webSocketEngine".equals(name) ? webSocketService : null;
	}

	public class SocketAcceptor
	{
		public IConnectionFilter getConnectionFilter()
		{
			return connectionFilter;
		}
	}

	public class Configuration
	{
		public int getMaxIncomingRequestSize()
		{
			return maxIncomingRequestSize;
		}
	}

	private static class Session implements ISession
	{
		private final IWebSocketChannel channel;
		private final String ip;
		private volatile boolean connected = true;

		Session(IWebSocketChannel channel, String ip)
		{
			this.channel = channel;
			this.ip = ip;
		}

		public IWebSocketChannel getChannel()
		{
			return channel;
		}

		public String getIP()
		{
			return ip;
		}

		public boolean isConnected()
		{
			return connected;
		}

		public void setConnected(boolean connected)
		{
			this.connected = connected;
		}
	}
}
