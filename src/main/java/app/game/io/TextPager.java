/*
 * Lays a String out once through a TextRenderer and draws it a page at a time. show copies the
 * chars into shorts and lays them out with reveal off, so each page appears whole. After that,
 * show does nothing until init or close clears the layout. drawAt sets the first palette colour
 * before drawing the current page.
 */
package app.game.io;

/**
 * 字符串分页框：把 String 排进 w×h 的框里分页绘制（"#r" 换行）。排版和绘制交给 TextRenderer。
 */
public class TextPager {

    private TextRenderer box = new TextRenderer();

    private int[] colors;

    /**
     * 设定字体和颜色表；不调用时用 TextRenderer 的系统小字体
     */
    public void load(TextMetrics m, int[] palette) {
        // metrics is static on TextRenderer, so the font chosen here applies to every TextRenderer
        // instance.
        TextRenderer.metrics = m;
        colors = palette;
    }

    /**
     * 清掉已排好的文字，下次 show 时重新排版
     */
    public void init() {
        box.reset();
    }

    /**
     * 排版；已有文字时什么也不做，保持当前页。reveal 不用：文字总是一次显出
     */
    public void show(String text, int w, int h, boolean reveal, int spacing) {
        if (!isEmpty() || text == null) {
            return;
        }
        char[] chars = text.toCharArray();
        short[] s = new short[chars.length];
        for (int i = 0; i < chars.length; i++) {
            s[i] = (short) chars[i];
        }
        box.drawText(s, w, h, false, spacing);
    }

    public void drawAt(Painter g, int x, int y) {
        if (colors != null) {
            g.setColor(colors[0]);
        }
        box.drawBlock(g, x, y);
    }

    /**
     * 还没有排好的文字时为真
     */
    public boolean isEmpty() {
        // Any laid-out text has at least one line, and so at least one page, which means a zero
        // count happens only when nothing is laid out.
        return box.getCount() == 0;
    }

    /**
     * 总页数
     */
    public int getPageCount() {
        return box.getCount();
    }

    /**
     * 当前页，从 1 数起
     */
    public int getCurrentPage() {
        return box.getCurrentPage();
    }

    public void close() {
        box.reset();
    }

    public void selectPrev() {
        box.prevPage();
    }

    public void selectNext() {
        box.nextPage();
    }
}
