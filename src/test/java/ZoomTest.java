/*
 * Drives a W by H page through every zoom level, using tile images written to the test folder.
 * Screenshot pixels reveal which tile is shown and whether the XOR corner box is drawn. Each click
 * is expected to move to a finer grid, from 2by2 up to 16by16. The last level stretches a 16by16
 * tile instead of loading a 32by32 set, and zoom_step caps how deep zooming goes.
 */
import static java.awt.event.InputEvent.BUTTON1_MASK;
import static java.awt.event.InputEvent.BUTTON3_MASK;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 7: zoom levels, their tiles, the zoom button and calls, panning and the corner box. */
public class ZoomTest extends PageTest {

    private static final int W = 240, H = 120;
    private static final Color[] TILES_2 = {new Color(250, 120, 0), new Color(0, 160, 160), new Color(120, 0, 160), new Color(90, 90, 90)};
    private static final Color TILES_4 = new Color(0, 90, 0), TILES_8 = new Color(0, 0, 110), TILES_16 = new Color(230, 230, 230);
    private static final Color TILE_52 = new Color(250, 200, 0);

    private void tiles(String grid, int count, Color color) throws Exception {
        // Writes one colour image and copies it to every tile name of the grid, 0 up to count - 1,
        // so that grid shows a single colour wherever the view lands.
        File dir = folder.getRoot();
        page.image("tile.jpg", W, H, color);
        for (int i = 0; i < count; i++)
            Files.copy(new File(dir, "tile.jpg").toPath(), new File(dir, "frame0__" + grid + "__" + i + ".jpg").toPath());
    }

    private void shows(String what, int x, int y, Color color) {
        AppletPage.waitFor(what, () -> AppletPage.near(page.shot().getRGB(x, y), color));
    }

    /** True when the corner box, drawn in XOR, has its top left corner line at x - 5, y. */
    private boolean box(int x, int y, Color under) {
        // Because the box is drawn in XOR, its line differs from the colour beneath it, so any
        // pixel not near that colour counts as box.
        return !AppletPage.near(page.shot().getRGB(x, y), under);
    }

    private boolean box(Color under) {
        return box(5, 0, under);
    }

    @Test
    public void zoomsThroughEveryTileSetDownToThirtyTwo() throws Exception {
        // With zoom_step 5 the test expects five zoom clicks beyond 1x, reaching 32x, whereas the
        // second test shows step 1 stopping at 2x.
        page = AppletPage.written(folder.getRoot(), 0, W, H).param("zoom_step", "5");
        for (int i = 0; i < 4; i++)
            page.image("frame0__2by2__" + i + ".jpg", W, H, TILES_2[i]);
        tiles("4by4", 16, TILES_4);
        tiles("8by8", 64, TILES_8);
        tiles("16by16", 256, TILES_16);
        // Written after the 16by16 copies, this replaces tile 52 with its own colour; in 16
        // columns that is row 3 × 16 + column 4.
        page.image("frame0__16by16__52.jpg", W, H, TILE_52);
        page.open().ready();
        Color frame = AppletPage.LEFT[0];

        page.call("handle_pressZoom");
        assertTrue(box(frame));
        page.mouse(MouseEvent.MOUSE_MOVED, 120, 60, 0);
        // The box's top left corner should move to (60, 30), which is W/4 and H/4 from the mouse
        // at (120, 60), so its top line crosses (65, 30) while (65, 33) keeps the frame colour.
        AppletPage.waitFor("the box around the mouse", () -> !AppletPage.near(page.shot().getRGB(65, 30), frame));
        assertTrue(AppletPage.near(page.shot().getRGB(65, 33), frame));
        page.call("handle_pressZoom");
        shows("leaving zoom", 5, 0, frame);
        // This click lies below the view, at y = H + 10, and the box expected at the view's centre
        // shows that zoom is on again.
        page.click(W - 10, H + 10, BUTTON1_MASK);
        assertTrue(box(W / 2 + 5, H / 2, AppletPage.RIGHT[0]));

        page.click(W - 1, H - 1, BUTTON1_MASK);
        shows("tile 3 of 2x2", 5, 5, TILES_2[3]);
        shows("tile 3 of 2x2", W / 2, H / 2, TILES_2[3]);
        page.click(50, 50, BUTTON3_MASK);
        shows("zoom 1", 5, 5, frame);

        page.click(1, 1, BUTTON1_MASK);
        shows("tile 0 of 2x2", W - 5, 5, TILES_2[0]);
        page.mouse(MouseEvent.MOUSE_MOVED, 100, 60, 0);
        // Dragging 40 pixels left brings tile 1 in from the right at x = 200, while x = 100 still
        // shows tile 0.
        page.mouse(MouseEvent.MOUSE_DRAGGED, 60, 60, BUTTON1_MASK);
        shows("tile 1 panned in", 200, 60, TILES_2[1]);
        assertTrue(AppletPage.near(page.shot().getRGB(100, 60), TILES_2[0]));

        page.click(1, 1, BUTTON1_MASK);
        shows("4x4 tiles", W / 2, H / 2, TILES_4);
        // Clicks in the lower right move the view to source (56, 22) at 16x and (63, 25) at 32x,
        // inside the 16x16 tile 52 (column 4, row 3), which fills the whole view at 32x.
        page.click(W - 1, H - 1, BUTTON1_MASK);
        shows("8x8 tiles", W / 2, H / 2, TILES_8);
        page.click(W - 1, H - 1, BUTTON1_MASK);
        shows("16x16 tiles", W / 2, 2, TILES_16);
        shows("tile 52 at 16x", W / 2, H / 2, TILE_52);
        assertTrue(box(W / 2 + 5, H / 2, TILE_52));
        page.click(W - 1, H - 1, BUTTON1_MASK);
        shows("tile 52 stretched", 5, 5, TILE_52);
        shows("tile 52 stretched", W - 5, H - 5, TILE_52);
        // At 32x the status bar must differ from the stretched tile and keep doing so over ten
        // checks 50 ms apart.
        AppletPage.waitFor("the status bar on screen", () -> !AppletPage.near(page.bar(page.screen()), TILE_52));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            assertFalse(AppletPage.near(page.bar(page.screen()), TILE_52));
        }
        assertFalse(box(W / 2 + 5, H / 2, TILE_52));
        page.click(1, 1, BUTTON1_MASK);
        assertFalse(box(TILE_52));
        // A right click goes back to 16x, where the corner box shows again over the plain 16by16
        // colour.
        page.click(1, 1, BUTTON3_MASK);
        assertTrue(box(TILES_16));
        assertFalse(page.images.stream().anyMatch(url -> url.contains("32by32")));
    }

    @Test
    public void zoomStepOneStopsAtTwo() throws Exception {
        page = AppletPage.example().open().ready();
        page.call("handle_pressZoom");
        page.click(150, 100, BUTTON1_MASK);
        AppletPage.waitFor("2x2 tiles", () -> page.images.stream().anyMatch(url -> url.endsWith("__2by2__0.jpg")));
        page.click(150, 100, BUTTON1_MASK);
        page.shot();
        // The example page's zoom stops at 2x, so the second click must not request any 4by4 tile.
        assertFalse(page.images.stream().anyMatch(url -> url.contains("4by4")));
    }
}
