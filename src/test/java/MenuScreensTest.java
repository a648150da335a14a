/*
 * Opens the main menu's other screens and checks their keys and taps. The instructions pages turn
 * with LEFT and RIGHT and scroll while DOWN is held, the about screen names the version and leaves
 * on a key, and the main quit dialog returns on STAR or a bottom-left tap and ends the MIDlet on
 * POUND or a bottom-right tap. The end of the MIDlet is seen through MicroEmulator's MIDletBridge,
 * which stops reporting it as the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuScreensTest
{
	@Test
	public void instructionsPageTurnScrollAndReturn() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		MidletHarness.choose(menu, 2);
		MidletHarness.waitState(menu, 4);
		MidletHarness.frames(menu, 2);
		assertEquals(0, ((Integer) MidletHarness.field(menu, "pageIndex")).intValue());
		// The first page's <hoodies> line is a row of bubble sprites, not a text label.
		boolean bubbles = false;
		// Walks the page's children through their parent link, as GameBase's loops do; a group
		// whose first child is also a group is the bubble row.
		for (Sprite s = menu.currentScreen.getFirstChild(); s != null; s = s.parent)
		{
			bubbles |= s instanceof ComponentGroup && ((ComponentGroup) s).getFirstChild() instanceof ComponentGroup;
		}
		assertTrue(bubbles);
		// The first child must have a current frame once the page has drawn.
		assertNotNull(menu.currentScreen.getFirstChild().getStage().getCurrentFrame());
		MidletHarness.press(menu, MidletHarness.RIGHT);
		MidletHarness.press(menu, MidletHarness.RIGHT);
		assertEquals(2, ((Integer) MidletHarness.field(menu, "pageIndex")).intValue());
		// The third page is taller than the screen: holding DOWN scrolls it up.
		int top = menu.currentScreen.getTop();
		menu.keyPressed(MidletHarness.DOWN);
		MidletHarness.frames(menu, 5);
		menu.keyReleased(MidletHarness.DOWN);
		MidletHarness.frames(menu, 2);
		assertTrue(menu.currentScreen.getTop() < top);
		// LEFT goes back one page, from 2 to 1, and FIRE then returns to the main list.
		MidletHarness.press(menu, MidletHarness.LEFT);
		assertEquals(1, ((Integer) MidletHarness.field(menu, "pageIndex")).intValue());
		MidletHarness.press(menu, MidletHarness.FIRE);
		MidletHarness.waitState(menu, 11);
	}

	@Test
	public void aboutShowsTheVersionAndAnyKeyReturns() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		MidletHarness.choose(menu, 7);
		MidletHarness.waitState(menu, 8);
		String text = ((Vector) MidletHarness.field(menu, "aboutLines")).elementAt(0).toString();
		// The first line must name 1.0.0 and hold no '*'.
		assertTrue(text, text.indexOf("1.0.0") >= 0 && text.indexOf('*') < 0);
		// Key 57 is any key; the about screen needs no particular one to close.
		MidletHarness.press(menu, 57);
		MidletHarness.waitState(menu, 11);
	}

	@Test
	public void quitDialogNoReturnsYesEndsTheMidlet() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		MIDlet midlet = AppCanvas.getMidlet();
		askToQuit(menu);
		MidletHarness.press(menu, MidletHarness.STAR);
		MidletHarness.waitState(menu, 11);
		// the list that chose exit is gone; only the new one is live
		int lists = 0;
		for (Sprite s = menu.getRootGroup().getFirstChild(); s != null; s = s.parent)
		{
			// Counts top-level lists with flag 0x40 set.
			lists += s instanceof ScrollableList && s.hasFlag(0x40) ? 1 : 0;
		}
		assertEquals(1, lists);
		askToQuit(menu);
		// A tap 10 pixels in from the left at the bottom answers no.
		MidletHarness.tap(menu, 10, AppCanvas.screenHeight - 5);
		MidletHarness.waitState(menu, 11);
		askToQuit(menu);
		// keyPressed alone, with no release, is enough to end the MIDlet.
		menu.keyPressed(MidletHarness.POUND);
		assertDestroyed(midlet);
	}

	@Test
	public void quitDialogTapOnYesEndsTheMidlet() throws Exception
	{
		HoodiesMenu menu = MidletHarness.startToMenu();
		MIDlet midlet = AppCanvas.getMidlet();
		askToQuit(menu);
		menu.pointerPressed(AppCanvas.screenWidth - 10, AppCanvas.screenHeight - 5);
		assertDestroyed(midlet);
	}

	/** Picks exit game in the main menu and waits for its quit dialog. */
	static void askToQuit(HoodiesMenu menu) throws Exception
	{
		// Picks the main menu's exit item, whose dialog is state 12; LevelFlowTest's askToQuit
		// reaches the level's own dialog instead.
		MidletHarness.choose(menu, 5);
		MidletHarness.waitState(menu, 12);
	}

	static void assertDestroyed(final MIDlet midlet) throws Exception
	{
		// Polls until MIDletBridge no longer reports the MIDlet that was started.
		MidletHarness.waitFor(new MidletHarness.Probe() {
			public Object get() { return Boolean.valueOf(MIDletBridge.getCurrentMIDlet() != midlet); }
		});
	}
}
