/*
 * Holds one drawable item with a position, a frame type 0-6 and flags for hit, moving, shaking and
 * removal, and draws it through the shared GameScene.barSprite. draw either follows baseX/baseY
 * offset by the board origin or uses the stored position, adds jitter while shaking, and picks
 * animation 2-8 from frameType. overlaps reports a rectangle overlap only once: the first overlap
 * sets hit, and every later call returns false.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteItem {
    int posX;
    int posY;
    public int baseX;
    public int baseY;
    int extra;
    int offsetX;
    int offsetY;
    int frameType;
    boolean hit;
    boolean visible;
    boolean moving;
    boolean shaking;
    int shakeTimer;
    boolean removed;

    public final void setPosition(int xPos, int yPos) {
        posX = xPos;
        posY = yPos;
    }


    /**
     * Only frameType, x and y are used; the other arguments are ignored.
     */
    public SpriteItem(int frameType, int unused1, int unused2, int unused3, int x, int y, int unused4, int unused5) {
        hit = false;
        visible = false;
        moving = false;

        this.frameType = frameType;

        setPosition(x, y);

        offsetX = 0;
        offsetY = 0;

        hit = false;
        visible = false;
        shaking = false;
        removed = false;
    }


    public final void draw(Graphics g) {
        int xPos = 0;
        int yPos = 0;
        // Moving items recompute their place from baseX/baseY plus the board origin on each draw
        // and store it back. While shaking, shakeTimer is decremented and the stored posX swings
        // by halfWidth / 2 on alternate counts, while the drawn x keeps the unswung value.
        if (moving && !removed) {
            xPos = baseX + Board.getOriginX();
            yPos = baseY + Board.getOriginY();

            posX = xPos;

            if (shaking) {
                if (--shakeTimer < 0)
                    shaking = false;
                if (shakeTimer % 2 == 0) {
                    posX = xPos - GameScene.halfWidth / 2;
                } else {
                    posX = xPos + GameScene.halfWidth / 2;
                }
            }
            posY = yPos;
        } else {
            xPos = posX;
            yPos = posY;
        }


        // The drawn x is nudged by randomRange(halfWidth / 10, halfWidth / 9), to the right on
        // even timer values and to the left on odd ones.
        if (shaking) {
            if (shakeTimer % 2 == 0) {
                xPos += GameUtil.randomRange(GameScene.halfWidth / 10, GameScene.halfWidth / 9);
            } else {
                xPos -= GameUtil.randomRange(GameScene.halfWidth / 10, GameScene.halfWidth / 9);
            }
        }

        GameScene.barSprite.setPosition(xPos, yPos);

        int transform = 0;

        // frame transform for the rotation angle (always 0 here)
        switch (Math.abs(0) % 360) {
            case 0:
                transform = 0;
                break;
            case 90:
                transform = 5;
                break;
            case 180:
                transform = 3;
                break;
            case 270:
                transform = 6;
                break;
        }

        // frameType 0-6 maps to animations 2-8; any other value keeps the sprite's previous
        // animation.
        switch (frameType) {
            case 0:
                GameScene.barSprite.setAnimation(2, 0, false, transform);
                break;
            case 1:
                GameScene.barSprite.setAnimation(3, 0, false, transform);
                break;
            case 2:
                GameScene.barSprite.setAnimation(4, 0, false, transform);
                break;
            case 3:
                GameScene.barSprite.setAnimation(5, 0, false, transform);
                break;
            case 4:
                GameScene.barSprite.setAnimation(6, 0, false, transform);
                break;
            case 5:
                GameScene.barSprite.setAnimation(7, 0, false, transform);
                break;
            case 6:
                GameScene.barSprite.setAnimation(8, 0, false, transform);
                break;
        }

        GameScene.barSprite.draw(g);
    }

    /**
     * The arguments act as left, top, width and height, since the test compares against left3 +
     * right3 and up3 + down3; touching edges count as an overlap.
     */
    public final boolean overlaps(int left3, int up3, int right3, int down3) {

        if (hit)
            return false;

        int left1 = posX;
        int right1 = posX + getWidth();
        int up1 = posY;
        int down1 = posY + getHeight();

        if (right1 < left3 || left1 > left3 + right3 || down1 < up3 || up1 > up3 + down3)
            return false;

        hit = true;
        return true;
    }


    /**
     * Size tables are indexed at frameType + 1.
     */
    public final int getWidth() {
        return GameScene.barWidths[frameType + 1];
    }


    public final int getHeight() {
        return GameScene.barHeights[frameType + 1];
    }
}
