import static org.junit.Assert.fail;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

/**
 * A page opened through the browser stand-in, as the program runs: the example page, or one the
 * test writes with solid-colour images. Records what the applet asks of its host and paints it.
 */
@SuppressWarnings("removal")
public class AppletPage {

    /** The example's frame colours, seen at (60, 100). */
    static final Color[] EXAMPLE = {new Color(176, 58, 58), new Color(58, 138, 58), new Color(58, 85, 176), new Color(176, 138, 42)};
    /** Test frames: the left half of frame n has LEFT[n], the right half RIGHT[n]. */
    static final Color[] LEFT = {new Color(200, 40, 40), new Color(40, 200, 40), new Color(40, 40, 200), new Color(200, 200, 40)};
    static final Color[] RIGHT = {new Color(240, 150, 150), new Color(150, 240, 150), new Color(150, 150, 240), new Color(40, 200, 200)};

    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, CountDownLatch> gates = new HashMap<>();
    final List<String> images = Collections.synchronizedList(new ArrayList<>());
    final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    final List<String> documents = Collections.synchronizedList(new ArrayList<>());
    private final String page;
    private final File dir;
    private final Color[] palette;
    private int sampleX = 60, sampleY = 100;
    Host host;
    Applet applet;

    private AppletPage(String page, File dir, Color[] palette) {
        this.page = page;
        this.dir = dir;
        this.palette = palette;
    }

    static AppletPage example() {
        return example("example/index.html");
    }

    static AppletPage example(String url) {
        return new AppletPage(url, null, EXAMPLE);
    }

    /** A page of its own: frames 0..last of width x height, a blank button strip and two bars. */
    static AppletPage written(File dir, int last, int width, int height) throws Exception {
        AppletPage page = new AppletPage(new File(dir, "index.html").getPath(), dir, LEFT);
        page.sampleX = width / 4;
        page.sampleY = height / 2;
        for (int n = 0; n <= last; n++) {
            BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics g = frame.getGraphics();
            g.setColor(LEFT[n]);
            g.fillRect(0, 0, width / 2, height);
            g.setColor(RIGHT[n]);
            g.fillRect(width / 2, 0, width - width / 2, height);
            ImageIO.write(frame, "jpg", new File(dir, "frame" + n + ".jpg"));
        }
        page.image("button.gif", 220, 20, Color.gray);
        page.image("3dmall.gif", 140, 20, new Color(40, 110, 140));
        page.image("vendor.gif", 140, 20, new Color(120, 40, 90));
        page.param("image_name", "frame").param("image_lastnumber", "" + last);
        return page;
    }

    /** Writes a solid image file of the page; the ending chooses the format. */
    AppletPage image(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), new File(dir, name));
        return this;
    }

    AppletPage param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /** Holds the named image back until release(name). */
    AppletPage gate(String name) {
        gates.put(name, new CountDownLatch(1));
        return this;
    }

    void release(String name) {
        gates.get(name).countDown();
    }

    AppletPage open() throws Exception {
        if (dir != null) {
            try (PrintWriter html = new PrintWriter(new File(dir, "index.html"))) {
                html.println("<html><body><applet code=\"MallPlayer.class\" width=\"200\" height=\"100\">");
                params.forEach((name, value) -> html.println("<param name=\"" + name + "\" value=\"" + value + "\">"));
                html.println("</applet></body></html>");
            }
        }
        host = new Host(page);
        applet = host.open();
        return this;
    }

    /** Waits until loading is over and frame 0 shows. */
    AppletPage ready() {
        waitFor("playback from frame 0", () -> {
            BufferedImage shot = shot();
            return frame(shot) == 0 && !near(bar(shot), applet.getBackground());
        });
        return this;
    }

    /** The colour at the start of the status bar: the background behind a text, or a bar image. */
    int bar(BufferedImage shot) {
        return shot.getRGB(2, imageHeight() + 10);
    }

    void close() {
        if (host != null)
            host.leave();
    }

    int imageHeight() {
        return applet.getHeight() - 20;
    }

    /** What the applet draws, painted into an image of its size. */
    BufferedImage shot() {
        BufferedImage shot = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = shot.getGraphics();
        applet.paint(g);
        g.dispose();
        return shot;
    }

    /** What the screen shows of the applet. */
    BufferedImage screen() {
        try {
            return new Robot().createScreenCapture(new Rectangle(applet.getLocationOnScreen(), applet.getSize()));
        } catch (AWTException e) {
            throw new AssertionError(e);
        }
    }

    /** The frame shown, told by its colour, or -1. */
    int frame(BufferedImage shot) {
        for (int n = 0; n < palette.length; n++) {
            if (near(shot.getRGB(sampleX, sampleY), palette[n]))
                return n;
        }
        return -1;
    }

    static boolean near(int rgb, Color color) {
        Color c = new Color(rgb);
        return Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 45;
    }

    /** True when the status bar shows the text at its start, drawn in the given colour. */
    boolean barShows(BufferedImage shot, String text, Color color) {
        BufferedImage bar = new BufferedImage(shot.getWidth(), 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = bar.getGraphics();
        g.setColor(applet.getBackground());
        g.fillRect(0, 0, bar.getWidth(), 20);
        g.setFont(applet.getFont() != null ? applet.getFont() : new Font("Dialog", Font.PLAIN, 12));
        g.setColor(color);
        g.drawString(text, 5, 15);
        int width = Math.min(bar.getWidth() - 1, 8 + g.getFontMetrics().stringWidth(text));
        for (int y = 1; y < 19; y++) {
            for (int x = 1; x < width; x++) {
                if (bar.getRGB(x, y) != shot.getRGB(x, imageHeight() + y))
                    return false;
            }
        }
        return true;
    }

    boolean barShows(BufferedImage shot, String text) {
        return barShows(shot, text, Color.white);
    }

    /** The frames shown one after another, until count of them are seen. */
    List<Integer> framesShown(int count) {
        List<Integer> seen = new ArrayList<>();
        waitFor(count + " frames", () -> {
            int n = frame(shot());
            if (n != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != n))
                seen.add(n);
            return seen.size() >= count;
        });
        return seen;
    }

    /** Pauses and steps with right clicks until frame n shows. */
    void goTo(int n) throws Exception {
        call("handle_pressPause");
        waitFor("frame " + n, () -> {
            if (frame(shot()) == n)
                return true;
            click(40, 10, InputEvent.BUTTON3_MASK);
            return false;
        });
    }

    Object call(String line) throws Exception {
        return host.call(line);
    }

    /** A press, a release and a click at x, y with the button mask given, as AWT sends them. */
    void click(int x, int y, int button) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
        mouse(MouseEvent.MOUSE_CLICKED, x, y, button);
    }

    void mouse(int id, int x, int y, int modifiers) {
        int button = modifiers == InputEvent.BUTTON3_MASK ? MouseEvent.BUTTON3 : modifiers == 0 ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        MouseEvent event = new MouseEvent(applet, id, System.currentTimeMillis(), modifiers, x, y, 1, false, button);
        try {
            EventQueue.invokeAndWait(() -> applet.dispatchEvent(event));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The browser stand-in, recording images, sound and documents, and holding gated images. */
    class Host extends AppletHost {
        Host(String page) throws Exception {
            super(page);
        }

        public Image getImage(URL url) {
            images.add(url.toString());
            CountDownLatch gate = gates.get(url.getPath().substring(url.getPath().lastIndexOf('/') + 1));
            return gate == null ? super.getImage(url) : Toolkit.getDefaultToolkit().createImage(new Gated(url, gate));
        }

        public AudioClip getAudioClip(URL url) {
            sounds.add("get " + url);
            return new AudioClip() {
                public void play() {
                    sounds.add("play");
                }

                public void loop() {
                    sounds.add("loop");
                }

                public void stop() {
                    sounds.add("stop");
                }
            };
        }

        public void showDocument(URL url, String target) {
            documents.add(url + " " + target);
        }
    }

    /** An image source that reads and produces its image only when its gate opens. */
    static class Gated implements ImageProducer {
        private final URL url;
        private final CountDownLatch gate;

        Gated(URL url, CountDownLatch gate) {
            this.url = url;
            this.gate = gate;
        }

        public void addConsumer(ImageConsumer ic) {
            startProduction(ic);
        }

        public boolean isConsumer(ImageConsumer ic) {
            return false;
        }

        public void removeConsumer(ImageConsumer ic) {
        }

        public void startProduction(ImageConsumer ic) {
            new Thread(() -> {
                try {
                    gate.await();
                    ImageIO.read(url).getSource().startProduction(ic);
                } catch (Exception e) {
                    ic.imageComplete(ImageConsumer.IMAGEERROR);
                }
            }).start();
        }

        public void requestTopDownLeftRightResend(ImageConsumer ic) {
        }
    }
}
