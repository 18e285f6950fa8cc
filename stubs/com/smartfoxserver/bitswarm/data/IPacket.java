// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.data;

import com.smartfoxserver.bitswarm.sessions.ISession;

public interface IPacket
{
	byte[] getData();

	void setData(byte[] data);

	ISession getSender();

	void setSender(ISession sender);

	void setOriginalSize(int size);

	void setTransportType(TransportType type);
}
