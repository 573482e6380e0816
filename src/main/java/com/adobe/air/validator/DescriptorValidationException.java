package com.adobe.air.validator;

import com.adobe.air.InvalidInputException;

/**
 * Thrown when a descriptor file cannot be read or breaks the descriptor's rules.
 */
public class DescriptorValidationException extends InvalidInputException
{
	public DescriptorValidationException(String message)
	{
		super(message);
	}
}
