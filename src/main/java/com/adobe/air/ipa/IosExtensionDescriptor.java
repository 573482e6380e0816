package com.adobe.air.ipa;

import com.adobe.air.PlatformExtensionDescriptor;
import com.adobe.air.Utils;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;

/**
 * The platform descriptor of an extension's iOS implementation.
 */
public class IosExtensionDescriptor extends PlatformExtensionDescriptor
{
	public IosExtensionDescriptor(File file) throws DescriptorValidationException
	{
		super(file);
	}

	/** The SDK version the native code was built with ("sdkVersion"), or null. */
	public String sdkVersion()
	{
		return Utils.childText(m_root, "sdkVersion");
	}
}
