/*
 * Reads a stage's binary tile map into a new BattleCanvas and holds static helpers for wrapped
 * text, outlined text and up to three digits drawn from a sprite sheet. An instance must be built
 * before drawNumber is used, since the constructor fills the static spriteSheet. loadStage reads a
 * six-byte header and then one signed byte per tile for each layer, column and row. It fetches
 * "/<code>.png" for each nonzero code not yet in tileImages, then hands the numbered stage and
 * text paths to the canvas's own loadStage.
 */
import com.a.a.e.l;
import com.a.a.e.o;
import com.a.a.e.p;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public final class StageLoader {
	public static p spriteSheet = null;

	public StageLoader() {
		try {
			spriteSheet = p.x("/figue.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null if readUTF throws anything.
	 */
	public static String readString(DataInputStream in) {
		String s = null;
		try {
			s = in.readUTF();
		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * Returns null when the resource lookup throws.
	 */
	public final InputStream openResource(String path) {
		InputStream in = null;
		try {
			in = MIDPHelper.b(getClass(), path);
		} catch (Exception e) {
		}

		return in;
	}

	/**
	 * Breaks at each '\n' and before any character whose font.a value would push the running sum
	 * past w; with values of 4 and w 10, "abcd" gives "ab" and "cd". An empty string gives an
	 * empty Vector, and a trailing newline adds no empty line.
	 */
	public static Vector wrapText(String s, int w, l font) {
		Vector v = new Vector();
		char[] c = new char[s.length()];

		for (int i = 0; i < s.length(); i++) {
			c[i] = s.charAt(i);
		}

		int n = 0;
		int width = 0;
		int stat = 0;

		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\n') {
				v.addElement(String.valueOf(c, stat, n));
				stat += n + 1;
				n = 0;
				width = 0;
			} else {
				width += font.a(c[i]);
				if (width > w) {
					v.addElement(String.valueOf(c, stat, n));
					stat += n;
					n = 1;
					width = font.a(c[i]);
				} else {
					n++;
				}

				if (i >= c.length - 1) {
					v.addElement(String.valueOf(c, stat, n));
					break;
				}
			}
		}

		c = null;
		return v;
	}

	/**
	 * Values outside 0 to 999 draw nothing. Each digit d goes through g.a with the sheet shifted
	 * left d*5 and up row*7 from its cell at x, x+5 or x+10.
	 */
	public static void drawNumber(o g, int num, int row, int x, int y) {
		if (num > 999 || num < 0) {
			return;
		}

		int[] offsets = {num / 100, num / 10, num};
		int digits = 1;

		// 42 leaves offsets[0] at 0, so it takes two digits, 4 and 2; 305 takes the three-digit
		// branch with 3, 0 and 5.
		if (offsets[0] == 0 && offsets[1] != 0) {
			digits = 2;
			offsets[1] = num / 10;
			offsets[2] = num % 10;
		}

		if (offsets[0] != 0) {
			digits = 3;
			offsets[0] = num / 100;
			offsets[1] = num / 10 % 10;
			offsets[2] = num % 10;
		}

		switch (digits) {
			case 1:
				g.f(x, y, 5, 7);
				g.a(spriteSheet, x - offsets[2] * 5, y - row * 7,0);
				break;
			case 2:
				g.f(x, y, 5, 7);
				g.a(spriteSheet, x - offsets[1] * 5, y - row * 7, 0);
				g.f(x + 5, y, 5, 7);
				g.a(spriteSheet, x - offsets[2] * 5 + 5, y - row * 7,0);
				break;
			case 3:
				g.f(x, y, 5, 7);
				g.a(spriteSheet, x - offsets[0] * 5, y - row * 7,0);
				g.f(x + 5, y, 5, 7);
				g.a(spriteSheet, x - offsets[1] * 5 + 5, y - row * 7,0);
				g.f(x + 10, y, 5, 7);
				g.a(spriteSheet, x - offsets[2] * 5 + 10, y - row * 7,0);
		}

		offsets = null;
	}

	public final BattleCanvas loadStage(String binPath, int stageNum) {
		byte[] tmpTileData = null;
		BattleCanvas canvas = new BattleCanvas(stageNum);
		InputStream in;
		GameMidlet.canvas.repaint();

		GameMidlet.canvas.serviceRepaints();
		in = openResource(binPath);
		GameMidlet.canvas.repaint();

		GameMidlet.canvas.serviceRepaints();
		System.out.println(binPath);
		if (in == null) {
			System.out.println("is == null");
		}

		GameMidlet.canvas.repaint();
		GameMidlet.canvas.serviceRepaints();
		tmpTileData = new byte[6];
		readFully(in, tmpTileData, 0, 6);
		// Header order is cols, rows, tile width, tile height, height step and layer count, each a
		// signed byte.
		canvas.mapCols = tmpTileData[0];
		canvas.mapRows = tmpTileData[1];
		canvas.tileWidth = tmpTileData[2];
		canvas.tileHeight = tmpTileData[3];
		canvas.heightStep = tmpTileData[4];
		canvas.layerCount = tmpTileData[5];
		canvas.tileLayers = new int[canvas.layerCount][canvas.mapCols][canvas.mapRows];

		for (int i = 0; i < canvas.layerCount; i++) {
			GameMidlet.canvas.repaint();
			GameMidlet.canvas.serviceRepaints();

			// Tiles arrive column by column, filling tileLayers[layer][col][row].
			for (int j = 0; j < canvas.mapCols; j++) {
				for (int k = 0; k < canvas.mapRows; k++) {
					byte b = readByte(in);
					canvas.tileLayers[i][j][k] = b;
					if (b != 0) {
						Object imgTile = canvas.tileImages.get(String.valueOf(b));
						if (imgTile == null) {
							GameMidlet.canvas.repaint();
							GameMidlet.canvas.serviceRepaints();
							imgTile = null;

							try {
								System.out.println("/" +  b + ".png");
								imgTile = p.x("/" + b + ".png");
							} catch (IOException e) {
								e.printStackTrace();
							}
							canvas.tileImages.put(String.valueOf(b), imgTile);
						}
					}
				}
			}
		}

		GameMidlet.canvas.repaint();
		GameMidlet.canvas.serviceRepaints();
		tmpTileData = null;

		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		in = null;

		// Stage 3, for example, continues with /stage3.bin and /text3.
		canvas.loadStage("/stage" + stageNum + ".bin", "/text" + stageNum);
		return canvas;
	}
	public static void drawOutlinedText(o g, String text,
										int textR, int textG, int textB,
										int borderR, int borderG, int borderB,
										int x, int y, int anchor) {
		// Draws the text at the four one-pixel neighbours of (x, y) after g.c gets the border
		// values, then at (x, y) after g.c gets the text values, and restores the color read here.
		int stat = g.getColor();
		g.c(borderR, borderG, borderB);
		g.a(text, x + 1, y, anchor);
		g.a(text, x - 1, y, anchor);
		g.a(text, x, y - 1, anchor);
		g.a(text, x, y + 1, anchor);
		g.c(textR, textG, textB);
		g.a(text, x, y, anchor);
		g.setColor(stat);
	}

	public static void readFully(InputStream in, byte[] b, int off, int len) {
		try {
			// Makes one read call, so the bytes filled are whatever it returns; an IOException is
			// only printed.
			in.read(b, off, len);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static byte readByte(InputStream in) {
		int r = 0;
		try {
			r = in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The cast turns 200 into -56; end of stream (-1) gives -1, and an IOException gives 0.
		return (byte) r;
	}

}
