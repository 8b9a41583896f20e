/**
 * One entry of a ScreenView. The type tells what data holds:
 * 0 an entry that can be chosen, with a String label, or a String[] of values that choosing it
 * steps through; 1 a line of text; 2 a text wrapped into lines (String[], made by
 * ScreenView.addText); 5 a link {label, ScreenView target}, whose null target is the parent of the
 * screen it is chosen on; 6 an image {image index, anchor}; 7 a progress bar {percent, width,
 * height}.
 */
public class MenuItem {

    final int type;
    public Object data;
    /** Room above the item, in pixels */
    public int gap = 3;
    public int color = MainCanvas.COLOR_DARK;
    private int value;

    public MenuItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getHeight() {
        int lineHeight = GMIDlet.defaultFont.getHeight();
        switch (type) {
            case 2:
                return ((String[]) data).length * lineHeight;
            case 6:
                int index = ((byte[]) data)[0];
                return GMIDlet.images[index] == null ? 0 : GMIDlet.getImageHeight(index);
            case 7:
                return ((byte[]) data)[2];
            default:
                return lineHeight;
        }
    }

    /** Index of the value shown, for an item with a String[] of values */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
