// SmartFoxServer 2X stand-in. Header byte: 0x80 binary, 0x40 encrypted, 0x20 compressed, 0x10 blue-boxed, 0x08 big-sized.
package com.smartfoxserver.v2.protocol.binary;

public class ProtocolUtils
{
	public static PacketHeader decodeFirstHeaderByte(byte headerByte)
	{
		return new PacketHeader((headerByte & 0x20) != 0, (headerByte & 0x08) != 0);
	}
}
