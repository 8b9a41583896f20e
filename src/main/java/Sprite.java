/*
 * Models a drawable, moving sprite whose images and per-frame bounds come from the resource "s"
 * plus its type id. The first sprite of each type id reads that resource and becomes the entry in
 * the static templates table; later sprites share its frames and copy its settings. read applies
 * overrides from a stream, resetState moves the sprite to its start position and first frame, and
 * update runs once per tick to step frame animation or a particle burst and move by the velocity.
 * paint draws the current frame, facing a way taken from velocity or forcedDirection, and
 * advanceAnimation steps a short[] velocity script.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields mix per-sprite state with static tables that every sprite shares: templates, random, the
 * screen limits paint uses, and the view limits updateAll uses.
 */
public class Sprite {

    // Three bytes per particle: age (0 = unused), x offset, y offset.
    private byte particles[];
    /**
     * The number of particles alive, kept in step with the nonzero age bytes in particles.
     */
    private int particleCount;
    /**
     * Counts down once per update; a new burst may spawn when it reaches zero.
     */
    private int particleTimer;
    public int spawnDelay;
    /**
     * The random extra delay is taken modulo this value, so it must stay nonzero once particles
     * are enabled.
     */
    public int spawnJitter;
    public int particleSpread;
    /**
     * Burst length in frameTick steps; with the default 15, and frameTick advancing every second
     * tick, a burst lasts about 30 ticks.
     */
    public int particleLifetime;
    public static Random random;
    // [0] step position, [1] tick counter, [2] loops done, [3] loop limit, [4] flags,
    // then steps of (tick, dx, dy) plus a frame index when flag 0x10 is set.
    public short animationData[];
    /**
     * Besides naming facings, the direction values are added to the frame slot in update when
     * layout is not 2.
     */
    public static byte DIR_UP = 0;
    public static byte DIR_RIGHT = 1;
    public static byte DIR_DOWN = 2;
    public static byte DIR_LEFT = 3;
    public int frameIndex;
    public int direction;
    /**
     * -1 means paint derives the facing from velocity; DIR_LEFT also swaps the left and right hit
     * bounds.
     */
    public int forcedDirection = -1;
    // Seven bytes per frame: left, top, right, bottom bounds, anchor x, anchor y, frame count.
    private byte frameData[];
    /**
     * update multiplies frameIndex by this value to find a row's first image, and computeDirection
     * treats 2 as two-way and 4 as four-way facing.
     */
    public int layout;
    private int rowCount;
    /**
     * For layout 2, picks up or down from velY instead of right or left from velX.
     */
    public boolean preferVertical;
    public int posX;
    public int posY;
    public int frameWidth;
    /**
     * Frames of a strip are stacked vertically in one image, so this is the image height divided
     * by the frames per direction.
     */
    public int frameHeight;
    public int velX;
    public int velY;
    public int initVelX = 0;
    public int initVelY = 0;
    public int speedLimit = 2;
    /**
     * Zero or negative disables it; otherwise update hides and stops the sprite once tickCount
     * passes this value.
     */
    public int timeout = -1;
    public int tickCount = 0;
    public boolean visible = true;
    public Object owner;
    private Image frames[];
    private Image currentFrame;
    public short startX;
    public short startY;
    /**
     * When 0 or below, the animation loops forever.
     */
    public int loopCount;
    /**
     * Bits applied when a finite animation ends: 1 rewinds to frame 0, 2 hides, 4 stops, 8 toggles
     * mirrored, and 32 resets frameIndex.
     */
    public byte animFlags;
    /**
     * The frame within the current strip; it advances on even ticks only.
     */
    private int frameTick;
    private int loopsDone;
    private boolean playing;
    /**
     * Makes paint show the strip backwards.
     */
    public boolean mirrored;
    public int points;
    public byte lives;
    public byte damage;
    public int hitSpark;
    /**
     * paint clips frames to the area from 0 up to clipRight and clipBottom; the particle path
     * ignores these limits.
     */
    public static int clipRight;
    public static int clipBottom;
    /**
     * update and paint do nothing while this is false; reset sets it and stop clears it.
     */
    public boolean active;
    public int restartTick;
    public int typeId;
    /**
     * The defaults are one above Integer.MIN_VALUE and Integer.MAX_VALUE, so until these are
     * narrowed, updateAll culls almost nothing; a position equal to a limit counts as outside.
     */
    public static int viewLeft = 0x80000001;
    public static int viewTop = 0x80000001;
    public static int viewRight = 0x7fffffff;
    public static int viewBottom = 0x7fffffff;
    /**
     * Indexed by type id; it must be allocated before any sprite is built, because loadTemplate
     * reads it.
     */
    public static Sprite templates[];

    /**
     * Leaves frames unloaded, so read or loadTemplate must run before resetState, update or paint.
     */
    public Sprite() {
        spawnDelay = 1;
        spawnJitter = 5;
        particleSpread = 10;
        particleLifetime = 15;
        loopCount = 1;
        points = 100;
        lives = 1;
        hitSpark = 0;
        active = false;
    }

    public Sprite(int i) {
        spawnDelay = 1;
        spawnJitter = 5;
        particleSpread = 10;
        particleLifetime = 15;
        loopCount = 1;
        points = 100;
        lives = 1;
        hitSpark = 0;
        active = false;
        typeId = i;
        loadTemplate(i);
    }

    /**
     * Reads a type byte, which loads the template, then a short count of key bytes, each followed
     * by its value. Keys without a case read no value.
     */
    public void read(DataInputStream in)
            throws IOException {
        typeId = in.readByte();
        loadTemplate(typeId);
        // The pre-decrement test runs the body exactly count times, and a zero or negative count
        // reads nothing.
        for (short count = in.readShort(); --count >= 0;) {
            switch (in.readByte()) {
                case 0:
                    timeout = in.readShort();
                    break;

                case 1:
                    startX = in.readShort();
                    break;

                case 2:
                    startY = in.readShort();
                    break;

                case 3:
                    initVelX = in.readByte();
                    break;

                case 4:
                    initVelY = in.readByte();
                    break;

                case 5:
                    setVisible(in.readBoolean());
                    break;

                case 8:
                    speedLimit = in.readByte();
                    break;

                case 9:
                    // Stored in hundreds; for example, 5 gives 500 points.
                    points = in.readByte() * 100;
                    break;

                case 11:
                    // A count of n gives 3n bytes and switches the sprite to particle mode in
                    // update and paint.
                    particles = new byte[3 * in.readByte()];
                    break;

                case 12:
                    particleLifetime = in.readByte();
                    break;

                case 13:
                    particleSpread = in.readByte();
                    break;

                case 14:
                    spawnDelay = in.readByte();
                    break;

                case 15:
                    // Stored relative to spawnDelay, so key 14 must come first. With delay 2 and a
                    // value of 6, jitter is 4, so bursts come every 2 to 5 ticks; a value equal to
                    // the delay makes jitter 0.
                    spawnJitter = in.readByte() - spawnDelay;
                    break;

                case 16:
                    damage = in.readByte();
                    break;

                case 6:
                case 7:
                case 10:
                default:
                    break;
            }
        }

        // Raises the limit to at least the larger starting velocity, so limit 2 with initVelX 5
        // becomes 5; negative velocities never raise it.
        speedLimit = Math.max(speedLimit, Math.max(initVelX, initVelY));
    }

    /**
     * Reads the layout byte, a preferVertical boolean only when the layout is 2, then the row,
     * extra and images-per-entry counts. Each entry then supplies 7 bound bytes and its
     * length-prefixed images. With 3 rows, 1 extra and 4 images per entry, this reads 28 bound
     * bytes and 16 images, none of them stored in the shared table.
     */
    public void readFrames(DataInputStream in)
            throws IOException {
        layout = in.readByte();
        if (layout == 2) {
            preferVertical = in.readBoolean();
        }
        rowCount = in.readByte();
        byte extraCount = in.readByte();
        byte imagesPerEntry = in.readByte();
        frames = new Image[imagesPerEntry * (rowCount + extraCount)];
        frameData = new byte[7 * (rowCount + extraCount)];
        int offset = 0;
        for (int j = 0; j < rowCount + extraCount; j++) {
            in.readFully(frameData, offset, 7);
            offset += 7;
            for (int k = 0; k < imagesPerEntry; k++) {
                frames[j * imagesPerEntry + k] = GMIDlet.readImage(in, -1);
            }

        }

    }

    public void reset() {
        restartTick = 0;
        active = true;
        tickCount = 0;
    }

    public void restart(int i) {
        restartTick = 0;
        active = true;
        tickCount = 0;
    }

    public void stop() {
        active = false;
    }

    /**
     * Boxes extend the left bound and right bound either side of posX and the top bound and bottom
     * bound either side of posY; touching edges count as overlapping.
     */
    public boolean intersects(Sprite other) {
        if (posX + getRightBound() >= other.posX - other.getLeftBound() && posX - getLeftBound() <= other.posX + other.getRightBound() && posY + getBottomBound() >= other.posY - other.getTopBound() && posY - getTopBound() <= other.posY + other.getBottomBound()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests the horizontal segment from x to x + width at height y: the sprite's box must reach
     * that x range and span y.
     */
    public boolean intersectsRect(int x, int y, int width) {
        if (posX + getRightBound() >= x && posX - getLeftBound() <= x + width && posY + getBottomBound() >= y && posY - getTopBound() <= y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * x and y are an offset added to the position. The result tells only whether the sprite is
     * active and visible, not whether anything landed on screen.
     */
    public boolean paint(int x, int y) {
        if (active && visible) {
            Graphics g = GMIDlet.graphics;
            x += posX;
            y += posY;
            if (particles != null) {
                // Each live particle is drawn at its offset from the frame's top-left, and its age
                // picks the strip frame. Age 1 shows frame 0, and age 3 shifts the image up by two
                // frame heights.
                int originX = x - getAnchorX();
                int originY = y - getAnchorY();
                for (int p = 0; p < particles.length; p += 3) {
                    if (particles[p] > 0) {
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.setClip(originX + particles[p + 1], originY + particles[p + 2], frameWidth, frameHeight);
                        g.drawImage(currentFrame, originX + particles[p + 1], originY + particles[p + 2] - (particles[p] - 1) * frameHeight, 20);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }

                return true;
            }
            // Mirroring reverses the strip: with 4 frames, frameTick 0 shows frame 3.
            int frame = frameTick;
            if (mirrored) {
                frame = getFramesPerDirection() - frameTick - 1;
            }
            if (forcedDirection < 0) {
                direction = computeDirection();
            } else {
                direction = forcedDirection;
            }
            if (direction == DIR_LEFT) {
                x -= getAnchorX();
                y -= getAnchorY();
            } else if (direction == DIR_RIGHT) {
                // A right-facing frame measures its anchor from the right edge: width 20 with
                // anchor 5 shifts x by 15. A down-facing frame likewise measures its anchor from
                // the bottom edge.
                x -= frameWidth - getAnchorX();
                y -= getAnchorY();
            } else if (direction == DIR_UP) {
                x -= getAnchorX();
                y -= getAnchorY();
            } else if (direction == DIR_DOWN) {
                x -= getAnchorX();
                y -= frameHeight - getAnchorY();
            }
            // The frame is intersected with the screen area, and drawing is skipped when nothing
            // of it remains.
            int left = Math.max(x, 0);
            int right = Math.min(x + frameWidth, clipRight);
            int top = Math.max(y, 0);
            int bottom = Math.min(y + frameHeight, clipBottom);
            if (right > left && bottom > top) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(left, top, right - left, bottom - top);
                // Raising the image by frameHeight times frame brings that frame into the clip;
                // frame 2 of 16-pixel frames is drawn 32 pixels above y.
                g.drawImage(currentFrame, x, y - frameHeight * frame, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A zero velocity on the deciding axis keeps the previous direction, and layouts other than 2
     * and 4 never change it. In layout 4, ties go vertical: velX 3 with velY -3 gives DIR_UP.
     */
    public int computeDirection() {
        int dir = direction;
        if (layout == 2) {
            if (preferVertical) {
                if (velY != 0) {
                    if (velY >= 0) {
                        dir = DIR_DOWN;
                    } else {
                        dir = DIR_UP;
                    }
                }
            } else if (velX != 0) {
                if (velX >= 0) {
                    dir = DIR_RIGHT;
                } else {
                    dir = DIR_LEFT;
                }
            }
        } else if (layout == 4) {
            if (Math.abs(velY) >= Math.abs(velX)) {
                if (velY != 0) {
                    if (velY >= 0) {
                        dir = DIR_DOWN;
                    } else {
                        dir = DIR_UP;
                    }
                }
            } else if (velX != 0) {
                if (velX >= 0) {
                    dir = DIR_RIGHT;
                } else {
                    dir = DIR_LEFT;
                }
            }
        }
        return dir;
    }

    public void update() {
        if (!active) {
            return;
        }
        int i = 0;
        // For layout 4, frameIndex 1 facing DIR_LEFT selects image 1*4+3 = 7. For layout 2,
        // DIR_DOWN and DIR_LEFT take the row's second image, and the other facings take its first.
        // The direction used is the one last set by paint or resetState.
        int frameSlot = frameIndex * layout;
        if (layout != 2) {
            frameSlot += direction;
        } else if (direction == DIR_DOWN || direction == DIR_LEFT) {
            frameSlot++;
        }
        // A change of image recomputes the frame size, and a strip with fewer than two frames
        // stops playback.
        if (currentFrame != frames[frameSlot]) {
            if (getFramesPerDirection() < 2) {
                halt();
            }
            currentFrame = frames[frameSlot];
            frameWidth = currentFrame.getWidth();
            frameHeight = currentFrame.getHeight() / getFramesPerDirection();
        }
        if (playing) {
            if (particles != null) {
                if (--particleTimer <= 0 && particleCount < particles.length / 3) {
                    particleTimer = spawnDelay + Math.abs(random.nextInt() % spawnJitter);
                    int total = particles.length / 3;
                    // The burst size is drawn below min(free slots, total/2). With 10 slots and 4
                    // used, that is 0 to 4; a draw of 0 never reaches the break, so every free
                    // slot fills. A total of 1 makes the modulus zero.
                    int toSpawn = Math.abs(random.nextInt()) % Math.min(total - particleCount, total >> 1);
                    for (int p = 0; p < particles.length; p += 3) {
                        if (particles[p] == 0) {
                            particles[p] = 1;
                            // Java's % keeps the sign, so offsets fall strictly between
                            // -particleSpread and particleSpread.
                            particles[p + 1] = (byte) (random.nextInt() % particleSpread);
                            particles[p + 2] = (byte) (random.nextInt() % particleSpread);
                            particleCount++;
                            if (--toSpawn == 0) {
                                break;
                            }
                        }
                    }

                }
                // Ages rise every other tick, and a particle is freed once its age passes the
                // frame count. Each particle therefore shows each frame for about two ticks.
                for (int p = 0; p < particles.length; p += 3) {
                    if (particles[p] > 0) {
                        if ((tickCount & 1) == 0) {
                            particles[p]++;
                        }
                        if (particles[p] > getFramesPerDirection()) {
                            particles[p] = 0;
                            particleCount--;
                        }
                    }
                }

                if ((tickCount & 1) == 0) {
                    frameTick++;
                }
                if (frameTick >= particleLifetime) {
                    playing = false;
                    setVisible(false);
                    stop();
                }
            } else {
                if ((tickCount & 1) == 0) {
                    frameTick++;
                }
                // On wrapping, a finite loop count is checked. With 4 frames and loopCount 1, the
                // sprite holds frame 3, then applies animFlags; bit 1 overrides the hold with
                // frame 0.
                if (frameTick >= getFramesPerDirection()) {
                    loopsDone++;
                    if (loopsDone >= loopCount && loopCount > 0) {
                        frameTick = getFramesPerDirection() - 1;
                        playing = false;
                        if ((animFlags & 1) > 0) {
                            frameTick = 0;
                        }
                        if ((animFlags & 2) > 0) {
                            setVisible(false);
                        }
                        if ((animFlags & 4) > 0) {
                            stop();
                        }
                        if ((animFlags & 8) > 0) {
                            mirrored = !mirrored;
                        }
                        if ((animFlags & 32) > 0) {
                            frameIndex = 0;
                        }
                    } else {
                        frameTick = 0;
                    }
                }
            }
        }
        // Movement and the timeout still run when no animation is playing.
        posX += velX;
        posY += velY;
        tickCount++;
        if (timeout > 0 && tickCount > timeout) {
            setVisible(false);
            stop();
        }
    }

    /**
     * The array itself is kept, not copied, so a script shared by several sprites shares its
     * position and counters.
     */
    public void setAnimationData(short data[]) {
        data[1] = data[0] = 0;
        animationData = data;
    }

    public static boolean hasAnimation(short data[]) {
        // A data[0] of -1 marks a script whose final pass has ended.
        return data != null && data[0] >= 0;
    }

    public static void mirrorAnimation(short data[]) {
        // Steps start at index 5, and each is 3 shorts, or 4 when flag 0x10 adds a frame index.
        // Each step's dx is negated through a byte, so 5 becomes -5.
        for (int i = 5; i < data.length; i += 3) {
            data[i + 1] = (short) (byte) -data[i + 1];
            if ((data[4] & 0x10) > 0) {
                i++;
            }
        }

    }

    public void advanceAnimation(short data[]) {
        // The tick counter in data[1] is not reset between steps, so step ticks are cumulative
        // within a pass. With steps (4, 2, 0) and (10, 0, -1), call 4 sets the velocity to (2, 0)
        // and call 10 sets it to (0, -1); flag 1 adds instead of setting.
        if (data != null && data[0] >= 0 && 5 + data[0] < data.length && ++data[1] == data[5 + data[0]]) {
            if ((data[4] & 1) > 0) {
                velX += data[5 + data[0] + 1];
                velY += data[5 + data[0] + 2];
            } else {
                velX = data[5 + data[0] + 1];
                velY = data[5 + data[0] + 2];
            }
            data[0] += 3;
            if ((data[4] & 0x10) > 0) {
                frameIndex = data[5 + data[0]++];
            }
            // At the end of a pass, data[2] counts it. Reaching a positive limit in data[3] ends
            // the script with -1; otherwise the position and tick counter restart.
            if (5 + data[0] == data.length) {
                data[2]++;
                if (data[2] >= data[3] && data[3] > 0) {
                    data[0] = -1;
                } else {
                    data[1] = data[0] = 0;
                }
            }
        }
    }

    public void play() {
        // A single-frame strip never starts playing.
        if (getFramesPerDirection() > 1) {
            playing = true;
            loopsDone = 0;
            frameTick = 0;
        }
    }

    public void halt() {
        playing = false;
        frameTick = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Needs frames loaded. It takes the facing from the starting velocity and clears any forced
     * direction.
     */
    public void resetState() {
        posX = startX;
        posY = startY;
        velX = initVelX;
        velY = initVelY;
        if (animationData != null) {
            animationData[1] = animationData[0] = 0;
        }
        currentFrame = frames[0];
        frameWidth = currentFrame.getWidth();
        frameHeight = currentFrame.getHeight() / getFramesPerDirection();
        loopsDone = 0;
        frameTick = 0;
        direction = computeDirection();
        forcedDirection = -1;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public int getLeftBound() {
        // Facing left swaps the left and right bounds, mirroring the hit box horizontally.
        if (forcedDirection == DIR_LEFT) {
            return frameData[7 * frameIndex + 2];
        } else {
            return frameData[7 * frameIndex];
        }
    }

    public int getTopBound() {
        return frameData[7 * frameIndex + 1];
    }

    public int getRightBound() {
        if (forcedDirection == DIR_LEFT) {
            return frameData[7 * frameIndex];
        } else {
            return frameData[7 * frameIndex + 2];
        }
    }

    public int getBottomBound() {
        return frameData[7 * frameIndex + 3];
    }

    public int getAnchorX() {
        return frameData[7 * frameIndex + 4];
    }

    public int getAnchorY() {
        return frameData[7 * frameIndex + 5];
    }

    public int getFramesPerDirection() {
        return frameData[7 * frameIndex + 6];
    }

    // The first sprite of a type loads its frames and becomes the template;
    // later ones share the template's frames and copy its settings.
    public void loadTemplate(int i) {
        // The resource name is "s" plus the id, looked up relative to this class. A read error is
        // swallowed, and this sprite is still registered with whatever frames it got.
        Sprite template = templates[i];
        if (template == null) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("s" + i));
            try {
                readFrames(in);
            } catch (IOException e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            // The first sprite itself becomes the template. Fields that read later sets on it,
            // such as startX or timeout, are copied into every sprite of that type built
            // afterwards.
            templates[i] = this;
            return;
        }
        frames = template.frames;
        frameData = template.frameData;
        rowCount = template.rowCount;
        layout = template.layout;
        preferVertical = template.preferVertical;
        visible = template.visible;
        lives = template.lives;
        posX = template.posX;
        posY = template.posY;
        velX = template.velX;
        velY = template.velY;
        startX = template.startX;
        startY = template.startY;
        initVelX = template.initVelX;
        initVelY = template.initVelY;
        speedLimit = template.speedLimit;
        points = template.points;
        timeout = template.timeout;
        loopCount = template.loopCount;
        animFlags = template.animFlags;
        if (template.particles != null) {
            // Each sprite gets its own particle array, so bursts do not share state, while the
            // spawn settings are copied.
            particles = new byte[template.particles.length];
            particleSpread = template.particleSpread;
            spawnDelay = template.spawnDelay;
            spawnJitter = template.spawnJitter;
            particleLifetime = template.particleLifetime;
        }
    }

    public static Sprite findHidden(Sprite sprites[]) {
        // Searching from the end returns the hidden sprite with the highest index, or null when
        // all are visible; elements must be non-null.
        for (int i = sprites.length - 1; i >= 0; i--) {
            Sprite sprite = sprites[i];
            if (!sprite.visible) {
                return sprite;
            }
        }

        return null;
    }

    public static void paintAll(Sprite sprites[], int x, int y) {
        // Painting from last to first puts lower-indexed sprites on top.
        for (int k = sprites.length - 1; k >= 0; k--) {
            sprites[k].paint(x, y);
        }

    }

    // Updates visible sprites; those outside the view bounds are hidden and stopped.
    public static void updateAll(Sprite sprites[]) {
        for (int i = sprites.length - 1; i >= 0; i--) {
            Sprite sprite = sprites[i];
            // Hidden sprites are skipped entirely, so they neither move nor count toward their
            // timeout.
            if (sprite.visible) {
                if (sprite.posX <= viewLeft || sprite.posX >= viewRight || sprite.posY <= viewTop || sprite.posY >= viewBottom) {
                    sprite.setVisible(false);
                    sprite.stop();
                } else {
                    sprite.update();
                }
            }
        }

    }

    static {
        // Seeded with the current time, so particle patterns differ between runs.
        random = new Random(System.currentTimeMillis());
    }
}
