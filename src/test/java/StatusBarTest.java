/*
 * Checks the status strip by moving the mouse over controls and comparing the strip with text
 * drawn in a given colour. When the mouse leaves, the strip is checked for both bar image colours
 * in turn.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** Job 10: hover texts, the alternating bar images and the text colour. */
public class StatusBarTest extends PageTest {

    private void hover(int x, int y, String text, Color color) {
        page.mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
        assertTrue(text, page.barShows(page.shot(), text, color));
    }

    @Test
    public void hoverNamesWhatIsUnderTheMouseElseTheBarImagesAlternate() throws Exception {
        page = AppletPage.example().open().ready();
        hover(230, 250, "Zoom / Unzoom", Color.white);
        hover(250, 250, "Play", Color.white);
        hover(270, 250, "1:1 / Stop", Color.white);
        hover(290, 245, "Speed Up", Color.white);
        hover(290, 255, "Speed Down", Color.white);
        hover(310, 250, "Sound On/Off", Color.white);
        hover(40, 200, "Press & Drag", Color.white);

        // With no hover text the strip shows the 3dmall and vendor images one after another, told
        // by their colours at the strip's start.
        page.mouse(MouseEvent.MOUSE_EXITED, 400, 200, 0);
        AppletPage.waitFor("the 3dmall bar", () -> AppletPage.near(page.bar(page.shot()), new Color(0x2a6f8f)));
        AppletPage.waitFor("the vendor bar", () -> AppletPage.near(page.bar(page.shot()), new Color(0x7a2a5a)));
    }

    @Test
    public void textIsBlackOnALightVendorImage() throws Exception {
        // With a light vendor image the hover text is expected in black, not white.
        page = AppletPage.written(folder.getRoot(), 1, 240, 120).image("vendor.gif", 140, 20, new Color(230, 230, 200)).open().ready();
        hover(10, 10, "Press & Drag", Color.black);
    }
}
