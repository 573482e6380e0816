package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * An application's descriptor: an XML file ("application" root) naming the application's id, its root
 * content ("initialWindow/content") and the native extensions it requires ("extensions/extensionID").
 */
public class ApplicationDescriptor
{
	/** What a target requires of a descriptor: the elements that must be present and not empty. */
	public static class ValidationParams
	{
		final List<String> requiredElements;

		public ValidationParams(String... requiredElements)
		{
			this.requiredElements = Arrays.asList(requiredElements);
		}
	}

	private final byte[] m_bytes;
	private final String m_name;
	private final Element m_root;

	/**
	 * @param plistBased whether the target reads settings as a property list; this reader reads the XML alike
	 */
	public ApplicationDescriptor(File file, boolean validate, boolean plistBased) throws DescriptorValidationException
	{
		this(read(file), file.getPath(), validate);
	}

	ApplicationDescriptor(byte[] bytes, String name, boolean validate) throws DescriptorValidationException
	{
		m_bytes = bytes;
		m_name = name;
		m_root = Utils.parseXML(new ByteArrayInputStream(bytes), name);
		if (validate && !"application".equals(m_root.getLocalName()))
		{
			throw new DescriptorValidationException(name + ": the root element is not application");
		}
	}

	private static byte[] read(File file) throws DescriptorValidationException
	{
		try
		{
			return Files.readAllBytes(file.toPath());
		} catch (IOException e)
		{
			throw new DescriptorValidationException(file.getPath() + ": " + e);
		}
	}

	byte[] bytes()
	{
		return m_bytes;
	}

	/** Checks that the elements the target requires are there and that the root content is in the package. */
	public void validate(ValidationParams params, Map<String, File> sources) throws DescriptorValidationException
	{
		for (String name : params.requiredElements)
		{
			String text = Utils.childText(m_root, name);
			if (text == null || text.isEmpty())
			{
				throw new DescriptorValidationException(m_name + ": " + name + " is missing");
			}
		}
		String content = rootContent();
		if (content != null && !sources.containsKey(content))
		{
			throw new DescriptorValidationException(m_name + ": the root content " + content + " is not in the package");
		}
	}

	private String rootContent()
	{
		List<Element> window = Utils.children(m_root, "initialWindow");
		return window.isEmpty() ? null : Utils.childText(window.get(0), "content");
	}

	public String id()
	{
		return Utils.childText(m_root, "id");
	}

	public String getNamespaceURI()
	{
		return m_root.getNamespaceURI();
	}

	public Set<String> getRequiredExtensions()
	{
		Set<String> ids = new LinkedHashSet<String>();
		for (Element extensions : Utils.children(m_root, "extensions"))
		{
			for (Element id : Utils.children(extensions, "extensionID"))
			{
				ids.add(id.getTextContent().trim());
			}
		}
		return ids;
	}

	/** The SWF version of the root content, read from the packaged file's header. */
	public int getApplicationRootSWFVersion(Map<String, File> sources) throws IOException
	{
		File content = sources.get(rootContent());
		if (content == null)
		{
			throw new DescriptorValidationException(m_name + ": the root content is not in the package");
		}
		return Utils.getSWFVersion(content);
	}

	/** The API version that a descriptor namespace names. */
	public static int GetAPIVersionForNSURI(String namespaceURI)
	{
		return Utils.namespaceVersion(namespaceURI);
	}
}
