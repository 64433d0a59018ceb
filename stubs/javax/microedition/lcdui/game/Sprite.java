/*
 * Stand-in for the host's javax.microedition.lcdui.game.Sprite, written for this game from its
 * own calls. MicroEmulator 2.0.4's Sprite picks the frame of a pixel-level collision by rows
 * where columns are meant, so collidesWith(sprite, true) throws for every frame past 0 of a
 * one-row strip, and no collision in GameScreen.run() would ever happen. This class comes before
 * the host's jar on the classpath; it holds only the members GameScreen calls and takes position,
 * size, move and visibility from the host's Layer.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {

    private Image image;
    private int columns;
    private int frameCount;
    private int frame;

    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        setImage(image, frameWidth, frameHeight);
    }

    /**
     * Cuts the image into frames of the given size, read row by row; the current frame is kept
     * while the new image has it, else it goes back to 0.
     */
    public void setImage(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        columns = image.getWidth() / frameWidth;
        frameCount = columns * (image.getHeight() / frameHeight);
        if (frame >= frameCount) {
            frame = 0;
        }
        setSize(frameWidth, frameHeight);
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getFrame() {
        return frame;
    }

    public void nextFrame() {
        frame = (frame + 1) % frameCount;
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, frameX(), frameY(), getWidth(), getHeight(), 0, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Both sprites must be visible and their rectangles overlap; at pixel level, an opaque pixel
     * of each one's current frame must also lie at the same place.
     */
    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        if (!isVisible() || !other.isVisible()) {
            return false;
        }
        int left = Math.max(getX(), other.getX());
        int top = Math.max(getY(), other.getY());
        int width = Math.min(getX() + getWidth(), other.getX() + other.getWidth()) - left;
        int height = Math.min(getY() + getHeight(), other.getY() + other.getHeight()) - top;
        if (width <= 0 || height <= 0) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        int[] mine = opacity(left, top, width, height);
        int[] theirs = other.opacity(left, top, width, height);
        for (int n = 0; n < mine.length; n++) {
            if ((mine[n] >>> 24) != 0 && (theirs[n] >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ARGB pixels of the current frame that lie in the given screen area.
     */
    private int[] opacity(int left, int top, int width, int height) {
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, frameX() + left - getX(), frameY() + top - getY(), width, height);
        return pixels;
    }

    private int frameX() {
        return (frame % columns) * getWidth();
    }

    private int frameY() {
        return (frame / columns) * getHeight();
    }
}
