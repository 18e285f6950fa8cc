// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;

import java.io.IOException;
import java.util.List;

public interface ISessionManager
{
	ISession createWebSocketSession(IWebSocketChannel channel, String ip);

	void addSession(ISession session);

	void onSocketDisconnected(ISession session) throws IOException;

	List<ISession> getAllSessions();
}
