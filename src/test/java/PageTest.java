import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test on a page opened through the browser stand-in; the page is left after each test. */
public abstract class PageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected AppletPage page;

    @After
    public void close() {
        if (page != null)
            page.close();
    }
}
