import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu or text screen that MainCanvas paints below the header and feeds keys to. Up (-1) and
 * down (-2) move among the items that can be chosen, scrolling a screen taller than its height;
 * select (-5) chooses the selected item, and the soft keys -6 and -7 choose leftItem and rightItem.
 * Choosing a link shows its target; choosing any other item steps its value, if it has values,
 * and tells the owner.
 */
public class ScreenView {

    public static Display display;
    public static MainCanvas mainCanvas;
    /** The animated menu sprite, painted beside the selected item */
    public static Sprite sprite;
    /** A link labelled "back" that shows the parent of the screen it is chosen on */
    public static MenuItem backLink = new MenuItem(5, new Object[]{MainCanvas.texts[15], null});
    /** The screen on show, null while the game screen is up */
    public static ScreenView active;

    public int height;
    private int width;
    /** Room above the first item */
    public int topOffset = 4;
    public int textWidth;
    /** Most lines wrapText gives a score row */
    public int lineLimit;
    /** Room above each text that addText adds */
    public int lineGap = 2;
    /** Items are laid out in rows of this many columns */
    public int columnCount = 1;
    /** Items are centred across the width rather than drawn from the left margin */
    public boolean wide;
    public MenuItem leftItem;
    public MenuItem rightItem;
    public MainCanvas owner;
    public ScreenView parent;
    /** Index of the selected item, which is the one chosen by select */
    public int selectedIndex = -1;

    final Vector items = new Vector();
    private int[] itemTops = new int[0];
    private int contentHeight;
    private int scroll;

    public ScreenView(int width, int height) {
        this.width = width;
        this.height = height;
        textWidth = width - 8;
        lineLimit = height / GMIDlet.defaultFont.getHeight();
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    /** Adds a line (type 1) or a text wrapped to textWidth (type 2). */
    public MenuItem addText(int type, String text) {
        MenuItem item = new MenuItem(type, type == 2 ? (Object) wrapText(text, textWidth, GMIDlet.defaultFont) : text);
        item.gap = lineGap;
        addItem(item);
        return item;
    }

    /** Places the items: each row starts below the tallest item of the row before. */
    public void layout() {
        itemTops = new int[items.size()];
        int y = topOffset;
        int rowHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            itemTops[i] = y + item.gap;
            rowHeight = Math.max(rowHeight, item.gap + item.getHeight());
            if ((i + 1) % columnCount == 0 || i == items.size() - 1) {
                y += rowHeight;
                rowHeight = 0;
            }
        }
        contentHeight = y;
    }

    public void onShow() {
        active = this;
        if (!canChoose(selectedIndex)) {
            selectedIndex = -1;
            select(1);
        }
        GMIDlet.setCommandLabels(label(leftItem), label(rightItem));
    }

    public void onEvent(int keyCode) {
        switch (keyCode) {
            case -1:
                move(-1);
                break;
            case -2:
                move(1);
                break;
            case -5:
                choose(canChoose(selectedIndex) ? (MenuItem) items.elementAt(selectedIndex) : null);
                break;
            case -6:
                choose(leftItem);
                break;
            case -7:
                choose(rightItem);
                break;
            default:
                break;
        }
        mainCanvas.repaint();
    }

    public void paint(Graphics g) {
        Font font = GMIDlet.defaultFont;
        g.setFont(font);
        g.setClip(0, 0, width, height);
        int columnWidth = width / columnCount;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            int x = (i % columnCount) * columnWidth;
            int y = itemTops[i] - scroll;
            int centre = x + columnWidth / 2;
            if (item.type == 6) {
                byte[] image = (byte[]) item.data;
                if (GMIDlet.images[image[0]] != null) {
                    GMIDlet.drawStoredImage(image[0], (image[1] & Graphics.HCENTER) != 0 ? centre : x, y, image[1]);
                }
            } else if (item.type == 7) {
                byte[] bar = (byte[]) item.data;
                int barX = centre - bar[1] / 2;
                g.setColor(0xffffff);
                g.drawRect(barX, y, bar[1] - 1, bar[2] - 1);
                g.fillRect(barX + 2, y + 2, (bar[1] - 4) * Math.min(bar[0], 100) / 100, bar[2] - 4);
            } else {
                String[] lines = item.type == 2 ? (String[]) item.data : new String[]{label(item)};
                g.setColor(item.color);
                if (i == selectedIndex) {
                    g.setColor(0x304080);
                    g.fillRect(x, y - 1, columnWidth, item.getHeight() + 2);
                    g.setColor(MainCanvas.COLOR_WHITE);
                }
                for (int j = 0; j < lines.length; j++) {
                    int lineY = y + j * font.getHeight();
                    if (wide) {
                        g.drawString(lines[j], centre, lineY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(lines[j], x + 4, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (i == selectedIndex && sprite != null) {
                    sprite.update();
                    sprite.paint(x + 10, y + item.getHeight() / 2);
                }
            }
        }
    }

    /** Splits text at spaces and line breaks into lines no wider than width. */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            } else if (end == start && text.charAt(end) != '\n') {
                // a single character wider than the line still takes one line
                end++;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end;
            if (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                start++;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Wraps with the default font and keeps at most lineLimit lines. */
    public static String[] wrapText(String text, int width, int lineLimit) {
        String[] lines = wrapText(text, width, GMIDlet.defaultFont);
        if (lines.length <= lineLimit) {
            return lines;
        }
        String[] kept = new String[lineLimit];
        System.arraycopy(lines, 0, kept, 0, lineLimit);
        return kept;
    }

    private boolean canChoose(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }
        int type = ((MenuItem) items.elementAt(index)).type;
        return type == 0 || type == 5;
    }

    /** Selects the next item that can be chosen in the direction given; with none, scrolls a line. */
    private void move(int direction) {
        if (!select(direction)) {
            scroll += direction * GMIDlet.defaultFont.getHeight();
            scroll = Math.max(0, Math.min(scroll, contentHeight - height));
        }
    }

    private boolean select(int direction) {
        for (int i = selectedIndex + direction; i >= 0 && i < items.size(); i += direction) {
            if (canChoose(i)) {
                selectedIndex = i;
                int bottom = itemTops[i] + ((MenuItem) items.elementAt(i)).getHeight();
                if (bottom > scroll + height) {
                    scroll = bottom - height;
                } else if (itemTops[i] < scroll) {
                    scroll = itemTops[i];
                }
                return true;
            }
        }
        return false;
    }

    private void choose(MenuItem item) {
        if (item == null) {
            return;
        }
        if (item.type == 5) {
            Object[] link = (Object[]) item.data;
            mainCanvas.showScreen(link[1] != null ? (ScreenView) link[1] : parent);
            return;
        }
        if (item.data instanceof String[]) {
            item.setValue((item.getValue() + 1) % ((String[]) item.data).length);
        }
        if (owner != null) {
            owner.onItemAction(item, this);
        }
    }

    private static String label(MenuItem item) {
        if (item == null) {
            return null;
        }
        if (item.type == 5) {
            return (String) ((Object[]) item.data)[0];
        }
        if (item.data instanceof String[]) {
            return ((String[]) item.data)[item.getValue()];
        }
        return (String) item.data;
    }
}
