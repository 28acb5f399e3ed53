/*
 * Checks TrickPlay's playback arithmetic through its public calls: speed from the average frame
 * duration, bounded weights that move with each speed step, wrapping frame numbers, and reversing
 * around a pause. Each test builds its own player, so no state passes between tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrickPlayTest {

    @Test
    public void speedIsClampedToItsBounds() {
        // average weight 5000 would give 21 - 50; average 10 gives 21 - 0
        TrickPlay slow = new TrickPlay(0, 1, 0, "forward", new int[] {5000, 5000});
        assertEquals(1, slow.getSpeed());
        slow.stepBackward();
        assertEquals(1, slow.getSpeed());
        // the target speed is clamped too, so one step up lowers the weights by 100
        slow.stepForward();
        assertEquals(4900, slow.getWeight(0));

        TrickPlay fast = new TrickPlay(0, 1, 0, "forward", new int[] {10, 10});
        assertEquals(21, fast.getSpeed());
        fast.stepForward();
        assertEquals(21, fast.getSpeed());
    }

    @Test
    public void weightsFollowDurationsAndSpeedWithinBounds() {
        TrickPlay player = new TrickPlay(0, 3, 0, "forward", new int[] {1000, 1000, 1, 20000});
        // Weights are expected to start at the durations but stay inside 10 to 10010, so a
        // duration of 1 reads 10 and one of 20000 reads 10010.
        assertEquals(1000, player.getWeight(0));
        assertEquals(10, player.getWeight(2));
        assertEquals(10010, player.getWeight(3));

        // average (1000 + 1000 + 500 + 50) / 4 = 637 gives 21 - 6 = 15
        TrickPlay scaled = new TrickPlay(0, 3, 0, "forward", new int[] {1000, 1000, 500, 50});
        assertEquals(15, scaled.getSpeed());
        // Each step forward raises speed by one and lowers every weight by 100, with 50 stopping
        // at the floor of 10; two steps back give 900 + 200 = 1100.
        scaled.stepForward();
        assertEquals(16, scaled.getSpeed());
        assertEquals(900, scaled.getWeight(0));
        assertEquals(400, scaled.getWeight(2));
        assertEquals(10, scaled.getWeight(3));
        scaled.stepBackward();
        scaled.stepBackward();
        assertEquals(1100, scaled.getWeight(0));
    }

    @Test
    public void framesWrapAround() {
        TrickPlay player = new TrickPlay(0, 2, 0, "forward", new int[] {200, 200, 200});
        // The expected frame range here is 0 to 2, so rewinding from 0 wraps to 2, going forward
        // from 2 wraps to 0, and setting 3 also lands on 0.
        player.seekRewind();
        assertEquals(2, player.getCurrentFrame());
        player.seekForward();
        assertEquals(0, player.getCurrentFrame());
        player.setCurrentFrame(3);
        assertEquals(0, player.getCurrentFrame());
    }

    @Test
    public void reverseFlipsDirectionAndMovesOneFrame() {
        TrickPlay player = new TrickPlay(0, 4, 0, "forward", new int[] {200, 200, 200, 200, 200});
        player.setCurrentFrame(2);
        // Reversing forward play at frame 2 switches to rewind and moves back to 1, continuing
        // after a pause keeps rewinding to 0, and a second reverse plays forward again from 1.
        player.reverse();
        assertEquals("rewind", player.getModeName());
        assertEquals("rewind", player.getStateName());
        assertEquals(1, player.getCurrentFrame());
        player.pause();
        player.continuePlayback();
        assertEquals(0, player.getCurrentFrame());
        player.reverse();
        assertEquals("forward", player.getStateName());
        assertEquals(1, player.getCurrentFrame());
    }
}
