package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A native extension's descriptor: an XML file naming the extension's id and, per platform,
 * how it is deployed and its native library.
 */
public class ExtensionDescriptor
{
	/** One platform element: its name, its native library and where it may be deployed. */
	public static class Platform
	{
		public String name;
		public String nativeLibrary;
		public boolean applicationDeployment;
		public boolean deviceDeployment;
	}

	private final Element m_root;
	private final Map<String, Platform> m_platforms = new LinkedHashMap<String, Platform>();

	public ExtensionDescriptor(File file, boolean validate) throws InvalidInputException
	{
		this(Utils.parseXML(file), validate, file.getPath());
	}

	ExtensionDescriptor(Element root, boolean validate, String name) throws DescriptorValidationException
	{
		m_root = root;
		for (Element platforms : Utils.children(root, "platforms"))
		{
			for (Element e : Utils.children(platforms, "platform"))
			{
				Platform platform = new Platform();
				platform.name = e.getAttribute("name");
				Element deployment = first(e, "applicationDeployment");
				platform.applicationDeployment = deployment != null;
				platform.deviceDeployment = first(e, "deviceDeployment") != null;
				platform.nativeLibrary = Utils.childText(deployment, "nativeLibrary");
				m_platforms.put(platform.name, platform);
			}
		}
		if (validate && (id() == null || id().isEmpty() || m_platforms.containsKey("")))
		{
			throw new DescriptorValidationException(name + ": an extension needs an id and a name for each platform");
		}
	}

	private static Element first(Element parent, String name)
	{
		java.util.List<Element> found = Utils.children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	public String id()
	{
		return Utils.childText(m_root, "id");
	}

	public String getNamespaceURI()
	{
		return m_root.getNamespaceURI();
	}

	/** The API version that the descriptor's namespace names. */
	public int getAPIVersionForExtensionNS()
	{
		return Utils.namespaceVersion(getNamespaceURI());
	}

	/** The highest SWF version the extension's libraries may have: the version its namespace names. */
	public int maxSWFVersion()
	{
		return getAPIVersionForExtensionNS();
	}

	/** The platforms that deploy the extension with an application, by name. */
	public Map<String, Platform> applicationDeployedPlatforms()
	{
		Map<String, Platform> deployed = new LinkedHashMap<String, Platform>();
		for (Platform p : m_platforms.values())
		{
			if (p.applicationDeployment)
			{
				deployed.put(p.name, p);
			}
		}
		return deployed;
	}

	/** The platform of that name, or null. */
	public Platform platform(String name)
	{
		return m_platforms.get(name);
	}
}
