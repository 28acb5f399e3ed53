import java.awt.Image;
import java.awt.Point;
import java.net.URL;

public class ViewConfig {
    public Point origin = new Point(), position = new Point();

    public boolean visible = true;

    public boolean rectangle = false;

    public String label;

    public String target = "_blank";

    public URL pageUrl;
    public int frame,fullWidth;
    public int fullHeight;
    public String href;

    public Image image;
    public String imageName;

    public URL imageUrl;
    /**
     * The initializer applies only to pressed; all three start false either way.
     */
    public boolean ownImage, hasHref, pressed = false;
}
