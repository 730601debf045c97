package fr.norvodor.sdk.barcode;

import static fr.norvodor.sdk.testing.PseudoTerminal.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import fr.norvodor.sdk.barcode.opticon.mdi3100.Reader;
import fr.norvodor.sdk.barcode.opticon.mdi3100.Symbologies;
import fr.norvodor.sdk.barcode.opticon.mdi3100.Symbology;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MDI3100 symbology table, the commands made from text and the lines of its settings output.
 */
@RunWith(RobolectricTestRunner.class)
public class SymbologiesTest extends EngineTestBase {

    @Test
    public void symbologyTableAndCommands() {
        Symbologies symbologies = new Symbologies();
        assertEquals(46, symbologies.nbSymbology());
        Symbology code39 = symbologies.SymbologyArray.get(10);
        assertEquals("CODE_39", code39.getName());
        assertEquals("B2", code39.EnableCommand());
        assertEquals("DB1", code39.minCommand());

        String[][] cases = {{"A", "0A"}, {"7", "Q7"}, {"b", "$B"}, {" ", "5A"}, {"/", "5P"}, {":", "6A"},
                {"@", "6G"}, {"[", "7A"}, {"`", "7F"}, {"{", "9T"}, {"~", "9W"}, {"\u0000", "9G"},
                {"\u0001", "1A"}, {"\u001A", "1Z"}, {"\u001B", "9A"}, {"\u001F", "9E"}, {"\u007F", "9F"}};
        for (String[] c : cases) {
            assertEquals(c[1], Symbologies.ASCIIToCommand(c[0].charAt(0)));
        }
        assertEquals("", Symbologies.ASCIIToCommand('\u00E9'));
        assertEquals("$A0A5AQ1", new String(Symbologies.getSuffixPrefixParameterCommand("aA 1")));
        assertEquals("Q0Q4", new String(Symbologies.getValueParameterCommand("04")));
    }

    @Test
    public void settingsLines() {
        String[] sym = Symbologies.parseSymbologyLine("Code 39  1  41 FF FF FF 0D FF FF FF 01 30");
        assertArrayEquals(new String[]{"Code 39", "1", "41FFFFFF", "0DFFFFFF", "01", "30"}, sym);
        assertNull(Symbologies.parseSymbologyLine("Code 39 enabled"));

        String[] common = Symbologies.parseCommonSymbologyLine("Prefix   41 42 FF");
        assertArrayEquals(new String[]{"Prefix", "41 42 FF"}, common);
        assertNull(Symbologies.parseCommonSymbologyLine("*** end ***"));
        assertEquals(" A B FF", Symbologies.commonFixLineToAscii("41 42 FF"));
    }

    @Test
    public void commandFraming() throws Exception {
        Reader reader = new Reader(RuntimeEnvironment.getApplication(), handler);
        assertEquals("1B 5A 0D", hex(reader.getCommandBytes("Z".getBytes(), null)));
        assertEquals("1B 4B 36 0D", hex(reader.getCommandBytes("K6".getBytes(), new byte[0])));
        assertEquals("1B 5B 44 42 31 51 31 0D", hex(reader.getCommandBytes("DB1".getBytes(), "Q1".getBytes())));
        assertEquals("1B 5D 42 4C 43 44 0D", hex(reader.getCommandBytes("BLCD".getBytes(), null)));
        try {
            reader.getCommandBytes("ABCDE".getBytes(), null);
            fail("5-byte commands are not supported");
        } catch (Exception e) {
            assertEquals("Not supported", e.getMessage());
        }
        reader.destroy();
    }
}
