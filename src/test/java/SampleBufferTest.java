/*
 * Checks that a SampleBuffer counts a point only once its y is added, and is marked only after a
 * zoom is added.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SampleBufferTest {

    @Test
    public void countAdvancesOnlyWithAddY() {
        SampleBuffer buffer = new SampleBuffer();
        buffer.addZoom(2);
        buffer.addX(160);
        assertEquals(0, buffer.getCount());
        buffer.addY(120);
        assertEquals(1, buffer.getCount());
        assertEquals(160, buffer.getX(0));
        assertEquals(120, buffer.getY(0));
    }

    @Test
    public void markedOnlyAfterAddZoom() {
        SampleBuffer buffer = new SampleBuffer();
        assertFalse(buffer.isMarked());
        buffer.addZoom(4);
        assertTrue(buffer.isMarked());
    }
}
