package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A platform's own extension descriptor: an XML file packaged beside a platform's native files.
 */
public class PlatformExtensionDescriptor
{
	protected final Element m_root;

	public PlatformExtensionDescriptor(File file) throws DescriptorValidationException
	{
		m_root = Utils.parseXML(file);
	}

	public String getNamespaceURI()
	{
		return m_root.getNamespaceURI();
	}

	/** The files the platform's native code depends on, paths inside the platform's folder ("dependencies/dependency"). */
	public List<String> dependencies()
	{
		return texts("dependencies", "dependency");
	}

	protected List<String> texts(String list, String item)
	{
		List<String> texts = new ArrayList<String>();
		for (Element parent : Utils.children(m_root, list))
		{
			for (Element e : Utils.children(parent, item))
			{
				texts.add(e.getTextContent().trim());
			}
		}
		return texts;
	}
}
