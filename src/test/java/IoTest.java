import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import app.bag.ItemBag;
import app.bag.TableLoader;
import app.bag.Tables;
import app.game.io.ByteStore;
import app.game.io.TextRenderer;
import app.task.TaskManager;

/** The record stores, text tables and text box that saves, bags and every text screen rest on. */
public class IoTest {

	@BeforeClass
	public static void phone() throws Exception {
		Harness.boot(); // the phone's record stores and fonts
		Tables.table = new TableLoader();
		Tables.table.load("/goods.bin");
		Tables.table.setSource("/goods.str");
	}

	@Test
	public void bagSavesAndLoadsBackAndAMissingStoreReadsAsNone() throws Exception {
		assertNull(ByteStore.read("bag0"));
		assertFalse(ByteStore.exists("bag0"));
		ItemBag bag = new ItemBag(130, 1);
		bag.addItems(7, 1);
		bag.addItems(7, 1);
		bag.addItems(40, 1);
		bag.save(0);
		assertTrue(ByteStore.exists("bag0"));
		ItemBag loaded = new ItemBag(130, 1);
		loaded.load(0);
		assertEquals(2, loaded.countOf(7));
		assertEquals(1, loaded.countOf(40));
		assertEquals(0, loaded.countOf(8));
	}

	@Test
	public void tasksSaveAndLoadBack() throws Exception {
		TaskManager.reset();
		TaskManager.init(80, 2, 2);
		TaskManager.addTask("/mission.dat", 18);
		TaskManager.activate(18);
		TaskManager.save(0);
		TaskManager.reset();
		TaskManager.init(80, 2, 2);
		TaskManager.load(0);
		assertEquals(1, TaskManager.getActiveCount());
		assertEquals(18, TaskManager.getSlotId(0));
		assertEquals("m18", TaskManager.getName(0));
	}

	@Test
	public void textTablesLoadAsCharacters() throws Exception {
		short[][] help = TextRenderer.loadText("/help.str");
		assertEquals(10, help.length);
		assertEquals("1", TextRenderer.decodeString(help[1]));
		assertEquals(TextRenderer.decodeString(TextRenderer.loadText("/goods.str")[Tables.valueAt(7, 1)]),
				TextRenderer.decodeString(Tables.entryAt(7, 1)));
	}

	@Test
	public void longTextPagesInItsBox() throws Exception {
		TextRenderer box = new TextRenderer();
		short[] text = TextRenderer.loadText("/help.str")[0];
		box.drawText(text, 200, 60, false, 0);
		int pages = box.getCount();
		assertTrue(pages > 2);
		assertEquals(1, box.getIndexA());
		box.prevPage();
		assertEquals("no page before the first", 1, box.getIndexA());
		for (int i = 0; i < pages + 2; i++) {
			box.nextPage();
		}
		assertEquals("no page after the last", pages, box.getIndexA());
		box.drawText(new short[] { 'x' }, 200, 60, false, 0);
		assertEquals("laid out once until reset", pages, box.getCount());
		box.reset();
		box.drawText(new short[] { 'a', '#', 'r', 'b' }, 200, 60, true, 0);
		assertEquals(1, box.getCount());
		assertFalse("revealed letter by letter", box.isFinished());
	}
}
