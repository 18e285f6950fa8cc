// SmartFoxServer 2X stand-in.
package com.smartfoxserver.v2.protocol.binary;

public class PacketHeader
{
	private final boolean compressed;
	private final boolean bigSized;

	public PacketHeader(boolean compressed, boolean bigSized)
	{
		this.compressed = compressed;
		this.bigSized = bigSized;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public boolean isBigSized()
	{
		return bigSized;
	}
}
