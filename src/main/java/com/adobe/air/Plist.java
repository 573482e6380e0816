/*
 * Holds an XML property list as a tree of PlistNode values so it can be read, changed and written
 * back. The constructor parses the file with DOM and checks for a plist root with exactly one
 * child. readNode then turns each element into a node recursively. getXMLString walks the same
 * tree, each node writing its own element one tab deeper per level. Values other than booleans,
 * arrays and dicts keep their element text unparsed, so they are written back unchanged.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A property list read from an XML plist file and written back as XML.
 */
public class Plist
{
    /**
     * Written ahead of the root node by getXMLString; "</plist>" is appended after it.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n";

    private final PlistNode m_root;

    /** Reads an XML plist file; IOException when it is not one. */
    public Plist(File file) throws IOException
    {
        Element plist;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The plist DOCTYPE names a DTD on the web: it is not fetched
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            plist = factory.newDocumentBuilder().parse(file).getDocumentElement();
        }
        catch (ParserConfigurationException | SAXException e)
        {
            // Parse errors, and a parser that rejects the feature above, both surface as the
            // IOException the constructor declares.
            throw new IOException(file + " is not a plist file: " + e.getMessage(), e);
        }
        List<Element> children = childElements(plist);
        // Tag names are compared as written, since the factory is not made namespace-aware; a
        // plist holding no value or two values is refused.
        if (!plist.getTagName().equals("plist") || children.size() != 1)
        {
            throw new IOException(file + " is not a plist file");
        }
        m_root = readNode(children.get(0));
    }

    protected PlistNode getRoot()
    {
        return m_root;
    }

    /** The plist as an XML plist document. */
    public String getXMLString()
    {
        StringBuilder out = new StringBuilder(HEADER);
        m_root.write(out, "");
        return out.append("</plist>\n").toString();
    }

    /**
     * Skips text, comments and whitespace between tags, which the parser keeps as nodes.
     */
    private static List<Element> childElements(Element parent)
    {
        List<Element> elements = new ArrayList<Element>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    private static PlistNode readNode(Element element) throws IOException
    {
        String tag = element.getTagName();
        switch (tag)
        {
            case "string":
                // Text is kept untrimmed, so spaces inside a string survive a round trip.
                return new StringNode(element.getTextContent());
            case "true":
            case "false":
                return new BooleanNode(tag.equals("true"));
            case "integer":
            case "real":
            case "date":
            case "data":
                return new ValueNode(tag, element.getTextContent());
            case "array":
                ArrayNode array = new ArrayNode();
                for (Element child : childElements(element))
                {
                    array.m_items.add(readNode(child));
                }
                return array;
            case "dict":
                DictionaryNode dict = new DictionaryNode();
                List<Element> children = childElements(element);
                // Children are read in pairs, a key then its value. For
                // <key>a</key><string>x</string><key>b</key>, the third child has no value: i + 1
                // equals 3 and the dict is refused. A repeated key keeps its first position but
                // takes the later value.
                for (int i = 0; i < children.size(); i += 2)
                {
                    if (!children.get(i).getTagName().equals("key") || i + 1 == children.size())
                    {
                        throw new IOException("plist dict entry without a key and a value");
                    }
                    dict.m_entries.put(children.get(i).getTextContent(), readNode(children.get(i + 1)));
                }
                return dict;
            default:
                throw new IOException("unknown plist element <" + tag + ">");
        }
    }

    private static void writeElement(StringBuilder out, String indent, String tag, String text)
    {
        out.append(indent).append('<').append(tag).append('>');
        // Ampersands are escaped first so the entities added next are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c".
        out.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        out.append("</").append(tag).append(">\n");
    }

    /** A value of the plist. */
    public abstract static class PlistNode
    {
        /**
         * The Java form of the value: a Boolean, the element text as a String, or the node's own
         * List or Map.
         */
        public abstract Object getValue();

        /**
         * Appends the value's element, each line starting with indent; containers pass indent plus
         * a tab to their children.
         */
        abstract void write(StringBuilder out, String indent);
    }

    /**
     * A ValueNode whose tag is always "string".
     */
    public static class StringNode extends ValueNode
    {
        StringNode(String value)
        {
            super("string", value);
        }
    }

    public static class BooleanNode extends PlistNode
    {
        private final boolean m_value;

        BooleanNode(boolean value)
        {
            m_value = value;
        }

        @Override
        public Object getValue()
        {
            return m_value;
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append(m_value ? "<true/>\n" : "<false/>\n");
        }
    }

    /** A string, integer, real, date or data value, kept as its element's text. */
    public static class ValueNode extends PlistNode
    {
        private final String m_tag;
        private final String m_text;

        ValueNode(String tag, String text)
        {
            m_tag = tag;
            m_text = text;
        }

        @Override
        public Object getValue()
        {
            return m_text;
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            writeElement(out, indent, m_tag, m_text);
        }
    }

    public static class ArrayNode extends PlistNode
    {
        private final List<PlistNode> m_items = new ArrayList<PlistNode>();

        @Override
        public Object getValue()
        {
            // The node's own list is returned, so changes to it appear in later getXMLString
            // output.
            return m_items;
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<array>\n");
            for (PlistNode item : m_items)
            {
                item.write(out, indent + "\t");
            }
            out.append(indent).append("</array>\n");
        }
    }

    public static class DictionaryNode extends PlistNode
    {
        private final Map<String, PlistNode> m_entries = new LinkedHashMap<String, PlistNode>();

        @Override
        public Object getValue()
        {
            return m_entries;
        }

        /** The value under key, or null. */
        public PlistNode getNode(String key)
        {
            return m_entries.get(key);
        }

        /**
         * Replaces any value under the key while keeping its place in the written order.
         */
        public void putBoolean(String key, boolean value)
        {
            m_entries.put(key, new BooleanNode(value));
        }

        /**
         * Keys in the order they were read or first put, which is also the order write uses.
         */
        public Set<String> keySet()
        {
            return m_entries.keySet();
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<dict>\n");
            for (Map.Entry<String, PlistNode> entry : m_entries.entrySet())
            {
                // Each entry is written as a key element, then its value at the same indent.
                writeElement(out, indent + "\t", "key", entry.getKey());
                entry.getValue().write(out, indent + "\t");
            }
            out.append(indent).append("</dict>\n");
        }
    }
}
