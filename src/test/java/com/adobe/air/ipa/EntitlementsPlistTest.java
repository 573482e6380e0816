package com.adobe.air.ipa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.air.Plist;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntitlementsPlistTest
{
    @TempDir
    Path dir;

    private File file(String name, String text) throws IOException
    {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void refusesFilesThatAreNotADictionaryPlist() throws IOException
    {
        for (String text : new String[] { "get-task-allow = true\n", "<dict><key>a</key><true/></dict>",
                "<plist><array><string>a</string></array></plist>", "<plist><dict><true/></dict></plist>" })
        {
            File f = file("bad.plist", text);
            assertThrows(IOException.class, () -> new EntitlementsPlist(f), text);
        }
    }

    @Test
    void writesBackTheLiveRootDictionary() throws IOException
    {
        EntitlementsPlist plist = new EntitlementsPlist(file("e.plist", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict><key>groups</key><array><string>A&amp;B</string></array>"
                + "<key>level</key><integer>3</integer></dict></plist>"));
        Plist.DictionaryNode root = plist.getRootDictionary();
        assertEquals("A&B", ((Plist.PlistNode) ((List<?>) root.getNode("groups").getValue()).get(0)).getValue());
        root.putBoolean("get-task-allow", true);
        String xml = plist.getXMLString();
        assertTrue(xml.endsWith("<dict>\n\t<key>groups</key>\n\t<array>\n\t\t<string>A&amp;B</string>\n\t</array>\n"
                + "\t<key>level</key>\n\t<integer>3</integer>\n\t<key>get-task-allow</key>\n\t<true/>\n</dict>\n</plist>\n"), xml);
        assertEquals(List.of("groups", "level", "get-task-allow"),
                List.copyOf(new EntitlementsPlist(file("again.plist", xml)).getRootDictionary().keySet()));
    }
}
