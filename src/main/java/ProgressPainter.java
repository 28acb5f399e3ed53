/*
 * Draws a horizontal progress bar inside bounds with AWT: a raised filled part on the left,
 * background to its right, a border one pixel outside and a caption near the centre. Each
 * paintProgress call records the drawn value.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ProgressPainter {
    public Color backgroundColor = new Color(128,128,120),
          progressColor = new Color(90,90,190),
          borderColor = new Color(125,128,120),
          textColor = new Color (255,255,255);
          
    public int value = 0;
    public String text = "Loading...";
    public Rectangle bounds = new Rectangle();
    
    public int minValue = 0;
    public int maxValue = 100;
    
    public ProgressPainter(Rectangle bounds,String text,
          Color textColor,
          Color progressColor,
          Color backgroundColor,
          Color borderColor) {
        
        this.bounds = bounds;
        this.text = text;
        this.textColor = textColor;
        this.progressColor = progressColor;
        this.backgroundColor = backgroundColor;
        this.borderColor = borderColor;
        
        value = minValue;
    }

    public final void paintProgress(Graphics g,int progress) {
        if (g == null)
            return;
        
        // Out-of-range input is clamped so the bar never draws past its bounds.
        if(progress < minValue)
            progress = minValue;
        else if (progress > maxValue)
            progress = maxValue;
            
        // Bar width in pixels, e.g. progress 50, width 200 and maxValue 100 give 100.
        int progressX = (progress * bounds.width)/(maxValue);
        
        g.setColor(backgroundColor);
        g.fillRect(bounds.x+progressX, bounds.y,
                     bounds.width-progressX,
                     bounds.height-1);
                     
        g.setColor(progressColor);
        g.fill3DRect(bounds.x , bounds.y,
                     progressX, bounds.height-1,true);
                     
        value = progress;
        
        g.setColor(borderColor);
        g.draw3DRect(bounds.x-1, bounds.y-1,
                     bounds.width+1,
                     bounds.height,true);
        
        g.setColor(textColor);
        // Centres the caption by assuming about six pixels per character rather than measuring the
        // font; the +4 lowers the baseline toward the middle.
        g.drawString(text,
                      bounds.x+(bounds.width/2)-(text.length()*3)-6,
                      bounds.y+(bounds.height/2)+4);
    }
}
