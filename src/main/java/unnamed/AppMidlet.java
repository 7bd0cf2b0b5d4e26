package unnamed;

/** The MIDlet that the manifest names: it creates the game canvas. */
public final class AppMidlet extends GameMidlet {

    public AppMidlet() {
        // The tests reach this canvas through the static canvas field of GameMidlet.
        super(new GameCanvas());
    }
}
