package com.adobe.air;

/**
 * Packages an application into the zip package that AIROutputStream writes.
 */
public class AIRPackager extends ApplicationPackager
{
	public AIRPackager()
	{
		super(AIROutputStream.META_PATH, "air", ALLOW_APP_BUNDLED_EXTENSIONS, ALLOW_DEVICE_BUNDLED_EXTENSIONS);
		setStream(new AIROutputStream());
	}

	@Override
	protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor descriptor)
	{
		return new ApplicationDescriptor.ValidationParams("id", "filename", "versionNumber");
	}
}
