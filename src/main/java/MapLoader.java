/**
 * Builds the battle map for one index and prepares it for display, advancing a shared
 * load-progress value as it goes. loadMap gets a BattleCanvas from StageLoader for
 * "map<index>.bin" and attaches a Walker over the "magic" animation as its background. initMap
 * then runs the canvas's preparation steps in a fixed order, repainting after each one. The
 * constructor does the whole load on the calling thread; run() repeats it and only then sets the
 * static ready flag, which all instances share.
 */
public final class MapLoader implements Runnable
{
  public int mapIndex;

  public BattleCanvas map = null;
  public StageLoader mapFactory = new StageLoader();
  public static boolean ready;

  public MapLoader(int mapIndex) {
    // ready is static, so creating any loader clears it for every reader.
    ready = false;
    this.mapIndex = mapIndex;
    loadMap(mapIndex);
    initMap();
  }

  private void initMap()
  {
    map.tileHeights = new int[map.mapCols][map.mapRows];

    map.loadDramaticImages();
    map.updateHeights();
    map.computeScreenCoords();
    GameScreen.loadProgress = 40;
    // serviceRepaints blocks until the requested paint is done, so the progress just set is shown
    // before the next step starts.
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
    GameScreen.loadProgress = 50;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
    map.computeTileFrames();
    GameScreen.loadProgress = 60;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
    map.buildMapImage();
    GameScreen.loadProgress = 70;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
    map.buildTileOverlays();
    GameScreen.loadProgress = 80;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
    GameScreen.loadProgress = 100;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
  }

  private void loadMap(int mapIndex)
  {
    GameScreen.loadProgress = 0;
    // Drops the map from an earlier load before the new stage is built.
    map = null;

    map = this.mapFactory.loadStage("map" + mapIndex + ".bin", mapIndex);

    GameScreen.loadProgress = 20;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
    map.background = new Walker(new AnimationData("magic.png", "magic.bin"));
    map.background.moving = true;
    map.background.drawEnabled = false;
    GameScreen.loadProgress = 30;
    GameMidlet.canvas.repaint();
    GameMidlet.canvas.serviceRepaints();
  }

  public final void run()
  {
    loadMap(this.mapIndex);
    initMap();
    ready = true;
  }
}
