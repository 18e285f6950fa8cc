// SmartFoxServer 2X stand-in (it has no login, so no users).
package com.smartfoxserver.v2.entities;

public class User
{
}
