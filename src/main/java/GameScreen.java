/*
 * Runs one level of a side-scrolling fight on a Canvas. start() spawns a thread whose run() loads
 * the level's messages, data and theme images, builds scrolling background strips, then loops at
 * about 80 ms per frame updating the player, the current enemy, projectile groups and hit sparks,
 * while paint() draws them with a HUD. Enemies are fought one at a time in array order; once the
 * last goes inactive the level ends through showStatus, which hands a summary to the owner. Key
 * callbacks only record state that the game thread reads. initLayout must run before the
 * constructor, which reads the static view size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable
{
	private int frameLimit = 200;

	/**
	 * Static, so every screen shares it; each constructor overwrites it with the owner's midlet,
	 * which handles sounds and events.
	 */
	public static GMIDlet midlet;

	private MainCanvas owner;
	private Thread gameThread;

	private static Image playerBarImage;
	private static Image enemyBarImage;
	private static Image backgroundImage;
	private static Image groundImage;

	/**
	 * Only enemies[enemyIndex] is painted, updated or fought; the rest wait for activateEnemy.
	 */
	private Monster[] enemies;

	/**
	 * Set by activateEnemy and cleared by run once the new enemy is within its sightRange of the
	 * player; until then run keeps replaying its animation 0.
	 */
	public boolean switchingEnemy;

	/**
	 * Built by loadLevel, one array per group record: group 0 has one sprite and every other group
	 * has two, all of the group's first sprite's typeId. rowFlags and rowParams share the same
	 * group index.
	 */
	private Sprite[][] projectileGroups;
	private byte[] rowFlags;
	private short[] rowParams;

	private Sprite[] hitSparks;
	private boolean paused;
	private boolean busy;
	/**
	 * cameraX and cameraY are the world point at the view's centre; paint subtracts half the view
	 * size to get the top-left corner.
	 */
	private int cameraTargetX;
	private int cameraX;
	private int cameraY;
	private int prevX;
	private int prevY;
	/**
	 * A quarter of the view width: how far ahead of the player the camera aims, and half the
	 * distance at which it instead centres between player and enemy.
	 */
	private int lookAhead;
	private int cameraOffsetY;
	private long score;
	private int level;
	/**
	 * Wall-clock milliseconds masked to a non-negative int, refreshed at the top of every frame;
	 * pause timing and the elapsed time in showStatus read it.
	 */
	public static int nowMs;
	public static int frameCount;
	private int enemyIndex;

	public static int viewOffsetX;
	public static int viewOffsetY;

	public static int viewWidth;
	public static int viewHeight;

	private String resourcePrefix;
	private int lastKey;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean keyPending;
	public int upTheme;
	public int downTheme;
	public short[] bannerParams;

	/**
	 * showStatus adds timeLimit minus timeCost per elapsed whole second as a bonus; the defaults
	 * 2000 and 20 reach zero after 100 seconds.
	 */
	private int startMs;
	private int pauseStartMs;
	private int timeLimit;
	private int timeCost;
	public static Monster player;
	/**
	 * While respawning, respawnTimer counts frames down from 15; the player blinks and projectile
	 * hits are skipped until it reaches zero.
	 */
	private int respawnTimer;
	private boolean respawning;

	/**
	 * effectId names a stored image that paint flashes while effectTimer, decremented once per
	 * paint, is still non-negative; -1 means none. The end-of-level checks wait for effectTimer to
	 * fall below zero.
	 */
	private int effectId;
	private int effectTimer;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Lowered by initLayout to the number of lines that fit on screen; setMessage caps the visible
	 * lines at it.
	 */
	private static int maxLines = 7;
	private final int cellSize = 16;
	private final int gridSize = 2;
	/**
	 * Non-null while a message box is open; run then handles scrolling and dismissal instead of
	 * game updates.
	 */
	public String[] messageLines;
	private int visibleLines;
	private int scrollIndex;
	private int messageBoxHeight;

	/**
	 * The popup image is drawn while popupY is non-negative, rising 2 pixels per paint.
	 */
	private int popupType;
	private int popupX;
	private int popupY;
	/**
	 * Counts down once per paint; while non-negative the score blinks, hidden one paint in three.
	 */
	private int flashTimer;
	private int streak;
	/**
	 * Frames since the enemy last took damage; run resets it on every landed hit and checks it for
	 * the combo bonus.
	 */
	public int idleFrames;
	/**
	 * Static guard: a new run sleeps in 200 ms steps until the previous run's cleanup clears it.
	 */
	private static boolean loading;

	/**
	 * Shrinks viewHeight by half the footer image height and limits maxLines to the lines that fit
	 * below the header image, with three to spare. For example, viewHeight 180, header 20 and font
	 * height 15 give 160 / 15 - 3 = 7. Each 48-pixel bar image is filled with a solid colour, then
	 * tiled with eight 6-pixel cells from image 4: column 0 for the player and column 1 for the
	 * enemy.
	 */
	public static void initLayout(int w, int h, boolean doubleBuffered, int levelCount) {
		viewWidth = w;
		viewHeight = h;

		viewHeight -= GMIDlet.getImageHeight(8) / 2;

		int fitLines = (viewHeight - GMIDlet.getImageHeight(9)) / font.getHeight() - 3;

		if (maxLines > fitLines) {
			maxLines = fitLines;
		}

		playerBarImage = Image.createImage(48, GMIDlet.getImageHeight(4));
		enemyBarImage = Image.createImage(48, GMIDlet.getImageHeight(4));
		int cols = 8;
		int x = 0;

		Graphics g;
		// The loop header also fetches the graphics and fills the background; the body runs eight
		// times, drawing at x = 0, 6, and so on up to 42.
		for (g = playerBarImage.getGraphics(), g.setColor(12582912), g.fillRect(0, 0, playerBarImage.getWidth(), playerBarImage.getHeight()); cols-- > 0; x += 6) {
			GMIDlet.drawClippedImage(g, 4, x, 0, 2, 1, 0, 0);
		}

		cols = 8;
		x = 0;

		for (g = enemyBarImage.getGraphics(), g.setColor(12582912), g.fillRect(0, 0, playerBarImage.getWidth(), playerBarImage.getHeight()); cols-- > 0; x += 6) {
			GMIDlet.drawClippedImage(g, 4, x, 0, 2, 1, 1, 0);
		}

	}

	/**
	 * The -1 defaults mean no theme, effect, popup or flash yet. lookAhead and cameraOffsetY use
	 * the static view size, so initLayout must have run first.
	 */
	public GameScreen(MainCanvas owner) {
		this.lookAhead = viewWidth / 4;
		this.cameraOffsetY = -viewHeight / 4;
		this.upTheme = -1;
		this.downTheme = -1;
		this.timeLimit = 2000;
		this.timeCost = 20;
		this.effectId = -1;
		this.effectTimer = -1;
		this.scrollIndex = 0;
		this.popupType = -1;
		this.popupY = -1;
		this.flashTimer = -1;
		this.streak = 0;
		this.owner = owner;
		midlet = owner.midlet;
	}

	/**
	 * Reads one level record in fixed order: two theme bytes, tagged options, the player, the
	 * enemies, the hit sparks, then the projectile groups. The progress bar's first byte rises by
	 * 20, by 10, by 40 / enemy count per enemy (3 enemies give 13 each, 39 in all) and by 10; run
	 * sets it to 100 at the end.
	 */
	public void loadLevel(DataInputStream in) throws IOException {
		byte[] progress = (byte[]) this.owner.progressBar.data;
		progress[0] += 20;
		this.owner.repaint();
		this.upTheme = in.readByte();
		this.downTheme = in.readByte();

		// Tag 1 reads the banner parameters, tag 2 the time limit in seconds, and tag 3 a divisor.
		// timeCost uses whatever timeLimit holds at that point, so tag 2 must come first. Example:
		// limit 30 gives 30000, then divisor 5 gives 30000 / 50 = 600 per second.
		for (short count = in.readShort(); count-- > 0; ) {
			switch (in.readByte()) {
			case 1:
				this.bannerParams = new short[in.readShort()];

				for (int i = 0; i < this.bannerParams.length; ++i) {
					this.bannerParams[i] = in.readShort();
				}
				break;
			case 2:
				this.timeLimit = in.readByte() * 1000;
				break;
			case 3:
				this.timeCost = this.timeLimit / (in.readByte() * 10);
			}
		}

		progress = (byte[]) this.owner.progressBar.data;
		progress[0] += 10;
		this.owner.repaint();

		// The sprite clip is set to the view before the player and enemies are read; viewRight and
		// viewBottom are opened wide afterwards, before sparks and groups are read.
		Sprite.clipRight = viewWidth;
		Sprite.clipBottom = viewHeight;
		player = new Monster();
		player.read(in);
		player.setVisible(true);
		player.loopCount = 0;
		// A savedLives of -1 keeps the lives read from the level data; any other value carries
		// lives over from the owner.
		if (this.owner.savedLives != -1) {
			player.lives = (byte) this.owner.savedLives;
		}

		this.score = this.owner.score;

		this.owner.repaint();
		short npcCount = in.readShort();
		this.enemies = new Monster[npcCount];
		int step = 40 / npcCount;

		for (short i = 0; i < npcCount; ++i) {
			Monster npc = new Monster();
			npc.read(in);
			// Enemies aim at the player from the start; the player's target is reassigned every
			// frame in run to the current enemy.
			npc.target = player;
			npc.loopCount = 0;
			this.enemies[i] = npc;
			progress = (byte[]) this.owner.progressBar.data;
			progress[0] += step;
			this.owner.repaint();
		}

		Sprite.viewRight = Integer.MAX_VALUE;
		Sprite.viewBottom = Integer.MAX_VALUE;

		this.hitSparks = new Sprite[in.readShort()];
		for (int ps = 0; ps < this.hitSparks.length; ++ps) {
			this.hitSparks[ps] = new Sprite();
			this.hitSparks[ps].read(in);
			this.hitSparks[ps].animFlags = 6;
		}

		short groupCount = in.readShort();
		this.rowFlags = new byte[groupCount];
		this.rowParams = new short[groupCount];
		this.projectileGroups = new Sprite[groupCount][];

		for (int g = 0; g < groupCount; ++g) {
			Sprite[] group = null;
			if (g == 0) {
				group = new Sprite[1];
			} else {
				group = new Sprite[2];
			}

			Sprite unitData = new Sprite();

			// Per-group tags: 0 reads the flag byte, 1 reads a parameter stored times 100, 3 reads
			// the hit spark index; tag 2 and any other tag read nothing more.
			for (short cnt = in.readShort(); cnt-- > 0; ) {
				switch (in.readByte()) {
				case 0:
					this.rowFlags[g] = in.readByte();
					break;
				case 1:
					this.rowParams[g] = (short) (in.readByte() * 100);
					break;
				case 2:
				default:
					break;
				case 3:
					unitData.hitSpark = in.readByte();
				}
			}

			unitData.read(in);
			unitData.loopCount = 0;
			unitData.visible = false;
			group[0] = unitData;

			// The extra slots are new sprites made from the same typeId, so every sprite in the
			// group shares the type that was read.
			for (int pos = group.length - 1; pos > 0; --pos) {
				group[pos] = new Sprite(unitData.typeId);
			}

			this.projectileGroups[g] = group;
		}

		// Published statically so monsters can reach these groups.
		Monster.projectileGroups = this.projectileGroups;
		progress = (byte[]) this.owner.progressBar.data;
		progress[0] += 10;
		this.owner.repaint();
	}

	/**
	 * Restarts the player and brings in enemy 0. The camera starts 20 pixels left of and above its
	 * aim point, so it pans in at 3 pixels per frame. Leaves the screen paused; run calls
	 * showNotify right after to unpause.
	 */
	public void resetLevel() {
		player.reset();
		this.enemyIndex = 0;
		this.activateEnemy();
		player.resetState();
		player.velX = 0;
		player.velY = 0;
		player.forcedDirection = Sprite.DIR_RIGHT;
		this.cameraX = player.posX + this.lookAhead - 20;
		this.cameraY = player.posY + this.cameraOffsetY - 20;
		this.paused = true;
	}

	/**
	 * Places the current enemy one view width right of the player, facing left, keeping its stored
	 * posY unless that is zero.
	 */
	private void activateEnemy() {
		Sprite npc = this.enemies[this.enemyIndex];
		npc.setVisible(true);
		npc.reset();
		npc.resetState();
		npc.posX = player.posX + viewWidth;
		if (npc.posY == 0) {
			npc.posY = player.posY;
		}

		npc.forcedDirection = Sprite.DIR_LEFT;
		this.switchingEnemy = true;
	}

	/**
	 * Nulling gameThread makes run leave its loop at the next thread check. The time bonus is paid
	 * only if the player can still act. Elapsed time prints as minutes, two-digit seconds and
	 * tenths: 75300 ms gives 1:15:3.
	 */
	private void showStatus() {
		this.gameThread = null;
		int elapsedMs = nowMs - this.startMs;
		int totalTime = elapsedMs / 1000;
		if (player.canAct()) {
			int remaining = this.timeLimit - totalTime * this.timeCost;
			if (remaining > 0) {
				this.score += remaining;
			}
		}

		boolean alive = player.canAct();
		ScreenView info = new ScreenView(this.owner.getWidth() - 6, this.owner.getHeight() - this.owner.headerHeight);
		info.addText(1, MainCanvas.texts[11] + " " + this.level);
		info.addText(1, alive ? MainCanvas.texts[12] : MainCanvas.texts[13]);
		info.addText(1, MainCanvas.texts[29] + ": " + this.score);
		info.addText(1, MainCanvas.texts[30] + ": " + this.enemies.length);
		info.addText(1,
				MainCanvas.texts[16] + ": " + (totalTime / 60) + ":" + (totalTime % 60 < 10 ? "0" : "") + totalTime % 60 + ":" + (elapsedMs / 100) % 10);
		info.layout();
		this.owner.endLevel(info, alive, this.score, player.lives);
	}

	/**
	 * Moves startMs forward by the length of the pause so paused time is not counted; pauseStartMs
	 * of 0 means no pause was recorded.
	 */
	public void showNotify() {
		this.paused = false;
		if (this.pauseStartMs > 0) {
			this.startMs += nowMs - this.pauseStartMs;
			this.pauseStartMs = 0;
		}

	}

	/**
	 * Stops the player and, unless a ScreenView is already active, shows the owner's game menu.
	 */
	public void hideNotify() {
		this.paused = true;
		this.pauseStartMs = nowMs;
		if (player != null) {
			player.velX = 0;
			player.velY = 0;
		}

		if (ScreenView.active == null) {
			this.owner.showScreen(this.owner.gameMenu);
		}

	}

	/**
	 * Only stores the raw key and marks it pending for the game thread. Every press clears both
	 * held flags, and only actions 1 and 2 set one again, so pressing any other key stops walking.
	 */
	public void keyPressed(int keyCode) {
		if (!this.paused && !this.busy) {
			this.lastKey = keyCode;
			int action = this.owner.mapKeyCode(keyCode);
			this.keyPending = true;
			this.leftHeld = false;
			this.rightHeld = false;
			if (player.canAct() && player.health > 0) {
				switch (action) {
				case 1:
					this.leftHeld = true;
					break;
				case 2:
					this.rightHeld = true;
				}
			}

		}
	}

	/**
	 * Actions 3, 4 and 5 play animations 2, 3 and 4; actions 6 to 10 play the animation of the
	 * same number. Animation 5 is left for the death sequence. Actions 1 and 2 are handled by run
	 * as walking.
	 */
	private void handleAction(int action) {
		if (player.canAct() && player.health > 0) {
			switch (action) {
			case 3:
				player.playAnimation(2);
				break;
			case 4:
				player.playAnimation(3);
				break;
			case 5:
				player.playAnimation(4);
				break;
			case 6:
				player.playAnimation(6);
				break;
			case 7:
				player.playAnimation(7);
				break;
			case 8:
				player.playAnimation(8);
				break;
			case 9:
				player.playAnimation(9);
				break;
			case 10:
				player.playAnimation(10);
				break;
			default:
				break;
			}

		}
	}

	public void keyReleased(int keyCode) {
		if (!this.paused && !this.busy) {
			switch (this.owner.mapKeyCode(keyCode)) {
			case 1:
				this.leftHeld = false;
				break;
			case 2:
				this.rightHeld = false;
			}

		}
	}

	/**
	 * Draws back to front in world space: background at half camera speed, banner, ground at full
	 * speed, projectile groups, current enemy, player and hit sparks. It then draws the HUD in
	 * screen space: popup, effect, frame images, score, level, both health bars and the message
	 * box.
	 */
	public void paint(Graphics g) {
		if (!this.paused) {
			GMIDlet.graphics = g;
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, this.getWidth(), this.getHeight());

			// Top-left corner of the view in world coordinates.
			int cx = this.cameraX - (viewWidth >> 1);
			int cy = this.cameraY - (viewHeight >> 1);
			g.translate(viewOffsetX - g.getTranslateX(), viewOffsetY - g.getTranslateY());
			g.setClip(0, 0, viewWidth, viewHeight);
			int bgWidth = GMIDlet.getImageWidth(6);
			// The modulo can be negative for a negative camera; adding the tile width keeps it in
			// range, so cx = -50 with a tile width of 100 gives -25, then 75.
			int offset = cx / 2;
			offset %= bgWidth;
			if (offset < 0) {
				offset += bgWidth;
			}

			int x = -offset;
			GMIDlet.drawImage(backgroundImage, x, 0, 20);
			x += backgroundImage.getWidth();
			GMIDlet.drawImage(backgroundImage, x, 0, 20);
			if (this.bannerParams != null) {
				int idx = 0;

				// bannerParams[0] is an animation counter, advanced every second paint, that picks
				// one of three frame columns. Indexes 1, 2 and 3 give the start x, the y and the
				// spacing. run has already used index 0 to name the banner image before painting
				// starts changing it.
				for (x = -offset + this.bannerParams[1]; x < viewWidth; x += this.bannerParams[3]) {
					GMIDlet.drawClippedStoredImage(16, x, this.bannerParams[2], 1, 3, 0, (this.bannerParams[0] + idx) % 3);
					++idx;
				}

				if ((frameCount & 1) == 0) {
					++this.bannerParams[0];
				}
			}

			int groundY = GMIDlet.getImageHeight(6);
			bgWidth = GMIDlet.getImageWidth(7);
			offset = cx % bgWidth;
			if (offset < 0) {
				offset += bgWidth;
			}

			x = -offset;
			GMIDlet.drawImage(groundImage, x, groundY, 20);
			x += groundImage.getWidth();
			GMIDlet.drawImage(groundImage, x, groundY, 20);
			g.setClip(0, 0, viewWidth, viewHeight);

			for (int r = this.projectileGroups.length - 1; r >= 0; --r) {
				Sprite.paintAll(this.projectileGroups[r], -cx, -cy);
			}

			this.enemies[this.enemyIndex].paint(-cx, -cy);
			// While respawning, the player is drawn on one paint in three.
			if (this.respawnTimer % 3 < 1 || !this.respawning) {
				player.paint(-cx, -cy);
			}

			Sprite.paintAll(this.hitSparks, -cx, -cy);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, this.owner.getWidth(), this.owner.getHeight());
			if (this.popupY >= 0) {
				GMIDlet.drawStoredImage(this.popupType, this.popupX, this.popupY, 17);
				this.popupY -= 2;
			}

			--this.effectTimer;
			// The effect shows on four paints out of every six while the timer runs.
			if (this.effectTimer >= 0 && this.effectTimer % 6 < 4) {
				GMIDlet.drawStoredImage(this.effectId, viewWidth >> 1, viewHeight >> 2, 17);
			}

			GMIDlet.drawStoredImage(8, 0, this.owner.getHeight(), 36);
			GMIDlet.drawStoredImage(9, 0, 0, 20);
			--this.flashTimer;
			if (this.flashTimer < 0 || this.flashTimer % 3 < 2) {
				GMIDlet.drawNumber(5, (int) this.score, 5, 40, 3, 1, false);
			}

			int frameY = this.owner.getHeight() - GMIDlet.getImageHeight(8);
			GMIDlet.drawNumber(3, this.level, 1, 68, frameY + 6, 0, false);
			frameY += 9;
			int boxWidth;
			int barX;
			int barWidth;
			// Cell count is 1 + health * 8 / 100, capped at 8, and the clip width is health * 48 /
			// 100. At health 50 that is 5 cells and 24 pixels. When the player faces left the bar
			// is clipped to the right end, from 124 - 24 = 100 to 124.
			if (player.visible && player.health > 0) {
				boxWidth = 1 + (player.health << 3) / 100;
				if (boxWidth > 8) {
					boxWidth = 8;
				}

				barX = 5;
				if (player.forcedDirection == Sprite.DIR_LEFT) {
					barX += 71 + (8 - boxWidth) * 6;
					barWidth = player.health * 48 / 100;
					g.setClip(124 - barWidth, frameY, barWidth, 20);
				} else {
					g.setClip(barX, frameY, player.health * 48 / 100, 20);
				}

				GMIDlet.drawImage(playerBarImage, barX, frameY, 20);
			}

			Monster npc = this.enemies[this.enemyIndex];
			// The enemy bar appears only once the enemy is within two thirds of a view width to
			// the right, on the side opposite the player's bar.
			if (npc.posX - player.posX <= (viewWidth << 1) / 3) {
				boxWidth = 1 + (npc.health << 3) / 100;
				if (boxWidth > 8) {
					boxWidth = 8;
				}

				barX = 5;
				if (player.forcedDirection == Sprite.DIR_RIGHT) {
					barX += 71 + (8 - boxWidth) * 6;
					barWidth = npc.health * 48 / 100;
					g.setClip(124 - barWidth, frameY, barWidth, 20);
				} else {
					g.setClip(barX, frameY, npc.health * 48 / 100, 20);
				}

				GMIDlet.drawImage(enemyBarImage, barX, frameY, 20);
			}

			if (this.messageLines != null) {
				g.setFont(font);
				g.translate(viewOffsetX - g.getTranslateX(), viewOffsetY - g.getTranslateY());
				g.setColor(MainCanvas.COLOR_DARK);
				// Free height between the footer and header images minus the box; above 35 it
				// loses 25, and the box sits a third of the way down.
				boxWidth = this.owner.getHeight() - GMIDlet.getImageHeight(8) - GMIDlet.getImageHeight(9) - this.messageBoxHeight;
				if (boxWidth > 35) {
					boxWidth -= 25;
				}

				frameY = boxWidth / 3 + GMIDlet.getImageHeight(9);
				barX = frameY + 2;
				g.setColor(0);
				int boxX = 8;
				g.setClip(boxX, frameY, viewWidth - 16, this.messageBoxHeight);
				g.setColor(-1145324613);
				g.fillRect(boxX, frameY, viewWidth - (boxX << 1), this.messageBoxHeight);
				g.setColor(0);
				g.drawRect(boxX, frameY, viewWidth - (boxX << 1) - 1, this.messageBoxHeight - 1);
				// A scroll thumb is shown only when the lines overflow; each line gets (box height
				// - 4) / line count pixels of track.
				if (this.messageLines.length > this.visibleLines) {
					barWidth = (this.messageBoxHeight - 4) / this.messageLines.length;
					int barX2 = boxX + viewWidth - 16 - 5;
					g.drawLine(barX2, frameY + 3, barX2, frameY + this.messageBoxHeight - 4);
					g.fillRect(barX2 - 1, frameY + 3 + this.scrollIndex * barWidth, 3, this.visibleLines * barWidth + 1);
				}

				int endLine = Math.min(this.messageLines.length, this.scrollIndex + this.visibleLines);

				for (int i = this.scrollIndex; i < endLine; ++i) {
					g.drawString(this.messageLines[i % this.messageLines.length], boxX + 10, barX, 20);
					barX += g.getFont().getHeight() + 2;
				}
			}

		}
	}

	/**
	 * Waits for any earlier run to finish, loads everything, builds the strips, then loops until
	 * gameThread is replaced. Cleanup runs after a normal exit and after a caught exception alike,
	 * then releases the loading guard.
	 */
	public void run() {
		try {
			while (loading) {
				Thread.sleep(200L);
			}

			loading = true;
			String[] pendingMessages = null;

			try {
				DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/msg"));

				// skip the messages of the earlier levels
				for (int skip = 0; skip++ < this.level; ) {
					in.skipBytes((in.read() << 8) + (in.read() << 0));
				}

				pendingMessages = ScreenView.wrapText(in.readUTF(), this.owner.getWidth() - 16 - 20, font);
				in.close();
				DataInputStream rx = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePrefix));
				this.loadLevel(rx);
				rx.close();
				DataInputStream ru = new DataInputStream(this.getClass().getResourceAsStream("/bu" + this.upTheme));
				GMIDlet.readImage(ru, 6);
				ru.close();
				DataInputStream rd = new DataInputStream(this.getClass().getResourceAsStream("/bd" + this.downTheme));
				GMIDlet.readImage(rd, 7);
				rd.close();
				if (this.bannerParams != null) {
					DataInputStream rs = new DataInputStream(this.getClass().getResourceAsStream("/bs" + this.bannerParams[0]));
					GMIDlet.readImage(rs, 16);
					rs.close();
				}

				((byte[]) this.owner.progressBar.data)[0] = 100;
				this.owner.repaint();
			} catch (Exception e) {
			}

			// Counts tiles covering half the view width, rounded up. One more tile is added to the
			// strip, so viewWidth 176 with 60-pixel tiles gives 2 and a 180-pixel strip. The strip
			// is static and built only once.
			int skip = viewWidth / (2 * GMIDlet.getImageWidth(6));
			if (GMIDlet.getImageWidth(6) * skip < viewWidth / 2) {
				++skip;
			}

			if (backgroundImage == null) {
				backgroundImage = Image.createImage(GMIDlet.getImageWidth(6) * (skip + 1), GMIDlet.getImageHeight(6));
			}

			int offset = 0;
			Graphics g = backgroundImage.getGraphics();

			for (g.setClip(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight()); skip-- >= 0; offset += GMIDlet.getImageWidth(6)) {
				g.drawImage(GMIDlet.images[6], offset, 0, 20);
			}

			skip = viewWidth / (2 * GMIDlet.getImageWidth(7));
			if (GMIDlet.getImageWidth(7) * skip < viewWidth / 2) {
				++skip;
			}

			if (groundImage == null) {
				groundImage = Image.createImage((skip + 1) * GMIDlet.getImageWidth(7), GMIDlet.getImageHeight(7));
			}

			// The ground loop draws as many tiles as fit in the existing strip.
			skip = groundImage.getWidth() / GMIDlet.getImageWidth(7);
			offset = 0;
			g = groundImage.getGraphics();

			for (g.setClip(0, 0, groundImage.getWidth(), groundImage.getHeight()); skip-- > 0; offset += GMIDlet.getImageWidth(7)) {
				g.drawImage(GMIDlet.images[7], offset, 0, 20);
			}

			this.resetLevel();
			this.showNotify();
			this.owner.repaint();
			this.startMs = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
			frameCount = 0;
			int idleCount = 0;
			int lastAction = 0;
			boolean splashDone = false;

			for (Thread th = Thread.currentThread(); this.gameThread == th; ) {
				// After two frames the owner's overlay is cleared and the game drawn at once.
				if (!splashDone && frameCount > 1) {
					splashDone = true;
					this.owner.showScreen(null);
					this.repaint();
					this.serviceRepaints();
				}

				long start = System.currentTimeMillis();
				nowMs = (int) (start & Integer.MAX_VALUE);
				++frameCount;
				// The intro text is opened on frame 5 and the pending slot is then reused for
				// closing text.
				if (frameCount == 5) {
					this.setMessage(pendingMessages);
					pendingMessages = null;
				}

				// While a message is open, raw codes -2 and -4 scroll down, -1 and -3 scroll up,
				// and any other key dismisses it; each pass then sleeps 300 ms.
				if (!this.paused && this.messageLines != null) {
					if (this.keyPending) {
						switch (this.lastKey) {
						case -4:
						case -2:
							if (this.scrollIndex < this.messageLines.length - this.visibleLines) {
								++this.scrollIndex;
							}
							break;
						case -3:
						case -1:
							if (this.scrollIndex > 0) {
								--this.scrollIndex;
							}
							break;
						default:
							// The first dismissal clears the intro. On the last level it also
							// preloads the next record as the closing text, shown after the last enemy. If
							// closing text is pending, the dismissal ends the level instead.
							if (pendingMessages == null) {
								this.effectTimer = 24;
								this.effectId = 10;
								if (this.level != this.owner.levelCount - 1) {
									pendingMessages = null;
								} else {
									DataInputStream in2 = new DataInputStream(this.getClass().getResourceAsStream("/msg"));

									for (skip = 0; skip++ < this.level + 1; ) {
										in2.skipBytes((in2.read() << 8) + (in2.read() << 0));
									}

									pendingMessages = ScreenView.wrapText(in2.readUTF(), this.owner.getWidth() - 16 - 20, font);
									in2.close();
								}
							} else {
								pendingMessages = null;
								this.showStatus();
							}

							this.messageLines = null;
						}
					}

					if (this.keyPending || frameCount == 5) {
						this.keyPending = false;
						this.repaint();
						this.serviceRepaints();
					}

					try {
						Thread.sleep(300L);
					} catch (InterruptedException e) {
					}
				} else {
					// If the player has animation 10, action 9 is held back. Action 2 right after
					// 9 triggers 10, action 9 alone fires only after more than two keyless frames,
					// and any other key discards it.
					if (this.keyPending) {
						this.lastKey = this.owner.mapKeyCode(this.lastKey);
						if (player.animations[10] != null) {
							if (this.lastKey == 2 && lastAction == 9) {
								this.handleAction(10);
							} else if (this.lastKey != 9) {
								this.handleAction(this.lastKey);
							}
						} else {
							this.handleAction(this.lastKey);
						}

						this.keyPending = false;
						idleCount = 0;
						lastAction = this.lastKey;
					} else if (player.animations[10] != null && ++idleCount > 2) {
						if (lastAction == 9) {
							this.handleAction(lastAction);
						}

						lastAction = 0;
					}

					Monster npc = this.enemies[this.enemyIndex];
					player.target = npc;
					player.loopCount = 0;
					if (this.leftHeld) {
						player.playAnimation(1);
					} else if (this.rightHeld) {
						player.playAnimation(0);
					}

					this.busy = false;
					if (!this.paused) {
						++this.idleFrames;

						for (int i = this.hitSparks.length - 1; i >= 0; --i) {
							Sprite s = this.hitSparks[i];
							if (s.visible) {
								s.update();
							}
						}

						// The camera aims halfway to the enemy when it is within twice lookAhead,
						// otherwise lookAhead ahead of the facing direction. It moves 3 pixels per
						// frame and snaps once within 3, so a 100-pixel shift takes 34 frames.
						if (player.visible && player.health > 0) {
							if (this.respawnTimer > 0) {
								--this.respawnTimer;
								if (this.respawnTimer == 0 && this.respawning) {
									this.respawning = false;
								}
							}

							if (player.velX == 0 && player.velY == 0) {
								player.halt();
							} else if (!player.isPlaying()) {
								player.play();
							}

							this.prevX = player.posX;
							this.prevY = player.posY;
							player.update();
							int dx = npc.posX - player.posX;
							if (npc != null && Math.abs(dx) < this.lookAhead << 1) {
								this.cameraTargetX = player.posX + dx / 2;
							} else {
								this.cameraTargetX = player.posX + (player.forcedDirection == Sprite.DIR_RIGHT ? this.lookAhead : -this.lookAhead);
							}

							int diff = this.cameraTargetX - this.cameraX;
							if (diff != 0) {
								if (Math.abs(diff) < 3) {
									this.cameraX = this.cameraTargetX;
								} else if (diff > 0) {
									this.cameraX += 3;
								} else {
									this.cameraX -= 3;
								}
							}

							// Vertical camera follows the player's startY, not posY.
							this.cameraY = player.startY + this.cameraOffsetY;
						}

						for (int i = this.projectileGroups.length - 1; i >= 0; --i) {
							Sprite.updateAll(this.projectileGroups[i]);
						}

						if (npc.visible) {
							if (this.switchingEnemy) {
								if (npc.posX - player.posX > npc.sightRange) {
									npc.playAnimation(0);
								} else {
									this.switchingEnemy = false;
								}
							}

							if (npc.velX == 0 && npc.velY == 0) {
								npc.halt();
							} else if (!npc.isPlaying()) {
								npc.play();
							}

							npc.update();
						}

						// A defeated enemy is replaced by the next. After the last one, and once
						// the effect has finished, the final level opens the closing text; popupY
						// and flashTimer go to -100 to hide the popup and keep the score steady.
						// Other levels end here.
						if (!npc.active) {
							if (this.enemyIndex == this.enemies.length - 1) {
								if (this.effectTimer < 0) {
									if (this.level == this.owner.levelCount - 1) {
										this.setMessage(pendingMessages);
										this.popupY = -100;
										this.flashTimer = -100;
									} else {
										this.showStatus();
									}
								}
							} else {
								++this.enemyIndex;
								this.activateEnemy();
							}
						}

						// showStatus or stop may have replaced gameThread during this frame.
						if (this.gameThread != th) {
							break;
						}

						this.repaint();
						this.serviceRepaints();
						if (player.visible && player.health > 0) {
							// The shift applies to the sum, so contact needs a distance under
							// twice both left bounds added.
							if (Math.abs(player.posX - npc.posX) < player.getLeftBound() + npc.getLeftBound() << 1) {
								int playerDamage = player.damageFrom(npc);
								if (playerDamage > 0) {
									this.showHitSpark(this.hitSparks[player.hitSpark], npc.posX + npc.offsetX, npc.posY + npc.offsetY);
									this.effectTimer = 15;
									this.effectId = 11;
									this.damagePlayer(playerDamage);
								}

								if (npc.health > 0) {
									int npcDamage = npc.damageFrom(player);
									if (npcDamage > 0) {
										if (npcDamage > 1) {
											// The 100-point bonus needs a heavy hit within 22
											// frames of the previous landed hit; idleFrames is
											// reset by every landed hit. At 80 ms per frame that is about 1.8
											// seconds.
											if (this.idleFrames < 22) {
												this.popupType = 14;
												this.popupX = player.posX - this.cameraX + viewWidth / 2;
												this.popupY = player.posY - this.cameraY + viewHeight / 2 - 30;
												midlet.playSound(8);
												this.score += 100L;
												this.flashTimer = 15;
											}
										}

										this.showHitSpark(this.hitSparks[npc.hitSpark], player.posX + player.offsetX, player.posY + player.offsetY);
										npc.health -= npcDamage;
										if (npc.health < 0) {
											npc.health = 0;
										}

										// A kill scores the enemy's points, raises streak up to 4
										// and flashes the score.
										if (npc.health == 0) {
											this.effectTimer = 24;
											this.effectId = 12;
											npc.playAnimation(5);
											this.score += npc.points;
											if (this.streak < 4) {
												++this.streak;
											}

											this.flashTimer = 15;
										} else if (npcDamage > 1) {
											npc.playAnimation(-1);
										}

										this.idleFrames = 0;
									}
								}
							}

							// Projectile hits are checked only when no respawn countdown is
							// running.
							if (this.respawnTimer == 0) {
								for (int r = this.projectileGroups.length - 1; r >= 0; --r) {
									this.checkGroupHits(this.projectileGroups[r], player);
								}
							}
						} else {
							// Keeps updating the dying player until its animation ends; then it
							// either ends the level or respawns.
							player.update();
							if (!player.active) {
								if (!player.canAct()) {
									player.setVisible(false);
									if (this.effectTimer < 0) {
										this.showStatus();
									}
								} else {
									// Restores the position from before this frame's update and
									// gives 15 frames in which the player blinks and group
									// hits are skipped; health refills and the player acts
									// again.
									this.respawning = true;
									this.respawnTimer = 15;
									player.posX = this.prevX;
									player.posY = this.prevY;
									player.setVisible(true);
									player.health = 100;
									player.reset();
								}
							}
						}
					}

					// Pads each frame to 80 ms by waiting on this object's monitor; a slower frame
					// goes straight on.
					long elapsed = System.currentTimeMillis() - start;
					long wait = 80L - elapsed;
					if (wait > 0L) {
						synchronized (this) {
							this.wait(wait);
						}
					}
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
		}

		// Drops level objects so the next run reloads them; template slot levelCount is kept.
		player = null;
		this.enemies = null;

		for (int i = 0; i < this.projectileGroups.length; ++i) {
			for (int j = 0; j < this.projectileGroups[i].length; ++j) {
				this.projectileGroups[i][j] = null;
			}
		}

		this.projectileGroups = null;

		for (int i = 0; i < Sprite.templates.length; ++i) {
			if (i != this.owner.levelCount) {
				Sprite.templates[i] = null;
			}
		}

		loading = false;
	}

	/**
	 * Opens the message box at the top. The box holds up to maxLines lines, each font height plus
	 * 2, plus 2 pixels: 7 lines at height 15 give 121. msg must be non-null.
	 */
	private void setMessage(String[] msg) {
		this.messageLines = msg;
		this.scrollIndex = 0;
		this.visibleLines = maxLines;
		if (msg.length < this.visibleLines) {
			this.visibleLines = msg.length;
		}

		this.messageBoxHeight = (font.getHeight() + 2) * this.visibleLines + 2;
	}

	private void damagePlayer(int damage) {
		player.health -= damage;
		// Death costs one life (never below zero). If the player can still act afterwards,
		// health refills to 100 when run's respawn branch brings the player back, and play
		// continues.
		if (player.health <= 0) {
			// A fatal hit raises event 200 then 100; a non-fatal one raises only 100 and flinches
			// on damage above 1.
			midlet.onEvent(200);
			player.health = 0;
			this.effectTimer = 24;
			this.effectId = 13;
			midlet.onEvent(100);
			player.velX = 0;
			player.velY = 0;
			if (player.lives > 0) {
				--player.lives;
			}

			player.playAnimation(5);
		} else {
			midlet.onEvent(100);
			if (damage > 1) {
				player.playAnimation(-1);
			}
		}

	}

	/**
	 * Only sprites owned by someone other than the target, with the player on one side, can hit.
	 * Only the first hit in a call shows a spark and deals damage, but every overlapping sprite is
	 * hidden and stopped. Returns whether any hit.
	 */
	private boolean checkGroupHits(Sprite[] group, Monster target) {
		if (!target.visible) {
			return false;
		}

		boolean flag = false;

		for (int i = group.length - 1; i >= 0; --i) {
			Sprite s = group[i];
			if (s.visible && s.owner != target && (s.owner == player || target == player) && s.intersects(target)) {
				if (!flag) {
					flag = true;
					if (target == player) {
						this.showHitSpark(this.hitSparks[s.hitSpark], s.posX, s.posY);
						this.damagePlayer(s.damage);
					}

					if (s.damage > 1 && player.health > 0) {
						player.playAnimation(-1);
					}
				}

				s.setVisible(false);
				s.stop();
			}
		}

		return flag;
	}

	/**
	 * The game loop ends at its next check of gameThread.
	 */
	public void stop() {
		this.gameThread = null;
	}

	/**
	 * The level resource name is the given prefix followed by the level number.
	 */
	public void start(String resource, int levelNum) {
		this.resourcePrefix = resource + levelNum;
		this.level = levelNum;
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	/**
	 * Restarts a hit spark at the given world point, at rest.
	 */
	public void showHitSpark(Sprite unit, int x, int y) {
		unit.setVisible(true);
		unit.resetState();
		unit.play();
		unit.posX = x;
		unit.posY = y;
		unit.velX = 0;
		unit.velY = 0;
		unit.reset();
	}
}
