// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

public class Packet implements IPacket
{
	private byte[] data;
	private ISession sender;
	private int originalSize;
	private TransportType transportType;

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public ISession getSender()
	{
		return sender;
	}

	public void setSender(ISession sender)
	{
		this.sender = sender;
	}

	public void setOriginalSize(int size)
	{
		originalSize = size;
	}

	public void setTransportType(TransportType type)
	{
		transportType = type;
	}
}
