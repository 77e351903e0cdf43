/*
 * The rules the jobs rest on: aces, the dealer's seventeen, the bet limits and each payout,
 * played through the keys on the real MIDlet with the cards fixed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void startGame() throws Exception {
		Game.start();
	}

	@Test
	public void acesCountElevenOrOne() {
		Game.hand(400, 11, 10, 5, 7, 10);
		assertEquals(16, Game.num("handTotals", 0));
		assertEquals("16:6", ((String[]) Game.get("handLabels"))[0]);
		Game.press(Game.HIT);
		assertEquals(16, Game.num("handTotals", 0));
		assertEquals(3, Game.num("state"));
	}

	@Test
	public void dealerDrawsUpToSeventeenThenStands() throws Exception {
		Game.hand(400, 10, 2, 9, 3, 4, 5, 3, 10);
		Game.press(Game.STAND);
		Game.settled();
		assertEquals(17, Game.num("dealerTotal"));
		assertEquals(5, Game.num("dealerCardCount"));
		assertEquals(420, Game.savedCash());
	}

	@Test
	public void betStaysWithin200AndTheCash() {
		Game.table(400);
		Game.chip(3, 3);
		assertEquals(200, Game.num("bet"));
		Game.press(Game.UP);
		assertEquals(4, Game.num("betButtonIndex"));
		Game.press(Game.DOWN);
		assertEquals(0, Game.num("betButtonIndex"));
		Game.chip(5, 1);
		assertEquals(0, Game.num("bet"));
		Game.chip(4, 1);
		assertEquals(200, Game.num("bet"));
		Game.table(50);
		Game.chip(2, 1);
		assertEquals(50, Game.num("bet"));
	}

	@Test
	public void dealingAZeroBetDealsNothing() throws Exception {
		Game.table(400);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.num("state"));
		assertEquals(400, Game.num("bankroll"));
		assertEquals(0, Game.num("dealerCardCount"));
	}

	@Test
	public void outOfCashAfterASplitRoundStillSaysSo() throws Exception {
		Game.hand(60, 8, 10, 8, 9, 2, 2, 2, 2);
		Game.split();
		// the first hand's double spends the last cash, so the second hand may not double
		Game.press(Game.DOUBLE, Game.DOUBLE, Game.STAND);
		assertEquals(2, Game.num("handCardCounts", 1));
		Game.settled();
		assertEquals(0, Game.savedCash());
		Game.press(Game.FIRE, Game.RIGHT_SOFT);
		assertEquals(10, Game.num("state"));
		assertEquals(8, Game.num("roundResult"));
	}

	@Test
	public void eachResultPaysItsOwn() throws Exception {
		// {deck..., keys after the deal (0 = none), result shown, wager on the banner, cash saved}
		int[][] cases = {
			{10, 10, 8, 8, Game.STAND, 6, 0, 400},  // tie: the stake back
			{10, 10, 8, 9, Game.STAND, 5, 20, 380},  // you lose
			{10, 10, 6, 7, 10, Game.HIT, 0, 20, 380},  // you bust
			{10, 10, 8, 6, 10, Game.STAND, 3, 20, 420},  // dealer bust
			{11, 10, 10, 7, 0, 1, 60, 460},  // blackjack pays three to one
			{11, 10, 10, 11, 0, 6, 0, 400},  // blackjack against the dealer's blackjack: a tie
			{7, 10, 7, 7, 7, Game.HIT, 7, 80, 480},  // Club 21 pays four to one
			{10, 10, 9, 11, Game.STAND, 4, 20, 380},  // dealer blackjack
			{10, 11, 9, 10, Game.LEFT_SOFT, 4, 20, 380},  // insurance declined, dealer blackjack
		};
		for (int[] c : cases) {
			int n = c.length;
			Game.hand(400, java.util.Arrays.copyOf(c, n - 4));
			if (c[n - 4] == Game.LEFT_SOFT) {
				Game.press(Game.LEFT_SOFT, Game.STAND);
			} else if (c[n - 4] != 0) {
				Game.press(c[n - 4]);
			}
			Game.settled();
			String which = java.util.Arrays.toString(c);
			assertEquals(which, c[n - 3], Game.num("roundResult"));
			if (c[n - 3] != 6) {
				assertEquals(which, c[n - 2], Game.num("handWager", 0));
			}
			assertEquals(which, c[n - 1], Game.savedCash());
		}
	}

	@Test
	public void splitHandsSettleEachOnItsOwn() throws Exception {
		// the first hand busts, the second doubles to 21 against 17
		Game.hand(400, 8, 10, 8, 7, 5, 3, 10, 10);
		Game.split();
		Game.press(Game.HIT, Game.DOUBLE);
		Game.settled();
		assertEquals(3, Game.num("handCardCounts", 1));
		assertEquals(1, Game.num("firstHandResult"));
		assertEquals(2, Game.num("secondHandResult"));
		assertEquals(420, Game.savedCash());
		// both hands stand on 18 and the dealer busts
		Game.hand(400, 8, 10, 8, 6, 10, 10, 10);
		Game.split();
		Game.press(Game.STAND, Game.STAND);
		Game.settled();
		assertEquals(4, Game.num("firstHandResult"));
		assertEquals(3, Game.num("secondHandResult"));
		assertEquals(440, Game.savedCash());
		// both hands double to 21 against 17
		Game.hand(400, 8, 10, 8, 7, 3, 3, 10, 10);
		Game.split();
		Game.press(Game.DOUBLE, Game.DOUBLE);
		Game.settled();
		assertEquals(40, Game.num("handWager", 1));
		assertEquals(480, Game.savedCash());
	}
}
