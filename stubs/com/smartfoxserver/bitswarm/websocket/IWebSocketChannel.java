// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.net.SocketAddress;

public interface IWebSocketChannel
{
	SocketAddress getLocalAddress();

	SocketAddress getRemoteAddress();

	ISession getSFSSession();

	Object getWSSession();

	void write(byte[] message);

	void write(String message);

	void close();
}
