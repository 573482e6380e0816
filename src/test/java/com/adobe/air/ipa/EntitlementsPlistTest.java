/*
 * Checks that EntitlementsPlist's constructor throws IOException for files that are not a plist
 * whose root is a dictionary.
 */
package com.adobe.air.ipa;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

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
        // The inputs are plain key = value text, a dict without a plist root, a plist whose root
        // is an array, and a dict holding a value with no key; each overwrites the same file, and
        // the text serves as the failure message.
        for (String text : new String[] { "get-task-allow = true\n", "<dict><key>a</key><true/></dict>",
                "<plist><array><string>a</string></array></plist>", "<plist><dict><true/></dict></plist>" })
        {
            File f = file("bad.plist", text);
            assertThrows(IOException.class, () -> new EntitlementsPlist(f), text);
        }
    }
}
