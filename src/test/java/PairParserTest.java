/*
 * Checks how PairParser turns "key=value;…" text into its table, including the counts parse
 * returns, repeated keys and malformed pairs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PairParserTest {

    @Test
    public void splitsPairsOnTheSeparators() {
        // The empty pieces from ";;" are skipped, and "color=" keeps an empty value, which leaves
        // three entries.
        PairParser parser = new PairParser(";;text=Wait;width=200;color=");
        assertEquals("Wait", parser.getTable().get("text"));
        assertEquals("200", parser.getTable().get("width"));
        assertEquals("", parser.getTable().get("color"));
        assertEquals(3, parser.getTable().size());

        // parse takes its own pair and key separators and returns the number of pairs it read.
        assertEquals(2, parser.parse("a:1,b:2", ",", ":"));
        assertEquals("2", parser.getTable().get("b"));
    }

    @Test
    public void repeatedKeyOverwrites() {
        PairParser parser = new PairParser("width=1;width=2");
        assertEquals(1, parser.getTable().size());
        assertEquals("2", parser.getTable().get("width"));
    }

    @Test
    public void emptyOrSeparatorOnlyInputKeepsThePreviousTable() {
        PairParser parser = new PairParser("height=9");
        // Input with no pairs returns 0 and leaves the table from the constructor in place.
        assertEquals(0, parser.parse("", ";", "="));
        assertEquals(0, parser.parse(";;;", ";", "="));
        assertEquals("9", parser.getTable().get("height"));
    }

    @Test
    public void pairsWithoutKeyOrSeparatorAreSkipped() {
        // "=1" has no key and "posX" no separator, so only posY is kept.
        PairParser parser = new PairParser("=1;posX;posY=4");
        assertEquals(1, parser.getTable().size());
        assertEquals("4", parser.getTable().get("posY"));
        assertFalse(parser.getTable().containsKey("posX"));
    }
}
