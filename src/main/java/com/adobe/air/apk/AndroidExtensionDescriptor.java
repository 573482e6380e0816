package com.adobe.air.apk;

import com.adobe.air.PlatformExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.util.List;

/**
 * The platform descriptor of an extension's Android implementation.
 */
public class AndroidExtensionDescriptor extends PlatformExtensionDescriptor
{
	public AndroidExtensionDescriptor(File file) throws DescriptorValidationException
	{
		super(file);
	}

	/** The resource folders packaged with the native code ("resourceFolders/resourceFolder"). */
	public List<String> resourceFolders()
	{
		return texts("resourceFolders", "resourceFolder");
	}
}
