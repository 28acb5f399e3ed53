import java.awt.Image;
import java.awt.Point;
import java.net.URL;

public class ViewConfig {
    public Point origin = new Point(), extent = new Point();

    public boolean visible = true;

    public boolean loop = false;

    public String label;

    public String target = "_blank";

    public URL pageUrl;
    public int width,height;
    public int pageIndex;
    public String href;

    public Image image;
    public String title;

    public URL baseUrl;
    /**
     * The initializer applies only to enabled; all three start false either way.
     */
    public boolean autoplay, hidden, enabled = false;
}
