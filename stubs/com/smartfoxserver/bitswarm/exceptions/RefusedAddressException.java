// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.exceptions;

public class RefusedAddressException extends Exception
{
	public RefusedAddressException(String message)
	{
		super(message);
	}
}
