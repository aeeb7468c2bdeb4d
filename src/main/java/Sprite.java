/*
 * Draws sprites from a strip image whose frames have equal height and are stacked top to bottom,
 * placing each frame by an anchor point rather than by its top-left corner. Each draw sets the
 * clip to one frame-sized rectangle, then draws the whole strip shifted up so that only the wanted
 * frame shows through the clip. Mirrored drawing goes through Nokia's DirectGraphics with a
 * horizontal flip and measures the anchor from the right edge instead.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    public byte frameCount;
    /**
     * Anchors and mirrorOffsetX are stored as bytes, so they must fit in -128 to 127.
     */
    private byte anchorX;
    private byte anchorY;
    private byte mirrorOffsetX;
    public short width;
    public short height;
    
    public Sprite (String imagePath, int frameCount, int anchorX, int anchorY) {
        load (imagePath, frameCount, anchorX, anchorY);
        width = (short) image.getWidth();
        // For example, a 96-pixel-high strip with 3 frames gives a frame height of 32.
        height = (short) (image.getHeight() / frameCount);
        // For example, a width of 32 and anchorX of 10 give 22, so after flipping the anchor still
        // lies 10 pixels in from the edge the artwork faces.
        mirrorOffsetX = (byte) (width - this.anchorX);
    }
    
    private void load (String imagePath, int frameCount, int anchorX, int anchorY) {
        image = GameUtils.loadImage (imagePath);
        this.anchorX = (byte) anchorX;
        this.anchorY = (byte) anchorY;
        this.frameCount = (byte) frameCount;
    }
    
    public final void drawFrame (int frameIndex, Graphics graphics, int x, int y, boolean isMirrored) {
        if (isMirrored) {
            // The clip is replaced and not restored, so callers must reset it before other
            // drawing.
            graphics.setClip (x - mirrorOffsetX, y - anchorY, width, height);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics (graphics);
            // 20 is Graphics.TOP | Graphics.LEFT and 8192 is DirectGraphics.FLIP_HORIZONTAL. With
            // a frame height of 32, frame 2 is drawn 64 pixels higher.
            directGraphics.drawImage (image, x - mirrorOffsetX, y - anchorY - frameIndex * height, 20, 8192);
        } else {
            graphics.setClip (x - anchorX, y - anchorY, width, height);
            graphics.drawImage (image, x - anchorX, y - anchorY - frameIndex * height, 20);
        }
    }
    
    public final void drawAnimated (Graphics graphics, int x, int y, boolean isMirrored) {
        if (isMirrored) {
            graphics.setClip (x - mirrorOffsetX, y - anchorY, width, height);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics (graphics);
            switch (frameCount) {
                // A single-frame sprite is drawn without the modulo step.
                case 1:
                    directGraphics.drawImage (image, x - mirrorOffsetX, y - anchorY, 20, 8192);
                    break;
                default:
                    // The frame is GameUtils.tick modulo frameCount. For example, tick 7 with 3
                    // frames shows frame 1, so the animation moves on one frame per tick and then
                    // wraps.
                    directGraphics.drawImage (image, x - mirrorOffsetX, y - anchorY - (GameUtils.tick % frameCount) * height, 20, 8192);
                    break;
            }
        } else {
            graphics.setClip (x - anchorX, y - anchorY, width, height);
            switch (frameCount) {
                case 1:
                    graphics.drawImage (image, x - anchorX, y - anchorY, 20);
                    break;
                default:
                    // Same frame choice as the mirrored branch, positioned from the left-side
                    // anchor.
                    graphics.drawImage (image, x - anchorX, y - anchorY - (GameUtils.tick % frameCount) * height, 20);
                    break;
            } 
        } 
    } 
}
