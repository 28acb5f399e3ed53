/*
 * Runs the written two-frame page once for each transition code and checks a shot taken while
 * frame 0 gives way to frame 1. Each row pairs the code with a predicate on pixel colours that
 * only a midway shot can meet. For the plain code there is no predicate, and every shot must show
 * one frame whole. The test then waits until frame 1 shows in full.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Job 2: each effect of each_effect, seen in a shot taken while frame 0 gives way to frame 1.
 * Each frame has a left and a right half of its own colour, so a shot tells where each part of
 * each frame stands.
 */
@RunWith(Parameterized.class)
public class TransitionTest extends PageTest {

    /**
     * W is the frame width. MID is the row that most checks sample, halfway down the 120-pixel
     * frames.
     */
    private static final int W = 240, MID = 60;

    /** True when pixel x, y shows the left (or right) half's colour of frame n. */
    private static boolean at(BufferedImage shot, int x, int y, int n, boolean left) {
        return AppletPage.near(shot.getRGB(x, y), left ? AppletPage.LEFT[n] : AppletPage.RIGHT[n]);
    }

    private static boolean whole(BufferedImage shot, int n) {
        // Samples both halves near the corners and on each side of the middle column at x = 120,
        // so a part-drawn frame fails.
        return at(shot, 4, 4, n, true) && at(shot, 110, MID, n, true) && at(shot, 130, MID, n, false) && at(shot, W - 5, 115, n, false);
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> effects() {
        // Each name starts with the four-digit effect code the test passes to the page. Each
        // predicate is true only while parts of both frames show.
        return Arrays.asList(new Object[][] {
            {"3000 plain", null},
            {"3010 centre reveal", (Predicate<BufferedImage>) s -> at(s, 110, 2, 1, true) && at(s, 130, MID, 1, false) && at(s, 4, MID, 0, true) && at(s, W - 5, MID, 0, false)},
            {"3020 blinds", (Predicate<BufferedImage>) s -> at(s, 60, 1, 1, true) && at(s, 60, 13, 0, true) && at(s, 60, 16, 1, true)},
            {"3030 wipe from the left", (Predicate<BufferedImage>) s -> at(s, 4, MID, 1, true) && at(s, W - 5, MID, 0, false)},
            {"3040 wipe from the right", (Predicate<BufferedImage>) s -> at(s, W - 5, MID, 1, false) && at(s, 4, MID, 0, true)},
            {"3050 slide in from the left", (Predicate<BufferedImage>) s -> at(s, 4, MID, 1, false) && at(s, W - 5, MID, 0, false)},
            {"3060 slide in from the right", (Predicate<BufferedImage>) s -> at(s, W - 5, MID, 1, true) && at(s, 4, MID, 0, true)},
            {"3070 grow from the centre", (Predicate<BufferedImage>) s -> at(s, 110, MID, 1, true) && at(s, 110, 2, 0, true) && at(s, 4, MID, 0, true)},
            {"3080 shrink to the centre", (Predicate<BufferedImage>) s -> at(s, 4, MID, 1, true) && at(s, 110, MID, 0, true)},
            {"3090 fade", (Predicate<BufferedImage>) s -> {
                Color c = new Color(s.getRGB(4, MID));
                // LEFT[0] is (200, 40, 40) and LEFT[1] is (40, 200, 40), so a blend near halfway
                // is about (120, 120, 40), with both red and green between 70 and 170.
                return c.getRed() > 70 && c.getRed() < 170 && c.getGreen() > 70 && c.getGreen() < 170;
            }},
        });
    }

    private final String effect;
    private final Predicate<BufferedImage> midway;

    public TransitionTest(String effect, Predicate<BufferedImage> midway) {
        this.effect = effect;
        this.midway = midway;
    }

    @Test
    public void showsTheEffectMidway() throws Exception {
        // The same code is given as the effect for both frames, with 500 as the middle field.
        String code = effect.substring(0, 4);
        page = AppletPage.written(folder.getRoot(), 1, W, 120)
                .param("each_effect0", "x;500;" + code).param("each_effect1", "x;500;" + code).open().ready();
        if (midway == null) {
            // A cut with no effect must never show a mixed shot. The loop fails on one and ends
            // when frame 1 shows whole.
            AppletPage.waitFor("frame 1", () -> {
                BufferedImage shot = page.shot();
                assertTrue("a mixed frame", whole(shot, 0) || whole(shot, 1));
                return whole(shot, 1);
            });
        } else {
            // First waits for a midway shot, then for the effect to finish on frame 1.
            AppletPage.waitFor(effect, () -> midway.test(page.shot()));
            AppletPage.waitFor("frame 1 in full", () -> whole(page.shot(), 1));
        }
    }
}
