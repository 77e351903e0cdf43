/*
 * One short test for each job in the game (../shared/JOBS.md), played through the keys on the
 * real MIDlet as MicroEmulator starts it. Exit, which ends the MIDlet, is in ExitTest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays each job of the game through key presses on one MIDlet, started once per JVM in startGame,
 * and checks the canvas's fields and the saved cash record afterwards. Each test begins with
 * Game.toMenu, table or hand, which bring the shared canvas back to the main menu, so the tests
 * need no fixed order. Cards come from Game.deal's scripted Random, and each test sets the cash it
 * relies on first.
 */
public class JobsTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
	}

	@Test
	public void splashThenMenuWhoseItemsWrapRound() {
		// splashMillis also covers the emulator's own start-up, so the upper bound leaves room
		// above the 2400 ms floor.
		assertTrue("splash stood " + Game.splashMillis + " ms", Game.splashMillis >= 2400 && Game.splashMillis < 6000);
		Game.toMenu();
		// seen[0] keeps its default 0, which is Play, where toMenu leaves the cursor; five Right
		// presses should give 1 to 4 and then wrap to 0.
		int[] seen = new int[6];
		for (int i = 1; i < 6; i++) {
			Game.press(Game.RIGHT);
			seen[i] = Game.num("menuIndex");
		}
		assertArrayEquals(new int[]{0, 1, 2, 3, 4, 0}, seen);
		// From index 0, Left wraps backwards to the last item, 4.
		Game.press(Game.LEFT);
		assertEquals(4, Game.num("menuIndex"));
	}

	@Test
	public void resetCashSetsAndSaves400() throws Exception {
		Game.toMenu();
		Game.set("bankroll", (short) 37);
		// Right moves to index 1; Fire there sets 400 whatever the cash was, here 37.
		Game.press(Game.RIGHT, Game.FIRE);
		assertEquals(400, Game.num("bankroll"));
		assertEquals(400, Game.savedCash());
	}

	@Test
	public void rulesScrollWithinBoundsAndGoBack() throws Exception {
		Game.toMenu();
		Game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
		assertEquals(1, Game.num("subScreen"));
		Game.press(Game.UP);
		assertEquals(0, Game.num("scrollY"));
		// Each Down moves scrollY by 10, so 56 presses would reach -560; the floor of -540 stops
		// it after 54, and one Up gives -530.
		for (int i = 0; i < 56; i++) {
			Game.press(Game.DOWN);
		}
		assertEquals(-540, Game.num("scrollY"));
		Game.press(Game.UP);
		assertEquals(-530, Game.num("scrollY"));
		Game.press(Game.LEFT_SOFT);
		assertEquals(0, Game.num("subScreen"));
		// a word that fits the width only without the space after it still gets drawn; the game's
		// own drawing, which shares drawString's fields, stands still meanwhile
		Game.set("screen", (short) 2);
		// The pause gives the game's drawing time to go idle before drawString runs on another
		// thread.
		Thread.sleep(100);
		Thread words = new Thread(() -> Midlet.instance.drawString("H H", 0, 0, 10, 1, 1, 0, 0, 0));
		words.setDaemon(true);
		words.start();
		// join returns after 2000 ms even if drawString has not finished, so isAlive afterwards is
		// the real check.
		words.join(2000);
		// screen goes back to 0 before the assert, so a failure still leaves a menu for the next
		// test's toMenu.
		Game.set("screen", (short) 0);
		assertFalse(words.isAlive());
	}

	@Test
	public void creditsShowAndGoBack() {
		Game.toMenu();
		Game.press(Game.LEFT, Game.LEFT, Game.FIRE);
		assertEquals(2, Game.num("subScreen"));
		Game.press(Game.LEFT_SOFT);
		assertEquals(0, Game.num("subScreen"));
	}

	@Test
	public void betAndDealTakesTheBetAndDealsTwoCardsEach() throws Exception {
		Game.table(400);
		Game.chip(1, 2);
		assertEquals(40, Game.num("bet"));
		// Two 20 chips make 40; the deal takes it at once, 400 - 40 = 360, and saves that.
		Game.deal(10, 10, 9, 7);
		assertEquals(360, Game.num("bankroll"));
		assertEquals(360, Game.savedCash());
		assertEquals(2, Game.num("handCardCounts", 0));
		assertEquals(2, Game.num("dealerCardCount"));
		assertEquals(3, Game.num("state"));
	}

	@Test
	public void hitThenStandWinsAgainstTheDealersSeventeen() throws Exception {
		// Player 10 + 6 = 16 against the dealer's 17; Fire draws the 4 for 20, and the win returns
		// 40, so 380 + 40 = 420.
		Game.hand(400, 10, 10, 6, 7, 4);
		Game.press(Game.FIRE);
		assertEquals(20, Game.num("handTotals", 0));
		Game.press(Game.STAND);
		Game.settled();
		assertEquals(2, Game.num("roundResult"));
		assertEquals(2, Game.num("dealerCardCount"));
		assertEquals(20, Game.num("handWager", 0));
		assertEquals(420, Game.savedCash());
	}

	@Test
	public void doubleTakesASecondStakeDrawsOneCardAndPaysDouble() throws Exception {
		// 5 + 6 = 11; double takes another 20 and draws the 10 for 21 against 17, so 360 + 80 =
		// 440.
		Game.hand(400, 5, 10, 6, 7, 10);
		Game.press(Game.DOUBLE);
		assertEquals(3, Game.num("handCardCounts", 0));
		Game.settled();
		assertEquals(2, Game.num("roundResult"));
		assertEquals(40, Game.num("handWager", 0));
		assertEquals(440, Game.savedCash());
	}

	@Test
	public void doubleIsRefusedShortOfCash() throws Exception {
		Game.table(300);
		// Max bets 200 from 300, leaving 100, less than the 200 a double needs.
		Game.chip(4, 1);
		Game.deal(5, 10, 6, 7, 10);
		assertEquals(100, Game.num("bankroll"));
		assertFalse(((boolean[]) Game.get("canDouble"))[0]);
		Game.press(Game.DOUBLE);
		assertEquals(2, Game.num("handCardCounts", 0));
		assertEquals(3, Game.num("state"));
		assertEquals(100, Game.savedCash());
	}

	@Test
	public void splitPlaysTwoHandsOneAfterTheOther() throws Exception {
		// Both 8s draw in turn: the first takes 10 for 18, the second takes 3 and then hits a 10
		// for 21, both against 17.
		Game.hand(400, 8, 10, 8, 7, 10, 3, 10);
		Game.split();
		assertEquals(360, Game.num("bankroll"));
		assertEquals(18, Game.num("handTotals", 0));
		Game.press(Game.STAND, Game.HIT);
		assertEquals(21, Game.num("handTotals", 1));
		Game.press(Game.STAND);
		Game.settled();
		assertEquals(3, Game.num("firstHandResult"));
		assertEquals(2, Game.num("secondHandResult"));
		assertEquals(440, Game.savedCash());
	}

	@Test
	public void insuranceTakenIsPaidWhenTheDealerHasBlackjack() throws Exception {
		Game.hand(400, 10, 11, 9, 10);
		assertEquals(5, Game.num("state"));
		// Insurance costs half of 20, so 400 - 20 - 10 = 370; against the dealer's blackjack it
		// comes back with 20 more, ending at 400.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(3, Game.num("state"));
		assertEquals(370, Game.savedCash());
		Game.press(Game.STAND);
		Game.settled();
		assertEquals(4, Game.num("roundResult"));
		assertEquals(400, Game.savedCash());
		// less than half the bet left: no insurance offered
		Game.table(29);
		Game.chip(1, 1);
		Game.deal(10, 11, 9, 10);
		assertEquals(3, Game.num("state"));
		// exactly half the bet left: insured down to no cash, and the bet stays
		Game.table(60);
		Game.chip(1, 2);
		Game.deal(10, 11, 9, 10);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.savedCash());
		assertEquals(40, Game.num("bet"));
	}

	@Test
	public void nextHandFromTheResultThenBackToTheMenu() throws Exception {
		Game.hand(400, 10, 10, 8, 9);
		Game.press(Game.STAND);
		Game.settled();
		Game.press(Game.FIRE);
		assertEquals(9, Game.num("state"));
		// No chip is pressed, so the previous bet of 20 is dealt again: 380 - 20 = 360.
		Game.deal(10, 10, 9, 7);
		assertEquals(3, Game.num("state"));
		assertEquals(360, Game.savedCash());
		Game.press(Game.LEFT_SOFT);
		assertEquals(0, Game.num("screen"));
	}

	@Test
	public void dealingWithNoCashShowsOutOfCash() {
		Game.table(0);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(10, Game.num("state"));
		assertEquals(8, Game.num("roundResult"));
		Game.press(Game.LEFT_SOFT);
		assertEquals(0, Game.num("screen"));
	}

	@Test
	public void cashIsReadBackAtTheNextStart() throws Exception {
		Game.hand(400, 10, 10, 9, 7);
		BlackjackCanvas last = Game.canvas();
		// Nothing here sets the new canvas's cash, so 380 can only come from the record saved at
		// the deal.
		Game.set("running", false);
		Midlet.instance.VSERV_BCI_orgApp_Start_001();
		Game.waitFor("the new canvas", () -> Game.canvas() != last);
		assertEquals(380, Game.num("bankroll"));
	}
}
