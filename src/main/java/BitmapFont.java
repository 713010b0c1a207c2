import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    public static BitmapFont SMALL = new BitmapFont(0);
    public static BitmapFont MEDIUM = new BitmapFont(1);
    public static BitmapFont LARGE = new BitmapFont(2);

    private GameUtil glyphImage;
    private int ascent;
    private int letterSpacing;
    private int glyphCount;
    private int[] charCodes;
    private int[] charIndexes;
    private short[] glyphOffsetX;
    private short[] glyphOffsetY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphLeft;
    private byte[] glyphTop;
    private byte[] glyphAdvance;
    private byte[] extraChars;
    private byte[] extraWidths;

    static {
        Font[] fonts = {Font.getFont(0, 0, 8), Font.getFont(0, 1, 0), Font.getFont(0, 1, 16)};
        int[] colors = {5202581, 0, 0};
        int[] extras = {0, 0, 0};
    }

    private BitmapFont(int i) {
    }

    public final void load(int imageRes, int dataRes) {
        DataInputStream in = null;
        try {
            this.glyphImage = new GameUtil(GameUtil.readResource(imageRes));
            in = new DataInputStream(GameUtil.openStream(dataRes));
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            this.ascent = in.readUnsignedByte();
            this.letterSpacing = in.readByte();
            in.readByte();
            int mainCount = in.readUnsignedShort();
            int extraCount = in.readUnsignedShort();
            this.glyphCount = mainCount + extraCount;
            this.charCodes = new int[this.glyphCount];
            this.charIndexes = new int[this.glyphCount];
            this.glyphOffsetX = new short[mainCount];
            this.glyphOffsetY = new short[mainCount];
            this.glyphWidth = new byte[mainCount];
            this.glyphHeight = new byte[mainCount];
            this.glyphLeft = new byte[mainCount];
            this.glyphTop = new byte[mainCount];
            this.glyphAdvance = new byte[mainCount];
            this.extraChars = new byte[extraCount];
            this.extraWidths = new byte[extraCount];
            char[] mainChars = in.readUTF().toCharArray();

            for (int i = 0; i < mainCount; ++i) {
                this.glyphOffsetX[i] = in.readShort();
                this.glyphOffsetY[i] = in.readShort();
                this.glyphWidth[i] = in.readByte();
                this.glyphHeight[i] = in.readByte();
                this.glyphLeft[i] = in.readByte();
                this.glyphTop[i] = in.readByte();
                this.glyphAdvance[i] = in.readByte();
                in.readByte();
            }

            char[] extraCodes = in.readUTF().toCharArray();

            for (int i = 0; i < extraCount; ++i) {
                this.extraChars[i] = in.readByte();
                this.extraWidths[i] = in.readByte();
            }

            int m = 0;
            int e = 0;

            // merge both sorted tables; positive index = drawn glyph, negative = width-only char
            for (int i = 0; i < this.glyphCount; ++i) {
                if (e == extraCount || m < mainCount && mainChars[m] < extraCodes[e]) {
                    this.charIndexes[i] = m + 1;
                    this.charCodes[i] = mainChars[m++];
                } else {
                    this.charIndexes[i] = -e - 1;
                    this.charCodes[i] = extraCodes[e++];
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }

    }

    private int findCharIndex(char ch) {
        int index;
        if ((index = GameUtil.binarySearch(this.charCodes, ch, -1, this.glyphCount - 1)) >= 0) {
            return this.charIndexes[index];
        }
        return 0;
    }

    public final int getAscent() {
        return this.ascent;
    }

    public final int stringWidth(String str) {
        int len = str.length();
        int w = 0;
        if (str != null) {
            for (int i = 0; i < len; ++i) {
                w += this.charWidth(str.charAt(i));
            }
        }

        return w;
    }

    public final int charWidth(char ch) {
        if (ch == 1) {
            return 0;
        } else if (ch == 2) {
            return 1;
        } else {
            int w = 0;
            int index;
            if ((index = this.findCharIndex(ch)) > 0) {
                w = this.glyphAdvance[index - 1] + this.letterSpacing;
            } else if (index < 0) {
                w = this.extraWidths[-1 - index];
            }

            return w;
        }
    }

    private int measureRange(char[] text, int offset, int len) {
        int w = 0;
        int end = offset + len;

        while (offset < end) {
            w += this.charWidth(text[offset++]);
        }

        if (this.letterSpacing < 0) {
            w -= this.letterSpacing;
        }

        return w;
    }

    public final int charsWidth(char[] chars) {
        return this.measureRange(chars, 0, chars.length);
    }

    public final void drawString(Graphics g, String str, int x, int y) {
        this.drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 20);
    }

    public final void drawStringAligned(Graphics g, String str, int x, int y, int anchor) {
        this.drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public final void drawChars(Graphics g, char[] chars, int x, int y, int len) {
        this.drawCharsClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 17);
    }

    public final void drawStringClipped(Graphics g, String str, int x, int y, int len, int p1, int clipWidth, int clipHeight, int anchor) {
        this.drawCharsClipped(g, str.toCharArray(), 0, str.length(), x, y, 0, 0, clipWidth, clipHeight, anchor);
    }

    public final void drawCharsClipped(Graphics g, char[] chars, int offset, int len, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();

        try {
            if ((anchor & 1) != 0) {
                x -= this.measureRange(chars, offset, len) / 2;
            }

            if ((anchor & 8) != 0) {
                x -= this.measureRange(chars, offset, len);
            }

            if ((anchor & 32) != 0) {
                y -= this.ascent;
            }

            int end = offset + len;

            while (offset < end) {
                if (chars[offset] == 1) {
                    ++offset;
                } else if (chars[offset] == 2) {
                    ++x;
                    ++offset;
                } else {
                    int index;
                    if ((index = this.findCharIndex(chars[offset++])) > 0) {
                        --index;
                        byte w = this.glyphWidth[index];
                        byte h = this.glyphHeight[index];
                        byte ox = this.glyphLeft[index];
                        byte oy = this.glyphTop[index];
                        byte advance = this.glyphAdvance[index];
                        int dx = x + ox;
                        int dy = y + oy;
                        int ix = Math.max(dx, clipX);
                        int iy = Math.max(dy, clipY);
                        int iw = (clipWidth < 0 ? dx + w : Math.min(dx + w, clipX + clipWidth)) - ix;
                        int ih = (clipHeight < 0 ? dy + h : Math.min(dy + h, clipY + clipHeight)) - iy;
                        if (iw > 0 && ih > 0) {
                            g.setClip(ix, iy, iw, ih);
                            this.glyphImage.draw(g, x + ox - this.glyphOffsetX[index], y + oy - this.glyphOffsetY[index]);
                        }

                        x += advance + this.letterSpacing;
                    } else if (index < 0) {
                        x += this.extraWidths[-1 - index];
                    }
                }
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.setClip(savedX, savedY, savedW, savedH);
        } catch (Exception ex) {
        }

    }

    public final char[][] wrapText(String str, int maxWidth) {
        int i = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int wordStart = 0;
        int len = str.length();
        StringBuffer startsBuf = new StringBuffer(200);
        StringBuffer lensBuf = new StringBuffer(200);
        StringBuffer widthsBuf = new StringBuffer(200);
        char[] chars = str.toCharArray();

        while (i < len) {
            char ch;
            switch (ch = chars[i]) {
                case '\u000b':
                case '\f':
                    if (lineWidth == 0) {
                        ++i;
                        continue;
                    }
                case ' ':
                    wordStart = i;
                    break;
                case '\n':
                    startsBuf.append((char) lineStart);
                    lensBuf.append((char) (i - lineStart));
                    widthsBuf.append((char) lineWidth);
                    lineWidth = 0;
                    ++i;
                    wordStart = i;
                    lineStart = i;
                    continue;
            }

            int prevWidth = lineWidth;
            if ((lineWidth += this.charWidth(ch)) >= maxWidth) {
                startsBuf.append((char) lineStart);
                widthsBuf.append((char) prevWidth);
                if (lineStart == wordStart) {
                    lensBuf.append((char) (i - lineStart));
                    wordStart = i;
                    lineWidth = this.charWidth(ch);
                } else {
                    lensBuf.append((char) (wordStart - lineStart));
                    if (chars[wordStart] == 32) {
                        ++wordStart;
                    }

                    lineWidth = this.measureRange(chars, wordStart, i + 1 - wordStart);
                }

                lineStart = wordStart;
            }

            ++i;
        }

        if (len - lineStart > 0) {
            startsBuf.append((char) lineStart);
            lensBuf.append((char) (len - lineStart));
            widthsBuf.append((char) this.measureRange(chars, lineStart, len - lineStart));
        }

        // text, line starts, line lengths, line widths
        return new char[][]{chars, startsBuf.toString().toCharArray(), lensBuf.toString().toCharArray(), widthsBuf.toString().toCharArray()};
    }

}
