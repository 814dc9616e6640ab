import java.util.function.BooleanSupplier;

/** Starts the game as the launcher does (GameMidlet, then I()) and presses keys on its canvas. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final int MENU = 2, GAME = 3, LOAD = 4, BATTLE = 5;

    final GameMidlet midlet;

    GameDriver() {
        midlet = new GameMidlet();
        midlet.I();
    }

    GameScreen canvas() {
        return GameMidlet.canvas;
    }

    /** Waits up to seconds for the condition; false if it never held. */
    static boolean waitFor(double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds the key for three frames, then lets it go and waits two more, as a player's tap. */
    void press(int keyCode) {
        canvas().keyPressed(keyCode);
        sleep(150);
        canvas().keyReleased(keyCode);
        sleep(100);
    }

    void toMenu() {
        if (!waitFor(15, () -> GameScreen.state == MENU)) {
            throw new AssertionError("title menu not reached");
        }
        sleep(300);
    }
}
