import static java.awt.event.InputEvent.BUTTON1_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

/** Jobs 9 and 12: the background sound, and what stop() and destroy() end. */
public class SoundAndLifecycleTest extends PageTest {

    private String lastSound() {
        return page.sounds.get(page.sounds.size() - 1);
    }

    @Test
    public void soundLoopsFromStartAndSwitchesOffAndOn() throws Exception {
        page = AppletPage.example().open().ready();
        // The first sound entry is the request for tone.wav from the example folder.
        assertTrue(page.sounds.get(0), page.sounds.get(0).matches("get file:.*/example/tone\\.wav"));
        assertEquals("loop", lastSound());

        page.call("handle_pressAudio");
        assertEquals("stop", lastSound());
        page.call("handle_pressAudio");
        assertEquals("loop", lastSound());
        // (310, 250) is the Sound On/Off button, which toggles like handle_pressAudio.
        page.click(310, 250, BUTTON1_MASK);
        assertEquals("stop", lastSound());
        page.click(310, 250, BUTTON1_MASK);
        assertEquals("loop", lastSound());
    }

    private static Set<Thread> threads() {
        return Thread.getAllStackTraces().keySet();
    }

    /**
     * A thread counts as running a method when MallPlayer's method of that name is anywhere on its
     * stack.
     */
    private static boolean runs(Thread thread, String method) {
        for (StackTraceElement e : thread.getStackTrace()) {
            if (e.getClassName().equals("MallPlayer") && e.getMethodName().equals(method))
                return true;
        }
        return false;
    }

    @Test
    public void stopEndsWorkerAndSoundStartResumesThemAndDestroyEndsBlinkerAndPlayer() throws Exception {
        Set<Thread> before = threads();
        page = AppletPage.example().open().ready();
        List<Thread> started = threads().stream().filter(t -> !before.contains(t)).collect(Collectors.toList());
        Thread blinker = started.stream().filter(t -> t instanceof BlinkerThread).findFirst().get();
        Thread player = started.stream().filter(t -> t instanceof TrickPlay).findFirst().get();
        // The worker is the new thread whose stack includes MallPlayer.run.
        Thread worker = started.stream().filter(t -> runs(t, "run")).findFirst().get();

        page.applet.stop();
        // stop() must end the worker within two seconds and stop the sound, while the blinker and
        // the player keep running.
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertEquals("stop", lastSound());
        assertTrue(blinker.isAlive() && player.isAlive());

        page.applet.start();
        assertEquals("loop", lastSound());
        assertEquals(3, page.framesShown(3).size());

        page.applet.destroy();
        blinker.join(2000);
        player.join(2000);
        assertFalse(blinker.isAlive() || player.isAlive());
        // start() made a new worker, so this waits until no thread at all runs MallPlayer.run.
        AppletPage.waitFor("the worker's end", () -> threads().stream().noneMatch(t -> runs(t, "run")));
    }
}
