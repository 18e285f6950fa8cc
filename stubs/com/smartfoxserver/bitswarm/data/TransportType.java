// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.data;

public enum TransportType
{
	TCP
}
