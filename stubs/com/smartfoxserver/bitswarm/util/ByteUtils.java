// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.util;

public class ByteUtils
{
	public static String fullHexDump(byte[] data)
	{
		StringBuilder dump = new StringBuilder();
		
		for (int i = 0; i < data.length; i++)
			dump.append(String.format(i % 16 == 15 ? "%02X%n" : "%02X ", data[i]));
		
		return dump.toString();
	}
}
