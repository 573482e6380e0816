package com.adobe.air.ipa;

import com.adobe.air.Plist;

import java.io.File;
import java.io.IOException;

/**
 * The entitlements of an iOS binary: an XML plist file whose root is a dictionary.
 */
public class EntitlementsPlist extends Plist
{
    public EntitlementsPlist(File file) throws IOException
    {
        super(file);
        if (!(getRoot() instanceof Plist.DictionaryNode))
        {
            throw new IOException(file + ": the entitlements plist's root is not a dict");
        }
    }

    /** The root dictionary itself: changes to it show in getXMLString(). */
    public Plist.DictionaryNode getRootDictionary()
    {
        return (Plist.DictionaryNode) getRoot();
    }
}
