// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.websocket;

import java.util.concurrent.atomic.AtomicLong;

public class WebSocketStats
{
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong readPackets = new AtomicLong();
	private final AtomicLong droppedInPackets = new AtomicLong();

	public void addReadBytes(int count)
	{
		readBytes.addAndGet(count);
	}

	public void addReadPackets(int count)
	{
		readPackets.addAndGet(count);
	}

	public void addDroppedInPacket()
	{
		droppedInPackets.incrementAndGet();
	}

	public long getDroppedInPackets()
	{
		return droppedInPackets.get();
	}
}
