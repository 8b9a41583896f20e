import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given (src/main/resources), in the formats that
 * MainCanvas, GameScreen, Monster and Sprite read. All art is placeholder: every image is one
 * plain colour. Run with: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    static String dir;

    public static void main(String[] args) throws IOException {
        dir = args[0];
        writeTexts();
        writeStart();
        writePages();
        writeLevels();
    }

    // ---- texts ----

    static void writeTexts() throws IOException {
        String[] texts = new String[50];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "";
        }
        texts[0] = "OK";
        texts[1] = "Exit";
        texts[2] = "Menu";
        texts[3] = "Settings";
        texts[4] = "New game";
        texts[5] = "Restart";
        texts[6] = "Continue";
        texts[7] = "Help";
        texts[8] = "About";
        texts[10] = "Get ready";
        texts[11] = "Level";
        texts[12] = "Level won";
        texts[13] = "Level lost";
        texts[14] = "Quit";
        texts[15] = "Back";
        texts[16] = "Time";
        texts[22] = "Sound";
        texts[25] = "On";
        texts[26] = "Off";
        texts[28] = "Resume";
        texts[29] = "Score";
        texts[30] = "Enemies";
        texts[31] = "Load";
        texts[32] = "Save";
        texts[33] = "Empty";
        texts[34] = "Sorry, this game does not support the screen of this phone.";
        texts[35] = "Yes";
        texts[36] = "No";
        texts[37] = "Version";
        texts[39] = "High scores";
        texts[40] = "Clear";
        texts[43] = "More";
        texts[45] = "Cancel";
        texts[46] = "No scores yet";
        texts[49] = "Clear all high scores?";
        DataOutputStream out = open("st");
        writeStrings(out, texts);
        out.close();
    }

    static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            out.writeUTF(strings[i]);
        }
    }

    // ---- help and about pages ----

    static void writePages() throws IOException {
        DataOutputStream out = open("he");
        writeStrings(out, new String[]{
            "Beat the enemies of each level one after another before your lives run out. "
                    + "A quick heavy hit earns 100 bonus points, a fast win a time bonus.",
            "Walk: 4 and 6, or left and right. Guard: 7 or down. "
                    + "Attacks: 1, 2 or up, 3, 8, 9, and 5 or select. Combo: 5, then 6. "
                    + "While you face left, the keys are mirrored.",
            "During a fight the Menu soft key opens the game menu.",
        });
        out.close();
        out = open("ab");
        writeStrings(out, new String[]{
            "A fighting game for MIDP 2.0 phones.",
            "All art in this build is placeholder.",
        });
        out.close();
    }

    // ---- logo, images, level count, sprite templates, sounds ----

    static final int LEVEL_COUNT = 2;
    static final int TEMPLATE_COUNT = 8;
    static final int MENU_SPRITE = 2;

    static void writeStart() throws IOException {
        DataOutputStream out = open("br");
        writeImage(out, 100, 60, 0x803010);
        out.close();

        int[][] images = {
            {176, 20, 0x803010},  // 0 header
            {64, 48, 0x806020},   // 1 loading screen image
            {0, 0, 0},            // 2 read by no code: left empty
            {110, 10, 0xffffff},  // 3 level digits, 11 cells
            {12, 6, 0x30c030},    // 4 health-bar tiles, 2 cells of 6 px
            {77, 9, 0xffffff},    // 5 score digits, 11 cells
            {60, 100, 0x203060},  // 6 background, replaced per level
            {60, 64, 0x406020},   // 7 ground, replaced per level
            {176, 24, 0x404040},  // 8 bottom frame
            {176, 16, 0x404040},  // 9 top frame
            {60, 20, 0xe0e020},   // 10 effect when the intro is dismissed
            {40, 16, 0xe02020},   // 11 player hit
            {60, 20, 0x20e0e0},   // 12 enemy knocked out
            {60, 20, 0xa02020},   // 13 player knocked out
            {30, 12, 0xf8f17a},   // 14 +100 popup
            {16, 16, 0x101830},   // 15 menu background tile
            {16, 48, 0x808080},   // 16 banner, 3 frames, replaced per level
        };
        out = open("l");
        out.writeShort(images.length);
        for (int i = 0; i < images.length; i++) {
            writeImage(out, images[i][0], images[i][1], images[i][2]);
        }
        out.writeByte(LEVEL_COUNT);
        out.writeByte(TEMPLATE_COUNT);
        out.writeByte(MENU_SPRITE);
        // sounds: one tone (type 5) for each slot 0-9
        int[] notes = {72, 76, 60, 55, 67, 50, 79, 64, 84, 62};
        out.writeShort(notes.length);
        for (int slot = 0; slot < notes.length; slot++) {
            out.writeByte(5);
            out.writeByte(notes[slot]);
            out.writeShort(slot == 1 || slot == 2 ? 400 : 120);
            out.writeByte(80);
            out.writeShort(1);
            out.writeByte(slot);
            out.writeShort(0);
        }
        out.close();

        // the menu sprite: one strip of two 12 px frames, anchored at its centre
        out = open("s" + MENU_SPRITE);
        out.writeByte(1);      // layout
        out.writeByte(1);      // rows
        out.writeByte(0);      // extra entries
        out.writeByte(1);      // images per row
        out.write(new byte[]{6, 6, 6, 6, 6, 6, 2});
        writeImage(out, 12, 24, 0xf08020);
        out.close();
    }

    // ---- levels ----

    // sprite types; MENU_SPRITE (2) is the menu sprite
    static final int PLAYER = 0, BRAWLER = 1, FIGHTER = 3, THROWER = 4, SPARK = 5, KNIFE = 6, FLASH = 7;
    static final int GROUND_Y = 100;

    static void writeLevels() throws IOException {
        DataOutputStream out = open("msg");
        out.writeUTF("Level 0. A brawler blocks the road. Walk up to him and fight: "
                + "punch with 3, 1, 2 and 5, kick with 9 and 8, guard with 7. Up and down scroll "
                + "this text, any other key starts the fight.");
        out.writeUTF("Level 1. Two more are waiting, and the second throws knives. "
                + "Beat both to finish the game.");
        out.writeUTF("Both levels are won. The road is free.");
        out.close();

        writeTheme(0, 0x6080c0, 0x508030, true);
        writeTheme(1, 0x402040, 0x605040, false);

        // fighters: poses stand, walk, punch, kick, guard, down, hit
        writeFighter(PLAYER, new int[]{0x3050d0, 0x4060e0, 0x6080ff, 0x6080ff, 0x203890, 0x203070, 0xc0c8ff});
        writeFighter(BRAWLER, new int[]{0xc03030, 0xd04040, 0xff6060, 0xff6060, 0x902020, 0x701818, 0xffc0c0});
        writeFighter(FIGHTER, new int[]{0x30a030, 0x40b040, 0x60e060, 0x60e060, 0x207020, 0x185818, 0xc0ffc0});
        writeFighter(THROWER, new int[]{0x9030c0, 0xa040d0, 0xc060f0, 0xc060f0, 0x602090, 0x501870, 0xe8c0ff});
        writeStrip(SPARK, 1, 16, 16, 4, 0xffff40);
        writeStrip(FLASH, 1, 16, 16, 4, 0xffffff);
        writeStrip(KNIFE, 2, 10, 6, 2, 0xe0e0e0);

        out = open("0");
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(3);
        out.writeByte(1);
        short[] banner = {0, 8, 6, 40};
        out.writeShort(banner.length);
        for (int i = 0; i < banner.length; i++) {
            out.writeShort(banner[i]);
        }
        out.writeByte(2);
        out.writeByte(3);   // time bonus 3000
        out.writeByte(3);
        out.writeByte(6);   // less 50 a second
        writePlayer(out);
        out.writeShort(1);
        writeEnemy(out, BRAWLER, 10, 40, 10, 4, -1, 20);
        writeSparks(out);
        out.writeShort(0);
        out.close();

        out = open("1");
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(2);
        out.writeByte(2);
        out.writeByte(2);   // time bonus 2000
        out.writeByte(3);
        out.writeByte(5);   // less 40 a second
        writePlayer(out);
        out.writeShort(2);
        writeEnemy(out, FIGHTER, 50, 60, 12, 5, -1, 20);
        writeEnemy(out, THROWER, 50, 50, 10, 8, 0, 70);
        writeSparks(out);
        // projectile group 0: the thrower's knives
        out.writeShort(1);
        out.writeShort(1);
        out.writeByte(3);
        out.writeByte(0);   // hit spark 0
        out.writeByte(KNIFE);
        out.writeShort(3);
        out.writeByte(0);
        out.writeShort(30); // gone after 30 ticks
        out.writeByte(8);
        out.writeByte(5);   // 5 px a tick
        out.writeByte(16);
        out.writeByte(8);   // damage
        out.close();
    }

    static void writeTheme(int n, int sky, int ground, boolean banner) throws IOException {
        DataOutputStream out = open("bu" + n);
        writeImage(out, 60, 100, sky);
        out.close();
        out = open("bd" + n);
        writeImage(out, 60, 64, ground);
        out.close();
        if (banner) {
            out = open("bs" + n);
            writeImage(out, 16, 48, 0xe0c040);
            out.close();
        }
    }

    /** Seven poses, each one image per direction (layout 2: right, then left). */
    static void writeFighter(int type, int[] colours) throws IOException {
        int[][] poses = {
            // width, height, left, top, right, bottom, anchor x, anchor y
            {20, 40, 8, 22, 8, 18, 10, 22},   // 0 stand
            {22, 40, 8, 22, 8, 18, 11, 22},   // 1 walk
            {32, 40, 8, 22, 8, 18, 22, 22},   // 2 punch
            {34, 40, 8, 22, 8, 18, 24, 22},   // 3 kick
            {20, 40, 8, 22, 8, 18, 10, 22},   // 4 guard
            {40, 14, 20, 0, 20, 18, 20, -4},  // 5 down
            {20, 40, 8, 22, 8, 18, 10, 22},   // 6 hit
        };
        DataOutputStream out = open("s" + type);
        out.writeByte(2);
        out.writeBoolean(false);
        out.writeByte(poses.length);
        out.writeByte(0);
        out.writeByte(2);
        for (int i = 0; i < poses.length; i++) {
            int[] p = poses[i];
            out.write(new byte[]{(byte) p[2], (byte) p[3], (byte) p[4], (byte) p[5], (byte) p[6], (byte) p[7], 1});
            writeImage(out, p[0], p[1], colours[i]);
            writeImage(out, p[0], p[1], colours[i]);
        }
        out.close();
    }

    /** One pose of frames stacked in a strip, anchored at the centre; layout 2 has two strips. */
    static void writeStrip(int type, int layout, int width, int height, int frames, int colour) throws IOException {
        DataOutputStream out = open("s" + type);
        out.writeByte(layout);
        if (layout == 2) {
            out.writeBoolean(false);
        }
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(layout);
        int x = width / 2, y = height / 2;
        out.write(new byte[]{(byte) x, (byte) y, (byte) x, (byte) y, (byte) x, (byte) y, (byte) frames});
        for (int i = 0; i < layout; i++) {
            writeImage(out, width, height * frames, colour);
        }
        out.close();
    }

    static void writePlayer(DataOutputStream out) throws IOException {
        writeFighterTags(out, new int[]{0, 3, 15, 0}, 11, 0);
        out.writeByte(PLAYER);
        out.writeShort(3);
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(2);
        out.writeShort(GROUND_Y);
        out.writeByte(16);
        out.writeByte(20);  // damage
    }

    static void writeEnemy(DataOutputStream out, int type, int attackChance, int guardChance, int damage,
            int points, int projectileGroup, int closeRange) throws IOException {
        // no combo (slot 10); the close range and the projectile group follow
        writeFighterTags(out, new int[]{7, attackChance, 9, guardChance, 14, 15, 15, 1}, 10,
                projectileGroup >= 0 ? 2 : 1);
        if (projectileGroup >= 0) {
            out.writeByte(8);
            out.writeShort(projectileGroup);
        }
        out.writeByte(5);
        out.writeShort(closeRange);
        out.writeByte(type);
        out.writeShort(3);
        out.writeByte(2);
        out.writeShort(GROUND_Y);
        out.writeByte(9);
        out.writeByte(points);
        out.writeByte(16);
        out.writeByte(damage);
    }

    /**
     * Monster tags: the byte tags given as pairs, the moveTable (a hit on the punch and the kick
     * frame) and the first animations (steps of tick, dx, dy, frame). The count written covers the
     * extra tags that the caller adds after these.
     */
    static void writeFighterTags(DataOutputStream out, int[] byteTags, int count, int extra) throws IOException {
        byte[][] animations = {
            {1, 4, 0, 1, 3, 4, 0, 0, 4, 0, 0, 0},   // 19, slot 0: walk forward
            {1, -4, 0, 1, 3, -4, 0, 0, 4, 0, 0, 0}, // 20, slot 1: walk back
            {1, 0, 0, 2, 5, 0, 0, 0},               // 21, slot 2: punch
            {1, 0, 0, 3, 6, 0, 0, 0},               // 22, slot 3: kick
            {1, 0, 0, 4, 10, 0, 0, 0},              // 23, slot 4: guard
            {1, -3, 0, 6, 4, 0, 0, 5, 24, 0, 0, 0}, // 25, slot 5: knocked out, then up again
            {1, 0, 0, 2, 4, 0, 0, 0},               // 26, slot 6: quick punch
            {1, 0, -2, 2, 3, 0, 2, 2, 5, 0, 0, 0},  // 27, slot 7: rising punch
            {1, 0, 0, 3, 7, 0, 0, 0},               // 28, slot 8: long kick
            {1, 0, 0, 2, 5, 0, 0, 0},               // 29, slot 9: punch
            {1, 2, 0, 2, 4, 0, 0, 3, 8, 0, 0, 0},   // 32, slot 10: combo, punch then kick
        };
        int[] tags = {19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 32};
        out.writeShort(byteTags.length / 2 + 1 + count + extra);
        for (int i = 0; i < byteTags.length; i += 2) {
            out.writeByte(byteTags[i]);
            out.writeByte(byteTags[i + 1]);
        }
        out.writeByte(18);
        byte[] moveTable = {2, 16, -10, 3, 18, 4};
        out.writeShort(moveTable.length);
        out.write(moveTable);
        for (int i = 0; i < count; i++) {
            out.writeByte(tags[i]);
            out.writeShort(animations[i].length);
            out.write(animations[i]);
        }
    }

    /** Hit sparks: 0 shown on the player, 1 on an enemy */
    static void writeSparks(DataOutputStream out) throws IOException {
        out.writeShort(2);
        out.writeByte(SPARK);
        out.writeShort(0);
        out.writeByte(FLASH);
        out.writeShort(0);
    }

    // ---- helpers ----

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(dir + "/" + name));
    }

    /** A short length, then a PNG of one plain colour; a zero size writes length 0. */
    static void writeImage(DataOutputStream out, int width, int height, int rgb) throws IOException {
        if (width == 0) {
            out.writeShort(0);
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        out.writeShort(png.size());
        out.write(png.toByteArray());
    }
}
