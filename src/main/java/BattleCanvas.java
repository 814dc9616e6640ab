/*
 * Runs one tactical battle on an isometric grid. loadStage reads stage tables and event scripts,
 * and computeTileFrames, updateHeights, computeScreenCoords, buildMapImage and buildTileOverlays
 * derive edge frames, heights, positions, the map image and per-cell overlays; buildTileOverlays
 * comes last because it trims tileImages. Each frame, paint handles the current GameScreen.state
 * and phase, while handleInput sends debounced keys to that phase's handler. Actions are queued as
 * five-int records that startScripts flattens into scriptData, and updateEvent with
 * updateEventType replays them one event at a time in state 5. Gauges filled in phase 3 decide
 * whose turn it is, and AI turns follow turnTimer and chooseAiMove.
 */
import com.a.a.e.l;
import com.a.a.e.o;
import com.a.a.e.p;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class BattleCanvas {
   /**
    * Hero stats keyed by String.valueOf of the hero type. spawnHeroUnit creates an entry the first
    * time a type appears and reuses it afterwards. The field is static, so levels and experience
    * carry over into later battles until returnToTitle or drawGameOver clears the table.
    */
   public static Hashtable heroStats;
   public static final l font;
   /**
    * One int[] per stage, read by checkVictory at stageIndex - 1. Element 0 picks the win rule: 0
    * wins once no side-0 unit remains, and 1 wins when the unit with id [1] stands at column [2],
    * row [3]. The static block fills 11 entries of {0}.
    */
   public static Vector turnCounters;
   /**
    * Loss rules per stage, also read at stageIndex - 1. Element 0 picks the rule: 0 loses when no
    * side-1 unit remains, and 1 loses when any id at positions 1, 4, 7 and so on is absent from
    * unitsById. The 16 entries of {1, 1, 2} lose the battle once unit id 1 is gone; the trailing 2
    * is not read.
    */
   public static Vector turnRules;
   /**
    * Ids tested on the layer above a tile in computeTileFrames. When the tile above is one of
    * these, the neighbour checks that set the upper diagonal edges are skipped for the tile below.
    */
   public static final int[] coveringTileIds;
   /**
    * Ids that make a cell unwalkable when buildMapImage meets them on any layer. markReach treats
    * such cells as closed, and so do floodReach and the path checks through movable.
    */
   public static final int[] blockingTileIds;
   /**
    * Ids treated as the same continuous surface. A neighbour with one of these ids suppresses the
    * edge toward it in computeTileFrames, while an empty neighbour (id 0) or any other id leaves
    * the edge on.
    */
   public static final int[] joiningTileIds;
   /**
    * Static and rebuilt by buildMapImage. Cells holding a tile listed in blockingTileIds are false.
    */
   public static boolean[][] walkable;
   /**
    * walkable with the cells of units on the side opposite selectedUnit closed off.
    * computeEnemyReach rebuilds it, and floodReach, isRowBlocked and isColumnBlocked read it, so a
    * unit can pass through its allies' cells but not through enemy cells.
    */
   public static boolean[][] movable;
   /**
    * Only tiles whose id is in this list get an edge frame from computeTileFrames. Every other
    * cell keeps frame 0, for which drawTileEdges passes no segments.
    */
   public static final int[] obstacleIds;
   /**
    * Tiles with these ids mark their cell with 0 in unitGrid and load the shared dramatic image,
    * in both buildMapImage and loadDramaticImages.
    */
   public static final int[] dramaticTileIds;
   /**
    * Ids whose image height updateHeights skips, and whose overlay lift in buildTileOverlays is
    * one heightStep lower.
    */
   public static final int[] flatTileIds;
   /**
    * Portrait arrays keyed by the type id from getTypeId: 1, 2 and 4 for the three heroes loaded
    * here, and 12, 22 and 32 for the three shared enemy types. Each array holds one element.
    * drawHeroStats and drawUnitPanel need an entry for the type, while drawUnitStatus skips types
    * that have none.
    */
   public static Hashtable unitFrames;
   /**
    * Popup anchor in map-image pixels: the tile's centre x and 50 px above the tile's screenY.
    * showDamagePopup, showLevelPopup and showExpPopup set it.
    */
   public int popupX;
   public int popupY;
   /**
    * chooseAiMove result {col, row, targetCol, targetRow, skill}. When the AI move ends,
    * updateEvent reads [2] to decide whether an attack follows (-1 means none), and [2] to [4] to
    * place the cursor and pick the skill.
    */
   public int[] path;
   /**
    * Type byte of each data table read by loadStage: 1 for a string table read from the data
    * stream, 0 for a byte table read from the map stream.
    */
   public int[] tileTypes;
   /**
    * Edge frame per layer and cell, 0 to 11. setEdgeFrame writes it, buildMapImage passes it to
    * drawTileEdges, and each TileOverlay copies it.
    */
   public int[][][] tileFrames;
   /**
    * Pixel height of each cell, accumulated by updateHeights. It lifts screenY, decides in
    * buildTileOverlays which tiles hide which, and decides in addWalkRecords whether a step climbs
    * or descends.
    */
   public int[][] tileHeights;
   /**
    * Drawing position of each cell in map-image pixels with its height included, from
    * computeScreenCoords. Spawn positions, popup anchors and cursor marks are all derived from it.
    */
   public int[][] screenX;
   public int[][] screenY;
   /**
    * Per-cell list of TileOverlay parts of taller tiles standing in front, built by
    * buildTileOverlays. After a unit on that cell is painted these parts are applied again, so the
    * unit stays behind them. Null where nothing overlaps.
    */
   public Vector[][] tileOverlays;
   /**
    * Prologue lines wrapped to 140 px by drawCredits on its first call and reused afterwards.
    */
   public Vector helpLines;
   /**
    * Set in handleResolveKey when a level-up also passes checkPromotion. drawLevelUp then loads
    * /hero<type>.png into heroSprites if that type is not cached yet.
    */
   public boolean needsHeroReload = false;
   public p[] enemySprites = null;
   public Hashtable heroSprites = new Hashtable();
   /**
    * Effect walker painted near the end of paint, after the battle layers; only the early returns
    * for event types 6 and 14 skip it. Opcode-10 records with unit id -1 start one of its
    * animations at a pixel position, and records with id -2 disable it.
    */
   public Walker background = null;
   /**
    * Index of the chosen skill. It is passed to calcEffect, getSkillCost, getSkillRange,
    * getSkillArea and isOffensiveSkill.
    */
   public int menuIndex = 0;
   /**
    * First of the two visible skill rows. handleSkillKey keeps menuScroll <= menuIndex <=
    * menuScroll + 1.
    */
   public int menuScroll = 0;
   /**
    * Number of skills of selectedUnit, refreshed each time drawSkillMenu runs. handleSkillKey uses
    * it as the upper bound.
    */
   public int menuCount = 0;
   /**
    * Cleared when the stage ends, by advanceStageEvent or drawWin. While it is false, the end of
    * the intro script no longer starts the ready-go phase.
    */
   public boolean running = true;
   /**
    * Current screen transition: -1 none, 0 growing rectangles, 1 shrinking rectangles, 2 a single
    * full-screen frame. runTransition sets it; drawTransition and paint read it.
    */
   public int transitionType = -1;
   public int transitionStep = 0;
   /**
    * Set by drawWin when its 60 frames end. startScripts then plays the cell script keyed "1/0",
    * if the stage has one, and clears the flag.
    */
   public boolean pendingEnding = false;
   /**
    * Tables from loadStage, kept in file order. The event parsing looks up values by fixed table
    * index: 1 column, 2 row, 3 direction, 4 text, 7 speaker and 9 transition type. Stage files
    * must therefore keep their tables in that order.
    */
   public Vector dataTables = new Vector();
   /**
    * One int[] per layout table: [0] is the field count, followed by a header row of that many
    * values and then the records, each fieldCount values long.
    */
   public Vector mapLayouts = new Vector();
   /**
    * Every event table as read, in the same [count, header, records] form as mapLayouts. The typed
    * event lists below are derived from these rows during loading.
    */
   public Vector dataRows = new Vector();
   /**
    * One row per script cell: {keyA, keyB, then the raw signed bytes}. pathTables holds the same
    * bytes without the key.
    */
   public Vector dataTypes = new Vector();
   /**
    * Battle phase that drives paint and handleInput: 0 free cursor, 1 player unit acting, 2 pause
    * menu, 3 gauges filling, 4 ready-go, 5 AI unit acting, 6 win, 7 game over, 8 credits, and 9
    * win finished and stage advancing.
    */
   public int phase = -1;
   /**
    * Step within phases 1 and 5: -1 command wheel, 1 choosing a move cell, 2 skill menu (for the
    * AI, the attack range), 3 facing, 4 status panel, 5 confirming a target, 8 choosing a target
    * cell. During playback, -2 also tells updateEvent that scriptData holds two-int {eventType,
    * eventIndex} records.
    */
   public int subPhase = -2;
   /**
    * Pause-menu page: -1 the main list, 1 settings, 2 help.
    */
   public int menuState = -1;
   /**
    * Frames left of the "+5" MP popup; drawMpGain restarts it at 10 when it finds 0, and
    * showMpGain keeps the popup active until then.
    */
   public int mpGainTimer = 0;
   public boolean showMpGain = false;
   public int popupTimer = 0;
   /**
    * Frames left of the experience box; drawExpBox restarts it at 19.
    */
   public int levelPopupTimer = 0;
   /**
    * Frames left of the level-up banner; drawLevelUp restarts it at 19.
    */
   public int levelUpTimer = 0;
   /**
    * Unit on the cursor cell when an attack is confirmed; the effect record is aimed at its pixel
    * position. The damage loop in handleResolveKey then reassigns it to each affected unit in
    * turn.
    */
   public Walker targetUnit = null;
   /**
    * Entries {unitId, amount} built by handleResolveKey. Negative amounts are damage to the
    * opposite side; positive amounts are healing from skill types 15 to 17.
    */
   public Vector pendingDamage = new Vector();
   /**
    * Signed amount used by drawDamageNumber. Negative values keep their minus sign; all others get
    * a leading "+".
    */
   public int popupValue = -1;
   public int expValue = -1;
   /**
    * Cursor cell. handleMainKey and handleKey recentre the camera on it, and followCursor keeps it
    * at least 50 px from the view edges.
    */
   public int cursorCol = 8;
   public int cursorRow = 8;
   /**
    * Row of cursorImage used for the cursor cell in drawBoard. It is 2 once an action starts, and
    * undo restores the saved value.
    */
   public int moveState = 0;
   /**
    * Cycles 0 to 8, advanced once per drawBoard call. drawCell uses animFrame % 3 as the sheet
    * column.
    */
   public int animFrame = 0;
   /**
    * Debounce counters. handleInput arms one at 4 when its key is accepted, and paint counts it
    * down once per frame. The same key is ignored until the counter reaches 0 or key 0 clears all
    * three.
    */
   public int dirKeyTimer = 0;
   public int selectKeyTimer = 0;
   public int cancelKeyTimer = 0;
   /**
    * Ten-frame ready-go countdown. The first five frames use readyImage; the last five use goImage
    * with exclaimImage beside it.
    */
   public int readyTimer = 0;
   public p selectEnemyImage = null;
   /**
    * AI turn clock, 35 frames per turn. Fixed readings of it trigger each AI step (see
    * tickAiClock).
    */
   public int turnTimer = 0;
   public p backImage = null;
   /**
    * Wrapped talk text, used two lines per page. talkLine is the current page and talkLineCount
    * the number of pages.
    */
   public Vector talkLines = null;
   public int talkLine = -1;
   public int talkLineCount = -1;
   public p selectImage = null;
   public p talkImage = null;
   /**
    * Counts 0 to frames.length + 19 in drawUnitPanel. The portrait index is heroFrame - 20 once
    * that is positive, so the first 21 values use frame 0.
    */
   public int heroFrame = 0;
   /**
    * Cycles 0 to 3 and picks one of the four horizontal frames of selectImage, selectEnemyImage
    * and the arrow images.
    */
   public int animTick = 0;
   /**
    * Unit id of the current speaker, parsed from the talk entry. drawUnitPanel looks the unit up
    * in unitsById.
    */
   public int talkUnitId = -1;
   /**
    * Cycles 0 to 14; drawTalkIcon uses talkIconFrame / 5 to hold each of three frames for five
    * calls.
    */
   public int talkIconFrame = 0;
   public String talkTitle = null;
   public p hpBarImage = null;
   /**
    * Unit whose turn it is. drawTurnOverlay sets it when the unit's gauge passes 140, and
    * updateEvent sets it to null when a script ends in subPhase 3.
    */
   public Walker selectedUnit = null;
   /**
    * Stack of selectedUnit copies saved before each step. Cancel in handleKey restores the top
    * copy into selectedUnit.
    */
   public Vector undoUnits = new Vector();
   /**
    * Chosen command on the wheel. It indexes commandLabels, both command image arrays and
    * selectedUnit.flags.
    */
   public int menuCursorItem = -1;
   /**
    * Chosen pause-menu row; handleMainMenuKey wraps it at both ends.
    */
   public int menuItemIndex = -1;
   /**
    * Four labels whose indices match selectedUnit.flags and the four command image slots.
    */
   public final String[] commandLabels = new String[]{"移动", "行动", "待机", "状态"};
   /**
    * Frames left of the wheel rotation. handleCommandKey sets it to 2, and drawCommandWheel uses
    * the in-between layouts for 2 and 1 and counts it down.
    */
   public int commandFlashTimer = 0;
   /**
    * Re-armed only when drawCommandWheel reaches the resting layout with its label. A second
    * rotation key is therefore ignored until the previous rotation has finished.
    */
   public boolean canSwitchCommand = true;
   /**
    * Direction of the in-between rotation layouts: 0 after key 3, 1 after key 4.
    */
   public int commandDir = 0;
   /**
    * Stack of {cursorCol, cursorRow, moveState, menuCursorItem} saved before each step and popped
    * by cancel.
    */
   public Vector undoPositions = new Vector();
   /**
    * Cells selectedUnit can move to, from floodReach. Setting it to null makes showMoveRange
    * rebuild it.
    */
   public boolean[][] moveReach = null;
   /**
    * Cells the chosen skill can be aimed at, from showAttackRange. Setting it to null forces a
    * rebuild.
    */
   public boolean[][] attackRange = null;
   /**
    * Cells the skill will affect around the aimed cell, from showTargetRange. handleResolveKey
    * applies effects only to units inside it.
    */
   public boolean[][] targetRange = null;
   /**
    * Set once a move or attack has been chosen. Further input for that step is then ignored, and
    * startScripts plays the matching queue until updateEvent clears the flag.
    */
   public boolean moveConfirmed = false;
   public boolean attackConfirmed = false;
   /**
    * While true, drawBoard marks targetRange using row 2 of cursorImage.
    */
   public boolean targetMode = false;
   /**
    * Set when a new turn starts, so startScripts plays endQueue (the camera pan onto the unit).
    * updateEvent clears it when that script ends.
    */
   public boolean endTurnPending = false;
   /**
    * Queued five-value records {opcode, four values} for startScripts. animQueue holds the walk
    * steps and the final pan, attackQueue holds the attack, hit, popup and removal records, and
    * endQueue holds the turn-start pan.
    */
   public Vector animQueue = new Vector();
   public Vector attackQueue = new Vector();
   public Vector endQueue = new Vector();
   /**
    * Stack of {phase, subPhase} pairs. Cancel restores the top pair, and updateEvent reads the top
    * phase (1 player, 5 AI, 0 turn start, -2 when empty) to decide what follows a finished script.
    */
   public Vector actionLog = new Vector();
   /**
    * Pause menu rows, acted on by index 0 to 3 in handleMainMenuKey.
    */
   public final String[] menuItems = new String[]{"继续", "设置", "帮助", "退出"};
   /**
    * Parallel lists of pending sort shifts and their units for resortUnit. paint clears both at
    * the start of every playback frame.
    */
   public Vector moveQueueData = new Vector();
   public Vector moveQueueUnits = new Vector();
   /**
    * Frames left in the current event. -1 means the event has not started yet, so its handler
    * reads the event data and sets the length.
    */
   public int scriptStep = -1;
   /**
    * Event tables built by loadStage and indexed by eventIndex: enemy and hero spawn records, talk
    * entries, camera points, pan targets, move scripts and transition types.
    */
   public Vector enemySpawns = new Vector();
   public Vector heroSpawns = new Vector();
   public Vector textEntries = new Vector();
   public Vector cameraPoints = new Vector();
   public Vector panTargets = new Vector();
   public Vector moveScripts = new Vector();
   public Vector transitions = new Vector();
   /**
    * Signed byte script of each cell, which startScripts loads into scriptData.
    */
   public Vector pathTables = new Vector();
   /**
    * Maps "a/b" cell keys to {index into pathTables}. startScripts looks up "0/0" for the intro
    * and "1/0" after a win.
    */
   public Hashtable cellIndex = new Hashtable();
   /**
    * Script being played and the read position in it. Records are five ints, or two ints while
    * subPhase is -2.
    */
   public int[] scriptData = null;
   public int scriptPos = -1;
   /**
    * Opcode of the running event, -1 when the next record should be read. eventIndex holds the
    * table index carried by two-int records.
    */
   public int eventType = -1;
   public int eventIndex = -1;
   /**
    * Pan state set by panCamera: target position, signed per-frame step, and steps left on each
    * axis.
    */
   public int cameraTargetX = -1;
   public int cameraTargetY = -1;
   public int cameraStepX = -1;
   public int cameraStepY = -1;
   public int cameraStepsX = -1;
   public int cameraStepsY = -1;
   /**
    * Four-int records {unitId, action, direction, last argument of startMoveFacing} played by
    * runMoveScript; null when no move script is running.
    */
   public int[] moveScript = null;
   public int moveScriptPos = -1;
   /**
    * Animation data per unit type key, built by loadStage and shared by all units of that type.
    */
   public Hashtable unitAnimations = new Hashtable();
   /**
    * 0 for cells holding a dramatic tile, -1 for all others.
    */
   public int[][] unitGrid = null;
   /**
    * Tile image per tile id key. buildTileOverlays replaces the table with only the images its
    * overlays reference.
    */
   public Hashtable tileImages = new Hashtable();
   public p mapImage = null;
   public Hashtable dramaticImages = new Hashtable();
   /**
    * Top-left of the visible area in map-image pixels. paint translates by its negative before
    * handling map-space content.
    */
   public int cameraX = 0;
   public int cameraY = 0;
   /**
    * Frame countdown shared by drawWin (60 frames) and drawCredits (120 frames); each starts it
    * when it finds 0.
    */
   public int gameOverDelay = 0;
   public int gameOverTimer = 0;
   public p winImage = null;
   public p gameOverImage = null;
   public p levelUpImage = null;
   public p cursorImage = null;
   public p[] commandSmallImages = null;
   public p[] commandLargeImages = null;
   public p[] stopImages = null;
   public int stopAnimFrame = 0;
   public p readyImage = null;
   public p goImage = null;
   public p exclaimImage = null;
   public boolean unitReady = false;
   /**
    * Rows {id, typeId, gauge, side} sorted by gauge in ascending order, rebuilt by drawReadyGo and
    * drawTurnOverlay.
    */
   public Vector turnQueue = new Vector();
   /**
    * Shared gauge step, rebuilt by addUnit from the highest attack among all units.
    */
   public TwoDigitNumber gaugeBase = null;
   /**
    * Units keyed by String.valueOf(id). unitList holds the same units in drawing order, sorted by
    * column and then row.
    */
   public Hashtable unitsById = new Hashtable();
   public Vector unitList = new Vector();
   /**
    * Unit id per cell, -1 when empty. The first spawn event creates it, and rebuildUnitGrid
    * rewrites it from unitsById.
    */
   public int[][] unitIdGrid = null;
   /**
    * Map size in cells and tile geometry in pixels. A tile covers tileWidth by tileHeight on
    * screen, and each layer raises it by heightStep.
    */
   public int mapCols;
   public int mapRows;
   public int tileWidth;
   public int tileHeight;
   public int heightStep;
   public int layerCount;
   /**
    * Tile id per layer, column and row; 0 means empty.
    */
   public int[][][] tileLayers;
   /**
    * Stage number counted from 1; checkVictory reads turnRules and turnCounters at stageIndex - 1.
    */
   public int stageIndex;

   static {
      p[] archerFrames = null;
      heroStats = new Hashtable();
      font = l.b(0, 1, 8);
      turnCounters = new Vector();
      turnRules = new Vector();
      coveringTileIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 14, 15, 16, 17, 18};
      blockingTileIds = new int[]{8, 9, 10, 14, 16};
      joiningTileIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 14, 15, 17, 18};
      walkable = null;
      movable = null;
      obstacleIds = new int[]{2, 3, 4, 7, 9, 15, 17, 18};
      dramaticTileIds = new int[0];
      flatTileIds = new int[0];
      unitFrames = new Hashtable();
      p[] aixiliFrames = null;
      p[] warriorFrames = null;
      p[] sunnyFrames = null;
      p[] neyaFrames = null;
      p[] mageFrames = null;

      // The six arrays exist before any image is read. An IOException therefore stops loading with
      // the remaining slots null, but the arrays themselves are still stored in unitFrames.
      try {
         neyaFrames = new p[1];
         sunnyFrames = new p[1];
         warriorFrames = new p[1];
         archerFrames = new p[1];
         mageFrames = new p[1];
         aixiliFrames = new p[1];
         neyaFrames[0] = p.x("/neya.png");
         sunnyFrames[0] = p.x("/sunny.png");
         aixiliFrames[0] = p.x("/aixili.png");
         warriorFrames[0] = p.x("/enemywarrior.png");
         archerFrames[0] = p.x("/enemyarcher.png");
         mageFrames[0] = p.x("/enemymage.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      unitFrames.put(String.valueOf(1), neyaFrames);
      unitFrames.put(String.valueOf(2), sunnyFrames);
      unitFrames.put(String.valueOf(4), aixiliFrames);
      unitFrames.put(String.valueOf(12), warriorFrames);
      unitFrames.put(String.valueOf(22), archerFrames);
      unitFrames.put(String.valueOf(32), mageFrames);

      // One win counter per stage. With element 0 at 0, every stage is won by removing all side-0
      // units.
      for(int n = 0; n < 11; ++n) {
         turnCounters.addElement(new int[]{0});
      }

      // One loss rule per stage; {1, 1, 2} ends the battle in defeat when unit id 1 leaves
      // unitsById.
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
      turnRules.addElement(new int[]{1, 1, 2});
   }

   /**
    * Builds an empty default layout: a 10 by 10 map, 32 by 16 tiles, 8-px layer steps, two layers
    * and tileLayers all 0. No images are loaded.
    */
   public BattleCanvas() {
      this.mapCols = 10;
      this.mapRows = 10;
      this.tileWidth = 32;
      this.tileHeight = 16;
      this.heightStep = 8;
      this.layerCount = 2;
      this.tileLayers = new int[this.layerCount][this.mapCols][this.mapRows];
   }

   /**
    * Loads the sprites and interface images for a battle and records stageIndex. Map size and
    * tileLayers are not set here, so those fields must be filled before the layout methods run.
    */
   public BattleCanvas(int stageIndex) {
      this.stageIndex = stageIndex;
      this.unitAnimations = new Hashtable();
      this.commandSmallImages = new p[4];
      this.commandLargeImages = new p[4];

      // A single IOException ends the sequence, so every image after the failing one stays null.
      try {
         this.enemySprites = new p[3];
         this.enemySprites[0] = p.x("/enemy1.png");
         this.enemySprites[1] = p.x("/enemy2.png");
         this.enemySprites[2] = p.x("/enemy3.png");
         this.talkImage = p.x("/talk.png");
         this.cursorImage = p.x("/cursor.png");
         this.commandSmallImages[0] = p.x("/command_move_s.png");
         this.commandLargeImages[0] = p.x("/command_move_l.png");
         this.commandSmallImages[1] = p.x("/command_attack_s.png");
         this.commandLargeImages[1] = p.x("/command_attack_l.png");
         this.commandSmallImages[2] = p.x("/command_stop_s.png");
         this.commandLargeImages[2] = p.x("/command_stop_l.png");
         this.commandSmallImages[3] = p.x("/command_property_s.png");
         this.commandLargeImages[3] = p.x("/command_property_l.png");
         this.hpBarImage = p.x("/v.png");
         this.readyImage = p.x("/ready.png");
         this.goImage = p.x("/go.png");
         this.exclaimImage = p.x("/!.png");
         this.winImage = p.x("/win.png");
         this.gameOverImage = p.x("/gameover.png");
         this.levelUpImage = p.x("/levelup.png");
         this.selectImage = p.x("/select.png");
         this.stopImages = new p[4];
         this.stopImages[0] = p.x("/stopu.png");
         this.stopImages[1] = p.x("/stopd.png");
         this.stopImages[2] = p.x("/stopl.png");
         this.stopImages[3] = p.x("/stopr.png");
         this.backImage = p.x("/back.png");
         this.selectEnemyImage = p.x("/selectenemy.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // Picks the AI destination: {col, row, targetCol, targetRow, skill}
   private int[] chooseAiMove() {
      int[] result = new int[]{-1, -1, -1, -1, -1};
      // Position score per cell: positive when a target is in reach from there, negative when none
      // is, and 0 for cells the unit cannot use.
      int[][] bestScores = new int[this.mapCols][this.mapRows];

      int col;
      int row;
      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            bestScores[col][row] = 0;
         }
      }

      // Best plan per cell as {col, row, score, skill, unused}; all zeros when no attack or
      // support applies.
      int[][][] targetScores = new int[this.mapCols][this.mapRows][5];

      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            for(int delta = 0; delta < 5; ++delta) {
               targetScores[col][row][delta] = 0;
            }
         }
      }

      System.out.println("11111");

      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            // Only reachable cells that are empty or hold the unit itself are scored, so the plan
            // never ends on another unit's cell.
            if(this.moveReach[col][row]) {
               if(this.unitIdGrid[col][row] == -1 || this.unitIdGrid[col][row] == this.selectedUnit.id) {
                  // Twice the mean Manhattan distance from this cell to all side-1 units, from
                  // averageDistance.
                  int distance = averageDistance(this.collectUnits(true), col, row);
                  // targets are side-1 units within attack reach of this cell; allies are side-0
                  // units within support reach, plus the unit itself. Either list is null when its
                  // reach is -1, and targets is also null when nobody is in range.
                  Vector targets = this.filterTargets(this.collectUnits(true), col, row, this.selectedUnit.getAttackReach(), true);
                  Vector allies = this.filterTargets(this.collectUnits(false), col, row, this.selectedUnit.getSupportReach(), false);
                  int[] supportPlan;
                  if(allies != null) {
                     supportPlan = this.findBestTarget(allies, false, col, row);
                  } else {
                     supportPlan = null;
                  }

                  int[] attackPlan = null;
                  if(targets != null) {
                     attackPlan = this.findBestTarget(targets, true, col, row);
                     // With a target in reach, a larger distance scores higher. Without one the
                     // score is the negative distance, so after the shift below nearer cells score
                     // better.
                     bestScores[col][row] = distance;
                  } else {
                     bestScores[col][row] = -distance;
                  }

                  // The higher-scoring plan wins; on a tie the attack plan is kept.
                  if(attackPlan != null && supportPlan != null) {
                     if(supportPlan[2] > attackPlan[2]) {
                        targetScores[col][row] = supportPlan;
                     } else {
                        targetScores[col][row] = attackPlan;
                     }
                  }

                  if(attackPlan == null && supportPlan != null) {
                     targetScores[col][row] = supportPlan;
                  }

                  if(attackPlan != null && supportPlan == null) {
                     targetScores[col][row] = attackPlan;
                  }
               } else {
                  bestScores[col][row] = 0;
               }
            }
         }
      }

      // best becomes the highest position score, or stays 0 when no cell has a target in reach.
      int best = 0;
      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            best = best < bestScores[col][row]?bestScores[col][row]:best;
         }
      }

      // With no positive score, best takes the negative score nearest 0 and its sign is flipped.
      // Example: scores -4 and -10 give best 4.
      if(best == 0) {
         for(col = 0; col < this.mapCols; ++col) {
            for(row = 0; row < this.mapRows; ++row) {
               if(bestScores[col][row] < 0) {
                  if(best == 0) {
                     best = bestScores[col][row];
                  } else if(best < bestScores[col][row]) {
                     best = bestScores[col][row];
                  }
               }
            }
         }

         best = -best;
      }

      // Every negative score is raised by twice best. With best 4, -4 becomes 4 and -10 becomes
      // -2, so the nearest cell leads. The same shift also applies when best came from a positive
      // score.
      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            if(bestScores[col][row] < 0) {
               bestScores[col][row] += best * 2;
            }
         }
      }

      // Picks the reachable cell with the highest plan score plus position score; strict > keeps
      // the first such cell in column-then-row order on ties. The target cell is copied only when
      // the plan score is non-zero, so result[2] otherwise stays -1; the skill slot is copied in
      // every case.
      int bestTotal = -1;
      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            if(this.moveReach[col][row] && bestTotal < targetScores[col][row][2] + bestScores[col][row]) {
               bestTotal = targetScores[col][row][2] + bestScores[col][row];
               result[0] = col;
               result[1] = row;
               if(targetScores[col][row][2] != 0) {
                  result[2] = targetScores[col][row][0];
                  result[3] = targetScores[col][row][1];
               }

               result[4] = targetScores[col][row][3];
            }
         }
      }

      return result;
   }

   /**
    * True when the cursor cell is in moveReach and holds no unit other than selectedUnit. The
    * first unit found on that cell decides the answer.
    */
   private boolean canCommandHere() {
      if(this.moveReach[this.cursorCol][this.cursorRow]) {
         int size = this.unitList.size();

         for(int n = 0; n < size; ++n) {
            Walker unit = (Walker)this.unitList.elementAt(n);
            if(unit.col == this.cursorCol && unit.row == this.cursorRow) {
               return unit == this.selectedUnit;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the experience earned for one affected unit. levelGap is the defender's level minus
    * the attacker's. It runs after handleResolveKey has already applied the hit, so hp == 0 means
    * this hit was the kill.
    */
   private static int calcExp(Walker attacker, Walker defender, boolean fullDamage, int value) {
      int level = attacker.getLevel();
      int levelGap = defender.getLevel() - level;
      int exp;
      if(fullDamage) {
         boolean killed = false;
         if(defender.health == 0) {
            killed = true;
         }

         // Full damage. A lower-level defender gives 10, or 30 on a kill. Gap 0 to 2 gives 12, 17
         // or 22, tripled on a kill to 36, 51 or 66. Gap 3 or 4 gives 25 or 30, or 75 and 90 on a
         // kill. Gaps above 4 give 30, or 90 on a kill.
         if(levelGap < 0) {
            if(killed) {
               exp = 30;
            } else {
               exp = 10;
            }
         } else if(levelGap <= 2) {
            if(killed) {
               exp = (levelGap * 5 + 12) * 3;
            } else {
               exp = levelGap * 5 + 12;
            }
         } else if(levelGap <= 4) {
            if(killed) {
               exp = (levelGap * 5 + 10) * 3;
            } else {
               exp = levelGap * 5 + 10;
            }
         } else if(killed) {
            exp = 90;
         } else {
            exp = 30;
         }
      } else if(levelGap < 0) {
         exp = 10;
      } else if(levelGap <= 2) {
         exp = value * levelGap / 5;
      } else if(levelGap <= 4) {
         exp = value * levelGap / 4;
      } else {
         exp = value;
      }

      return exp;
   }

   /**
    * Collects units within Manhattan distance range of (col, row), excluding selectedUnit. Returns
    * null when range is -1 or nothing qualifies.
    */
   private Vector filterTargets(Vector units, int col, int row, int range, boolean isHero) {
      if(range == -1) {
         return null;
      } else {
         Vector result = new Vector();

         for(int n = 0; n < units.size(); ++n) {
            Walker unit = (Walker)units.elementAt(n);
            if(unit != this.selectedUnit && Math.abs(unit.col - col) + Math.abs(unit.row - row) <= range) {
               result.addElement(unit);
            }
         }

         // Ally lists (isHero false) always get selectedUnit added, so a support plan aimed at the
         // unit itself is considered even with no ally nearby.
         if(!isHero) {
            result.addElement(this.selectedUnit);
         }

         if(result.size() == 0) {
            return null;
         } else {
            return result;
         }
      }
   }

   // Scrolls the camera so the cursor stays at least 50 pixels from the view edge
   private void followCursor(int dir, int viewWidth, int viewHeight) {
      // Pixel position of the cursor cell, using the same layout as computeScreenCoords. Example
      // with the default 10 rows and 32-px tiles and the cursor at (8, 8): centerX = 160.
      int offsetY = this.tileHeight + 10 + this.layerCount * this.heightStep - this.tileHeights[this.cursorCol][this.cursorRow];
      int centerX = this.mapRows * this.tileWidth / 2 + 0 + (this.cursorCol - this.cursorRow) * this.tileWidth / 2;
      int centerY = offsetY + 0 + (this.cursorCol + this.cursorRow) * this.tileHeight / 2;
      int limit;
      // Runs after moveCursor has already moved, so the guards test the new cell. On this layout
      // row - 1 (dir 1) moves the cell up and right, row + 1 (2) down and left, column - 1 (3) up
      // and left, and column + 1 (4) down and right. Each case checks the two matching view edges
      // and scrolls 8 px vertically or 16 px horizontally, clamped to 0 and to the map image size
      // minus the view.
      switch(dir) {
      case 1:
         if(this.cursorRow != 0) {
            if(centerY - this.cameraY < 50 && this.cameraY != 0) {
               if(this.cameraY - 8 > 0) {
                  this.cameraY -= 8;
               } else {
                  this.cameraY = 0;
               }
            }

            if(this.cameraX + viewWidth - centerX < 50) {
               limit = this.mapImage.getWidth() - viewWidth;
               if(this.cameraX != limit) {
                  if(this.cameraX + 16 < limit) {
                     this.cameraX += 16;
                  } else {
                     this.cameraX = limit;
                  }
               }
            }
         }
         break;
      case 2:
         if(this.cursorRow != this.mapRows - 1) {
            if(this.cameraY + viewHeight - centerY < 50) {
               limit = this.mapImage.getHeight() - viewHeight;
               if(this.cameraY != limit) {
                  if(this.cameraY + 8 < limit) {
                     this.cameraY += 8;
                  } else {
                     this.cameraY = limit;
                  }
               }
            }

            if(centerX - this.cameraX < 50 && this.cameraX != 0) {
               if(this.cameraX - 16 > 0) {
                  this.cameraX -= 16;
               } else {
                  this.cameraX = 0;
               }
            }
         }
         break;
      case 3:
         if(this.cursorCol != 0) {
            if(centerY - this.cameraY < 50 && this.cameraY != 0) {
               if(this.cameraY - 8 > 0) {
                  this.cameraY -= 8;
               } else {
                  this.cameraY = 0;
               }
            }

            if(centerX - this.cameraX < 50 && this.cameraX != 0) {
               if(this.cameraX - 16 > 0) {
                  this.cameraX -= 16;
               } else {
                  this.cameraX = 0;
               }
            }
         }
         break;
      case 4:
         if(this.cursorCol != this.mapCols - 1) {
            if(this.cameraY + viewHeight - centerY < 50) {
               limit = this.mapImage.getHeight() - viewHeight;
               if(this.cameraY != limit) {
                  if(this.cameraY + 8 < limit) {
                     this.cameraY += 8;
                  } else {
                     this.cameraY = limit;
                  }
               }
            }

            if(this.cameraX + viewWidth - centerX < 50) {
               limit = this.mapImage.getWidth() - viewWidth;
               if(this.cameraX != limit) {
                  if(this.cameraX + 16 < limit) {
                     this.cameraX += 16;
                  } else {
                     this.cameraX = limit;
                  }
               }
            }
         }
      }

   }

   // Maps the four edge flags to an edge-line frame
   private void setEdgeFrame(int layer, int col, int row, boolean[] edges) {
      // edges[0] sets bit 8, edges[1] bit 4, edges[2] bit 2 and edges[3] bit 1.
      int mask = 0;

      for(int n = 0; n < 4; ++n) {
         if(edges[n]) {
            mask |= 1 << 3 - n;
         }
      }

      // Single bits map to the four basic cases of drawTileEdges: 8 to frame 1 (left vertical), 4
      // to 2 (upper-left diagonal), 2 to 3 (upper-right diagonal) and 1 to 7 (right vertical). The
      // other cases combine them, e.g. 12 is left vertical plus upper-left diagonal, frame 4.
      // Masks 0, 5, 10, 11 and 13 have no case and leave the cell's frame as it was.
      switch(mask) {
      case 1:
         this.tileFrames[layer][col][row] = 7;
         break;
      case 2:
         this.tileFrames[layer][col][row] = 3;
         break;
      case 3:
         this.tileFrames[layer][col][row] = 8;
         break;
      case 4:
         this.tileFrames[layer][col][row] = 2;
         break;
      case 6:
         this.tileFrames[layer][col][row] = 6;
         break;
      case 7:
         this.tileFrames[layer][col][row] = 9;
         break;
      case 8:
         this.tileFrames[layer][col][row] = 1;
         break;
      case 9:
         this.tileFrames[layer][col][row] = 11;
         break;
      case 12:
         this.tileFrames[layer][col][row] = 4;
         break;
      case 14:
         this.tileFrames[layer][col][row] = 5;
         break;
      case 15:
         this.tileFrames[layer][col][row] = 10;
      }

   }

   // Moves a unit whose position changed to its sorted place in the draw order
   private void resortUnit(Walker unit) {
      // getSortShift is read as -1 (the unit now belongs earlier in unitList), 1 (later) or any
      // other value (stay). The unit joins the pending lists and every pending unit is placed
      // again, because paint clears those lists only at the start of a playback frame.
      int[] shift = new int[]{unit.getSortShift()};
      this.moveQueueData.addElement(shift);
      this.moveQueueUnits.addElement(unit);

      for(int n = 0; n < this.moveQueueData.size(); ++n) {
         int[] entry = (int[])this.moveQueueData.elementAt(n);
         Walker moved = (Walker)this.moveQueueUnits.elementAt(n);
         int index = this.unitList.indexOf(moved);
         // Scans backwards for the nearest unit ordered before this one (smaller column, or the
         // same column and a smaller row) and reinserts the unit just after it; if there is none,
         // the unit goes to the front. Removing the unit first does not shift index m, which lies
         // below it, so m + 1 is the right slot.
         if(entry[0] == -1) {
            if(index == 0) {
               continue;
            }

            boolean placed = false;

            for(int m = index - 1; m >= 0; --m) {
               Walker other = (Walker)this.unitList.elementAt(m);
               if(moved.col > other.col || moved.col == other.col && moved.row > other.row) {
                  if(m != index - 1) {
                     this.unitList.removeElement(moved);
                     this.unitList.insertElementAt(moved, m + 1);
                  }

                  placed = true;
                  break;
               }
            }

            if(!placed) {
               this.unitList.removeElement(moved);
               this.unitList.insertElementAt(moved, 0);
            }
         }

         // Forward case: finds the first unit ordered after this one and reinserts just before it.
         // Removing the unit shifts that unit down one place, so m - 1 lands directly in front of
         // it; if there is none, the unit goes to the end.
         if(entry[0] == 1 && index != this.unitList.size()) {
            boolean placed = false;

            for(int m = index + 1; m < this.unitList.size(); ++m) {
               Walker other = (Walker)this.unitList.elementAt(m);
               if(moved.col < other.col || moved.col == other.col && moved.row < other.row) {
                  if(m != index + 1) {
                     this.unitList.removeElement(moved);
                     this.unitList.insertElementAt(moved, m - 1);
                  }

                  placed = true;
                  break;
               }
            }

            if(!placed) {
               this.unitList.removeElement(moved);
               this.unitList.addElement(moved);
            }
         }
      }

   }

   /**
    * talkImage holds three frames side by side. It is offset left by iconW times talkIconFrame /
    * 5, so the chosen frame lines up with the rectangle at x - iconW / 2 that is passed to gfx.f.
    * Example: talkIconFrame 12 selects frame 2.
    */
   private void drawTalkIcon(o gfx, int x, int y) {
      ++this.talkIconFrame;
      if(this.talkIconFrame == 15) {
         this.talkIconFrame = 0;
      }

      int iconW = this.talkImage.getWidth() / 3;
      int iconH = this.talkImage.getHeight();
      gfx.f(x - iconW / 2, y - iconH, iconW, iconH);
      gfx.a(this.talkImage, x - iconW / 2 - iconW * (this.talkIconFrame / 5), y - iconH, 0);
   }

   /**
    * Frame numbers come from setEdgeFrame, and coordinates are relative to the (x, y) at which the
    * tile image was placed. Vertical segments run from y - step to y - 2*step - 1, in column x or
    * column x + tileWidth - 1. Diagonals run from those tops to the peak at x + tileWidth/2, y -
    * 3*step. Frame 0 passes nothing.
    */
   private void drawTileEdges(o gfx, int x, int y, int frame) {
      gfx.c(0, 0, 0);
      int step = this.heightStep;
      int half = this.tileWidth / 2;
      switch(frame) {
      case 1:
         gfx.c(x, y - step, x, y - step * 2 - 1);
         break;
      case 2:
         gfx.c(x, y - step * 2 - 1, half + x - 1, y - step * 3);
         break;
      case 3:
         gfx.c(half * 2 + x - 1, y - step * 2 - 1, half + x, y - step * 3);
         break;
      case 4:
         gfx.c(x, y - step, x, y - step * 2 - 1);
         gfx.c(x, y - step * 2 - 1, half + x - 1, y - step * 3);
         break;
      case 5:
         gfx.c(x, y - step, x, y - step * 2 - 1);
         gfx.c(x, y - step * 2 - 1, x + half - 1, y - step * 3);
         gfx.c(half * 2 + x - 1, y - step * 2 - 1, half + x, y - step * 3);
         break;
      case 6:
         gfx.c(x, y - step * 2 - 1, x + half - 1, y - step * 3);
         gfx.c(half * 2 + x - 1, y - step * 2 - 1, half + x, y - step * 3);
         break;
      case 7:
         gfx.c(half * 2 + x - 1, y - step, half * 2 + x - 1, y - step * 2 - 1);
         break;
      case 8:
         gfx.c(half * 2 + x - 1, y - step, half * 2 + x - 1, y - step * 2 - 1);
         gfx.c(half * 2 + x - 1, y - step * 2 - 1, half + x, y - step * 3);
         break;
      case 9:
         gfx.c(half * 2 + x - 1, y - step, half * 2 + x - 1, y - step * 2 - 1);
         gfx.c(half * 2 + x - 1, y - step * 2 - 1, x + half, y - step * 3);
         gfx.c(x, y - step * 2 - 1, half + x - 1, y - step * 3);
         break;
      case 10:
         gfx.c(half * 2 + x - 1, y - step, half * 2 + x - 1, y - step * 2 - 1);
         gfx.c(half * 2 + x - 1, y - step * 2 - 1, x + half, y - step * 3);
         gfx.c(x, y - step * 2 - 1, half + x - 1, y - step * 3);
         gfx.c(x, y - step, x, y - step * 2 - 1);
         break;
      case 11:
         gfx.c(x, y - step, x, y - step * 2 - 1);
         gfx.c(half * 2 + x - 1, y - step, half * 2 + x - 1, y - step * 2 - 1);
      }

   }

   /**
    * The four values read from gfx at the start are handed back to gfx.f at the end, so whatever
    * gfx.f had set before the call is set again for the caller.
    */
   private static void drawFrame(o gfx, int x, int y, int width, int height) {
      int clipX = gfx.bR();
      int clipY = gfx.bS();
      int clipW = gfx.bQ();
      int clipH = gfx.bP();
      gfx.f(x, y, width, height);
      gfx.setColor(0);
      gfx.d(x, y, width - 1, height - 1);
      gfx.c(80, 80, 80);
      gfx.e(x + 1, y + 1, width - 2, height - 2);
      gfx.f(clipX, clipY, clipW, clipH);
   }

   // Draws the command icons around the unit; rotates while commandFlashTimer runs
   private void drawCommandWheel(o gfx, int x, int y, boolean[] enabled) {
      int count = 0;
      int first = 0;

      // Only enabled commands take part. slots maps each wheel slot to its command index, and
      // first is the slot holding menuCursorItem.
      for(int n = 0; n < enabled.length; ++n) {
         if(enabled[n]) {
            ++count;
         }
      }

      boolean showLabel = false;
      int[] slots = new int[count];
      p[] smallIcons = new p[count];
      p[] largeIcons = new p[count];
      int[] positions = null;
      int slot = 0;

      for(int n = 0; n < enabled.length; ++n) {
         if(enabled[n]) {
            slots[slot] = n;
            if(this.menuCursorItem == n) {
               first = slot;
            }

            smallIcons[slot] = this.commandSmallImages[n];
            largeIcons[slot] = this.commandLargeImages[n];
            ++slot;
         }
      }

      // positions holds x, y pairs, front slot first. At rest, two commands sit at the unit and 16
      // px above it; four sit at the front, left (-18, -8), back (0, -16) and right (+18, -8).
      // Timer values 2 and 1 give the in-between layouts of a rotation, mirrored by commandDir.
      // Only the resting layouts set showLabel.
      switch(count) {
      case 1:
         positions = new int[]{x, y};
         showLabel = true;
         break;
      case 2:
         if(this.commandFlashTimer == 0) {
            positions = new int[]{x, y, x, y - 16};
            showLabel = true;
         } else {
            positions = null;
            showLabel = false;
         }

         if(this.commandFlashTimer == 1) {
            if(this.commandDir == 0) {
               positions = new int[]{x + 14, y - 4, x - 14, y - 12};
            }

            if(this.commandDir == 1) {
               positions = new int[]{x - 14, y - 4, x + 14, y - 12};
            }
         }

         if(this.commandFlashTimer == 2) {
            if(this.commandDir == 0) {
               positions = new int[]{x + 14, y - 12, x - 14, y - 4};
            }

            if(this.commandDir == 1) {
               positions = new int[]{x - 14, y - 12, x + 14, y - 4};
            }
         }
         break;
      case 3:
         positions = null;
         break;
      case 4:
         if(this.commandFlashTimer == 0) {
            positions = new int[]{x, y, x - 18, y - 8, x, y - 16, x + 18, y - 8};
            showLabel = true;
         }

         if(this.commandFlashTimer == 1) {
            if(this.commandDir == 0) {
               positions = new int[]{x + 8, y - 2, x - 14, y - 4, x - 8, y - 14, x + 14, y - 12};
            }

            if(this.commandDir == 1) {
               positions = new int[]{x - 8, y - 2, x - 14, y - 12, x + 8, y - 14, x + 14, y - 4};
            }
         }

         if(this.commandFlashTimer == 2) {
            if(this.commandDir == 0) {
               positions = new int[]{x + 14, y - 4, x - 8, y - 2, x - 14, y - 12, x + 8, y - 14};
            }

            if(this.commandDir == 1) {
               positions = new int[]{x - 14, y - 4, x - 8, y - 14, x + 14, y - 12, x + 8, y - 2};
            }
         }
         break;
      default:
         positions = null;
      }

      // Slot n gets command (n + first) % count, so menuCursorItem takes the front position. The
      // front slot uses the 18-px large icon when the label is shown; every other slot uses the
      // 12-px small one.
      for(int n = 0; n < positions.length / 2; ++n) {
         int icon = (n + first) % count;
         if(n == 0 && showLabel) {
            gfx.f(positions[n * 2] - 9, positions[n * 2 + 1] - 9, 18, 18);
            gfx.a(largeIcons[icon], positions[n * 2] - 9, positions[n * 2 + 1] - 9, 0);
         } else {
            gfx.f(positions[n * 2] - 6, positions[n * 2 + 1] - 6, 12, 12);
            gfx.a(smallIcons[icon], positions[n * 2] - 6, positions[n * 2 + 1] - 6, 0);
         }
      }

      // Reaching the resting layout re-arms canSwitchCommand, which handleCommandKey clears when a
      // rotation starts.
      if(showLabel) {
         this.canSwitchCommand = true;
         gfx.c(255, 255, 255);
         gfx.f(positions[0] - 40, positions[1] + 10, 80, 20);
         StageLoader.drawOutlinedText(gfx, this.commandLabels[this.menuCursorItem], 255, 255, 0, 0, 0, 0, positions[0], positions[1] + 12, 17);
      }

      // The timer is counted down after the layout is chosen, so a rotation takes two frames
      // (timer 2, then 1) before the resting frame at 0.
      if(this.commandFlashTimer != 0) {
         --this.commandFlashTimer;
      }

   }

   /**
    * Applies again the overlays of the cell the unit started from, while startTileX and startTileY
    * are set, and of its current cell, so tiles in front of either cell stay in front during a
    * move. Only the current cell's overlays also get the range marks.
    */
   private void drawUnitOverlays(o gfx, Walker unit) {
      if(unit.startTileX != -1 && unit.startTileY != -1 && this.tileOverlays[unit.startTileX][unit.startTileY] != null) {
         Vector frames = this.tileOverlays[unit.startTileX][unit.startTileY];
         int size = frames.size();

         for(int n = 0; n < size; ++n) {
            TileOverlay frame = (TileOverlay)frames.elementAt(n);
            gfx.a((p)this.tileImages.get(String.valueOf(frame.tileId)), frame.x, frame.y, 36);
            this.drawTileEdges(gfx, frame.x, frame.y, frame.edgeMask);
         }
      }

      if(this.tileOverlays[unit.col][unit.row] != null) {
         Vector frames = this.tileOverlays[unit.col][unit.row];
         int size = frames.size();

         for(int n = 0; n < size; ++n) {
            TileOverlay frame = (TileOverlay)frames.elementAt(n);
            gfx.a((p)this.tileImages.get(String.valueOf(frame.tileId)), frame.x, frame.y, 36);
            this.drawTileEdges(gfx, frame.x, frame.y, frame.edgeMask);
            this.drawCursorMarks(gfx, frame);
         }
      }

   }

   private void drawCursorMarks(o gfx, TileOverlay frame) {
      // In subPhase 8, cells in attackRange repeat their mark. cursorImage is a 3x3 sheet whose
      // column follows animFrame: frame 0 uses column 2, and frames 1 to 8 cycle through 0, 1, 2.
      // Attack marks use the sheet's row 1.
      if(this.attackRange != null && GameScreen.state == 3 && this.subPhase == 8 && !this.attackConfirmed && this.attackRange[frame.col][frame.row]) {
         int cellW = this.cursorImage.getWidth() / 3;
         int cellH = this.cursorImage.getHeight() / 3;
         int x = this.screenX[frame.col][frame.row];
         int y = this.screenY[frame.col][frame.row] - this.tileHeight;
         int clipX = gfx.bR();
         int clipY = gfx.bS();
         int clipW = gfx.bQ();
         int clipH = gfx.bP();
         gfx.f(x, y, cellW, cellH);
         if(this.animFrame == 0) {
            gfx.a(this.cursorImage, x - cellW * 2, y - cellH, 0);
         } else {
            gfx.a(this.cursorImage, x - cellW * ((this.animFrame - 1) % 3), y - cellH, 0);
         }

         gfx.f(clipX, clipY, clipW, clipH);
      }

      // Move marks repeat the same way, using row 0 of the sheet (no vertical offset), in subPhase
      // 1 before the move is confirmed.
      if(this.moveReach != null && GameScreen.state == 3 && this.subPhase == 1 && !this.moveConfirmed && this.moveReach[frame.col][frame.row]) {
         int cellW = this.cursorImage.getWidth() / 3;
         int cellH = this.cursorImage.getHeight() / 3;
         int x = this.screenX[frame.col][frame.row];
         int y = this.screenY[frame.col][frame.row] - this.tileHeight;
         int clipX = gfx.bR();
         int clipY = gfx.bS();
         int clipW = gfx.bQ();
         int clipH = gfx.bP();
         gfx.f(x, y, cellW, cellH);
         if(this.animFrame == 0) {
            gfx.a(this.cursorImage, x - cellW * 2, y, 0);
         } else {
            gfx.a(this.cursorImage, x - cellW * ((this.animFrame - 1) % 3), y, 0);
         }

         gfx.f(clipX, clipY, clipW, clipH);
      }

   }

   /**
    * The wheel is centred on the unit's pixel position raised by getLift. The previous font is
    * saved before the wheel and put back afterwards.
    */
   private void drawUnitCommands(o gfx, l commandFont) {
      l oldFont = gfx.bT();
      gfx.a(commandFont);
      this.drawCommandWheel(gfx, this.selectedUnit.pixelX, this.selectedUnit.pixelY - this.selectedUnit.getLift(), this.selectedUnit.flags);
      gfx.a(oldFont);
   }

   private void drawUnitStatus(o gfx, l statusFont, int x, int y, int width, int height) {
      // Uses the unit under the cursor, not selectedUnit. Nothing happens on an empty cell or
      // before the first spawn has created unitIdGrid.
      if(this.unitIdGrid != null) {
         int unitId = this.unitIdGrid[this.cursorCol][this.cursorRow];
         if(unitId != -1) {
            Walker unit = (Walker)this.unitsById.get(String.valueOf(unitId));
            l oldFont = gfx.bT();
            gfx.a(statusFont);
            // y positions used for the bar images, the current values and the maximum values.
            int[] rows = new int[]{208, 205, 212};
            gfx.f(x, y, width, height);
            drawFrame(gfx, x, y, width, height);
            gfx.a(this.hpBarImage, 74, rows[0], 17);
            gfx.a(this.hpBarImage, 127, rows[0], 17);
            // The boss type has no portrait, so its bar shows none.
            p[] portrait = (p[])unitFrames.get(String.valueOf(unit.getTypeId()));
            if(portrait != null) {
               gfx.a(portrait[0], x, y, 0);
            }

            gfx.c(255, 255, 255);
            gfx.a("HP:", 43, 205, 0);
            gfx.a("MP:", 94, 205, 0);
            // Numbers are right-aligned by starting 5 px further left for each extra digit. Health
            // 7 starts at x 67, 42 at 62 and 120 at 57; MP uses 120, 115 and 110.
            if(unit.health < 10) {
               StageLoader.drawNumber(gfx, unit.health, 0, 67, rows[1]);
            }

            if(unit.health >= 10 && unit.health < 100) {
               StageLoader.drawNumber(gfx, unit.health, 0, 62, rows[1]);
            }

            if(unit.health >= 100) {
               StageLoader.drawNumber(gfx, unit.health, 0, 57, rows[1]);
            }

            if(unit.stamina < 10) {
               StageLoader.drawNumber(gfx, unit.stamina, 0, 120, rows[1]);
            }

            if(unit.stamina >= 10 && unit.stamina < 100) {
               StageLoader.drawNumber(gfx, unit.stamina, 0, 115, rows[1]);
            }

            if(unit.stamina >= 100) {
               StageLoader.drawNumber(gfx, unit.stamina, 0, 110, rows[1]);
            }

            StageLoader.drawNumber(gfx, unit.getMaxHealth(), 0, 76, rows[2]);
            StageLoader.drawNumber(gfx, unit.getMaxMp(), 0, 129, rows[2]);
            gfx.a(oldFont);
         }
      }

   }

   /**
    * Turns each path step {col, row, dir} into an opcode-10 record {10, unitId, action, dir, 1}.
    * The action follows the height change from the previous cell: 4 for level ground, 24 when
    * stepping down, 20 when stepping up. runScript later passes action and dir to startMoveFacing.
    */
   private void addWalkRecords(Vector path, int startCol, int startRow) {
      int lastCol = startCol;
      int lastRow = startRow;

      for(int n = 0; n < path.size(); ++n) {
         int[] step = (int[])path.elementAt(n);
         if(this.tileHeights[step[0]][step[1]] == this.tileHeights[lastCol][lastRow]) {
            this.animQueue.addElement(new int[]{10, this.selectedUnit.id, 4, step[2], 1});
         }

         if(this.tileHeights[step[0]][step[1]] < this.tileHeights[lastCol][lastRow]) {
            this.animQueue.addElement(new int[]{10, this.selectedUnit.id, 24, step[2], 1});
         }

         if(this.tileHeights[step[0]][step[1]] > this.tileHeights[lastCol][lastRow]) {
            this.animQueue.addElement(new int[]{10, this.selectedUnit.id, 20, step[2], 1});
         }

         lastCol = step[0];
         lastRow = step[1];
      }

   }

   /**
    * Marks every cell reachable within steps orthogonal moves through walkable cells; units are
    * not counted. The start cell is marked even if it is unwalkable, and steps 0 marks only the
    * start. Cells reached by several routes are marked again, and the grid only ever gains true
    * values. Example: steps 1 from an open interior cell marks it and its four neighbours.
    */
   private void markReach(boolean[][] reachGrid, int col, int row, int steps) {
      if(!reachGrid[col][row]) {
         reachGrid[col][row] = true;
      }

      if(steps != 0) {
         boolean[] open = new boolean[]{false, false, false, false};
         if(col > 0 && walkable[col - 1][row]) {
            reachGrid[col - 1][row] = true;
            open[0] = true;
         }

         if(col < this.mapCols - 1 && walkable[col + 1][row]) {
            reachGrid[col + 1][row] = true;
            open[1] = true;
         }

         if(row > 0 && walkable[col][row - 1]) {
            reachGrid[col][row - 1] = true;
            open[2] = true;
         }

         if(row < this.mapRows - 1 && walkable[col][row + 1]) {
            reachGrid[col][row + 1] = true;
            open[3] = true;
         }

         if(steps != 1 && steps > 1) {
            if(open[0]) {
               this.markReach(reachGrid, col - 1, row, steps - 1);
            }

            if(open[1]) {
               this.markReach(reachGrid, col + 1, row, steps - 1);
            }

            if(open[2]) {
               this.markReach(reachGrid, col, row - 1, steps - 1);
            }

            if(open[3]) {
               this.markReach(reachGrid, col, row + 1, steps - 1);
            }
         }

      }
   }

   private static boolean isObstacle(int tileType) {
      return containsId(tileType, obstacleIds);
   }

   private static boolean containsId(int tileType, int[] list) {
      boolean found = false;

      for(int n = 0; n < list.length; ++n) {
         if(tileType == list[n]) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Rectangles are {x, y, width, height}. The strict comparisons mean rectangles that only touch
    * do not overlap. Example: {0, 0, 10, 10} and {10, 0, 5, 5} give false.
    */
   private static boolean rectsOverlap(int[] rectA, int[] rectB) {
      return rectA[0] + rectA[2] > rectB[0] && rectA[1] + rectA[3] > rectB[1] && rectB[0] + rectB[2] > rectA[0] && rectB[1] + rectB[3] > rectA[1];
   }

   /**
    * Scores each candidate as the centre of the unit's attack-skill area and returns the best as
    * {col, row, score, skill}. Returns {-1, -1, -1, -1} when no candidate scores above 0.
    */
   private int[] findBestTarget(Vector units, boolean isTeam, int originGridX, int originGridY) {
      int[] bestTarget = new int[]{-1, -1, -1, -1};
      int bestDamage = 0;
      int size = units.size();

      for(int n = 0; n < size; ++n) {
         Walker unit = (Walker)units.elementAt(n);
         boolean[][] possibleTargets = new boolean[this.mapCols][this.mapRows];

         int col;
         int row;
         for(col = 0; col < this.mapCols; ++col) {
            for(row = 0; row < this.mapRows; ++row) {
               possibleTargets[col][row] = false;
            }
         }

         boolean flag = false;
         // When the unit itself is a support candidate, the area is centred on the cell being
         // evaluated. For any other candidate the area is centred on the candidate, and flag
         // records whether the evaluated cell lies inside that area.
         if(unit == this.selectedUnit && !isTeam) {
            this.markReach(possibleTargets, originGridX, originGridY, this.selectedUnit.getSkillArea(this.selectedUnit.getAttackSkill()));
            flag = true;
         } else {
            this.markReach(possibleTargets, unit.col, unit.row, this.selectedUnit.getSkillArea(this.selectedUnit.getAttackSkill()));
            if(possibleTargets[originGridX][originGridY]) {
               flag = true;
            }
         }

         int[] damages = this.calcTargetScore(possibleTargets, isTeam, flag, originGridX, originGridY);
         System.out.println(new StringBuffer().append("damage = ").append(damages[0]).toString());
         if(damages != null && bestDamage < damages[0]) {
            bestDamage = damages[0];
            // When flag is set, the evaluated cell is recorded as the aim point instead of the
            // candidate's cell.
            if(flag) {
               bestTarget[0] = originGridX;
               bestTarget[1] = originGridY;
            } else {
               bestTarget[0] = unit.col;
               bestTarget[1] = unit.row;
            }

            bestTarget[2] = damages[0];
            bestTarget[3] = damages[1];
         }
      }

      return bestTarget;
   }

   /**
    * Adds up the value of affecting every unit inside targetGrid and returns {total, skill}. Here
    * col holds the skill id and row the running total.
    */
   private int[] calcTargetScore(boolean[][] targetGrid, boolean canHitAttackerOrigin, boolean attackerInRange, int originGridX, int originGridY) {
      int[] result = new int[]{-1, -1};
      int col;
      int row;
      if(canHitAttackerOrigin) {
         col = this.selectedUnit.getAttackSkill();
         row = 0;

         for(int gridX = 0; gridX < this.mapCols; ++gridX) {
            for(int gridY = 0; gridY < this.mapRows; ++gridY) {
               if(targetGrid[gridX][gridY]) {
                  Walker target = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[gridX][gridY]));
                  // Attack scoring counts side-1 units only: the damage, plus 50 if it would kill,
                  // plus the damage again if isHpBelow(50), plus a third of it for unit id 1.
                  // Example: 12 damage to id 1 with 10 hp left and below the threshold scores 12 +
                  // 50 + 12 + 4 = 78.
                  if(target != null && target.side == 1) {
                     int dmg = this.selectedUnit.calcEffect(col, target);
                     row += dmg;
                     if(dmg >= target.health) {
                        row += 50;
                     }

                     if(target.isHpBelow(50)) {
                        row += dmg;
                     }

                     if(target.id == 1) {
                        row += dmg / 3;
                     }
                  }
               }
            }
         }

         result[0] = row;
         result[1] = col;
      } else {
         // Support scoring returns null when the unit has no support skill. It counts side-0 units
         // and, when attackerInRange, the unit itself at the evaluated cell.
         col = this.selectedUnit.getSupportSkill();
         if(col == -1) {
            return null;
         }

         row = 0;

         for(int gridX = 0; gridX < this.mapCols; ++gridX) {
            for(int gridY = 0; gridY < this.mapRows; ++gridY) {
               if(targetGrid[gridX][gridY]) {
                  Walker target = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[gridX][gridY]));
                  if(attackerInRange && gridX == originGridX && gridY == originGridY) {
                     target = this.selectedUnit;
                  }

                  if(target != null && (target.side == 0 || attackerInRange && gridX == originGridX && gridY == originGridY)) {
                     int dmg = this.selectedUnit.calcEffect(col, target);
                     row += dmg;
                     // A self target counts double, a target passing isHpBelow(20) adds the amount
                     // again, and ids 9 and 10 add two or three times more. Example: healing 10 on
                     // unit id 10 that passes isHpBelow(20) scores 10 + 10 + 30 = 50.
                     if(target == this.selectedUnit) {
                        row += dmg;
                     }

                     if(target.isHpBelow(20)) {
                        row += dmg;
                     }

                     if(target.id == 9) {
                        row += dmg * 2;
                     }

                     if(target.id == 10) {
                        row += dmg * 3;
                     }
                  }
               }
            }
         }

         result[0] = row;
         result[1] = col;
      }

      return result;
   }

   private static boolean isCoveringTile(int tileType) {
      return containsId(tileType, coveringTileIds);
   }

   /**
    * Side-0 units pass without checks; their cursor cell and skill are set from chooseAiMove's
    * plan. For side 1 the cursor must be inside attackRange on a unit. A unit of the same side is
    * allowed only for a non-offensive skill, and an opposing unit only for an offensive one.
    */
   private boolean canAttackCursor() {
      if(this.selectedUnit.side == 0) {
         return true;
      } else if(!this.attackRange[this.cursorCol][this.cursorRow]) {
         return false;
      } else {
         Walker defender = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[this.cursorCol][this.cursorRow]));
         if(defender == null) {
            return false;
         } else if(defender.side == this.selectedUnit.side) {
            return !this.selectedUnit.isOffensiveSkill(this.menuIndex);
         } else if(this.selectedUnit.side == 0) {
            return true;
         } else {
            return this.selectedUnit.isOffensiveSkill(this.menuIndex);
         }
      }
   }

   private static boolean isBlockingTile(int tileType) {
      return containsId(tileType, blockingTileIds);
   }

   private static boolean isDramaticId(int tileType) {
      return containsId(tileType, dramaticTileIds);
   }

   // Returns -1 when the battle is lost, 1 when it is won, else 0
   private int checkVictory() {
      // enemyCount counts side-0 units and heroCount side-1 units in unitList; updateEvent removes
      // dead units from that list before it calls here.
      int enemyCount = 0;
      int heroCount = 0;

      for(int n = 0; n < this.unitList.size(); ++n) {
         Walker unit = (Walker)this.unitList.elementAt(n);
         enemyCount = unit.side == 0?enemyCount + 1:enemyCount;
         heroCount = unit.side == 1?heroCount + 1:heroCount;
      }

      // The loss rule is applied first and the win rule second, so when both hold in one call the
      // result is a win (phase 6, result 1).
      int[] rule = (int[])turnRules.elementAt(this.stageIndex - 1);
      int result;
      switch(rule[0]) {
      case 0:
         if(heroCount == 0) {
            this.phase = 7;
            result = -1;
            break;
         }

         result = 0;
         break;
      case 1:
         boolean missing = false;

         for(int n = 1; n < rule.length; n += 3) {
            if(this.unitsById.get(String.valueOf(rule[n])) == null) {
               missing = true;
               break;
            }
         }

         if(missing) {
            this.phase = 7;
            result = -1;
            break;
         }

         result = 0;
         break;
      default:
         result = 0;
      }

      int[] counter = (int[])turnCounters.elementAt(this.stageIndex - 1);
      switch(counter[0]) {
      case 0:
         if(enemyCount == 0) {
            this.phase = 6;
            result = 1;
         }
         break;
      case 1:
         Walker unit = (Walker)this.unitsById.get(String.valueOf(counter[1]));
         if(unit != null && unit.col == counter[2] && unit.row == counter[3]) {
            this.phase = 6;
            result = 1;
         }
      }

      return result;
   }

   /**
    * Returns twice the mean Manhattan distance, in integer arithmetic. Example: distances 3 and 4
    * give 7 * 2 / 2 = 7, and distances 1 and 2 give 3.
    */
   private static int averageDistance(Vector units, int col, int row) {
      int size = units.size();
      int total = 0;

      for(int n = 0; n < size; ++n) {
         Walker unit = (Walker)units.elementAt(n);
         total += Math.abs(unit.col - col) + Math.abs(unit.row - row);
      }

      return total * 2 / size;
   }

   /**
    * backImage is used whenever something can be undone: the action log is not empty, or the
    * cursor has left selectedUnit's cell.
    */
   private void drawCancelHint(o gfx) {
      if(this.actionLog.size() > 0 || this.selectedUnit != null && (this.cursorCol != this.selectedUnit.col || this.cursorRow != this.selectedUnit.row)) {
         gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         gfx.a(this.backImage, GameScreen.screenWidth, GameScreen.screenHeight, 40);
      }

   }

   /**
    * cursorImage is a 3x3 sheet: animFrame % 3 picks the column and frameIdx the row (0 move
    * range, 1 attack range, 2 target area, or moveState for the cursor). The cell's overlays are
    * applied again afterwards so tiles in front stay over the mark.
    */
   private void drawCell(o gfx, int col, int row, int frameIdx) {
      int clipX = gfx.bR();
      int clipY = gfx.bS();
      int clipW = gfx.bQ();
      int clipH = gfx.bP();
      int cellW = this.cursorImage.getWidth() / 3;
      int cellH = this.cursorImage.getHeight() / 3;
      int x = this.screenX[col][row];
      int y = this.screenY[col][row] - this.tileHeight;
      gfx.f(x, y, cellW, cellH);
      gfx.a(this.cursorImage, x - cellW * (this.animFrame % 3), y - cellH * frameIdx, 0);
      if(this.tileOverlays[col][row] != null) {
         Vector images = this.tileOverlays[col][row];
         int size = images.size();

         for(int n = 0; n < size; ++n) {
            TileOverlay frame = (TileOverlay)images.elementAt(n);
            gfx.a((p)this.tileImages.get(String.valueOf(frame.tileId)), frame.x, frame.y, 36);
            this.drawTileEdges(gfx, frame.x, frame.y, frame.edgeMask);
            this.drawCursorMarks(gfx, frame);
         }
      }

      gfx.f(clipX, clipY, clipW, clipH);
   }

   private void drawUnitPanel(o gfx, l font, int x, int y, int width, int height) {
      ++this.animTick;
      this.animTick %= 4;
      int clipX = gfx.bR();
      int clipY = gfx.bS();
      int clipW = gfx.bQ();
      int clipH = gfx.bP();
      // The speaker icon belongs in map coordinates over talkUnitId's unit, so the camera
      // translation is applied only around that call.
      Walker unit = (Walker)this.unitsById.get(String.valueOf(this.talkUnitId));
      gfx.translate(-this.cameraX, -this.cameraY);
      this.drawTalkIcon(gfx, unit.pixelX, unit.pixelY - unit.getLift());
      gfx.translate(this.cameraX, this.cameraY);
      gfx.a(font);
      int textY = y + 5;
      gfx.f(x, y - 20, width, height + 20);
      drawFrame(gfx, x, y, width, height);
      gfx.c(0, 0, 0);
      int n = 0;
      // Portrait frame: 0 for the first 21 values of heroFrame, then heroFrame - 20. A one-image
      // array uses element 0 in every case.
      if(this.heroFrame - 20 > 0) {
         n = this.heroFrame - 20;
      }

      p[] frames = (p[])unitFrames.get(String.valueOf(unit.getTypeId()));
      if(frames.length == 1) {
         gfx.a(frames[0], x + 5, y + height - 30, 36);
      } else {
         gfx.a(frames[n], x + 5, y + height - 30, 36);
      }

      StageLoader.drawOutlinedText(gfx, ((Walker)this.unitsById.get(String.valueOf(this.talkUnitId))).getName(), 255, 255, 255, 0, 0, 255, x + 5, y + height - 5, 36);

      // Two lines per page: page talkLine holds lines talkLine*2 and talkLine*2 + 1, and the
      // second is skipped when the text runs out.
      for(int i = 0; i < 2; ++i) {
         if(this.talkLine * 2 + i < this.talkLines.size()) {
            StageLoader.drawOutlinedText(gfx, (String)this.talkLines.elementAt(this.talkLine * 2 + i), 255, 255, 255, 0, 0, 0, x + 38, textY + font.getHeight() * i, 0);
         }
      }

      int iconW = this.selectImage.getWidth() / 4;
      int iconH = this.selectImage.getHeight();
      gfx.f(GameScreen.screenWidth - iconW, GameScreen.screenHeight - iconH, iconW, iconH);
      gfx.a(this.selectImage, GameScreen.screenWidth - iconW - iconW * this.animTick, GameScreen.screenHeight - iconH, 0);
      gfx.f(clipX, clipY, clipW, clipH);
      // heroFrame wraps at frames.length + 20, so with one portrait image it cycles 0 to 20.
      ++this.heroFrame;
      this.heroFrame %= frames.length + 20;
   }

   private static boolean isJoiningTile(int tileType) {
      return containsId(tileType, joiningTileIds);
   }

   /**
    * Ten-frame popup whose timer restarts at 9 when it reaches 0. While the timer is above 5, the
    * text y is popupY - 10 + timer, moving from popupY - 1 up to popupY - 4; after that it stays
    * at popupY - 5. Negative values keep their minus sign; other values get a "+" and different
    * colour arguments.
    */
   private void drawDamageNumber(o g) {
      if(this.popupTimer == 0) {
         this.popupTimer = 9;
      }

      g.f(this.popupX - this.tileWidth / 2, this.popupY - 35, this.tileWidth, 70);
      if(this.popupTimer > 5) {
         if(this.popupValue < 0) {
            StageLoader.drawOutlinedText(g, String.valueOf(this.popupValue), 255, 255, 255, 0, 0, 0, this.popupX, this.popupY - 10 + this.popupTimer, 17);
         } else {
            StageLoader.drawOutlinedText(g, new StringBuffer().append("+").append(String.valueOf(this.popupValue)).toString(), 255, 255, 255, 255, 0, 0, this.popupX, this.popupY - 10 + this.popupTimer, 17);
         }
      } else if(this.popupValue < 0) {
         StageLoader.drawOutlinedText(g, String.valueOf(this.popupValue), 255, 255, 255, 0, 0, 0, this.popupX, this.popupY - 5, 17);
      } else {
         StageLoader.drawOutlinedText(g, new StringBuffer().append("+").append(String.valueOf(this.popupValue)).toString(), 255, 255, 255, 255, 0, 0, this.popupX, this.popupY - 5, 17);
      }

      --this.popupTimer;
   }

   private static boolean isFlatTile(int tileType) {
      return containsId(tileType, flatTileIds);
   }

   /**
    * Keys 1 and 2 step GameScreen.currentPage within 0 to pageCount - 1. Key 7 leaves help and
    * resets the page to 0 for the next visit.
    */
   private void handleHelpKey(int key) {
      switch(key) {
      case 1:
         if(GameScreen.currentPage > 0) {
            --GameScreen.currentPage;
         }
         break;
      case 2:
         if(GameScreen.currentPage < GameScreen.pageCount - 1) {
            ++GameScreen.currentPage;
         }
      case 3:
      case 4:
      case 5:
      case 6:
      default:
         break;
      case 7:
         this.menuState = -1;
         GameScreen.currentPage = 0;
      }

   }

   /**
    * Key 5 toggles sound, calling playSound(1, true) when it turns on and release when it turns
    * off. Key 7 returns to the main pause list.
    */
   private void handleOptionKey(int key) {
      switch(key) {
      case 5:
         GameScreen.soundOn = !GameScreen.soundOn;
         if(GameScreen.soundOn) {
            GameScreen.music.playSound(1, true);
         } else {
            GameScreen.music.release();
         }
         break;
      case 7:
         this.menuState = -1;
      }

   }

   /**
    * Keys 1 and 2 move through menuItems and wrap at both ends. Key 5 acts on the row: 0 resumes
    * (phase 0), 1 opens settings, 2 opens help, 3 returns to the title. Key 7 also resumes.
    */
   private void handleMainMenuKey(int key) {
      switch(key) {
      case 1:
         if(this.menuItemIndex != 0) {
            --this.menuItemIndex;
         } else {
            this.menuItemIndex = this.menuItems.length - 1;
         }
         break;
      case 2:
         if(this.menuItemIndex != this.menuItems.length - 1) {
            ++this.menuItemIndex;
         } else {
            this.menuItemIndex = 0;
         }
         break;
      case 5:
         switch(this.menuItemIndex) {
         case 0:
            this.phase = 0;
            this.menuState = -1;
            break;
         case 1:
            this.menuState = 1;
            break;
         case 2:
            this.menuState = 2;
            break;
         case 3:
            returnToTitle();
         }
         break;
      case 7:
         this.phase = 0;
         this.menuState = -1;
      }

   }

   private void handlePauseKey(int key) {
      switch(this.menuState) {
      case -1:
         this.handleMainMenuKey(key);
         break;
      case 0:
      default:
         break;
      case 1:
         this.handleOptionKey(key);
         break;
      case 2:
         this.handleHelpKey(key);
      }

   }

   /**
    * Direction keys move the cursor and camera until the move is confirmed. Key 5 confirms on a
    * cell that canCommandHere accepts.
    */
   private void handleMoveKey(int key) {
      switch(key) {
      case 1:
         if(!this.moveConfirmed) {
            this.moveCursor(1);
            this.followCursor(1, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 2:
         if(!this.moveConfirmed) {
            this.moveCursor(2);
            this.followCursor(2, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 3:
         if(!this.moveConfirmed) {
            this.moveCursor(3);
            this.followCursor(3, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 4:
         if(!this.moveConfirmed) {
            this.moveCursor(4);
            this.followCursor(4, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 5:
         if(!this.moveConfirmed && this.canCommandHere()) {
            // rebuildUnitList first re-sorts unitList from the grid, in the same column-then-row
            // order that addUnit keeps.
            this.rebuildUnitList();
            // An AI move logs {5, 1} without an undo snapshot. A player move saves a snapshot and
            // the cursor state, disables commands 0 and 3, and logs {1, 1} so updateEvent returns
            // to the wheel afterwards.
            if(this.phase == 5) {
               this.actionLog.addElement(new int[]{5, 1});
            } else {
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.selectedUnit.flags[0] = false;
               this.selectedUnit.flags[3] = false;
               this.actionLog.addElement(new int[]{1, 1});
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
            }

            // animQueue is rebuilt from scratch: one walk record per step, then a {4, col, row, 8,
            // 4} record that panCamera reads as the target cell with steps of 8 by 4 px.
            this.animQueue.removeAllElements();
            this.addWalkRecords(this.buildPathTo(this.selectedUnit.col, this.selectedUnit.row, this.cursorCol, this.cursorRow), this.selectedUnit.col, this.selectedUnit.row);
            this.animQueue.addElement(new int[]{4, this.cursorCol, this.cursorRow, 8, 4});
            this.moveConfirmed = true;
         }
      }

   }

   private void handleSkillKey(int key) {
      switch(key) {
      // Keeps the two visible rows around the selection. Example with four skills: at index 1 and
      // scroll 0, key 2 moves to index 2, which is past scroll + 1, so scroll becomes 1.
      case 1:
         if(this.menuIndex > 0) {
            --this.menuIndex;
         }

         if(this.menuIndex < this.menuScroll) {
            --this.menuScroll;
         }
         break;
      case 2:
         if(this.menuIndex < this.menuCount - 1) {
            ++this.menuIndex;
         }

         if(this.menuIndex > this.menuScroll + 1) {
            ++this.menuScroll;
         }
      case 3:
      case 4:
      default:
         break;
      case 5:
         // The skill is accepted only if stamina covers its cost; an undo snapshot is then saved
         // and subPhase 8 starts aiming. targetRange is cleared either way, so it is rebuilt for
         // the chosen skill.
         if(this.selectedUnit.stamina >= this.selectedUnit.getSkillCost(this.menuIndex)) {
            this.undoUnits.addElement(this.selectedUnit.copy());
            this.actionLog.addElement(new int[]{1, 2});
            this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
            this.subPhase = 8;
         }

         this.targetRange = null;
      }

   }

   private void handleAttackKey(int key) {
      switch(key) {
      case 1:
         if(!this.attackConfirmed) {
            this.moveCursor(1);
            this.followCursor(1, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 2:
         if(!this.attackConfirmed) {
            this.moveCursor(2);
            this.followCursor(2, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 3:
         if(!this.attackConfirmed) {
            this.moveCursor(3);
            this.followCursor(3, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 4:
         if(!this.attackConfirmed) {
            this.moveCursor(4);
            this.followCursor(4, GameScreen.screenWidth, GameScreen.screenHeight);
         }
         break;
      case 5:
         // Confirming stores the unit on the cursor cell as targetUnit and switches to subPhase 5,
         // where the affected area is marked. An AI confirmation logs {5, 2}; a player
         // confirmation pushes an undo snapshot and logs {1, 2}.
         if(!this.attackConfirmed && this.canAttackCursor()) {
            if(this.phase == 5) {
               this.actionLog.addElement(new int[]{5, 2});
               this.subPhase = 5;
            } else {
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.actionLog.addElement(new int[]{1, 2});
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
               this.subPhase = 5;
            }

            this.targetUnit = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[this.cursorCol][this.cursorRow]));
            this.targetMode = true;
         }
      }

   }

   /**
    * Any of keys 1 to 5 and 7 turns the page. After the last page, scriptStep and eventType return
    * to -1, which ends the talk event that showTalk left at 0.
    */
   private void handleTalkKey(int key) {
      switch(key) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
         ++this.talkLine;
         if(this.talkLine == this.talkLineCount) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
         break;
      default:
         return;
      }

   }

   private void handleResolveKey(int key) {
      switch(key) {
      case 5:
         if(this.phase == 5) {
            this.actionLog.addElement(new int[]{5, 5});
         }

         // Key 5 applies the confirmed skill at once and queues its animation, so hit points and
         // MP change here, before anything is animated.
         int skillType = this.selectedUnit.getSkillType(this.menuIndex);
         int effectId = this.selectedUnit.getSkillEffect(skillType);
         this.pendingDamage.removeAllElements();
         // MP is spent before any effect is worked out.
         this.selectedUnit.addMp(-this.selectedUnit.getSkillCost(this.menuIndex));
         boolean fullDamage;
         // Skill types 15 to 17 heal units of the same side inside targetRange (positive amounts,
         // fullDamage false). Every other type damages opposing units inside it, at least 1 each,
         // stored as negative amounts. Without a targetRange nobody is affected.
         if(this.targetRange != null) {
            switch(skillType) {
            case 15:
            case 16:
            case 17:
               for(int x = 0; x < this.mapCols; ++x) {
                  for(int y = 0; y < this.mapRows; ++y) {
                     if(this.targetRange[x][y] && this.unitIdGrid[x][y] != -1) {
                        Walker target = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[x][y]));
                        if(this.selectedUnit.side == target.side) {
                           int amount = this.selectedUnit.calcEffect(this.menuIndex, target);
                           this.pendingDamage.addElement(new int[]{this.unitIdGrid[x][y], amount});
                        }
                     }
                  }
               }

               fullDamage = false;
               break;
            default:
               for(int x = 0; x < this.mapCols; ++x) {
                  for(int y = 0; y < this.mapRows; ++y) {
                     if(this.targetRange[x][y] && this.unitIdGrid[x][y] != -1) {
                        Walker target = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[x][y]));
                        if(this.selectedUnit.side != target.side) {
                           int amount = this.selectedUnit.calcEffect(this.menuIndex, target);
                           if(amount < 1) {
                              amount = 1;
                           }

                           this.pendingDamage.addElement(new int[]{this.unitIdGrid[x][y], -amount});
                        }
                     }
                  }
               }

               fullDamage = true;
            }
         } else {
            fullDamage = true;
         }

         // Commands 1 and 3 stay unavailable for the rest of the turn.
         this.selectedUnit.flags[1] = false;
         this.selectedUnit.flags[3] = false;
         this.attackQueue.removeAllElements();
         int deltaX = this.cursorCol - this.selectedUnit.col;
         int deltaY = this.cursorRow - this.selectedUnit.row;
         int dir = -1;
         int undecided;
         // The direction follows the larger axis of the offset to the cursor: a mainly negative
         // column offset gives 2, a mainly positive one 3; otherwise a positive row offset gives 1
         // and anything else 0. Example: cursor 2 columns left and 1 row down gives dir 2.
         if(deltaX <= 0) {
            if(-deltaX > Math.abs(deltaY)) {
               dir = 2;
               undecided = 0;
            } else if(deltaY > 0) {
               dir = 1;
               undecided = 0;
            } else {
               dir = 0;
               undecided = 0;
            }
         } else {
            undecided = 1;
         }

         if(deltaX > 0) {
            if(deltaX > Math.abs(deltaY)) {
               dir = 3;
               undecided = 0;
            } else if(deltaY > 0) {
               dir = 1;
               undecided = 0;
            } else {
               dir = 0;
               undecided = 0;
            }
         }

         if(deltaY <= 0 && undecided != 0) {
            dir = 0;
         }

         if(deltaY > 0 && undecided != 0) {
            dir = 1;
         }

         // Aiming at the unit's own cell keeps its current facing. dir is then set to -1, so the
         // skill-type switch below adds nothing more.
         if(deltaX == 0 && deltaY == 0) {
            this.attackQueue.addElement(new int[]{10, this.selectedUnit.id, 28, this.selectedUnit.facing, 1});
            this.attackQueue.addElement(new int[]{10, -1, effectId, this.targetUnit.pixelX, this.targetUnit.pixelY});
            this.attackQueue.addElement(new int[]{10, -2, 1, 0, 1});
            dir = -1;
         }

         // Types 0 and 1 queue only the unit's action 8 toward dir. Types 2 to 17 queue action 28,
         // then an effect record for the background walker at targetUnit's pixel position
         // (runScript segment -1), then a record that disables it again (segment -2).
         if(dir != -1) {
            switch(skillType) {
            case 0:
            case 1:
               this.attackQueue.addElement(new int[]{10, this.selectedUnit.id, 8, dir, 1});
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
               this.attackQueue.addElement(new int[]{10, this.selectedUnit.id, 28, dir, 1});
               this.attackQueue.addElement(new int[]{10, -1, effectId, this.targetUnit.pixelX, this.targetUnit.pixelY});
               this.attackQueue.addElement(new int[]{10, -2, 1, 0, 1});
            }
         }

         // Hit points change here, and each affected unit gets a popup record {11, id, amount}.
         // The six-int record is cut to five by startScripts, which drops only the trailing 0.
         for(int n = 0; n < this.pendingDamage.size(); ++n) {
            int[] data = (int[])this.pendingDamage.elementAt(n);
            this.targetUnit = (Walker)this.unitsById.get(String.valueOf(data[0]));
            this.targetUnit.addHp(data[1]);
            this.attackQueue.addElement(new int[]{11, this.targetUnit.id, data[1], 0, 0, 0});
            boolean killed = this.targetUnit.health == 0;
            // A damaged unit turns back toward the attacker (0 and 1 swap, as do 2 and 3). A
            // killed unit plays action 16 followed by a removal record (opcode 12); a surviving
            // unit plays action 12.
            if(data[1] < 0) {
               int hitDir;
               switch(dir) {
               case 0:
                  hitDir = 1;
                  break;
               case 1:
                  hitDir = 0;
                  break;
               case 2:
                  hitDir = 3;
                  break;
               case 3:
                  hitDir = 2;
                  break;
               default:
                  hitDir = 0;
               }

               if(killed) {
                  this.attackQueue.addElement(new int[]{10, this.targetUnit.id, 16, hitDir, 1});
                  this.attackQueue.addElement(new int[]{12, this.targetUnit.id, 0, 0, 0});
               } else {
                  this.attackQueue.addElement(new int[]{10, this.targetUnit.id, 12, hitDir, 1});
               }
            }
         }

         // calcExp runs after the hits were applied, so it sees killed units at 0 health. A total
         // between 1 and 4 is raised to 5, and totals are capped at 50. Example: one kill two
         // levels up gives (2*5 + 12) * 3 = 66, capped to 50.
         int gainedExp = 0;
         int affectedCount = this.pendingDamage.size();

         for(int n = 0; n < affectedCount; ++n) {
            int[] dmgData = (int[])this.pendingDamage.elementAt(n);
            Walker target = (Walker)this.unitsById.get(String.valueOf(dmgData[0]));
            gainedExp += calcExp(this.selectedUnit, target, fullDamage, dmgData[1]);
         }

         if(gainedExp != 0 && gainedExp < 5) {
            gainedExp = 5;
         }

         if(gainedExp > 50) {
            gainedExp = 50;
         }

         // Only side-1 units gain experience. An opcode-13 record reports the gain, and when
         // addExp reports a level-up an opcode-14 record adds the banner.
         if(this.selectedUnit.side == 1) {
            this.attackQueue.addElement(new int[]{13, this.selectedUnit.id, gainedExp, 0, 0});
            if(this.selectedUnit.addExp(gainedExp)) {
               if(this.selectedUnit.checkPromotion()) {
                  this.needsHeroReload = true;
               }

               this.attackQueue.addElement(new int[]{14, this.selectedUnit.id, 0, 0, 0});
            }
         }

         // attackConfirmed makes startScripts play attackQueue.
         this.targetMode = false;
         this.targetRange = null;
         this.attackConfirmed = true;
      }

   }

   /**
    * Keys 1 to 4 set facing 0 to 3. Key 5 ends the turn: ranges and undo history are dropped and
    * all four commands re-enabled. Unless checkVictory has already switched to phase 6 or 7, the
    * unit spends 140 of its gauge and the gauges resume in phase 3.
    */
   private void handleFacingKey(int key) {
      switch(key) {
      case 1:
         this.selectedUnit.setFacing(0);
         break;
      case 2:
         this.selectedUnit.setFacing(1);
         break;
      case 3:
         this.selectedUnit.setFacing(2);
         break;
      case 4:
         this.selectedUnit.setFacing(3);
         break;
      case 5:
         this.moveReach = null;
         this.attackRange = null;
         this.undoUnits.removeAllElements();
         this.undoPositions.removeAllElements();
         this.actionLog.removeAllElements();
         this.moveState = 0;
         this.selectedUnit.flags = new boolean[]{true, true, true, true};
         if(this.checkVictory() == 0) {
            this.phase = 3;
            this.subPhase = -2;
            this.selectedUnit.spendGauge(140);
         }
      }

   }

   private void addUnit(Walker unit) {
      // Each new unit starts with a random gauge from 0 to 139, so turn order differs between
      // runs.
      Random rand = new Random();
      unit.gauge.tens = Math.abs(rand.nextInt()) % 140;
      int size = this.unitList.size();
      // Inserts the unit in column-then-row order; a unit on the same cell as an existing one goes
      // after it.
      if(size != 0) {
         boolean bPlaced = false;

         for(int n = 0; n < size; ++n) {
            Walker other = (Walker)this.unitList.elementAt(n);
            if(other.col > unit.col) {
               this.unitList.insertElementAt(unit, n);
               bPlaced = true;
               break;
            }

            if(other.col == unit.col && other.row > unit.row) {
               this.unitList.insertElementAt(unit, n);
               bPlaced = true;
               break;
            }
         }

         if(!bPlaced) {
            this.unitList.addElement(unit);
         }
      } else {
         this.unitList.addElement(unit);
      }

      int maxAttack = 0;

      for(int n = 0; n < this.unitList.size(); ++n) {
         Walker other = (Walker)this.unitList.elementAt(n);
         if(other.getAttack() > maxAttack) {
            maxAttack = other.getAttack();
         }
      }

      // Every add rebuilds the shared gauge as 100 / (highest attack + 30) in integer steps and
      // reattaches every unit. Example: a highest attack of 20 gives 2; 71 or more gives 0.
      maxAttack += 30;
      this.gaugeBase = new TwoDigitNumber(100 / maxAttack);

      for(int n = 0; n < this.unitList.size(); ++n) {
         ((Walker)this.unitList.elementAt(n)).setGaugeStep(this.gaugeBase, 30);
      }

   }

   /**
    * selectImage holds four frames side by side; animTick picks the one placed at the bottom-left
    * corner.
    */
   private void drawCommandMenu(o g) {
      int width = this.selectImage.getWidth() / 4;
      int height = this.selectImage.getHeight();
      g.f(0, GameScreen.screenHeight - height, width, height);
      g.a(this.selectImage, 0 - width * this.animTick, GameScreen.screenHeight - height, 0);
   }

   /**
    * The label appears only when the cursor is on an empty cell, which is where key 5 in
    * handleMainKey opens the pause menu.
    */
   private void drawMenuLabel(o g) {
      if(this.unitIdGrid[this.cursorCol][this.cursorRow] == -1) {
         g.a(font);
         g.c(255, 255, 255);
         g.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         g.a("菜单", 0, GameScreen.screenHeight, 36);
      }

   }

   /**
    * Keeps turnQueue sorted by row[2], the gauge value, in ascending order. Equal gauges go after
    * the existing ones.
    */
   private void addTurnRow(int[] row) {
      int size = this.turnQueue.size();
      boolean bPlaced = false;
      if(size != 0) {
         for(int n = 0; n < size; ++n) {
            int[] other = (int[])this.turnQueue.elementAt(n);
            if(other[2] > row[2]) {
               this.turnQueue.insertElementAt(row, n);
               bPlaced = true;
               break;
            }
         }

         if(!bPlaced) {
            this.turnQueue.addElement(row);
         }

      } else {
         this.turnQueue.addElement(row);
      }
   }

   private void drawTurnOverlay(o gfx)
   {
      // In phase 3, every unit's gauge advances once per call and turnQueue is rebuilt from the new
      // values.
      if(phase == 3)
      {
         unitReady = false;
         turnQueue.removeAllElements();
         for(int n = 0; n < unitList.size(); n++)
            ((Walker)unitList.elementAt(n)).tickGauge();

         for(int j = 0; j < unitList.size(); j++)
         {
            Walker u = (Walker)unitList.elementAt(j);
            addTurnRow(new int[] {
               u.id, u.getTypeId(), u.gauge.tens, u.side
            });
         }

      }
      gfx.c(0x00, 0x00, 0x00);

      if(phase == 3)
      {
         // The first unit whose gauge passed 140 takes the turn
         for(int n = turnQueue.size() - 1; n >= 0; n--)
         {
            int row[] = (int[])turnQueue.elementAt(n);

            // The queue is ascending and is scanned from its end, so when several gauges exceed
            // 140 the highest one takes the turn.
            if(row[2] > 140)
            {
               unitReady = true;
               selectedUnit = (Walker)unitsById.get(String.valueOf(row[0]));
               // A side-0 unit starts an AI turn (phase 5); a side-1 unit opens the command wheel
               // (phase 1). Both gain 5 MP, which drawMpGain shows. The {0, -2} log entry
               // lets cancel return to phase 0.
               if(selectedUnit.side == 0)
               {
                  phase = 5;
                  subPhase = 1;
                  showMpGain = true;
                  selectedUnit.addMp(5);
                  computeEnemyReach();
               } else
               {
                  menuCursorItem = 0;
                  actionLog.addElement(new int[] {
                     0, -2
                  });
                  phase = 1;
                  subPhase = -1;
                  showMpGain = true;
                  selectedUnit.addMp(5);
                  GameScreen.skipInput = false;
                  computeEnemyReach();
               }
               // The cursor jumps to the unit, and endQueue gets a pan record onto its cell.
               // endTurnPending makes startScripts play that record as a script.
               cursorCol = selectedUnit.col;
               cursorRow = selectedUnit.row;
               endQueue.addElement(new int[] {
                     4, cursorCol, cursorRow, 8, 4
                    });
               endTurnPending = true;
               return;
            }
         }
      }
   }

   /**
    * After chapter 6 the credits follow (phase 8). Otherwise the chapter number advances, and
    * GameScreen.state 4 with a null loader and progress 0 starts loading the next chapter, with a
    * save requested.
    */
   private void advanceStage() {
      if(GameScreen.chapter == 6) {
         this.phase = 8;
      } else {
         ++GameScreen.chapter;
         GameScreen.state = 4;
         GameScreen.loader = null;
         GameScreen.loadProgress = 0;
         GameScreen.saveRequested = true;
      }
   }

   /**
    * Falls back to unit id 11 when phase 5 receives input while no unit is selected.
    */
   private void ensureSelected() {
      if(this.selectedUnit == null) {
         this.selectedUnit = (Walker)this.unitsById.get(String.valueOf(11));
      }

   }

   /**
    * Emptying heroStats here is what drops the heroes carried between battles.
    */
   private static void returnToTitle() {
      GameScreen.state = 2;
      GameScreen.loader = null;
      GameScreen.loadProgress = 0;
      if(GameScreen.soundOn) {
         GameScreen.music.release();
      }

      heroStats.clear();
   }

   /**
    * Records are four ints long, and the script ends when the next record would start at or past
    * the end. Example: an 8-int script plays the records at 0 and 4. At the end, unitIdGrid is
    * rebuilt from the units' new cells.
    */
   private void advanceMoveScript() {
      if(this.moveScriptPos + 4 >= this.moveScript.length) {
         this.eventType = -1;
         this.moveScript = null;
         this.rebuildUnitGrid();
      } else {
         this.moveScriptPos += 4;
      }

   }

   /**
    * Jumps straight to cameraPoints[eventIndex], clamps the camera inside the map image, and
    * finishes in one frame.
    */
   private void jumpCamera() {
      int[] spawnPoint = (int[])this.cameraPoints.elementAt(this.eventIndex);
      int mapOffsetY = this.tileHeight / 2 + 10 + this.heightStep * this.layerCount;
      int centerX = this.mapRows * this.tileWidth / 2 + 0 + (spawnPoint[0] - spawnPoint[1]) * this.tileWidth / 2;
      int targetX = spawnPoint[0];
      int centerY = (spawnPoint[1] + targetX) * this.tileHeight / 2 + (mapOffsetY + 0);
      if(centerX - GameScreen.screenWidth / 2 < 0) {
         this.cameraX = 0;
      } else if(GameScreen.screenWidth / 2 + centerX > this.mapImage.getWidth()) {
         this.cameraX = this.mapImage.getWidth() - GameScreen.screenWidth;
      } else {
         this.cameraX = centerX - GameScreen.screenWidth / 2;
      }

      if(centerY - GameScreen.screenHeight / 2 < 0) {
         this.cameraY = 0;
      } else if(GameScreen.screenHeight / 2 + centerY > this.mapImage.getHeight()) {
         this.cameraY = this.mapImage.getHeight() - GameScreen.screenHeight;
      } else {
         this.cameraY = centerY - GameScreen.screenHeight / 2;
      }

      this.eventType = -1;
   }

   /**
    * Animated camera pan. The first call reads {col, row, stepX, stepY}: from panTargets during
    * 2-int intro scripts (subPhase -2), otherwise from the four ints behind the opcode.
    */
   private void panCamera() {
      if(this.scriptStep == -1) {
         int[] move;
         if(this.subPhase != -2) {
            move = new int[4];
            System.arraycopy(this.scriptData, this.scriptPos - 4, move, 0, 4);
         } else {
            move = (int[])this.panTargets.elementAt(this.eventIndex);
         }

         int offsetY = this.tileHeight / 2 + 10 + this.heightStep * this.layerCount;
         int centerX = this.mapRows * this.tileWidth / 2 + 0 + (move[0] - move[1]) * this.tileWidth / 2;
         int centerY = offsetY + 0 + (move[0] + move[1]) * this.tileHeight / 2;
         if(centerX - GameScreen.screenWidth / 2 < 0) {
            this.cameraTargetX = 0;
         } else if(GameScreen.screenWidth / 2 + centerX > this.mapImage.getWidth()) {
            this.cameraTargetX = this.mapImage.getWidth() - GameScreen.screenWidth;
         } else {
            this.cameraTargetX = centerX - GameScreen.screenWidth / 2;
         }

         if(centerY - GameScreen.screenHeight / 2 < 0) {
            this.cameraTargetY = 0;
         } else if(GameScreen.screenHeight / 2 + centerY > this.mapImage.getHeight()) {
            this.cameraTargetY = this.mapImage.getHeight() - GameScreen.screenHeight;
         } else {
            this.cameraTargetY = centerY - GameScreen.screenHeight / 2;
         }

         // The axis that needs more steps sets the event length. Each axis's step count is its
         // distance divided by its step, rounded up. Example: 40 px in x at 8 px and 10 px in y at
         // 4 px give scriptStep 5 and cameraStepsY 3.
         if(Math.abs(this.cameraTargetX - this.cameraX) / move[2] > Math.abs(this.cameraTargetY - this.cameraY) / move[3]) {
            if((this.cameraTargetX - this.cameraX) % move[2] == 0) {
               this.cameraStepsX = this.scriptStep = Math.abs((this.cameraTargetX - this.cameraX) / move[2]);
            } else {
               this.cameraStepsX = this.scriptStep = Math.abs((this.cameraTargetX - this.cameraX) / move[2]) + 1;
            }

            if((this.cameraTargetY - this.cameraY) % move[3] == 0) {
               this.cameraStepsY = Math.abs((this.cameraTargetY - this.cameraY) / move[3]);
            } else {
               this.cameraStepsY = Math.abs((this.cameraTargetY - this.cameraY) / move[3]) + 1;
            }
         } else {
            if((this.cameraTargetY - this.cameraY) % move[3] == 0) {
               this.cameraStepsY = this.scriptStep = Math.abs((this.cameraTargetY - this.cameraY) / move[3]);
            } else {
               this.cameraStepsY = this.scriptStep = Math.abs((this.cameraTargetY - this.cameraY) / move[3]) + 1;
            }

            if((this.cameraTargetX - this.cameraX) % move[2] == 0) {
               this.cameraStepsX = Math.abs((this.cameraTargetX - this.cameraX) / move[2]);
            } else {
               this.cameraStepsX = Math.abs((this.cameraTargetX - this.cameraX) / move[2]) + 1;
            }
         }

         if(this.cameraTargetX - this.cameraX > 0) {
            this.cameraStepX = move[2];
         } else {
            this.cameraStepX = -move[2];
         }

         if(this.cameraTargetY - this.cameraY > 0) {
            this.cameraStepY = move[3];
         } else {
            this.cameraStepY = -move[3];
         }

         // A pan of one step or less jumps straight to the target. Otherwise this first call
         // already makes one step and later calls continue; the last step on each axis snaps
         // exactly onto the target, so a remainder never overshoots.
         if(this.scriptStep <= 1) {
            this.scriptStep = -1;
            this.cameraX = this.cameraTargetX;
            this.cameraY = this.cameraTargetY;
            this.eventType = -1;
         } else {
            --this.scriptStep;
            if(this.cameraStepsX > 0) {
               if(this.cameraStepsX > 1) {
                  this.cameraX += this.cameraStepX;
               } else {
                  this.cameraX = this.cameraTargetX;
               }

               --this.cameraStepsX;
            }

            if(this.cameraStepsY > 0) {
               if(this.cameraStepsY > 1) {
                  this.cameraY += this.cameraStepY;
               } else {
                  this.cameraY = this.cameraTargetY;
               }

               --this.cameraStepsY;
            }
         }
      } else {
         // The frame on which scriptStep reaches 0 snaps both axes to the target and ends the
         // event.
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.cameraX = this.cameraTargetX;
            this.cameraY = this.cameraTargetY;
         } else {
            if(this.cameraStepsX > 0) {
               if(this.cameraStepsX > 1) {
                  this.cameraX += this.cameraStepX;
               } else {
                  this.cameraX = this.cameraTargetX;
               }

               --this.cameraStepsX;
            }

            if(this.cameraStepsY > 0) {
               if(this.cameraStepsY > 1) {
                  this.cameraY += this.cameraStepY;
               } else {
                  this.cameraY = this.cameraTargetY;
               }

               --this.cameraStepsY;
            }
         }
      }

   }

   /**
    * Removes every unit and empties unitIdGrid, then ends within the same frame and resets
    * transitionStep.
    */
   private void resetMap() {
      if(this.scriptStep == -1) {
         this.unitList.removeAllElements();
         this.unitsById.clear();

         for(int x = 0; x < this.mapCols; ++x) {
            for(int y = 0; y < this.mapRows; ++y) {
               this.unitIdGrid[x][y] = -1;
            }
         }

         this.scriptStep = 1;
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.transitionStep = 0;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.transitionStep = 0;
         }
      }

   }

   /**
    * Removes the unit named by the first value after the opcode from unitList and unitsById in one
    * frame. unitIdGrid keeps its id until a later rebuildUnitGrid.
    */
   private void removeUnit() {
      if(this.scriptStep == -1) {
         int[] dataChunk = null;
         if(this.subPhase != -2) {
            dataChunk = new int[4];
            System.arraycopy(this.scriptData, this.scriptPos - 4, dataChunk, 0, 4);
         }

         Walker unit = (Walker)this.unitsById.get(String.valueOf(dataChunk[0]));
         this.unitList.removeElement(unit);
         this.unitsById.remove(String.valueOf(dataChunk[0]));
         this.scriptStep = 1;
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   /**
    * Reads {unitId, amount} after the opcode, anchors the popup above the unit's cell, and lasts
    * 10 frames, during which paint calls drawDamageNumber for eventType 11.
    */
   private void showDamagePopup() {
      if(this.scriptStep == -1) {
         int[] dataChunk = null;
         if(this.subPhase != -2) {
            dataChunk = new int[4];
            System.arraycopy(this.scriptData, this.scriptPos - 4, dataChunk, 0, 4);
         }

         this.popupValue = dataChunk[1];
         Walker unit = (Walker)this.unitsById.get(String.valueOf(dataChunk[0]));
         this.popupX = this.screenX[unit.col][unit.row] + this.tileWidth / 2;
         this.popupY = this.screenY[unit.col][unit.row] - 50;
         this.scriptStep = 10;
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   /**
    * Uses the same anchor as the damage popup and lasts 20 frames, during which paint calls
    * drawLevelUp for eventType 14.
    */
   private void showLevelPopup() {
      if(this.scriptStep == -1) {
         int[] dataChunk = null;
         if(this.subPhase != -2) {
            dataChunk = new int[4];
            System.arraycopy(this.scriptData, this.scriptPos - 4, dataChunk, 0, 4);
         }

         Walker unit = (Walker)this.unitsById.get(String.valueOf(dataChunk[0]));
         this.popupX = this.screenX[unit.col][unit.row] + this.tileWidth / 2;
         this.popupY = this.screenY[unit.col][unit.row] - 50;
         this.scriptStep = 20;
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   /**
    * Stores the experience amount for drawExpBox, anchors the popup above the unit, and lasts 20
    * frames.
    */
   private void showExpPopup() {
      if(this.scriptStep == -1) {
         int[] dataChunk = null;
         if(this.subPhase != -2) {
            dataChunk = new int[4];
            System.arraycopy(this.scriptData, this.scriptPos - 4, dataChunk, 0, 4);
         }

         this.expValue = dataChunk[1];
         Walker unit = (Walker)this.unitsById.get(String.valueOf(dataChunk[0]));
         this.popupX = this.screenX[unit.col][unit.row] + this.tileWidth / 2;
         this.popupY = this.screenY[unit.col][unit.row] - 50;
         this.scriptStep = 20;
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   /**
    * Script form of advanceStage that also clears running. After chapter 6 it returns to
    * GameScreen.state 3 in phase 8 for the credits. The event ends in one frame.
    */
   private void advanceStageEvent() {
      if(this.scriptStep == -1) {
         this.running = false;
         if(GameScreen.chapter == 6) {
            this.phase = 8;
            GameScreen.state = 3;
         } else {
            ++GameScreen.chapter;
            GameScreen.state = 4;
            GameScreen.loader = null;
            GameScreen.loadProgress = 0;
            GameScreen.saveRequested = true;
         }

         this.scriptStep = 1;
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   /**
    * Screen transition from transitions. Type 2 lasts one frame and the others 20. transitionStep
    * restarts at 0 when it ends.
    */
   private void runTransition() {
      if(this.scriptStep == -1) {
         int[] event = (int[])this.transitions.elementAt(this.eventIndex);
         if(event[0] == 2) {
            this.scriptStep = 1;
            this.transitionType = event[0];
         } else {
            this.transitionType = event[0];
            this.scriptStep = 20;
         }

         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.transitionStep = 0;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.transitionStep = 0;
         }
      }

   }

   /**
    * Spawns a hero from heroSpawns, whose records are {id, type, col, row, action, dir, state}.
    * unitIdGrid is created on the first spawn. Hero stats are kept per type in heroStats, and the
    * event lasts as long as the unit's starting action.
    */
   private void spawnHeroUnit() {
      if(this.scriptStep == -1) {
         if(this.unitIdGrid == null) {
            this.unitIdGrid = new int[this.mapCols][this.mapRows];

            for(int x = 0; x < this.mapCols; ++x) {
               for(int y = 0; y < this.mapRows; ++y) {
                  this.unitIdGrid[x][y] = -1;
               }
            }
         }

         int[] spawnData = (int[])this.heroSpawns.elementAt(this.eventIndex);
         Walker unit = new Walker((AnimationData)this.unitAnimations.get(String.valueOf(UnitStats.normalizeId(spawnData[1]))));
         unit.col = spawnData[2];
         unit.row = spawnData[3];
         this.unitIdGrid[spawnData[2]][spawnData[3]] = spawnData[0];
         // Pixel position of the unit: the tile's centre x, and half a tile above screenY plus 2.
         unit.pixelX = this.screenX[spawnData[2]][spawnData[3]] + this.tileWidth / 2;
         unit.pixelY = this.screenY[spawnData[2]][spawnData[3]] - this.tileHeight / 2 + 2;
         // The first spawn of a hero type creates HeroStats(type, 0) and stores it in the static
         // heroStats. Later spawns of that type, in this battle or the next, reuse the same stats.
         if(heroStats.containsKey(String.valueOf(spawnData[1]))) {
            unit.init((HeroStats)heroStats.get(String.valueOf(spawnData[1])), spawnData[0], 1);
         } else {
            HeroStats hero = new HeroStats(spawnData[1], 0);
            heroStats.put(String.valueOf(spawnData[1]), hero);
            unit.init(hero, spawnData[0], 1);
         }

         unit.moving = true;
         unit.drawEnabled = true;
         unit.startMoveFacing(spawnData[4], spawnData[5], 1);
         unit.setState(spawnData[6]);
         this.scriptStep = unit.getActionLength();
         this.unitsById.put(String.valueOf(spawnData[0]), unit);
         this.addUnit(unit);
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   /**
    * Follows the same steps as spawnHeroUnit, except that stats come from a new UnitStats(type,
    * record[7]) on every spawn, nothing is kept between battles, and the unit joins side 0.
    */
   private void spawnEnemyUnit() {
      if(this.scriptStep == -1) {
         if(this.unitIdGrid == null) {
            this.unitIdGrid = new int[this.mapCols][this.mapRows];

            for(int x = 0; x < this.mapCols; ++x) {
               for(int y = 0; y < this.mapRows; ++y) {
                  this.unitIdGrid[x][y] = -1;
               }
            }
         }

         int[] spawnData = (int[])this.enemySpawns.elementAt(this.eventIndex);
         Walker unit = new Walker((AnimationData)this.unitAnimations.get(String.valueOf(UnitStats.normalizeId(spawnData[1]))));
         unit.col = spawnData[2];
         unit.row = spawnData[3];
         this.unitIdGrid[spawnData[2]][spawnData[3]] = spawnData[0];
         unit.pixelX = this.screenX[spawnData[2]][spawnData[3]] + this.tileWidth / 2;
         unit.pixelY = this.screenY[spawnData[2]][spawnData[3]] - this.tileHeight / 2 + 2;
         unit.init(new UnitStats(spawnData[1], spawnData[7]), spawnData[0], 0);
         unit.moving = true;
         unit.drawEnabled = true;
         unit.startMoveFacing(spawnData[4], spawnData[5], 1);
         unit.setState(spawnData[6]);
         this.scriptStep = unit.getActionLength();
         this.unitsById.put(String.valueOf(spawnData[0]), unit);
         this.addUnit(unit);
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
         }
      }

   }

   private void runScript() {
      if(this.scriptStep == -1) {
         // scriptPos already points past this five-int record, so scriptPos - 4 gives the four
         // values after the opcode.
         int[] segment = new int[4];
         System.arraycopy(this.scriptData, this.scriptPos - 4, segment, 0, 4);
         // Segment -1 starts background animation [1] at pixel ([2], [3]) and lasts that
         // animation's length. Segment -2 disables the background walker in one frame. Any other
         // value is a unit id that receives startMoveFacing(action, direction, [3]).
         if(segment[0] == -1) {
            this.background.drawEnabled = true;
            this.background.startMove(segment[1], 1);
            this.background.pixelX = segment[2];
            this.background.pixelY = segment[3];
            this.scriptStep = this.background.getActionLength();
         } else if(segment[0] == -2) {
            this.background.drawEnabled = false;
            this.scriptStep = 1;
         } else {
            Walker unit = (Walker)this.unitsById.get(String.valueOf(segment[0]));
            unit.startMoveFacing(segment[1], segment[2], segment[3]);
            this.scriptStep = unit.getActionLength();
         }

         // unitIdGrid is rebuilt when the segment ends, so grid lookups see any positions the move
         // changed.
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.rebuildUnitGrid();
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.eventType = -1;
            this.rebuildUnitGrid();
         }
      }

   }

   /**
    * Plays moveScripts[eventIndex] one record at a time. The event ends only when
    * advanceMoveScript passes the last record.
    */
   private void runMoveScript() {
      if(this.moveScript == null) {
         this.moveScript = (int[])this.moveScripts.elementAt(this.eventIndex);
         this.moveScriptPos = 0;
      }

      if(this.scriptStep == -1) {
         Walker unit = (Walker)this.unitsById.get(String.valueOf(this.moveScript[this.moveScriptPos]));
         unit.drawEnabled = true;
         unit.moving = true;
         unit.startMoveFacing(this.moveScript[this.moveScriptPos + 1], this.moveScript[this.moveScriptPos + 2], this.moveScript[this.moveScriptPos + 3]);
         this.scriptStep = unit.getActionLength();
         if(this.scriptStep == 1) {
            this.scriptStep = -1;
            this.advanceMoveScript();
         } else {
            --this.scriptStep;
         }
      } else {
         --this.scriptStep;
         if(this.scriptStep == 0) {
            this.scriptStep = -1;
            this.advanceMoveScript();
         }
      }

   }

   /**
    * scriptStep is left at 0, not -1, so the talk is never restarted here; only handleTalkKey
    * ends it. Text wraps at 138 px and shows two lines per page, so 5 lines make 3 pages.
    */
   private void showTalk() {
      if(this.scriptStep == -1) {
         String[] dataChunk = (String[])this.textEntries.elementAt(this.eventIndex);
         this.talkTitle = dataChunk[1];
         this.scriptStep = 0;
         this.talkLines = StageLoader.wrapText(this.talkTitle, 138, font);
         this.talkUnitId = Integer.parseInt(dataChunk[0]);
         this.talkLine = 0;
         if(this.talkLines.size() % 2 == 0) {
            this.talkLineCount = this.talkLines.size() / 2;
         } else {
            this.talkLineCount = this.talkLines.size() / 2 + 1;
         }
      }

   }

   /**
    * Counts the AI turn down from 35, and other steps react to fixed readings: showMoveRange
    * chooses at 34 and confirms the move at 25, showAttackRange confirms the attack at 15,
    * drawTargetMarker resolves it at 5, and at 0 the turn ends here. paint calls this in phase 5
    * outside playback, so the clock pauses while an animation plays.
    */
   private void tickAiClock() {
      if(this.turnTimer == 0) {
         this.turnTimer = 35;
      }

      --this.turnTimer;
      if(this.turnTimer == 0) {
         // Ending the turn resets the cursor and undo state, returns to phase 3, and takes 140
         // from the unit's gauge.
         this.moveState = 0;
         this.cursorCol = this.selectedUnit.col;
         this.cursorRow = this.selectedUnit.row;
         this.moveReach = null;
         this.attackRange = null;
         this.undoUnits.removeAllElements();
         this.undoPositions.removeAllElements();
         this.actionLog.removeAllElements();
         this.phase = 3;
         this.subPhase = -2;
         this.selectedUnit.spendGauge(140);
      }

   }

   private void showMoveRange() {
      if(this.moveReach == null) {
         this.moveReach = new boolean[this.mapCols][this.mapRows];

         for(int x = 0; x < this.mapCols; ++x) {
            for(int y = 0; y < this.mapRows; ++y) {
               this.moveReach[x][y] = false;
            }
         }

         // The reach is computed once per selection and goes through movable, so cells held by
         // enemies block it.
         this.floodReach(this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit.getMoveRange());
      }

      if(this.phase == 5) {
         // The first frame of an AI turn sees 34, because tickAiClock runs before this in paint.
         if(this.turnTimer == 34) {
            this.path = this.chooseAiMove();
            this.cursorCol = this.path[0];
            this.cursorRow = this.path[1];
            this.moveState = 2;
         }

         // Nine frames after choosing, the AI confirms the chosen cell through the same key-5
         // handler a player uses.
         if(this.turnTimer == 25) {
            this.handleMoveKey(5);
         }
      }

   }

   private void showTargetRange() {
      if(this.targetRange == null) {
         this.targetRange = new boolean[this.mapCols][this.mapRows];

         for(int x = 0; x < this.mapCols; ++x) {
            for(int y = 0; y < this.mapRows; ++y) {
               this.targetRange[x][y] = false;
            }
         }

         // AI skills affect only the aimed cell (steps 0); player skills cover getSkillArea around
         // it.
         if(this.selectedUnit.side == 0) {
            this.markReach(this.targetRange, this.cursorCol, this.cursorRow, 0);
         } else {
            this.markReach(this.targetRange, this.cursorCol, this.cursorRow, this.selectedUnit.getSkillArea(this.menuIndex));
         }
      }

   }

   private void showAttackRange() {
      if(this.attackRange == null) {
         this.attackRange = new boolean[this.mapCols][this.mapRows];

         for(int x = 0; x < this.mapCols; ++x) {
            for(int y = 0; y < this.mapRows; ++y) {
               this.attackRange[x][y] = false;
            }
         }

         // AI units aim within distance 1 of their own cell whatever the skill; players use
         // getSkillRange of the chosen skill.
         if(this.selectedUnit.side == 0) {
            this.markReach(this.attackRange, this.selectedUnit.col, this.selectedUnit.row, 1);
         } else {
            this.markReach(this.attackRange, this.selectedUnit.col, this.selectedUnit.row, this.selectedUnit.getSkillRange(this.menuIndex));
         }
      }

      // At 15 on the AI clock, the attack is confirmed on the cursor cell taken from
      // chooseAiMove's plan.
      if(this.phase == 5 && this.turnTimer == 15) {
         this.handleAttackKey(5);
      }

   }

   /**
    * Drops units at 0 health from unitsById only; removeDeadFromQueue purges unitList separately.
    */
   private void removeDeadUnits() {
      Enumeration en = this.unitsById.elements();

      while(en.hasMoreElements()) {
         Walker unit = (Walker)en.nextElement();
         if(unit.health == 0) {
            String key = String.valueOf(unit.id);
            this.unitsById.remove(key);
         }
      }

   }

   private void removeDeadFromQueue() {
      for(int n = 0; n < this.unitList.size(); ++n) {
         Walker unit = (Walker)this.unitList.elementAt(n);
         if(unit.health == 0) {
            // n is stepped back after a removal so the element shifted into slot n is checked as
            // well.
            this.unitList.removeElementAt(n);
            --n;
         }
      }

   }

   /**
    * Rebuilds unitList from unitIdGrid column by column, which gives the column-then-row order
    * addUnit keeps. Units missing from the grid drop out of the list.
    */
   private void rebuildUnitList() {
      this.unitList.removeAllElements();

      for(int x = 0; x < this.unitIdGrid.length; ++x) {
         for(int y = 0; y < this.unitIdGrid[0].length; ++y) {
            if(this.unitIdGrid[x][y] != -1) {
               this.unitList.addElement((Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[x][y])));
            }
         }
      }

   }

   /**
    * Rewrites unitIdGrid from unitsById. If two units share a cell, the one enumerated last owns
    * it.
    */
   private void rebuildUnitGrid() {
      for(int x = 0; x < this.unitIdGrid.length; ++x) {
         for(int y = 0; y < this.unitIdGrid[0].length; ++y) {
            this.unitIdGrid[x][y] = -1;
         }
      }

      Enumeration en = this.unitsById.elements();

      while(en.hasMoreElements()) {
         Walker unit = (Walker)en.nextElement();
         this.unitIdGrid[unit.col][unit.row] = unit.id;
      }

   }

   /**
    * Copies walkable and closes the cells of units on the side opposite selectedUnit. The result
    * depends on selectedUnit's side and on unit positions, so it is redone when a turn starts and
    * after each attack.
    */
   private void computeEnemyReach() {
      movable = new boolean[this.mapCols][this.mapRows];

      for(int x = 0; x < this.mapCols; ++x) {
         for(int y = 0; y < this.mapRows; ++y) {
            movable[x][y] = walkable[x][y];
         }
      }

      for(int n = 0; n < this.unitList.size(); ++n) {
         Walker unit = (Walker)this.unitList.elementAt(n);
         if(this.selectedUnit.side != unit.side) {
            movable[unit.col][unit.row] = false;
         }
      }

   }

   /**
    * Uses the 5 MP granted at turn start as a 10-frame popup above selectedUnit's cell, rising
    * like the damage popup, then clears showMpGain.
    */
   private void drawMpGain(o gfx) {
      if(this.mpGainTimer == 0) {
         this.mpGainTimer = 10;
      }

      int x = this.screenX[this.selectedUnit.col][this.selectedUnit.row];
      int y = this.screenY[this.selectedUnit.col][this.selectedUnit.row];
      int w = this.tileWidth;
      int popupX = x + this.tileWidth / 2;
      int popupY = y - 50;
      gfx.f(x, y - 70, w, 70);
      if(this.mpGainTimer > 5) {
         StageLoader.drawOutlinedText(gfx, new StringBuffer().append("+").append(String.valueOf(5)).toString(), 0, 0, 255, 255, 255, 255, popupX, popupY - 10 + this.mpGainTimer, 17);
      } else {
         StageLoader.drawOutlinedText(gfx, new StringBuffer().append("+").append(String.valueOf(5)).toString(), 0, 0, 255, 255, 255, 255, popupX, popupY - 5, 17);
      }

      --this.mpGainTimer;
      if(this.mpGainTimer == 0) {
         this.showMpGain = false;
      }

   }

   /**
    * A 50-px-wide box centred on screen, two font lines plus 10 px high. levelPopupTimer restarts
    * at 19 and counts down once per call.
    */
   private void drawExpBox(o gfx) {
      if(this.levelPopupTimer == 0) {
         this.levelPopupTimer = 19;
      }

      int boxHeight = font.getHeight() * 2 + 10;
      int boxX = (GameScreen.screenWidth - 50) / 2;
      int boxY = (GameScreen.screenHeight - boxHeight) / 2;
      gfx.f(boxX, boxY, 50, boxHeight);
      drawFrame(gfx, boxX, boxY, 50, boxHeight);
      gfx.a(font);
      gfx.c(255, 255, 255);
      gfx.a("经验", GameScreen.screenWidth / 2, boxY + 5, 17);
      gfx.c(255, 255, 255);
      gfx.a(String.valueOf(this.expValue), GameScreen.screenWidth / 2, boxY + 5 + font.getHeight(), 17);
      --this.levelPopupTimer;
   }

   private void drawLevelUp(o gfx) {
      if(this.levelUpTimer == 0) {
         this.levelUpTimer = 19;
      }

      int hero = this.selectedUnit.getTypeId();
      p heroSprite = null;
      // After a promotion, the hero image for the unit's type is loaded and cached in heroSprites
      // under the type id.
      if(this.needsHeroReload) {
         if(this.heroSprites.containsKey(String.valueOf(hero))) {
            this.heroSprites.get(String.valueOf(hero));
         } else {
            try {
               heroSprite = p.x(new StringBuffer().append("/hero").append(hero).append(".png").toString());
            } catch (IOException e) {
               e.printStackTrace();
            }

            this.heroSprites.put(String.valueOf(hero), heroSprite);
         }
      }

      int width = this.levelUpImage.getWidth();
      int heigth = this.levelUpImage.getHeight();
      int x = this.popupX - width / 2;
      int y = this.popupY + 20;
      gfx.f(x, y, width, heigth);
      // While the timer is above 10, the banner rises by a tenth of its height per frame (timer 19
      // gives a tenth, 11 gives nine tenths). After that it stays a full height above y.
      if(this.levelUpTimer > 10) {
         gfx.f(x, y - (20 - this.levelUpTimer) * heigth / 10, width, heigth);
         gfx.a(this.levelUpImage, x, y - heigth * (20 - this.levelUpTimer) / 10, 0);
      } else {
         gfx.f(x, y - heigth, width, heigth);
         gfx.a(this.levelUpImage, x, y - heigth, 0);
      }

      --this.levelUpTimer;
   }

   /**
    * Checks movable along the row from col to col + delta, both ends included; any closed cell
    * makes the result true. Example: delta -2 checks col, col - 1 and col - 2, while delta 0
    * checks nothing and returns false.
    */
   private static boolean isRowBlocked(int col, int row, int delta) {
      boolean blocked = true;
      if(delta < 0) {
         for(int n = 0; n <= -delta; ++n) {
            if(!movable[col - n][row]) {
               return blocked;
            }
         }
      }

      if(delta > 0) {
         for(int n = 0; n <= delta; ++n) {
            if(!movable[col + n][row]) {
               return blocked;
            }
         }
      }

      return false;
   }

   /**
    * Builds an L-shaped path of {col, row, dir} steps, start cell excluded, with dir 2 for column
    * - 1, 3 for column + 1, 0 for row - 1 and 1 for row + 1. The column leg comes first when the
    * start row and the cursor column are both open; otherwise the row leg comes first with no
    * further check. Example: (2, 3) to (4, 1) gives (3, 3, 3), (4, 3, 3), (4, 2, 0), (4, 1, 0).
    */
   private Vector buildPathTo(int fromCol, int fromRow, int toCol, int toRow) {
      int deltaX = toCol - fromCol;
      int deltaY = toRow - fromRow;
      Vector moveList = new Vector();
      if(!isRowBlocked(this.selectedUnit.col, this.selectedUnit.row, deltaX) && !isColumnBlocked(this.cursorCol, this.selectedUnit.row, deltaY)) {
         int n;
         if(deltaX < 0) {
            for(n = 1; n <= -deltaX; ++n) {
               moveList.addElement(new int[]{fromCol - n, fromRow, 2});
            }
         }

         if(deltaX > 0) {
            for(n = 1; n <= deltaX; ++n) {
               moveList.addElement(new int[]{fromCol + n, fromRow, 3});
            }
         }

         if(deltaY < 0) {
            for(n = 1; n <= -deltaY; ++n) {
               moveList.addElement(new int[]{toCol, fromRow - n, 0});
            }
         }

         if(deltaY > 0) {
            for(n = 1; n <= deltaY; ++n) {
               moveList.addElement(new int[]{toCol, fromRow + n, 1});
            }
         }
      } else {
         int n;
         if(deltaY < 0) {
            for(n = 1; n <= -deltaY; ++n) {
               moveList.addElement(new int[]{fromCol, fromRow - n, 0});
            }
         }

         if(deltaY > 0) {
            for(n = 1; n <= deltaY; ++n) {
               moveList.addElement(new int[]{fromCol, fromRow + n, 1});
            }
         }

         if(deltaX < 0) {
            for(n = 1; n <= -deltaX; ++n) {
               moveList.addElement(new int[]{fromCol - n, toRow, 2});
            }
         }

         if(deltaX > 0) {
            for(n = 1; n <= deltaX; ++n) {
               moveList.addElement(new int[]{fromCol + n, toRow, 3});
            }
         }
      }

      return moveList;
   }

   /**
    * Same check as isRowBlocked, along a column from row to row + delta inclusive.
    */
   private static boolean isColumnBlocked(int col, int row, int delta) {
      boolean blocked = true;
      if(delta < 0) {
         for(int n = 0; n <= -delta; ++n) {
            if(!movable[col][row - n]) {
               return blocked;
            }
         }
      }

      if(delta > 0) {
         for(int n = 0; n <= delta; ++n) {
            if(!movable[col][row + n]) {
               return blocked;
            }
         }
      }

      return false;
   }

   /**
    * Works like markReach but over movable and into moveReach. The four neighbours are marked even
    * when remainingSteps is 0 or 1, so a unit can always reach adjacent open cells; recursion
    * continues only while more than one step remains.
    */
   private void floodReach(int col, int row, int remainingSteps) {
      if(!this.moveReach[col][row]) {
         this.moveReach[col][row] = true;
      }

      boolean[] open = new boolean[]{false, false, false, false};
      if(col > 0 && movable[col - 1][row]) {
         this.moveReach[col - 1][row] = true;
         open[0] = true;
      }

      if(col < this.mapCols - 1 && movable[col + 1][row]) {
         this.moveReach[col + 1][row] = true;
         open[1] = true;
      }

      if(row > 0 && movable[col][row - 1]) {
         this.moveReach[col][row - 1] = true;
         open[2] = true;
      }

      if(row < this.mapRows - 1 && movable[col][row + 1]) {
         this.moveReach[col][row + 1] = true;
         open[3] = true;
      }

      if(remainingSteps != 1 && remainingSteps > 1) {
         if(open[0]) {
            this.floodReach(col - 1, row, remainingSteps - 1);
         }

         if(open[1]) {
            this.floodReach(col + 1, row, remainingSteps - 1);
         }

         if(open[2]) {
            this.floodReach(col, row - 1, remainingSteps - 1);
         }

         if(open[3]) {
            this.floodReach(col, row + 1, remainingSteps - 1);
         }

      }
   }

   /**
    * Lasts ten frames. The first call rebuilds turnQueue from the current gauges; on the last,
    * phase 3 starts filling the gauges and, with sound on, playSound(1, true) is called.
    */
   private void drawReadyGo(o gfx) {
      if(this.readyTimer == 0) {
         this.readyTimer = 10;
         this.turnQueue.removeAllElements();

         int n;
         for(n = 0; n < this.unitList.size(); ++n) {
            Walker unit = (Walker)this.unitList.elementAt(n);
            this.addTurnRow(new int[]{unit.id, unit.getTypeId(), unit.gauge.tens, unit.side});
         }
      }

      if(this.readyTimer > 5) {
         gfx.a(this.readyImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
      } else {
         gfx.a(this.goImage, (GameScreen.screenWidth - this.exclaimImage.getWidth()) / 2, GameScreen.screenHeight / 2, 3);
         gfx.a(this.exclaimImage, (GameScreen.screenWidth + this.goImage.getWidth()) / 2, GameScreen.screenHeight / 2, 3);
      }

      --this.readyTimer;
      if(this.readyTimer == 0) {
         this.phase = 3;
         if(GameScreen.soundOn) {
            GameScreen.music.playSound(1, true);
         }
      }

   }

   private void drawSkillMenu(o g) {
      l oldFont = g.bT();
      g.a(font);
      Vector items = this.selectedUnit.getSkillNames();
      int[] costs = this.selectedUnit.getSkillCosts();
      this.menuCount = items.size();
      int lineHeight = font.getHeight();
      int menuHeight;
      // The box fits at most two rows; more skills are reached by scrolling.
      if(this.menuCount > 2) {
         menuHeight = lineHeight * 2 + 30;
      } else {
         menuHeight = this.menuCount * lineHeight + 30;
      }

      int menuWidth = 110;
      int menuX = (GameScreen.screenWidth - menuWidth) / 2;
      int menuY = (GameScreen.screenHeight - menuHeight) / 2;
      int arrowW = this.selectImage.getWidth() / 4;
      int arrowH = this.selectImage.getHeight();
      drawFrame(g, menuX, menuY, menuWidth, menuHeight);
      g.f(menuX, menuY, menuWidth, menuHeight);

      for(int n = 0; n < 2; ++n) {
         if(this.menuScroll + n >= items.size()) {
            break;
         }

         // A cost of 0 is written as "-". A skill the unit cannot afford uses colour arguments
         // (255, 0, 0) instead of the normal ones, whether or not it is selected.
         int flag = 0;
         if(costs[this.menuScroll + n] == 0) {
            flag = 1;
         }

         if(this.menuScroll + n == this.menuIndex) {
            int cursorH = GameScreen.selectRightImage.getHeight() / 4;
            int cursorW = GameScreen.selectRightImage.getWidth();
            if(this.selectedUnit.stamina >= costs[this.menuScroll + n]) {
               StageLoader.drawOutlinedText(g, (String)items.elementAt(this.menuScroll + n), 255, 255, 0, 255, 153, 0, menuX + 15, menuY + 15 + lineHeight * n, 20);
               if(flag != 0) {
                  StageLoader.drawOutlinedText(g, "-", 255, 255, 0, 255, 153, 0, menuX + menuWidth - 25, menuY + 15 + lineHeight * n, 20);
               } else {
                  StageLoader.drawOutlinedText(g, String.valueOf(costs[this.menuScroll + n]), 255, 255, 0, 255, 153, 0, menuX + menuWidth - 25, menuY + 15 + lineHeight * n, 20);
               }
            } else {
               g.c(255, 0, 0);
               g.a((String)items.elementAt(this.menuScroll + n), menuX + 15, menuY + 15 + lineHeight * n, 20);
               if(flag != 0) {
                  g.a("-", menuX + menuWidth - 25, menuY + 15 + lineHeight * n, 20);
               } else {
                  g.a(String.valueOf(costs[this.menuScroll + n]), menuX + menuWidth - 25, menuY + 15 + lineHeight * n, 20);
               }
            }

            g.f(menuX + 5, menuY + 18 + lineHeight * n, cursorW, cursorH);
            g.a(GameScreen.selectLeftImage, menuX + 5, menuY + 18 + lineHeight * n - this.animTick * cursorH, 0);
            g.f(menuX, menuY, menuWidth, menuHeight);
         } else {
            if(this.selectedUnit.stamina >= costs[this.menuScroll + n]) {
               g.c(255, 255, 255);
            } else {
               g.c(255, 0, 0);
            }

            g.a((String)items.elementAt(this.menuScroll + n), menuX + 15, menuY + 15 + lineHeight * n, 20);
            if(flag != 0) {
               g.a("-", menuX + menuWidth - 25, menuY + 15 + lineHeight * n, 20);
            } else {
               g.a(String.valueOf(costs[this.menuScroll + n]), menuX + menuWidth - 25, menuY + 15 + lineHeight * n, 20);
            }
         }
      }

      // Arrow frames go above the list when menuScroll > 0 and below it when more than two rows
      // follow menuScroll.
      if(this.menuScroll > 0) {
         g.f((menuWidth - arrowW) / 2 + menuX, menuY + 5, arrowW, arrowH);
         g.a(this.selectImage, this.animTick * arrowW, 0, arrowW, arrowH, 3, menuX + (menuWidth - arrowW) / 2, menuY + 5, 0);
      }

      if(this.menuScroll + 2 < items.size()) {
         g.f((menuWidth - arrowW) / 2 + menuX, menuY + menuHeight - 15, arrowW, arrowH);
         g.a(this.selectImage, (menuWidth - arrowW) / 2 + menuX - this.animTick * arrowW, menuY + menuHeight - 15, 0);
      }

      g.a(oldFont);
   }

   /**
    * Four direction markers around the unit, with stopImages indexed by facing value. The marker
    * matching the current facing is offset further from the unit when stopAnimFrame / 2 is 1, so
    * it pulses every two frames.
    */
   private void drawArrowButtons(o gfx) {
      int px = this.selectedUnit.pixelX;
      int py = this.selectedUnit.pixelY - this.selectedUnit.getLift();
      int frame = this.stopAnimFrame / 2;
      int x;
      int y;
      if(this.selectedUnit.facing == 1) {
         x = px - 14 - frame * 4;
         y = py + frame * 2;
         gfx.f(x, y, 14, 11);
         gfx.a(this.stopImages[1], px - 14 * frame - 4 * frame - 14, py + frame * 2, 0);
         gfx.f(px, py, 14, 11);
         gfx.a(this.stopImages[3], px, py, 0);
         gfx.f(px, py - 11, 14, 11);
         gfx.a(this.stopImages[0], px, py - 11, 0);
         gfx.f(px - 14, py - 11, 14, 11);
         gfx.a(this.stopImages[2], px - 14, py - 11, 0);
      }

      if(this.selectedUnit.facing == 0) {
         x = px + frame * 4;
         y = py - 11 - frame * 2;
         gfx.f(x, y, 14, 11);
         gfx.a(this.stopImages[0], px - 14 * frame + 4 * frame, py - 11 - frame * 2, 0);
         gfx.f(px - 14, py, 14, 11);
         gfx.a(this.stopImages[1], px - 14, py, 0);
         gfx.f(px - 14, py - 11, 14, 11);
         gfx.a(this.stopImages[2], px - 14, py - 11, 0);
         gfx.f(px, py, 14, 11);
         gfx.a(this.stopImages[3], px, py, 0);
      }

      if(this.selectedUnit.facing == 2) {
         x = px - 14 - frame * 4;
         y = py - 11 - frame * 2;
         gfx.f(x, y, 14, 11);
         gfx.a(this.stopImages[2], px - 14 * frame - 4 * frame - 14, py - 11 - frame * 2, 0);
         gfx.f(px, py - 11, 14, 11);
         gfx.a(this.stopImages[0], px, py - 11, 0);
         gfx.f(px - 14, py, 14, 11);
         gfx.a(this.stopImages[1], px - 14, py, 0);
         gfx.f(px, py, 14, 11);
         gfx.a(this.stopImages[3], px, py, 0);
      }

      if(this.selectedUnit.facing == 3) {
         x = px + frame * 4;
         y = py + frame * 2;
         gfx.f(x, y, 14, 11);
         gfx.a(this.stopImages[3], px - 14 * frame + 4 * frame, py + frame * 2, 0);
         gfx.f(px, py - 11, 14, 11);
         gfx.a(this.stopImages[0], px, py - 11, 0);
         gfx.f(px - 14, py, 14, 11);
         gfx.a(this.stopImages[1], px - 14, py, 0);
         gfx.f(px - 14, py - 11, 14, 11);
         gfx.a(this.stopImages[2], px - 14, py - 11, 0);
      }

      ++this.stopAnimFrame;
      this.stopAnimFrame %= 4;
   }

   /**
    * For the AI, the skill resolves when the clock reads 5. For the player, the four frames of
    * selectEnemyImage are cycled above targetUnit in map coordinates.
    */
   private void drawTargetMarker(o gfx) {
      gfx.f(0, 100, 10, 10);
      gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      this.drawUnitStatus(gfx, font, 24, 204, 128, 16);
      if(this.phase == 5) {
         if(this.turnTimer == 5) {
            this.handleResolveKey(5);
         }

      } else {
         int markW = this.selectEnemyImage.getWidth() / 4;
         int markH = this.selectEnemyImage.getHeight();
         int markX = this.targetUnit.pixelX;
         int markY = this.targetUnit.pixelY - this.targetUnit.getLift() - markH;
         gfx.translate(-this.cameraX, -this.cameraY);
         gfx.f(markX - markW / 2, markY, markW, markH);
         gfx.a(this.selectEnemyImage, markX - markW / 2 - markW * this.animTick, markY, 0);
         gfx.translate(this.cameraX, this.cameraY);
      }
   }

   /**
    * Key 1 decreases the row, 2 increases it, 3 decreases the column and 4 increases it; the
    * cursor never leaves the map.
    */
   private void moveCursor(int dir) {
      switch(dir) {
      case 1:
         if(this.cursorRow != 0) {
            --this.cursorRow;
         }
         break;
      case 2:
         if(this.cursorRow != this.mapRows - 1) {
            ++this.cursorRow;
         }
         break;
      case 3:
         if(this.cursorCol != 0) {
            --this.cursorCol;
         }
         break;
      case 4:
         if(this.cursorCol != this.mapCols - 1) {
            ++this.cursorCol;
         }
      }

   }

   /**
    * Eight text lines for selectedUnit: name and level on the first, then max HP, max MP,
    * experience, and the two attack and two defence values. The portrait comes from unitFrames by
    * type id.
    */
   private void drawHeroStats(o g) {
      int statLines = 8;
      int padding = 5;
      int lineHeight = font.getHeight();
      int textHeight = lineHeight * statLines + padding;
      int panelWidth = 105;
      int panelX = (GameScreen.screenWidth - panelWidth) / 2;
      int panelY = (GameScreen.screenHeight - textHeight) / 2;
      int lineTopY = panelY + 3;
      int lineBottomY = lineTopY + lineHeight - 1;
      int textStartX = panelX + 15;
      drawFrame(g, panelX, panelY, panelWidth, textHeight);
      g.f(panelX, panelY, panelWidth, textHeight);
      g.a(font);
      g.c(255, 255, 255);
      p[] heroFrames = (p[])unitFrames.get(String.valueOf(this.selectedUnit.getTypeId()));
      g.a(heroFrames[0], panelX + 2, panelY + 2, 0);
      g.a(String.valueOf(this.selectedUnit.getName()), panelX + 20, lineTopY, 20);
      g.a(new StringBuffer().append("Lv:").append(String.valueOf(this.selectedUnit.getLevel())).toString(), panelX + 60, lineTopY, 20);
      g.a(new StringBuffer().append("生命值：").append(String.valueOf(this.selectedUnit.getMaxHealth())).toString(), textStartX, lineTopY + lineHeight, 20);
      g.a(new StringBuffer().append("魔法值：").append(String.valueOf(this.selectedUnit.getMaxMp())).toString(), textStartX, lineTopY + lineHeight * 2, 20);
      g.a(new StringBuffer().append("经验值：").append(String.valueOf(this.selectedUnit.getExp())).toString(), textStartX, lineTopY + lineHeight * 3, 20);
      g.a(new StringBuffer().append("普   攻：").append(String.valueOf(this.selectedUnit.getAttack())).toString(), textStartX, lineTopY + lineHeight * 4, 20);
      g.a(new StringBuffer().append("魔   攻：").append(String.valueOf(this.selectedUnit.getMagicAttack())).toString(), textStartX, lineTopY + lineHeight * 5, 20);
      g.a(new StringBuffer().append("普   防：").append(String.valueOf(this.selectedUnit.getDefense())).toString(), textStartX, lineTopY + lineHeight * 6, 20);
      g.a(new StringBuffer().append("魔   防：").append(String.valueOf(this.selectedUnit.getMagicDefense())).toString(), textStartX, lineTopY + lineHeight * 7, 20);
      g.c(100, 100, 100);
      g.c(panelX + 1, lineBottomY, panelX + panelWidth - 1, lineBottomY);
   }

   private void handleMainKey(int key) {
      switch(key) {
      case 1:
         this.moveCursor(1);
         this.followCursor(1, GameScreen.screenWidth, GameScreen.screenHeight);
         break;
      case 2:
         this.moveCursor(2);
         this.followCursor(2, GameScreen.screenWidth, GameScreen.screenHeight);
         break;
      case 3:
         this.moveCursor(3);
         this.followCursor(3, GameScreen.screenWidth, GameScreen.screenHeight);
         break;
      case 4:
         this.moveCursor(4);
         this.followCursor(4, GameScreen.screenWidth, GameScreen.screenHeight);
         break;
      case 5:
         // Key 5 on the selected side-1 unit opens its wheel at the first enabled command and logs
         // {0, -2}, so cancel returns here. On any other unit nothing happens; on an empty cell
         // the pause menu opens.
         Walker unit = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[this.cursorCol][this.cursorRow]));
         boolean hasUnit = false;
         if(unit != null) {
            if(unit.side == 1) {
               if(this.selectedUnit != unit) {
                  break;
               }

               for(int n = 0; n < unit.flags.length; ++n) {
                  if(unit.flags[n]) {
                     this.menuCursorItem = n;
                     break;
                  }
               }

               this.phase = 1;
               this.subPhase = -1;
               this.actionLog.addElement(new int[]{0, -2});
            }

            hasUnit = true;
         }

         if(!hasUnit) {
            this.phase = 2;
            this.menuState = -1;
            this.menuItemIndex = 0;
         }
         break;
      case 7:
         // Key 7 drops dead units and recentres the camera on selectedUnit, clamped to the map
         // image.
         this.removeDeadUnits();
         this.cursorCol = this.selectedUnit.col;
         this.cursorRow = this.selectedUnit.row;
         int offsetY = this.tileHeight / 2 + 10 + this.heightStep * this.layerCount;
         int centerX = this.mapRows * this.tileWidth / 2 + 0 + (this.cursorCol - this.cursorRow) * this.tileWidth / 2;
         int centerY = offsetY + 0 + (this.cursorCol + this.cursorRow) * this.tileHeight / 2;
         if(centerX - GameScreen.screenWidth / 2 < 0) {
            this.cameraX = 0;
         } else if(GameScreen.screenWidth / 2 + centerX > this.mapImage.getWidth()) {
            this.cameraX = this.mapImage.getWidth() - GameScreen.screenWidth;
         } else {
            this.cameraX = centerX - GameScreen.screenWidth / 2;
         }

         if(centerY - GameScreen.screenHeight / 2 < 0) {
            this.cameraY = 0;
         } else if(GameScreen.screenHeight / 2 + centerY > this.mapImage.getHeight()) {
            this.cameraY = this.mapImage.getHeight() - GameScreen.screenHeight;
         } else {
            this.cameraY = centerY - GameScreen.screenHeight / 2;
         }
      }

   }

   /**
    * Four rows in a 90-px box at y 30. The selected row gets animated arrows at x 55 on the left
    * and at the mirrored position on the right.
    */
   private void drawPauseMenu(o g) {
      l oldFont = g.bT();
      g.a(font);
      int barHeight = font.getHeight() * 4 + 20;
      drawFrame(g, (GameScreen.screenWidth - 90) / 2, 30, 90, barHeight);
      g.f((GameScreen.screenWidth - 90) / 2, 30, 90, barHeight);
      g.c(255, 255, 255);
      int arrowW = GameScreen.selectRightImage.getWidth();
      int arrowH = GameScreen.selectRightImage.getHeight() / 4;

      for(int n = 0; n < this.menuItems.length; ++n) {
         if(n == this.menuItemIndex) {
            g.f(55, font.getHeight() * n + 42, arrowW, arrowH);
            g.a(GameScreen.selectLeftImage, 55, font.getHeight() * n + 42 - this.animTick * arrowH, 0);
            g.f(GameScreen.screenWidth - 55 - arrowW, font.getHeight() * n + 42, arrowW, arrowH);
            g.a(GameScreen.selectRightImage, GameScreen.screenWidth - 55 - arrowW, font.getHeight() * n + 42 - this.animTick * arrowH, 0);
         }

         g.f((GameScreen.screenWidth - 90) / 2, 30, 90, barHeight);
         g.a(this.menuItems[n], GameScreen.screenWidth / 2, font.getHeight() * n + 40, 17);
      }

      g.a(oldFont);
   }

   private void handleCommandKey(int key) {
      // Keys are ignored while a rotation is still in progress.
      if(this.commandFlashTimer == 0) {
         switch(key) {
         case 3:
            if(this.canSwitchCommand) {
               this.commandFlashTimer = 2;
               this.commandDir = 0;

               // Steps to the previous command index, wrapping from 0 to 3, until an enabled
               // command is found; four tries cover the whole wheel.
               for(int n = 0; n < 4; ++n) {
                  if(this.menuCursorItem == 0) {
                     this.menuCursorItem = 3;
                  } else {
                     --this.menuCursorItem;
                  }

                  if(this.selectedUnit.flags[this.menuCursorItem]) {
                     break;
                  }
               }

               this.canSwitchCommand = false;
            }
            break;
         case 4:
            if(this.canSwitchCommand) {
               this.commandFlashTimer = 2;
               this.commandDir = 1;

               for(int n = 0; n < 4; ++n) {
                  if(this.menuCursorItem == 3) {
                     this.menuCursorItem = 0;
                  } else {
                     ++this.menuCursorItem;
                  }

                  if(this.selectedUnit.flags[this.menuCursorItem]) {
                     break;
                  }
               }

               this.canSwitchCommand = false;
            }
            break;
         case 5:
            // Every command except the status view saves the cursor state and a unit snapshot, and
            // commands 0 to 3 log {1, -1} so cancel returns to the wheel. 0 move (subPhase 1), 1
            // skill menu from the top (2), 2 facing (3), 3 status (4); 4 and 5 go to subPhases 6
            // and 7 and log {1, 2}.
            switch(this.menuCursorItem) {
            case 0:
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
               this.subPhase = 1;
               this.moveState = 2;
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.actionLog.addElement(new int[]{1, -1});
               break;
            case 1:
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
               this.subPhase = 2;
               this.moveState = 2;
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.actionLog.addElement(new int[]{1, -1});
               this.menuIndex = 0;
               this.menuScroll = 0;
               break;
            case 2:
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
               this.subPhase = 3;
               this.moveState = 2;
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.actionLog.addElement(new int[]{1, -1});
               break;
            case 3:
               this.subPhase = 4;
               this.actionLog.addElement(new int[]{1, -1});
               break;
            case 4:
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
               this.subPhase = 6;
               this.moveState = 2;
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.actionLog.addElement(new int[]{1, 2});
               break;
            case 5:
               this.undoPositions.addElement(new int[]{this.cursorCol, this.cursorRow, this.moveState, this.menuCursorItem});
               this.subPhase = 7;
               this.moveState = 2;
               this.undoUnits.addElement(this.selectedUnit.copy());
               this.actionLog.addElement(new int[]{1, 2});
            }
         }
      }

   }

   /**
    * A 120-frame prologue screen. The text level is (120 - delay) * 5 while delay is 90 or more (0
    * up to 150), a full 255 from 89 down to 31, and delay * 5 for the last 30 frames (150 down to
    * 5). At 0 the game returns to the title.
    */
   private void drawCredits(o g)
   {
      if(gameOverDelay == 0)
         gameOverDelay = 120;
      g.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.c(0, 0, 0);
      g.e(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.a(font);
      if(helpLines == null)
         helpLines = StageLoader.wrapText(GameScreen.prologueText, 140, font);
      int startX = (GameScreen.screenWidth - 140) / 2;
      int startY = (GameScreen.screenHeight - helpLines.size() * font.getHeight()) / 2;
      for(int i = 0; i < helpLines.size(); i++)
      {
         if(gameOverDelay <= 30)
            g.c(gameOverDelay * 5, gameOverDelay * 5, gameOverDelay * 5);
         else
         if(gameOverDelay >= 90)
            g.c((120 - gameOverDelay) * 5, (120 - gameOverDelay) * 5, (120 - gameOverDelay) * 5);
         else
            g.c(0xff, 0xff, 0xff);
         g.a((String)helpLines.elementAt(i), startX, startY + i * font.getHeight(), 0);
      }

      gameOverDelay--;
      if(gameOverDelay == 0)
         returnToTitle();
   }

   /**
    * Side-1 units when hero is true, side-0 units otherwise, in unitList order; null when there
    * are none.
    */
   private Vector collectUnits(boolean hero)
   {
      Vector result = new Vector();
      for(int i = 0; i < unitList.size(); i++)
      {
         Walker unit = (Walker)unitList.elementAt(i);
         if(hero)
         {
            if(unit.side == 1)
               result.addElement(unit);

         } else
         if(unit.side == 0)
            result.addElement(unit);

      }

      if(result.size() == 0)
         return null;
      else
         return result;
   }

   /**
    * Key 7 cancels the last step. The camera recentres on selectedUnit, and the top entries of
    * actionLog, undoPositions and undoUnits are popped independently, each only if present,
    * restoring phase and subPhase, the cursor state and the unit's saved values.
    */
   private void handleKey(int key) {
      switch(key) {
      case 7:
         this.cursorCol = this.selectedUnit.col;
         this.cursorRow = this.selectedUnit.row;
         int mapOffsetY = this.tileHeight / 2 + 10 + this.heightStep * this.layerCount;
         int offsetXInTiles = this.mapRows * this.tileWidth / 2;
         int centerX = offsetXInTiles + 0 + (this.cursorCol - this.cursorRow) * this.tileWidth / 2;
         int centerY = mapOffsetY + 0 + (this.cursorCol + this.cursorRow) * this.tileHeight / 2;
         if(centerX - GameScreen.screenWidth / 2 < 0) {
            this.cameraX = 0;
         } else if(GameScreen.screenWidth / 2 + centerX > this.mapImage.getWidth()) {
            this.cameraX = this.mapImage.getWidth() - GameScreen.screenWidth;
         } else {
            this.cameraX = centerX - GameScreen.screenWidth / 2;
         }

         if(centerY - GameScreen.screenHeight / 2 < 0) {
            this.cameraY = 0;
         } else if(GameScreen.screenHeight / 2 + centerY > this.mapImage.getHeight()) {
            this.cameraY = this.mapImage.getHeight() - GameScreen.screenHeight;
         } else {
            this.cameraY = centerY - GameScreen.screenHeight / 2;
         }

         if(this.actionLog.size() > 0) {
            int[] entry = (int[])this.actionLog.elementAt(this.actionLog.size() - 1);
            this.phase = entry[0];
            this.subPhase = entry[1];
            this.actionLog.removeElementAt(this.actionLog.size() - 1);
         }

         if(this.undoPositions.size() > 0) {
            int[] pos = (int[])this.undoPositions.elementAt(this.undoPositions.size() - 1);
            this.cursorCol = pos[0];
            this.cursorRow = pos[1];
            this.moveState = pos[2];
            this.menuCursorItem = pos[3];
            this.undoPositions.removeElementAt(this.undoPositions.size() - 1);
         }

         if(this.undoUnits.size() > 0) {
            this.selectedUnit.restore((Walker)this.undoUnits.elementAt(this.undoUnits.size() - 1));
            this.undoUnits.removeElementAt(this.undoUnits.size() - 1);
         }

         // Positions may have changed, so the grid and the draw list are rebuilt, and all ranges
         // are cleared to be recomputed for the restored step.
         this.rebuildUnitGrid();
         this.removeDeadUnits();
         this.rebuildUnitList();
         this.attackRange = null;
         this.moveReach = null;
         this.targetRange = null;
         this.targetMode = false;
         break;
      default:
         // Other keys go to the handler for the current subPhase; subPhases 4, 6 and 7 take no
         // input.
         switch(this.subPhase) {
         case -1:
            this.handleCommandKey(key);
            break;
         case 1:
            this.handleMoveKey(key);
            break;
         case 2:
            this.handleSkillKey(key);
            break;
         case 3:
            this.handleFacingKey(key);
            break;
         case 4:
         case 6:
         case 7:
         default:
            break;
         case 5:
            this.handleResolveKey(key);
            break;
         case 8:
            this.handleAttackKey(key);
         }

      }
   }

   /**
    * Runs 60 frames with winImage and calls playSound(2, false) once. At the end, pendingEnding
    * asks startScripts for the ending script, phase 9 advances the stage once that script is done,
    * and running is cleared.
    */
   private void drawWin(o g) {
      if(this.gameOverDelay == 0) {
         this.gameOverDelay = 60;
         if(GameScreen.soundOn) {
            GameScreen.music.playSound(2, false);
         }
      }

      g.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.a(this.winImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
      --this.gameOverDelay;
      if(this.gameOverDelay == 0) {
         this.pendingEnding = true;
         this.phase = 9;
         this.running = false;
      }

   }

   /**
    * After 60 frames the game returns to the title and heroStats is emptied.
    */
   private void drawGameOver(o g) {
      if(this.gameOverTimer == 0) {
         this.gameOverTimer = 60;
      }

      if(GameScreen.soundOn) {
         GameScreen.music.release();
      }

      g.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.a(this.gameOverImage, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 3);
      --this.gameOverTimer;
      if(this.gameOverTimer == 0) {
         GameScreen.state = 2;
         GameScreen.loader = null;
         GameScreen.loadProgress = 0;
         if(GameScreen.soundOn) {
            GameScreen.music.playSound(0, true);
         }

         heroStats.clear();
      }

   }

   private void drawBoard(o gfx) {
      boolean showAttack = false;
      boolean showTarget = false;
      Walker unit = null;
      // Move range marks apply in subPhase 1 and attack range marks in subPhase 8, each only
      // before the choice is confirmed.
      switch(this.subPhase) {
      case 1:
         if(!this.moveConfirmed) {
            showTarget = true;
         }
         break;
      case 8:
         if(!this.attackConfirmed) {
            showAttack = true;
         }
      }

      boolean menuDrawn = false;

      // Cells are visited column by column, back to front, so each cell's marks and unit cover
      // those visited earlier. For each cell: range marks (rows 0, 1 and 2 of cursorImage), the
      // cursor once using row moveState, then the unit and its overlays.
      for(int x = 0; x < this.mapCols; ++x) {
         for(int y = 0; y < this.mapRows; ++y) {
            boolean hasUnit = false;
            if(this.unitIdGrid[x][y] != -1) {
               unit = (Walker)this.unitsById.get(String.valueOf(this.unitIdGrid[x][y]));
               int[] viewportRect = new int[]{this.cameraX, this.cameraY, GameScreen.screenWidth, GameScreen.screenHeight};
               int[] unitRect = unit.getBounds();
               // Units outside the view are skipped, and here only painted units advance their
               // animation.
               if(rectsOverlap(viewportRect, unitRect)) {
                  unitRect = unit.getBounds();
                  gfx.f(unitRect[0] - this.cameraX, unitRect[1] - this.cameraY, unitRect[2], unitRect[3]);
                  gfx.c(0, 0, 255);
                  hasUnit = true;
               }
            }

            if(showTarget && this.moveReach[x][y]) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawCell(gfx, x, y, 0);
               gfx.translate(this.cameraX, this.cameraY);
            }

            if(showAttack && this.attackRange[x][y]) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawCell(gfx, x, y, 1);
               gfx.translate(this.cameraX, this.cameraY);
            }

            if(this.targetMode && this.targetRange[x][y]) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawCell(gfx, x, y, 2);
               gfx.translate(this.cameraX, this.cameraY);
            }

            if(!menuDrawn && x == this.cursorCol && y == this.cursorRow) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawCell(gfx, this.cursorCol, this.cursorRow, this.moveState);
               gfx.translate(this.cameraX, this.cameraY);
               menuDrawn = true;
            }

            if(hasUnit) {
               unit.paint(gfx, -this.cameraX, -this.cameraY);
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawUnitOverlays(gfx, unit);
               gfx.translate(this.cameraX, this.cameraY);
               unit.nextFrame();
            }
         }
      }

      ++this.animFrame;
      this.animFrame %= 9;
   }

   /**
    * Paints units in unitList order and advances every unit's animation, painted or not.
    * Afterwards the first unit that reports a move is re-sorted, one unit per frame.
    */
   private void drawUnits(o gfx) {
      int count = this.unitList.size();

      for(int n = 0; n < count; ++n) {
         Walker unit = (Walker)this.unitList.elementAt(n);
         int[] viewportRect = new int[]{this.cameraX, this.cameraY, GameScreen.screenWidth, GameScreen.screenHeight};
         int[] unitRect = unit.getBounds();
         if(rectsOverlap(viewportRect, unitRect)) {
            unitRect = unit.getBounds();
            gfx.f(unitRect[0] - this.cameraX, unitRect[1] - this.cameraY, unitRect[2], unitRect[3]);
            gfx.c(0, 0, 255);
            unit.paint(gfx, -this.cameraX, -this.cameraY);
            gfx.translate(-this.cameraX, -this.cameraY);
            this.drawUnitOverlays(gfx, unit);
            gfx.translate(this.cameraX, this.cameraY);
         }

         unit.nextFrame();
      }

      for(int n = 0; n < count; ++n) {
         Walker unit = (Walker)this.unitList.elementAt(n);
         if(unit.hasMoved()) {
            this.resortUnit(unit);
            break;
         }
      }

   }

   /**
    * Type 0 passes w by h, both equal to transitionStep, to gfx.e at every point of a 10 by 13
    * grid spaced 20 px; type 1 uses 20 - transitionStep. Over the 20 steps of runTransition the
    * size ends at 19 px for type 0 and 1 px for type 1.
    */
   private void drawTransition(o g) {
      if(this.transitionType == 2) {
         g.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         g.e(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      } else {
         g.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         g.setColor(0);
         int w;
         int h;
         if(this.transitionType == 0) {
            w = this.transitionStep;
            h = this.transitionStep;
         } else {
            w = 0;
            h = 0;
         }

         if(this.transitionType == 1) {
            w = 20 - this.transitionStep;
            h = 20 - this.transitionStep;
         }

         int gridW = 10;
         int gridH = 13;
         int cellPx = 20;
         int x = 0;

         for(int cellX = 0; cellX < gridW; ++cellX) {
            int y = 0;

            for(int cellY = 0; cellY < gridH; ++cellY) {
               g.e(x, y, w, h);
               y += cellPx;
            }

            x += cellPx;
         }

         ++this.transitionStep;
      }

   }

   // Collects the tile parts that must be redrawn over units standing behind taller tiles
   public final void buildTileOverlays() {
      this.tileOverlays = new Vector[this.mapCols][this.mapRows];
      Vector xVec = new Vector();
      Vector yVec = new Vector();

      int col;
      int row;
      // Candidate cells are every cell except (0, 0); on the first column or first row, only cells
      // higher than their one neighbour behind count.
      for(col = 0; col < this.mapCols; ++col) {
         for(row = 0; row < this.mapRows; ++row) {
            if(col != 0 || row != 0) {
               if(col == 0) {
                  if(this.tileHeights[col][row] > this.tileHeights[col][row - 1]) {
                     xVec.addElement(String.valueOf(col));
                     yVec.addElement(String.valueOf(row));
                  }
               } else if(row == 0) {
                  if(this.tileHeights[col][row] > this.tileHeights[col - 1][row]) {
                     xVec.addElement(String.valueOf(col));
                     yVec.addElement(String.valueOf(row));
                  }
               } else {
                  xVec.addElement(String.valueOf(col));
                  yVec.addElement(String.valueOf(row));
               }
            }
         }
      }

      Hashtable usedImages = new Hashtable();

      for(int n = 0; n < xVec.size(); ++n) {
         for(int layer = 0; layer < this.layerCount; ++layer) {
            col = Integer.parseInt((String)xVec.elementAt(n));
            row = Integer.parseInt((String)yVec.elementAt(n));
            if(this.tileLayers[layer][col][row] != 0) {
               // lift is how far the tile image rises above a flat tile, plus its layer offset.
               // Ids in flatTileIds count one heightStep less. Example: a 32-px image on 16-px tiles
               // at layer 0 gives 16.
               int lift = ((p)this.tileImages.get(String.valueOf(this.tileLayers[layer][col][row]))).getHeight() - this.tileHeight + this.heightStep * layer;
               if(isFlatTile(this.tileLayers[layer][col][row])) {
                  lift -= this.heightStep;
               }

               int topRel = this.heightStep * layer + lift;
               // steps is how many cells back, along the diagonal, the raised tile can reach.
               // Example: tileHeight 16, layer 0 and lift 16 give topRel 16 and steps = (16 + 16 +
               // 7) / 16 = 2.
               int steps = (this.tileHeight + topRel + this.tileHeight / 2 - 1) / this.tileHeight;

               for(int m = 0; m < steps; ++m) {
                  int x = -this.tileWidth / 2;
                  int y = this.tileHeight + 10 + this.heightStep * (this.layerCount - layer);
                  // x1 and y1 are the position buildMapImage used for this tile, so the overlay
                  // lands exactly on it.
                  int x1 = x + this.mapRows * this.tileWidth / 2 + (col - row) * this.tileWidth / 2;
                  int y1 = y + 0 + (col + row) * this.tileHeight / 2;
                  // For the m-th diagonal step back, each of the three cells behind (row - 1,
                  // column - 1, or both) gets this tile as an overlay when the tile's top there
                  // rises above that cell's height, and so does its lift. The top there is topRel
                  // - m * tileHeight, plus half a tile for the two side cells.
                  int mapRelX = col - m;
                  int mapRelY = row - m;
                  boolean leftOverlapCandidate = false;
                  if(mapRelY > 0 && mapRelX >= 0 && topRel - this.tileHeight * m + this.tileHeight / 2 > this.tileHeights[mapRelX][mapRelY - 1]) {
                     leftOverlapCandidate = true;
                  }

                  boolean rightOverlapCandidate = mapRelX > 0 && mapRelY >= 0 && topRel - this.tileHeight * m + this.tileHeight / 2 > this.tileHeights[mapRelX - 1][mapRelY];
                  boolean cornerCandidate = mapRelY > 0 && mapRelX > 0 && topRel - this.tileHeight * m > this.tileHeights[mapRelX - 1][mapRelY - 1];
                  String imgKey;
                  if(leftOverlapCandidate && lift > this.tileHeights[mapRelX][mapRelY - 1]) {
                     imgKey = String.valueOf(this.tileLayers[layer][col][row]);
                     if(!usedImages.containsKey(imgKey)) {
                        usedImages.put(imgKey, this.tileImages.get(imgKey));
                     }

                     if(this.tileOverlays[mapRelX][mapRelY - 1] == null) {
                        this.tileOverlays[mapRelX][mapRelY - 1] = new Vector();
                     }

                     this.tileOverlays[mapRelX][mapRelY - 1].addElement(new TileOverlay(this.tileFrames[layer][col][row], this.tileLayers[layer][col][row], x1, y1, layer, col, row));
                  }

                  if(rightOverlapCandidate && lift > this.tileHeights[mapRelX - 1][mapRelY]) {
                     imgKey = String.valueOf(this.tileLayers[layer][col][row]);
                     if(!usedImages.containsKey(imgKey)) {
                        usedImages.put(imgKey, this.tileImages.get(imgKey));
                     }

                     if(this.tileOverlays[mapRelX - 1][mapRelY] == null) {
                        this.tileOverlays[mapRelX - 1][mapRelY] = new Vector();
                     }

                     this.tileOverlays[mapRelX - 1][mapRelY].addElement(new TileOverlay(this.tileFrames[layer][col][row], this.tileLayers[layer][col][row], x1, y1, layer, col, row));
                  }

                  if(cornerCandidate && lift > this.tileHeights[mapRelX - 1][mapRelY - 1]) {
                     imgKey = String.valueOf(this.tileLayers[layer][col][row]);
                     if(!usedImages.containsKey(imgKey)) {
                        usedImages.put(imgKey, this.tileImages.get(imgKey));
                     }

                     if(this.tileOverlays[mapRelX - 1][mapRelY - 1] == null) {
                        this.tileOverlays[mapRelX - 1][mapRelY - 1] = new Vector();
                     }

                     this.tileOverlays[mapRelX - 1][mapRelY - 1].addElement(new TileOverlay(this.tileFrames[layer][col][row], this.tileLayers[layer][col][row], x1, y1, layer, col, row));
                  }
               }
            }
         }
      }

      // tileImages now holds only images that overlays reference, so updateHeights and
      // buildMapImage, which look up every tile id, must run before this.
      this.tileImages = null;
      this.tileImages = usedImages;
   }

   /**
    * Centres the camera on the cursor cell, clamped to 0 and to the map image size minus the view.
    */
   public final void centerCameraOn(int viewWidth, int viewHeight) {
      int layerOffset = this.tileHeight / 2 + 10 + this.heightStep * this.layerCount;
      int screenX = this.mapRows * this.tileWidth / 2 + (this.cursorCol - this.cursorRow) * this.tileWidth / 2;
      int screenY = layerOffset + (this.cursorCol + this.cursorRow) * this.tileHeight / 2;

      if(screenX - viewWidth / 2 > 0) {
         if (viewWidth / 2 + screenX > this.mapImage.getWidth()) {
            this.cameraX = this.mapImage.getWidth() - viewWidth;
         } else {
            this.cameraX = screenX - viewWidth / 2;
         }
      } else {
         this.cameraX = 0;
      }

      if( screenY - viewHeight / 2 > 0) {
         if (viewHeight / 2 + screenY > this.mapImage.getHeight()) {
            this.cameraY = this.mapImage.getHeight() - viewHeight;
         } else {
            this.cameraY = screenY - viewHeight / 2;
         }
      } else {
         this.cameraY = 0;
      }

   }

   public final void paint(o gfx) {
      // Work per frame, in order: the map image at the camera offset, the key debounce countdowns,
      // the state- and phase-specific layers, then the background walker.
      gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      gfx.setColor(0);
      gfx.e(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      gfx.translate(-this.cameraX, -this.cameraY);
      gfx.a(this.mapImage, 0, 0, 20);
      gfx.translate(this.cameraX, this.cameraY);
      if(this.dirKeyTimer != 0) {
         --this.dirKeyTimer;
      }

      if(this.selectKeyTimer != 0) {
         --this.selectKeyTimer;
      }

      if(this.cancelKeyTimer != 0) {
         --this.cancelKeyTimer;
      }
      // GameScreen.state 3 is the interactive battle, handled per phase; state 5 is script
      // playback.
      switch(GameScreen.state) {
      case 3:
         switch(this.phase) {
         case 0:
            this.drawBoard(gfx);
            this.drawUnitStatus(gfx, font, 24, 204, 128, 16);
            drawTurnOverlay(gfx);
            drawCancelHint(gfx);
            drawMenuLabel(gfx);
            if(this.showMpGain) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawMpGain(gfx);
               gfx.translate(this.cameraX, this.cameraY);
            }
            break;
         case 1:
            ++this.animTick;
            this.animTick %= 4;
            switch(this.subPhase) {
            case -1:
               drawBoard(gfx);
               gfx.translate(-this.cameraX, -this.cameraY);
               drawUnitCommands(gfx, GameScreen.menuFont);
               gfx.translate(this.cameraX, this.cameraY);
               drawUnitStatus(gfx, font, 24, 204, 128, 16);
               drawTurnOverlay(gfx);
               drawCommandMenu(gfx);
               break;
            case 1:
               gfx.translate(-this.cameraX, -this.cameraY);
               this.showMoveRange();
               gfx.translate(this.cameraX, this.cameraY);
               drawBoard(gfx);
               drawUnitStatus(gfx, font, 24, 204, 128, 16);
               drawTurnOverlay(gfx);
               drawCommandMenu(gfx);
               break;
            case 2:
               drawBoard(gfx);
               gfx.translate(-this.cameraX, -this.cameraY);
               drawUnitCommands(gfx, GameScreen.menuFont);
               gfx.translate(this.cameraX, this.cameraY);
               this.drawSkillMenu(gfx);
               drawTurnOverlay(gfx);
               drawCommandMenu(gfx);
               break;
            case 3:
               drawBoard(gfx);
               drawTurnOverlay(gfx);
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawArrowButtons(gfx);
               gfx.translate(this.cameraX, this.cameraY);
               drawCommandMenu(gfx);
               break;
            case 4:
               this.drawBoard(gfx);
               drawTurnOverlay(gfx);
               this.drawHeroStats(gfx);
               break;
            case 5:
               this.drawTargetMarker(gfx);
               this.showTargetRange();
               this.drawBoard(gfx);
               drawTurnOverlay(gfx);
               drawCommandMenu(gfx);
               break;
            case 8:
               gfx.translate(-this.cameraX, -this.cameraY);
               this.showAttackRange();
               gfx.translate(this.cameraX, this.cameraY);
               this.drawBoard(gfx);
               drawUnitStatus(gfx, font, 24, 204, 128, 16);
               drawTurnOverlay(gfx);
               drawCommandMenu(gfx);
            }

            this.drawCancelHint(gfx);
            if(this.showMpGain) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawMpGain(gfx);
               gfx.translate(this.cameraX, this.cameraY);
            }
            break;
         case 2:
            GameScreen.animFrame++;
            GameScreen.animFrame %= 4;
            ++this.animTick;
            this.animTick %= 4;
               switch(this.menuState) {
               case -1:
                  drawBoard(gfx);
                  drawPauseMenu(gfx);
                  drawTurnOverlay(gfx);
                  this.drawCancelHint(gfx);
                  this.drawCommandMenu(gfx);
                  break;
               case 1:
                  GameScreen.drawSettings(gfx);
                  break;
               case 2:
                  GameScreen.drawHelp(gfx, GameScreen.textFont, 0x1e, 140, 152);
                  break;
            }

               if(this.showMpGain) {
                  gfx.translate(-this.cameraX, -this.cameraY);
                  this.drawMpGain(gfx);
                  gfx.translate(this.cameraX, this.cameraY);
               }
               break;
         case 3:
            this.drawUnits(gfx);
            gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawTurnOverlay(gfx);
            break;
         case 4:
            this.drawUnits(gfx);
            gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            this.drawReadyGo(gfx);
            drawTurnOverlay(gfx);
            break;
         case 5:
            if(this.showMpGain) {
               gfx.translate(-this.cameraX, -this.cameraY);
               this.drawMpGain(gfx);
               gfx.translate(this.cameraX, this.cameraY);
            }

            // Phase 5 advances the AI clock before the subPhase work, so the steps keyed on
            // turnTimer see the new value on this frame.
            gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            this.tickAiClock();
            switch(this.subPhase) {
            case -1:
               drawBoard(gfx);
               gfx.translate(-this.cameraX, -this.cameraY);
               drawUnitCommands(gfx, GameScreen.menuFont);
               gfx.translate(this.cameraX, this.cameraY);
               drawUnitStatus(gfx, font, 24, 204, 128, 16);
               break;
            case 1:
               gfx.translate(-this.cameraX, -this.cameraY);
               this.showMoveRange();
               gfx.translate(this.cameraX, this.cameraY);
               drawBoard(gfx);
               drawUnitStatus(gfx, font, 24, 204, 128, 16);
               break;
            case 2:
               drawBoard(gfx);
               gfx.translate(-this.cameraX, -this.cameraY);
               this.showAttackRange();
               gfx.translate(this.cameraX, this.cameraY);
               drawUnitStatus(gfx, font, 24, 204, 128, 16);
               break;
            case 3:
               drawBoard(gfx);
               break;
            case 4:
               drawBoard(gfx);
               this.drawHeroStats(gfx);
               break;
            case 5:
               this.showTargetRange();
               drawBoard(gfx);
               this.drawTargetMarker(gfx);
               break;
            default:
               this.drawUnits(gfx);
            }

            drawTurnOverlay(gfx);
            break;
         case 6:
            this.drawUnits(gfx);
            this.drawWin(gfx);
            break;
         case 7:
            this.drawUnits(gfx);
            this.drawGameOver(gfx);
            break;
         case 8:
            this.drawCredits(gfx);
            break;
         case 9:
            this.drawUnits(gfx);
            this.advanceStage();
         }
         break;
      case 5:
         // Playback frames start with empty sort lists for resortUnit.
         this.moveQueueData.removeAllElements();
         this.moveQueueUnits.removeAllElements();
         this.drawUnits(gfx);

         // Event types 6 and 14 return from paint inside this switch, so on those frames neither
         // the turn overlay nor the background walker runs.
         switch(this.eventType) {
         case 2:
            this.drawUnitPanel(gfx, font, 0, 170, 176, 50);
            break;
         case 6:
            this.drawTransition(gfx);
            return;
         case 11:
            gfx.translate(-this.cameraX, -this.cameraY);
            this.drawDamageNumber(gfx);
            gfx.translate(this.cameraX, this.cameraY);
            break;
         case 13:
            this.drawExpBox(gfx);
            break;
         case 14:
            gfx.translate(-this.cameraX, -this.cameraY);
            this.drawLevelUp(gfx);
            gfx.translate(this.cameraX, this.cameraY);
            return;
         }

         if(this.subPhase != -2) {
            this.drawTurnOverlay(gfx);
         }
      }

      if(this.transitionType == 0 || this.transitionType == 2) {
         gfx.f(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         gfx.setColor(0);
         gfx.e(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }

      this.background.paint(gfx, -this.cameraX, -this.cameraY);
      this.background.nextFrame();
   }

   public final void loadStage(String mapFile, String dataFile) {
      StageLoader loader = new StageLoader();
      // Repaint calls between the loading steps let the canvas redraw while the stage loads.
      GameMidlet.canvas.repaint();
      GameMidlet.canvas.serviceRepaints();
      InputStream mapStream = loader.openResource(mapFile);
      InputStream dataStream = loader.openResource(dataFile);
      DataInputStream dataIn = new DataInputStream(dataStream);
      GameMidlet.canvas.repaint();
      GameMidlet.canvas.serviceRepaints();
      // Map stream layout: data tables, layout tables, event tables, then script cells, each
      // section preceded by its count. String tables take their strings from the data stream
      // instead.
      int tableCount = StageLoader.readByte(mapStream);
      this.tileTypes = new int[tableCount];

      for(int t = 0; t < tableCount; ++t) {
         int tableType = StageLoader.readByte(mapStream);
         this.tileTypes[t] = tableType;
         if(tableType == 1) {
            int count = StageLoader.readByte(mapStream);
            String[] values = new String[count];

            for(int m = 0; m < count; ++m) {
               values[m] = StageLoader.readString(dataIn);
            }

            this.dataTables.addElement(values);
         }

         // Byte tables are read with readFully and widened from Java bytes, so stored values above
         // 127 become negative.
         if(tableType == 0) {
            int count = StageLoader.readByte(mapStream);
            int[] values = new int[count];
            byte[] rawBytes = new byte[count];
            StageLoader.readFully(mapStream, rawBytes, 0, rawBytes.length);

            for(int m = 0; m < rawBytes.length; ++m) {
               values[m] = rawBytes[m];
            }

            this.dataTables.addElement(values);
         }
      }

      int layoutCount = StageLoader.readByte(mapStream);

      // A layout table is fieldCount, a header row of fieldCount values, a record count, then that
      // many records. The header counts as one of the count + 1 rows, and the whole table is kept
      // as [fieldCount, header, records].
      for(int t = 0; t < layoutCount; ++t) {
         int fieldCount = StageLoader.readByte(mapStream);
         int[] rawValues = new int[fieldCount];

         for(int m = 0; m < fieldCount; ++m) {
            rawValues[m] = StageLoader.readByte(mapStream);
         }

         int[] recordTable = new int[(StageLoader.readByte(mapStream) + 1) * fieldCount + 1];
         recordTable[0] = fieldCount;

         for(int m = 0; m < fieldCount; ++m) {
            recordTable[m + 1] = rawValues[m];
         }

         for(int m = fieldCount + 1; m < recordTable.length; m += fieldCount) {
            for(int f = 0; f < fieldCount; ++f) {
               recordTable[m + f] = StageLoader.readByte(mapStream);
            }
         }

         this.mapLayouts.addElement(recordTable);
      }

      int eventTableCount = StageLoader.readByte(mapStream);

      // Event tables use the same layout with signed bytes. The table's position t decides how
      // each record is also converted: 0 heroes, 1 enemies, 2 talk, 3 camera points, 4 pan
      // targets, 5 move scripts, 6 transitions.
      for(int t = 0; t < eventTableCount; ++t) {
         int fieldCount = StageLoader.readByte(mapStream);
         int[] rawValues = new int[fieldCount];
         byte[] rawBytes = new byte[fieldCount];
         StageLoader.readFully(mapStream, rawBytes, 0, rawBytes.length);

         for(int m = 0; m < fieldCount; ++m) {
            rawValues[m] = rawBytes[m];
         }

         int[] recordTable = new int[(StageLoader.readByte(mapStream) + 1) * fieldCount + 1];
         recordTable[0] = fieldCount;

         for(int m = 0; m < fieldCount; ++m) {
            recordTable[m + 1] = rawValues[m];
         }

         for(int m = fieldCount + 1; m < recordTable.length; m += fieldCount) {
            byte[] recordBuf = new byte[fieldCount];
            StageLoader.readFully(mapStream, recordBuf, 0, recordBuf.length);

            for(int f = 0; f < fieldCount; ++f) {
               recordTable[m + f] = recordBuf[f];
            }

            switch(t) {
            case 0: {
               // Hero record: field 0 + 1 is both the unit id and the type. Fields 2, 3 and 4
               // index the column, row and direction tables; action and state start at 0.
               int[] heroDef = new int[7];
               heroDef[0] = recordTable[m] + 1;
               heroDef[1] = recordTable[m] + 1;
               if(heroStats.containsKey(String.valueOf(heroDef[1]))) {
                  heroStats.get(String.valueOf(heroDef[1]));
               }

               // The sprite and animation file are loaded once per type and shared through
               // heroSprites and unitAnimations.
               String spawnFile = new StringBuffer().append("hero").append(heroDef[1]).append(".bin").toString();
               p img = null;
               if(this.heroSprites.containsKey(String.valueOf(heroDef[1]))) {
                  img = (p)this.heroSprites.get(String.valueOf(heroDef[1]));
               } else {
                  try {
                     img = p.x(new StringBuffer().append("/hero").append(heroDef[1]).append(".png").toString());
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  this.heroSprites.put(String.valueOf(heroDef[1]), img);
               }

               if(!this.unitAnimations.containsKey(String.valueOf(heroDef[1]))) {
                  this.unitAnimations.put(String.valueOf(heroDef[1]), new AnimationData(img, spawnFile));
               }

               heroDef[2] = ((int[])this.dataTables.elementAt(1))[recordTable[m + 2]];
               heroDef[3] = ((int[])this.dataTables.elementAt(2))[recordTable[m + 3]];
               heroDef[4] = 0;
               heroDef[5] = ((int[])this.dataTables.elementAt(3))[recordTable[m + 4]];
               heroDef[6] = 0;
               this.heroSpawns.addElement(heroDef);
               break;
            }
            case 1: {
               // Enemy record: ids below 11 are their own type, and id 10 gets the boss assets.
               // Ids 12 to 21, 22 to 31 and 32 to 41 share types 12, 22 and 32 with their
               // preloaded sprites. Field 5 picks value [7] from table 5, and a table-6 value of
               // 10 gives starting action 32.
               int[] enemyDef = new int[10];
               enemyDef[0] = recordTable[m] + 1;
               enemyDef[7] = ((int[])this.dataTables.elementAt(5))[recordTable[m + 5]];
               if(enemyDef[0] < 11) {
                  enemyDef[1] = enemyDef[0];
                  if(enemyDef[1] == 10 && !this.unitAnimations.containsKey(String.valueOf(enemyDef[1]))) {
                     p img = null;

                     try {
                        img = p.x("/boss.png");
                     } catch (IOException e) {
                        e.printStackTrace();
                     }

                     this.unitAnimations.put(String.valueOf(enemyDef[1]), new AnimationData(img, "boss.bin"));
                  }
               } else {
                  String spawnFile = null;
                  p img = null;
                  if(enemyDef[0] >= 12 && enemyDef[0] < 22) {
                     enemyDef[1] = 12;
                     spawnFile = "enemy1.bin";
                     img = this.enemySprites[0];
                  }

                  if(enemyDef[0] >= 22 && enemyDef[0] < 32) {
                     enemyDef[1] = 22;
                     spawnFile = "enemy2.bin";
                     img = this.enemySprites[1];
                  }

                  if(enemyDef[0] >= 32 && enemyDef[0] < 42) {
                     enemyDef[1] = 32;
                     spawnFile = "enemy3.bin";
                     img = this.enemySprites[2];
                  }

                  if(!this.unitAnimations.containsKey(String.valueOf(enemyDef[1]))) {
                     this.unitAnimations.put(String.valueOf(enemyDef[1]), new AnimationData(img, spawnFile));
                  }
               }

               enemyDef[2] = ((int[])this.dataTables.elementAt(1))[recordTable[m + 2]];
               enemyDef[3] = ((int[])this.dataTables.elementAt(2))[recordTable[m + 3]];
               if(((int[])this.dataTables.elementAt(6))[recordTable[m + 6]] == 10) {
                  enemyDef[4] = 32;
               } else {
                  enemyDef[4] = 0;
               }

               enemyDef[5] = ((int[])this.dataTables.elementAt(3))[recordTable[m + 4]];
               enemyDef[6] = 0;
               enemyDef[8] = 0;
               enemyDef[9] = 1;
               this.enemySpawns.addElement(enemyDef);
               break;
            }
            case 2: {
               // Talk entry {speaker id, text}. The speaker is the table-7 value + 1, forced to
               // "1" when the raw field + 1 is 11.
               String[] value = new String[]{String.valueOf(((int[])this.dataTables.elementAt(7))[recordTable[m]] + 1), ((String[])this.dataTables.elementAt(4))[recordTable[m + 1]]};
               if(recordTable[m] + 1 == 11) {
                  value[0] = "1";
               }

               this.textEntries.addElement(value);
               break;
            }
            case 3: {
               int[] point = new int[]{((int[])this.dataTables.elementAt(1))[recordTable[m]], ((int[])this.dataTables.elementAt(2))[recordTable[m + 1]]};
               this.cameraPoints.addElement(point);
               break;
            }
            case 4: {
               // Pan targets always use steps of 8 px in x and 4 px in y.
               int[] tile = new int[]{((int[])this.dataTables.elementAt(1))[recordTable[m]], ((int[])this.dataTables.elementAt(2))[recordTable[m + 1]], 8, 4};
               this.panTargets.addElement(tile);
               break;
            }
            case 5: {
               // Move record {unit id, table-6 value * 4 as the action, direction, table-8 value},
               // played by runMoveScript.
               int[] move = new int[]{recordTable[m] + 1, ((int[])this.dataTables.elementAt(6))[recordTable[m + 1]] * 4, ((int[])this.dataTables.elementAt(3))[recordTable[m + 2]], ((int[])this.dataTables.elementAt(8))[recordTable[m + 3]]};
               this.moveScripts.addElement(move);
               break;
            }
            case 6: {
               int[] transition = new int[]{((int[])this.dataTables.elementAt(9))[recordTable[m]]};
               this.transitions.addElement(transition);
               break;
            }
            default:
               break;
            }
         }

         this.dataRows.addElement(recordTable);
      }

      // Script cells: a two-byte key registered in cellIndex as "a/b", a pair count, then 2 *
      // count signed bytes that form the cell's script. Intro scripts are read as {eventType,
      // eventIndex} pairs.
      int cellCount = StageLoader.readByte(mapStream);

      for(int t = 0; t < cellCount; ++t) {
         int[] key = new int[]{StageLoader.readByte(mapStream), StageLoader.readByte(mapStream)};
         this.cellIndex.put(new StringBuffer().append(key[0]).append("/").append(key[1]).toString(), new int[]{t});
         int pairCount = StageLoader.readByte(mapStream);
         int[] cellRow = new int[pairCount * 2 + 2];
         System.arraycopy(key, 0, cellRow, 0, 2);
         byte[] rawBytes = new byte[pairCount * 2];
         StageLoader.readFully(mapStream, rawBytes, 0, rawBytes.length);

         for(int m = 2; m < cellRow.length; ++m) {
            cellRow[m] = rawBytes[m - 2];
         }

         this.dataTypes.addElement(cellRow);
         int[] script = new int[pairCount * 2];
         System.arraycopy(cellRow, 2, script, 0, script.length);
         this.pathTables.addElement(script);
      }

      try {
         mapStream.close();
         dataStream.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public final void buildMapImage() {
      // Image size for the diamond-shaped map: (cols + rows) * tileWidth / 2 wide, and half that
      // plus the layer heights plus 20 px high. The defaults give 320 by 196.
      int mapWidth = (this.mapCols + this.mapRows) * this.tileWidth / 2;
      int mapHeight = mapWidth / 2 + this.layerCount * this.heightStep + 20;
      this.mapImage = p.c(mapWidth, mapHeight);
      this.unitGrid = new int[this.mapCols][this.mapRows];

      int cellX;
      int cellY;
      for(cellX = 0; cellX < this.mapCols; ++cellX) {
         for(cellY = 0; cellY < this.mapRows; ++cellY) {
            this.unitGrid[cellX][cellY] = -1;
         }
      }

      // walkable starts all true, and the loop below closes the cells of blocking tiles.
      walkable = new boolean[this.mapCols][this.mapRows];

      for(cellX = 0; cellX < this.mapCols; ++cellX) {
         for(cellY = 0; cellY < this.mapRows; ++cellY) {
            walkable[cellX][cellY] = true;
         }
      }

      p dramaticImg = null;
      o mapGfx = this.mapImage.cb();
      mapGfx.f(0, 0, mapWidth, mapHeight);
      mapGfx.setColor(0);
      mapGfx.e(0, 0, mapWidth, mapHeight);

      // Tiles are placed column by column and layer by layer, so later cells cover earlier ones.
      // Each tile is followed by its edge segments from tileFrames, which is why computeTileFrames
      // must run first.
      for(cellX = 0; cellX < this.mapCols; ++cellX) {
         GameMidlet.canvas.repaint();
         GameMidlet.canvas.serviceRepaints();

         for(cellY = 0; cellY < this.mapRows; ++cellY) {
            for(int layer = 0; layer < this.layerCount; ++layer) {
               int tileType = this.tileLayers[layer][cellX][cellY];
               if(tileType != 0) {
                  if(isDramaticId(tileType)) {
                     this.unitGrid[cellX][cellY] = 0;

                     try {
                        dramaticImg = p.x("/6_dramatic.png");
                     } catch (IOException e) {
                        e.printStackTrace();
                     }

                     this.dramaticImages.put(String.valueOf(tileType), dramaticImg);
                  }

                  // A tile whose id is in blockingTileIds makes its cell unwalkable.
                  if(isBlockingTile(tileType)) {
                     walkable[cellX][cellY] = false;
                  }

                  p tileImg = (p)this.tileImages.get(String.valueOf(tileType));
                  int a1 = -this.tileWidth / 2;
                  // Layer 0 sits lowest: the y offset is tileHeight + 10 plus heightStep per layer
                  // at or above it, giving 42 for layer 0 and 34 for layer 1 with the defaults.
                  // Unlike computeScreenCoords, the cell's own height is not subtracted here.
                  int b1 = this.tileHeight + 10 + this.heightStep * (this.layerCount - layer);
                  int screenX = a1 + this.mapRows * this.tileWidth / 2 + (cellX - cellY) * this.tileWidth / 2;
                  int screenY = b1 + 0 + (cellX + cellY) * this.tileHeight / 2;
                  mapGfx.a(tileImg, screenX, screenY, 36);
                  this.drawTileEdges(mapGfx, screenX, screenY, this.tileFrames[layer][cellX][cellY]);
               }
            }
         }
      }

   }

   /**
    * Adds each tile's excess height (image height - tileHeight) onto its cell, skipping ids in
    * flatTileIds. It adds to the current value, so a second call counts the tiles again. Example:
    * two 24-px tiles on 16-px tiles add 16.
    */
   public final void updateHeights() {
      for(int x = 0; x < this.mapCols; ++x) {
         for(int y = 0; y < this.mapRows; ++y) {
            for(int layer = 0; layer < this.layerCount; ++layer) {
               p tileImg = (p)this.tileImages.get(String.valueOf(this.tileLayers[layer][x][y]));
               if(tileImg != null && !isFlatTile(this.tileLayers[layer][x][y])) {
                  int[] heights = this.tileHeights[x];
                  int oldHeight = heights[y];
                  heights[y] = tileImg.getHeight() - this.tileHeight + oldHeight;
               }
            }
         }
      }

   }

   public final void computeScreenCoords() {
      this.screenX = new int[this.mapCols][this.mapRows];
      this.screenY = new int[this.mapCols][this.mapRows];

      for(int x = 0; x < this.mapCols; ++x) {
         for(int y = 0; y < this.mapRows; ++y) {
            int offsetX = -this.tileWidth / 2;
            int offsetY = this.tileHeight + 10 + this.layerCount * this.heightStep - this.tileHeights[x][y];
            this.screenX[x][y] = offsetX + this.mapRows * this.tileWidth / 2 + (x - y) * this.tileWidth / 2;
            this.screenY[x][y] = offsetY + 0 + (x + y) * this.tileHeight / 2;
         }
      }

   }

   // Works out which outline edges each tile needs from its neighbours
   public final void computeTileFrames() {
      this.tileFrames = new int[this.layerCount][this.mapCols][this.mapRows];

      for(int layer = this.layerCount - 1; layer >= 0; --layer) {
         for(int x = 0; x < this.mapCols; ++x) {
            for(int y = 0; y < this.mapRows; ++y) {
               int tileType = this.tileLayers[layer][x][y];
               if(tileType != 0 && isObstacle(tileType)) {
                  boolean[] edges = new boolean[]{false, false, false, false};
                  boolean[] occupancy = new boolean[]{true, true, true, true, true, true, true};
                  if(layer == this.layerCount - 1) {
                     occupancy[4] = false;
                  }

                  int expectedBelow;
                  if(x == 0) {
                     occupancy[2] = false;
                     occupancy[3] = false;
                     edges[1] = true;
                     expectedBelow = 1;
                  } else {
                     expectedBelow = 3;
                  }

                  int expectedSide;
                  if(y == 0) {
                     occupancy[0] = false;
                     occupancy[6] = false;
                     edges[2] = true;
                     expectedSide = 1;
                  } else {
                     expectedSide = 3;
                  }

                  if(x == this.mapCols - 1) {
                     occupancy[5] = false;
                     occupancy[6] = false;
                     expectedSide = 1;
                  }

                  if(y == this.mapRows - 1) {
                     occupancy[1] = false;
                     occupancy[3] = false;
                     expectedBelow = 1;
                  }

                  if(!occupancy[0] && !occupancy[4]) {
                     edges[2] = true;
                  }

                  if(!occupancy[2] && !occupancy[4]) {
                     edges[1] = true;
                  }

                  // occupancy[4] is tested first, so layer + 1 is read only below the top layer. A
                  // neighbour whose id is in joiningTileIds hides the shared edge; an empty neighbour or
                  // any other id shows it.
                  if(!occupancy[4] || occupancy[4] && !isCoveringTile(this.tileLayers[layer + 1][x][y])) {
                     if(occupancy[0]) {
                        if(this.tileLayers[layer][x][y - 1] == 0) {
                           edges[2] = true;
                        } else if(!isJoiningTile(this.tileLayers[layer][x][y - 1])) {
                           edges[2] = true;
                        }
                     }

                     if(occupancy[2]) {
                        if(this.tileLayers[layer][x - 1][y] == 0) {
                           edges[1] = true;
                        } else if(!isJoiningTile(this.tileLayers[layer][x - 1][y])) {
                           edges[1] = true;
                        }
                     }
                  }

                  int openBelow;
                  if(occupancy[1] && !isJoiningTile(this.tileLayers[layer][x][y + 1])) {
                     openBelow = 1;
                  } else {
                     openBelow = 0;
                  }

                  if(occupancy[2] && !isJoiningTile(this.tileLayers[layer][x - 1][y])) {
                     ++openBelow;
                  }

                  if(occupancy[3] && !isJoiningTile(this.tileLayers[layer][x - 1][y + 1])) {
                     ++openBelow;
                  }

                  if(openBelow == expectedBelow) {
                     edges[0] = true;
                  }

                  int openSide;
                  if(occupancy[0]) {
                     if(this.tileLayers[layer][x][y - 1] == 0) {
                        openSide = 1;
                     } else if(!isJoiningTile(this.tileLayers[layer][x][y - 1])) {
                        openSide = 1;
                     } else {
                        openSide = 0;
                     }
                  } else {
                     openSide = 0;
                  }

                  if(occupancy[5]) {
                     if(this.tileLayers[layer][x + 1][y] == 0) {
                        ++openSide;
                     } else if(!isJoiningTile(this.tileLayers[layer][x + 1][y])) {
                        ++openSide;
                     }
                  }

                  if(occupancy[6]) {
                     if(this.tileLayers[layer][x + 1][y - 1] == 0) {
                        ++openSide;
                     } else if(!isJoiningTile(this.tileLayers[layer][x + 1][y - 1])) {
                        ++openSide;
                     }
                  }

                  if(openSide == expectedSide) {
                     edges[3] = true;
                  }

                  this.setEdgeFrame(layer, x, y, edges);
               }
            }
         }
      }

   }

   public final void startScripts() {
      if(MapLoader.ready) {
         int index = ((int[])this.cellIndex.get("0/0"))[0];
         this.scriptData = (int[])this.pathTables.elementAt(index);
         this.scriptPos = 0;
         GameScreen.state = 5;
         MapLoader.ready = false;
      }

      if(this.pendingEnding) {
         this.subPhase = -2;
         int[] entry = (int[])this.cellIndex.get("1/0");
         if(entry != null) {
            int index = entry[0];
            this.scriptData = (int[])this.pathTables.elementAt(index);
            this.scriptPos = 0;
            GameScreen.state = 5;
         }

         this.pendingEnding = false;
      }

      if(this.moveConfirmed) {
         int size = this.animQueue.size();
         this.scriptData = new int[size * 5];

         for(int n = 0; n < size; ++n) {
            System.arraycopy(this.animQueue.elementAt(n), 0, this.scriptData, n * 5, 5);
         }

         this.scriptPos = 0;
         GameScreen.state = 5;
      }

      if(this.attackConfirmed) {
         int size = this.attackQueue.size();
         this.scriptData = new int[size * 5];

         for(int n = 0; n < size; ++n) {
            System.arraycopy(this.attackQueue.elementAt(n), 0, this.scriptData, n * 5, 5);
         }

         this.scriptPos = 0;
         GameScreen.state = 5;
      }

      if(this.endTurnPending) {
         int size = this.endQueue.size();
         this.scriptData = new int[size * 5];

         for(int n = 0; n < size; ++n) {
            System.arraycopy(this.endQueue.elementAt(n), 0, this.scriptData, n * 5, 5);
         }

         this.scriptPos = 0;
         GameScreen.state = 5;
      }

   }

   public final void updateEvent() {
      if(this.eventType == -1) {
         if(this.scriptPos < this.scriptData.length) {
            if(this.subPhase != -2) {
               this.eventType = this.scriptData[this.scriptPos];
               this.scriptPos += 5;
            } else {
               this.eventType = this.scriptData[this.scriptPos];
               this.eventIndex = this.scriptData[this.scriptPos + 1];
               this.scriptPos += 2;
            }
         } else if(this.phase == 9) {
            GameScreen.state = 3;
         } else {
            int lastAction;
            if(this.actionLog.size() > 0) {
               lastAction = ((int[])this.actionLog.elementAt(this.actionLog.size() - 1))[0];
            } else {
               lastAction = -2;
            }

            if(lastAction == 1) {
               switch(this.subPhase) {
               case 1:
                  GameScreen.state = 3;
                  this.moveConfirmed = false;
                  this.subPhase = -1;

                  for(int n = 0; n < this.selectedUnit.flags.length; ++n) {
                     if(this.selectedUnit.flags[n]) {
                        this.menuCursorItem = n;
                        break;
                     }
                  }
               case 2:
               case 4:
               default:
                  break;
               case 3:
                  GameScreen.state = 3;
                  this.attackConfirmed = false;
                  this.phase = 0;
                  this.subPhase = -1;
                  this.selectedUnit.flags = new boolean[]{true, true, true, true};
                  this.moveState = 0;
                  this.selectedUnit = null;
                  break;
               case 5:
                  GameScreen.state = 3;
                  this.attackConfirmed = false;
                  this.subPhase = -1;

                  for(int n = 0; n < this.selectedUnit.flags.length; ++n) {
                     if(this.selectedUnit.flags[n]) {
                        this.menuCursorItem = n;
                        break;
                     }
                  }

                  this.cursorCol = this.selectedUnit.col;
                  this.cursorRow = this.selectedUnit.row;
                  this.moveReach = null;
                  this.attackRange = null;
                  this.undoUnits.removeAllElements();
                  this.undoPositions.removeAllElements();
                  this.actionLog.removeAllElements();
                  this.removeDeadUnits();
                  this.removeDeadFromQueue();
                  this.rebuildUnitGrid();
                  this.computeEnemyReach();
                  this.checkVictory();
               }
            }

            if(lastAction == 5) {
               switch(this.subPhase) {
               case 1:
                  GameScreen.state = 3;
                  this.moveConfirmed = false;
                  if(this.path[2] == -1) {
                     this.subPhase = -2;
                     this.turnTimer -= 20;
                  } else {
                     this.subPhase = 2;
                     this.cursorCol = this.path[2];
                     this.cursorRow = this.path[3];
                     this.menuIndex = this.path[4];
                  }
               case 2:
               case 4:
               default:
                  break;
               case 3:
                  GameScreen.state = 3;
                  this.attackConfirmed = false;
                  this.phase = 0;
                  this.subPhase = -1;
                  this.selectedUnit.flags = new boolean[]{true, true, true, true};
                  this.moveState = 0;
                  this.selectedUnit = null;
                  break;
               case 5:
                  GameScreen.state = 3;
                  this.subPhase = 3;
                  this.attackConfirmed = false;
                  this.undoUnits.removeAllElements();
                  this.undoPositions.removeAllElements();
                  this.actionLog.removeAllElements();
                  this.removeDeadUnits();
                  this.removeDeadFromQueue();
                  this.rebuildUnitGrid();
                  this.computeEnemyReach();
                  this.checkVictory();
                  this.selectedUnit.flags = new boolean[]{true, true, true, true};
               }
            }

            if(lastAction == -2) {
               switch(this.subPhase) {
               case -2:
                  if(this.running) {
                     GameScreen.state = 3;
                     this.phase = 4;
                  }
                  break;
               case -1:
               case 1:
                  GameScreen.state = 3;
                  this.endQueue.removeAllElements();
                  this.endTurnPending = false;
                  break;
               case 0:
               default:
                  break;
               }
            }

            if(lastAction == 0) {
               GameScreen.state = 3;
               this.endQueue.removeAllElements();
               this.endTurnPending = false;
            }
         }
      }

   }

   public final void handleInput(int key) {
      int n = 0;
      switch(key) {
      case 0:
         this.dirKeyTimer = 0;
         this.selectKeyTimer = 0;
         this.cancelKeyTimer = 0;
         break;
      case 1:
         if(this.dirKeyTimer == 0) {
            this.dirKeyTimer = 4;
            break;
         }

         return;
      case 2:
         if(this.dirKeyTimer == 0) {
            this.dirKeyTimer = 4;
            break;
         }

         return;
      case 3:
         if(this.dirKeyTimer == 0) {
            this.dirKeyTimer = 4;
            break;
         }

         return;
      case 4:
         if(this.dirKeyTimer == 0) {
            this.dirKeyTimer = 4;
            break;
         }

         return;
      case 5:
         if(this.selectKeyTimer == 0) {
            this.selectKeyTimer = 4;
            break;
         }

         return;
      case 7:
         if(this.cancelKeyTimer == 0) {
            this.cancelKeyTimer = 4;
            break;
         }

         return;
      case 8:
         if(this.unitIdGrid != null) {
         }
         break;
      case 9:
         for(int m = 0; m < this.actionLog.size(); ++m) {
            this.actionLog.elementAt(m);
         }

         for(; n < this.undoPositions.size(); ++n) {
            this.undoPositions.elementAt(n);
         }
         break;
      case 10:
         for(; n < this.unitList.size(); ++n) {
            this.unitList.elementAt(n);
         }
      }

      switch(GameScreen.state) {
      case 3:
         switch(this.phase) {
         case 0:
            this.handleMainKey(key);
            break;
         case 1:
            this.handleKey(key);
            break;
         case 2:
            this.handlePauseKey(key);
            break;
         case 5:
            this.ensureSelected();
         }
         break;
      case 5:
         switch(this.eventType) {
         case 2:
            this.handleTalkKey(key);
         }
      }

   }

   public final void updateEventType() {
      switch(this.eventType) {
      case 0:
         this.spawnHeroUnit();
         break;
      case 1:
         this.spawnEnemyUnit();
         break;
      case 2:
         this.showTalk();
         break;
      case 3:
         this.jumpCamera();
         break;
      case 4:
         this.panCamera();
         break;
      case 5:
         this.runMoveScript();
         break;
      case 6:
         this.runTransition();
         break;
      case 7:
         this.resetMap();
         break;
      case 8:
         this.advanceStageEvent();
         break;
      case 9:
      default:
         break;
      case 10:
         this.runScript();
         break;
      case 11:
         this.showDamagePopup();
         break;
      case 12:
         this.removeUnit();
         break;
      case 13:
         this.showExpPopup();
         break;
      case 14:
         this.showLevelPopup();
      }

   }

   /**
    * Cells holding a tile listed in dramaticTileIds get 0 in unitGrid; every other cell gets -1.
    */
   public final void loadDramaticImages() {
      this.unitGrid = new int[this.mapCols][this.mapRows];

      int x;
      int z;
      for(x = 0; x < this.mapCols; ++x) {
         for(z = 0; z < this.mapRows; ++z) {
            this.unitGrid[x][z] = -1;
         }
      }

      p dramaticImg = null;

      for(x = 0; x < this.mapCols; ++x) {
         for(z = 0; z < this.layerCount; ++z) {
            for(int y = 0; y < this.mapRows; ++y) {
               int tileType = this.tileLayers[z][x][y];
               if(tileType != 0 && isDramaticId(tileType)) {
                  this.unitGrid[x][y] = 0;

                  try {
                     dramaticImg = p.x("/6_dramatic.png");
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  this.dramaticImages.put(String.valueOf(tileType), dramaticImg);
               }
            }
         }
      }

   }
}
