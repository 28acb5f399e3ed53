/*
 * Drives playback on the example page through host calls and synthetic mouse events, and reads
 * which frame shows from the colour AppletPage samples in a painted shot. Each test first stops or
 * steps playback with handle_pressPause or a click so that the frame read before an action is
 * known. It then checks the frames that follow against that starting frame. The example has four
 * frames, so every expected frame is computed modulo 4 by wrap. The speed test reads the speed
 * from the status bar text instead of from frames.
 */
import static java.awt.event.InputEvent.BUTTON1_MASK;
import static java.awt.event.InputEvent.BUTTON3_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 6 on the example page: stepping, direction, pause and speed. */
public class ControlsTest extends PageTest {

    @Before
    public void open() throws Exception {
        page = AppletPage.example().open().ready();
    }

    /**
     * Returns -1 when the sample point matches none of the four example colours, for instance
     * while a transition is drawn.
     */
    private int shown() {
        return page.frame(page.shot());
    }

    /** The frame shown does not change for the given time. */
    private void stays(int frame, long millis) throws Exception {
        // Polls every 20 ms and fails on the first shot that differs, so it proves playback stayed
        // stopped for the whole span rather than only at its end.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            assertEquals(frame, shown());
            Thread.sleep(20);
        }
    }

    private static int wrap(int frame) {
        // Adding 4 before the modulo keeps a step back from frame 0 in range: (0 - 1 + 4) % 4 = 3.
        // It only handles offsets down to -4, which is as far as the tests go.
        return (frame + 4) % 4;
    }

    /** The next frames of playback, leaving out the one shown when it began. */
    private List<Integer> nextFrames(int from) {
        // framesShown counts only changes of frame, so its first entry may be the frame already
        // showing when playback resumed. That entry is dropped, and subList keeps the two frames
        // after it either way.
        List<Integer> seen = page.framesShown(3);
        if (seen.get(0) == from)
            seen.remove(0);
        return seen.subList(0, 2);
    }

    private boolean sameImage(BufferedImage a, BufferedImage b) {
        // Rows from imageHeight() down are the 20-pixel status strip, whose text changes with the
        // mouse, so only the frame area is compared.
        for (int y = 0; y < page.imageHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return false;
            }
        }
        return true;
    }

    @Test
    public void clicksAndDragsStepFramesAndPause() throws Exception {
        // After this right click, each later click must move exactly one frame, which needs
        // playback to stay stopped.
        page.click(40, 200, BUTTON3_MASK);
        int frame = shown();
        assertTrue(frame >= 0);
        page.click(40, 200, BUTTON1_MASK);
        assertEquals(wrap(frame - 1), shown());
        page.click(40, 200, BUTTON1_MASK);
        assertEquals(wrap(frame - 2), shown());
        page.click(40, 200, BUTTON3_MASK);
        assertEquals(wrap(frame - 1), shown());

        // The move sets where the drag starts. Dragging 10 pixels left steps back one frame and
        // returning steps forward one. The final 2-pixel drag is expected to leave the frame
        // unchanged.
        page.mouse(MouseEvent.MOUSE_MOVED, 100, 200, 0);
        page.mouse(MouseEvent.MOUSE_DRAGGED, 90, 200, BUTTON1_MASK);
        assertEquals(wrap(frame - 2), shown());
        page.mouse(MouseEvent.MOUSE_DRAGGED, 100, 200, BUTTON1_MASK);
        assertEquals(wrap(frame - 1), shown());
        page.mouse(MouseEvent.MOUSE_DRAGGED, 102, 200, BUTTON1_MASK);
        assertEquals(wrap(frame - 1), shown());
        stays(wrap(frame - 1), 1500);
    }

    @Test
    public void rotateAndPlayButtonReverseTheDirection() throws Exception {
        page.call("handle_pressPause");
        int frame = shown();
        // After pausing, rotate resumes playback backwards, for example from frame 0 the next
        // frames are 3 and 2.
        page.call("handle_pressRotate");
        List<Integer> back = nextFrames(frame);
        assertEquals(List.of(wrap(frame - 1), wrap(frame - 2)), back);

        frame = back.get(1);
        // (250, 250) is the button StatusBarTest names "Play". Playback may pass one more frame
        // before the click takes effect, so the first forward frame is allowed to be frame + 1 or
        // frame + 2.
        page.click(250, 250, BUTTON1_MASK);
        List<Integer> forth = nextFrames(frame);
        assertEquals(wrap(forth.get(0) + 1), (int) forth.get(1));
        assertTrue(forth.get(0) == wrap(frame + 1) || forth.get(0) == wrap(frame + 2));
    }

    @Test
    public void pauseStopsPlaybackAndLeavesZoom() throws Exception {
        page.call("handle_pressPause");
        int frame = shown();
        stays(frame, 1500);
        BufferedImage paused = page.shot();

        page.call("handle_pressZoom");
        // After zoom, a click on the image changes the picture. A click on the "1:1 / Stop" button
        // at (270, 250) must bring back exactly the paused picture.
        page.click(150, 100, BUTTON1_MASK);
        assertFalse(sameImage(paused, page.shot()));
        page.click(270, 250, BUTTON1_MASK);
        assertTrue(sameImage(paused, page.shot()));
    }

    @Test
    public void speedFromPauseResumesInTheSameDirection() throws Exception {
        page.call("handle_pressPause");
        int frame = shown();
        // From pause, a speed change resumes playback in the current direction: forwards here,
        // backwards after rotate.
        page.call("handle_pressSpeedUp");
        assertEquals(List.of(wrap(frame + 1), wrap(frame + 2)), nextFrames(frame));

        page.call("handle_pressRotate");
        page.call("handle_pressPause");
        frame = shown();
        page.call("handle_pressSpeedDown");
        assertEquals(List.of(wrap(frame - 1), wrap(frame - 2)), nextFrames(frame));
    }

    @Test
    public void speedButtonAndCallsStepTheSpeedWithinItsBounds() throws Exception {
        // One step up shows 15, so the speed starts at 14. (290, 242) and (290, 257) are the upper
        // and lower halves of the speed button. Eight steps up from 14 would reach 22 but stop at
        // 21 (Max), and 21 steps down would reach 0 but stop at 1 (Min).
        page.call("handle_pressSpeedUp");
        assertTrue(page.barShows(page.shot(), "15 Speed"));
        page.click(290, 242, BUTTON1_MASK);
        assertTrue(page.barShows(page.shot(), "16 Speed"));
        page.click(290, 257, BUTTON1_MASK);
        assertTrue(page.barShows(page.shot(), "15 Speed"));
        page.call("handle_pressSpeedDown");
        assertTrue(page.barShows(page.shot(), "14 Speed"));

        for (int i = 0; i < 8; i++)
            page.call("handle_pressSpeedUp");
        assertTrue(page.barShows(page.shot(), "21 Speed (Max)"));
        for (int i = 0; i < 21; i++)
            page.call("handle_pressSpeedDown");
        assertTrue(page.barShows(page.shot(), "1 Speed (Min)"));
    }
}
