import static java.awt.event.InputEvent.BUTTON1_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.Test;

/** Job 8 on the example page: a point link, a rectangle link and a link with its own marker. */
public class LinkTest extends PageTest {

    private static final Color SHARED_MARKER = new Color(255, 212, 0), OWN_MARKER = new Color(0, 224, 224);

    @Before
    public void open() throws Exception {
        page = AppletPage.example().open().ready();
    }

    private boolean marker(int x, int y, Color color) {
        return AppletPage.near(page.shot().getRGB(x, y), color);
    }

    /**
     * Checks both the bar text and the cursor type, so a link must switch the cursor to a hand
     * while the control area keeps the default.
     */
    private void hover(int x, int y, String text, int cursor) {
        page.mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
        assertTrue(text, page.barShows(page.shot(), text));
        assertEquals(cursor, page.applet.getCursor().getType());
    }

    @Test
    public void markersShowOnTheirFramesAndHoverAndClickOpenTheLink() throws Exception {
        page.goTo(0);
        assertTrue(marker(100, 80, SHARED_MARKER));
        hover(100, 80, "Coffee corner", Cursor.HAND_CURSOR);
        hover(40, 200, "Press & Drag", Cursor.DEFAULT_CURSOR);

        page.goTo(1);
        assertFalse(marker(100, 80, SHARED_MARKER));
        assertEquals(1, page.frame(page.shot()));
        // On frame 1 the rectangle link shows only the frame's own colour, yet hover and click
        // still act on it. The click leaves the frame unchanged.
        assertTrue(AppletPage.near(page.shot().getRGB(240, 180), AppletPage.EXAMPLE[1]));
        hover(240, 180, "Shoe shop", Cursor.HAND_CURSOR);
        page.click(240, 180, BUTTON1_MASK);
        assertEquals("[http://www.example.com/shoes _self]", page.documents.toString());
        assertEquals(1, page.frame(page.shot()));

        page.goTo(2);
        assertTrue(marker(160, 120, OWN_MARKER));
        hover(160, 120, "Book store", Cursor.HAND_CURSOR);
    }

    @Test
    public void aMissingLinkParameterLeavesOnlyThatLinkOut() throws Exception {
        page.close();
        // Only Link2 of the two announced links is given. Its point 200;80 is hovered at (100,
        // 40), half its coordinates, the same halving the example shows before zoom.
        page = AppletPage.written(folder.getRoot(), 1, 200, 80).image("link.gif", 10, 10, SHARED_MARKER).param("LinkImg", "link.gif")
                .param("Links", "2").param("Link2", "200;80;_blank;http://www.example.com/two;0;Second").open().ready();
        page.goTo(0);
        hover(100, 40, "Second", Cursor.HAND_CURSOR);
    }

    @Test
    public void zoomPlacesMarkersAtTheirFullScale() throws Exception {
        page.goTo(0);
        page.call("handle_pressZoom");
        // After zoom and a click at the top-left corner, the marker is expected at twice its
        // unzoomed place, (200, 160), and no longer at (100, 80).
        page.click(1, 1, BUTTON1_MASK);
        AppletPage.waitFor("the marker at 2x", () -> marker(200, 160, SHARED_MARKER));
        assertFalse(marker(100, 80, SHARED_MARKER));
        page.click(200, 160, BUTTON1_MASK);
        assertEquals("[http://www.example.com/coffee _blank]", page.documents.toString());
    }
}
