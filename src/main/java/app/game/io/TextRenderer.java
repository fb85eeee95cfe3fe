/*
 * Lays out text held as UTF-16 shorts into rows that fit a box width, then groups the rows into
 * pages by how many line steps fit the box height. drawText builds the layout once and keeps it
 * until reset. drawBlock draws the current page and, when reveal is on, shows REVEAL_STEP more
 * characters on each call. nextPage and prevPage keep the page within getCount. Font metrics are a
 * static object built on first use and shared by all instances.
 */
package app.game.io;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字框：把一段文字排进 w×h 的框里，分页绘制。文字以 short[] 保存，每个 short 是一个 UTF-16 字符。
 * "#r" 换行。用系统小字体画，颜色取画笔当前颜色。
 */
public class TextRenderer {

    /** 共用的字体度量，第一次画字时才创建 */
    static TextMetrics metrics;

    static int[] palette = {0xffffff};

    static int glyphHeight = 14;

    /** 每帧显出的字数（逐字显示时） */
    static final int REVEAL_STEP = 2;

    private short[][] lines;

    private int boxWidth;

    private int linesPerPage = 1;

    private int lineStep;

    private int page;

    private int shown;

    private int total;

    /**
     * 读 .str 文件：第一行是条数，以后每行一条（UTF-8）。读不到时返回 null。
     */
    public static short[][] loadText(String path) {
        try {
            DataReader reader = new DataReader();
            reader.open(path);
            int count = Integer.parseInt(reader.readLine().trim());
            short[][] table = new short[count][];
            for (int i = 0; i < count; i++) {
                String line = reader.readLine();
                // Each char is cast to short unchanged, so decodeString gives back the same
                // string.
                char[] chars = line.toCharArray();
                table[i] = new short[chars.length];
                for (int j = 0; j < chars.length; j++) {
                    table[i][j] = (short) chars[j];
                }
            }
            reader.close();
            return table;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setColors(int[] colors, int width, int height) {
        palette = colors;
        // glyphHeight is the smallest line height used by later layouts.
        glyphHeight = height;
    }

    public static String decodeString(short[] s) {
        char[] chars = new char[s.length];
        for (int i = 0; i < s.length; i++) {
            chars[i] = (char) s[i];
        }
        return new String(chars);
    }

    /**
     * 滚动字幕每个字前进的像素数
     */
    public static int getScrollStep() {
        return getMetrics().cjkWidth;
    }

    /**
     * 不排版，画一行字
     */
    public static void drawTextLine(Painter g, short[] line, int x, int y, int anchor) {
        if (line == null) {
            return;
        }
        g.graphics.setFont(getMetrics().font);
        // An anchor of 0 becomes TOP|LEFT; any other value is passed through unchanged.
        g.drawString(decodeString(line), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    static TextMetrics getMetrics() {
        if (metrics == null) {
            metrics = new TextMetrics(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            metrics.measured = true;
            metrics.computeMetrics((byte) 16, (byte) 16, (byte) 8, (byte) 20);
        }
        return metrics;
    }

    public void reset() {
        lines = null;
        page = 0;
        shown = 0;
        total = 0;
    }

    /**
     * 排版。每帧都会调用，所以已排好时什么也不做，直到 reset。
     * reveal 为 true 时逐字显示；spacing 加在行距上。
     */
    public void drawText(short[] text, int w, int h, boolean reveal, int spacing) {
        if (lines != null || text == null) {
            return;
        }
        Font font = getMetrics().font;
        // For example, a font height of 12, glyphHeight 14 and spacing 2 give a lineStep of 16,
        // and a box height of 50 then holds 3 lines. The clamp below keeps a negative spacing from
        // leaving h / lineStep with a zero divisor.
        lineStep = Math.max(font.getHeight(), glyphHeight) + spacing;
        if (lineStep <= 0) {
            lineStep = 1;
        }
        linesPerPage = Math.max(1, h / lineStep);
        boxWidth = w;
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        int rowWidth = 0;
        for (int i = 0; i < text.length; i++) {
            char c = (char) text[i];
            // Both characters of "#r" are dropped. A '#' that is last, or not followed by 'r', is
            // laid out as an ordinary character.
            if (c == '#' && i + 1 < text.length && text[i + 1] == 'r') {
                i++;
                rows.addElement(row.toString());
                row = new StringBuffer();
                rowWidth = 0;
                continue;
            }
            int cw = font.charWidth(c);
            // A new row starts before any char that would overflow the width, but a row is never
            // left empty, so a char wider than w still gets a row. With w 20 and chars 8 wide, two
            // chars fit at 16, and the third would reach 24, so it starts the next row.
            if (rowWidth + cw > w && row.length() > 0) {
                rows.addElement(row.toString());
                row = new StringBuffer();
                rowWidth = 0;
            }
            row.append(c);
            rowWidth += cw;
        }
        // The last row is always added, even when empty, so any layout has at least one line.
        rows.addElement(row.toString());
        lines = new short[rows.size()][];
        total = 0;
        for (int i = 0; i < lines.length; i++) {
            char[] chars = ((String) rows.elementAt(i)).toCharArray();
            lines[i] = new short[chars.length];
            for (int j = 0; j < chars.length; j++) {
                lines[i][j] = (short) chars[j];
            }
            total += chars.length;
        }
        page = 0;
        shown = reveal ? 0 : total;
    }

    /**
     * 画当前页，逐字显示时每帧多显出几个字
     */
    public void drawBlock(Painter g, int x, int y) {
        if (lines == null) {
            return;
        }
        g.graphics.setFont(getMetrics().font);
        // left starts as the count of revealed chars, and the chars on earlier pages are taken off
        // it. With shown 10, linesPerPage 2, page 1, and page 0 holding lines of 4 and 3 chars, 3
        // chars of this page may show.
        int left = shown;
        for (int i = 0; i < page * linesPerPage && i < lines.length; i++) {
            left -= lines[i].length;
        }
        for (int i = 0; i < linesPerPage && left > 0; i++) {
            int n = page * linesPerPage + i;
            if (n >= lines.length) {
                break;
            }
            String s = decodeString(lines[n]);
            if (left < s.length()) {
                // A partly revealed line is cut short, and the loop ends once left is no longer
                // positive.
                s = s.substring(0, left);
            }
            left -= lines[n].length;
            g.drawString(s, x, y + i * lineStep, Graphics.TOP | Graphics.LEFT);
        }
        if (shown < total) {
            // The reveal moves forward only when this method is called, 2 chars per call, up to
            // total.
            shown = Math.min(total, shown + REVEAL_STEP);
        }
    }

    /**
     * 画当前页；pageArg 为 -1（多于一页）且 arrows 为真时，在框右边 w 像素处标出 当前页/总页数
     */
    public void drawBlock(Painter g, int x, int y, int pageArg, int w, boolean arrows) {
        drawBlock(g, x, y);
        if (lines != null && pageArg < 0 && arrows) {
            int color = g.graphics.getColor();
            // Palette entry 2 is used when it exists, otherwise entry 0; the caller's colour is
            // put back afterwards.
            g.setColor(palette[palette.length > 2 ? 2 : 0]);
            // The page number is drawn one line step below the page's last line slot, w pixels
            // left of the box's right edge.
            g.drawString(getCurrentPage() + "/" + getCount(), x + boxWidth - w, y + linesPerPage * lineStep,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
    }

    /**
     * 总页数
     */
    public int getCount() {
        if (lines == null) {
            return 0;
        }
        // This rounds up, so 7 lines at 3 per page give 3 pages.
        return (lines.length + linesPerPage - 1) / linesPerPage;
    }

    /**
     * 当前页，从 1 数起
     */
    public int getCurrentPage() {
        return page + 1;
    }

    public void nextPage() {
        if (page + 1 < getCount()) {
            page++;
        }
    }

    public void prevPage() {
        if (page > 0) {
            page--;
        }
    }

    /**
     * 文字已全部显出
     */
    public boolean isFinished() {
        return lines != null && shown >= total;
    }
}
