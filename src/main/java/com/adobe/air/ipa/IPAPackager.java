/*
 * Sets up the shared application packager for iOS: an "ipa" packager whose output goes through an
 * IPAOutputStream, which can sign executables and frameworks.
 */
package com.adobe.air.ipa;

import com.adobe.air.AIROutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;

/**
 * Packages an application for iOS through IPAOutputStream.
 */
public class IPAPackager extends ApplicationPackager
{
	public IPAPackager()
	{
		super(AIROutputStream.META_PATH, "ipa", ALLOW_APP_BUNDLED_EXTENSIONS, ALLOW_DEVICE_BUNDLED_EXTENSIONS);
		setStream(new IPAOutputStream());
	}

	@Override
	protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
	{
		// The descriptor argument is not read, so every descriptor gets the same three field
		// names.
		return new ApplicationDescriptor.ValidationParams("id", "filename", "versionNumber");
	}
}
