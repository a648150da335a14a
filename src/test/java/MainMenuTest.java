/*
 * Starts the MIDlet cold and checks that the splash state 2 gives way to the main list in state
 * 11, that its seven labels come in order, and that DOWN moves the selection once the list is
 * idle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MainMenuTest
{
	@Test
	public void splashGivesWayToMenuWhoseSelectionMoves() throws Exception
	{
		HoodiesMenu menu = MidletHarness.start();
		MidletHarness.waitState(menu, 2);
		MidletHarness.waitState(menu, 11);
		ScrollableList list = MidletHarness.menuList(menu);
		assertEquals("[new game, continue game, instructions, volume: 5, highscores, about, exit game]",
				MidletHarness.field(list, "labels").toString());
		MidletHarness.waitIdle(list);
		int before = list.getSelectedId();
		MidletHarness.press(menu, MidletHarness.DOWN);
		MidletHarness.waitIdle(list);
		assertNotEquals(before, list.getSelectedId());
	}
}
