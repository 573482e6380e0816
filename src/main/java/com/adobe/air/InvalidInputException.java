package com.adobe.air;

import java.io.IOException;

/**
 * Thrown when a packager's input (a descriptor, a library, a package or an option) is not acceptable.
 */
public class InvalidInputException extends IOException
{
	public InvalidInputException(String message)
	{
		super(message);
	}
}
