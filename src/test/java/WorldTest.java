import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.world.GameData;
import app.game.world.SpriteMover;

/** The world package reading scene 4 (map m4, its actors and portals) as the game loads a scene. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	@BeforeClass
	public static void loadArena() throws Exception {
		Harness.toMenu(Harness.RSK); // GameData.load has run: config.dat, palettes, game.dat
		GameData.loadObjects();
		GameData.sprites.loadScene(4, 0);
	}

	@Test
	public void a_actorsStandWhereTheSceneFilePutsThem() {
		assertEquals(4, GameData.sprites.getSceneId());
		assertEquals(76, GameData.tileMap.computeSpriteData(1, 0));
		assertEquals(96, GameData.tileMap.getPosX(1, 0));
		assertEquals(160, GameData.tileMap.getPosY(1, 0));
		assertEquals("the gate", 82, GameData.tileMap.computeSpriteData(1, 4));
		assertEquals(192, GameData.tileMap.getPosX(1, 4));
		assertEquals("the hero", 3, GameData.tileMap.computeSpriteData(2, 0));
		assertEquals(336, GameData.tileMap.getPosY(2, 0));
	}

	@Test
	public void b_wallCellsStopAMoveThatOpenFloorAllows() {
		GameData.tileMap.setTileId(2, 0, (byte) 1); // walking
		GameData.tileMap.setPosition(2, 0, 192, 336);
		GameData.tileMap.setOffsets(2, 0, (byte) -4, (byte) 0);
		SpriteMover.moveSprite(2, 0);
		assertEquals("open floor", -4, GameData.tileMap.getMirrorX(2, 0));
		GameData.tileMap.setPosition(2, 0, 24, 336); // body's left edge 1 px right of the border wall
		GameData.tileMap.setOffsets(2, 0, (byte) -4, (byte) 0);
		SpriteMover.moveSprite(2, 0);
		assertEquals("the wall stops it", 0, GameData.tileMap.getMirrorX(2, 0));
	}

	@Test
	public void c_aPortalIsFoundAtItsTileAndLoadsItsTargetAtTheSpawn() throws Exception {
		assertEquals(-1, GameData.sprites.findSpriteIndex(192, 200));
		assertTrue(GameData.sprites.findSpriteIndex(11 * 16 + 4, 22 * 16 + 4) >= 0);
		GameData.sprites.loadSceneByPort();
		assertEquals(1, GameData.sprites.getSceneId());
		assertEquals(20 * 16, GameData.tileMap.getPosX(GameData.playerLayer, GameData.playerIndex));
		assertEquals(12 * 16 - 1, GameData.tileMap.getPosY(GameData.playerLayer, GameData.playerIndex));
	}
}
