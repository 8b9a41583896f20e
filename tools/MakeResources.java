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
            "The left soft key opens the game menu.",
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
