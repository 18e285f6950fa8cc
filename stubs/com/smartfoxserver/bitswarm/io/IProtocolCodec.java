// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.io;

import com.smartfoxserver.bitswarm.data.IPacket;

public interface IProtocolCodec
{
	void onPacketRead(IPacket packet);
}
