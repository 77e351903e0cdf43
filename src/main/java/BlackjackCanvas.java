/*
 * Runs a single-player blackjack game on a 128x160 full-screen canvas. A thread started by the
 * constructor loops every 20 ms, draws the current screen (splash, loading, menu, rules, credits
 * or table) and flushes it only when repaintNeeded is set. Meanwhile keyPressed, called on the
 * key-event thread, changes the same fields without any locking. In game, state (and, during a
 * split, roundStep) picks which draw helpers run each frame, and several of those helpers also
 * advance animations or the round itself. Cards go from shuffleDeck's deck through dealCard into
 * the dealer and hand arrays, dealerTurn decides outcomes and settleHand pays them into a bankroll
 * that is written to a record store after every stake or payout.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends GameCanvas so all drawing goes to one back buffer taken in the constructor and shown by
 * flushGraphics in run; being Runnable lets the same object serve as the loop thread's body.
 */
public final class BlackjackCanvas extends GameCanvas implements Runnable
{
    //[HAND_DATA]
    private short handX[]                       = new short[]{72,1};

    //[GAME_STATES]
    // 0 = Place bet
    // 1 = Table slides in
    // 2 = Deal animation
    // 3 = Player action
    // 4 = Round result
    // 5 = Insurance offer
    // 7 = Dealer plays
    // 8 = Split hands
    // 9 = Result with next bet
    // 10 = Out of cash
    // 11 = Starting next hand
    private short state                         = 0;

    //[MIDLET_SCREENS]
    // -666 = Loading
    // -1 = Splash screen
    // 0 = Main menu
    // 1 = In game
    private short screen                        = -1;

    //[MAIN_MENU_SCREEN_MODE]
    // 0 = Menu
    // 1 = Rules
    // 2 = Credits
    private short subScreen                     = 0;
    // 0 = Play
    // 1 = Reset cash
    // 2 = Rules
    // 3 = Credits
    // 4 = Exit
    private short menuIndex                     = 0;

    //[BETTING]
    private short bankroll                      = 400;
    /**
     * Stake for the current round, taken from bankroll as soon as the deal starts. During a split
     * it holds the combined stake (twice originalBet, plus originalBet for each double), and
     * prepareBet brings it back to originalBet afterwards.
     */
    private short bet                           = 0;
    /**
     * Amounts printed in the result banners for hand 0 and hand 1. settleHand fills them and
     * drawPayouts reads them, so they are display values and are never added to bankroll.
     */
    private short handWager[]                   = new short[]{0,0};

    //[SHARED_RESOURCES]
    private Thread gameThread;
    /**
     * Graphics of the GameCanvas back buffer, fetched once in the constructor; every draw helper
     * paints into it and run shows it with flushGraphics.
     */
    final Graphics screenGraphics;
    private boolean running                     = true;
    /**
     * Set to 1 by anything that changed the picture. run flushes the buffer only when it is 1 and
     * then clears it, so a frame drawn while it stays 0 is never shown.
     */
    private byte repaintNeeded                  = 1;
    /**
     * 1 once insurance has been bought this round. On a dealer blackjack settleHand then credits
     * insuranceAmount times three, and startSplit refunds insuranceAmount when it is 1.
     */
    private byte insured                        = 0;
    /**
     * 0 until the first deal after entering the game, then 1. It makes later deals skip the table
     * slide-in (state 1) and makes the result keys continue to state 9 instead of 0.
     */
    private byte betStage                       = 0;

    //[LOOP_VARIABLES]
    private short waitCounter                   = 0;
    /**
     * Column and row counters for drawBackground's 2-by-3 tile grid.
     */
    private short tileX                         = 0;
    private short tileY                         = 0;
    /**
     * Offset stepped by drawStripes, 0 to 310 in steps of 10.
     */
    private short lineY                         = 0;
    /**
     * Tile counter for the top and bottom bar strips in drawTableBar.
     */
    private short spriteX                       = 0;
    /**
     * Chip counter for the four chips in drawBetArea.
     */
    private short chipIndex                     = 0;
    private short cardIndex                     = 0;
    private short barIndex                      = 0;
    private short cardLoopIndex                 = 0;
    private short dealerCardIndex               = 0;
    private short cardSearchIndex               = 0;

    //[SPRITES]
    private Sprite cardSprite                   = Midlet.instance.getSprite("/i.png", 4, 3);
    /**
     * Pip frames drawn twice on every face-up card by drawCard, at (x+1, y+1) and (x+1, y+14),
     * with frame numbers from cardData columns 1 and 2.
     */
    private Sprite pipSprite                    = Midlet.instance.getSprite("/j.png", 2, 15);
    /**
     * Used for the four bet chips (frames 0 to 3, or 4 to 7 when selected) and for the two menu
     * arrows (frames 8 to 11).
     */
    private Sprite chipSprite                   = Midlet.instance.getSprite("/n.png", 4, 3);
    /**
     * Frame 0 is the table art centred by drawDealerSprite, frame 1 is the bet panel in
     * drawBetArea, and frame 2 is drawn in the bars, on the credits screen and for the
     * three-sevens result.
     */
    private Sprite dealerSprite                 = Midlet.instance.getSprite("/l.png", 1, 3);
    /**
     * Menu arrow press animation: 1 shows the pressed frame for 5 frames, 0 draws the normal frame
     * once more and requests a repaint, and -1 means idle.
     */
    private byte leftArrowAnim                  = 0;
    private byte rightArrowAnim                 = 0;

    //[TIMERS]
    private short animFrame                     = 0;
    /**
     * Vertical offset of the rules text, from 0 down to -540 in steps of 10; drawCredits
     * overwrites it with a fixed 16 every frame.
     */
    private short scrollY                       = 0;

    /**
     * Bet-area motion read by drawBetArea: 0 slides it in 20 px per frame, 1 slides it out, and -1
     * holds it still.
     */
    private byte slideDirection                 = 0;
    /**
     * Selected bet control: 0 to 3 are the chips worth 2, 20, 60 and 100, 4 is Max and 5 is Clr.
     */
    private byte betButtonIndex                 = 0;
    /**
     * Horizontal offset of the whole bet area. At 180 the first chip sits at x 3; at -180
     * everything is off the left edge.
     */
    private short chipSlideX                    = 0;
    /**
     * Vertical offset added to the table art. resetRound puts it at 200 (below the screen) and the
     * state 1 animation brings it to 0.
     */
    private short slideY                        = 0;
    /**
     * Highlighted action: 0 hit, 1 stand, 2 double, 3 split.
     */
    private byte actionIndex                    = 0;
    /**
     * Vertical offset of the action bar; the state 1 animation moves it up 18 px per frame, and
     * every other state pins it at 18.
     */
    private short buttonY                       = 0; // 180 = offscreen
    /**
     * Current y of the four cards animated by animateDeal, in the order player first card, dealer
     * up card, player second card, dealer hole card.
     */
    private short dealAnimY[]                   = new short[4];
    /**
     * animateDeal phase: -1 resets positions, 0 deals, 1 to 4 drop one card each, and it stays at
     * 4 once the deal is done.
     */
    private byte dealStep                       = 0;
    /**
     * Start time for the 2.5 s splash delay; it is also reset when the rules or credits open.
     */
    private long lastTimeMillis                 = 0;
    private byte hitCount                       = 0;
    /**
     * Outcome code of an unsplit round: 0 bust, 1 blackjack, 2 win, 3 dealer bust, 4 dealer
     * blackjack, 5 lose, 6 tie, 7 three sevens, 8 out of cash, and -1 while undecided.
     */
    private byte roundResult                    = 0;
    /**
     * Split-round result of hand 0, stored as settleHand's code plus one with bust as 1, so 2 to 4
     * and 8 count as won, 5 and 6 as lost and 7 as a tie.
     */
    private byte firstHandResult                = 0;
    /**
     * Split-round result of hand 1, stored with settleHand's own codes (0 is a bust).
     */
    private byte secondHandResult               = 0;
    /**
     * Set by settleHand for a dealt blackjack. It keeps settleHand from switching to state 4, so
     * animateDeal can finish dropping the cards and switch afterwards.
     */
    private byte blackjackDealt                 = 0;

    //[ROUND_PHASES]
    private byte splitRound                     = 0;
    /**
     * Split settlement phase read by settleHand: 0 settles hand 0, -1 makes the next call only
     * advance to 1, 1 settles hand 1, and -2 marks both hands busted.
     */
    private byte stage                          = 0;
    /**
     * 0 lets the result screen go on to the next bet. settleHand sets it to 1 when out of cash, so
     * the same keys return to the menu instead; resetting cash sets it back to 0.
     */
    private byte gameOverOption                 = 0;
    /**
     * Headlines for a blackjack, shown in turn as messageIndex advances.
     */
    private String winMessages[]                = new String[]{"Congratualtions !", "Well Done !", "Good Game!", "Excellent !", "Great !"};
    /**
     * Advances on each blackjack; drawResultText sets it back to 0 when it points past the array.
     */
    private byte messageIndex                   = 0;
    /**
     * Current height of the banner grown by drawWipe. resetRound zeroes it so each result grows in
     * from nothing.
     */
    private short wipeHeight                    = 0;
    /**
     * Nested bar colours for drawWipe, outermost first; the last colour fills the middle.
     */
    private int[] fadeColors                    = new int[]{0xededed, 0x404040, 0x828282, 0x676766, 0};
    /**
     * Half the bet, taken from bankroll when insurance is accepted.
     */
    private short insuranceAmount               = 0;
    /**
     * 1 for a hand whose stake was doubled, which doubles both what settleHand credits and the
     * amount it shows.
     */
    private byte betDoubled[]                   = new byte[]{0,0};
    /**
     * Per-hand stake during a split, copied from bet by startSplit before bet is doubled.
     */
    private short originalBet                   = 0;
    /**
     * Split progress read by playSplitRound and by the keys: 0 slide apart, 1 re-deal, 2 play hand
     * 0, 3 play hand 1, 4 show the result, 5 take the next bet.
     */
    private short roundStep                     = 0;
    /**
     * Distance the second card has slid left during roundStep 0.
     */
    private short dealSlide                     = 0;
    /**
     * 1 while playSplitRound re-deals one card to each hand, so dealCard skips its blackjack,
     * split, double and bust checks for those cards.
     */
    private byte dealingFlag                    = 0;
    private short tempCard                      = 0;
    /**
     * Command for dealerTurn: -1 idle, 0 or 1 wait one frame, 2 compare against hand 0, 3 compare
     * against hand 1.
     */
    private short nextAction                    = 0;
    /**
     * Set by dealCard when the first two cards have equal value and twice the bet fits in
     * bankroll; cleared when a third card arrives.
     */
    private boolean canSplit                    = false;
    /**
     * One flag per hand. In a normal round it is set when bankroll exceeds twice the bet; in a
     * split, when bankroll covers another originalBet.
     */
    private boolean canDouble[]                 = new boolean[]{false, false};
    /**
     * Text shown over each hand: the total, or "high:low" while an ace still counts as 11.
     */
    private String handLabels[]                 = new String[]{"","" };
    /**
     * Index 0 labels the dealer's up card (with its low value when it is an ace); index 1 is the
     * full total. Only the split view uses these.
     */
    private String dealerLabels[]               = new String[]{"","" };
    /**
     * Best total per hand, with aces already dropped to 1 wherever that was needed to stay at or
     * below 21.
     */
    private short handTotals[]                  = new short[]{0,0};
    /**
     * Hand that dealCard adds to and that hit or double acts on; 0 outside splits.
     */
    private byte activeHand                     = 0;
    /**
     * Split bust flags: secondHandBusted once hand 1 passes 21, secondBustSettled once that case
     * has handed back to the dealer, and firstHandBusted for hand 0.
     */
    private byte secondHandBusted               = 0;
    private byte secondBustSettled              = 0;
    private byte firstHandBusted                = 0;
    /**
     * Value of the dealer's first card; 11 (an ace) triggers the insurance offer.
     */
    private short dealerUpValue                 = 0;
    /**
     * Dealer total including the hole card from the moment it is dealt; only the display hides it
     * until revealFlag is 1.
     */
    private short dealerTotal                   = 0;
    /**
     * 0 shows the dealer's second card face down and only the up-card value; 1 shows every dealer
     * card (drawn by dealerTurn) and the total.
     */
    private byte revealFlag                     = 0;
    /**
     * bounceOffset moves between -2 and 2 in one-pixel steps, at most once per 80 ms measured from
     * lastBounceTime, and bounceDirection says which way it is heading.
     */
    private byte bounceDirection                = 0;
    private short bounceOffset                  = 0;
    private long lastBounceTime                 = 0;
    /**
     * One row per card index, with row 0 the face-down card of value 0. Column 0 is the card
     * sprite frame, columns 1 and 2 the pip frames, and column 3 the point value: 11 for the ace
     * and 10 for the ten and the three cards after it. Rows 1-13, 14-26, 27-39 and 40-52 each hold
     * one card of every value.
     */
    private short cardData[][]                  = new short[][]{
                                           {0,0,0,0},
                                           {11,25,27,11},
                                           {0,1,27,2},{0,3,27,3},{0,5,27,4},{0,7,27,5},
                                           {0,9,27,6},{0,11,27,7},{0,13,27,8},{0,15,27,9},
                                           {0,17,27,10},{7,19,27,10},{8,21,27,10},{9,23,27,10},
                                           {1,24,26,11},
                                           {1,0,26,2},{1,2,26,3},{1,4,26,4},{1,6,26,5},
                                           {1,8,26,6},{1,10,26,7},{1,12,26,8},{1,14,26,9},
                                           {1,16,26,10},{4,18,26,10},{5,20,26,10},{6,22,26,10},
                                           {2,25,29,11},
                                           {2,1,29,2},{2,3,29,3},{2,5,29,4},{2,7,29,5},
                                           {2,9,29,6},{2,11,29,7},{2,13,29,8},{2,15,29,9},
                                           {2,17,29,10},{7,19,29,10},{8,21,29,10},{9,23,29,10},
                                           {3,24,28,11},
                                           {3,0,28,2},{3,2,28,3},{3,4,28,4},{3,6,28,5},
                                           {3,8,28,6},{3,10,28,7},{3,12,28,8},{3,14,28,9},
                                           {3,16,28,10},{4,18,28,10},{5,20,28,10},{6,22,28,10},
                                   };
    private byte dealerCardCount                = 0;
    private byte handCardCounts[]               = new byte[]{0,0};
    /**
     * Dealer card indices into cardData. Unused slots stay 0, which has value 0, so the ace scan
     * in dealCard can walk all 11 slots.
     */
    private short dealerCards[]                 = new short[11];
    /**
     * Card indices for hand 0 and hand 1, with the same zero-filled empty slots as dealerCards.
     */
    private short handCards[][]                 = new short[2][11];
    /**
     * Index of the last card dealt; dealCard increments it before reading, so the first card dealt
     * after a shuffle is deck[1].
     */
    private short deckPos                       = 0;
    /**
     * Marks which dealer aces already count as 1, so no ace is reduced twice.
     */
    private byte[] dealerAceReduced             = new byte[11];
    /**
     * Same per-slot ace marks for each player hand.
     */
    private byte[][] aceReduced                 = new byte[2][11];
    /**
     * Shuffled card indices in slots 1 to 52; slot 0 stays 0.
     */
    private short deck[]                        = new short[53];
    private Random random                       = new Random();
    private short tempSwap;
    private short shuffleIndex;
    private int randomIndex;

    /**
     * Sets up the full-screen canvas, restores the saved bankroll and loads the image that the
     * splash screen centres, then starts the loop thread. The thread is started last because run
     * draws with screenGraphics and that image straight away.
     */
    public BlackjackCanvas()
    {
        // Passing false keeps key events flowing to keyPressed and keyRepeated rather than
        // suppressing them.
        super(false);
        setFullScreenMode(true);
        screenGraphics = getGraphics();
        try {
            // Opening with false throws when the store does not exist yet, so a first run keeps
            // the default bankroll of 400.
            final RecordStore rs = RecordStore.openRecordStore("bjgame", false);
            // Reads record 1 as the decimal text that saveBankroll writes.
            bankroll = Short.parseShort(Midlet.instance.getStringFromByte(rs.getRecord(1)));
            rs.closeRecordStore();
        } catch (RecordStoreException e) {}
        try
        {
            Midlet.instance.backgroundImage = Image.createImage("/g.png");
        } catch (Exception err) {
            err.printStackTrace();
        }
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Shows the loading screen, loads the two menu images, resets the menu selection and switches
     * to the menu. Each waitFrames call raises repaintNeeded for a few loop frames, so
     * "Loading..." appears before the loads and the menu after them.
     */
    private void resetToMenu()
    {
        screen = -666;
        waitFrames();
        try
        {
            Midlet.instance.overlayImage = Image.createImage("/h.png");
        } catch (IOException ex) {}
        try
        {
            Midlet.instance.backgroundImage = Image.createImage("/b.png");
        } catch (IOException ex) {}
        // Menu starts on its first entry; leftArrowAnim 0 makes the next frame draw the normal
        // left arrow once and request a repaint.
        subScreen = 0;
        menuIndex = 0;
        leftArrowAnim = 0;
        screen = 0;
        // Asks for garbage collection after the image swap; both calls are only hints to the
        // runtime.
        System.gc();
        Runtime.getRuntime().gc();
        waitFrames();
    }

    /**
     * Replaces the whole store instead of updating a record: deleting it first means the recreated
     * store's only record gets id 1, the id the constructor reads. A missing store on delete is
     * ignored, and a failure while writing leaves nothing saved.
     */
    private void saveBankroll()
    {
        try
        {
            RecordStore.deleteRecordStore("bjgame");
        } catch (RecordStoreException e) {}
        try
        {
            final RecordStore recordStore = RecordStore.openRecordStore("bjgame", true);
            // Stored as decimal text; for example bankroll 380 is saved as the bytes of "380".
            final byte[] data = (bankroll + "").getBytes();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}
    }

    /**
     * Requests a repaint five times over about 50 ms of sleeps. run flushes only when
     * repaintNeeded is 1, so this lets it show frames while the caller is busy, on the key thread
     * or on the loop thread itself.
     */
    private void waitFrames()
    {
        waitCounter = 0;
        while(waitCounter < 5) {
            repaintNeeded = 1;
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            waitCounter++;
        }
    }

    /**
     * Tiles the background image 2 across and 3 down from the top-left corner; for a 64-by-54
     * image the tiles start at x 0 and 64 and at y 0, 54 and 108.
     */
    private void drawBackground()
    {
        tileX = 0;
        while(tileX < 2) {
            tileY = 0;
            while(tileY < 3) {
                screenGraphics.drawImage(Midlet.instance.backgroundImage, tileX * Midlet.instance.backgroundImage.getWidth(), tileY * Midlet.instance.backgroundImage.getHeight(), 0);
                tileY++;
            }
            tileX++;
        }
    }

    /**
     * Draws two families of 32 parallel diagonals, 10 px apart, crossing over the whole screen.
     * lineY runs to 320 so that lines starting above the top edge still reach the bottom; the clip
     * is reset to the full screen first.
     */
    private void drawStripes()
    {
        screenGraphics.setColor(0x555555);
        screenGraphics.setClip(0, 0, 128, 160);
        lineY = 0;
        while(lineY < 320)
        {
            screenGraphics.drawLine(0, lineY-160, 128, lineY);
            screenGraphics.drawLine(0, lineY, 128, lineY-160);
            lineY+=10;
        }
    }

    /**
     * Rules screen: background, both bars, two scroll arrows, the title frame from menuSprite, and
     * the rules text clipped between the bars and shifted by scrollY. The back button is painted
     * last so it stays on top of the text.
     */
    private void drawRules()
    {
        drawBackground();
        drawTableBar((byte)0);
        screenGraphics.setColor(0xffee33);
        //scroll arrow up
        screenGraphics.fillTriangle(121, 25, 125, 17, 128, 25);

        //scroll arrow down
        screenGraphics.fillTriangle(121, 136, 125, 143, 128, 136);
        Midlet.instance.menuSprite.setPosition(64 - Midlet.instance.menuSprite.getWidth()/2, 2);
        Midlet.instance.menuSprite.setFrame(menuIndex);
        Midlet.instance.menuSprite.paint(screenGraphics);

        //Draw the text in a clipped area
        screenGraphics.setClip(0, Midlet.instance.barSprite.getHeight(), 128, 160-(Midlet.instance.barSprite.getHeight() << 1));
        Midlet.instance.drawString("The aim of Blackjack is to get card values as close to 21 as possible, if you get more you BUST.\n\nThe value of your hand is displayed as you play, an Ace is 1 or 11 and both values will be displayed. Once you are close to 21, you should stand and if your value is higher than that of the dealer you win the hand! The dealer will stand on 17 or higher.\n\nYour options during a hand are available on the in game bar. The game will only display the options you are allowed at that time in the hand. Place a bet, play a hand and win!You can also use shortcut keys that are 1-4 that represents Hit, Stand, Double and Split respectively.\n\nClub 21:\nGet a hand with any 3 sevens and win the Club 21 Bonus.\nThis Bonus is worth more than a Black Jack payout.\nHint: Go for a third, try not to split 2 sevens.\n\nGOOD LUCK.", 2, Midlet.instance.barSprite.getHeight()+scrollY+4, 121, 1, 2, 0, 0, 1);
        Midlet.instance.buttonSprite.setPosition(3, 160-Midlet.instance.buttonSprite.getHeight()-3);
        Midlet.instance.buttonSprite.setFrame(5);
        Midlet.instance.buttonSprite.paint(screenGraphics);
    }

    /**
     * Credits screen: the same frame as the rules, with frame 2 of dealerSprite and fixed lines of
     * text spaced down from the bar. scrollY is forced to 16 here, so these lines never scroll.
     */
    private void drawCredits()
    {
        drawBackground();
        drawTableBar((byte)0);
        Midlet.instance.menuSprite.setPosition(64 - Midlet.instance.menuSprite.getWidth()/2, 3);
        Midlet.instance.menuSprite.setFrame(menuIndex);
        Midlet.instance.menuSprite.paint(screenGraphics);
        scrollY = 16;

        dealerSprite.setPosition(26, scrollY+2);
        dealerSprite.setFrame(2);
        dealerSprite.paint(screenGraphics);
        screenGraphics.setClip(0, Midlet.instance.barSprite.getHeight(), 128, 160-(Midlet.instance.barSprite.getHeight() << 1));
        Midlet.instance.drawString("v1.0", 70, Midlet.instance.barSprite.getHeight()+scrollY-9, 120, 1, 2, 0, 0, 0);
        Midlet.instance.drawString("Developed by", 5, Midlet.instance.barSprite.getHeight()+scrollY+3, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Sample Studios", 5, Midlet.instance.barSprite.getHeight()+scrollY+15, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Project Leader", 5, Midlet.instance.barSprite.getHeight()+scrollY+30, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Alex Morgan", 5, Midlet.instance.barSprite.getHeight()+scrollY+44, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Lead Programmer", 5, Midlet.instance.barSprite.getHeight()+scrollY+61, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Sam Taylor", 5, Midlet.instance.barSprite.getHeight()+scrollY+74, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Graphics", 5, Midlet.instance.barSprite.getHeight()+scrollY+90, 120, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Jordan Lee", 5, Midlet.instance.barSprite.getHeight()+scrollY+103, 120, 1, 2, 0, 0, 1);
        Midlet.instance.buttonSprite.setPosition(3, 160-Midlet.instance.buttonSprite.getHeight()-3);
        Midlet.instance.buttonSprite.setFrame(5);
        Midlet.instance.buttonSprite.paint(screenGraphics);
    }

    /**
     * Clears every per-round field before a deal. Fresh card and ace-mark arrays mean empty slots
     * read 0 (the face-down row with value 0). The table is put below the screen (slideY 200,
     * buttonY 180) for state 1's slide-in, dealStep -1 restarts animateDeal, and results of -1
     * make drawPayouts draw no banner.
     */
    private void resetRound()
    {
        dealerCards = new short[11];
        handCards = new short[2][11];
        insured = 0;
        insuranceAmount = 0;
        dealerCardCount = 0;
        handCardCounts[0] = 0;
        handCardCounts[1] = 0;
        handTotals[0] = 0;
        handTotals[1] = 0;
        hitCount = 0;
        wipeHeight = 0;
        dealerUpValue = 0;
        dealerTotal = 0;
        revealFlag = 0;
        nextAction = 0;
        dealStep = -1;
        buttonY = 180;
        slideY = 200;
        dealAnimY = new short[11];
        roundStep = 0;
        actionIndex = 0;
        betDoubled[0] = 0;
        betDoubled[1] = 0;
        canSplit = false;
        canDouble[0] = false;
        canDouble[1] = false;
        blackjackDealt = 0;
        splitRound = 0;
        activeHand = 0;
        secondHandBusted = 0;
        secondBustSettled = 0;
        firstHandBusted = 0;
        roundResult = -1;
        firstHandResult = -1;
        secondHandResult = -1;
        stage = 0;
        dealerAceReduced = new byte[11];
        aceReduced = new byte[2][11];
    }

    /**
     * Readies the bet area for the next bet. The old bet is carried over but clamped to bankroll
     * (bet 60 with bankroll 45 becomes 45); after a split, bet goes back to the per-hand stake;
     * and chipSlideX 0 with slideDirection 0 restarts the slide-in.
     */
    private void prepareBet() {
        if (bet > bankroll) {
            bet = bankroll;
        }
        switch(splitRound) {
            case 1:
                bet = originalBet;
                break;
        }
        chipSlideX = 0;
        slideDirection = 0;
    }

    /**
     * Tiles the top bar (frame 0) and bottom bar (frame 1) across 128 px, then draws one button
     * layout: 0 back only, 1 in-hand with bet and bankroll panels, 2 betting with bankroll and a
     * second bottom button, 3 the insurance choice, 4 results, where gameOverOption 1 drops the
     * right-hand button. Any other value draws just the bars.
     */
    private void drawTableBar(byte layout) {
        spriteX = 0;
        // Tile count is 128 divided by the tile width, rounded down; a 32 px tile gives 4 tiles.
        while(spriteX < 128/Midlet.instance.barSprite.getWidth()) {
            Midlet.instance.barSprite.setPosition(spriteX * Midlet.instance.barSprite.getWidth(), 0);
            Midlet.instance.barSprite.setFrame(0);
            Midlet.instance.barSprite.paint(screenGraphics);
            spriteX++;
        }
        spriteX = 0;
        while(spriteX < 128/Midlet.instance.barSprite.getWidth()) {
            Midlet.instance.barSprite.setPosition(spriteX * Midlet.instance.barSprite.getWidth(), 160 - Midlet.instance.barSprite.getHeight());
            Midlet.instance.barSprite.setFrame(1);
            Midlet.instance.barSprite.paint(screenGraphics);
            spriteX++;
        }

        switch (layout) {
            case 0:
                Midlet.instance.buttonSprite.setPosition(3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(5);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                break;
            case 1:
                dealerSprite.setPosition(1, 1);
                dealerSprite.setFrame(2);
                dealerSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(128 - Midlet.instance.buttonSprite.getWidth()-50, 4);
                Midlet.instance.buttonSprite.setFrame(0);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(77, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(3);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(5);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                // Black panels behind the bet (bottom right) and bankroll (top right) numbers; the
                // text is drawn after them so it lands on the fill.
                drawPanel((short)78, (short)-2, (short)50, (short)14);
                drawPanel((short)91, (short)145, (short)38, (short)14);
                Midlet.instance.drawString(bet+"", 98, 150, 31, 1, 2, 0, 0, 1);
                Midlet.instance.drawString(bankroll+"", 76, 3, 60, 1, 2, 0, 0, 1);
                break;
            case 2:
                dealerSprite.setPosition(1, 1);
                dealerSprite.setFrame(2);
                dealerSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(128 - Midlet.instance.buttonSprite.getWidth()-50, 4);
                Midlet.instance.buttonSprite.setFrame(0);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(5);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(128 - Midlet.instance.buttonSprite.getWidth()-3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(6);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                drawPanel((short)78, (short)-2, (short)50, (short)14);
                Midlet.instance.drawString(bankroll+"", 76, 3, 60, 1, 2, 0, 0, 1);
                break;
            case 3:
                Midlet.instance.buttonSprite.setPosition(128 - Midlet.instance.buttonSprite.getWidth()-50, 4);
                Midlet.instance.buttonSprite.setFrame(0);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(2);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(128 - Midlet.instance.buttonSprite.getWidth()-3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                Midlet.instance.buttonSprite.setFrame(1);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                drawPanel((short)78, (short)-2, (short)50, (short)14);
                Midlet.instance.drawString(bankroll+"", 76, 3, 60, 1, 2, 0, 0, 1);
                break;
            case 4:
                dealerSprite.setPosition(1, 1);
                dealerSprite.setFrame(2);
                dealerSprite.paint(screenGraphics);
                Midlet.instance.buttonSprite.setPosition(15, 7);
                Midlet.instance.buttonSprite.setFrame(0);
                Midlet.instance.buttonSprite.paint(screenGraphics);
                switch(gameOverOption) {
                    case 0:
                        Midlet.instance.buttonSprite.setPosition(3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                        Midlet.instance.buttonSprite.setFrame(5);
                        Midlet.instance.buttonSprite.paint(screenGraphics);
                        Midlet.instance.buttonSprite.setPosition(111, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                        Midlet.instance.buttonSprite.setFrame(3);
                        Midlet.instance.buttonSprite.paint(screenGraphics);
                        break;
                    case 1:
                        Midlet.instance.buttonSprite.setPosition(3, 160 - Midlet.instance.buttonSprite.getHeight()-3);
                        Midlet.instance.buttonSprite.setFrame(5);
                        Midlet.instance.buttonSprite.paint(screenGraphics);
                        break;
                }
                drawPanel((short)78, (short)-2, (short)50, (short)14);
                Midlet.instance.drawString(bankroll+"", 76, 3, 60, 1, 2, 0, 0, 1);
                break;
        }
    }

    /**
     * Draws the bet panel, bet, Max, Clr and four chips, all shifted by chipSlideX, then moves
     * them 20 px per call. Sliding in from 0, it stops at 180 (the first value over 160), which
     * puts the chips at x 3, 34, 65 and 96. Sliding out, it stops at -180 and reselects the first
     * chip. It always requests a repaint, so the loop keeps flushing while betting.
     */
    private void drawBetArea() {
        switch(betStage) {
            case 0:
                // "PLACE BET" appears only before the first deal of a session; for later bets
                // drawBetPrompt shows the wording.
                Midlet.instance.drawString("PLACE BET", 184 - chipSlideX, 40, 128, 4, 2, 0, 0, 1);
                break;
        }
        dealerSprite.setPosition(-180 + chipSlideX, 106);
        dealerSprite.setFrame(1);
        dealerSprite.paint(screenGraphics);
        Midlet.instance.drawString(bet+"", -93 + chipSlideX, 131, 40, 1, 2, 0, 0, 1);
        Midlet.instance.drawString("Max", -166 + chipSlideX, 131, 128, 1, (betButtonIndex == 4) ? 2 : 1, 0, 0, 0);
        Midlet.instance.drawString("Clr", -122 + chipSlideX, 131, 128, 1, (betButtonIndex == 5) ? 2 : 1, 0, 0, 0);
        chipIndex = 0;
        while(chipIndex < 4) {
            // The selected chip is lifted 3 px and drawn with its frame number plus 4.
            chipSprite.setPosition(-177 + chipSlideX + 31 * chipIndex, 99 - ((betButtonIndex == chipIndex) ? 3 : 0));
            chipSprite.setFrame((betButtonIndex == chipIndex) ? chipIndex + 4 : chipIndex);
            chipSprite.paint(screenGraphics);
            chipIndex++;
        }
        switch(slideDirection) {
            case 0:
                chipSlideX += 20;
                if (chipSlideX > 160) {
                    slideDirection = -1;
                }
                break;
            case 1:
                chipSlideX -= 20;
                if (chipSlideX < -160) {
                    slideDirection = -1;
                    betButtonIndex = 0;
                }
                break;
        }
        repaintNeeded = 1;
    }

    /**
     * Keys on the betting screens (state 0, state 9 and split roundStep 5): -7 deals, -6 returns
     * to the menu, -5 applies the selected control, -4 and -3 move through the six controls with
     * wrap-around, and -2 and -1 jump between the chip row and Max.
     */
    private void handleBetKey(int keyCode) {
        switch(keyCode) {
            case -7:
                // With nothing left to stake, the deal key goes to the out-of-cash screen;
                // settleHand(8) sets gameOverOption to 1 so the result keys lead to the menu.
                if (bankroll <= 0) {
                    splitRound = 0;
                    settleHand((byte)8);
                    state = 10;
                    return;
                }
                // Deals only for a positive bet no larger than bankroll. The stake leaves bankroll
                // and is saved before any card is dealt, so quitting mid-hand keeps it spent.
                if (bet > 0 && bet <= bankroll) {
                    switch(betStage) {
                        // First deal of the session: the table slides in through state 1.
                        case 0:
                            shuffleDeck();
                            resetRound();
                            bankroll -= bet;
                            saveBankroll();
                            state = 1;
                            betStage = 1;
                            break;
                        // Later deals skip the slide: the table and bar are placed at once and the
                        // deal animation starts.
                        case 1:
                            state = 11;
                            shuffleDeck();
                            resetRound();
                            bankroll -= bet;
                            saveBankroll();
                            slideY = 0;
                            buttonY = 0;
                            state = 2;
                            break;
                    }
                    // The bet area starts sliding out as the deal begins.
                    dealStep = -1;
                    slideDirection = 1;
                }
                break;
            case -6:
                resetToMenu();
                break;
            case -5:
                // Same out-of-cash check as the deal key, but without returning, so the bet change
                // below still runs; with bankroll 0 it ends by clamping the bet to 0.
                if (bankroll <= 0) {
                    splitRound = 0;
                    settleHand((byte)8);
                    state = 10;
                }
                // Chips add their value, Max sets 200 and Clr sets 0, then the bet is capped at
                // 200 and at bankroll; bet 190 plus a 20 chip gives 210, cut to 200, and to 150 if
                // bankroll is 150.
                if (bet <= 200) {
                    switch(betButtonIndex) {
                        case 0:
                            bet += 2;
                            break;
                        case 1:
                            bet += 20;
                            break;
                        case 2:
                            bet += 60;
                            break;
                        case 3:
                            bet += 100;
                            break;
                        case 4:
                            bet = 200;
                            break;
                        case 5:
                            bet = 0;
                            break;
                    }
                    if (bet > 200) {
                        bet = 200;
                    }
                    bet = bet > bankroll ? bankroll : bet;
                }
                break;
            case -4:
                // Steps forward through controls 0 to 5, wrapping from 5 back to 0.
                betButtonIndex = (byte) (betButtonIndex + ((betButtonIndex >= 5) ? -5 : 1));
                break;
            case -3:
                // Steps backward, wrapping from 0 to 5.
                betButtonIndex = (byte) (betButtonIndex - ((betButtonIndex <= 0) ? -5 : 1));
                break;
            case -2:
            case -1:
                // Toggles between the chip row and Max: any chip goes to 4, while Max or Clr go
                // back to chip 0.
                betButtonIndex = (betButtonIndex > 3) ? (byte)0 : (byte)4;
                break;
        }
    }

    /**
     * Draws the table art centred across the screen with its middle at y 70 when slideY is 0;
     * slideY is added to y, so during state 1 the art rises in from below.
     */
    private void drawDealerSprite() {
        dealerSprite.setPosition(64 - dealerSprite.getWidth()/2, 80 - dealerSprite.getHeight()/2 + slideY-10);
        dealerSprite.setFrame(0);
        dealerSprite.paint(screenGraphics);
    }

    /**
     * Draws a framed box of gold bevel lines with a black fill inset by 4; drawPanel(78, -2, 50,
     * 14) fills x 82 to 124 and y 2 to 11.
     */
    private void drawPanel(short x, short y, short w, short h) {
        screenGraphics.setColor(0xe7dc37);
        screenGraphics.drawLine(x+3, y+2, x+w-3, y+2);
        screenGraphics.setColor(0xb69110);
        screenGraphics.drawLine(x+2, y+3, x+w-2, y+3);
        screenGraphics.setColor(0xe7dc37);
        screenGraphics.drawLine(x+2, y+4, x+2, y+h-1);
        screenGraphics.setColor(0xd8c52b);
        screenGraphics.drawLine(x+3, y+4, x+3, y+h-1);

        screenGraphics.setColor(0xe7dc37);
        screenGraphics.drawLine(x-2+w, y+4, x-2+w, y+h-1);
        screenGraphics.setColor(0xd8c52b);
        screenGraphics.drawLine(x-3+w, y+4, x-3+w, y+h-1);
        screenGraphics.setColor(0xb69110);
        screenGraphics.drawLine(x+2, y+h, x+w-2, y+h);
        screenGraphics.setColor(0xfefefd);
        screenGraphics.drawLine(x+4, y+h, x+w-4, y+h);
        screenGraphics.setColor(0xb69110);
        screenGraphics.drawLine(x+3, y+h+1, x+w-3, y+h+1);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(x+4, y+4, w-7, h-4);
    }

    /**
     * Draws the action bar with all four letters in style 3, the same style drawActionBar gives an
     * action that is not allowed.
     */
    private void drawActionLetters() {
        screenGraphics.drawImage(Midlet.instance.overlayImage, 64 - Midlet.instance.overlayImage.getWidth()/2, 94+buttonY-22, 0);
        Midlet.instance.drawString("H", 2, 83+buttonY, 128, 1, 3, 0, 0, 1);
        Midlet.instance.drawString("S", 2, 97+buttonY, 128, 1, 3, 0, 0, 1);
        Midlet.instance.drawString("D", 2, 111+buttonY, 128, 1, 3, 0, 0, 1);
        Midlet.instance.drawString("S", 2, 125+buttonY, 128, 1, 3, 0, 0, 1);
    }

    /**
     * Draws the action bar and, in states 3 and 8, a labelled panel for the highlighted action.
     * After drawing, it runs the slide-in in state 1 and pins buttonY at 18 in every other state.
     * In state 4 and in split steps 4 and 5, all letters are drawn as not allowed.
     */
    private void drawActionBar() {
        switch(state) {
            case 4:
                drawActionLetters();
                break;
            default:
                switch(roundStep) {
                    case 4:
                    case 5:
                        drawActionLetters();
                        break;
                    default:
                        screenGraphics.drawImage(Midlet.instance.overlayImage, 64 - Midlet.instance.overlayImage.getWidth()/2, 94+buttonY-22, 0);
                        Midlet.instance.drawString("H", 2, 83+buttonY, 128, 1, (actionIndex == 0) ? 2 : 1, 0, 0, 1);
                        Midlet.instance.drawString("S", 2, 97+buttonY, 128, 1, (actionIndex == 1) ? 2 : 1, 0, 0, 1);
                        // Double and Split use style 3 when not allowed; otherwise they use 2 when
                        // highlighted and 1 when not.
                        Midlet.instance.drawString("D", 2, 111+buttonY, 128, 1, canDouble[activeHand] ? ((actionIndex == 2) ? 2 : 1) : 3, 0, 0, 1);
                        Midlet.instance.drawString("S", 2, 125+buttonY, 128, 1, canSplit ? ((actionIndex == 3) ? 2 : 1) : 3, 0, 0, 1);
                        switch(state) {
                            case 3:
                            case 8:
                                switch(actionIndex) {
                                    case 0:
                                        drawPanel((short)49, (short) (17+60+buttonY), (short) 29, (short)15);
                                        Midlet.instance.drawString("Hit", 2, 83+buttonY, 128, 1, 2, 0, 0, 1);
                                        break;
                                    case 1:
                                        drawPanel((short)41, (short) (31+60+buttonY), (short) 45, (short)15);
                                        Midlet.instance.drawString("Stand", 2, 97+buttonY, 128, 1, 2, 0, 0, 1);
                                        break;
                                    case 2:
                                        drawPanel((short)39, (short) (46+60+buttonY), (short) 49, (short)14);
                                        Midlet.instance.drawString("Double", 2, 111+buttonY, 128, 1, 2, 0, 0, 1);
                                        break;
                                    case 3:
                                        drawPanel((short)44, (short) (60+60+buttonY), (short) 39, (short)14);
                                        Midlet.instance.drawString("Split", 2, 125+buttonY, 128, 1, 2, 0, 0, 1);
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
        // State 1 trace: buttonY falls 180, 162 ... 0 over 10 frames. From then on it bounces back
        // to 18 each frame while slideY drops by 20 (180, 160 ... 0), and when slideY reaches 0
        // the deal (state 2) begins.
        switch(state) {
            case 1:
                buttonY -= 18;
                if (buttonY <= 0) {
                    buttonY += 18;
                    slideY -= 20;
                    if (slideY <= 0) {
                        state = 2;
                    }
                }
                repaintNeeded = 1;
                break;
            default:
                buttonY = 18;
                break;
        }
    }

    /**
     * Runs the opening deal one step per frame. It first parks the four cards above the screen,
     * then deals them, then drops each in turn: 21 px per frame to y 109 for player cards and 8 px
     * per frame to y 16 for dealer cards. Cards that have already landed are redrawn at rest every
     * frame.
     */
    private void animateDeal() {
        switch(dealStep) {
            case -1:
                dealAnimY[0] = (short) -cardSprite.getHeight();
                dealAnimY[1] = (short) -cardSprite.getHeight();
                dealAnimY[2] = (short) -cardSprite.getHeight();
                dealAnimY[3] = (short) -cardSprite.getHeight();
                dealStep = 0;
                break;
            case 0:
                // The order is player, dealer, dealer, player, so when the player's second card
                // makes 21, dealCard can already compare it with the full dealer total. All
                // bookkeeping happens here at once; only the drawing is animated.
                dealCard((byte)1);
                dealCard((byte)0);
                dealCard((byte)0);
                dealCard((byte)1);
                dealStep = 1;
                break;
            case 1:
                dealAnimY[0] += 21;
                if(dealAnimY[0] >= 109) {
                    dealStep = 2;
                }
                drawCard(handCards[0][0], handX[0], dealAnimY[0]);
                break;
            case 2:
                drawCard(handCards[0][0], handX[0], 109);
                dealAnimY[1] += 8;
                if(dealAnimY[1] >= 16) {
                        dealStep = 3;
                }
                drawCard(dealerCards[0], 51, dealAnimY[1]);
                break;
            case 3:
                drawCard(handCards[0][0], handX[0], 109);
                drawCard(dealerCards[0], 51, 16);
                dealAnimY[2] += 21;
                if(dealAnimY[2] >= 109) {
                        dealStep = 4;
                }
                drawCard(handCards[0][1], handX[0]+9, dealAnimY[2]);
                break;
            case 4:
                drawCard(handCards[0][0], handX[0], 109);
                drawCard(handCards[0][1], handX[0]+9, 109);
                drawCard(dealerCards[0], 51, 16);
                dealAnimY[3] += 8;
                if(dealAnimY[3] >= 16) {
                        // When the hole card lands: a dealt blackjack was already settled, so go
                        // to the result; otherwise, with an ace showing and half the bet
                        // affordable, offer insurance (state 5), else start play (state 3). Both
                        // paths reset the label bounce timer.
                        switch(blackjackDealt) {
                        case 0:
                                if (dealerUpValue == 11 && bankroll >= bet/2) {
                                        state = 5;
                                        lastTimeMillis = System.currentTimeMillis();
                                        lastBounceTime = System.currentTimeMillis();
                                } else {
                                        state = 3;
                                        lastTimeMillis = System.currentTimeMillis();
                                        lastBounceTime = System.currentTimeMillis();
                                }
                                break;
                        case 1:
                                state = 4;
                                break;
                        }
                }
                // The hole card is drawn from index 0, the face-down row.
                drawCard(0, 60, dealAnimY[3]);
                break;
        }
        repaintNeeded = 1;
    }

    /**
     * Draws the dealer area and hand 0 outside splits. While revealFlag is 0 the dealer shows the
     * up card, a face-down card and the up-card value; at 1 only the total is drawn here and
     * dealerTurn draws the cards. Hand 0's label bounces while play is live and stays still in
     * states 4, 5 and 9, and its cards overlap 9 px apart from x 72.
     */
    private void drawHands()
    {
        switch(revealFlag) {
            case 0:
                drawCard(dealerCards[0], 51, 16);
                drawCard(0, 60, 16);
                drawHandLabel((short)33, (short) 78, (byte)0, " "+dealerUpValue);
                break;
            case 1:
                drawHandLabel((short)33, (short) 78, (byte)0, " "+dealerTotal);
                break;
        }
        switch(state) {
            case 4:
            case 5:
            case 9:
                drawHandLabel((short) (handX[0]-5), (short) 115, (byte)0, handLabels[0]);
                break;
            default:
                drawHandLabel((short) (handX[0]-5), (short) 115, (byte)1, handLabels[0]);
                break;
        }
        for(cardIndex = 0; cardIndex < handCardCounts[0]; cardIndex++) {
            drawCard(handCards[0][cardIndex], handX[0] + (9 * cardIndex), 109);
        }
    }

    /**
     * Applies an outcome to bankroll and the result fields. Because the stake left bankroll at the
     * deal, a win credits the stake plus winnings: with bet 20 and bankroll 380 after the deal, a
     * win (2 or 3) gives 420, a blackjack (1) adds 80 for 460, three sevens (7) add 100, and a tie
     * (6) returns 20. A doubled hand doubles both credit and shown amount. In a split round the
     * two hands are settled across separate calls, steered by activeHand, stage and the bust
     * flags.
     */
    private void settleHand(byte result) {
        switch(splitRound) {
            // Unsplit round: roundResult keeps the code for drawResultText and drawPayouts.
            case 0:
                roundResult = result;
                switch(result) {
                    case 0:
                        switch(betDoubled[0]) {
                            case 0:
                                handWager[0] = bet;
                                break;
                            case 1:
                                // A doubled hand that busts ends the round at once.
                                handWager[0] = (short) (bet << 1);
                                state = 4;
                                break;
                        }
                        break;
                    case 1:
                        blackjackDealt = 1;
                        if(messageIndex > winMessages.length) {
                            messageIndex = 0;
                        }
                        // The banner shows the gain, three times the bet, while bankroll receives
                        // four times the bet (stake included).
                        handWager[0] = (short) (bet * 3);
                        messageIndex++;
                        bankroll += bet << 2;
                        saveBankroll();
                        break;
                    case 2:
                        switch(betDoubled[0]) {
                            case 0:
                                bankroll += bet << 1;
                                handWager[0] = bet;
                                break;
                            case 1:
                                bankroll += bet << 2;
                                handWager[0] = (short) (bet << 1);
                                break;
                        }
                        saveBankroll();
                        revealFlag = 1;
                        break;
                    case 3:
                        switch(betDoubled[0]) {
                            case 0:
                                bankroll += bet << 1;
                                handWager[0] = bet;
                                break;
                            case 1:
                                bankroll += bet << 2;
                                handWager[0] = (short) (bet << 1);
                                break;
                        }
                        saveBankroll();
                        break;
                    case 4:
                        switch(insured) {
                            case 0:
                                switch(betDoubled[0]) {
                                    case 0:
                                        handWager[0] = bet;
                                        break;
                                    case 1:
                                        handWager[0] = (short) (bet << 1);
                                        break;
                                }
                                break;
                            case 1:
                                // Insurance returns the insured half-bet three times, e.g. 10
                                // insured gives back 30; the main stake stays lost.
                                bankroll += insuranceAmount * 3;
                                saveBankroll();
                                break;
                        }
                        revealFlag = 1;
                        break;
                    case 5:
                        switch(betDoubled[0]) {
                            case 0:
                                handWager[0] = bet;
                                break;
                            case 1:
                                handWager[0] = (short) (bet << 1);
                                break;
                        }
                        revealFlag = 1;
                        break;
                    case 6:
                        switch(betDoubled[0]) {
                            case 0:
                                bankroll += bet;
                                break;
                            case 1:
                                bankroll += bet << 1;
                                break;
                        }
                        revealFlag = 1;
                        saveBankroll();
                        break;
                    case 7:
                        // The banner shows four times the bet as the gain; five times is credited,
                        // stake included.
                        bankroll += bet * 5;
                        handWager[0] = (short) (bet << 2);
                        saveBankroll();
                        break;
                    case 8:
                        // Out of cash: the result keys now lead to the menu.
                        gameOverOption = 1;
                        break;
                }
                // Stops dealerTurn from making any further decision this round.
                nextAction = -1;
                // A dealt blackjack leaves state alone so the deal animation can finish first;
                // animateDeal then switches to 4.
                switch(blackjackDealt) {
                    case 0:
                        state = 4;
                        break;
                }
                break;
            case 1:
                // The second hand, drawn on the left, busted
                if(activeHand == 1 && result == 0 && secondHandBusted == 0) {
                    secondHandBusted = 1;
                    secondHandResult = 0;
                    revealFlag = 0;
                    // If hand 0 is still standing, the dealer must play against it (stage 0,
                    // nextAction 2); if it busted too, there is nothing left to compare and the
                    // dealer stays idle.
                    switch(firstHandBusted) {
                        case 0:
                            stage = 0;
                            nextAction = 2;
                            break;
                        case 1:
                            stage = -2;
                            nextAction = -1;
                            break;
                    }
                    // Bust of hand 1 ends player input and goes straight to the split result step.
                    roundStep = 4;
                    switch(betDoubled[1]) {
                        case 0:
                            handWager[1] = originalBet;
                            break;
                        case 1:
                            handWager[1] = (short) (originalBet << 1);
                            break;
                    }
                } else if(activeHand == 0 && result == 0 && firstHandBusted == 0) {
                    // A bust of hand 0 moves play on to hand 1 (roundStep 3) and points the dealer
                    // at hand 1 only (nextAction 3).
                    firstHandBusted = 1;
                    roundStep = 3;
                    // Codes for hand 0 are one above settleHand's own codes, so this bust is
                    // stored as 1.
                    firstHandResult = 1;
                    stage = -1;
                    nextAction = 3;
                    switch(betDoubled[0]) {
                        case 0:
                            handWager[0] = originalBet;
                            break;
                        case 1:
                            handWager[0] = (short) (originalBet << 1);
                            break;
                    }
                }
                switch(stage) {
                    // A call arriving with stage -1 settles nothing and only sets 1. The result it
                    // was given is dropped; dealerTurn still has nextAction 3, so it repeats the
                    // comparison next frame and that call settles hand 1.
                    case -1:
                        stage = 1;
                        break;
                    case 0:
                        // Only the results that break out of the switch itself reach the lines after it
                        settle:
                        {
                            // Hand 0 outcomes credit as in an unsplit round but from originalBet;
                            // with originalBet 20 and no double, a win adds 40, a tie 20, and a
                            // loss nothing.
                            switch(result) {
                                case 1:
                                    firstHandResult = 2;
                                    handWager[0] = originalBet;
                                    bankroll += originalBet;
                                    saveBankroll();
                                    break settle;
                                case 2:
                                    firstHandResult = 3;
                                    revealFlag = 1;
                                    switch(betDoubled[0]) {
                                        case 0:
                                            handWager[0] = originalBet;
                                            bankroll += originalBet << 1;
                                            break;
                                        case 1:
                                            handWager[0] = (short) (originalBet << 1);
                                            bankroll += originalBet << 2;
                                            break;
                                    }
                                    stage = 1;
                                    saveBankroll();
                                    break settle;
                                case 3:
                                    firstHandResult = 4;
                                    switch(betDoubled[0]) {
                                        case 0:
                                            handWager[0] = originalBet;
                                            bankroll += originalBet << 1;
                                            break;
                                        case 1:
                                            handWager[0] = (short) (originalBet << 1);
                                            bankroll += originalBet << 2;
                                            break;
                                    }
                                    break;
                                case 4:
                                    firstHandResult = 5;
                                    handWager[0] = originalBet;
                                    revealFlag = 1;
                                    stage = 1;
                                    break settle;
                                case 5:
                                    firstHandResult = 6;
                                    switch(betDoubled[0]) {
                                        case 0:
                                            handWager[0] = originalBet;
                                            break;
                                        case 1:
                                            handWager[0] = (short) (originalBet << 1);
                                            break;
                                    }
                                    stage = -1;
                                    revealFlag = 1;
                                    break settle;
                                case 6:
                                    firstHandResult = 7;
                                    switch(betDoubled[0]) {
                                        case 0:
                                            bankroll += originalBet;
                                            break;
                                        case 1:
                                            bankroll += originalBet << 1;
                                            break;
                                    }
                                    stage = -1;
                                    revealFlag = 1;
                                    saveBankroll();
                                    break settle;
                                case 7:
                                    revealFlag = 1;
                                    firstHandResult = 8;
                                    switch(betDoubled[0]) {
                                        case 0:
                                            handWager[0] = originalBet;
                                            bankroll += originalBet;
                                            break;
                                        case 1:
                                            handWager[0] = (short) (originalBet << 1);
                                            bankroll += originalBet << 1;
                                            break;
                                    }
                                    break;
                                default:
                                    break settle;
                            }
                            // Results 3 and 7 reach this point: settlement moves on to hand 1 and
                            // the bankroll is saved.
                            stage = 1;
                            saveBankroll();
                        }
                        // Afterwards the dealer either turns to hand 1 or, if hand 1 busted, makes
                        // one pass at hand 0. The bust call itself arrives here with result 0,
                        // which settles nothing, and arms nextAction 2 with the cards shown; the
                        // call that then settles hand 0 reaches case 1 and stops the dealer.
                        switch(secondHandBusted) {
                            case 0:
                                nextAction = 3;
                                break;
                            case 1:
                                switch(secondBustSettled) {
                                    case 0:
                                        stage = 0;
                                        revealFlag = 1;
                                        nextAction = 2;
                                        secondBustSettled = 1;
                                        break;
                                    case 1:
                                        nextAction = -1;
                                        break;
                                }
                                break;
                        }
                        break;
                    // Hand 1 outcomes use settleHand's codes directly, credit from originalBet,
                    // and always end the dealer's work.
                    case 1:
                        handWager[1] = originalBet;
                        switch(result) {
                            case 1:
                                secondHandResult = 1;
                                handWager[1] = originalBet;
                                bankroll += originalBet;
                                saveBankroll();
                                break;
                            case 2:
                                secondHandResult = 2;
                                switch(betDoubled[1]) {
                                    case 0:
                                        handWager[1] = originalBet;
                                        bankroll += originalBet << 1;
                                        break;
                                    case 1:
                                        handWager[1] = (short) (originalBet << 1);
                                        bankroll += originalBet << 2;
                                        break;
                                }
                                saveBankroll();
                                revealFlag = 1;
                                break;
                            case 3:
                                secondHandResult = 3;
                                switch(betDoubled[1]) {
                                    case 0:
                                        handWager[1] = originalBet;
                                        bankroll += originalBet << 1;
                                        break;
                                    case 1:
                                        handWager[1] = (short) (originalBet << 1);
                                        bankroll += originalBet << 2;
                                        break;
                                }
                                saveBankroll();
                                break;
                            case 4:
                                secondHandResult = 4;
                                handWager[1] = originalBet;
                                revealFlag = 1;
                                break;
                            case 5:
                                secondHandResult = 5;
                                switch(betDoubled[1]) {
                                    case 0:
                                        handWager[1] = originalBet;
                                        break;
                                    case 1:
                                        handWager[1] = (short) (originalBet << 1);
                                        break;
                                }
                                revealFlag = 1;
                                break;
                            case 6:
                                secondHandResult = 6;
                                switch(betDoubled[1]) {
                                    case 0:
                                        bankroll += originalBet;
                                        break;
                                    case 1:
                                        bankroll += originalBet << 1;
                                        break;
                                }
                                revealFlag = 1;
                                saveBankroll();
                                break;
                            case 7:
                                secondHandResult = 7;
                                handWager[1] = originalBet;
                                break;
                        }
                        nextAction = -1;
                        break;
                }
                break;
        }
    }

    /**
     * Draws a coloured result strip inside the lower area (clip y 95 to 159). Types 0 to 2 and 6
     * are drawn at x 71 under hand 0 and types 3 to 5 at x 0 under hand 1; green means won, red
     * lost, and grey tie or insured.
     */
    private void drawResultBanner(byte type, short wagerAmount) {
        screenGraphics.setClip(0, 95, 128, 65);
        switch(type) {
            case 0:
                screenGraphics.setColor(0x007400);
                screenGraphics.fillRect(71, 122, 120, 16);
                screenGraphics.setColor(0x00ff00);
                screenGraphics.fillRect(71, 123, 120, 14);
                Midlet.instance.drawString("Won: "+wagerAmount, 73, 126, 128, 1, 1, 0, 0, 0);
                break;
            case 1:
                screenGraphics.setColor(0x740000);
                screenGraphics.fillRect(71, 122, 120, 16);
                screenGraphics.setColor(0xff0000);
                screenGraphics.fillRect(71, 123, 120, 14);
                Midlet.instance.drawString("Lost: "+wagerAmount, 73, 126, 128, 1, 1, 0, 0, 0);
                break;
            case 2:
                screenGraphics.setColor(0x64696b);
                screenGraphics.fillRect(71, 122, 120, 16);
                screenGraphics.setColor(0xb2bbc0);
                screenGraphics.fillRect(71, 123, 120, 14);
                Midlet.instance.drawString("Tie", 73, 126, 128, 1, 1, 0, 0, 0);
                break;
            case 3:
                screenGraphics.setColor(0x007400);
                screenGraphics.fillRect(0, 122, 57, 16);
                screenGraphics.setColor(0x00ff00);
                screenGraphics.fillRect(0, 123, 57, 14);
                Midlet.instance.drawString("Won: "+wagerAmount, 2, 126, 128, 1, 1, 0, 0, 0);
                break;
            case 4:
                screenGraphics.setColor(0x740000);
                screenGraphics.fillRect(0, 122, 57, 16);
                screenGraphics.setColor(0xff0000);
                screenGraphics.fillRect(0, 123, 57, 14);
                Midlet.instance.drawString("Lost: "+wagerAmount, 2, 126, 128, 1, 1, 0, 0, 0);
                break;
            case 5:
                screenGraphics.setColor(0x64696b);
                screenGraphics.fillRect(0, 122, 57, 16);
                screenGraphics.setColor(0xb2bbc0);
                screenGraphics.fillRect(0, 123, 57, 14);
                Midlet.instance.drawString("Tie", 2, 126, 128, 1, 1, 0, 0, 0);
                break;
            case 6:
                screenGraphics.setColor(0x64696b);
                screenGraphics.fillRect(71, 122, 120, 16);
                screenGraphics.setColor(0xb2bbc0);
                screenGraphics.fillRect(71, 123, 120, 14);
                Midlet.instance.drawString("Insured", 73, 126, 128, 1, 1, 0, 0, 0);
                break;
        }
    }

    /**
     * Banner asking for the next bet, grown to its resting size by drawWipe.
     */
    private void drawBetPrompt() {
        drawWipe((short) 40);
        Midlet.instance.drawString("Bet then press", 2, 57, 128, 1, 1, 0, 0, 1);
        Midlet.instance.drawString("Deal for next hand", 2, 72, 128, 1, 1, 0, 0, 1);
    }

    /**
     * Headline banner for the round. Unsplit rounds show a message for roundResult, drawing frame
     * 2 of dealerSprite instead of text for three sevens; split rounds show only the next-bet line
     * in result steps 4 and 5.
     */
    private void drawResultText() {
        switch(splitRound)
        {
            case 0:
                switch(roundResult) {
                    case 0:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("You Bust", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                    case 1:
                        drawWipe((short) 60);
                        // A blackjack uses a taller banner (threshold 60) to fit three lines.
                        try
                        {
                            Midlet.instance.drawString(winMessages[messageIndex], 2, 50, 128, 1, 1, 0, 0, 1);
                        } catch (Exception err) {
                            messageIndex = 0;
                            Midlet.instance.drawString(winMessages[messageIndex], 2, 50, 128, 1, 1, 0, 0, 1);
                        }
                        Midlet.instance.drawString("Black Jack", 2, 65, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 80, 128, 1, 1, 0, 0, 1);
                        break;
                    case 2:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("You Win", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                    case 3:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("Dealer Bust", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                    case 4:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("Dealer Black Jack", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                    case 5:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("You lose", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                    case 6:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("Tie", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Place New Bet", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                    case 7:
                        drawWipe((short) 50);
                        dealerSprite.setPosition(45, 57);
                        dealerSprite.setFrame(2);
                        dealerSprite.paint(screenGraphics);
                        Midlet.instance.drawString("Place New Bet", 2, 76, 128, 1, 1, 0, 0, 1);
                        break;
                    case 8:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("Out of Cash", 2, 57, 128, 1, 1, 0, 0, 1);
                        Midlet.instance.drawString("Reset Bankroll", 2, 72, 128, 1, 1, 0, 0, 1);
                        break;
                }
                break;
            case 1:
                switch(roundStep) {
                    case 3:
                        break;
                    case 4:
                    case 5:
                        drawWipe((short) 40);
                        Midlet.instance.drawString("Place New Bet", 2, 66, 128, 1, 1, 0, 0, 1);
                        break;
                }
                break;
        }
    }

    /**
     * Picks banners from the stored results. An unsplit round gets one banner under hand 0. In a
     * split, step 3 shows only a bust of hand 0, and steps 4 and 5 show one banner per hand,
     * mapping firstHandResult's shifted codes and secondHandResult's plain codes to won, lost or
     * tie.
     */
    private void drawPayouts() {
        switch(splitRound) {
            case 0:
                switch(roundResult) {
                    case 0:
                        drawResultBanner((byte)1, handWager[0]);
                        break;
                    case 1:
                        drawResultBanner((byte)0, handWager[0]);
                        break;
                    case 2:
                        drawResultBanner((byte)0, handWager[0]);
                        break;
                    case 3:
                        drawResultBanner((byte)0, handWager[0]);
                        break;
                    case 4:
                        switch(insured) {
                            case 0:
                                drawResultBanner((byte)1, handWager[0]);
                                break;
                            case 1:
                                drawResultBanner((byte)6, handWager[0]);
                                break;
                        }
                        break;
                    case 5:
                        drawResultBanner((byte)1, handWager[0]);
                        break;
                    case 6:
                        drawResultBanner((byte)2, (short) 0);
                        break;
                    case 7:
                        drawResultBanner((byte)0, handWager[0]);
                        break;
                }
                break;
            case 1:
                switch(roundStep) {
                    case 3:
                        switch(firstHandResult) {
                            case 1:
                                drawResultBanner((byte)1, handWager[0]);
                                break;
                        }
                        break;
                    case 4:
                    case 5:
                        switch(firstHandResult) {
                            case 1:
                            case 5:
                            case 6:
                                drawResultBanner((byte)1, handWager[0]);
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 8:
                                drawResultBanner((byte)0, handWager[0]);
                                break;
                            case 7:
                                drawResultBanner((byte)2, handWager[0]);
                                break;
                        }
                        switch(secondHandResult) {
                            case 0:
                            case 4:
                            case 5:
                                drawResultBanner((byte)4, handWager[1]);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                drawResultBanner((byte)3, handWager[1]);
                                break;
                            case 6:
                                drawResultBanner((byte)5, (short) 0);
                                break;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Insurance question banner, drawn over the striped table while state 5 waits for yes (-7) or
     * no (-6).
     */
    private void drawInsurancePrompt()
    {
        drawWipe((short) 40);
        Midlet.instance.drawString("Insurance ?", 2, 57, 128, 1, 1, 0, 0, 1);
        Midlet.instance.drawString("Press Yes or No.", 2, 72, 128, 1, 1, 0, 0, 1);
    }

    /**
     * Grows a banner of nested bars by 10 px per call around y 70. Once past threshold it is
     * pulled back after drawing, so it settles at threshold plus 10: for 40 the drawn heights go
     * 10, 20, 30, 40, 50, 50, and so on. Each inner bar is inset 1 px at top and bottom from the
     * one before.
     */
    private void drawWipe(short threshold) {
        wipeHeight += 10;
        // State 9 keeps whatever clip is already set instead of clipping to the banner's own band.
        switch(state) {
            case 9:
                break;
            default:
                screenGraphics.setClip(0, 80-wipeHeight/2-10, 128, wipeHeight);
                break;
        }
        barIndex = 0;
        while(barIndex < fadeColors.length)
        {
            screenGraphics.setColor(fadeColors[barIndex]);
            screenGraphics.fillRect(0,
                80-wipeHeight/2+barIndex-10,
                128,
                wipeHeight - (barIndex << 1));
            barIndex++;
        }
        if (wipeHeight > threshold) {
            wipeHeight -= 10;
        }
        repaintNeeded = 1;
    }

    /**
     * Carries out hit (1) and double (2) for an unsplit hand; 0 does nothing. A double takes the
     * bet from bankroll again, deals exactly one card and ends the player's turn.
     */
    private void playerAction(byte action) {
        switch(action) {
            case 0:
                break;
            case 1:
                hitCount++;
                dealCard((byte)1);
                break;
            case 2:
                if (canDouble[0]) {
                    bankroll -= bet;
                    saveBankroll();
                    hitCount++;
                    betDoubled[0] = 1;
                    dealCard((byte)1);
                    canDouble[0] = false;
                    // dealCard may have just settled a bust, which sets roundResult to 0, so that
                    // case goes to the result; any other value sends play to the dealer (state 7).
                    switch(roundResult) {
                        case 0:
                            state = 4;
                            break;
                        default:
                            state = 7;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Turns the hand into two. originalBet keeps the per-hand stake, bet doubles to show the
     * total, and a second stake is taken: bet 20 with bankroll 380 gives originalBet 20, bet 40
     * and bankroll 360. Insurance bought earlier is refunded first. Each hand may double while
     * bankroll covers another stake, and state 8 hands the drawing to playSplitRound.
     */
    private void startSplit() {
        actionIndex = 0;
        switch(insured) {
            case 0:
                originalBet = bet;
                bet <<= 1;
                bankroll -= originalBet;
                break;
            case 1:
                bankroll += insuranceAmount;
                originalBet = bet;
                bet <<= 1;
                bankroll -= originalBet;
                break;
        }
        saveBankroll();
        roundStep = 0;
        activeHand = 0;
        dealSlide = 0;
        splitRound = 1;
        canDouble[0] = bankroll >= originalBet;
        canDouble[1] = canDouble[0];
        betDoubled[0] = 0;
        betDoubled[1] = 0;
        state = 8;
    }

    /**
     * Drives and draws a split round every frame by roundStep: slide the second card left, re-deal
     * one card to each hand, let the player act on hand 0 and then hand 1 (the acting hand's label
     * bounces), let dealerTurn settle, then take the next bet. Hand 0 is drawn from x 72 and hand
     * 1 from x 1.
     */
    private void playSplitRound()
    {
        // The dealer label uses the split labels: the up-card value (with its low ace value)
        // before the reveal, the full total after.
        switch(revealFlag) {
            case 0:
                drawHandLabel((short) 33, (short) 78, (byte)0, dealerLabels[0]);
                drawCard(dealerCards[0], 51, 16);
                drawCard(0, 60, 16);
                break;
            case 1:
                drawHandLabel((short) 33, (short) 78, (byte)0, dealerLabels[1]);
                break;
        }

        switch(roundStep) {
            case 0:
                // The card moves 20 px per frame from x 81; the step ends once the slide reaches
                // 72, which happens on the fourth frame at 80.
                dealSlide += 20;
                drawCard(handCards[0][0], handX[0], 109);
                drawCard(handCards[0][1], (handX[0]+9)-dealSlide, 109);
                if (dealSlide >= handX[0]) {
                    roundStep = 1;
                }
                repaintNeeded = 1;
                drawTableBar((byte)1);
                drawActionBar();
                break;
            case 1:
                dealingFlag = 1;
                aceReduced = new byte[2][11];
                // Swap so the old second card becomes hand 0's first card and the old first card
                // starts hand 1; since split needs equal values, the starting totals are the same
                // either way.
                tempCard = handCards[0][1];
                handCards[1][0] = handCards[0][0];
                handCards[0][0] = tempCard;
                handCardCounts[0] = 1;
                handCardCounts[1] = 1;
                handTotals[0] = cardData[handCards[0][0]][3];
                handTotals[1] = cardData[handCards[1][0]][3];
                // One new card for each hand with dealingFlag set. activeHand is switched so
                // dealCard fills the right hand, then set back to 0 because hand 0 is played
                // first.
                dealCard((byte)1);
                activeHand = 1;
                dealCard((byte)1);
                activeHand = 0;
                canSplit = false;
                roundStep = 2;
                drawTableBar((byte)1);
                drawActionBar();
                dealingFlag = 0;
                break;
            case 2:
			// Hand 0 is being played: its label (mode 1) bounces while hand 1's stays still.
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[0]; ++cardLoopIndex) {
				drawCard(handCards[0][cardLoopIndex], handX[0]
						+ (9 * cardLoopIndex), 109);
			}
			drawHandLabel((short) (handX[1] - 5), (short) 115, (byte)0, handLabels[1]);
			drawHandLabel((short) (handX[0] - 5), (short) 115, (byte)1, handLabels[0]);
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[1]; ++cardLoopIndex) {
				drawCard(handCards[1][cardLoopIndex], handX[1] + 9
						* cardLoopIndex, 109);
			}
			drawTableBar((byte) 1);
			drawActionBar();
			drawResultText();
			drawPayouts();
			break;
            case 3:
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[0]; ++cardLoopIndex) {
				drawCard(handCards[0][cardLoopIndex], handX[0]
						+ (9 * cardLoopIndex), 109);
			}
			// Hand 1 is being played, so its label bounces instead.
			drawHandLabel((short) (handX[1] - 5), (short) 115, (byte)1, handLabels[1]);
			drawHandLabel((short) (handX[0] - 5), (short) 115, (byte)0, handLabels[0]);
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[1]; ++cardLoopIndex) {
				drawCard(handCards[1][cardLoopIndex], handX[1]
						+ (9 * cardLoopIndex), 109);
			}
			drawTableBar((byte) 1);
			drawActionBar();
			drawResultText();
			drawPayouts();
			break;
            case 4:
                // Result step: dealerTurn runs every frame until settleHand sets nextAction to -1.
                dealerTurn();
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[0]; ++cardLoopIndex) {
				drawCard(handCards[0][cardLoopIndex], handX[0] + (9 * cardLoopIndex), 109);
			}
			drawHandLabel((short) (handX[1] - 5), (short) 115, (byte)0, handLabels[1]);
			drawHandLabel((short) (handX[0] - 5), (short) 115, (byte)0, handLabels[0]);
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[1]; ++cardLoopIndex) {
				drawCard(handCards[1][cardLoopIndex], handX[1] + (9 * cardLoopIndex), 109);
			}
			drawTableBar((byte) 4);
			drawActionBar();
			drawResultText();
			drawPayouts();
			break;
            case 5:
			dealerTurn();
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[0]; ++cardLoopIndex) {
				drawCard(handCards[0][cardLoopIndex], handX[0]
						+ (9 * cardLoopIndex), 109);
			}
			drawHandLabel(handX[1], (short) 115, (byte)0, handLabels[1]);
			drawHandLabel(handX[0], (short) 115, (byte)0, handLabels[0]);
			for (cardLoopIndex = 0; cardLoopIndex < handCardCounts[1]; ++cardLoopIndex) {
				drawCard(handCards[1][cardLoopIndex], handX[1] + (9 * cardLoopIndex), 109);
			}
			drawPayouts();
			// Stripes are drawn over the hands for every slideDirection value the code sets (-1, 0
			// and 1).
			switch(slideDirection) {
                        case 0:
                        case 1:
                        case -1:
                                drawStripes();
                                break;
                default:
                        break;
                }
			drawTableBar((byte) 4);
			drawBetPrompt();
			// Keeps the bet area within the lower half of the screen.
			screenGraphics.setClip(0, 80, 128, 80);
			drawBetArea();
			break;
        }
    }

    /**
     * Plays the dealer one decision per frame, steered by nextAction, and first draws every dealer
     * card when revealFlag is 1. At 16 or less the dealer draws a card face up and decides on a
     * later frame; otherwise the total is compared with hand 0 (nextAction 2) or hand 1 (3) and
     * settleHand is called. Example: 10 and 6 make 16, so a card is drawn; if it is a 5, the next
     * frame compares 21 with the hand.
     */
    private void dealerTurn()
    {
		switch(revealFlag) {
			case 1:
				for (dealerCardIndex = 0; dealerCardIndex < dealerCardCount; ++dealerCardIndex) {
					drawCard(dealerCards[dealerCardIndex], 51 + (dealerCardIndex * 9), 16);
				}
				break;
		}

		switch(nextAction) {
			case -1:
				break;
			// Leaves one frame between the player's last move and the dealer's first decision.
			case 0:
			case 1:
				nextAction = 2;
				break;
			case 2:
				// Two dealer cards means nothing has been drawn yet, so 21 here is a dealer
				// blackjack (4), checked after a tie. With more cards, 21 is compared like any
				// other total.
				if (dealerCardCount == 2) {
					if (dealerTotal <= 16) {
						revealFlag = 1;
						dealCard((byte)0);
					} else if (dealerTotal > 21) {
						settleHand((byte)3);
					} else if (dealerTotal == handTotals[0]) {
						settleHand((byte)6);
					} else if (dealerTotal == 21) {
						settleHand((byte)4);
					} else if (dealerTotal == 17) {
						if (handTotals[0] > dealerTotal) {
							settleHand((byte)2);
						} else {
							settleHand((byte)5);
						}
					} else if (dealerTotal > 17 && dealerTotal < 21) {
						if (handTotals[0] > dealerTotal) {
							settleHand((byte)2);
						} else {
							settleHand((byte)5);
						}
					} else {
						nextAction = -1;
					}
				} else if (dealerTotal <= 16) {
					revealFlag = 1;
					dealCard((byte)0);
				} else if (dealerTotal == 17) {
					if (dealerTotal == handTotals[0]) {
						settleHand((byte)6);
					} else if (handTotals[0] > dealerTotal) {
						settleHand((byte)2);
					} else {
						settleHand((byte)5);
					}
				} else if (dealerTotal > 21) {
					settleHand((byte)3);
				} else if (dealerTotal == handTotals[0]) {
					settleHand((byte)6);
				} else if (dealerTotal > 17 && dealerTotal < 21) {
					if (handTotals[0] > dealerTotal) {
						settleHand((byte)2);
					} else {
						settleHand((byte)5);
					}
				} else if (dealerTotal == 21) {
					if (handTotals[0] > dealerTotal) {
						settleHand((byte)2);
					} else {
						settleHand((byte)5);
					}
				} else {
					nextAction = -1;
				}
				break;
			case 3:
				// Same decisions against hand 1; once the dealer holds more than two cards, a hand
				// 1 over 21 is settled first as a bust.
				if (dealerCardCount == 2) {
					if (dealerTotal <= 16) {
						revealFlag = 1;
						dealCard((byte)0);
					} else if (dealerTotal == handTotals[1]) {
						settleHand((byte)6);
					} else if (dealerTotal == 21) {
						settleHand((byte)4);
					} else if (dealerTotal == 17) {
						if (handTotals[1] > dealerTotal) {
							settleHand((byte)2);
						} else {
							settleHand((byte)5);
						}
					} else if (dealerTotal > 17 && dealerTotal < 21) {
						if (handTotals[1] > dealerTotal) {
							settleHand((byte)2);
						} else {
							settleHand((byte)5);
						}
					} else if (dealerTotal == 21) {
						settleHand((byte)5);
					} else {
						nextAction = -1;
					}
				} else if (dealerTotal <= 16) {
					revealFlag = 1;
					dealCard((byte)0);
				} else if (handTotals[1] > 21) {
					settleHand((byte)0);
				} else if (dealerTotal == 17) {
					if (dealerTotal == handTotals[1]) {
						settleHand((byte)6);
					} else if (handTotals[1] > dealerTotal) {
						stage = 1;
						settleHand((byte)2);
					} else {
						settleHand((byte)5);
					}
				} else if (dealerTotal > 21) {
					settleHand((byte)3);
				} else if (dealerTotal == handTotals[1]) {
					settleHand((byte)6);
				} else if (dealerTotal > 17 && dealerTotal < 21) {
					if (handTotals[1] > dealerTotal) {
						settleHand((byte)2);
					} else {
						settleHand((byte)5);
					}
				} else if (dealerTotal == 21) {
					if (handTotals[1] > dealerTotal) {
						settleHand((byte)2);
					} else {
						settleHand((byte)5);
					}
				} else {
					nextAction = -1;
				}
				break;
		}
	}


    /**
     * Draws a total label in a panel 10 px right of and 26 px above (x, y). Mode 0 is still; mode
     * 1 adds bounceOffset and steps it by one pixel at most every 80 ms, going 0, -1, -2, -1, 0,
     * 1, 2, 1, and so on, so the label bobs while its hand waits for input.
     */
    private void drawHandLabel(short x, short y, byte mode, String text)
    {
        short drawX = (short) (x+10);
        short drawY = (short) (y-26);
                switch(mode)
                {
                    case 0:
                        drawPanel(drawX, drawY, (short) 45, (short) 14);
                        Midlet.instance.drawString(text, drawX+2, drawY+5,
                                                42, 1, 2,
                                                0, 0, 1);
                        break;
                    case 1:
                        drawPanel(drawX, (short) (drawY+bounceOffset), (short) 42, (short) 14);
                        Midlet.instance.drawString(text, drawX+2, drawY+5+bounceOffset,
                                                45, 1, 2,
                                                0, 0, 1);
                        if (System.currentTimeMillis() - lastBounceTime >= 80L)
                        {
                                lastBounceTime = System.currentTimeMillis();
                                switch(bounceDirection)
                                {
                                case 0:
                                    bounceOffset--;
                                    if (bounceOffset <= -2) {
                                        bounceDirection = 1;
                                    }
                                    break;
                                case 1:
                                    bounceOffset++;
                                    if (bounceOffset >= 2) {
                                        bounceDirection = 0;
                                    }
                                    break;
                                }
                            repaintNeeded = 1;
                        }
                        break;
                }
    }

    /**
     * Takes the next deck card for the dealer (0) or for activeHand (1), adds its value and
     * rebuilds the label. Aces count 11 at first; after the add, each ace not yet reduced gives a
     * "high:low" label and, if the total is 22 or more, drops the total by 10 and is marked.
     * Example: A and 6 make 17, labelled "17:7"; a 9 then gives 26, the ace brings it to 16,
     * labelled "16".
     */
    private void dealCard(byte recipient)
    {
        deckPos++;
        switch(recipient) {
            case 0:
                dealerCards[dealerCardCount] = deck[deckPos];
                dealerTotal += cardData[dealerCards[dealerCardCount]][3];
                // Recomputed on every dealer card although only the first card counts; it feeds
                // the insurance check and the face-down display.
                dealerUpValue = cardData[dealerCards[0]][3];
                dealerLabels[1] = dealerTotal + "";

                if (cardData[dealerCards[0]][3] == 11) {
                    dealerLabels[0] = dealerUpValue + ":" + (dealerUpValue - 10);
                } else {
                    dealerLabels[0] = dealerUpValue + "";
                }

                // All 11 slots are scanned; empty slots hold 0, whose value is 0, so they are
                // skipped.
                for (cardSearchIndex = 0; cardSearchIndex < dealerCards.length; ++cardSearchIndex) {
                    if (cardData[dealerCards[cardSearchIndex]][3] == 11 && dealerAceReduced[cardSearchIndex] == 0) {
                            dealerLabels[1] = dealerTotal + ":" + (dealerTotal - 10);

                            if (dealerTotal >= 22) {
                                dealerTotal -= 10;
                                dealerLabels[1] = dealerTotal + "";
                                dealerAceReduced[cardSearchIndex] = 1;
                            }
                    }
                }
                dealerCardCount++;
                break;
            case 1:
                try
                {
                    handCards[activeHand][handCardCounts[activeHand]] = deck[deckPos];
                    handTotals[activeHand] += cardData[handCards[activeHand][handCardCounts[activeHand]]][3];
                    handLabels[activeHand] = handTotals[activeHand] + "";

                    for (cardSearchIndex = 0; cardSearchIndex < handCards[activeHand].length; ++cardSearchIndex) {
                        if (cardData[handCards[activeHand][cardSearchIndex]][3] == 11 && aceReduced[activeHand][cardSearchIndex] == 0) {
                            // At exactly 21 outside a split the two-value label is skipped, so a
                            // plain "21" shows.
                            if (handTotals[activeHand] != 21) {
                                handLabels[activeHand] = handTotals[activeHand] + ":" + (handTotals[activeHand] - 10);
                            } else if(handTotals[activeHand] == 21 && splitRound == 1) {
                                handLabels[activeHand] = handTotals[activeHand] + ":" + (handTotals[activeHand] - 10);
                            }

                            if (handTotals[activeHand] >= 22) {
                                    handTotals[activeHand] -= 10;
                                    handLabels[activeHand] = handTotals[activeHand] + "";
                                    aceReduced[activeHand][cardSearchIndex] = 1;
                            }
                        }
                    }

                    handCardCounts[activeHand]++;
                    // Normal deals only; split re-deals (dealingFlag 1) skip all of these checks.
                    switch(dealingFlag) {
                        case 0:
                            // With one or two cards: split is offered when both values match and
                            // twice the bet fits, double when bankroll exceeds twice the bet, and
                            // a two-card 21 settles as blackjack, or as a tie when the dealer also
                            // has 21.
                            if (handCardCounts[activeHand] <= 2)
                            {
                                if(((cardData[handCards[activeHand][0]][3]) == ( cardData[handCards[activeHand][1]][3])) && ((bet*2) <= bankroll)) {canSplit = true;}
                                if (bankroll > (bet*2)) {canDouble[activeHand] = true;}
                                if(handTotals[activeHand] == 21)
                                {
                                    if (dealerTotal == 21)
                                    {
                                        settleHand((byte)6);
                                    } else {
                                        settleHand((byte)1);
                                    }
                                }
                            } else
                            {
                                // From the third card on, split and double are withdrawn; three
                                // sevens in hand 0 win the bonus, otherwise a total over 21 busts.
                                canSplit = false;
                                canDouble[activeHand] = false;
                                if ((cardData[handCards[0][0]][3] == 7) &&
                                    (cardData[handCards[0][1]][3] == 7) &&
                                    (cardData[handCards[0][2]][3] == 7))
                                {
                                    settleHand((byte)7);
                                } else if (handTotals[activeHand] > 21) {
                                    settleHand((byte)0);
                                }
                            }
                            break;
                    }
                } catch (Exception err) {
                    err.printStackTrace();
                }
            break;
        }
    }

    /**
     * Draws a card with its top-left at (x, y): index 0 is the back (frame 10); any other index
     * draws its frame from cardData plus two pips at (x+1, y+1) and (x+1, y+14).
     */
    private void drawCard(int cardIndex, int xPosition, int yPosition)
    {
        switch(cardIndex)
        {
            case 0: //Card back
                cardSprite.setFrame(10);
                cardSprite.setPosition(xPosition, yPosition);
                cardSprite.paint(screenGraphics);
                break;
            default:
                cardSprite.setFrame(cardData[cardIndex][0]);
                cardSprite.setPosition(xPosition, yPosition);
                cardSprite.paint(screenGraphics);
                pipSprite.setFrame(cardData[cardIndex][1]);
                pipSprite.setPosition(xPosition+1, yPosition+1);
                pipSprite.paint(screenGraphics);
                pipSprite.setFrame(cardData[cardIndex][2]);
                pipSprite.setPosition(xPosition+1, yPosition+14);
                pipSprite.paint(screenGraphics);
                break;
        }
    }

    /**
     * Fills slots 1 to 52 with card indices 1 to 52 in order, then swaps each slot with a random
     * slot in 1 to 52, leaving slot 0 at 0. The index is the magnitude of nextInt()+1 modulo 52,
     * plus 1: -105 becomes -104, 104 % 52 is 0, giving slot 1. deckPos returns to 0 so dealing
     * starts at slot 1.
     */
    private void shuffleDeck()
    {
            deckPos = 0;

            for (shuffleIndex = 0; shuffleIndex < deck.length; ++shuffleIndex) {
                deck[shuffleIndex] = 0;
            }

            for (shuffleIndex = 1; shuffleIndex < deck.length; ++shuffleIndex) {
                deck[shuffleIndex] = shuffleIndex;
            }

            for (shuffleIndex = 1; shuffleIndex < deck.length; ++shuffleIndex)
            {
                randomIndex = random.nextInt() + 1;
                randomIndex = 1 + (randomIndex < 0 ? -randomIndex % 52 : randomIndex % 52);
                tempSwap = deck[shuffleIndex];
                deck[shuffleIndex] = deck[randomIndex];
                deck[randomIndex] = tempSwap;
            }
    }

    /**
     * Maps the alternative key codes onto the same -1 to -7 set as keyPressed, then repeats only
     * -1 and -2 as presses, so holding them keeps scrolling the rules or moving a highlight.
     */
    protected final void keyRepeated(int keyCode)
    {
    	switch (keyCode)
        {
            case -57380:
    	        keyCode = -4;
    	        break;
            case -57379:
    	        keyCode = -3;
                break;
            case -57378:
    	        keyCode = -2;
                break;
            case -57377:
    	        keyCode = -1;
                break;
            case 13:
                keyCode = -5;
                break;
            case 57345:
                keyCode = -6;
                break;
            case 57346:
                keyCode = -7;
                break;
    	}
        switch(keyCode)
    	{
            case -1:
            case -2:
                keyPressed(keyCode);
                break;
        }
    }

    /**
     * Entry point for key presses. Alternative codes are first folded into -1 to -7; then the key
     * is routed by screen and, in game, by state (and by roundStep during a split). It ends with
     * waitFrames so the loop redraws promptly after any key.
     */
    protected final void keyPressed(int keyCode)
    {
		switch(keyCode)
		{
			case -57380:
				keyCode = -4;
				break;
			case -57379:
				keyCode = -3;
				break;
			case -57378:
				keyCode = -2;
				break;
			case -57377:
				keyCode = -1;
				break;
			case 13:
				keyCode = -5;
				break;
			case 57345:
				keyCode = -6;
				break;
			case 57346:
				keyCode = -7;
			    break;
		}
		switch(screen)
		{
			case 0: //Menu
				switch(keyCode)
				{
					// Here -4 and -3 only start the arrow animations; the menuIndex changes below
					// cycle through 0 to 4 with wrap-around.
					case -4:
						rightArrowAnim = 1;
						break;
					case -3:
						leftArrowAnim = 1;
						break;
				}
				switch(subScreen)
				{
					case 0:
						switch(menuIndex)
						{
							case 0:
								switch(keyCode)
								{
									// Starting play: the loading screen covers the image loads,
									// betStage 0 makes the first deal slide the table in, and the
									// last bet is kept but clamped to bankroll.
									case -5: //Fire/Enter
										screen         = -666;
										waitFrames();
										try {Midlet.instance.overlayImage = Image.createImage("/c.png");} catch (IOException ex) {}
										try {Midlet.instance.backgroundImage = Image.createImage("/b.png");} catch (IOException ex) {}
										betStage       = 0;
										state          = 0;
										prepareBet();
										resetRound();
										System.gc();
										Runtime.getRuntime().gc();
										screen         = 1;
										waitFrames();
										break;
		        					case -4:
		        						menuIndex = 1;
		        						break;
		        					case -3:
		        						menuIndex = 4;
		        						break;
								}
								break;
							case 1:
								switch(keyCode)
								{
									// Resets bankroll to 400, saves it, and clears the out-of-cash
									// flag so results lead back to betting.
									case -5: //Fire/Enter
										gameOverOption = 0;
										state          = 0;
										bankroll       = 400;
										saveBankroll();
										menuIndex      = 0;
										break;
		        					case -4:
		        						menuIndex = 2;
		        						break;
		        					case -3:
		        						menuIndex = 0;
		        						break;
								}
								break;
							case 2:
								switch(keyCode)
								{
									case -5: //Fire/Enter
										lastTimeMillis = System.currentTimeMillis();
										scrollY        = 0;
										subScreen      = 1;
										break;
		        					case -4:
		        						menuIndex = 3;
		        						break;
		        					case -3:
		        						menuIndex = 1;
		        						break;
								}
								break;
							case 3:
								switch(keyCode)
								{
									case -5: //Fire/Enter
										lastTimeMillis = System.currentTimeMillis();
										scrollY        = 0;
										subScreen      = 2;
										break;
		        					case -4:
		        						menuIndex = 4;
		        						break;
		        					case -3:
		        						menuIndex = 2;
		        						break;
								}
								break;
							case 4:
								switch(keyCode)
								{
									case -5: //Fire/Enter
										// The bankroll is saved before the app is destroyed.
										saveBankroll();
										Midlet.instance.destroyApp(true);
										break;
		        					case -4:
		        						menuIndex = 0;
		        						break;
		        					case -3:
		        						menuIndex = 3;
		        						break;
								}
								break;
						}
						break;
					case 1:
						switch(keyCode)
						{
		    				case -6:
		    					subScreen = 0;
		    					break;
		    				// Scrolls 10 px per press; reaching -550 is undone, so the text stops
		    				// at -540, and scrolling up stops at 0.
		    				case -2: //Down Arrow
		    					scrollY -= 10;
		    					if(scrollY <= -550)
		    						scrollY += 10;
		    					break;
		    				case -1: //Up Arrow
		    					scrollY += (scrollY < 0) ? 10 : 0;
		    					break;
		    			}
						break;
					case 2:
						switch(keyCode)
						{
		    				case -6:
		    					subScreen = 0;
		    					break;
		    			}
						break;
				}
				break;
			case 1: //Game
				switch(state)
				{
					case 0: //Betting
			            handleBetKey(keyCode);
	    				break;
					case 3: //Action selection
						switch(keyCode)
	            		{
                        case -6:
                                resetToMenu();
                                break;
                        case -5: //Fire/Enter
                                switch(actionIndex)
                                {
                                case 0:
                                    playerAction((byte)1);
                                    break;
                                case 1:
                                    state = 7;
                                    break;
                                case 2:
                                    playerAction((byte)2);
                                    break;
                                case 3:
                                    if (canSplit) { startSplit(); }
                                    break;
                                }
                                break;
                        // Down cycles through the allowed actions, skipping Double and Split when
                        // they are not allowed: with neither, 0 and 1 alternate; with both, it
                        // goes 0, 1, 2, 3, 0.
                        case -2: //Down Arrow
                                if (canDouble[0])
                                {
                                    switch (actionIndex) {
                                        case 0:
                                            actionIndex = 1;
                                            break;
                                        case 1:
                                            actionIndex = 2;
                                            break;
                                        case 2:
                                            actionIndex = (canSplit) ? (byte)3 : (byte)0;
                                            break;
                                        case 3:
                                            actionIndex = 0;
                                            break;
                                    }
                                } else
                                {
                                    switch(actionIndex)
                                    {
                                        case 0:
                                            actionIndex = 1;
                                            break;
                                        case 1:
                                            actionIndex = (canSplit) ? (byte)3 : (byte)0;
                                            break;
                                        case 2:
                                            actionIndex = (canSplit) ? (byte)3 : (byte)0;
                                            break;
                                        case 3:
                                            actionIndex = 0;
                                            break;
                                    }
                                }
                                break;
                        // Up cycles the same set in reverse; with Double allowed and no Split, 0
                        // goes to 2.
                        case -1: //Up Arrow
                                if(canDouble[0])
                                {
                                    switch(actionIndex)
                                    {
                                        case 0:
                                            actionIndex = (canSplit) ? (byte)3 : (byte)2;
                                            break;
                                        case 1:
                                            actionIndex = 0;
                                            break;
                                        case 2:
                                            actionIndex = 1;
                                            break;
                                        case 3:
                                            actionIndex = 2;
                                            break;
                                    }
                                } else
                                {
                                    switch(actionIndex)
                                    {
                                        case 0:
                                            actionIndex = (canSplit) ? (byte)3 : (byte)1;
                                            break;
                                        case 1:
                                            actionIndex = 0;
                                            break;
                                        case 2:
                                            actionIndex = 1;
                                            break;
                                        case 3:
                                            actionIndex = (canSplit) ? (byte)3 : (byte)2;
                                            break;
                                    }
                                }
                                break;
	    				// Number keys act directly: 1 hits, 2 stands, 3 doubles and 4 splits when
	    				// allowed, the last three also resetting the highlight to Hit.
	    				case KEY_NUM1:
	    					playerAction((byte)1);
	    					break;
	    				case KEY_NUM2:
	    					actionIndex = 0;
	    					state = 7;
	    					break;
	    				case KEY_NUM3:
	    					actionIndex = 0;
	    					playerAction((byte)2);
	    					break;
	    				case KEY_NUM4:
	    					if(canSplit)
	    					{
        						actionIndex = 0;
        						startSplit();
	    					}
	    					break;
	        		}
					break;
			    case 4:
			    	switch(keyCode)
			    	{
			    		// Continue from a result: to betting (state 0 before the session's first
			    		// deal, state 9 after it, which keeps the last hand on screen), or to the
			    		// menu when out of cash.
			    		case -5:
			    		case -7:
			    			switch(gameOverOption) {
                                    case 0: //Cash
                                       prepareBet();
                                    switch(betStage) {
                                        case 0:
                                            state = 0;
                                            break;
                                        case 1:
                                            state = 9;
                                            break;
                                    }
                                        break;
                                    case 1: //Menu
                                        resetToMenu();
                                        break;
                            }
			    			break;
	    				case -6:
	    					resetToMenu();
	    					break;
			    	}
			    	break;
			    case 5: //Insurance offer
			    	switch(keyCode)
			    	{
			    		// Accepting takes half the bet from bankroll now; if that leaves bankroll
			    		// below 0, it is set to 0 and bet is set to originalBet.
			    		case -7:
			    			insured = 1;
                            insuranceAmount = (short) (bet/2);
                            bankroll -= insuranceAmount;
                            saveBankroll();
                            if (bankroll < 0){
                                bankroll = 0;
                                bet = originalBet;
                            }
                            state = 3;
	    					break;
			    		case -6:
			    			state = 3;
			    			break;
			    	}
	    			break;
			    case 8:
			    	// Split play: up and down cycle through Hit, Stand and Double only, with
			    	// Double reachable when allowed for the active hand; the second switch then
			    	// applies the choice for the current step.
			    	switch(roundStep)
			    	{
			    		case 2:
			    		case 3:
					    	switch(keyCode)
				    		{
				    		case -2: //Down Arrow
				    			switch(actionIndex)
				    			{
			    				case 0:
			    					actionIndex = 1;
			    					break;
			    				case 1:
			    					actionIndex = (canDouble[activeHand]) ? (byte)2 : (byte)0;
			    					break;
			    				case 2:
			    					actionIndex = 0;
			    					break;
	    					}
	   						break;
	    				case -1: //Up Arrow
	    					switch(actionIndex)
	    					{
	    					case 0:
	    						actionIndex = (canDouble[activeHand]) ? (byte)2 : (byte)1;
	    						break;
	    					case 1:
	    						actionIndex = 0;
	    						break;
	    					case 2:
	    						actionIndex = 1;
	    						break;
	    					}
	    					break;
	   					}
			    		}
			    		switch(roundStep)
			    		{
				    		case 2:
					    		switch(keyCode)
				    			{
					    			// Hand 0: hit closes its double; stand moves play to hand 1;
					    			// double adds originalBet to the stake, deals one card and
					    			// moves to hand 1.
					    			case -5: //Fire/Enter
					    				switch(actionIndex)
					    				{
					    					case 0:
					    						canDouble[0] = false;
					    						activeHand = 0;
					    						dealCard((byte)1);
					    						break;
					    					case 1:
					    						activeHand = 1;
					    						actionIndex = 0;
					    						roundStep = 3;
					    						break;
					    					case 2:
					    						if (canDouble[0])
					    						{
					    							betDoubled[0] = 1;
					    							bet += originalBet;
					    							bankroll -= originalBet;
					    							// Hand 1 may still double only if bankroll covers
					    							// another stake after hand 0's double.
					    							canDouble[1] = bankroll >= originalBet;
					    							saveBankroll();
					    							activeHand = 0;
					    							dealCard((byte)1);
					    							activeHand = 1;
					    							roundStep = 3;
					    							actionIndex = 0;
					    						}
				    							break;
					    				}
						    			break;
					    			case KEY_NUM1:
					    				canDouble[0] = false;
					    				activeHand = 0;
					    				dealCard((byte)1);
					    				break;
					    			case KEY_NUM2:
					    				activeHand = 1;
					    				actionIndex = 0;
					    				roundStep = 3;
					    				break;
					    			case KEY_NUM3:
		    							if (canDouble[0])
		    							{
		    								betDoubled[0] = 1;
		    								bet += originalBet;
		    								bankroll -= originalBet;
		    								canDouble[1] = bankroll >= originalBet;
		    								saveBankroll();
		    								activeHand = 0;
		    								dealCard((byte)1);
		    								activeHand = 1;
		    								roundStep = 3;
		    								actionIndex = 0;
		    							}
					    				break;
					    		}
				    			break;
				    		case 3:
					    		// Hand 1: hit, stand or double; stand and double go on to the
					    		// result step (roundStep 4).
					    		switch(keyCode)
				    			{
					    			case -5: //Fire/Enter
					    				switch(actionIndex)
					    				{
					    					case 0:
					    						activeHand = 1;
					    						dealCard((byte)1);
					    						break;
					    					case 1:
					    						canDouble[1] = false;
					    						actionIndex = 0;
					    						roundStep = 4;
					    						break;
					    					case 2:
					    						if (canDouble[1])
					    						{
					    							betDoubled[1] = 1;
					    							bet += originalBet;
					    							bankroll -= originalBet;
					    							saveBankroll();
					    							activeHand = 1;
					    							dealCard((byte)1);
				    								actionIndex = 0;
				    								roundStep = 4;
				    							}
				    							break;
				    					}
	    			    				break;
	    			    			case KEY_NUM1:
	    			    				activeHand = 1;
	    			    				dealCard((byte)1);
	    			    				break;
	    			    			case KEY_NUM2:
	    			    				canDouble[1] = false;
					    				actionIndex = 0;
					    				roundStep = 4;
					    				break;
					    			case KEY_NUM3:
					    				if (canDouble[1])
		    							{
		    								betDoubled[1] = 1;
		    								bet += originalBet;
		    								bankroll -= originalBet;
		    								saveBankroll();
		    								activeHand = 1;
		    								dealCard((byte)1);
		    								actionIndex = 0;
		    								roundStep = 4;
		    							}
    			    					break;
	    						}
						    	break;
				    		case 4:
				    			switch(keyCode)
				    			{
				    			// From the split result, continue shows the next-bet view
				    			// (roundStep 5) over the finished hands; out of cash goes to the
				    			// menu.
				    			case -7:
				    			case -5: //Fire/Enter
				    				switch(gameOverOption) {
                                            case 0: //Cash
                                                roundStep = 5;
                                                prepareBet();
                                                break;
                                            case 1: //Menu
                                                resetToMenu();
                                                break;
                                    }
				    				break;
				    			case -6:
				    				resetToMenu();
				    				break;
	    					}
				    		break;
				    		case 5:
				    			handleBetKey(keyCode);
				    			break;
			    		}
			    		break;
			    	case 9:
			    		// State 9 takes the next bet over the last hand's result view.
			    		handleBetKey(keyCode);
			    		break;
			    	case 10:
			    		switch(keyCode)
			    		{
				    		case -6:
	        					resetToMenu();
	        					break;
					    }
			    		break;
				}
				break;
		}
		waitFrames();
	}

	/**
	 * Render loop: resets the clip, draws the current screen, flushes when a repaint was requested
	 * and sleeps 20 ms. Several draw helpers also advance the game (animateDeal, drawActionBar,
	 * dealerTurn, playSplitRound, drawBetArea), so the order of calls within each state matters.
	 */
	public final void run()
	{
		lastTimeMillis   = System.currentTimeMillis();
		while(running) {
			screenGraphics.setClip(0, 0, 128, 160);
			switch(screen)
			{
				case -666: //Loading screen
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 128, 160);
					Midlet.instance.drawString("Loading...", 2, 68, 128, 1, 1, 0, 0, 1);
					break;
				case -1: //Splash screen
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 128, 160);
					screenGraphics.drawImage(Midlet.instance.backgroundImage, 64-Midlet.instance.backgroundImage.getWidth()/2, 80-Midlet.instance.backgroundImage.getHeight()/2, 0);
					// The splash stays for 2.5 s from the start of this loop, then resetToMenu
					// loads the menu on this thread.
					if (System.currentTimeMillis() - lastTimeMillis >= 2500L) {
			        	lastTimeMillis = System.currentTimeMillis();
			        	resetToMenu();
			        }
					waitCounter = 0;
					break;
				case 0: //Main Menu
					switch(subScreen)
					{
						case 0: //Menu screen
							Midlet.instance.menuSprite.setPosition(64 - Midlet.instance.menuSprite.getWidth()/2, 144);
		        			screenGraphics.drawImage(Midlet.instance.overlayImage, 0, 0, 0);
		        			Midlet.instance.menuSprite.setFrame(menuIndex);
		        			Midlet.instance.menuSprite.paint(screenGraphics);
		        			chipSprite.setPosition(1, 160 - chipSprite.getHeight()+4);

		        			// Left arrow: 1 holds the pressed frame for 5 frames, 0 draws the
		        			// normal frame once with a repaint and then goes idle at -1. animFrame
		        			// is shared with the right arrow.
		        			switch(leftArrowAnim)
		        			{
		        				case 1:
			                        animFrame++;
			                        chipSprite.setFrame(11);
			                        if (animFrame >= 5)
			                        {
			                        	leftArrowAnim = 0;
			                        	animFrame = 0;
			                        }
			                        repaintNeeded = 1;
			                        break;
		        				case 0:
		        					chipSprite.setFrame(10);
				                    repaintNeeded = 1;
			                        leftArrowAnim = -1;
				                    break;
		        				case -1:
		        					chipSprite.setFrame(10);
		        					break;
		        			}
		        			chipSprite.paint(screenGraphics);


			                chipSprite.setPosition(128 - chipSprite.getWidth() - 1, 160 - chipSprite.getHeight()+4);

			                switch(rightArrowAnim)
			                {
				                case 1:
				                     animFrame++;
				                     chipSprite.setFrame(9);
				                     if (animFrame >= 5)
				                     {
				                    	 rightArrowAnim = 0;
				                    	 animFrame = 0;
				                     }
				                     repaintNeeded = 1;
				                     break;
				                case 0:
					        		chipSprite.setFrame(8);
						            repaintNeeded = 1;
					                rightArrowAnim = -1;
						        	break;
			                    case -1:
					                chipSprite.setFrame(8);
					            	break;
			                 }
			                  // Display bankroll on the menu
			                Midlet.instance.drawString("Cash: " + ((bankroll == 0) ? "Broke" : bankroll + ""), 5, 50, 128, 4, 1, 0, 0, 1);
		        			chipSprite.paint(screenGraphics);
							break;
						case 1: //Rules screen
							drawRules();
							break;
						case 2: //Credits screen
							drawCredits();
							break;
					}
					break;
				case 1: //Game screen
					switch(state)
					{
						case 0: //Betting
							drawBackground();
							drawBetArea();
							drawTableBar((byte)2);
							break;
						// State 1: drawActionBar moves the bar and table in and switches to 2 when
						// done. The bet area is drawn twice, so its slide advances two steps per
						// frame.
						case 1: //Pre Deal...
							drawBackground();
							drawDealerSprite();
							drawBetArea();
							drawTableBar((byte)1);
							drawActionBar();
							drawBetArea();
							break;
						// State 2: animateDeal both draws and advances the deal, and it switches
						// state when the hole card lands.
						case 2: //Animate Deal
							drawBackground();
							drawDealerSprite();
							animateDeal();
							drawTableBar((byte)1);
							drawActionBar();
							drawBetArea();
							break;
						case 3: //Action selection
							drawBackground();
							drawDealerSprite();
							drawHands();
							drawTableBar((byte)1);
							drawActionBar();
							break;
						// State 4: dealerTurn is still called but does nothing once settleHand has
						// set nextAction -1; the bet area stays off screen until prepareBet
						// restarts its slide.
						case 4: //Round result
							drawBackground();
							drawDealerSprite();
							drawHands();
							dealerTurn();
			                drawTableBar((byte)4);
			                drawActionBar();
			                drawResultText();
			                drawPayouts();
			                drawBetArea();
							break;
						// Insurance offer: the hands under stripes, the yes/no bar and the prompt.
						case 5: //Insurance selection
							drawBackground();
							drawDealerSprite();
							drawHands();
							drawStripes();
							drawTableBar((byte)3);
							drawInsurancePrompt();
							break;
						case 6:
							drawBackground();
							drawDealerSprite();
							drawHands();
							drawTableBar((byte)3);
							drawActionBar();
							drawResultText();
			            	drawPayouts();
			            	break;
						// State 7: dealerTurn draws dealer cards and settles, which moves play to
						// state 4.
						case 7: //Dealer plays
							drawBackground();
							drawDealerSprite();
							drawHands();
							dealerTurn();
			                drawTableBar((byte)1);
			                drawActionBar();
			                break;
						case 8: //Split play
							drawBackground();
							drawDealerSprite();
							playSplitRound();
							break;
						// State 9: the finished hand stays drawn behind the stripes while the next
						// bet is chosen.
						case 9:
							drawBackground();
							drawDealerSprite();
							drawHands();
							dealerTurn();
							drawPayouts();
							switch(slideDirection)
							{
								case 0:
								case 1:
								case -1:
									 drawStripes();
									 break;
							default:
										break;
							}
							drawTableBar((byte)2);
			                drawBetPrompt();
			                drawBetArea();
			                break;
						// State 10: out-of-cash screen; only -6 leaves it.
						case 10:
							drawBackground();
							drawStripes();
			                drawTableBar((byte)4);
			                drawResultText();
			                drawBetArea();
							break;
						// Passes -1, for which drawTableBar has no button layout, so only the bars
						// are drawn.
						case 11:
							drawBackground();
							drawDealerSprite();
							drawTableBar((byte)-1);
							drawBetArea();
							break;

					}
					break;
			}
			// The back buffer is shown only when repaintNeeded is 1, and the flag is then cleared
			// for the next frame.
			switch(repaintNeeded)
			{
				case 1:
					flushGraphics();
					repaintNeeded = 0;
					break;
			}
            try {
                Thread.sleep(20L);
            } catch (Exception e)
            {

            }
		}
	}
}
