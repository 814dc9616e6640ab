import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Starts the game as the launcher does (GameMidlet, then I()) and presses keys on its canvas. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final int MENU = 2, GAME = 3, LOAD = 4, BATTLE = 5;

    final GameMidlet midlet;
    final Path saves;

    /** A game whose record store starts empty. */
    GameDriver() throws IOException {
        this(Files.createTempDirectory("rms"));
    }

    /** A game that keeps its record store in saves. */
    GameDriver(Path saves) {
        this.saves = saves;
        System.setProperty("rms.dir", saves.toString());
        midlet = new GameMidlet();
        midlet.I();
    }

    /** Ends the game loop and waits for the MIDlet to be destroyed, so another game can start. */
    void stop() throws InterruptedException {
        GameScreen.running = false;
        if (!midlet.awaitDestroyed(5000)) {
            throw new AssertionError("game loop did not end");
        }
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
        sleep(200);
    }

    /** Moves the title menu's highlight to item and chooses it. */
    void choose(int item) {
        while (canvas().menuIndex != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    void toMenu() {
        if (!waitFor(15, () -> GameScreen.state == MENU)) {
            throw new AssertionError("title menu not reached");
        }
        sleep(300);
    }
}
