/*
 * Sets up and runs the MIDlet, loads sprite sheets, and draws word-wrapped text glyph by glyph
 * from a bitmap font sheet. startApp builds a VSERV_BCI_CLASS_000 and calls showAtStart;
 * destroyApp builds another and calls showAtEnd. VSERV_BCI_orgApp_Start_000 loads the sprites and
 * the Random that getRandom and drawString need. VSERV_BCI_orgApp_Start_001 creates the
 * BlackjackCanvas whose screenGraphics drawString paints onto, so both must run before any text is
 * drawn. drawString keeps its scan position, cursor and word bounds in instance fields rather than
 * locals, and resets them at the start and end of each call.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	/**
	 * Set to this MIDlet at the end of VSERV_BCI_orgApp_Start_000, so it stays null until that
	 * method has run.
	 */
	static Midlet instance = null;
	/**
	 * Created only by VSERV_BCI_orgApp_Start_001; drawString paints on its screenGraphics and
	 * fails before then.
	 */
	private static BlackjackCanvas canvas = null;
	/**
	 * Sized to one slot in VSERV_BCI_orgApp_Start_000, so getSplashSprite only accepts index 0
	 * after that.
	 */
	private Sprite[] splashSprites;
	/**
	 * Glyph sheet cut into a 22 by 12 grid, which gives 264 frames, three blocks of 88 selected by
	 * drawString's font style.
	 */
	private Sprite fontSprite;
	Sprite barSprite;
	Sprite buttonSprite;
	Sprite menuSprite;
	Image tempImage;
	Image backgroundImage;
	Image overlayImage;
	private Random random;
	/**
	 * These fields through textChars are drawString's working state: scan indexes, pixel cursor,
	 * width of the current word and the current word's bounds.
	 */
	private int charIndex;
	private int innerIndex;
	private int lineOffset;
	private short wordStart;
	private short cursorX;
	private short lineWidth;
	private short wordEnd;
	private short lineCount;
	private short frameOffset;
	private char currentChar;
	private int codePoint;
	private char[] textChars;

	/**
	 * Collects garbage before allocating the canvas, then shows it full screen. Any exception is
	 * printed and the canvas may be left unset.
	 */
	public void VSERV_BCI_orgApp_Start_001() {
		try{
			System.gc();
			canvas = new BlackjackCanvas();
			canvas.setFullScreenMode(true);
			this.getDisplay().setCurrent(canvas);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	public void pauseApp() {
		// nothing to do on pause
	}

	/**
	 * Requests garbage collection twice before handing control to VSERV_BCI_CLASS_000's showAtEnd.
	 * The forced flag is not read.
	 */
	public void destroyApp(boolean forced) {
		System.gc();
		Runtime.getRuntime().gc();
		(new VSERV_BCI_CLASS_000(this)).showAtEnd();
	}

	/**
	 * Loads an image resource and slices it into fw columns and fh rows. For example, a 220 by 120
	 * image with fw 22 and fh 12 gives 10 by 10 frames. Returns null when loading throws
	 * IOException, so callers get a null sprite rather than an exception.
	 */
	public final Sprite getSprite(String name, int fw, int fh ){
		try { 
			// Drops the previous image reference and collects before loading, so the old image can
			// be freed before the new one is allocated.
			tempImage = null;
			System.gc();
			tempImage = Image.createImage(name);
			return new Sprite(tempImage, tempImage.getWidth() / fw, tempImage.getHeight() / fh);
		} catch(IOException ex) {ex.printStackTrace();}
		return null;
	}
	
	/**
	 * Widens each byte to a char one for one, with no charset decoding. A negative byte
	 * sign-extends, so byte -1 becomes char 0xFFFF.
	 */
	public String getStringFromByte(byte[] d) {
		char[] c = new char[d.length];
		for (int n = 0; n < d.length; n++) {
			c[n] = (char) d[n];
		}		
		return String.valueOf(c);
	}

	/**
	 * Decodes the first length bytes of data as an image and stores it unframed in
	 * splashSprites[slot]; slot must be within the array made by VSERV_BCI_orgApp_Start_000.
	 */
	public final void getSplashSprite(byte[] data, int length, int slot){
		tempImage = Image.createImage(data, 0, length);
		splashSprites[slot] = new Sprite(tempImage);
	}

	/**
	 * Takes one raw nextInt and folds it with modulo range, then adds 1. With threshold 0 and
	 * range 13, a draw of -27 is negated to 27, gives 27 % 13 = 1 and returns 2. A draw of 40 gives
	 * 40 % 13 = 1 and also returns 2. A range of zero throws ArithmeticException.
	 */
	public short getRandom(int threshold, int range) {
		int draw = random.nextInt();
		int folded;
		// Values below threshold are negated before the modulo. Java's % keeps the sign of the
		// dividend, so the sign of the result follows the sign of the value being divided.
		if (draw < threshold) {
			folded = -draw % range;
		} else {
			folded = draw % range;
		}
		return (short) (folded + 1);

	}

	/**
	 * Vertical nudge in pixels added to a glyph's y position; positive moves it down. For example,
	 * code 44 is drawn 2 pixels lower and code 39 is drawn 5 higher. Any code not listed gets 0.
	 */
	private static short getYOffset(int ascii) {
		short offset = 0;
		switch (ascii) {
			case 32 :
			case 58 :
			case 61 :
			case 63 :
			case 46 :
			case 37 :
			case 35 :
			case 43 :
			case 45 :
			case 42 :
			case 38 :
			case 59 :
			case 33 :
				offset = 0;
				break;
			case 64 :
			case 47 :
			case 40 :
			case 41 :
			case 98 :
			case 100 :
				offset = -1;
				break;
			case 39 :
				offset = -5;
				break;
			case 44 :
				offset = 2;
				break;
			case 116 :
			case 104 :
				offset = -1;
				break;
			case 121 :
			case 106 :
			case 113 :
			case 103 :
			case 112 :
				offset = 1;
				break;
		}
		return offset;
	}

	/**
	 * Advance width in pixels for a character code, used both to measure text and to move the
	 * cursor. Codes 1 to 17 count 16 each, which includes the newline code 10. A space counts 3.
	 * Any code not listed counts 0, so it takes no room. For example, 'H' (72) counts 7 and 'i'
	 * (105) counts 3.
	 */
	private static short getCharWidth(int ascii) {
		switch (ascii) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
				return 16;
			case 32 :
			case 39 :
			case 44 :
			case 46 :
			case 105 :
			case 108 :
				return 3;
			case 33 :
			case 40 :
			case 41 :
			case 45 :
			case 73 :
			case 102 :
				return 5;
			case 35 :
			case 37 :
			case 42 :
			case 52 :
			case 64 :
			case 65 :
			case 77 :
			case 81 :
			case 87 :
			case 88 :
			case 109 :
			case 119 :
				return 8;
			case 38 :
			case 43 :
			case 47 :
			case 48 :
			case 50 :
			case 51 :
			case 53 :
			case 54 :
			case 56 :
			case 57 :
			case 63 :
			case 66 :
			case 67 :
			case 71 :
			case 72 :
			case 75 :
			case 78 :
			case 79 :
			case 82 :
			case 84 :
			case 86 :
			case 89 :
			case 90 :
			case 113 :
			case 118 :
			case 120 :
			case 121 :
			case 122 :
				return 7;
			case 49 :
			case 55 :
			case 61 :
			case 68 :
			case 69 :
			case 70 :
			case 74 :
			case 76 :
			case 80 :
			case 83 :
			case 85 :
			case 97 :
			case 98 :
			case 99 :
			case 100 :
			case 101 :
			case 103 :
			case 104 :
			case 106 :
			case 107 :
			case 110 :
			case 111 :
			case 112 :
			case 114 :
			case 115 :
			case 116 :
			case 117 :
				return 6;
			case 58 :
			case 59 :
				return 4;
		}
		return 0;
	}

/**
 * Draws text inside maxWidth pixels, wrapping at spaces and newlines and moving 12 pixels down per
 * line. Each glyph advances by its table width plus spacing. The style block (1 to 3) can change
 * to nextFontStyle once lineCount reaches switchLine.
 */
public final void drawString(String text, int x, int y, int maxWidth, int spacing, int fontStyle, int switchLine, int nextFontStyle, int align) {
    try {
        // The trailing space ensures the final word reaches the space/newline case below and gets
        // drawn.
        String s = text + " ";
        textChars = s.toCharArray();
        wordStart = 0;
        cursorX = 0;
        lineWidth = 0;
        wordEnd = 0;
        lineCount = 0;
        lineOffset = 12;
        
        // 1 = centred, 2 = right-aligned, anything else = left-aligned
        switch (align) {
            case 1:
                // Measures the whole string, trailing space included, to centre it. Text wider
                // than maxWidth is left where it is.
                for (charIndex = 0; charIndex < s.length(); charIndex++) {
                    try {
                        currentChar = textChars[charIndex];
                    } catch (Exception ex) {
                        currentChar = ' ';
                    }
                    codePoint = currentChar;
                    lineWidth += (getCharWidth(codePoint) + spacing);
                }
                if (lineWidth <= maxWidth) {
                    // Example: maxWidth 100 and a measured width of 40 shift x by 50 - 20 = 30.
                    x += maxWidth / 2 - lineWidth / 2;
                }
                lineWidth = 0;
                break;
                
            case 2:
                for (charIndex = 0; charIndex < s.length(); charIndex++) {
                    try {
                        currentChar = textChars[charIndex];
                    } catch (Exception ex) {
                        currentChar = ' ';
                    }
                    codePoint = currentChar;
                    lineWidth += (getCharWidth(codePoint) + spacing);
                }
                if (lineWidth <= maxWidth) {
                    // Example: maxWidth 100 and a measured width of 40 shift x by 60, so the text
                    // ends at the right edge.
                    x += maxWidth - lineWidth;
                }
                lineWidth = 0;
                break;
        }

        // Scans characters, adding up the width of the pending word. At each space or newline the
        // word from wordStart up to that break is either drawn on the current line or pushed to
        // the next one.
        for (charIndex = 0; charIndex < s.length(); charIndex++) {
            try {
                currentChar = textChars[charIndex];
            } catch (Exception ex) {
                currentChar = ' ';
            }
            codePoint = currentChar;
            lineWidth += (getCharWidth(codePoint) + spacing);
            
            switch (codePoint) {
                case 32:
                case 10:
                    wordEnd = (short) charIndex;
                    
                    // The word fits when the cursor plus its measured width stays within maxWidth,
                    // or when the cursor is already at the line's start, where a wrap would only
                    // measure it again. Otherwise the else branch wraps.
                    if (cursorX == 0 || cursorX + lineWidth <= maxWidth) {
                        lineWidth = 0;
                        // Starts at wordStart, which after the first word points at the previous
                        // break. That space draws nothing, because no glyph branch below handles
                        // code 32.
                        for (innerIndex = wordStart; innerIndex < wordEnd; innerIndex++) {
                            try {
                                currentChar = textChars[innerIndex];
                            } catch (Exception ex) {
                                currentChar = ' ';
                            }
                            codePoint = currentChar;
                            
                            switch (codePoint) {
                                case 10:
                                    lineWidth = 0;
                                    cursorX = 0;
                                    lineCount++;
                                    y += 12;
                                    lineOffset += 12;
                                    break;
                            }
                            
                            // each font style occupies 88 frames in the font sheet
                            switch (fontStyle) {
                                // A fontStyle outside 1 to 3 leaves frameOffset at its previous
                                // value. The field survives between calls and starts at 0 from
                                // VSERV_BCI_orgApp_Start_000.
                                case 1:
                                    frameOffset = 0;
                                    break;
                                case 2:
                                    frameOffset = 88;
                                    break;
                                case 3:
                                    frameOffset = 176;
                                    break;
                            }
                            
                            // Uppercase A to Z map to frames 0 to 25 of the style block.
                            if (codePoint >= 65 && codePoint <= 90) {
                                fontSprite.setFrame(codePoint - 65 + frameOffset);
                                fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                fontSprite.paint(canvas.screenGraphics);
                                lineWidth += (getCharWidth(codePoint) + spacing);
                                cursorX += (getCharWidth(codePoint) + spacing);
                            }
                            
                            // Lowercase a to z use codePoint - 71, so 'a' (97) lands on frame 26,
                            // right after the uppercase letters.
                            if (codePoint > 96 && codePoint < 123) {
                                fontSprite.setFrame(codePoint - 71 + frameOffset);
                                fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                fontSprite.paint(canvas.screenGraphics);
                                lineWidth += (getCharWidth(codePoint) + spacing);
                                cursorX += (getCharWidth(codePoint) + spacing);
                            }
                            
                            // Digits use codePoint + 4, so '0' (48) lands on frame 52, after the
                            // 52 letters.
                            if (codePoint > 47 && codePoint < 58) {
                                fontSprite.setFrame(codePoint + 4 + frameOffset);
                                fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                fontSprite.paint(canvas.screenGraphics);
                                lineWidth += (getCharWidth(codePoint) + spacing);
                                cursorX += (getCharWidth(codePoint) + spacing);
                            }
                            
                            // Each listed punctuation code has its own offset into the style
                            // block. Codes not listed here or above are skipped without drawing or
                            // advancing.
                            switch (codePoint) {
                                case 33:
                                    fontSprite.setFrame(codePoint + 33 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 35:
                                    fontSprite.setFrame(codePoint + 28 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 37:
                                    fontSprite.setFrame(codePoint + 31 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 38:
                                    fontSprite.setFrame(codePoint + 31 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                // The advance is a fixed 3 plus spacing here, which matches
                                // getCharWidth(39).
                                case 39:
                                    fontSprite.setFrame(codePoint + 26 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (spacing + 3);
                                    cursorX += (spacing + 3);
                                    break;
                                case 40:
                                    fontSprite.setFrame(codePoint + 30 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                // The advance is a fixed 4 plus spacing, while getCharWidth(41)
                                // gives 5 for measuring. Measured and drawn widths differ by one
                                // pixel for this character.
                                case 41:
                                    fontSprite.setFrame(codePoint + 30 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (spacing + 4);
                                    cursorX += (spacing + 4);
                                    break;
                                case 42:
                                    fontSprite.setFrame(codePoint + 20 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 43:
                                    fontSprite.setFrame(codePoint + 29 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 44:
                                    fontSprite.setFrame(codePoint + 21 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 45:
                                    fontSprite.setFrame(codePoint + 28 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 46:
                                    fontSprite.setFrame(codePoint + 18 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 47:
                                    fontSprite.setFrame(codePoint + 28 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 58:
                                    fontSprite.setFrame(codePoint + 16 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 61:
                                    fontSprite.setFrame(codePoint + 15 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 63:
                                    fontSprite.setFrame(codePoint + 4 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                                case 64:
                                    fontSprite.setFrame(codePoint + 13 + frameOffset);
                                    fontSprite.setPosition(x + cursorX, y + getYOffset(codePoint));
                                    fontSprite.paint(canvas.screenGraphics);
                                    lineWidth += (getCharWidth(codePoint) + spacing);
                                    cursorX += (getCharWidth(codePoint) + spacing);
                                    break;
                            }
                        }
                        
                        // Adds the gap after the word, equal to a space's width of 3 plus spacing.
                        cursorX += (spacing + 3);
                        wordStart = wordEnd;
                        lineWidth = 0;
                        // Incremented once per drawn word, plus once per newline above. switchLine
                        // is compared against this count.
                        lineCount++;
                        
                        // Only an exact match switches the style, so the new style applies to
                        // every word drawn after that point in this call.
                        if (lineCount == switchLine) {
                            fontStyle = nextFontStyle;
                        }
                    } else {
                        // word does not fit: wrap to the next line and redo it
                        lineWidth = 0;
                        // Wraps: the cursor returns to the left edge and y moves down 12 pixels
                        // before the word is measured again.
                        cursorX = 0;
                        y += 12;
                        lineOffset += 12;
                        // The loop increment moves rescanning to just after wordStart, so the word
                        // is measured again from the new line's start.
                        charIndex = wordStart;
                    }
                    break;
                    
                default:
                    // A single word wider than maxWidth has the current character overwritten with
                    // a space and is rescanned. This forces a break inside the word, and the
                    // overwritten character is not drawn.
                    if (lineWidth > maxWidth) {
                        textChars[charIndex] = 32;
                        charIndex--;
                    }
                    break;
            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();
        return;
    }
    
    // Clears the per-call state. The early return on an exception skips this, but the next call
    // resets these fields at its start anyway.
    textChars = null;
    wordStart = 0;
    cursorX = 0;
    wordEnd = 0;
    lineCount = 0;
}

	/**
	 * Must run before drawString or getRandom, since it creates the font sprite, the other sheets
	 * and the Random. The four sheets are 22x12, 2x1, 1x7 and 1x5 frame grids.
	 */
	public void VSERV_BCI_orgApp_Start_000(){
		splashSprites=new Sprite [1];
		fontSprite = getSprite("/a.png", 22, 12);
		barSprite = getSprite("/k.png", 2, 1);
		buttonSprite = getSprite("/e.png", 1, 7);
		menuSprite = getSprite("/f.png", 1, 5);
		
		tempImage=null;
		backgroundImage=null;
		random=new Random();
		charIndex=0;
		innerIndex=0;
		lineOffset=0;
		frameOffset=0;
		// Leaves a one-character placeholder, so textChars is not null before the first drawString
		// call.
		textChars= new char [] {'0'};

		instance = this;
	}

	/**
	 * Hands start-up to VSERV_BCI_CLASS_000's showAtStart. This method neither creates the canvas
	 * nor loads the sprites itself.
	 */
	protected void startApp() {

		(new VSERV_BCI_CLASS_000(this)).showAtStart();
	}

	

}
