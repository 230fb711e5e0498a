/*
 * Writes one INI file that exercises the reader's parsing rules, then checks each lookup:
 * comments, lines without '=', values containing '=', repeated keys, boolean spellings, empty and
 * malformed values, and missing keys.
 */
package org.torsaza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InputIniFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsSettingsByItsRules() throws Exception
    {
        File file = tmp.newFile("test.ini");
        Files.write(file.toPath(), String.join("\n",
            "# port = 9", "no equals sign", "a = b=c # tail", "port = 1", "port = 2",
            "yes = TRUE", "no = Off", "other = yes", "empty =", "bad = 12x").getBytes());
        InputIniFile ini = new InputIniFile(file.getPath());

        // Only the first '=' splits key from value, and the trailing "# tail" and the spaces
        // around it are expected to be dropped.
        assertEquals("b=c", ini.getString("a", null));
        assertNull(ini.getString("no equals sign", null));
        // The later of the two "port" lines wins, and the commented "# port = 9" does not count.
        assertEquals(2, ini.getInt("port", 0));
        assertTrue(ini.getBoolean("yes", false));
        assertFalse(ini.getBoolean("no", true));
        // "yes" is not a recognised boolean here, so each call returns its own default, as the
        // next line shows with the opposite default.
        assertTrue(ini.getBoolean("other", true));
        assertFalse(ini.getBoolean("other", false));
        // An empty value gives the default for booleans, while getString returns the empty string
        // itself.
        assertTrue(ini.getBoolean("empty", true));
        assertEquals(7, ini.getInt("bad", 7));
        assertEquals("", ini.getString("empty", "x"));
        assertEquals("x", ini.getString("missing", "x"));
    }
}
