// SmartFoxServer 2X stand-in.
package com.smartfoxserver.bitswarm.core.security;

import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;

public interface IConnectionFilter
{
	void validateAndAddAddress(String ip) throws RefusedAddressException;
}
