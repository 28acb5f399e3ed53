/*
 * Runs the example page against a local SiteServer whose POST lines go into a buffer, plays a
 * short session, leaves the page and checks both posted report lines field by field. field() pulls
 * one key=value token out of such a line.
 */
import static java.awt.event.InputEvent.BUTTON1_MASK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Job 11: leaving the page posts the start and statistics reports to the site's server. */
public class UsageReportTest {

    private static String field(String line, String key) {
        // The leading start-or-space group stops a key from matching the tail of a longer key such
        // as zoommode, and a value runs only to the next space.
        Matcher m = Pattern.compile("(?:^| )" + key + "=([^ ]*)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void leavingPostsBothReportsWithOneSession() throws Exception {
        ByteArrayOutputStream posts = new ByteArrayOutputStream();
        // Port 0 lets the server take any free port, and the autoflushing stream collects one line
        // per POST.
        HttpServer server = SiteServer.start(new File("example"), 0, new PrintStream(posts, true));
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/index.html";
            AppletPage page = AppletPage.example(url).open().ready();
            // Query fields passed in here are expected back unchanged in the start report.
            page.call("handle_setURL " + url + "?MailingID=7&RcptEmail=a@b.example");
            page.goTo(0);
            page.call("handle_pressZoom");
            page.click(150, 100, BUTTON1_MASK);
            page.goTo(0);
            page.click(100, 80, BUTTON1_MASK);
            page.close();

            String[] lines = posts.toString().trim().split("\n");
            // Only two lines may arrive, because none of the earlier steps posts anything, and the
            // start report comes before the statistics.
            assertEquals(2, lines.length);
            String start = lines[0], stats = lines[1];
            assertTrue(start, start.startsWith("POST /report ") && "1".equals(field(start, "mode")));
            assertNotNull(field(start, "session"));
            assertEquals("frame", field(start, "imagefile"));
            assertEquals("3", field(start, "lastnum"));
            assertEquals("campaign|winter", field(start, "paramext0"));
            assertEquals("7", field(start, "MailingID"));
            assertEquals("a@b.example", field(start, "RcptEmail"));

            assertEquals("2", field(stats, "mode"));
            assertEquals(field(start, "session"), field(stats, "session"));
            assertEquals("1", field(stats, "zoomtotal"));
            assertEquals("01000000", field(stats, "zoomcountinfo"));
            assertEquals("00096064", field(stats, "zoomcoordinfo"));
            assertEquals("100", field(stats, "linkpresslist"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
