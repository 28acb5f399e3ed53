import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SampleBufferTest {

    @Test
    public void countAdvancesOnlyWithAddIndex() {
        SampleBuffer buffer = new SampleBuffer();
        buffer.addMarker(2);
        buffer.addValue(160);
        assertEquals(0, buffer.getCount());
        buffer.addIndex(120);
        assertEquals(1, buffer.getCount());
        assertEquals(160, buffer.getValue(0));
        assertEquals(120, buffer.getIndex(0));
    }

    @Test
    public void markedOnlyAfterAddMarker() {
        SampleBuffer buffer = new SampleBuffer();
        assertFalse(buffer.isMarked());
        buffer.addMarker(4);
        assertTrue(buffer.isMarked());
    }
}
