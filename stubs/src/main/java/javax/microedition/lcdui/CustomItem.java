/*
 * Stand-in for MIDP 2.0's CustomItem, in place of MicroEmulator 2.0.4's, whose CustomItem never
 * takes the focus, so no key, traversal or select key ever reaches it (and whose getGameAction
 * always answers 0). This one stands before MicroEmulator's on the classpath and behaves as a
 * phone's: a Form focuses it; the up and down keys reach its traverse(), which keeps the focus
 * while it returns true; the other keys reach keyPressed() (the select key fires the item's default
 * command, as MicroEmulator's Form does for every focused item); getGameAction maps the key as the
 * device does. Painting and sizes are MicroEmulator's: the label, then paint() with the preferred
 * content size.
 */
package javax.microedition.lcdui;

public abstract class CustomItem extends Item {
    protected static final int TRAVERSE_HORIZONTAL = 1;
    protected static final int TRAVERSE_VERTICAL = 2;
    protected static final int KEY_PRESS = 4;
    protected static final int KEY_RELEASE = 8;
    protected static final int KEY_REPEAT = 16;
    protected static final int POINTER_PRESS = 32;
    protected static final int POINTER_RELEASE = 64;
    protected static final int POINTER_DRAG = 128;
    protected static final int NONE = 0;

    int width;
    int height;
    private final int[] visible = new int[4];
    private boolean inside;

    protected CustomItem(String label) {
        super(label);
    }

    public int getGameAction(int keyCode) {
        return Display.getGameAction(keyCode);
    }

    protected final int getInteractionModes() {
        return TRAVERSE_VERTICAL | KEY_PRESS;
    }

    protected abstract int getMinContentHeight();

    protected abstract int getMinContentWidth();

    protected abstract int getPrefContentHeight(int width);

    protected abstract int getPrefContentWidth(int height);

    protected abstract void paint(Graphics g, int w, int h);

    protected void hideNotify() {
    }

    protected void showNotify() {
    }

    protected void sizeChanged(int w, int h) {
    }

    protected final void invalidate() {
        repaintOwner();
    }

    protected final void repaint() {
        super.repaint();
    }

    protected final void repaint(int x, int y, int w, int h) {
        repaint();
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return false;
    }

    protected void traverseOut() {
    }

    boolean isFocusable() {
        return true;
    }

    int paint(Graphics g) {
        width = getPrefContentWidth(-1);
        height = getPrefContentHeight(-1);
        paintContent(g);
        g.translate(0, super.getHeight());
        paint(g, width, height);
        return height;
    }

    int getHeight() {
        return super.getHeight() + height;
    }

    /**
     * The Form's traversal: 0 keeps the focus here (nothing to scroll), OUTOFITEM moves it on. The
     * Form gives the focus without a traversal, so the first key first enters the item (NONE).
     */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        Screen screen = getOwner();
        int viewportHeight = screen == null ? bottom - top : screen.getHeight();
        visible[2] = width;
        visible[3] = height;
        if (!inside) {
            inside = traverse(NONE, width, viewportHeight, visible);
        }
        if (inside && traverse(gameKeyCode, width, viewportHeight, visible)) {
            repaint();
            return 0;
        }
        inside = false;
        traverseOut();
        return OUTOFITEM;
    }
}
