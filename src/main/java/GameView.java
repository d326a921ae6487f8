/*
 * A full-screen canvas that passes painting, key presses, key releases and hide events on to the
 * Main instance it was given, which does the actual work.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
    private final Main game;

    public GameView(Main game) {
        // Passing false keeps key events coming, so keyPressed and keyReleased get called.
        super(false);
        this.game = game;
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        game.paint(g, 130, 130);
    }

    public final void showNotify() { }

    public final void hideNotify() {
        game.onHidden();
    }

    public final void keyPressed(int keyCode) {
        game.onKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        game.onKeyReleased(keyCode);
    }

    /**
     * repaint only queues a redraw, and paint runs later on the UI thread.
     */
    public final void requestRepaint() {
        repaint();
    }
}
