// SmartFoxServer 2X stand-in.
package com.smartfoxserver.v2.protocol.binary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class DefaultPacketCompressor
{
	public byte[] uncompress(byte[] data) throws IOException
	{
		return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
	}
}
