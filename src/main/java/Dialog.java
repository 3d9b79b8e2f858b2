/*
 * Holds the pre-match dialog as static state shared with its caller. choose reads key bits, moves
 * mode forward and reports what the caller should do, and draw renders the page that mode points
 * at. mode runs from 1 to 4 and indexes pages from one, so draw must only see values in that
 * range.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Pages shown before live play: page 1 asks whether to start the match, pages 2 to 4 give the
 * controls. Keys come in as bits: 0x10 fire or 5, 0x20 left soft, 0x40 right soft.
 */
final class Dialog {
    /**
     * Static, so the page reached is kept across matches; only confirming the last page sets it
     * back to 1.
     */
    public static int mode = 1;
    public static int selected;
    private static final String[][] pages = {
        {"开始比赛吗？"},
        {"<发球>", "按住确认键蓄力，", "放开后发球。"},
        {"<普通回球>", "方向键移动，确认", "键蓄力自动击回。"},
        {"<扣杀/高吊>", "近网回球为扣杀。", "0键：高吊球"}
    };

    /**
     * Answers 0 to stay, 1 to go back to the menu (right soft on page 1) and 2 to start play
     * (confirming page 4, which turns back to page 1). Fire, 5 or left soft moves to the next
     * page.
     */
    public static int choose(int keys) {
        if (mode == 1 && (keys & 0x40) != 0) {
            return 1;
        }
        // 0x30 joins fire (0x10) and left soft (0x20), so either one turns the page.
        if ((keys & 0x30) != 0) {
            if (mode == pages.length) {
                mode = 1;
                return 2;
            }
            mode++;
        }
        return 0;
    }

    /**
     * Writes the current page's lines centred on x, lineHeight apart, from y down.
     */
    public static void draw(Graphics g, int x, int y, int lineHeight) {
        // mode counts pages from 1, so page 1 is pages[0].
        String[] lines = pages[mode - 1];
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
