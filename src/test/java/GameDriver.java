import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Starts the game as the launcher does (GameMidlet, then I()) and presses keys on its canvas. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final int MENU = 2, GAME = 3, BATTLE = 5;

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

    BattleCanvas scene() {
        return canvas().scene;
    }

    /** New game from the title, the story skipped, up to chapter 1's intro talk. */
    BattleCanvas newGame() {
        toMenu();
        choose(0);
        press(BACK);
        return toTalk();
    }

    /** Waits for a chapter's intro talk to be on screen. */
    BattleCanvas toTalk() {
        if (!waitFor(15, () -> GameScreen.state == BATTLE && scene() != null && scene().talkLineCount > 0)) {
            throw new AssertionError("intro talk not reached");
        }
        return scene();
    }

    /** Waits for chapter n's intro talk. */
    BattleCanvas toTalkOf(int n) {
        if (!waitFor(15, () -> GameScreen.chapter == n && GameScreen.state == BATTLE && scene() != null
                && scene().stageIndex == n && scene().talkLineCount > 0)) {
            throw new AssertionError("chapter " + n + " not reached");
        }
        return scene();
    }

    Walker unit(int id) {
        return (Walker) scene().unitsById.get(String.valueOf(id));
    }

    /**
     * Ends the intro talk with the gauges set so that unit id takes the first turn, and waits until
     * its turn has started: the command wheel for a hero, the AI turn for an enemy.
     */
    Walker firstTurnTo(int id) {
        BattleCanvas scene = scene();
        for (int n = 0; n < scene.unitList.size(); n++) {
            Walker unit = (Walker) scene.unitList.elementAt(n);
            unit.gauge.tens = unit.id == id ? 139 : 0;
            unit.gauge.units = 0;
        }
        press(FIRE);
        Walker unit = unit(id);
        if (!waitFor(10, () -> scene.selectedUnit == unit && idle())) {
            throw new AssertionError("no turn for unit " + id);
        }
        return unit;
    }

    /** True while the battle waits for the player or runs the AI, with no script playing. */
    boolean idle() {
        return GameScreen.state == GAME && !scene().endTurnPending && !scene().moveConfirmed
                && !scene().attackConfirmed;
    }

    /** Moves the battle cursor to (col, row) with the arrow keys. */
    void aim(int col, int row) {
        BattleCanvas scene = scene();
        while (scene.cursorRow > row) {
            press(UP);
        }
        while (scene.cursorRow < row) {
            press(DOWN);
        }
        while (scene.cursorCol > col) {
            press(LEFT);
        }
        while (scene.cursorCol < col) {
            press(RIGHT);
        }
    }

    /** Turns the command wheel to item (0 move, 1 act, 2 wait, 3 status) and chooses it. */
    void command(int item) {
        while (scene().menuCursorItem != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Moves the unit whose turn it is to (col, row) and waits for the walk to end. */
    void move(int col, int row) {
        command(0);
        aim(col, row);
        press(FIRE);
        if (!waitFor(10, () -> scene().subPhase == -1 && idle())) {
            throw new AssertionError("move did not end");
        }
    }

    /** Chooses Act, the skill at index, and the target cell, and waits for the skill to play out. */
    void act(int skill, int col, int row) {
        command(1);
        while (scene().menuIndex < skill) {
            press(DOWN);
        }
        press(FIRE);
        aim(col, row);
        press(FIRE);
        press(FIRE);
        if (!waitFor(10, () -> scene().subPhase == -1 && idle())) {
            throw new AssertionError("skill did not end");
        }
    }

    void toMenu() {
        if (!waitFor(15, () -> GameScreen.state == MENU)) {
            throw new AssertionError("title menu not reached");
        }
        sleep(300);
    }
}
