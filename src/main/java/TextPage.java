/*
 * Loads one tagged section of a two-bytes-per-character text resource, splits it into lines and
 * pages for a font and a box, and draws a page or a scrolling roll. The calls must run in order:
 * loadText, then layout, then drawPage, updateSpeaker or isPageBeyond. Lines and pages count from
 * 1: pageStarts holds line numbers, and line n covers lineStarts[n - 1] up to, but not including,
 * lineEnds[n - 1]. After reset, layout throws until loadText runs again.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPage {

    /**
     * Closing tags in the resource are compared against the entry at the section index.
     */
    public static final char TAGS[][] = {
        {'H'},
        {'A'},
        {'S'},
        {'P'},
        {'E'},
        {'D'},
        {'I'},
        {'G'},
        {'C'}
    };
    /**
     * Characters that may follow a backslash in the text. The first ends the current line; the
     * second ends it and starts a new page.
     */
    public static final char[] ESCAPE_CODES = {
        '\u006E', '\u0070'
    };
    private char[] text;

    private int textLength;

    public int pageCount;

    private int lineCount;

    private int contentHeight;

    private int lineWidth;

    private int viewHeight;

    private int[] lineStarts;

    private int[] lineEnds;

    private int[] pageStarts;

    private int[] speakerPages;

    private int lineSpacing;

    /**
     * Draw style stored by layout: 4 scrolls, 3 centres each line, and any other value aligns
     * lines left.
     */
    private int mode;

    /**
     * Scroll offset in pixels for mode 4. The -1 set by reset makes the next draw restart the
     * roll.
     */
    private int scrollPos;

    /**
     * The last page accepted by updateSpeaker, so asking again for the same page gives false.
     */
    private int lastSpeakerPage;

    /**
     * 0 breaks lines by character width; any other value breaks them at spaces.
     */
    private int layoutMode;

    public TextPage(int spacing, int layoutMode) {
        lineSpacing = spacing + 3;
        this.layoutMode = layoutMode;
    }

    public final void reset() {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageStarts = null;
        scrollPos = -1;
        lastSpeakerPage = 0;
    }

    /**
     * Returns true only when the page is one of the page numbers in speakerPages, differs
     * from the last accepted one, and is not page 1. An empty list always gives false.
     */
    public final boolean updateSpeaker(int page) {
        int i = speakerPages.length;
        do {
            if (i-- == 0) {
                return false;
            }
        } while (page != speakerPages[i]);
        if (page != lastSpeakerPage && page != 1) {
            lastSpeakerPage = page;
            return true;
        }
        return false;
    }

    /**
     * Valid page numbers run from 1 to pageCount.
     */
    public final boolean isPageBeyond(int i) {
        if (i > pageCount) {
            return true;
        }
        return false;
    }

    public final void drawPage(Graphics g, int pageNumber, int startX, int startY) {
        int curY = startY;
        int curX = startX;
        char chars[] = text;

        int firstLine, lastLine;
        firstLine = pageStarts[pageNumber - 1];
        if (pageNumber < pageCount) {
            lastLine = pageStarts[pageNumber] - 1;
        } else {
            lastLine = lineCount;
        }
        Font font = g.getFont();
        switch (mode) {
            case 4:
                // scrolling credits: all lines move upwards inside the clip area
                int line = pageStarts[0];
                int lastScrollLine = lineCount;
                int bottom = startY + viewHeight;
                // Grows by one pixel per call. Past contentHeight + viewHeight, or at -1, it
                // restarts at lineSpacing so the roll begins again at the bottom.
                if (scrollPos >= 0 && scrollPos <= contentHeight + viewHeight) {
                    scrollPos++;
                } else {
                    scrollPos = lineSpacing;
                }
                // The first line sits scrollPos above the bottom edge, and each later line sits
                // one lineSpacing lower.
                int y2 = bottom - scrollPos;
                // Confines the roll to the box, and the clip is still set when the method returns.
                g.setClip(startX, startY, lineWidth, viewHeight);
                do {
                    int start = lineStarts[line - 1];
                    int end = lineEnds[line - 1];
                    int len = end - start;
                    // Empty lines keep their row but are not drawn, and neither are lines wholly
                    // outside the box.
                    if (len != 0 && y2 > (startY - lineSpacing) && y2 < bottom) {
                        // Centres the line: (lineWidth - text width) / 2.
                        g.drawChars(chars, start, len, startX + (lineWidth - font.charsWidth(chars, start, len)) / 2, y2, Graphics.TOP | Graphics.LEFT);
                    }
                    y2 += lineSpacing;
                } while (line++ < lastScrollLine);
                break;
            case 3:
                do {
                    int start = lineStarts[firstLine - 1];
                    int end = lineEnds[firstLine - 1];
                    int len = end - start;
                    if (len != 0) {
                        g.drawChars(chars, start, len, startX + (lineWidth - font.charsWidth(chars, start, len)) / 2, curY, Graphics.TOP | Graphics.LEFT);
                    }
                    curY += lineSpacing;
                } while (firstLine++ < lastLine);
                break;

            default:
                do {
                    int start = lineStarts[firstLine - 1];
                    int end = lineEnds[firstLine - 1];
                    int len = end - start;
                    if (len != 0) {
                        g.drawChars(chars, start, len, curX, curY, Graphics.TOP | Graphics.LEFT);
                    }
                    curY += lineSpacing;
                } while (firstLine++ < lastLine);
                break;
        }
    }

    /**
     * The buffers hold at most 100 lines, 30 pages and 100 page-break entries; more text overflows
     * them and throws.
     */
    public final void layout(Font font, int mode, int width, int height) {
        if (text == null) {
            throw new NullPointerException();
        }
        lineWidth = width;
        viewHeight = height;
        char[] script = text;
        this.mode = mode;
        int[] startBuf = new int[100];
        int[] endBuf = new int[100];
        int[] pageBuf = new int[30];
        int[] speakerBuf = new int[100];
        int remainHeight = height;
        int totalWidth = 0;
        int y = 0;
        int lineCount = 0;
        int pageCount = 0;
        int speakerCount = 0;
        boolean newPage = true;

        boolean flag = false;
        if (layoutMode == 0) {
            // break lines by character width
            while (y < textLength) {
                startBuf[lineCount++] = y;
                if (remainHeight >= height) {
                    pageBuf[pageCount++] = lineCount;
                    remainHeight = lineSpacing - 3;
                    // speakerPages records page numbers, not line numbers: the first page and
                    // each page opened by a forced page break.
                    if (newPage) {
                        speakerBuf[speakerCount++] = pageCount;
                        newPage = false;
                    }
                }
                // This local lineWidth shadows the field. It adds the width of each next
                // character, so the line stops once the measured width reaches width.
                int lineWidth = font.charWidth(script[y]);
                while (lineWidth < width && y < textLength) {
                    char c = script[y++];
                    if (c == '\\') {
                        char next = script[y];
                        if (next == ESCAPE_CODES[0]) {
                            flag = true;
                            y++;
                            break;
                        }
                        if (next == ESCAPE_CODES[1]) {
                            flag = true;
                            // Together with the lineSpacing added below, this makes the next line
                            // open a new page.
                            remainHeight = height;
                            newPage = true;
                            y++;
                            break;
                        }
                    }
                    // At the end of the text, the index is clamped to the last character.
                    lineWidth += font.charWidth(script[y < textLength ? y : textLength - 1]);
                }

                // After an escape, y points past the backslash and its code, so y - 2 ends the
                // line before the backslash. Example: two letters, a backslash and a code give y
                // 4, a line end of 2, and a next line starting at 4.
                endBuf[lineCount - 1] = flag ? y - 2 : y;
                flag = false;
                remainHeight += lineSpacing;
            }
        } else {
            // break lines at word boundaries
            int up = 0;
            int down = 0;
            int wordWidth = 0;
            while (y < textLength) {
                startBuf[lineCount++] = up;
                if (remainHeight >= height) {
                    pageBuf[pageCount++] = lineCount;
                    remainHeight = lineSpacing - 3;
                    if (newPage) {
                        speakerBuf[speakerCount++] = pageCount;
                        newPage = false;
                    }
                }
                do {
                    if (y >= textLength) {
                        break;
                    }
                    char c = script[y++];
                    if (c == '\\') {
                        char next = script[y];
                        if (next == ESCAPE_CODES[0]) {
                            flag = true;
                            y++;
                            up = y;
                            // Both escapes cut the line before the backslash, start the next line
                            // after the code, and reset the widths.
                            down = y - 2;
                            totalWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                        if (next == ESCAPE_CODES[1]) {
                            flag = true;
                            remainHeight = height;
                            newPage = true;
                            y++;
                            up = y;
                            down = y - 2;
                            totalWidth = 0;
                            wordWidth = 0;
                            break;
                        }
                    } else if (c == ' ' || y >= textLength) {
                        // A word that would overflow ends the line at the previous space. y steps
                        // back so the next line re-reads this space, and the word's width carries
                        // over as totalWidth.
                        if (totalWidth + wordWidth > width) {
                            totalWidth = wordWidth;
                            wordWidth = 0;
                            y--;
                            break;
                        }
                        totalWidth += wordWidth;
                        wordWidth = 0;
                        up = y;
                        down = y - 1;
                    }
                    wordWidth += font.charWidth(script[y < textLength ? y : textLength - 1]);
                } while (true);

                // Without an escape at the end, the last line runs to the end of the text.
                if (y >= textLength && !flag) {
                    down = textLength;
                }
                flag = false;
                endBuf[lineCount - 1] = down;
                remainHeight += lineSpacing;
            }
        }

        lineStarts = new int[lineCount];
        System.arraycopy(startBuf, 0, lineStarts, 0, lineCount);

        lineEnds = new int[lineCount];
        System.arraycopy(endBuf, 0, lineEnds, 0, lineCount);

        pageStarts = new int[pageCount];
        System.arraycopy(pageBuf, 0, pageStarts, 0, pageCount);

        speakerPages = new int[speakerCount];
        System.arraycopy(speakerBuf, 0, speakerPages, 0, speakerCount);

        this.lineCount = lineCount;
        this.pageCount = pageCount;
        // Mode 4 restarts once scrollPos passes this plus viewHeight. Example: 20 lines at spacing
        // 15 give 310.
        contentHeight = lineSpacing * lineCount + 10;
    }

    /**
     * Reads a two-bytes-per-character resource and keeps the characters between the first and
     * second closing-style tag that match TAGS[section]. For section 5 that tag also has
     * suffix appended. CR and LF are dropped, and at most 1024 characters fit. Reaching EOF
     * just ends the text, and other IO errors become IllegalArgumentException.
     */
    public final void loadText(String path, int section, String suffix) {
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            int charCount = 0;
            int headLen = TAGS[section].length;
            char[] head;
            // Section 5 matches its tag followed by suffix, so one resource can hold several such
            // sections.
            if (section == 5) {
                head = new char[headLen + suffix.length()];
                System.arraycopy(TAGS[section], 0, head, 0, headLen);
                char[] nameChars = suffix.toCharArray();
                System.arraycopy(nameChars, 0, head, headLen, nameChars.length);
                headLen += suffix.length();
            } else {
                head = new char[headLen];
                System.arraycopy(TAGS[section], 0, head, 0, headLen);
            }
            char tagBuf[] = new char[10];
            int tagLen = 0;
            char textBuf[] = new char[1024];
            boolean flagSaveText = false;
            boolean flagFoundHead = false;
            boolean flagEnd = false;
            // skip the byte order mark
            readChar(stream);
            try {
                do {
                    char c = readChar(stream);

                    if (c != '\n' && c != '\r') {
                        if (c == '<') {
                            if ((c = readChar(stream)) == '/') {
                                do {
                                    // Collects the closing tag name up to '>', then drops the '>'
                                    // before comparing it with head.
                                    tagBuf[tagLen++] = readChar(stream);
                                } while (tagBuf[tagLen - 1] != '>');
                                tagLen--;
                                if (tagLen == headLen) {
                                    for (int i2 = 0; i2 < tagLen; i2++) {
                                        if (tagBuf[i2] != head[i2]) {
                                            tagLen = 0;
                                            break;
                                        }
                                    }

                                    if (tagLen != 0) {
                                        // The first matching closing tag starts capture. The
                                        // second stops it before any of its characters are stored.
                                        if (flagFoundHead) {
                                            flagEnd = true;
                                        } else {
                                            flagFoundHead = true;
                                        }
                                    }
                                }
                                tagLen = 0;
                            }
                        } else if (flagFoundHead) {
                            // Capture begins at the first ordinary character after the first
                            // matching tag.
                            flagSaveText = true;
                        }
                        if (flagFoundHead && flagSaveText) {
                            if (flagEnd) {
                                break;
                            }
                            textBuf[charCount++] = c;
                        }
                    }
                } while (true);
            } catch (EOFException _ex) {
            }
            stream.close();
            text = null;
            textLength = charCount;
            text = new char[textLength];
            System.arraycopy(textBuf, 0, text, 0, textLength);
            System.gc();
        } catch (IOException _ex) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads two bytes, low byte first: 0x41 then 0x00 gives 0x0041. read returns -1 at the end of
     * the stream, so the OR is negative if either byte is missing, and EOFException ends the
     * caller's loop.
     */
    public static final char readChar(DataInputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (char) ((ch2 << 8) + (ch1 << 0));
    }
}
