/*
 * Runs the application's lifecycle and holds shared helpers for drawing, images, soft-key commands
 * and sound. startApp creates one MainCanvas, shows it, makes this MIDlet its command listener and
 * runs the canvas on its own thread. The static draw helpers all use the shared graphics field,
 * except drawClippedImage, so graphics must be assigned first; allocImages must run before any
 * indexed readImage or stored-image draw. loadSounds fills ten slots from a stream and playSound
 * plays them, keeping at most one Player current. Commands made by setCommandLabels come back
 * through commandAction as canvas key presses -6 and -7.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Most members are static, so other classes such as Sprite reach graphics and readImage without
 * holding a reference to the MIDlet.
 */
public class GMIDlet extends MIDlet implements CommandListener {

    /** Both fonts are the same bold system font. */
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * This class never assigns it, yet every static draw helper except drawClippedImage draws
     * through it.
     */
    public static Graphics graphics;
    private Display display;
    /**
     * Static so the static setCommandLabels can reach it; it stays null until startApp runs, so
     * setCommandLabels and commandAction need startApp to have run first.
     */
    private static MainCanvas canvas;
    public static Image[] images;
    // Bit 1 enables sound; changing bit 8 calls onStateChanged().
    public byte flags = 11;
    // Each slot holds either a realized Player or a short[3] tone (note, duration, volume).
    private Object[] sounds;
    /**
     * loadSounds indexes this table with a byte read after a sampled sound's data and prefixes the
     * entry with "audio/"; for example, index 1 gives "audio/x-wav".
     */
    private static final String mediaTypes[] = {
        "midi", "x-wav", "mpeg", "basic", "x-tone-seq"
    };
    /**
     * Remembers the last Player started, so the next playSound can stop it and deallocate it when
     * a different slot plays.
     */
    private Player currentPlayer;
    /** commandAction tells the two soft keys apart only by Command.OK. */
    public static Command leftCommand = new Command("", Command.OK, 0);
    /**
     * Its ITEM type makes commandAction map it to key code -7.
     */
    public static Command rightCommand = new Command("", Command.ITEM, 0);

    public void startApp()
            throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // On a resume after pauseApp, a screen is already current, so the existing canvas and
        // thread are kept rather than a second set being created.
        if (display.getCurrent() == null) {
            canvas = new MainCanvas(this);
            display.setCurrent(canvas);
            canvas.setCommandListener(this);
            (new Thread(canvas)).start();
        }
    }

    public void pauseApp() {
        // Guarded because a pause can come before startApp has built the canvas or while no game
        // screen is set.
        if (canvas != null && canvas.gameScreen != null) {
            canvas.gameScreen.hideNotify();
        }
    }

    public void destroyApp(boolean flag) {
    }

    public void exit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Reads a signed 16-bit count, then that many strings in the modified UTF-8 form of
     * DataOutputStream.writeUTF. A count of zero gives an empty array, and a negative count makes
     * the allocation throw NegativeArraySizeException.
     */
    public static String[] readStringArray(DataInputStream in)
            throws IOException {
        short count = in.readShort();
        String strings[] = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = in.readUTF();
        }

        return strings;
    }

    // Draws the number right to left from a strip of 11 glyphs (digits 0-9 and a blank),
    // with extra spacing after every third digit.
    public static void drawNumber(int imageIndex, int value, int digits, int x, int y, int spacing, boolean leadingZeros) {
        // x is the right edge of the number; with a 110-pixel strip, each glyph is 10 pixels wide,
        // and the first digit is drawn starting at x - 10.
        int digitWidth = getImageWidth(imageIndex) / 11;
        x -= digitWidth;
        for (int n = 0; n < digits; n++) {
            // Column 10 is the blank. It is kept once the value runs out, unless leading zeros are
            // wanted, while n == 0 still lets a value of 0 show one "0". For value 5 and 3 digits,
            // the result is "  5", or "005" with leadingZeros.
            int glyph = 10;
            if (value > 0) {
                glyph = value % 10;
            } else if (value == 0 && (leadingZeros || n == 0)) {
                glyph = 0;
            }
            drawClippedStoredImage(imageIndex, x, y, 11, 1, glyph, 0);
            // The step left is digitWidth + spacing, doubled after the 3rd, 6th and later digits.
            // With width 10 and spacing 1, the steps are 11, 11, 12, 11, 11, 12.
            x -= digitWidth + (n + 1 > 0 && (n + 1) % 3 == 0 ? 2 * spacing : spacing);
            value /= 10;
        }

    }

    public static void allocImages(int count) {
        images = new Image[count];
    }

    public static int getImageHeight(int index) {
        return images[index].getHeight();
    }

    public static int getImageWidth(int index) {
        return images[index].getWidth();
    }

    // Reads a length-prefixed image; a non-negative index also stores it in images
    // (keeping the old image when the length is zero).
    public static Image readImage(DataInputStream in, int index)
            throws IOException {
        Image image = null;
        if (index >= 0) {
            image = images[index];
        }
        // The length is a signed short, so one image is at most 32767 bytes, and a zero or
        // negative length decodes nothing.
        short length = in.readShort();
        if (length > 0) {
            byte data[] = new byte[length];
            in.readFully(data, 0, length);
            image = Image.createImage(data, 0, length);
            // Each decoded image is followed by a 50 ms pause; an interruption only cuts the pause
            // short.
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ex) {
            }
        }
        // With index -1, as Sprite.readFrames uses, the shared table is untouched, and a zero
        // length returns null.
        if (index >= 0) {
            images[index] = image;
        }
        return image;
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void drawStoredImage(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    // Draws one cell of an image split into a grid, restoring the previous clip afterwards.
    public static void drawClippedStoredImage(int index, int x, int y, int columns, int rows, int column, int row) {
        Image image = images[index];
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Integer division drops any remainder, so a 100-pixel image in 3 columns gives 33-pixel
        // cells.
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;
        graphics.setClip(x, y, cellWidth, cellHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Shifting the whole image left and up by the
        // cell offset puts the wanted cell inside the clip; for example, column 2 of 40-pixel
        // cells draws the image at x - 80.
        graphics.drawImage(image, x - column * cellWidth, y - row * cellHeight, 20);
        // Restoring the caller's clip keeps later drawing from being confined to this cell.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void setFlag(int i, boolean flag) {
        if (flag) {
            flags |= i;
        } else {
            flags &= ~i;
        }
        // Only a mask of exactly 8 fires the hook; a combined mask such as 9 changes bit 8 without
        // calling onStateChanged.
        if (i == 8) {
            onStateChanged();
        }
    }

    public boolean hasFlag(int i) {
        // True when any bit of the mask is set; with flags 11, hasFlag(4) is false and hasFlag(6)
        // is true.
        return (i & flags) > 0;
    }

    public void onStateChanged() {
    }

    public void onEvent(int i) {
    }

    public void playSound(int slot) {
        if ((flags & 1) > 0) {
            // Out-of-range slots and empty slots are ignored silently.
            if (slot < 0 || slot >= sounds.length || sounds[slot] == null) {
                return;
            }
            if (currentPlayer != null) {
                // A playing player is stopped before any other sound begins.
                if (currentPlayer.getState() == Player.STARTED) {
                    try {
                        currentPlayer.stop();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                // Replaying the same Player only stops it and keeps its resources. Otherwise the
                // old Player is deallocated, and a new Player is prefetched before it is started.
                if (currentPlayer != sounds[slot]) {
                    currentPlayer.deallocate();
                    if (sounds[slot] instanceof Player) {
                        try {
                            ((Player) sounds[slot]).prefetch();
                        } catch (MediaException e) {
                        }
                    }
                }
            }
            // The tone path leaves currentPlayer unchanged, so the last sampled Player is still
            // the one stopped by the next call.
            if (sounds[slot] instanceof Player) {
                currentPlayer = (Player) sounds[slot];
                try {
                    currentPlayer.start();
                } catch (MediaException e) {
                }
            } else {
                short tone[] = (short[]) sounds[slot];
                try {
                    // Manager.playTone takes a MIDI note number, a duration in milliseconds and a
                    // volume from 0 to 100.
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (MediaException e) {
                }
            }
        }
    }

    /**
     * The stream holds a short record count. Each record has a type byte, then its sound data,
     * then a short slot count with that many slot bytes, then a short that is read and discarded.
     * Type 4 is a short length, that many bytes and a media-type byte; type 5 is a note byte, a
     * duration short and a volume byte. Any other type ends loading at once.
     */
    public void loadSounds(DataInputStream in)
            throws IOException {
        // Always ten slots, replacing any earlier set; slot bytes of 10 or more throw inside the
        // record's try.
        sounds = new Object[10];
        int i = in.readShort();
        // The break on a zero or negative count turns the endless loop into a counted one; a count
        // of 0 loads nothing.
        do {
            if (i <= 0) {
                break;
            }
            --i;
            try {
                Object sound = null;
                switch (in.readByte()) {
                    case 4:
                        // A negative length throws NegativeArraySizeException, which the catch
                        // below swallows; the loop then continues from wherever the stream
                        // stopped.
                        byte data[] = new byte[in.readShort()];
                        in.readFully(data);
                        ByteArrayInputStream input = new ByteArrayInputStream(data);
                        try {
                            // The media-type byte comes after the data. A realize failure throws
                            // MediaException, which the outer catch also swallows, leaving the
                            // record's slots unassigned.
                            Player player = Manager.createPlayer(input, "audio/" + mediaTypes[in.readByte()]);
                            player.realize();
                            sound = player;
                        } finally {
                            try {
                                input.close();
                            } catch (IOException e) {
                            }
                        }
                        break;

                    case 5:
                        short tone[] = new short[3];
                        // The note is a signed byte, so stored values above 127 come out negative.
                        tone[0] = (short) in.readByte();
                        System.out.println(tone[0]);
                        tone[1] = in.readShort();
                        System.out.println(tone[1]);
                        tone[2] = (short) in.readByte();
                        System.out.println(tone[2]);
                        sound = tone;
                        break;

                    default:
                        return;
                }
                // The same sound may be assigned to several slots.
                int j = in.readShort();
                for (; j > 0; --j) {
                    sounds[in.readByte()] = sound;
                }

                in.readShort();
            } catch (Exception exception) {
            }
        } while (true);
    }

    // Commands are forwarded to the canvas as left/right soft key presses.
    public void commandAction(Command command, Displayable displayable) {
        // Commands are mapped only by type, OK versus anything else, so any added command of
        // another type also arrives as -7.
        if (command.getCommandType() == Command.OK) {
            canvas.keyPressed(-6);
        } else {
            canvas.keyPressed(-7);
        }
    }

    /**
     * A null label counts as an empty one. A changed label is applied by removing the old Command
     * and adding a new one, while an unchanged label leaves the canvas's commands alone.
     */
    public static void setCommandLabels(String leftLabel, String rightLabel) {
        if (leftLabel == null) {
            leftLabel = "";
        }
        if (rightLabel == null) {
            rightLabel = "";
        }
        if (!leftCommand.getLabel().equals(leftLabel)) {
            canvas.removeCommand(leftCommand);
            leftCommand = new Command(leftLabel, Command.OK, 0);
            canvas.addCommand(leftCommand);
        }
        if (!rightCommand.getLabel().equals(rightLabel)) {
            canvas.removeCommand(rightCommand);
            rightCommand = new Command(rightLabel, Command.ITEM, 0);
            canvas.addCommand(rightCommand);
        }
    }

    // Like drawClippedStoredImage, but on the given graphics and leaving the clip set.
    public static void drawClippedImage(Graphics g, int index, int x, int y, int columns, int rows, int column, int row) {
        // The caller must save and restore the clip on g, because this leaves it set to the drawn
        // cell.
        Image image = images[index];
        int cellWidth = image.getWidth() / columns;
        int cellHeight = image.getHeight() / rows;
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(image, x - column * cellWidth, y - row * cellHeight, 20);
    }
}
