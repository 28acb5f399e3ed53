/*
 * Paints a ProgressPainter into an image and checks the clamped progress it stores in value along
 * with the pixels drawn. Its bar rectangle starts at x = 10 and is 200 wide, so a progress p fills
 * up to about x = 10 + 2p.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ProgressPainterTest {

    private static final Color BAR = new Color(0, 0, 200);
    private static final Color BACK = new Color(200, 0, 0);

    private ProgressPainter painter() {
        // The bar is blue on a red background inside the rectangle 10, 10, 200 by 20.
        return new ProgressPainter(new Rectangle(10, 10, 200, 20), "", Color.white, BAR, BACK, Color.black);
    }

    private int paint(ProgressPainter painter, BufferedImage image, int progress) {
        Graphics g = image.getGraphics();
        painter.paintProgress(g, progress);
        g.dispose();
        return painter.value;
    }

    @Test
    public void paintsTheBarWithTheScaledWidth() {
        BufferedImage image = new BufferedImage(230, 40, BufferedImage.TYPE_INT_RGB);
        assertEquals(50, paint(painter(), image, 50));
        // 50% of 200 pixels: the bar ends before x = 110, the background starts there
        assertEquals(BAR.getRGB(), image.getRGB(105, 20));
        assertEquals(BACK.getRGB(), image.getRGB(112, 20));
    }

    @Test
    public void progressIsClampedToMinAndMax() {
        BufferedImage image = new BufferedImage(230, 40, BufferedImage.TYPE_INT_RGB);
        ProgressPainter painter = painter();
        // 250 is clamped to 100, so the bar reaches x = 205. Then -5 becomes 0, and x = 15 shows
        // only the background.
        assertEquals(100, paint(painter, image, 250));
        assertEquals(BAR.getRGB(), image.getRGB(205, 20));
        assertEquals(0, paint(painter, image, -5));
        assertEquals(BACK.getRGB(), image.getRGB(15, 20));

        // With no Graphics the value is expected to end at 0, not at the 40 asked for.
        painter.paintProgress(null, 40);
        assertEquals(0, painter.value);
    }
}
