// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.websocket.IWebSocketChannel;

public interface ISession
{
	IWebSocketChannel getChannel();

	String getIP();

	boolean isConnected();

	void setConnected(boolean connected);
}
