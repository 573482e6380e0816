/*
 * Sets up the shared application packager for Android: an "apk" packager whose output is written
 * through an APKOutputStream.
 */
package com.adobe.air.apk;

import com.adobe.air.AIROutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;

/**
 * Packages an application for Android through APKOutputStream.
 */
public class APKPackager extends ApplicationPackager
{
	public APKPackager()
	{
		super(AIROutputStream.META_PATH, "apk", ALLOW_APP_BUNDLED_EXTENSIONS, ALLOW_DEVICE_BUNDLED_EXTENSIONS);
		setStream(new APKOutputStream());
	}

	@Override
	protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
	{
		// The descriptor argument is not read, so every descriptor gets the same three field
		// names.
		return new ApplicationDescriptor.ValidationParams("id", "filename", "versionNumber");
	}
}
