/*
 * Test helper: starts the real MIDlet once per JVM through MicroEmulator's headless host, presses
 * keys on its BlackjackCanvas as the host does, and reads the canvas's fields and the "bjgame"
 * record. The cards are fixed by a scripted Random put into the canvas's random field.
 */
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int HIT = 49, STAND = 50, DOUBLE = 51, SPLIT = 52;
	/** How long the splash stood before the menu, measured once at start. */
	static long splashMillis;

	static void start() throws Exception {
		long started = System.currentTimeMillis();
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "Midlet"});
		waitFor("the canvas", () -> Midlet.instance != null
				&& Display.getDisplay(Midlet.instance).getCurrent() instanceof BlackjackCanvas);
		waitFor("the menu", () -> num("screen") == 0);
		splashMillis = System.currentTimeMillis() - started;
	}

	static BlackjackCanvas canvas() {
		return (BlackjackCanvas) Display.getDisplay(Midlet.instance).getCurrent();
	}

	static void press(int... keys) {
		for (int key : keys) {
			canvas().keyPressed(key);
		}
	}

	static Object get(String name) {
		try {
			Field f = BlackjackCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(canvas());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static int num(String name, int index) {
		return ((Number) java.lang.reflect.Array.get(get(name), index)).intValue();
	}

	static void set(String name, Object value) {
		try {
			Field f = BlackjackCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(canvas(), value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int savedCash() throws Exception {
		RecordStore store = RecordStore.openRecordStore("bjgame", false);
		try {
			return Integer.parseInt(new String(store.getRecord(1)));
		} finally {
			store.closeRecordStore();
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Leaves whatever the last test left open and stands on Play in the main menu. */
	static void toMenu() {
		waitFor("the menu", () -> {
			if (num("screen") == 0 && num("subScreen") == 0) {
				return true;
			}
			if (num("screen") == 1 && num("state") == 8 && (num("roundStep") == 2 || num("roundStep") == 3)) {
				press(STAND);
			} else if (num("screen") >= 0) {
				press(LEFT_SOFT);
			}
			return false;
		});
		while (num("menuIndex") != 0) {
			press(RIGHT);
		}
	}

	/** From the menu with this much cash, Fire on Play, then a cleared bet. */
	static void table(int cash) {
		toMenu();
		set("bankroll", (short) cash);
		press(FIRE);
		waitFor("the table", () -> num("screen") == 1);
		chip(5, 1);
	}

	/** Moves to bet button index (chips 0 to 3, Max 4, Clr 5) and presses Fire there so often. */
	static void chip(int index, int times) {
		while (num("betButtonIndex") != index) {
			press(RIGHT);
		}
		for (int i = 0; i < times; i++) {
			press(FIRE);
		}
	}

	/** A bet of 20 at a table with this much cash, dealt from a deck fixed to begin with these values. */
	static void hand(int cash, int... values) {
		table(cash);
		chip(1, 1);
		deal(values);
	}

	/** Splits the first hand and waits until the first of the two may act. */
	static void split() {
		press(SPLIT);
		waitFor("the split hands", () -> num("roundStep") == 2);
	}

	/**
	 * Fixes the cards to these values (2 to 11): the player's first, the dealer's up card, the
	 * player's second, the dealer's hole card, then the draws. The hole card is dealt before the
	 * player's second, so the deck holds those two the other way round. Deals and waits for the cards.
	 */
	static void deal(int... values) {
		int[] deck = values.clone();
		if (deck.length > 3) {
			deck[2] = values[3];
			deck[3] = values[2];
		}
		stack(deck);
		press(RIGHT_SOFT);
		waitFor("the deal", () -> num("state") == 3 || num("state") == 4 || num("state") == 5);
	}

	/** Puts a Random into the canvas whose draws make shuffleDeck lay these values on top. */
	static void stack(int... values) {
		List<Integer> deck = new ArrayList<Integer>();
		for (int card = 0; card <= 52; card++) {
			deck.add(card);
		}
		List<Integer> wanted = new ArrayList<Integer>();
		for (int value : values) {
			int card = 1;
			while (wanted.contains(card) || value(card) != value) {
				card++;
			}
			wanted.add(card);
		}
		final int[] draws = new int[52];
		for (int i = 1; i <= 52; i++) {
			int at = i <= wanted.size() ? deck.indexOf(wanted.get(i - 1)) : i;
			deck.set(at, deck.set(i, deck.get(at)));
			// shuffleDeck swaps position i with 1 + (draw + 1) % 52
			draws[i - 1] = at - 2;
		}
		set("random", new Random() {
			int next;

			public int nextInt() {
				return draws[next++ % 52];
			}
		});
	}

	private static int value(int card) {
		int rank = (card - 1) % 13 + 1;
		return rank == 1 ? 11 : Math.min(rank, 10);
	}

	/** Waits until the dealer has played and the hand (or both split hands) is settled. */
	static void settled() {
		waitFor("the result", () -> num("nextAction") == -1 && (num("state") == 4 || num("roundStep") == 4));
	}
}
