/*
 * Runs the game's outer shell on a MIDP canvas. run loads texts, images, the level count, sprite
 * data and sounds from bundled resources behind a logo and a progress bar. It then restores
 * settings, save slots and high scores from record store "s" and builds the menus. showScreen
 * switches between ScreenViews and keeps a one-step parent link to the screen each one replaced,
 * while paint draws the tiled background, the header image and the current screen. onItemAction
 * starts, restarts, resumes or quits the GameScreen, and endLevel hands control back when a level
 * ends; state is -1 while loading, 1 while the GameScreen is on the display and 2 for menus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas and application controller for a 2D game.
 *
 * This class extends Canvas and implements Runnable to load the resources.
 * It manages the following:
 *
 * - Screen rendering and transitions (main menu, game menu, scores)
 * - Input handling from both canvas and menu items
 * - Persistence of player data, scores, and save slots
 */
public class MainCanvas extends Canvas implements Runnable {

    /** Index of a notice text shown instead of starting a game, or -1 */
    private int noticeText = -1;

    /**
     * Strings read from resource /st in run. Every label and message is looked up by index, so no
     * menu or score screen can be built before run has loaded them.
     */
    public static String[] texts;

    private static final String[] SYSTEM_PROPERTY_KEYS = {
        "microedition.configuration",
        "microedition.profiles",
        "microedition.platform",
        "microedition.locale",
        "microedition.encoding"
    };

    public GMIDlet midlet;

    /**
     * Set while a level runs. endLevel and quitToMenuItem stop it and null it, and starting a game
     * stops any previous instance before creating a new one.
     */
    public GameScreen gameScreen;

    public Display display;

    /**
     * Items are matched by identity in onItemAction, so each must stay the single instance that
     * run creates.
     */
    public MenuItem newGameItem;
    public MenuItem continueItem;
    public MenuItem settingsItem;
    /** Exit application menu item */
    public MenuItem exitItem;
    public MenuItem restartItem;
    public MenuItem helpItem;
    public MenuItem aboutItem;
    public MenuItem rankingItem;
    public MenuItem quitToMenuItem;
    /**
     * Built with a label and mainMenu as target; noticeBackLink is the same but uses the texts[15]
     * label.
     */
    public MenuItem mainMenuLink;
    public MenuItem noticeBackLink;
    public MenuItem resumeItem;
    private MenuItem loadItem;
    private MenuItem saveItem;
    private MenuItem clearScoresItem;
    private MenuItem auxiliaryItem;

    /** Screen shown again after the score table */
    private ScreenView returnScreen;

    /**
     * Two-label item. Value 0 is shown when midlet flag 1 is set and 1 when it is not; selecting
     * it writes the choice back into that flag.
     */
    private MenuItem soundToggle;
    /**
     * Created anew each time settings opens and nulled once it is used.
     */
    private MenuItem settingsBackItem;
    /**
     * Created the first time clearing is requested, then reused.
     */
    private MenuItem confirmClearItem;
    /** Cancel download request menu item */
    private MenuItem cancelItem;

    /**
     * Byte data[0] holds the fill value, raised towards 100 during loading. The same item is
     * reused on the level start screen, which resets it to 0.
     */
    public MenuItem progressBar;

    /** Save slots, slotSize bytes each */
    private byte[] slotData;

    /** Main menu screen container */
    public ScreenView mainMenu;

    /** Game options menu screen */
    public ScreenView gameMenu;

    /** Current active screen */
    public ScreenView currentScreen;

    /** Current application state: -1=loading, 1=game active, 2=menu */
    private int state = -1;

    /**
     * Slot screens currently on offer. onItemAction treats a selection as a slot pick when its
     * owner is one of these, and showScreen clears loadScreen when any other screen appears.
     */
    private ScreenView loadScreen;
    private ScreenView saveScreen;

    /** Height taken by the header image above the screens */
    public int headerHeight = 2;

    /**
     * Share of the progress bar given to image loading; the rest is set in fixed steps of 90, 95
     * and 100 later in run.
     */
    private final int loadProgressLimit = 80;

    /**
     * Zero-based index of the level to play. endLevel increments it after a win, and the run is
     * over once it reaches levelCount.
     */
    public int level;

    /** Saved level for the save system */
    public int savedLives;

    /** Saved score for the save system */
    public long score;

    /** Splash/loading screen image */
    private Image loadingLogo;

    /**
     * run does its loading work only while this is 0, the value the constructor sets.
     */
    private int loadPhase;

    /**
     * Set by the cancel item and reset at the start of run.
     */
    private boolean cancelled;

    /**
     * Holds an HttpConnection or an InputStream; the cancel item closes whichever it is.
     */
    private Object openConnection;

    /** Player's saved name for high scores */
    private String playerName;

    /**
     * Persisted as the second UTF string of the record.
     */
    private String savedText;

    /** Server endpoint URL for network communication */
    public static String serverUrl = "http://www.scores.example/wap/";

    /**
     * Seeded with the start time; supplies the per-save keys used to scramble slot data.
     */
    private Random random;

    /**
     * Read from resource /l; selects the sprite that run attaches to ScreenView.sprite.
     */
    public int spriteId;

    /** Start time of the current game (ms) */
    public long startTime;

    /** Free heap memory at application start */
    public long freeMemory;

    /** Characters stored XOR-ed with 5 */
    public char[] maskedChars;

    private int spareCounter;

    /**
     * Set to 18 in run. Slot i starts at byte i * 18, so this value governs reading, writing and
     * the slot screen offsets.
     */
    private static int slotSize;

    /** Number of levels of the game */
    public int levelCount;

    /**
     * Five scores in descending order, with names at the same index. A 0 score marks an empty
     * place and ends the filled part of the table.
     */
    private long[] highScores;
    private String[] highScoreNames;

    /**
     * Score of the most recent finished level; cleared when the table is reset.
     */
    private long lastScore;

    /**
     * Time in ms when endLevel last ran.
     */
    private long levelEndTime;

    private StringBuffer messageText;
    private StringBuffer scratchText;

    /**
     * Only sets fields. Resources, texts and menus are created later in run, so no screen can be
     * shown before run has finished.
     */
    public MainCanvas(GMIDlet midlet) {
        savedLives = -1;
        loadPhase = 0;
        spriteId = 0;
        maskedChars = new char[]{72, 76, 65, 105, 96, 113, 40, 79, 100, 119, 40, 80, 87, 73};
        spareCounter = 0;
        levelCount = 1;
        messageText = new StringBuffer(10);
        scratchText = new StringBuffer(10);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        savedText = "";
        playerName = "";
        // Each char is XOR-ed with 5 in place, so maskedChars holds its plain form once
        // construction ends. Running this loop a second time would mask it again.
        for (int i = 0; i < maskedChars.length; i++) {
            maskedChars[i] = (char) (maskedChars[i] ^ 5);
        }
        // Seeded with the current time so that each session draws different scramble keys.
        random = new Random(System.currentTimeMillis());
    }

    public void paint(Graphics g) {
        // Stored first so the static GMIDlet draw helpers paint onto this Graphics.
        GMIDlet.graphics = g;
        // The translation is reset and the clip widened to the whole canvas because a previous
        // paint or ScreenView may have left them changed.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        if (currentScreen != null) {
            // Outside loading, background image 15 is tiled from the top-left corner in steps of
            // its own size (anchor 20 is TOP|LEFT). The last row and column may overhang the
            // canvas edge.
            if (state != -1) {
                for (int i = 0; i < getHeight(); i += GMIDlet.getImageHeight(15)) {
                    for (int i2 = 0; i2 < getWidth(); i2 += GMIDlet.getImageWidth(15)) {
                        GMIDlet.drawStoredImage(15, i2, i, 20);
                    }
                }
                // Image 0 is the header, centred horizontally 2 pixels from the top (anchor 17 is
                // HCENTER|TOP). Shifting by headerHeight - 5, where headerHeight is that image's
                // height + 7, places the screen's origin exactly where the header ends.
                GMIDlet.drawStoredImage(0, getWidth() >> 1, 2, 17);
                g.translate(-g.getTranslateX(), (headerHeight - 5) - g.getTranslateY());
            } else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // Every screen is built 6 pixels narrower than the canvas, so this 3-pixel shift
            // leaves an equal margin on both sides.
            g.translate(3 - g.getTranslateX(), 0);
            currentScreen.paint(g);
        } else if (loadingLogo != null) {
            g.setColor(0);          // fills whole screen
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawImage(loadingLogo, getWidth() >> 1, getHeight() >> 1, 3);
            loadingLogo = null;  // freed as soon as the first paint is done
        }
        // The origin is restored so later drawing does not inherit the screen offsets.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Loads and displays a resource file containing formatted text.
     *
     * @param name Name of the resource file ("he" for help, "ab" for about)
     */
    private void showResourcePage(String name) {
        // The resource holds a short count followed by that many UTF strings, each added as type-2
        // text. Any failure, including a missing resource, is swallowed and the current screen
        // stays as it was.
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            ScreenView page = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
            page.lineGap = 20;
            page.columnCount = 1;
            short numberOfStrings = dataInputStream.readShort();
            for (int i = 0; i < numberOfStrings; i++) {
                page.addText(2, dataInputStream.readUTF());
            }
            dataInputStream.close();
            // The about page gets a last line made of texts[37] and the MIDlet-Version attribute
            // of the application.
            if (name.equals("ab")) {
                page.addText(1, new StringBuffer().append(texts[37]).append(": ").append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            page.rightItem = ScreenView.backLink;
            page.layout();
            showScreen(page);
        } catch (Exception e) {
        }
    }

    /**
     * Writes, in order: the flags byte, playerName, savedText, two key bytes, the slot bytes in
     * reverse order and scrambled, then five pairs of a score long and a name UTF. run reads the
     * fields back in this same order, so the two methods must change together.
     */
    public void saveRecords() {
        try {
            ByteArrayOutputStream sb = new ByteArrayOutputStream(150);
            DataOutputStream dataOutputStream = new DataOutputStream(sb);
            dataOutputStream.writeByte(midlet.flags);
            dataOutputStream.writeUTF(playerName);
            dataOutputStream.writeUTF(savedText);
            // num1 lands in 1..253 and num2 in 1..7, because the remainder lies in -252..252
            // before abs. Both are written unscrambled so the loader can rebuild the same key
            // sequence.
            int num1 = 1 + Math.abs(random.nextInt() % 253);
            int num2 = 1 + Math.abs(random.nextInt() % 7);
            dataOutputStream.writeByte(num1);
            dataOutputStream.writeByte(num2);
            // slot data is stored scrambled, last byte first
            for (int i = slotData.length - 1; i >= 0; i--) {
                dataOutputStream.writeByte((byte) scramble(num1, num2, slotData[i]));
                // Each later byte uses the next key pair: num1 wraps as a byte and num2 cycles
                // through 0..7, where shift 0 leaves the XOR-ed byte unrotated. The loading loop
                // advances its copies in exactly this way.
                num1 = (byte) (num1 + 1);
                num2 = (byte) ((num2 + 1) % 8);
            }
            for (int i3 = 0; i3 < 5; i3++) {
                dataOutputStream.writeLong(highScores[i3]);
                // Empty places are written as "" because writeUTF cannot encode null. After a
                // reload they come back as "" rather than null.
                if (highScoreNames[i3] != null) {
                    dataOutputStream.writeUTF(highScoreNames[i3]);
                } else {
                    dataOutputStream.writeUTF("");
                }

            }
            sb.close();
            dataOutputStream.close();
            // toByteArray still returns the full buffer after close, since closing a
            // ByteArrayOutputStream has no effect on its contents.
            byte[] byteArray = sb.toByteArray();

            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("s", true);

                // The store holds a single record. Record 1 is overwritten once it exists;
                // otherwise it is added, and the first record added to a new store gets id 1.
                // Store errors are ignored, so a failed save is silently lost.
                int numRecords = rs.getNumRecords();
                if (numRecords == 0) {
                    rs.addRecord(byteArray, 0, byteArray.length);
                } else {
                    rs.setRecord(1, byteArray, 0, byteArray.length);
                }

            } catch (RecordStoreException ex) {
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                }
            }

        } catch (IOException e) {
        }
    }

    /**
     * Ends a level. When it was won, the level counter advances; if levels remain, the screen
     * offers Continue and Save. Otherwise the run is over and the score is recorded. gameScreen
     * must be non-null, since it is stopped here.
     */
    public void endLevel(ScreenView resultScreen, boolean won, long levelScore, int lives) {
        // A win moves level on and keeps the score and lives that Continue or Save will carry
        // forward.
        if (won) {
            level++;
            score = levelScore;
            this.savedLives = lives;

            // Levels remain, so Continue and Save are offered. Example with levelCount 3: winning
            // level index 1 makes level 2, which is still below 3.
            if (level < levelCount) {
                resultScreen.leftItem = continueItem;
                resultScreen.rightItem = saveItem;
                resultScreen.owner = this;
            } else {
                resultScreen.rightItem = mainMenuLink;
                // After the last level, Restart is offered only in a single-level game; otherwise
                // only the main-menu link remains.
                if (levelCount == 1) {
                    resultScreen.leftItem = restartItem;
                    resultScreen.owner = this;
                }
            }
        } else {
            // On a loss level is unchanged, so Restart replays the same level.
            resultScreen.leftItem = restartItem;
            resultScreen.rightItem = mainMenuLink;
            resultScreen.owner = this;
        }

        // The state becomes 2 before the game is stopped, so keyPressed from now on routes keys to
        // the current ScreenView.
        state = 2;

        // Requires a running gameScreen; a null one here throws.
        gameScreen.stop();
        gameScreen = null;

        lastScore = levelScore;

        levelEndTime = System.currentTimeMillis();
        ScreenView endScreen = resultScreen;

        // A loss, or a win that used up the last level, ends the run. insertScore returns the
        // place taken or -1, and only a placed score is saved and shown. Example: levelCount 3 and
        // a win on level index 2 gives level 3, so the score is recorded.
        if (!won
                || (won && level >= levelCount)) {
            // game over or last level finished: record the score
            int id;
            if ((id = insertScore(lastScore)) >= 0) {
                saveRecords();
                endScreen = buildScoreScreen(id);
            }
        }

        // When the score table replaces the result screen, its left item (labelled texts[0]) leads
        // back to the result screen and its right item is removed. returnScreen remembers the
        // result screen.
        if (endScreen != resultScreen) {
            endScreen.leftItem = new MenuItem(5, new Object[]{
                        texts[0],
                        resultScreen});
            endScreen.rightItem = null;
            endScreen.owner = this;
            returnScreen = resultScreen;
        }
        showScreen(endScreen);

        // Sound 1 is played for a win and sound 2 for a loss.
        midlet.playSound(won ? 1 : 2);
    }

    public void run() {
        cancelled = false;

        long timeout = 0L;
        // All loading happens in this block, on the thread that runs this Runnable.
        if (loadPhase == 0) {
            try {
                // Any non-empty Server application property switches serverUrl to the test host.
                String server = midlet.getAppProperty("Server");
                if (server != null && server.length() > 0) {
                    serverUrl = "http://test.scores.example/wap/";
                }

                //read common text data
                DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/st"));
                // Texts are loaded first because every screen built below uses them.
                texts = GMIDlet.readStringArray(dataInputStream);
                dataInputStream.close();
                {
                    //read and show logo
                    try {
                        // The logo is shown for 2 s. paint draws it once and releases it. Any
                        // failure here only skips the logo.
                        dataInputStream = new DataInputStream(getClass().getResourceAsStream("/br"));
                        loadingLogo = GMIDlet.readImage(dataInputStream, -1);
                        dataInputStream.close();
                        // Making the canvas current brings a paint; if it already is current, a
                        // repaint is requested instead.
                        if (display.getCurrent() != this) {
                            display.setCurrent(this);
                        } else {
                            repaint();
                        }
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                    }
                }

                // The deadline starts after the logo. The sleep near the end of run keeps the
                // loading screen up until it passes.
                timeout = System.currentTimeMillis() + 3000;

                // ScreenView needs these static references before any ScreenView is built below.
                ScreenView.display = display;
                ScreenView.mainCanvas = this;

                //read and init images
                dataInputStream = new DataInputStream(getClass().getResourceAsStream("/l"));

                // /l starts with the image count. The first two images are read before the loading
                // screen is built, because that screen shows them and headerHeight depends on
                // image 0.
                short numImages = dataInputStream.readShort();
                GMIDlet.allocImages(numImages);
                int numLoadedImages = 0;

                //logo loading bar
                GMIDlet.readImage(dataInputStream, numLoadedImages++);

                //logo loading bar fill
                GMIDlet.readImage(dataInputStream, numLoadedImages++);

                headerHeight = GMIDlet.getImageHeight(0) + 7;

                ScreenView loadingScreen = new ScreenView(getWidth() - 6, getHeight());
                loadingScreen.topOffset = 0;
                MenuItem headerItem = new MenuItem(6, new byte[]{0, 17});
                // The height left after images 0 and 1 and 10 spare pixels is split into thirds,
                // and the bar gets the same gap so the items are evenly spaced. Example: canvas
                // 208 high with images 40 and 18 high gives (208 - 40 - 18 - 10) / 3 = 46.
                headerItem.gap = (getHeight() - GMIDlet.getImageHeight(0) - GMIDlet.getImageHeight(1) - 10) / 3;
                loadingScreen.addItem(headerItem);
                MenuItem loadingStatus = new MenuItem(6, new byte[]{1, 17});
                loadingStatus.gap = 0;
                loadingScreen.addItem(loadingStatus);

                progressBar = new MenuItem(7, new byte[]{0, 70, 10});
                progressBar.gap = headerItem.gap;
                loadingScreen.addItem(progressBar);
                loadingScreen.layout();

                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                showScreen(loadingScreen);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex1) {
                }
                //load images
                int progressStep = loadProgressLimit / (numImages - numLoadedImages);
                while (numLoadedImages < GMIDlet.images.length) {
                    GMIDlet.readImage(dataInputStream, numLoadedImages++);
                    ((byte[]) progressBar.data)[0] += progressStep;
                    repaint();
                    try {
                        // The pause after each image gives the bar's repaint a chance to be drawn.
                        Thread.sleep(200);
                    } catch (InterruptedException ex1) {
                    }
                }

                // After the images, /l holds the level count, the sprite template count, the
                // sprite id and the sound data, and they must be read in that order.
                levelCount = dataInputStream.readByte();
                GameScreen.initLayout(getWidth(), getHeight(), isDoubleBuffered(), levelCount);

                // Allocated only once: 5 slots of 18 bytes, 90 bytes in all, all zero until a
                // record is read.
                if (slotData == null) {
                    // 18 bytes per slot: score long, level byte, savedLives byte, startTime long.
                    slotSize = 18;
                    slotData = new byte[5 * slotSize];
                }

                Sprite.templates = new Sprite[dataInputStream.readByte()];
                spriteId = dataInputStream.readByte();

                midlet.loadSounds(dataInputStream);

                dataInputStream.close();

                ScreenView.display = display;
                ScreenView.mainCanvas = this;
            } catch (IOException ex1) {
            }

            ((byte[]) progressBar.data)[0] = loadProgressLimit;

            // Measured after all resources have been loaded.
            freeMemory = Runtime.getRuntime().freeMemory();

            //for save system
            Exception loadException = null;
            DataInputStream input = null;
            RecordStore rs = null;
            try {
                // Opening with false throws when the store does not exist. Any failure here
                // deletes the store, so the next save starts from a fresh one.
                rs = RecordStore.openRecordStore("s", false);
                input = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } catch (Exception ex) {
                loadException = ex;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException ex1) {
                }
                //delete when unreadable
                try {
                    if (loadException != null) {
                        RecordStore.deleteRecordStore("s");
                    }
                } catch (RecordStoreException ex1) {
                }
            }

            // Fresh tables are created before reading, so a failed read leaves them empty.
            highScores = new long[5];
            highScoreNames = new String[5];

            // When no record was read, input is null and the first read throws, which leads to the
            // reset branch. Fields must be read in exactly the order saveRecords writes them.
            try {
                midlet.flags = input.readByte();
                playerName = input.readUTF();
                savedText = input.readUTF();
                byte readSeed = input.readByte();
                byte num2 = input.readByte();
                // Runs in the same reverse order as saving, with the key pair advanced
                // identically, so each byte is unscrambled with the key it was scrambled with.
                for (int i5 = slotData.length - 1; i5 >= 0; i5--) {
                    slotData[i5] = (byte) unscramble(readSeed, num2, input.readByte());
                    readSeed++;
                    num2 = (byte) ((num2 + 1) % 8);
                }
                for (int i10 = 0; i10 < 5; i10++) {
                    highScores[i10] = input.readLong();
                    highScoreNames[i10] = input.readUTF();
                }

            } catch (Exception ex2) {
                //no data or corrupted data
                for (int i4 = 0; i4 < 5; i4++) {
                    highScores[i4] = 0;
                    highScoreNames[i4] = null;
                }
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ex2) {
                }
            }

            ((byte[]) progressBar.data)[0] = 90;
            repaint();
            // Sprites are clipped to the full canvas while menus are shown; showScreen narrows
            // this to the game view during play.
            Sprite.clipRight = getWidth();
            Sprite.clipBottom = getHeight();

            ScreenView.sprite = new Sprite(spriteId);
            ScreenView.sprite.reset();
            ScreenView.sprite.setVisible(true);
            ScreenView.sprite.play();
            ScreenView.sprite.loopCount = -1;

            //Create Main Menu
            mainMenu = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
            mainMenu.wide = true;

            newGameItem = new MenuItem(0, texts[4]);
            loadItem = new MenuItem(0, texts[31]);
            saveItem = new MenuItem(0, texts[32]);
            rankingItem = new MenuItem(0, texts[39]);
            clearScoresItem = new MenuItem(0, texts[40]);
            settingsItem = new MenuItem(0, texts[3]);
            helpItem = new MenuItem(0, texts[7]);
            aboutItem = new MenuItem(0, texts[8]);
            exitItem = new MenuItem(0, texts[1]);
            cancelItem = new MenuItem(0, texts[45]);
            auxiliaryItem = new MenuItem(0, texts[43]);

            // The order of addItem calls fixes the order of the main menu rows.
            mainMenu.addItem(newGameItem);
            mainMenu.addItem(loadItem);
            mainMenu.addItem(rankingItem);
            mainMenu.addItem(settingsItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(aboutItem);
            mainMenu.addItem(exitItem);

            mainMenu.layout();
            mainMenu.owner = this;

            resumeItem = new MenuItem(0, texts[28]);
            continueItem = new MenuItem(0, texts[6]);

            mainMenuLink = new MenuItem(5, new Object[]{
                        texts[2],
                        mainMenu});
            noticeBackLink = new MenuItem(5, new Object[]{
                        texts[15],
                        mainMenu});
            restartItem = new MenuItem(0, texts[5]);
            quitToMenuItem = new MenuItem(0, texts[14]);

            // settingsItem and helpItem are shared with the main menu. Since onItemAction matches
            // by identity, they act the same in both menus.
            gameMenu = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
            gameMenu.wide = true;
            gameMenu.addItem(restartItem);
            gameMenu.addItem(settingsItem);
            gameMenu.addItem(helpItem);
            gameMenu.addItem(quitToMenuItem);
            // The right soft item resumes play; onItemAction turns it into showScreen(null).
            gameMenu.rightItem = resumeItem;
            gameMenu.wide = true;

            gameMenu.layout();
            gameMenu.owner = this;

            midlet.playSound(0);

            ((byte[]) progressBar.data)[0] = 95;
            repaint();

            String[] soundItemsTexts = new String[]{texts[25], texts[26]};
            soundToggle = new MenuItem(0, soundItemsTexts);

            // Any canvas height other than 127 sets noticeText. New game, continue and restart
            // then show texts[34] instead of starting play.
            if (getHeight() != 127) {
                noticeText = 34;
            }

            ((byte[]) progressBar.data)[0] = 100;
            repaint();
            // keep the loading screen until the timeout is reached
            long sleepTimeout = timeout - System.currentTimeMillis();
            if (sleepTimeout > 0) {
                try {
                    Thread.sleep(sleepTimeout);
                } catch (InterruptedException ex1) {
                }
            }

            // Releases image 1, read for the loading screen, once loading is complete.
            GMIDlet.images[1] = null;

            midlet.onStateChanged();

            // The main menu replaces the loading screen and menu state begins.
            showScreen(mainMenu);
            state = 2;
        }
    }

    /**
     * Formats a score value for display.
     *
     * @param score Score value to format
     * @return Formatted score
     */
    public static String formatScore(long score) {
        // Plain decimal digits with no grouping; buildScoreScreen uses it for each row.
        return Long.toString(score);
    }

    public void keyPressed(int keyCode) {
        // During play only key code -6 is handled here, and it opens the game menu unless the game
        // screen shows message lines. In all other states each key goes to the current ScreenView.
        if (state == 1) {
            if (keyCode == -6 && gameScreen.messageLines == null) {
                // open menu screen
                gameScreen.hideNotify();
                // The game menu is laid out again before it is shown.
                gameMenu.layout();
                showScreen(gameMenu);
                state = 2;
                Thread.yield();
            }
        } else {
            if (currentScreen != null) {
                currentScreen.onEvent(keyCode);
            }
        }
    }

    public void onItemAction(MenuItem item, ScreenView owner) {
        if (item == null) {
            return;
        }
        // The first if/else handles the screen-only items or starts a game. The else-if chain
        // after it is then checked as well, so one call can pass through both parts.
        if (item != newGameItem
                && item != continueItem
                && item != restartItem) {
            if (item == resumeItem) {
                showScreen(null);
            } else if (item == aboutItem) {
                showResourcePage("ab");
            } else if (item == helpItem) {
                showResourcePage("he");
            } else if (item == clearScoresItem) {
                ScreenView confirmScreen = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
                confirmScreen.addText(2, texts[49]);
                if (confirmClearItem == null) {
                    confirmClearItem = new MenuItem(0, texts[35]);
                }
                confirmScreen.leftItem = confirmClearItem;
                confirmScreen.rightItem = new MenuItem(5, new Object[]{
                            texts[36],
                            owner});
                confirmScreen.owner = this;
                confirmScreen.layout();
                showScreen(confirmScreen);
            } else if (item == confirmClearItem) {
                highScores = new long[5];
                highScoreNames = new String[5];
                lastScore = 0;
                saveRecords();
                ScreenView highScoreScreen = buildScoreScreen(-1);
                highScoreScreen.leftItem = owner.parent.leftItem;
                highScoreScreen.rightItem = null;
                showScreen(highScoreScreen);
            }
        } else {
            // Only a new game resets level, savedLives and score. Continue keeps them, so it
            // resumes after the last won level or a loaded slot, and restart replays the current
            // level.
            if (item == newGameItem) {
                //start from level 1
                level = 0;
                savedLives = -1;
                score = 0;
            }
            // The && binds before the ||, so startTime is reset for a new game, or for a restart
            // at level 0. Otherwise the time from earlier play or from a loaded slot is kept.
            if (item == newGameItem
                    || item == restartItem && level == 0) {
                startTime = System.currentTimeMillis();
            }

            // With a notice set, the game is not started; the notice screen links back to the main
            // menu.
            if (noticeText >= 0) {
                currentScreen = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
                currentScreen.lineGap = 20;
                currentScreen.columnCount = 1;

                currentScreen.addText(2, texts[noticeText]);
                currentScreen.rightItem = noticeBackLink;
                currentScreen.layout();

                showScreen(currentScreen);
                return;
            }

            if (gameScreen != null) {
                gameScreen.stop();
                gameScreen = null;
            }
            gameScreen = new GameScreen(this);
            // The game screen gets an OK command labelled texts[2], handled by the midlet as its
            // command listener.
            gameScreen.addCommand(new Command(texts[2], Command.OK, 0));
            gameScreen.setCommandListener(midlet);

            // Showing the level start screen also clears loadScreen. So when this call came from a
            // slot load, the slot branch below cannot match again.
            showScreen(buildLevelStartScreen(progressBar));

            gameScreen.start("/", level);
        }
        // The score table links back to the main menu. Clearing is offered only when at least one
        // score exists, which shows in highScores[0] being non-zero.
        if (item == rankingItem) {
            ScreenView highScoreScreen = buildScoreScreen(-1);
            highScoreScreen.leftItem = new MenuItem(5, new Object[]{
                        texts[0],
                        mainMenu});
            //if no score exist, there is nothing to clear
            if (highScores[0] == 0) {
                highScoreScreen.rightItem = null;
            } else {
                highScoreScreen.rightItem = clearScoresItem;
            }
            showScreen(highScoreScreen);
        }
        // Sets cancelled and closes whichever connection is open; close errors are ignored.
        if (item == cancelItem) {
            //try to cancel connection
            cancelled = true;

            if (openConnection != null) {
                try {
                    if (openConnection instanceof HttpConnection) {
                        ((HttpConnection) openConnection).close();

                    } else if (openConnection instanceof InputStream) {
                        ((InputStream) openConnection).close();
                    }

                } catch (IOException ex) {
                }
            }

            // The cancel item is removed from the screen once it has been used.
            if (currentScreen.rightItem == cancelItem) {
                currentScreen.rightItem = null;
                repaint();
            }
        } else if (item == exitItem) {
            midlet.exit();
        } else if (item == quitToMenuItem) {
            // Requires a running gameScreen.
            gameScreen.stop();
            gameScreen = null;
            showScreen(mainMenu);
        } else if (item == settingsItem) {
            ScreenView settingsScreen = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
            settingsScreen.wide = true;
            settingsScreen.addText(1, texts[22]);
            //value 0 is on, 1 is off
            soundToggle.setValue(midlet.hasFlag(1) ? 0 : 1);

            settingsScreen.addItem(soundToggle);

            settingsBackItem = new MenuItem(0, texts[15]);
            settingsScreen.rightItem = settingsBackItem;

            settingsScreen.owner = this;
            settingsScreen.layout();
            showScreen(settingsScreen);
        } else if (item == soundToggle) {
            //change sound mode
            midlet.setFlag(1, soundToggle.getValue() == 0);
        } else if (item == settingsBackItem) {
            // Saving here persists the sound flag. The screen then returns to whichever menu
            // opened settings, held in owner.parent.
            settingsBackItem = null;
            saveRecords();
            showScreen(owner.parent);
        } else if (item == loadItem) {
            loadScreen = buildSlotScreen(true);
            showScreen(loadScreen);
        } else if (item == saveItem) {
            saveScreen = buildSlotScreen(false);
            showScreen(saveScreen);
        } else if (loadScreen != null
                && owner == loadScreen) {
            if (item != null) {
                // Slot i covers bytes i * 18 to i * 18 + 17, so picking the third row (index 2)
                // reads from offset 36. Every slot has a row, so the row index equals the slot
                // index.
                DataInputStream savedDataInputStream = new DataInputStream(new ByteArrayInputStream(slotData, owner.selectedIndex * slotSize, slotSize));
                try {
                    score = savedDataInputStream.readLong();
                    level = savedDataInputStream.readByte();
                    savedLives = savedDataInputStream.readByte();
                    startTime = savedDataInputStream.readLong();
                } catch (IOException ex) {
                }
                // Continues as if Continue had been chosen, using the values just loaded.
                onItemAction(continueItem, owner);
            }
        } else if (saveScreen != null
                && owner == saveScreen && item != null) {
            ByteArrayOutputStream byteStream1 = new ByteArrayOutputStream();
            DataOutputStream byteOutputStream2 = new DataOutputStream(byteStream1);
            try {
                byteOutputStream2.writeLong(score);
                byteOutputStream2.writeByte(level);
                byteOutputStream2.writeByte(savedLives);
                byteOutputStream2.writeLong(startTime);
                byteOutputStream2.close();
                // Exactly slotSize bytes are produced: 8 + 1 + 1 + 8. level and savedLives are
                // kept as one byte each, so savedLives -1 reads back as -1 and values outside
                // -128..127 wrap.
                System.arraycopy(byteStream1.toByteArray(), 0, slotData, owner.selectedIndex * slotSize, slotSize);
            } catch (IOException ex) {
            }
            // The whole record is rewritten. The result screen then replaces its Save item with
            // the main-menu link and is shown again.
            saveRecords();
            owner.parent.rightItem = mainMenuLink;
            showScreen(owner.parent);
        }
    }

    /**
     * Creates the screen shown while a level is being started, with a title
     * and a progress bar.
     *
     * @param barItem Existing progress bar item to use, or null for a new one
     * @return Screen view with layout completed
     */
    private ScreenView buildLevelStartScreen(MenuItem barItem) {
        // Passing progressBar reuses the loading bar; passing null builds a new bar and makes the
        // screen wide.
        ScreenView startScreen = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
        MenuItem titleItem = new MenuItem(1, texts[10]);
        startScreen.addItem(titleItem);
        if (barItem == null) {
            barItem = new MenuItem(7, new byte[]{0, 70, 10, 10});
            startScreen.wide = true;
        }
        // The free height is split into thirds, using the title's gap from before this assignment.
        // Example: height 180, topOffset 0, both gaps 0, title 20 high and bar 10 high gives 150 /
        // 3 = 50, which the bar then also takes as its gap.
        titleItem.gap = (startScreen.height - startScreen.topOffset - titleItem.gap - titleItem.getHeight() - barItem.gap - barItem.getHeight()) / 3;
        barItem.gap = titleItem.gap;
        startScreen.addItem(barItem);
        ((byte[]) barItem.data)[0] = 0;
        startScreen.owner = this;
        startScreen.layout();
        return startScreen;
    }

    public int mapKeyCode(int keyCode) {

        // mirror the keys while the player faces left
        if (GameScreen.player.forcedDirection == Sprite.DIR_LEFT) {
            switch (keyCode) {
                case -4:
                    keyCode = -3;
                    break;

                case -3:
                    keyCode = -4;
                    break;

                // This mapping is one-way: 42 becomes 35, but 35 is not mapped back.
                case 42:
                    keyCode = 35;
                    break;

                case 49:
                    keyCode = 51;
                    break;

                case 51:
                    keyCode = 49;
                    break;

                case 52:
                    keyCode = 54;
                    break;

                case 54:
                    keyCode = 52;
                    break;

                case 55:
                    keyCode = 57;
                    break;

                case 57:
                    keyCode = 55;
                    break;

                default:
                    break;
            }
        }

        // Each key becomes an action code from 1 to 9, or -1 when not mapped. Example: while the
        // player faces left, key 4 (52) is first swapped to 54 and then returns 2, the code that
        // key 6 gives when facing right.
        switch (keyCode) {
            case -10:
            case -5:
            case 53:                 // 5
                return 9;

            case -4:
            case 54:                 // 6
                return 2;

            case -3:
            case 52:                 // 4
                return 1;

            case -2:
            case 55:                 // 7
                return 5;

            case -1:
            case 50:                 // 2
                return 7;

            case 49:                 // 1
                return 6;

            case 51:                 // 3
                return 3;

            case 56:                 // 8
                return 8;

            case 57:                 // 9
                return 4;

            default:
                return -1;
        }
    }

    public void showScreen(ScreenView container) {
        // Only one step of history is kept. The outgoing screen drops its own parent before it
        // becomes the new screen's parent, so owner.parent can go back exactly one step.
        if (currentScreen != null && currentScreen.parent != null) {
            currentScreen.parent = null;
        }
        if (container != null) {
            container.parent = currentScreen;
            currentScreen = container;
            currentScreen.onShow();
            Sprite.clipRight = getWidth();
            Sprite.clipBottom = getHeight();
            // Any screen other than loadScreen clears loadScreen.
            if (container != loadScreen) {
                loadScreen = null;
            } else {
                if (container != saveScreen) {
                    saveScreen = null;
                }
            }

            // Coming back from the game screen, state 1 becomes 2 and the canvas is made current
            // again.
            if (display.getCurrent() != this) {
                if (state == 1) {
                    state = 2;
                }
                display.setCurrent(this);
            }
            repaint();
        } else {
            // null shows the game screen
            ScreenView.active = null;
            state = 1;
            Sprite.clipRight = GameScreen.viewWidth;
            Sprite.clipBottom = GameScreen.viewHeight;
            display.setCurrent(gameScreen);
        }
    }

    /**
     * Returns the table place taken by score, or -1. A score of 0 or less is rejected, and so is
     * one not above a filled fifth entry. Walking down, the first lower entry is replaced and the
     * displaced score and name move on down, pushing the old fifth out. Example: [100, 50, 0, 0,
     * 0] with 70 gives [100, 70, 50, 0, 0] and returns 1.
     */
    public int insertScore(long score) {
        int idx = Integer.MAX_VALUE;

        if (score <= 0 || (score <= highScores[4] && highScores[4] != 0)) {
            return -1;
        }

        // A new entry takes playerName; an entry with an equal score stays above it, since only a
        // strictly higher score displaces.
        String nstName = playerName;

        for (int i = 0; i < 5; i++) {
            boolean belowLimit = score > highScores[i];
            if (belowLimit) {
                long lst = highScores[i];
                highScores[i] = score;
                score = lst;

                String lstName = highScoreNames[i];
                highScoreNames[i] = nstName;
                nstName = lstName;

                // idx keeps the first place replaced, which is the new score's own place.
                idx = Math.min(i, idx);

            }
        }

        return idx == Integer.MAX_VALUE ? -1 : idx;
    }

    /**
     * Builds a screen displaying all saved high scores.
     *
     * @param highlightIndex Index of an entry to highlight, or -1 to mark the player's entries
     * @return The score ScreenView
     */
    public ScreenView buildScoreScreen(int highlightIndex) {
        // With -1, rows whose name equals a non-empty playerName are shown in COLOR_LIGHT. With an
        // index, only that row is shown in COLOR_WHITE.
        boolean highlightUser = highlightIndex == -1;

        ScreenView scoreScreen = new ScreenView(getWidth() - 6, getHeight() - headerHeight);

        if (highScores[0] == 0) {
            scoreScreen.addText(1, texts[46]);
        } else {
            // The loop stops at the first 0 score, because the table is filled from the top.
            for (int i = 0; i < 5 && highScores[i] != 0; i++) {
                String scoreItem;
                String user = highScoreNames[i];
                int color = COLOR_DARK;

                if (i == highlightIndex) {
                    color = highlightUser ? COLOR_LIGHT : COLOR_WHITE;
                } else {
                    if (highlightUser && playerName.length() > 0 && playerName.equals(highScoreNames[i])) {
                        color = COLOR_LIGHT;
                    }
                }

                // A row reads like "1: name 1234"; a null name leaves the gap empty.
                scoreItem = "" + (i + 1) + ": " + (user != null ? user : "") + " " + formatScore(highScores[i]);

                // Long rows are wrapped to the screen's text width, and every wrapped line gets
                // the row's colour.
                String[] rows = ScreenView.wrapText(scoreItem, scoreScreen.textWidth, scoreScreen.lineLimit);
                for (int j = 0; j < rows.length; j++) {
                    scoreScreen.addText(1, rows[j]).color = color;
                }

            }
        }
        scoreScreen.rightItem = ScreenView.backLink;
        scoreScreen.layout();
        scoreScreen.owner = this;
        return scoreScreen;
    }

    /**
     * Creates a screen for loading or saving game slots.
     *
     * @param isLoadMode True for load slots, false for save slots
     * @return Screen with 5 save game slot options
     */
    public ScreenView buildSlotScreen(boolean isLoadMode) {
        ScreenView slotScreen = new ScreenView(getWidth() - 6, getHeight() - headerHeight);
        slotScreen.wide = true;
        // Reads 18 bytes per slot: the score long, then the level byte, which is skipped for an
        // empty slot, then 9 more bytes (savedLives and startTime) are skipped.
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(slotData));
        try {
            for (int i = 0; i < 5; i++) {

                long slotScore = dataInputStream.readLong();

                if (slotScore == 0) {

                    dataInputStream.skipBytes(1);

                    // A slot with score 0 counts as empty. Empty slots are built as type 1 when
                    // loading and type 0 when saving; filled slots are always type 0.
                    slotScreen.addItem(new MenuItem(isLoadMode ? 1 : 0, "" + i + ": " + texts[33]));
                } else {
                    int slotLevel = dataInputStream.readByte();
                    // A label like "2: l3 1500" gives the slot index, the saved level and the
                    // score.
                    slotScreen.addItem(new MenuItem(0, "" + i + ": l" + slotLevel + " " + slotScore));
                }
                dataInputStream.skipBytes(9);
            }
        } catch (IOException ex) {
        }
        slotScreen.rightItem = ScreenView.backLink;
        slotScreen.layout();
        slotScreen.owner = this;
        return slotScreen;
    }

    /**
     * Plain score rows use COLOR_DARK, the player's own rows COLOR_LIGHT and a just-added entry
     * COLOR_WHITE.
     */
    static final int COLOR_DARK = 0xd3d3d3;
    static final int COLOR_LIGHT = 0xf8f17a;
    static final int COLOR_WHITE = 0xffffff;

    /**
     * XORs with key, then rotates right by shift within 8 bits. Example: key 3, shift 1, value
     * 0x10 gives 0x13, which rotates to 0x89.
     */
    public int scramble(int key, int shift, int value) {
        int transformSeed = value ^ key;
        return 0xff & ((0xff & transformSeed) >> shift | transformSeed << 8 - shift);
    }

    public int unscramble(int key, int shift, int value) {
        // Rotates left by shift within 8 bits, then XORs with key; & binds before ^. Any high bits
        // from a negative key are dropped by the byte cast in the caller. Example: 0x89 rotates to
        // 0x13, and XOR 3 gives 0x10 back.
        return 0xff & ((0xff & value) >> 8 - shift | value << shift) ^ key;
    }
}
