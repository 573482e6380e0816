package com.adobe.air;

/**
 * Thrown when a file the packager expects in its own installation is missing; the message names it.
 */
public class SDKDamagedException extends InvalidInputException
{
	public SDKDamagedException(String missingPath)
	{
		super(missingPath);
	}
}
