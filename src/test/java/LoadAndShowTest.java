/*
 * Checks what loading shows, by holding frames 1 to 3 behind gates and releasing them one at a
 * time while polling shots. The status text, bar background and progress bar are read from the
 * shots after each release. Once every gate is open, ready() waits for playback at frame 0, and
 * the host's record of requested images is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/** Job 1: loading shows each arriving frame with its progress, then playback starts at frame 0. */
public class LoadAndShowTest extends PageTest {

    private AppletPage gatedPage() throws Exception {
        // Frame 0 and the bar images load at once, and frames 1 to 3 wait for release(), so each
        // loading step can be observed.
        return AppletPage.written(folder.getRoot(), 3, 240, 120).gate("frame1.jpg").gate("frame2.jpg").gate("frame3.jpg");
    }

    @Test
    public void arrivingFramesShowWithLoadingStatusThenPlaybackStartsAtFrameZero() throws Exception {
        page = gatedPage().param("background", "336699");
        Color banner = new Color(220, 130, 30);
        // The later check expects 3dmall.jpg to be requested, so with the gif removed the bar
        // image must come from the jpg.
        new File(folder.getRoot(), "3dmall.gif").delete();
        page.image("3dmall.jpg", 140, 20, banner);
        page.open();

        AppletPage.waitFor("frame 0 at 0%", () -> {
            BufferedImage shot = page.shot();
            return page.frame(shot) == 0 && page.barShows(shot, "Loading : 0%");
        });
        // The background parameter colours the status strip behind the loading text.
        assertTrue(AppletPage.near(page.bar(page.shot()), new Color(0x336699)));

        page.release("frame1.jpg");
        // With frames 0 to 3, the arrival of frame 1 shows 33%, one of the three later frames.
        AppletPage.waitFor("frame 1 at 33%", () -> {
            BufferedImage shot = page.shot();
            return page.frame(shot) == 1 && page.barShows(shot, "Loading : 33%");
        });

        page.release("frame2.jpg");
        page.release("frame3.jpg");
        page.ready();
        assertTrue(AppletPage.near(page.bar(page.shot()), banner));
        String base = folder.getRoot().toURI().toURL().toString();
        for (String name : new String[] {"button.gif", "3dmall.jpg", "vendor.gif", "frame0.jpg", "frame3.jpg"})
            assertTrue(name, page.images.contains(base + name));
    }

    @Test
    public void progressBarFollowsItsOptions() throws Exception {
        // Draws a 100 by 30 bar at x = 20 in blue on red. The option keys are read as written.
        page = gatedPage().param("progressbar", "ON")
                .param("progressbaroption", "width=100;height=30;posX=20;poxY=30;color=0000ff;bg_color=ff0000").open();
        Color bar = Color.blue, back = Color.red;

        BufferedImage first = page.shot();
        assertEquals(-1, page.frame(first));
        assertTrue(AppletPage.near(first.getRGB(25, 33), back));
        assertTrue(AppletPage.near(first.getRGB(110, 33), back));
        // (110, 62) lies below the bar's 30-pixel height, so it shows the applet background.
        assertTrue(AppletPage.near(first.getRGB(110, 62), page.applet.getBackground()));

        page.release("frame1.jpg");
        // After frame 1 the bar fills 33% of 100 pixels, from x = 20 to about x = 53. That makes x
        // = 50 blue and x = 56 still red.
        AppletPage.waitFor("33% of the bar", () -> AppletPage.near(page.shot().getRGB(25, 33), bar));
        BufferedImage shot = page.shot();
        assertTrue(AppletPage.near(shot.getRGB(50, 33), bar));
        assertTrue(AppletPage.near(shot.getRGB(56, 33), back));

        page.release("frame2.jpg");
        page.release("frame3.jpg");
        page.ready();
    }
}
