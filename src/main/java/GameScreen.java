/*
 * A game canvas that runs its own loop thread. Each pass loads the images the current state needs,
 * advances the intro counter or the scene, repaints, applies the latched key, and then sleeps to
 * fill out frameSleep milliseconds. The static state value (LOGO, MENU, GAME, LOAD, BATTLE, STORY,
 * EXIT) decides what paint draws and where keys go, and inside MENU the screenMode field picks the
 * main menu, the help pages or the sound settings. Key events are reduced to the static keyState,
 * which handleInput reads on the loop thread. Progress lives in the "RS_Angel" record store: the
 * continue entry reads it into BattleCanvas.heroStats and chapter, and the loading screen writes
 * it when saveRequested is set.
 */
import com.a.a.e.c;
import com.a.a.e.l;
import com.a.a.e.o;
import com.a.a.e.p;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameScreen extends c implements Runnable {

    public static int drawCount;
    /**
     * The constructor fixes the screen at 176 by 220, and every layout position below is worked
     * out from these two values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Logical key: 0 none, 1 up, 2 down, 3 left, 4 right, 5 fire, 7 back. keyPressed sets it,
     * keyReleased clears it, and handleInput clears 5 and 7 after one use.
     */
    public static int keyState;
    /**
     * Goes up by one per loop pass only while state is LOGO, and it is the clock for the drawIntro
     * timeline.
     */
    public int tickCounter;
    /**
     * Map built by MapLoader in the LOAD state. Paint drops the reference whenever it draws the
     * logo, menu or story screens.
     */
    public BattleCanvas scene;
    public com.a.a.l.f recordStore;
    /**
     * frameStart, frameEnd and frameTime measure one loop pass, so run can sleep for the rest of
     * frameSleep.
     */
    public long frameStart;
    public long frameEnd;
    public long frameTime;
    public static p selectLeftImage;
    public static p selectRightImage;
    public static SoundPlayer music;
    public static p backImage;
    public static p menuImage;
    public static p logoBackground;
    public static p selectImage;
    /**
     * Loop condition for run. When it is false, paint draws nothing.
     */
    public static boolean running;
    public static int state;
    private static final int LOGO = 1;
    private static final int MENU = 2;
    private static final int GAME = 3;
    private static final int LOAD = 4;
    private static final int BATTLE = 5;
    private static final int STORY = 6;
    private static final int EXIT = 7;
    /**
     * The two splash images, needed only for ticks 0 to 39 of the intro. The MENU branch of
     * loadImages frees them.
     */
    public p[] logoImages;
    /**
     * Index 0 to 4 into menuWidths and menuXOffsets. handleMenuKey treats these as new game,
     * continue, help, settings and exit.
     */
    public int menuIndex = 0;
    public Vector storyLines = null;
    /**
     * Frames to wait before the menu accepts another key. handleKey sets it to 4 and drawFrame
     * counts it down once per paint.
     */
    public int inputDelay = 0;
    /**
     * startGame sets this flag and drawLoading consumes it, so the save is written on the first
     * loading-screen paint.
     */
    public static boolean saveRequested = false;
    public static boolean soundOn = true;
    public static int volume = 40;
    public p logoImage;
    public p mobileImage;
    public p softstarImage;
    public p starImage;
    /**
     * When false, the next handleInput pass does nothing except set it back to true, so one pass
     * of input is swallowed.
     */
    public static boolean skipInput = true;
    public static l menuFont;
    public static l textFont;
    public static l smallFont;
    public static String storyText;
    /**
     * Cycles 0 to 3 and picks one quarter of the four-frame sprite strips, such as selectImage,
     * for the blinking cursors.
     */
    public static int animFrame;
    public static Runtime runtime;
    public static String helpText;
    /**
     * Help-text paging state. It stays null or -1 until the first drawHelp call wraps helpText.
     */
    public static Vector pageLines;
    public static int pageCount;
    public static int currentPage;
    public static int linesPerPage;
    /**
     * 0 is the main menu, 4 the help pages and 5 the settings. drawFrame and handleKey act on only
     * these three values; any other value falls to their default cases.
     */
    public int screenMode = 0;
    /**
     * menuImage holds all menu labels side by side. Each label starts at its offset here and is
     * menuWidths wide. Index 1, for example, covers columns 60 to 89.
     */
    public static final int[] menuXOffsets = new int[]{30, 60, 120, 150, 180};
    public static final int[] menuWidths = new int[]{30, 30, 30, 30, 30};
    /**
     * Chapter passed to MapLoader and stored as the last byte of a save. A new game sets it to 1,
     * and loadSave overwrites it. The value 6 set here only stands until one of those runs.
     */
    public static int chapter;
    public static int loadProgress;
    /**
     * Target duration of one loop pass in milliseconds. The story screen runs at 10 and every
     * other screen at 50.
     */
    public static long frameSleep = 50L;
    /**
     * Non-null only while loadImages is building a map in the LOAD state.
     */
    public static MapLoader loader;
    public static String prologueText;
    /**
     * Story scroll state: -1 in scrollTotal means the text has not been wrapped yet. scrollPos
     * counts frames, and scrollPhase gives one extra frame at the end.
     */
    public int scrollTotal = -1;
    public int scrollPos = 0;
    public int scrollPhase = -1;
    public int keyPressCount = 0;

    static {
        volume = 40;
        skipInput = true;
        menuFont = l.b(32, 1, 8);
        textFont = l.b(32, 1, 8);
        smallFont = l.b(64, 1, 8);
        storyText = null;
        animFrame = 0;
        runtime = null;
        helpText = null;
        pageLines = null;
        pageCount = -1;
        currentPage = -1;
        linesPerPage = -1;
        // New game sets chapter to 1 and loadSave replaces it, so this default is used only if
        // neither has run.
        chapter = 6;
        loadProgress = 0;
        frameSleep = 50L;
        loader = null;
        prologueText = "深夜，妮娅站在山顶注视着前方，黑暗的云层已经遮住了半边的天空，黑暗即将到来……";
        storyText = "在十几世纪以前，大海中的一座海底火山，不知何故突然爆发。它喷出的大量熔岩，覆盖了周围的海域，并冷却成为陆块。数年之后，这块陆块渐渐浮出水面，形成岛屿，也就是现在的爱斯嘉大陆。直到「奥特西丝」（水神所造出的第一个女人）的出现。她在此定居，并繁衍后代，建立了瓦尔克丽王国。十几个世纪以来，瓦尔克丽王国的居民一直过着安定祥和的日子，但是不明身份的敌人占领了瓦尔克丽王国的皇宫，俘虏了国王，但是没有留下任何消息就此消失了。国王在哪里？梦之老人是谁？面临浩劫，瓦尔克丽王国的继承人妮娅要拯救整个王国，故事从此开始。\n";
        // The help text starts with the same storyText, then the controls and tips. drawHelp wraps
        // this string once and pages through it.
        helpText = new StringBuffer().append("剧情介绍:\n").append(storyText)
                .append("操作方式：\n").append("上或数字〔2〕\n")
                .append("为向右上移动光标\n")
                .append("下或数字〔8〕\n")
                .append("为向左下移动光标\n")
                .append("左或数字〔4〕\n")
                .append("为向左上移动光标\n")
                .append("右或数字〔6〕\n")
                .append("为向右下移动光标\n")
                .append("左键为确定键，右键为返回上一步操作键\n")
                .append("其他提示：\n")
                .append("1 轮到我方行动时，按左键，此时头上选项消失，将光标移动到空地上，此时菜单选项显示，按动右键调出菜单，可以进行退出等操作\n")
                .append("2 游戏为自动保存关卡，通过一关后将自动保存。如果游戏失败或者退出将可以使用继续选项。\n")
                .append("3 在游戏中玩家可以绕到敌人背后或者侧面去攻击，这样将令敌人损失更多的血。\n")
                .append("制作人员：\n").append("策划：bluewave\n")
                .append("程序：kevin\n").append("美术：小明\n")
                .append("发行商：Android版本由示例游戏提供技术支持并代理发行")
                .append(" ").append("联系方式：010-55501234\n").append("service@publisher.example\n")
                .toString();
    }

    /**
     * Sets the static screen fields and state before the loop thread starts, because run and paint
     * read them at once.
     */
    public GameScreen() {
        this.setFullScreenMode(true);
        runtime = Runtime.getRuntime();
        music = new SoundPlayer(new String[]{"/title.mid", "/battle.mid", "/win.mid"});
        music.printMusicFiles();
        running = true;
        screenWidth = 176;
        screenHeight = 220;
        state = LOGO;
        // The loop runs on this new thread, so the constructor returns while the intro is still
        // being drawn.
        new Thread(this).start();
        System.gc();
    }

    /**
     * Returns true only when a record was read and parsed. An empty store is closed and gives
     * false, and any of the three store exceptions is printed and also gives false. Entries
     * already in heroStats under other ids are kept.
     */
    private boolean loadSave() {
        boolean r = false;
        try {
            // Opens the same store name that drawLoading writes to.
            this.recordStore = com.a.a.l.f.c("RS_Angel", true);
            if (this.recordStore.eq() == 0) {
                this.recordStore.ep();
                this.recordStore = null;
            } else {
                byte[] data;
                int i;
                // Three bytes per saved entry, followed by the chapter number
                data = this.recordStore.aT(this.recordStore.es() - 1);
                // The bound data.length - 1 keeps the trailing chapter byte out of the triples.
                // For 7 bytes, i takes 0 and 3, and data[6] is the chapter. Entries with the same
                // id overwrite each other in heroStats.
                for (i = 0; i < data.length - 1; i += 3) {
                    // The triple is type, level and exp, in that order, and the hero is stored
                    // under its type byte as a string key.
                    HeroStats hero = new HeroStats(data[i], data[i + 1], data[i + 2]);
                    BattleCanvas.heroStats.put(String.valueOf(data[i]), hero);
                }
                // The byte is signed, so chapter takes the stored low 8 bits read back as a byte.
                chapter = data[data.length - 1];
                this.recordStore.ep();
                this.recordStore = null;
                r = true;
            }
        } catch (com.a.a.l.h e) {
            e.printStackTrace();
        } catch (com.a.a.l.i e) {
            e.printStackTrace();
        } catch (com.a.a.l.g e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Does nothing while sound is off, so music that the settings screen released is not restarted
     * here.
     */
    public static void resumeMusic() {
        if (soundOn) {
            music.resume();
        }
    }

    /**
     * Draws the settings screen: the background, backImage, a 30-wide title label from menuImage
     * at y 31, and one of two 15-wide labels at y 96. soundOn chooses between columns 255 and 240.
     * The label placement uses the same centring arithmetic as drawMenu.
     */
    public static void drawSettings(o g) {
        int[] menuXPos = new int[]{210, 240, 255};
        int[] menuWidth = new int[]{30, 15, 15};
        int[] menuYPos = new int[]{31, 96, 96};
        g.f(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.e(0, 0, screenWidth, screenHeight);
        g.a(logoBackground, 0, 0, 0);
        g.a(backImage, screenWidth, screenHeight, 40);
        g.f((screenWidth / 2) - (menuWidth[0] / 2), menuYPos[0], menuWidth[0], menuImage.getHeight());
        g.a(menuImage, (screenWidth / 2) + ((menuImage.getWidth() / 2) - ((menuWidth[0] / 2) + menuXPos[0])), menuYPos[0], 17);
        if (soundOn) {
            g.f((screenWidth / 2) - (menuWidth[2] / 2), menuYPos[2], menuWidth[2], menuImage.getHeight());
            g.a(menuImage, (screenWidth / 2) + ((menuImage.getWidth() / 2) - ((menuWidth[2] / 2) + menuXPos[2])), menuYPos[2], 17);
        } else {
            g.f((screenWidth / 2) - (menuWidth[1] / 2), menuYPos[1], menuWidth[1], menuImage.getHeight());
            g.a(menuImage, (screenWidth / 2) + ((menuImage.getWidth() / 2) - ((menuWidth[1] / 2) + menuXPos[1])), menuYPos[1], 17);
        }
        // selectImage is a strip of four frames. Shifting it left by width * animFrame shows one
        // frame in the corner rectangle. For example, with a 64-wide strip, frame 2 is drawn at x
        // -32, so columns 32 to 47 land in 0 to 15.
        int width = selectImage.getWidth() / 4;
        int height = selectImage.getHeight();
        g.f(0, screenHeight - height, width, height);
        g.a(selectImage, 0 - (width * animFrame), screenHeight - height, 0);
    }

    /**
     * Wraps helpText only on the first call, so the font and width of that call fix the pages
     * until pageLines is cleared. Lines per page is height / font height, and pageCount rounds up.
     * With a 12-pixel font, 152 gives 12 lines, and 50 lines give 50 / 12 = 4 remainder 2, so 5
     * pages.
     */
    public static void drawHelp(o g, l font, int y, int width, int height) {
        l temp = g.bT();
        g.a(font);
        if (pageLines == null) {
            pageLines = StageLoader.wrapText(helpText, width, font);
            int linesPerPageDouble = height / font.getHeight();
            linesPerPage = linesPerPageDouble;
            pageCount = pageLines.size() / linesPerPageDouble;
            if (pageLines.size() % linesPerPage == 0) {
                pageCount = pageLines.size() / linesPerPage;
            } else {
                pageCount = (pageLines.size() / linesPerPage) + 1;
            }
            currentPage = 0;
        }
        g.f(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.e(0, 0, screenWidth, screenHeight);
        g.a(logoBackground, 0, 0, 0);
        g.setColor(0);
        g.c(255, 255, 255);
        g.a(backImage, screenWidth, screenHeight, 40);
        // Stops early on the last page once the index reaches the end of pageLines. A last page of
        // 2 lines draws only those 2.
        for (int i = 0; i < linesPerPage && pageLines.size() != (currentPage * linesPerPage) + i; i++) {
            StageLoader.drawOutlinedText(g, (String) pageLines.elementAt((currentPage * linesPerPage) + i), 255, 255, 255, 0, 0, 255, (screenWidth - width) / 2, y + ((i + 1) * font.getHeight()), 20);
        }
        int width2 = selectImage.getWidth() / 4;
        int height2 = selectImage.getHeight();
        // The top cursor appears only when an earlier page exists, and the bottom one only when a
        // later page exists. These match the bounds changePage enforces.
        if (currentPage > 0) {
            g.f((screenWidth - width2) / 2, (y - height2) + font.getHeight(), width2, height2);
            g.a(selectImage, animFrame * width2, 0, width2, height2, 3, (screenWidth - width2) / 2, (y - height2) + font.getHeight(), 0);
        }
        if (currentPage < pageCount - 1) {
            g.f((screenWidth - width2) / 2, (y + height) - height2 + font.getHeight(), width2, height2);
            g.a(selectImage, ((screenWidth - width2) / 2) - (animFrame * width2), (y + height) - height2 + font.getHeight(), 0);
        }
        // Puts back the value saved from g.bT() at the start, so callers keep their own font after
        // the help text is drawn.
        g.a(temp);
        g.f((screenWidth / 2) - (menuWidths[2] / 2), 30 - (menuImage.getHeight() / 2), menuWidths[2], menuImage.getHeight());
        g.a(menuImage, (screenWidth / 2) + ((menuImage.getWidth() / 2) - ((menuWidths[2] / 2) + menuXOffsets[2])), 30, 3);
    }

    /**
     * Scrolls storyText up through the given window by delta pixels per call. Each line starts
     * below the bottom edge and leaves past the top. When the count runs out, the screen hands
     * over to startGame. Called once per paint in the STORY state.
     */
    private void drawScrollingText(o g, l font, int x, int y, int width, int height, int delta) {
        animFrame++;
        animFrame %= 4;
        int lightWidth = selectImage.getWidth() / 4;
        int lightHeight = selectImage.getHeight();
        if (this.scrollTotal == -1) {
            this.storyLines = StageLoader.wrapText(storyText, width, font);
            // scrollTotal is text height / delta plus the window height, so the last line has time
            // to travel the full window. With 20 lines of 12 pixels, delta 1 and height 170, that
            // is 240 + 170 = 410 frames. The +1 branch covers text shorter than delta.
            if ((this.storyLines.size() * font.getHeight()) / delta == 0) {
                this.scrollTotal = (((this.storyLines.size() * font.getHeight()) / delta) + 1) + height;
                this.scrollPos = 0;
                this.scrollPhase = -1;
            } else {
                this.scrollTotal = ((this.storyLines.size() * font.getHeight()) / delta) + height;
                this.scrollPos = 0;
                this.scrollPhase = -1;
            }
            // Keeps at least enough frames for a line to cross the whole window when the text is
            // short.
            if (height / delta > this.scrollTotal) {
                this.scrollTotal = height / delta;
            }
        }
        l temp = g.bT();
        g.a(font);
        g.c(0, 0, 0);
        g.f(0, 0, screenWidth, screenHeight);
        g.e(0, 0, screenWidth, screenHeight);
        g.f(x, y, width, height);
        if (this.scrollPos < this.scrollTotal) {
            for (int i = 0; i < this.storyLines.size(); i++) {
                boolean draw = true;
                String str = (String) this.storyLines.elementAt(i);
                int lineHeight = font.getHeight();
                int ydraw = ((y + height) - ((this.scrollPos + 1) * delta)) + (i * lineHeight);
                g.c(255, 255, 255);
                // Lines near the bottom and top edges are hidden or dimmed
                if (ydraw + lineHeight >= y + height && ydraw < y + height) {
                    draw = false;
                }
                if ((lineHeight * 2) + ydraw >= y + height && ydraw + lineHeight < y + height) {
                    g.c(100, 100, 100);
                }
                if ((lineHeight * 3) + ydraw >= y + height && (lineHeight * 2) + ydraw < y + height) {
                    g.c(200, 200, 200);
                }
                if (ydraw <= y && ydraw + lineHeight > y) {
                    draw = false;
                }
                if (ydraw - lineHeight <= y && ydraw > y) {
                    g.c(100, 100, 100);
                }
                if (ydraw - (lineHeight * 2) <= y && ydraw - lineHeight > y) {
                    g.c(200, 200, 200);
                }
                if (draw) {
                    g.a(str, x, ydraw, 20);
                }
            }
        }
        this.scrollPos++;
        // The first time scrollPos reaches scrollTotal, it steps back and scrollPhase moves from
        // -1 to 0. The next frame reaches scrollTotal again with phase 0 and calls startGame, so
        // the end holds for one extra frame.
        if (this.scrollPos == this.scrollTotal) {
            if (this.scrollPhase == -1) {
                this.scrollPos--;
                this.scrollPhase = 0;
            } else if (this.scrollPhase == 0) {
                startGame();
            } else {
                this.scrollPos--;
                this.scrollPhase--;
            }
        }
        // The animated cursor in the bottom-right corner; it marks the back key that
        // handleStoryKey uses to skip the story.
        g.f(screenWidth - lightWidth, screenHeight - lightHeight, lightWidth, lightHeight);
        g.a(selectImage, (screenWidth - lightWidth) - (animFrame * lightWidth), screenHeight - lightHeight, 0);
        g.a(temp);
    }

    private void tick() {
        this.tickCounter++;
    }

    /**
     * Called at the start of every loop pass. Each branch loads an image only while it is null, so
     * repeated passes cost little. LOGO loads the whole title set at once. MENU drops the scene
     * and splash images and restores the title set if it was freed. LOAD frees the logo images and
     * builds the map. STORY needs only the cursor and back images.
     */
    private void loadImages() {
        switch (state) {
            case LOGO /*1*/:
                if (this.logoImages == null) {
                    this.logoImages = new p[2];
                    try {
                        this.logoImages[0] = p.x("/logo1.png");
                        this.logoImages[1] = p.x("/logo2.png");
                        this.logoImage = p.x("/logo.png");
                        menuImage = p.x("/menu.png");
                        logoBackground = p.x("/logo_background.png");
                        this.softstarImage = p.x("/softstar.png");
                        this.mobileImage = p.x("/mobile.png");
                        this.starImage = p.x("/star.png");
                        backImage = p.x("/back.png");
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case MENU /*2*/:
                this.scene = null;
                try {
                    if (selectImage == null) {
                        selectImage = p.x("/select.png");
                    }
                    if (selectLeftImage == null) {
                        selectLeftImage = p.x("/selectleft.png");
                    }
                    if (selectRightImage == null) {
                        selectRightImage = p.x("/selectright.png");
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                try {
                    if (backImage == null) {
                        backImage = p.x("/back.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (this.logoImages != null) {
                    this.logoImages = null;
                }
                if (this.logoImage == null) {
                    try {
                        this.logoImage = p.x("/logo.png");
                        menuImage = p.x("/menu.png");
                        logoBackground = p.x("/logo_background.png");
                        this.softstarImage = p.x("/softstar.png");
                        this.mobileImage = p.x("/mobile.png");
                        this.starImage = p.x("/star.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Starts the title track only if it is not already playing, so returning to the
                // menu does not restart it on every pass.
                if (music != null && soundOn && !music.playing) {
                    music.playSound(0, true);
                    return;
                }
                return;
            // Frees the title-screen images before building the map, which keeps them out of
            // memory while the map is loaded.
            case LOAD /*4*/:
                this.logoImage = null;
                this.softstarImage = null;
                this.mobileImage = null;
                this.starImage = null;
                if (selectLeftImage == null) {
                    try {
                        selectLeftImage = p.x("/selectleft.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (selectRightImage == null) {
                    try {
                        selectRightImage = p.x("/selectright.png");
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                if (logoBackground == null) {
                    try {
                        logoBackground = p.x("/logo_background.png");
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                // Builds the map on the loop thread. Both repaint and serviceRepaints pairs let
                // paint show the loading screen, and drawLoading writes a pending save during
                // those paints. The map then goes from loader.map to scene, so scene is left
                // holding it once loader is cleared.
                if (loader == null) {
                    repaint();
                    serviceRepaints();
                    this.scene = null;
                    loader = new MapLoader(chapter);
                    this.scene = loader.map;
                    loader.map = null;
                    this.scene.centerCameraOn(screenWidth, screenHeight);
                    repaint();
                    serviceRepaints();
                    // state moves to GAME only after scene is set, because the GAME branch of
                    // paint calls scene.paint at once.
                    state = GAME;
                    MapLoader.ready = true;
                    loader = null;
                    return;
                }
                return;
            case STORY:
                try {
                    if (selectImage == null) {
                        selectImage = p.x("/select.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (backImage == null) {
                        backImage = p.x("/back.png");
                        return;
                    }
                    return;
                } catch (IOException e5) {
                    e5.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Shared exit to the loading screen from the end of the story, from the back key during the
     * story, and from continue. It asks for a save, puts the frame time back to 50 ms, and
     * releases the music if sound is on.
     */
    private void startGame() {
        state = LOAD;
        saveRequested = true;
        frameSleep = 50;
        this.scrollPos = 0;
        if (soundOn) {
            music.release();
        }
    }

    /**
     * Only LOGO has work here: one tick per loop pass. At 50 ms per pass, the 70-tick intro takes
     * about 3.5 seconds.
     */
    private void updateState() {
        switch (state) {
            case LOGO /*1*/:
                tick();
            default:
        }
    }

    /**
     * GAME runs scene.startScripts each pass. BATTLE runs updateEvent and then updateEventType on
     * the scene.
     */
    private void updateScene() {
        if (state == GAME) {
            this.scene.startScripts();
        }
        if (state == BATTLE) {
            this.scene.updateEvent();
            this.scene.updateEventType();
        }
    }

    /**
     * Runs after the repaint, so a key's effect shows on the next frame. Direction keys stay in
     * keyState until release, so they are seen again on every pass, and the menu slows them down
     * with inputDelay.
     */
    private void handleInput() {
        if (!skipInput) {
            skipInput = true;
            return;
        }
        // Only keyState 6 ends the loop from here; keyPressed never sets 6 itself.
        if (keyState == 6) {
            running = false;
        }
        switch (state) {
            case MENU /*2*/:
                handleKey(keyState);
                break;
            case GAME /*3*/:
            case BATTLE /*5*/:
                this.scene.handleInput(keyState);
                break;
            case STORY:
                handleStoryKey(keyState);
                break;
            case EXIT /*7*/:
                running = false;
                break;
            default:
                break;
        }
        // Fire and back keys act only once per press
        switch (keyState) {
            case 5:
            case 7:
                keyState = 0;
                break;
        }
    }

    /**
     * Main menu: the title images, the label chosen by menuIndex centred at y 186, and arrows 20
     * pixels on each side of it. The arrow strips stack their four frames vertically, so each is
     * shifted up by height * animFrame instead of left.
     */
    private void drawMenu(o g) {
        g.f(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.e(0, 0, screenWidth, screenHeight);
        if (logoBackground != null) {
            g.a(logoBackground, 0, 0, 0);
        }
        if (this.logoImage != null) {
            g.a(this.logoImage, screenWidth / 2, 14, 17);
        }
        if (this.mobileImage != null) {
            g.a(this.mobileImage, screenWidth / 2, 150, 17);
        }
        if (this.softstarImage != null) {
            g.a(this.softstarImage, screenWidth / 2, 206, 17);
        }
        g.a(textFont);
        g.c(255, 255, 255);
        // The rectangle is menuWidths wide and centred on the screen. For index 1 with a 176-wide
        // screen, x = 88 + imgW/2 - 75. With the image centred on x, column 60 lands at 73, which
        // is this rectangle's left edge of 88 - 15.
        g.f((screenWidth / 2) - (menuWidths[this.menuIndex] / 2), 186 - (menuImage.getHeight() / 2), menuWidths[this.menuIndex], menuImage.getHeight());
        if (menuImage != null) {
            g.a(menuImage, (screenWidth / 2) + ((menuImage.getWidth() / 2) - ((menuWidths[this.menuIndex] / 2) + menuXOffsets[this.menuIndex])), 186, 3);
        }
        if (selectLeftImage != null && selectLeftImage != null && selectImage != null) {
            int width = selectLeftImage.getWidth();
            int height = selectLeftImage.getHeight() / 4;
            g.f(((screenWidth / 2) - 20) - width, 186 - (height / 2), width, height);
            g.a(selectLeftImage, ((screenWidth / 2) - 20) - width, (186 - (height / 2)) - (animFrame * height), 0);
            g.f((screenWidth / 2) + 20, 186 - (height / 2), width, height);
            g.a(selectRightImage, (screenWidth / 2) + 20, (186 - (height / 2)) - (height * animFrame), 0);
            int width2 = selectImage.getWidth() / 4;
            height = selectImage.getHeight();
            g.f(0, screenHeight - height, width2, height);
            g.a(selectImage, 0 - (width2 * animFrame), screenHeight - height, 0);
        }
    }

    /**
     * Paint path for the MENU state. inputDelay drops here once per frame, before handleInput runs
     * in the same pass. After a key sets it to 4, the next key is accepted four passes later.
     */
    private void drawFrame(o g) {
        if (this.inputDelay > 0) {
            this.inputDelay--;
        }
        animFrame++;
        animFrame %= 4;
        switch (this.screenMode) {
            case 0:
                drawMenu(g);
                break;
            case 4:
                drawHelp(g, textFont, 30, 140, 152);
                break;
            case 5:
                drawSettings(g);
                break;
            default:
                break;
        }
    }

    /**
     * Up and down move one page within 0 to pageCount - 1 and do nothing at either end. Back
     * returns to the main menu and page 0, and keeps pageLines, so reopening help does not rewrap
     * the text.
     */
    private void changePage(int key) {
        switch (key) {
            case 1:
                if (currentPage > 0) {
                    currentPage--;
                }
                break;
            case 2:
                if (currentPage < pageCount - 1) {
                    currentPage++;
                }
                break;
            case 7:
                this.screenMode = 0;
                currentPage = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the loading screen. The fill width is loadProgress * 100 / 100, which is loadProgress
     * itself, so 0 to 100 fills the 101-wide outline that starts at x 34. The percent label
     * follows the end of the fill.
     */
    private void drawLoading(o g) {
        g.f(0, 0, screenWidth, screenHeight);
        g.c(0, 0, 0);
        g.e(0, 0, screenWidth, screenHeight);
        g.c(255, 255, 255);
        g.d(34, (screenHeight - 30) - 5 - 1, 101, 6);
        g.c(0, 0, 255);
        g.e(35, (screenHeight - 30) - 5, (loadProgress * 100) / 100, 5);
        g.a(textFont);
        StageLoader.drawOutlinedText(g, loadProgress + "%", 255, 255, 255, 0, 0, 255, ((loadProgress * 100) / 100) + 35, screenHeight - 25, 17);
        StageLoader.drawOutlinedText(g, "载入...", 255, 255, 255, 0, 0, 255, screenWidth / 2, screenHeight / 2, 17);
        if (saveRequested) {
            // Chapter 1, the new-game start, is never saved, so continue keeps offering the last
            // save from a later chapter.
            if (chapter != 1) {
                byte[] data;
                int i;
                try {
                    this.recordStore = com.a.a.l.f.c("RS_Angel", true);
                    if (this.recordStore.eq() != 0) {
                        // The record at es() - 1 is passed to aR before the new bytes are written
                        // with e; an empty store skips this step.
                        this.recordStore.aR(this.recordStore.es() - 1);
                    }
                    // Same layout loadSave reads: three bytes per hero (type, level,
                    // experience), then the chapter. For example, 2 heroes give 7 bytes, with the
                    // chapter in data[6]. Each value keeps only its low 8 bits, so a value of 200
                    // reads back as -56.
                    data = new byte[((BattleCanvas.heroStats.size() * 3) + 1)];
                    i = 0;
                    Enumeration elements = BattleCanvas.heroStats.elements();
                    while (elements.hasMoreElements()) {
                        HeroStats hero = (HeroStats) elements.nextElement();
                        data[(i * 3) + 0] = (byte) hero.type;
                        data[(i * 3) + 1] = (byte) hero.level;
                        data[(i * 3) + 2] = (byte) hero.exp;
                        i++;
                    }
                    // The chapter goes after the last triple, at size * 3. With 2 heroes that is
                    // index 6.
                    data[(BattleCanvas.heroStats.size() * 3) + 0] = (byte) chapter;
                    this.recordStore.e(data, 0, data.length);
                    this.recordStore.ep();
                    this.recordStore = null;
                } catch (com.a.a.l.h e) {
                    e.printStackTrace();
                } catch (com.a.a.l.i e2) {
                    e2.printStackTrace();
                } catch (com.a.a.l.g e3) {
                    e3.printStackTrace();
                }
            }
            // The flag is cleared even if a store exception was printed, so a failed save is not
            // tried again on later frames.
            saveRequested = false;
        }
    }

    /**
     * Intro timeline driven by tickCounter: splash 0 for ticks 0 to 19 and splash 1 for 20 to 39.
     * Tick 40 starts the title music. From 45 the logo composition builds up, and at 70 it draws
     * the first menu frame and switches state to MENU. Nothing is drawn until logoImages has been
     * loaded.
     */
    private void drawIntro(o g) {
        if (this.logoImages != null) {
            if (this.tickCounter < 20) {
                g.a(this.logoImages[0], 0, 0, 20);
            }
            if (this.tickCounter >= 20 && this.tickCounter < 40) {
                g.a(this.logoImages[1], screenWidth / 2, screenHeight / 2, 3);
            }
            if (this.tickCounter == 40 && soundOn) {
                music.playSound(0, true);
            }
            if (this.tickCounter >= 40 && this.tickCounter < 80) {
                g.f(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.e(0, 0, screenWidth, screenHeight);
                g.f(0, 0, screenWidth, screenHeight);
                if (this.tickCounter >= 40 && this.tickCounter < 45) {
                    g.a(logoBackground, 0, 0, 0);
                }
                if (this.tickCounter >= 45 && this.tickCounter < 50) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                }
                // For ticks 50 to 55, the star moves 153, 144, 135, 135, 144, 153 along x inside
                // the 9-by-9 rectangle at 153,80.
                if (this.tickCounter >= 50 && this.tickCounter < 56) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f(153, 80, 9, 9);
                    switch (this.tickCounter) {
                        case 50:
                            g.a(this.starImage, 153, 80, 0);
                            break;
                        case 51:
                            g.a(this.starImage, 144, 80, 0);
                            break;
                        case 52:
                        case 53:
                            g.a(this.starImage, 135, 80, 0);
                            break;
                        case 54:
                            g.a(this.starImage, 144, 80, 0);
                            break;
                        case 55:
                            g.a(this.starImage, 153, 80, 0);
                            frameSleep = 50;
                            break;
                    }
                }
                // The rectangle over mobileImage starts at y 155 and grows 1, 2, 3, 5, 7, 9, 14
                // and then 19 rows. Its top edge moves up to 150, so the image is shown a little
                // more every two ticks.
                if (this.tickCounter >= 56 && this.tickCounter < 58) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 155, this.mobileImage.getWidth(), 1);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                }
                if (this.tickCounter >= 58 && this.tickCounter < 60) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 154, this.mobileImage.getWidth(), 2);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                }
                if (this.tickCounter >= 60 && this.tickCounter < 62) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 153, this.mobileImage.getWidth(), 3);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                }
                if (this.tickCounter >= 62 && this.tickCounter < 64) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 152, this.mobileImage.getWidth(), 5);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                }
                if (this.tickCounter >= 64 && this.tickCounter < 66) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 151, this.mobileImage.getWidth(), 7);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                }
                if (this.tickCounter >= 66 && this.tickCounter < 68) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 150, this.mobileImage.getWidth(), 9);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                }
                if (this.tickCounter >= 68 && this.tickCounter < 70) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 150, this.mobileImage.getWidth(), 14);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                    g.a(this.softstarImage, screenWidth / 2, 206, 17);
                }
                if (this.tickCounter == 70) {
                    g.a(logoBackground, 0, 0, 0);
                    g.a(this.logoImage, screenWidth / 2, 14, 17);
                    g.f((screenWidth / 2) - (this.mobileImage.getWidth() / 2), 150, this.mobileImage.getWidth(), 19);
                    g.a(this.mobileImage, screenWidth / 2, 150, 17);
                    g.a(textFont);
                    g.c(255, 255, 255);
                    g.a(this.softstarImage, screenWidth / 2, 206, 17);
                    g.f((screenWidth / 2) - (menuWidths[0] / 2), 186 - (menuImage.getHeight() / 2), menuWidths[0], menuImage.getHeight());
                    g.a(menuImage, (screenWidth / 2) + ((menuImage.getWidth() / 2) - ((menuWidths[0] / 2) + menuXOffsets[0])), 186, 3);
                    // Its menu label uses menuWidths[0], so the handover matches the first frame
                    // drawMenu shows with menuIndex 0.
                    state = MENU;
                }
            }
        }
    }

    /**
     * Like resumeMusic, it acts only while sound is on.
     */
    public static void pauseMusic() {
        if (soundOn) {
            music.pause();
        }
    }

    /**
     * Only the back key acts here: it skips the rest of the story and goes straight to loading.
     */
    private void handleStoryKey(int key) {
        switch (key) {
            case 7:
                startGame();
            default:
        }
    }

    /**
     * Fire toggles soundOn, then starts the title track or releases the player to match the new
     * value. Back returns to the main menu.
     */
    private void handleOptionKey(int key) {
        switch (key) {
            case 5:
                soundOn = !soundOn;
                if (soundOn) {
                    music.playSound(0, true);
                    return;
                } else {
                    music.release();
                    return;
                }
            case 7:
                this.screenMode = 0;
            default:
        }
    }

    /**
     * Up and left move to the previous entry and down and right to the next, wrapping around.
     * Index 0 goes back to 4, and 4 plus one is (4 + 1) % 5 = 0. Fire runs the entry at menuIndex.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case 1:
                if (this.menuIndex == 0) {
                    this.menuIndex = menuWidths.length - 1;
                } else {
                    this.menuIndex--;
                }
                break;
            case 2:
                this.menuIndex = (this.menuIndex + 1) % menuWidths.length;
                break;
            case 3:
                if (this.menuIndex == 0) {
                    this.menuIndex = menuWidths.length - 1;
                } else {
                    this.menuIndex--;
                }
                break;
            case 4:
                this.menuIndex = (this.menuIndex + 1) % menuWidths.length;
                break;
            case 5:
                switch (this.menuIndex) {
                    // New game: chapter 1, and the story screen at 10 ms per frame, so the text
                    // scrolls 1 pixel per frame. screenMode ends at 0, ready for the next return
                    // to the menu.
                    case 0:
                        this.screenMode = 1;
                        state = STORY;
                        chapter = 1;
                        frameSleep = 10;
                        this.screenMode = 0;
                        break;
                    case 1:
                        // Continue goes to loading only when loadSave found a record; otherwise
                        // the menu stays as it is.
                        if (loadSave()) {
                            startGame();
                        }
                        break;
                    case 2:
                        this.screenMode = 4;
                        break;
                    case 3:
                        this.screenMode = 5;
                        break;
                    case 4:
                        this.screenMode = 6;
                        // EXIT makes the next handleInput pass set running to false, which ends
                        // the loop.
                        state = EXIT;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys are ignored until inputDelay reaches 0. Direction and fire keys then set it to 4, but
     * back does not, so back is never throttled. The key then goes to the handler for the current
     * screenMode.
     */
    private void handleKey(int key) {
        if (this.inputDelay == 0) {
            switch (key) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    if (this.inputDelay == 0) {
                        this.inputDelay = 4;
                        break;
                    }
                    break;
            }
            switch (this.screenMode) {
                case 0:
                    handleMenuKey(key);
                    break;
                case 4:
                    changePage(key);
                    break;
                case 5:
                    handleOptionKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void hideNotify() {
        super.hideNotify();
        // Pauses only when sound is on and a player exists. showNotify resumes under soundOn
        // alone.
        if (soundOn && music != null) {
            music.pause();
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // While a fire or back press is still waiting for handleInput, new presses are ignored, so
        // one action is not replaced by the next.
        switch (keyState) {
            case 5:
            case 7:
                break;
            default:
                // Each logical key accepts a negative code, a small code and a digit code. For
                // example, -5, -6 and 53 all give fire (5), and 50 gives up (1).
                switch (keyCode) {
                    case -7:
                        keyState = 7;
                        this.keyPressCount++;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        keyState = 5;
                        this.keyPressCount++;
                        break;
                    case -4:
                    case 5:
                    case 54:
                        keyState = 4;
                        break;
                    case -3:
                    case 2:
                    case 52:
                        keyState = 3;
                        break;
                    case -2:
                    case 6:
                    case 56:
                        keyState = 2;
                        break;
                    case -1:
                    case 1:
                    case 50:
                        keyState = 1;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // Clears any key, including a fire or back not yet handled, so a press released before the
        // next handleInput pass is never seen.
        keyState = 0;
    }

    @Override
    public final void paint(o g) {
        // Draws by state. The LOGO, MENU and STORY branches also drop the scene reference, and the
        // LOAD branch reaches drawLoading, where the pending save is written.
        if (runtime == null) {
            runtime = Runtime.getRuntime();
        }
        if (running) {
            switch (state) {
                case LOGO /*1*/:
                    drawIntro(g);
                    g.c(255, 255, 255);
                    if (this.scene != null) {
                        this.scene = null;
                    }
                    break;
                case MENU /*2*/:
                    drawFrame(g);
                    g.c(255, 255, 255);
                    if (this.scene != null) {
                        this.scene = null;
                    }
                    break;
                case GAME /*3*/:
                case BATTLE /*5*/:
                    g.f(0, 0, screenWidth, screenHeight);
                    this.scene.paint(g);
                    g.f(0, 0, screenWidth, screenHeight);
                    g.c(0, 0, 0);
                    g.c(0, 0, 0);
                    break;
                case LOAD /*4*/:
                    g.f(0, 0, screenWidth, screenHeight);
                    g.a(logoBackground, 0, 0, 0);
                    g.c(0, 0, 0);
                    // The save is written during this paint, on the loop thread's serviceRepaints
                    // call from loadImages.
                    drawLoading(g);
                    g.c(255, 255, 255);
                    break;
                case STORY:
                    g.f(0, 0, screenWidth, screenHeight);
                    g.c(0, 0, 0);
                    g.e(0, 0, screenWidth, screenHeight);
                    g.a(logoBackground, 0, 0, 0);
                    // Story window: x 20, y 10, 130 wide and 170 high, moving 1 pixel per frame.
                    drawScrollingText(g, menuFont, 20, 10, 130, 170, 1);
                    g.c(255, 255, 255);
                    if (this.scene != null) {
                        this.scene = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void run() {
        // The order in each pass matters. Images are loaded before updates and paint use them, and
        // input is handled after the repaint. A pass of 12 ms with frameSleep 50 sleeps 38 ms,
        // while a pass longer than frameSleep does not sleep at all.
        while (running) {
            drawCount = 0;
            this.frameStart = System.currentTimeMillis();
            loadImages();
            updateState();
            updateScene();
            repaint();
            serviceRepaints();
            handleInput();
            this.frameEnd = System.currentTimeMillis();
            this.frameTime = this.frameEnd - this.frameStart;
            if (this.frameTime < frameSleep) {
                try {
                    Thread.sleep(frameSleep - this.frameTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after running turns false, through the EXIT state or keyState 6.
        GameMidlet.notifyGame();
    }

    @Override
    public final void showNotify() {
        super.showNotify();
        if (soundOn) {
            music.resume();
        }
    }
}
