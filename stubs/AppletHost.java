/*
 * Stand-in for the web browser that hosted the applet; no browser runs applets any more.
 * It does the browser's part and no more: reads the page's first <applet> tag and its <param>s,
 * gives the applet a stub and a context, sizes it, calls init(), shows it and calls start().
 * Each line on standard input plays the page's script: a public method of the applet and at
 * most one string argument. Leaving the page (closing the window, or the end of standard input)
 * calls handle_unload() as the page's unload script would, then stop() and destroy().
 *
 * Run: java -cp target/classes stubs/AppletHost.java PAGE   (PAGE: a file path or an http URL)
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {

    private static final Pattern ATTRIBUTE =
            Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private final URL documentBase;
    private final URL codeBase;
    private final String code;
    private final int width, height;
    private final Map<String, String> params = new HashMap<>();
    private Applet applet;
    private Frame frame;
    private boolean left;

    public AppletHost(String page) throws Exception {
        documentBase = page.matches("[a-zA-Z]+:.*") ? new URL(page) : new File(page).getAbsoluteFile().toURI().toURL();
        String html;
        try (InputStream in = documentBase.openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        Matcher tag = Pattern.compile("<applet\\b([^>]*)>(.*?)(</applet>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        if (!tag.find())
            throw new IllegalArgumentException("no <applet> tag in " + documentBase);
        Map<String, String> attributes = attributes(tag.group(1));
        code = attributes.getOrDefault("code", "").replaceFirst("\\.class$", "");
        width = Integer.parseInt(attributes.getOrDefault("width", "0"));
        height = Integer.parseInt(attributes.getOrDefault("height", "0"));
        String base = attributes.get("codebase");
        codeBase = base == null ? new URL(documentBase, ".") : new URL(documentBase, base.endsWith("/") ? base : base + "/");
        Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> pair = attributes(param.group(1));
            if (pair.containsKey("name"))
                params.put(pair.get("name").toLowerCase(), pair.getOrDefault("value", ""));
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put(m.group(1).toLowerCase(), value.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">"));
        }
        return map;
    }

    /** Creates the applet and runs it as a browser does: init() before it is shown, then start(). */
    public Applet open() throws Exception {
        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        frame = new Frame(code);
        frame.setLayout(null);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                leave();
                System.exit(0);
            }
        });
        applet.setVisible(false);
        frame.add(applet);
        frame.addNotify();
        Insets insets = frame.getInsets();
        applet.setLocation(insets.left, insets.top);
        applet.setSize(width, height);
        applet.init();
        applet.setVisible(true);
        frame.setVisible(true);
        applet.start();
        return applet;
    }

    /** One line of the page's script: a public method of the applet and an optional argument. */
    public Object call(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        if (words.length == 1) {
            Method method = applet.getClass().getMethod(words[0]);
            return method.invoke(applet);
        }
        Method method = applet.getClass().getMethod(words[0], String.class);
        return method.invoke(applet, words[1]);
    }

    /** Leaves the page: its unload script, then stop() and destroy(). */
    public synchronized void leave() {
        if (left || applet == null)
            return;
        left = true;
        try {
            call("handle_unload");
        } catch (NoSuchMethodException e) {
            // a page without an unload script
        } catch (Exception e) {
            e.printStackTrace();
        }
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    // AppletStub

    public boolean isActive() {
        return applet != null && !left;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int w, int h) {
        if (frame == null)
            return;
        Insets insets = frame.getInsets();
        frame.setSize(w + insets.left + insets.right, h + insets.top + insets.bottom);
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println(status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -cp target/classes stubs/AppletHost.java PAGE");
            System.exit(2);
        }
        AppletHost host = new AppletHost(args[0]);
        host.open();
        BufferedReader script = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = script.readLine()) != null; ) {
            if (line.trim().isEmpty())
                continue;
            try {
                Object result = host.call(line);
                if (result != null)
                    System.out.println(result);
            } catch (Exception e) {
                System.err.println(line.trim() + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        host.leave();
        System.exit(0);
    }
}
