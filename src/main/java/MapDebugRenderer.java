/*
 * Draws debug overlays over the game view: tile numbers, unit rectangles, unit boxes and labelled
 * regions, each behind a static switch. Values come from Game, Hud, Painter and UnitMovement and
 * are read fresh on every call. paintAll is the combined entry point; paintBoxes draws per-unit
 * rectangles for a single group. loadConfig replaces the viewport parameters from a config
 * resource.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import app.combat.engine.ConfigReader;
import app.combat.engine.GraphicsCanvas;
import app.combat.movement.Game;
import app.combat.movement.Hud;
import app.combat.movement.Painter;
import app.combat.movement.UnitMovement;

public class MapDebugRenderer {
	//显示图层A
	public static boolean showLayerA = true;
	//显示图层B
	public static boolean showLayerB = true;
	//显示图层C
	public static boolean showLayerC = true;
	//显示图层D
	public static boolean showLayerD = true;
	//显示图层E
	public static boolean showLayerE = true;

	/**
	 * 调试
	 */
	public static boolean debugMode = false;

	/**
	 * Controls whether paintAll also draws the region labels from paintTexts.
	 */
	public static boolean showOverlay = true;

	static int colorBlue = 0x0000ff;//蓝色
	static int colorRed = 0xff0000;//红色
	static int colorGreen = 0x00ff00;//绿色
	static int colorMagenta = 0xff00ff;//品红
	static int colorCyan = 0x00ffff;//青色

	//	存储关卡的小窗口參数
	public static int designWidth = 120;
	/**
	 * These are defaults. loadConfig overwrites designWidth, designHeight and scale, but not
	 * viewWidth or viewHeight.
	 */
	public static int designHeight = 160;
	public static int scale = 3;
	public static int viewWidth = 120;
	public static int viewHeight = 160;

	//迷你地图中分割的窗块宽度和高度
	public static int tileWidth = 16;
	public static int tileHeight = 16;

	//视口偏移
	public static int offsetX;
	public static int offsetY;

	//读取conf文件
	public static void loadConfig(String resource) throws IOException {
		ConfigReader file = new ConfigReader();
		// The five integers are read in a fixed order, so the resource must list width, height,
		// scale, then the two offsets.
		file.open(resource);
		designWidth = file.readInt();
		designHeight = file.readInt();
		scale = file.readInt();
		offsetX = file.readInt();
		offsetY = file.readInt();
		file.close();
		file = null;
	}

	public static void paintAll(GraphicsCanvas g) {
		if (showLayerA) {
			paintGridNumbers(g);
		}
		paintRects(g);
		if (showOverlay) {
			paintTexts(g);
		}
	}

	//打印长方形框
	public static void paintBoxes(GraphicsCanvas g, int level) {
		// Only living units are drawn. Each gets three rectangles, each shifted by the camera
		// position: the edge span in red, the body in yellow, and the target span in blue.
		for (int unit = 0; unit < Game.Grid.unitCount(level); unit++) {
			if (!Game.Grid.isDead(level, unit)) {//如果这个棋子没死
				g.setPenColor(16711680);//画矩形
				g.strokeRect(UnitMovement.getLeftEdge(level, unit) - Hud.cameraX(), UnitMovement.getTopEdge(level, unit) - Hud.cameraY(), UnitMovement.getFrontSpan(level, unit), UnitMovement.getSideSpan(level, unit));

				g.setPenColor(16776960);//画矩形
				g.strokeRect(UnitMovement.getX(level, unit) - Hud.cameraX(), UnitMovement.getY(level, unit) - Hud.cameraY(), UnitMovement.getWidth(level, unit), UnitMovement.getHeight(level, unit));
				g.setPenColor(255);
				g.strokeRect(UnitMovement.getTargetX(level, unit) - Hud.cameraX(), UnitMovement.getTargetY(level, unit) - Hud.cameraY(), UnitMovement.getTargetSpan(level, unit), UnitMovement.getOwnSpan(level, unit));
			}
		}
	}

	static void paintTexts(GraphicsCanvas g) {//显示文本
		// Game.regions is a flat list of nine values per region, so a size of 20 gives two regions
		// and the last two values are skipped.
		for (int i = 0, index = 0; i < Game.regions.size() / 9; i++, index += 9) {
			g.setPenColor(0xff00ff);//品红色
			// The first four values are tile units shifted into world units. With xShift 4, a
			// stored x of 3 becomes 48.
			int x = Game.regions.get(index) << Hud.xShift;
			int y = Game.regions.get(index + 1) << Hud.yShift;
			int w = Game.regions.get(index + 2) << Hud.xShift;
			int h = Game.regions.get(index + 3) << Hud.yShift;
			drawRect(g, x, y, w, h);
			// Each label is fields 4 and 5 joined by an underscore, centred horizontally at the
			// top of the region's screen centre.
			g.drawText(Game.regions.get(index + 4) + "_" + Game.regions.get(index + 5), Hud.toScreenX(x + (w / 2)), Hud.toScreenY(y + (h / 2)), Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void paintRects(GraphicsCanvas g) {
		for (int i = 0; i < Game.Grid.groupCount(); i++) {
			for (int unit = 0; unit < Game.Grid.unitCount(i); unit++) {
				if (!Game.Grid.isDead(i, unit)) {
					if (showLayerB) {
						g.setPenColor(colorBlue);
						// Blue marks bounds, green hit areas, red attack areas and magenta the
						// Painter box. Each colour has its own layer switch.
						drawRect(g, Game.Grid.boundsX(i, unit), Game.Grid.boundsY(i, unit), Game.Grid.boundsWidth(i, unit), Game.Grid.boundsHeight(i, unit));
					}
					if (showLayerD) {
						g.setPenColor(colorGreen);
						drawRect(g, Game.Grid.hitX(i, unit), Game.Grid.hitY(i, unit), Game.Grid.hitWidth(i, unit), Game.Grid.hitHeight(i, unit));
					}
					if (showLayerC) {
						g.setPenColor(colorRed);
						drawRect(g, Game.Grid.attackX(i, unit), Game.Grid.attackY(i, unit), Game.Grid.attackWidth(i, unit), Game.Grid.attackHeight(i, unit));
					}
					if (showLayerE) {//绘制层面E图像
						g.setPenColor(colorMagenta);
						drawRect(g, Painter.boxX(i, unit), Painter.boxY(i, unit), Painter.boxWidth(i, unit), Painter.boxHeight(i, unit));

					}
				}
			}
		}
	}

	static void drawRect(GraphicsCanvas g, int x, int y, int w, int h) {
		// Only the corner is converted to screen space. Width and height are drawn as given, so
		// this assumes a 1:1 world-to-screen scale.
		g.strokeRect(Hud.toScreenX(x), Hud.toScreenY(y), w, h);
	}

	static void paintGridNumbers(GraphicsCanvas g) {//绘制格子编号
		int gap = 1;
		// mapInfo[1] and [2] are the tile width and height. The scroll offset divided by them
		// gives the first visible column and row.
		int VIEW_X = Hud.viewport[0][3] / Game.hud.mapInfo[1];
		int VIEW_Y = Hud.viewport[1][3] / Game.hud.mapInfo[2];
		// The negated remainder puts a partly scrolled tile left of 0. An offset of 37 with 16 px
		// tiles starts at column 2 with x0 = -5.
		int x0 = -Hud.viewport[0][3] % Game.hud.mapInfo[1];
		int y0 = -Hud.viewport[1][3] % Game.hud.mapInfo[2];
		int x = x0;
		int y = y0;
		for (int row = VIEW_Y; row < Game.hud.mapInfo[4]; row++) {
			for (int col = VIEW_X; col < Game.hud.mapInfo[3]; col++) {
				// Only tiles with a positive value get a black inner frame, a white outer frame
				// and their number, drawn outlined and then in black.
				if (Game.hud.tileMap[row][col] > 0) {
					g.setRgb(0, 0, 0);
					g.strokeRect(x + gap, y + gap, Game.hud.mapInfo[1] - (gap << 1), Game.hud.mapInfo[2] - (gap << 1));
					g.setRgb(255, 255, 255);
					g.strokeRect(x, y, Game.hud.mapInfo[1], Game.hud.mapInfo[2]);
					g.drawOutlinedText("" + Game.hud.tileMap[row][col], x + Game.hud.mapInfo[1] / 2, y + gap + 1, Graphics.TOP | Graphics.HCENTER);
					g.setRgb(0, 0, 0);
					g.drawText("" + Game.hud.tileMap[row][col], x + Game.hud.mapInfo[1] / 2, y + gap + 1, Graphics.TOP | Graphics.HCENTER);

				}
				x += Game.hud.mapInfo[1];
				//超出视口右边界时换行
				if (x >= Hud.viewport[0][14]) {
					x = x0;
					break;
				}
			}
			// a row that ends before the right edge starts the next one back at x0 too
			x = x0;
			y += Game.hud.mapInfo[2];
			// Once y reaches the bottom bound no later row can be visible, so drawing stops.
			if (y >= Hud.viewport[1][14]) {
				return;
			}
		}
	}
}
