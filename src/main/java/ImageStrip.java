import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equally sized icons held in one image, registered under a global range of icon indices.
 */
public final class ImageStrip {
    private Image image;
    private int drawOffset;
    private int firstIndex;
    private int lastIndex;
    /**
     * Registry of every registered strip, in registration order. findStrip searches it front to
     * back.
     */
    private static Vector strips = new Vector(5);
    /**
     * Next free global icon index. It starts at 0, so ranges are contiguous across strips in
     * registration order.
     */
    private static int nextFirstIndex;
    private static final ImageStrip emptyStrip = new ImageStrip();
    public int cellWidth;
    public int cellHeight;
    
    
    public final boolean equals(Object o) {
        if (o instanceof ImageStrip) {
            ImageStrip obj;
            if ((obj = (ImageStrip)o).cellWidth == cellWidth && obj.cellHeight == cellHeight) {
                return true;
            } else {
                return false;
            }
        } else {
            return super.equals(o);
        }
    }
    
    

    protected ImageStrip() {
    }

    /**
     * Creates ImageStrip from a given image.
     * 
     * @param image
     *            image containing the image strip.
     * @param borderWidth1
     *            not used.
     * @param borderWidth2
     *            not used.
     */
    public ImageStrip(Image image, int borderWidth1, int borderWidth2) {
        this.image = image;
        // Cells are always 12x12, whatever the border arguments say.
        cellWidth = 12;
        cellHeight = 12;
    }

    /**
     * Registers the strip on the strip registry.
     */
    public final int register() {
        firstIndex = nextFirstIndex;
        // A 48x24 image holds (48/12)*(24/12) = 8 cells, so a strip starting at 0 gets indices
        // 0..7. A null image reserves one index.
        lastIndex = firstIndex + (image == null ? 1 : (image.getWidth() / cellWidth) * (image.getHeight() / cellHeight)) - 1;
        strips.addElement(this);
        nextFirstIndex = lastIndex + 1;
        return firstIndex;
    }

    /**
     * Returns the strip object which has registered the range containing a given iconIndex.
     * 
     * @param iconIndex
     *            the index to locate the strip for.
     * @return the strip object or an empty ImageStrip if none found.
     */
    public static ImageStrip findStrip(int iconIndex) {
        for (int i = 0; i < strips.size(); ++i) {
            ImageStrip s;
            if ((s = (ImageStrip) strips.elementAt(i)).firstIndex <= iconIndex && iconIndex <= s.lastIndex) {
                return s;
            }
        }
        // Callers never get null. An index outside every range yields the shared empty strip.
        return emptyStrip;
    }

    /**
     * Draws the strip icon at the given index to the given location.
     * 
     * @param g
     *            the graphics context.
     * @param x
     *            the x-location.
     * @param y
     *            the y-location.
     * @param iconIndex
     *            iconIndex to draw.
     */
    public final void draw(Graphics g, int x, int y, int iconIndex) {
        int sx, sy;
        int clipX, clipY, clipWidth, clipHeight;

        drawOffset = iconIndex - firstIndex;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // Confines drawing to one cell at (x, y). The clip is one pixel taller when the image is
        // exactly one cell high.
        g.clipRect(x, y, cellWidth, cellHeight + (image.getHeight() == cellHeight ? 1 : 0));
        // Cells run left to right, then top to bottom. With a 48-wide image (4 per row), offset 5
        // is column 1, row 1.
        sx = drawOffset % (image.getWidth() / cellWidth);
        sy = drawOffset / (image.getWidth() / cellWidth);
        // The whole image is shifted left and up so that the wanted cell lands at (x, y). For
        // offset 5 that is 12 left and 12 up.
        x -= sx * cellWidth;
        y -= sy * cellHeight;
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        // Restores the caller's clip so later drawing is not confined to this cell.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
