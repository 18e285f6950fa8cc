// SmartFoxServer 2X stand-in. Its codec answers each packet with its data (0x80, 2-byte size, data).
package com.smartfoxserver.bitswarm.websocket;

import com.smartfoxserver.bitswarm.io.IProtocolCodec;

import java.nio.ByteBuffer;

public class WebSocketService
{
	private final WebSocketStats webSocketStats = new WebSocketStats();
	
	private final IProtocolCodec codec = packet ->
	{
		// Drop packets of refused clients
		if (packet.getSender() == null)
			return;
		
		byte[] data = packet.getData();
		ByteBuffer answer = ByteBuffer.allocate(data.length + 3).put((byte) 0x80).putShort((short) data.length).put(data);
		packet.getSender().getChannel().write(answer.array());
	};

	public WebSocketStats getWebSocketStats()
	{
		return webSocketStats;
	}

	public IProtocolCodec getProtocolCodec()
	{
		return codec;
	}
}
