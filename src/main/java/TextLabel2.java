/*
 * A RectShape that shows one string in an ImageFont and keeps its bounds in step with the text and
 * TextStyle, relative to the point it is drawn at. Width and height come from the font's wrapped
 * measurements, and the offsets use the same flag values as drawAligned. A padding array grows the
 * box and makes the rectangle visible.
 */
import javax.microedition.lcdui.Graphics;

public class TextLabel2
    extends RectShape
{
    private String text;
    private TextStyle style;
    private ImageFont font;
    private int[] padding;
    
    public TextLabel2(ImageFont font, TextStyle style, String value, int[] pad)
    {
        this.text = value;
        this.style = style;
        this.font = font;
        this.padding = pad;
        layout();
    }
    
    // bounds are x, y, width, height
    private void layout()
    {
        int gh = this.font.getGlyphHeight();
        int sp = this.font.getSpacing();
        this.bounds[2] = this.font.getMaxLineWidth(this.text, this.style);
        this.bounds[3] = this.font.getTextHeight(this.text, this.style);
        switch (this.style.getHorizontal())
        {
        case 0: 
            this.bounds[0] = 0;
            break;
        case 1: 
            this.bounds[0] = 0 - this.bounds[2];
            break;
        case 2: 
            this.bounds[0] = 0 - this.bounds[2] / 2;
            break;
        }
        // Top value 32 needs no shift, matching drawAligned. The top starts from 0 on every
        // layout, so setting the text again does not move the box.
        this.bounds[1] = 0;
        switch (this.style.getTop())
        {
        case 0: 
            this.bounds[1] -= gh;
            break;
        case 16: 
            this.bounds[1] -= gh + sp;
            break;
        case 48: 
            this.bounds[1] -= (gh + sp) / 2;
            break;
        }
        switch (this.style.getBottom())
        {
        case 4: 
            this.bounds[1] -= this.bounds[3];
            break;
        case 8: 
            this.bounds[1] -= this.bounds[3] / 2;
            break;
        }
        // Padding is read as left, top, right, bottom. A centred width of 40 gives x = -20, and
        // padding {2, 1, 2, 1} turns that into x = -22 and width 44.
        if (this.padding != null)
        {
            this.bounds[0] -= this.padding[0];
            this.bounds[2] += this.padding[2] + 
                this.padding[0];
            this.bounds[1] -= this.padding[1];
            this.bounds[3] += this.padding[3] + 
                this.padding[1];
            this.visible = true;
        }
    }
    
    public void setText(String value)
    {
        this.text = value;
        layout();
    }
    
    @Override
    public boolean draw(Graphics g, int x, int y)
    {
        // The rectangle is drawn only for a padded label, under the text.
        if (this.padding != null) {
            super.draw(g, x, y);
        }
        this.font.drawAligned(g, this.text, x, y, this.style);
        return true;
    }
    
    @Override
    public int[] getBounds()
    {
        return this.bounds;
    }
}
