/*
 * Writes every resource file the game's loaders read, from the tables in this file.
 * Run: java tools/DataGen.java OUTDIR   (plain JDK 11 or newer, single file; the build runs it at
 * generate-resources with OUTDIR = target/classes). Nothing it writes is committed.
 *
 * Byte layouts follow the loaders in Game, which are the reference:
 *   .pak container   Game.openResource/seekResource/readResource
 *   anim.bin         Game.loadAnimations, Game.readSpriteData
 *   db.pak           Game.loadDataPak/readIntTable/readJaggedTable
 *   string.pak       Game.loadStrings;  scene.pak  Game.loadScene
 *   map<N>.bin       Game.loadMap;      script.pak Game.loadScript
 * All multi-byte values are big-endian (DataInputStream). Images are PNG files without an
 * extension; they are blank (transparent) except where a flat colour makes the map and the
 * battle visible.
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class DataGen {

    static Path outDir;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java tools/DataGen.java OUTDIR");
            System.exit(2);
        }
        outDir = Path.of(args[0]);
        Files.createDirectories(outDir);
        writeImages();
        writeSounds();
        writeAnimations();
        writeDatabase();
        writeStrings();
        writeScenes();
        writeMaps();
        writeScripts();
        System.out.println("DataGen: resources written to " + outDir);
    }

    // ============================================================================================
    // Byte helpers
    // ============================================================================================

    /** Big-endian byte sink with the value kinds the loaders read. */
    static final class Buf {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Buf u8(int v) {
            if (v < -128 || v > 255) throw new IllegalArgumentException("byte out of range: " + v);
            bytes.write(v);
            return this;
        }

        Buf s16(int... vs) {
            for (int v : vs) {
                if (v < Short.MIN_VALUE || v > 0xFFFF) throw new IllegalArgumentException("short out of range: " + v);
                bytes.write(v >> 8);
                bytes.write(v);
            }
            return this;
        }

        Buf s32(int v) {
            s16(v >>> 16);
            return s16(v & 0xFFFF);
        }

        Buf raw(byte[] b) {
            bytes.writeBytes(b);
            return this;
        }

        byte[] get() {
            return bytes.toByteArray();
        }
    }

    /**
     * .pak container: s8 entry count, one LEB128 size per entry (7 bits per byte, low group
     * first, bit 7 = more), then the entries back to back.
     */
    static byte[] pak(List<byte[]> entries) {
        if (entries.size() > 127) throw new IllegalArgumentException("pak holds at most 127 entries");
        Buf b = new Buf().u8(entries.size());
        for (byte[] e : entries) {
            int n = e.length;
            do {
                int low = n & 0x7F;
                n >>>= 7;
                b.u8(n != 0 ? low | 0x80 : low);
            } while (n != 0);
        }
        for (byte[] e : entries) b.raw(e);
        return b.get();
    }

    static void write(String name, byte[] data) {
        try {
            Files.write(outDir.resolve(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A w x h PNG filled with one ARGB colour (0 = fully transparent). */
    static byte[] png(int w, int h, int argb) {
        return tileStrip(w, h, argb);
    }

    /** A PNG strip of w x h tiles side by side, one flat ARGB colour per tile. */
    static byte[] tileStrip(int w, int h, int... argb) {
        BufferedImage img = new BufferedImage(w * argb.length, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < h; y++)
                img.setRGB(x, y, argb[x / w]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A valid, silent Standard MIDI File: format 0, one track holding a tempo event and the
     * end-of-track event two seconds (384 ticks at 96 per quarter, 120 bpm) later.
     */
    static byte[] silentMidi() {
        byte[] track = {
            0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,   // tempo 500000 us/quarter
            (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00                // delta 384, end of track
        };
        return new Buf().raw("MThd".getBytes(StandardCharsets.US_ASCII)).s32(6).s16(0, 1, 96)
                .raw("MTrk".getBytes(StandardCharsets.US_ASCII)).s32(track.length).raw(track).get();
    }

    // ============================================================================================
    // Images
    // ============================================================================================

    static final int CLEAR = 0x00000000;
    static final int HERO = 0xFF3060C0, NPC = 0xFFE08020, ENEMY = 0xFFC02020, GREY = 0xFFC0C0C0;
    static final int FLOOR = 0xFF6A8F4E, WALL = 0xFF5A4632;

    /** Sprite sizes; every module of an animation record is its whole image (see RECORDS). */
    static final int[] SMALL = {16, 16}, CHAR = {16, 24}, FACE = {48, 48};
    /** UI sheet modules: Game.drawFrame insets a box's fill by its edge tiles' size, and the
     *  code draws a box's text a few pixels inside its bounds, so the fill must start there. */
    static final int[] UI = {4, 4};

    /**
     * name, size, colour. Title/boot pictures are drawn with drawImage (Game.java updateTitle,
     * updateLoading, Game.drawMoreGames); the others are cut by the animation record named in
     * the comment, so their size is that record's module size.
     */
    static final Object[][] IMAGES = {
        {"p0", SMALL, CLEAR}, {"p1", SMALL, CLEAR}, {"p2", SMALL, CLEAR}, {"p3", SMALL, CLEAR},
        {"logo_G", SMALL, CLEAR}, {"BG", SMALL, CLEAR}, {"link", SMALL, CLEAR},
        {"m0", SMALL, CLEAR}, {"m1", SMALL, CLEAR}, {"m2", SMALL, CLEAR}, {"m3", SMALL, CLEAR},
        {"m4", SMALL, CLEAR}, {"m5", SMALL, CLEAR}, {"m6", SMALL, CLEAR},
        {"LOAD", SMALL, CLEAR},         // record 10: three loading backdrops
        {"splashAnim", SMALL, CLEAR},   // record 11: intro and title menu
        {"png0", CHAR, HERO}, {"png1", CHAR, HERO}, {"png2", CHAR, HERO},   // records 0..4: party
        {"png3", CHAR, HERO}, {"png4", CHAR, HERO},
        {"png5", CHAR, NPC},            // record 5: the NPC of maps 2 and 3
        {"png6", SMALL, CLEAR},         // record 6: battle effect overlays
        {"png7", UI, CLEAR},            // record 7: UI sheet (iconSheet)
        {"png8", SMALL, CLEAR},         // record 8: digit font
        {"png9", SMALL, CLEAR},         // record 9: item icons
        {"png12", SMALL, CLEAR},        // record 12: battle HUD
        {"png55", SMALL, CLEAR},        // record 55: shadow / emote sprite of every actor
        {"png65", CHAR, HERO}, {"png66", CHAR, HERO}, {"png67", CHAR, HERO},  // records 65..69:
        {"png68", CHAR, HERO}, {"png69", CHAR, HERO},                         // party in battle
        {"png70", CHAR, CLEAR},         // battle result image (record 70 has CHAR modules)
        {"png71", CHAR, ENEMY},         // records 71, 72: enemy image 71 + enemyTable col 1
        {"png72", CHAR, ENEMY},
        {"png90", SMALL, CLEAR},        // record 90: ground shadows (scene shadow index)
    };

    static void writeImages() {
        for (Object[] row : IMAGES) {
            int[] size = (int[]) row[1];
            write((String) row[0], png(size[0], size[1], (Integer) row[2]));
        }
        // tile.pak: one tileset, 16x16 tiles in one row; tile 0 floor, tile 1 wall. All map
        // layers use tileset 0 (Game.loadTiles reads each layer's entry with createImage).
        write("tile.pak", pak(List.of(tileStrip(16, 16, FLOOR, WALL))));
        // battle.pak entry 0: battle background, record 91 (Game.loadBattleBackground).
        write("battle.pak", pak(List.of(png(SMALL[0], SMALL[1], CLEAR))));
        // portrait.pak: entry i = portrait i, record and image slot 94 + i, loaded on maps whose
        // on-load script sets its flag (command 65). At most 9 entries.
        write("portrait.pak", pak(List.of(png(FACE[0], FACE[1], GREY))));
    }

    static void writeSounds() {
        write("sound.mid", silentMidi());                       // title music (Game.java)
        // sound.pak: track 0 title and field music, track 1 battle music (script command 52).
        write("sound.pak", pak(List.of(silentMidi(), silentMidi())));
    }

    // ============================================================================================
    // anim.bin: 103 animation records
    // ============================================================================================

    /**
     * Per record: u8 id; u16 M, M x (x,y,w,h) modules; u8 F, F x u8 quad count, then the quads
     * (module, dx, dy, transform); u8 A, A x u8 step count, then per step s8 frame, s8 duration
     * in ticks, and after all of those s8 dx, s8 dy per step. End marker 0xFF.
     *
     * Plainest form: every module is the whole image, frame k is one quad showing module k % M
     * at (dx, dy), action k is one step showing frame k % F for 4 ticks. Records 7, 8 and 9 are
     * addressed by module and frame numbers up to ~203, so they get 255 of each.
     *
     * Columns: first id, last id, module size, frame offset dx, dy, M, F, A.
     */
    static final Object[][] RECORDS = {
        {0, 5, CHAR, -8, -24, 32, 32, 32},      // party (0..4), NPC (5): anchor at the feet
        {6, 6, SMALL, 0, 0, 32, 32, 32},        // battle overlays, actions up to 17 used
        {7, 7, UI, 0, 0, 255, 255, 32},         // UI sheet
        {8, 9, SMALL, 0, 0, 255, 255, 32},      // digits, item icons
        {10, 12, SMALL, 0, 0, 32, 32, 32},      // LOAD, splashAnim, battle HUD
        {13, 54, SMALL, 0, 0, 32, 32, 32},      // unused (scene anim ids)
        {55, 55, SMALL, -8, -8, 32, 32, 32},    // shadow / emote companion
        {56, 64, SMALL, 0, 0, 32, 32, 32},      // unused
        {65, 89, CHAR, -8, -24, 32, 32, 32},    // battle units: party 65..69, enemies 71..89
        {90, 93, SMALL, 0, 0, 32, 32, 32},      // shadows 90, battle background 91
        {94, 102, FACE, 0, -48, 32, 32, 32},    // portraits (portrait.pak entry id - 94); the
                                                // dialog anchors them at their bottom-left corner
    };

    static final int STEP_TICKS = 4;

    static void writeAnimations() {
        Buf b = new Buf();
        for (Object[] r : RECORDS) {
            int[] sz = (int[]) r[2];
            int dx = (Integer) r[3], dy = (Integer) r[4];
            int m = (Integer) r[5], f = (Integer) r[6], a = (Integer) r[7];
            for (int id = (Integer) r[0]; id <= (Integer) r[1]; id++) {
                b.u8(id);
                b.s16(m);
                for (int k = 0; k < m; k++) b.s16(0, 0, sz[0], sz[1]);
                b.u8(f);
                for (int k = 0; k < f; k++) b.u8(1);
                for (int k = 0; k < f; k++) b.s16(k % m, dx, dy, 0);
                b.u8(a);
                for (int k = 0; k < a; k++) b.u8(1);
                for (int k = 0; k < a; k++) b.u8(k % Math.min(f, 128));   // frame (signed byte)
                for (int k = 0; k < a; k++) b.u8(STEP_TICKS);             // duration
                for (int k = 0; k < a; k++) b.u8(0).u8(0);                // dx, dy
            }
        }
        b.u8(0xFF);
        write("anim.bin", b.get());
    }

    // ============================================================================================
    // db.pak: one entry holding 15 tables in the order Game.loadDataPak reads them
    // ============================================================================================

    /** actorDefs: rows 0..4 = party members.
     *  0 stats[25] default | 1,2 TileSet.setBodySize | 3,4 - | 5 sprite height | 6 level count
     *  (rows of LEVELS) | 7 1 = cannot equip | 8..13 rank thresholds of stats[19], 13 = exp cap */
    static final int[][] ACTORS = {
        {1, 16, 16, 0, 0, 32, 2, 0, 100, 200, 400, 800, 1600, 3200},
        {1, 16, 16, 0, 0, 32, 2, 0, 100, 200, 400, 800, 1600, 3200},
        {1, 16, 16, 0, 0, 32, 2, 0, 100, 200, 400, 800, 1600, 3200},
        {1, 16, 16, 0, 0, 32, 2, 0, 100, 200, 400, 800, 1600, 3200},
        {1, 16, 16, 0, 0, 32, 2, 0, 100, 200, 400, 800, 1600, 3200},
    };

    /** enemyTable enemies.
     *  0 - | 1 image png(71+v) | 2 level | 3 money | 4 counter1 | 5 exp | 6 counter7 | 7 HP | 8 MP
     *  | 9 atk | 10 m.atk | 11 def | 12 crit | 13 evade | 14 speed (> 0)
     *  | 15..20 (skill id, weight) x 3 | 21..26 (drop packed id, chance %) x 3
     *  | 27 stats[27] | 28 attack anim-script (SCRIPT_ANIMS row) | 29 stats[24] */
    static final int[][] ENEMIES = {
        {0, 0, 1, 10, 0, 60, 5, 24, 10, 4, 4, 0, 0, 0, 5,      // 0 Slime: png71, Bite weight 100
            3, 100, -1, 0, -1, 0,   0, 100, -1, 0, -1, 0,   32, 0, 0},               // drops a Potion
        {0, 1, 1, 15, 0, 60, 0, 20, 10, 4, 4, 0, 0, 0, 4,      // 1 Bat: png72, Bite weight 30
            3, 30, -1, 0, -1, 0,   -1, 0, -1, 0, -1, 0,   32, 0, 0},
    };

    /** Level rows, handed out in order: ACTORS[0][6] rows for member 0, then member 1, ...
     *  0 skill unlocked (-1) | 1 exp needed | 2 max HP | 3 max MP | 4 stats[6] | 5 atk | 6 m.atk
     *  | 7 def | 8 crit | 9 evade | 10 speed (> 0) | 11 stats[15] | 12 attack anim-script */
    static final int[][] LEVELS = {
        {0, 0, 50, 20, 100, 10, 5, 5, 5, 5, 10, 0, 0},  {-1, 100, 70, 30, 100, 14, 7, 7, 5, 5, 11, 0, 0},
        {-1, 0, 50, 20, 100, 10, 5, 5, 5, 5, 10, 0, 0}, {-1, 100, 70, 30, 100, 14, 7, 7, 5, 5, 11, 0, 0},
        {-1, 0, 50, 20, 100, 10, 5, 5, 5, 5, 10, 0, 0}, {-1, 100, 70, 30, 100, 14, 7, 7, 5, 5, 11, 0, 0},
        {-1, 0, 50, 20, 100, 10, 5, 5, 5, 5, 10, 0, 0}, {-1, 100, 70, 30, 100, 14, 7, 7, 5, 5, 11, 0, 0},
        {-1, 0, 50, 20, 100, 10, 5, 5, 5, 5, 10, 0, 0}, {-1, 100, 70, 30, 100, 14, 7, 7, 5, 5, 11, 0, 0},
    };

    /** itemTable consumables, packed ids 0..66.
     *  0 kind | 1 buy | 2 sell | 3 field cost (counters[1]) | 4 battle target 0 own, 1 enemies
     *  | 5 target count | 6 unsellable | 7 use mode (0 field+battle) | 8/9, 10/11 (effect, value)
     *  | 12,13 - | 14 anim-script | 15 stack cap | 16 party mask | 17 ATTRIBUTE_COLORS idx | 18 energy
     *  | 19 icon | 20 after use 0 reopen targets, 1 result */
    static final int[][] ITEMS = {
        {0, 10, 5, 0, 0, 1, 0, 0, 1, 30, 0, 0, 0, 0, 0, 99, 31, 0, 100, 0, 0},   // 0 Potion: HP +30
        {2, 4, 2, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 99, 31, 0, 0, 1, 0},       // 1 Herb: material
    };

    /** skillTable skills.
     *  0 target 0 ally, 1 enemy, 2 self | 1 target count | 2 MP cost | 3 stats[3] cost | 4 crit
     *  | 5 cooldown | 6..14 (effect, amount, chance %) x 3 | 15 energy | 16 upgrade target (-1)
     *  | 17 - | 18 anim-script | 19 shown value | 20 level req | 21 upgrade cost | 22 shown */
    static final int[][] SKILLS = {
        {1, 1, 5, 0, 0, 0, 6, 20, 100, 0, 0, 0, 0, 0, 0, 100, 1, 0, 0, 20, 0, 30, 0},  // 0 Strike
        {1, 1, 6, 0, 0, 0, 6, 30, 100, 0, 0, 0, 0, 0, 0, 100, 2, 0, 0, 30, 5, 30, 0},  // 1 Strike+
        {1, 1, 8, 0, 0, 0, 6, 45, 100, 0, 0, 0, 0, 0, 0, 100, -1, 0, 0, 45, 0, 0, 0},  // 2 Strike++
        {1, 1, 3, 0, 0, 2, 6, 8, 100, 0, 0, 0, 0, 0, 0, 100, -1, 0, 0, 8, 0, 0, 0},    // 3 Bite (enemies)
    };

    /** encounterTable encounter groups: 0 - | 1..5 enemy ids (-1 empty). */
    static final int[][] GROUPS = {
        {0, 0, 1, -1, -1, -1},          // 0: Slime and Bat
    };

    /** equipmentTable equipment, packed ids 67..102.
     *  0 category | 1/2, 3/4, 5/6 (stat, value), stat 11 = none | 7 buy | 8 sell | 9 shown
     *  | 10 level req | 11 slot mask | 12 unsellable | 13 - | 14 upgrade target | 15 stack cap
     *  | 16 ATTRIBUTE_COLORS idx | 17 set id (-1) | 18 set threshold | 19 icon */
    static final int[][] EQUIPMENT = {
        {0, 3, 5, 11, 0, 11, 0, 50, 25, 5, 0, 63, 0, 0, 1, 99, 0, -1, 0, 0},      // 67 Sword: atk +5
        {0, 3, 8, 11, 0, 11, 0, 80, 40, 8, 0, 63, 0, 0, -1, 99, 0, -1, 0, 0},     // 68 Sword+: atk +8
        {0, 3, 12, 11, 0, 11, 0, 120, 60, 12, 5, 63, 0, 0, -1, 99, 0, -1, 0, 0},  // 69 Axe: level 5
    };

    /** keyItemTable key items, packed ids 103..170: 0, 1 copied into the Item (command 26). */
    static final int[][] KEY_ITEMS = {{0, 0}};

    /** animScripts battle animation scripts (jagged): triples (tick, op, value); op 0 = apply the
     *  hit at value % of its effect. */
    static final int[][] SCRIPT_ANIMS = {{0, 0, 100}};

    /** recipeTable recipes, packed ids 171..187.
     *  0 kind | 1 cost | 2 rank req | 3 exp | 4..11 (material, amount) x 4 | 12..15 (output,
     *  amount) x 2 | 16 ATTRIBUTE_COLORS idx | 17 icon */
    static final int[][] RECIPES = {
        {0, 10, 0, 10, 1, 2, -1, 0, -1, 0, -1, 0, 0, 1, -1, 0, 0, 0},  // 171: 2 Herbs -> 1 Potion
    };

    /** shopCategoryTable shop categories, packed ids 188..193 (names 707 + row): 0 ATTRIBUTE_COLORS idx | 1 icon.
     *  Granting one puts it in list 12, the categories the shop front (openSubMenu 0) lists. */
    static final int[][] BUFFS = {{0, 0}};

    /** commandTable: 0 kind | 1, 2 args | 3 next id (-1 end). */
    static final int[][] COMMANDS = {{0, 0, 0, -1}};

    /** tipTable (loading tips), packed ids 194..200: 0 - | 1, 2 tip icon x, y. */
    static final int[][] TIPS = {{0, 0, 0}};

    static void writeDatabase() {
        int levelRows = 0;
        for (int[] a : ACTORS) levelRows += a[6];
        if (levelRows != LEVELS.length) throw new IllegalStateException("LEVELS needs " + levelRows + " rows");
        int[][] statLabels = new int[60][7];           // statLabelTable: stats 0..59; col 6 label (-1 hidden)
        for (int[] row : statLabels) row[6] = -1;

        Buf b = new Buf();
        table(b, ACTORS, 14);
        table(b, ENEMIES, 30);
        table(b, LEVELS, 13);
        table(b, ITEMS, 21);
        table(b, SKILLS, 23);
        table(b, GROUPS, 6);
        table(b, statLabels, 7);
        table(b, EQUIPMENT, 20);
        table(b, KEY_ITEMS, 2);
        b.s16(SCRIPT_ANIMS.length);                    // animScripts, jagged
        for (int[] row : SCRIPT_ANIMS) b.s16(row.length).s16(row);
        table(b, RECIPES, 18);
        table(b, BUFFS, 2);
        table(b, new int[0][0], 0);                    // read and discarded
        table(b, COMMANDS, 4);
        table(b, TIPS, 3);
        write("db.pak", pak(List.of(b.get())));
    }

    /** readIntTable: s16 cols, s16 rows, one kind byte per column (all 1 = s16), column-major. */
    static void table(Buf b, int[][] rows, int cols) {
        for (int[] r : rows)
            if (r.length != cols) throw new IllegalStateException("row of " + r.length + " columns, want " + cols);
        b.s16(cols, rows.length);
        for (int c = 0; c < cols; c++) b.u8(1);
        for (int c = 0; c < cols; c++)
            for (int[] r : rows) b.s16(r[c]);
    }

    // ============================================================================================
    // string.pak: entry 0 global strings, entry m + 1 strings of map m
    // ============================================================================================

    /** Global string count; the highest id the code uses directly is 1254. */
    static final int GLOBAL_STRINGS = 1300;

    /** Global strings with a known text; every other id is the placeholder "#id". Name and
     *  description bases: consumables 0/67, equipment 134/170, skill description 266, key items
     *  394/462, skill names 530, recipes 673/690, shop categories 707. Texts that the game wraps
     *  at a fixed count of characters a line go through fit with that count. */
    static final Object[][] GLOBAL_TEXT = {
        {0, "Potion"}, {67, "Restores 30 HP."}, {134, "Sword"}, {170, "Attack +5."},
        {266, "Hits one enemy."}, {394, "Key"}, {462, "A key."}, {530, "Strike"}, {707, "Goods"},
        {1, "Herb"}, {135, "Sword+"}, {136, "Axe"}, {531, "Strike+"}, {532, "Strike++"},
        {673, "Potion recipe"}, {1057, fit(10, "Not enough money.")}, {1084, "Bought."},
        {1090, "Yes"}, {1091, "No"}, {1117, "Paused"}, {1131, "Loading"},
        {1006, "Tip: FIRE to talk."}, {1250, "* = OK"},
        {341, "Slime"}, {342, "Bat"}, {533, "Bite"}, {269, "Bites one foe."}, {621, "Hero"},
        {622, "Companion"},             // party member 1's name (621 + member)
        {1248, "Attack"}, {1034, "No effect."},
        // descriptions (15 characters a line; the recipe's 11)
        {68, fit(15, "A herb used in crafting.")}, {171, fit(15, "Attack +8.")},
        {172, fit(15, "Attack +12. Needs level 5.")}, {267, fit(15, "Hits one enemy harder.")},
        {268, fit(15, "Hits one enemy very hard.")}, {690, fit(11, "Makes a Potion from 2 Herbs.")},
        // status screen: the bio of party slot 0 and 1 (1251 + slot)
        {1251, fit(15, "A young hero who sets out from the village.")},
        {1252, fit(15, "A friend met in the village, now at your side.")},
        // timed messages and yes/no questions (10 characters a line)
        {1031, fit(10, "Level too low.")}, {1058, fit(10, "Level too low.")},
        {1033, fit(10, "Equipment is locked.")}, {1066, fit(10, "Fully upgraded.")},
        {1064, fit(10, "This skill is maxed.")}, {1080, fit(10, "Skill upgraded.")},
        {1035, fit(10, "Load this save?")}, {1036, fit(10, "Overwrite this save?")},
        {1037, fit(10, "Save in this slot?")}, {1039, "Saving..."}, {1038, "Saved."},
        {1113, fit(10, "This slot is empty.")}, {1129, fit(10, "You can't save here.")},
        {1081, fit(10, "See more games?")}, {1082, fit(10, "Quit to the title?")},
        {1092, fit(10, "You cannot fly yet.")},
        {1093, "No skills."}, {1094, "No items."}, {1095, fit(10, "Not enough MP.")},
        {1096, fit(10, "Not enough power.")}, {1097, fit(10, "Not ready yet.")},
        {1114, fit(10, "HP is full.")}, {1115, fit(10, "MP is full.")},
        {1116, fit(10, "Not needed now.")}, {1247, fit(10, "Not for this one.")},
        {1244, fit(10, "Crafting rank too low.")},
        {1254, fit(10, "Not enough starfish.")},   // counters[1], the starfish of showRewardMessage
        // labels: shop quantity and total, crafting cost and its lists, battle rewards
        {1123, "Buy"}, {1124, "Sell"}, {1125, "Total"}, {1014, "Starfish"},
        {1240, "Crafted:"}, {1241, "Missing:"}, {1020, "Points"},
        {1065, "learned"},              // between a member's name and a new skill's name
        {1086, fit(8, "Empty slot.")},
        {1099, "The party was defeated."}, {1100, "Press FIRE to go on."},
        {1118, "Faster"}, {1119, "Skip"},   // soft keys of a rolling text
        {1126, fit(8, "You have fallen.")}, {1141, "Title"},   // game over and its soft key
        {1204, fit(7, "See more games?")},
        {1249, fit(8, "On: < Off: >")},     // sound options: LEFT switches on, RIGHT off
        // the title's about page (16 characters a line, one page of 9 lines)
        {1188, fit(16, "A small role-playing game. Walk the village, talk to its people, "
                + "fight monsters, buy, sell and craft, and grow your party.")},
        // help rows, six shown at a time
        {1164, "- Keys -"}, {1165, "Arrows: walk, choose"}, {1166, "FIRE: talk, check, OK"},
        {1167, "Left soft key: menu bar"}, {1168, "Right soft key: system"},
        {1169, "menu, back, close"}, {1170, "*: pick an answer"},
        {1171, "Hold FIRE: faster text"}, {1172, "The lower corners of the"},
        {1173, "screen are the soft keys."}, {1174, "- Field -"},
        {1175, "Stand by someone and"}, {1176, "press FIRE to talk."},
        {1177, "Doorways lead on."}, {1178, "- Battle -"},
        {1179, "Arrows pick a command:"}, {1180, "Attack, Skill or Item."},
        {1181, "Arrows pick the target,"}, {1182, "FIRE acts, right soft"},
        {1183, "key goes back."}, {1184, "- Menu bar -"},
        {1185, "Status, gear, skills,"}, {1186, "bag, items and forge."},
        {1187, "Save in the system menu."},
        // tips, the title's last text page
        {1190, "- Tips -"}, {1191, "Talk to all you meet."},
        {1192, "Shops buy and sell goods."}, {1193, "Two Herbs make a Potion."},
        {1194, "A Potion restores HP."}, {1195, "Skills cost MP."},
        {1196, "Battles give gold, EXP"}, {1197, "and now and then an item."},
        {1198, "Each new level makes a"}, {1199, "member stronger."},
        {1200, "The forge upgrades gear."}, {1201, "Save where you can."},
        {1202, "Good luck on your way!"},
    };

    /** The text with spaces added so that the game's wrap after every perLine characters
     *  (Game.drawWrappedText, Widget.drawPages) breaks it between words: each line but the last
     *  is filled up to perLine. */
    static String fit(int perLine, String text) {
        StringBuilder out = new StringBuilder(), line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (word.length() > perLine) throw new IllegalArgumentException("longer than a line: " + word);
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                out.append(line).append(" ".repeat(perLine - line.length()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        return out.append(line).toString();
    }

    /** Strings of map 2 (string.pak entry 3), used by the map 2 script by index. */
    static final String[] MAP2_TEXT = {
        "",                     // 0: empty hint (dialog shows none)
        "Hello, traveller.",    // 1
        "What would you like?", // 2
        "Shop", "Fight", "Go to map 3", "Nothing",   // 3..6: choice options
        // 7..13: the elder. 7 has three lines (/n), so the two-line dialog box shows two pages;
        // 11 shows the icon of variables[47] (/i) and the money copied to variables[45] (/v).
        "Welcome, child./nThe well ran dry this year./nBut I still have a gift for you.",
        "Will you take it?", "Yes", "No",
        "You got 50 gold /i047x - now you have /v045.",
        "I have nothing more for you.",
        "Come back if you change your mind.",
        "Travel with me",       // 14: choice option
        // 15, 16: the menu tutorial the elder's gift queues (over the next main-menu bar).
        "This is your menu./nChoose the bag, the fourth icon.",
        "Not that one: the bag is the fourth icon.",
    };

    /** Strings of map 3 (string.pak entry 4). */
    static final String[] MAP3_TEXT = {
        "",                     // 0: empty hint
        "Back to map 2?",       // 1
        "Yes", "No",            // 2, 3
        "Two roads meet here./nThe south one leads/nback to the village.",   // 4: framed box, 2 pages
        "Fight to the end", "Fly", "Land",                                  // 5..7: choice options
    };

    static void writeStrings() {
        String[] global = new String[GLOBAL_STRINGS];
        for (int i = 0; i < global.length; i++) global[i] = "#" + i;
        for (Object[] t : GLOBAL_TEXT) global[(Integer) t[0]] = (String) t[1];
        write("string.pak", pak(List.of(
                strings(global),
                strings(),              // map 0 (unused)
                strings(),              // map 1 (unused)
                strings(MAP2_TEXT),
                strings(MAP3_TEXT))));
    }

    /** loadStrings: s16 count, count x s16 UTF-8 byte length, then the bytes. */
    static byte[] strings(String... texts) {
        Buf b = new Buf().s16(texts.length);
        List<byte[]> utf = new ArrayList<>();
        for (String t : texts) {
            if (t.endsWith("/")) throw new IllegalArgumentException("text markup: a string must not end with '/'");
            utf.add(t.getBytes(StandardCharsets.UTF_8));
        }
        for (byte[] u : utf) b.s16(u.length);
        for (byte[] u : utf) b.raw(u);
        return b.get();
    }

    // ============================================================================================
    // scene.pak: entry = map id (currentMap); a new game starts on map 2
    // ============================================================================================

    static final int NPC_X = 192, NPC_Y = 160, SHOP_X = 96, CRAFT_X = 288;
    /** The elder on map 2; the exits: map 2's doorway in the bottom wall, map 3's in the top wall. */
    static final int ELDER_X = 288, ELDER_Y = 272, EXIT_X = 192, EXIT2_Y = 376, EXIT3_Y = 8;

    /** One scene sprite: s8 anim, s8 image, s16 action, s16 shadow frame (record 90, -1 none),
     *  s16 x, y, s16 x4 rangeA, s16 x4 rangeB (dx, dy, w, h around x, y), s8 path length. */
    static byte[] sprite(int anim, int image, int action, int shadow, int x, int y) {
        return new Buf().u8(anim).u8(image).s16(action, shadow, x, y)
                .s16(-8, -16, 16, 16).s16(-8, -16, 16, 16).u8(0).get();
    }

    /** An exit: a touch area 32 wide and 8 high above x, y with no body (its script hides it, so
     *  it is neither drawn nor in the way). */
    static byte[] exit(int x, int y) {
        return new Buf().u8(5).u8(5).s16(2, -1, x, y)
                .s16(0, 0, 0, 0).s16(-16, -8, 32, 8).u8(0).get();
    }

    /** s8 map number (map<N>.bin), s8 sprite count, sprites. */
    static byte[] scene(int mapNumber, byte[]... sprites) {
        Buf b = new Buf().u8(mapNumber).u8(sprites.length);
        for (byte[] s : sprites) b.raw(s);
        return b.get();
    }

    static void writeScenes() {
        write("scene.pak", pak(List.of(
                scene(2),                                        // 0, 1: unused, empty scenes
                scene(2),
                scene(2, sprite(5, 5, 2, 0, NPC_X, NPC_Y),       // 2: NPC facing down,
                        sprite(5, 5, 2, 0, SHOP_X, NPC_Y),       //    shopkeeper,
                        sprite(5, 5, 2, 0, CRAFT_X, NPC_Y),      //    crafter,
                        exit(EXIT_X, EXIT2_Y),                   //    3: doorway to map 3,
                        sprite(5, 5, 2, 0, ELDER_X, ELDER_Y)),   //    4: the elder
                scene(3, sprite(5, 5, 2, 0, NPC_X, NPC_Y),       // 3: NPC facing down,
                        exit(EXIT_X, EXIT3_Y)))));               //    1: doorway to map 2
    }

    // ============================================================================================
    // map<N>.bin: '#' = wall (wall tile, blocked), '.' = floor. Layers: 0 background, 1 objects
    // (empty), 2 walls (>= 0 blocked, < 0 walkable). At least 23 x 23 cells (Game.initTileMap).
    // ============================================================================================

    static final String[] MAP2 = {
        "########################",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#...########...........#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#.............###......#",
        "#.............###......#",
        "#......................#",
        "#......................#",
        "###########..###########",   // doorway to map 3
    };

    static final String[] MAP3 = {
        "###########..###########",   // doorway to map 2
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#....####......####....#",
        "#....####......####....#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#....####......####....#",
        "#....####......####....#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "########################",
    };

    static final int TILE_FLOOR = 0, TILE_WALL = 1;

    /** s8 L, s8 tileset[L], s16 cols, s16 rows, L x cells s16 tiles (row-major),
     *  L x ceil(cells / 4) s8 transforms (2 bits per cell; all 0 = TRANS_NONE). */
    static byte[] map(String[] art) {
        int rows = art.length, cols = art[0].length();
        int layers = 3;
        Buf b = new Buf().u8(layers);
        for (int l = 0; l < layers; l++) b.u8(0);               // every layer uses tileset 0
        b.s16(cols, rows);
        for (int l = 0; l < layers; l++) {
            for (String line : art) {
                if (line.length() != cols) throw new IllegalStateException("ragged map row: " + line);
                for (char ch : line.toCharArray()) {
                    boolean wall = ch == '#';
                    if (l == 0) b.s16(wall ? TILE_WALL : TILE_FLOOR);
                    else if (l == 1) b.s16(-1);                  // object layer: empty
                    else b.s16(wall ? 0 : -1);                   // wall layer
                }
            }
        }
        int flipBytes = (cols * rows + 3) / 4;
        for (int l = 0; l < layers; l++)
            for (int k = 0; k < flipBytes; k++) b.u8(0);
        return b.get();
    }

    static void writeMaps() {
        write("map2.bin", map(MAP2));
        write("map3.bin", map(MAP3));
    }

    // ============================================================================================
    // script.pak: entry = map id. Argument words per command type; this table mirrors
    // UiConstants.CMD_ARG_COUNTS (Game.loadScript) and must be kept equal to it.
    // ============================================================================================

    static final int[] CMD_ARG_COUNTS = {
        7, 0, 0, 5, 4, 3, 2, 6, 3, 1,     //  0..9
        3, 2, 4, 4, 1, 0, 8, 3, 3, 2,     // 10..19
        3, 3, 0, 0, 2, 2, 4, 4, 1, 3,     // 20..29
        4, 5, 2, 5, 3, 3, 1, 3, 3, 3,     // 30..39
        2, 7, 7, 5, 7, 6, 0, 1, 3, 4,     // 40..49
        3, 3, 2, 5, 3, 2, 0, 3, 2, 2,     // 50..59
        5, 1, 5, 4, 1, 2, 5, 2, 2, 1,     // 60..69
        0, 2, 3, 4, 0,                    // 70..74
    };

    // Command types used below (Game.executeCommand).
    static final int IF = 0, END_IF = 1, SET_VAR = 3, CHANGE_MAP = 4, PLACE = 5, DIALOG = 7,
            CHOICE = 16, PARTY = 17, GIVE = 19, BATTLE = 21, KEY_ITEM = 26, CONTROL = 28, MUSIC = 52,
            PANEL = 55, GIVE_GROUP = 57, PORTRAIT = 65, STOCK = 68, FLY = 69, PARTY_UNIT = 72;
    static final int SHOWN = 6, TURN = 12, ELSE = 15, MESSAGE = 24, VAR_COUNTER = 58, BOX = 66,
            RETURN_POINT = 73;
    // Menu tutorial events, played over the next window opened from the field (Game.runScript):
    // a dialog, the dialog shown again on a wrong entry, the wait for the entry named.
    static final int MENU_DIALOG = 60, MENU_WAIT = 61, MENU_REMINDER = 62;
    // Main-menu bar entries (0 status ... 3 key-item bag ...).
    static final int BAG_ENTRY = 3;
    // Trigger kinds.
    static final int TALK = 1, TOUCH = 2, ON_LOAD = 4;
    // Condition operand refs and operators; variable assignment.
    static final int LIT = 0, VAR = 1, EQ = 0, ASSIGN = 6, ADD = 7;
    // Actor refs: n >= 0 scene sprite n, -1 party member 0 (the player).
    static final int HERO_REF = -1, NPC_REF = 0, SHOP_REF = 1, CRAFT_REF = 2, EXIT_REF = 3, ELDER_REF = 4,
            EXIT3_REF = 1;
    // -2 party member 1, who joins on map 2.
    static final int MEMBER1_REF = -2;
    // Variables: 22 = party units drawn on the map, 30 = last choice, 40 = "map 2 set up".
    static final int V_UNITS = 22, V_CHOICE = 30, V_READY = 40;
    // 21 = saving allowed (1); otherwise the system menu refuses to save with message 1129.
    static final int V_SAVE = 21;
    // 41 = the elder's gift given, 42 = visits of map 3, 45 = money shown, 47 = icon shown.
    static final int V_GIFT = 41, V_VISITS = 42, V_MONEY = 45, V_ICON = 47;
    // 125 > 0: flight unlocked; the field HUD shows the flight label (Game.paintFieldHud).
    static final int V_FLIGHT = 125;
    // Facings (Game.direction): 0 up, 2 down. Packed id 194 = loading tip 0 (list 15).
    static final int UP = 0, DOWN = 2, TIP = 194;
    // Packed item ids: 0 Potion, 1 Herb, 67 Sword, 171 Potion recipe, 188 shop category 0,
    // 65535 (-1 as a short) money. Group 9 = counters[1] (crafting cost).
    static final int POTION = 0, HERB = 1, SWORD = 67, RECIPE = 171, GOODS = 188, MONEY = -1, POINTS = 9;
    /** Script command 55 panels: 4 = openSubMenu(0, group) shop front listing the shop
     *  categories of that group (granted categories have group -1); 2 = openSubMenu(1, tab)
     *  crafting on recipe tab. */
    static final int SHOP_PANEL = 4, CRAFT_PANEL = 2, ALL_CATEGORIES = -1;

    static int[] cmd(int type, int... args) {
        if (args.length != CMD_ARG_COUNTS[type])
            throw new IllegalArgumentException("command " + type + " takes " + CMD_ARG_COUNTS[type] + " words");
        int[] c = new int[args.length + 1];
        c[0] = type;
        System.arraycopy(args, 0, c, 1, args.length);
        return c;
    }

    static int[] ifVarEq(int var, int value) {
        return cmd(IF, VAR, var, 0, EQ, LIT, value, 0);
    }

    static int[] setVar(int var, int value) {
        return cmd(SET_VAR, var, ASSIGN, LIT, value, 0);
    }

    /** dialog: portrait 0 (-1 = none), align 0 (left), valign 5 (box at the bottom, the portrait
     *  stands on it), text, portrait action 0, hint 0 (""). */
    static int[] say(int text) {
        return cmd(DIALOG, 0, 0, 5, text, 0, 0);
    }

    /** One script entry: trigger kind, target actor, repeat (1) or once (0), commands. */
    static final class Entry {
        final int kind, target, repeat;
        final int[][] cmds;

        Entry(int kind, int target, int repeat, int[][] cmds) {
            this.kind = kind;
            this.target = target;
            this.repeat = repeat;
            this.cmds = cmds;
        }
    }

    static Entry entry(int kind, int target, int repeat, int[]... cmds) {
        return new Entry(kind, target, repeat, cmds);
    }

    /** s16 E, s16 target[E], s8 kind[E], s8 repeat[E], s16 count[E], s16 type[all],
     *  s16 args[all] (CMD_ARG_COUNTS[type] words per command). */
    static byte[] script(Entry... entries) {
        Buf b = new Buf().s16(entries.length);
        for (Entry e : entries) b.s16(e.target);
        for (Entry e : entries) b.u8(e.kind);
        for (Entry e : entries) b.u8(e.repeat);
        for (Entry e : entries) b.s16(e.cmds.length);
        for (Entry e : entries) for (int[] c : e.cmds) b.s16(c[0]);
        for (Entry e : entries) for (int[] c : e.cmds) b.s16(Arrays.copyOfRange(c, 1, c.length));
        return b.get();
    }

    static void writeScripts() {
        byte[] map2 = script(
            // On load (runs to its end during map loading, so no waiting commands): flag
            // portrait 0 for loading, then set the party up once per new game.
            entry(ON_LOAD, 0, 0,
                cmd(PORTRAIT, 0, 1),
                cmd(SHOWN, EXIT_REF, 0),                   // the doorway is not drawn or in the way
                ifVarEq(V_READY, 0),
                    cmd(PARTY, HERO_REF, 1, 1),            // member 0 active and selectable
                    cmd(PARTY_UNIT, HERO_REF, 0, 0),       // ... as map unit 0
                    setVar(V_UNITS, 1),
                    cmd(CONTROL, HERO_REF),                // the player steers member 0
                    cmd(PLACE, HERO_REF, 160, 200),
                    cmd(TURN, HERO_REF, DOWN, 0, -1),      // standing, facing down
                    cmd(GIVE, TIP, 1),                     // a tip for the loading screens
                    cmd(MUSIC, 0, 0),                      // field track 0
                    cmd(MUSIC, 1, 1),                      // battle track 1
                    cmd(GIVE, GOODS, 1),                   // the shop has category 0 ...
                    cmd(STOCK, POTION, 0),                 // ... stocked with these goods
                    cmd(STOCK, SWORD, 0),
                    cmd(STOCK, HERB, 0),
                    cmd(GIVE, RECIPE, 1),                  // crafting knows one recipe
                    cmd(GIVE_GROUP, POINTS, 0, 50),
                    cmd(KEY_ITEM, 1, 1, 0, 0),             // key item 0 in the bag
                    cmd(GIVE, POTION, 3),
                    cmd(GIVE, SWORD, 1),
                    cmd(GIVE, MONEY, 100),
                    setVar(V_SAVE, 1),                     // saving is allowed from the start
                    setVar(V_READY, 1),
                cmd(END_IF)),
            // Talk to the NPC: greeting, then a choice of shop, battle, map 3 or company.
            entry(TALK, NPC_REF, 1,
                say(1),
                cmd(CHOICE, V_CHOICE, 2, 5, 3, 4, 5, 6, 14),
                ifVarEq(V_CHOICE, 0),
                    cmd(PANEL, SHOP_PANEL, ALL_CATEGORIES),
                cmd(END_IF),
                ifVarEq(V_CHOICE, 1),
                    cmd(BATTLE, 0, 1, 1),                  // group 0; defeat continues the script
                cmd(END_IF),
                ifVarEq(V_CHOICE, 2),
                    cmd(CHANGE_MAP, 3, 192, 240, 0),       // map 3, x, y, facing up
                cmd(END_IF),
                ifVarEq(V_CHOICE, 4),
                    cmd(PARTY, MEMBER1_REF, 1, 1),         // member 1 active and selectable
                    cmd(PARTY_UNIT, MEMBER1_REF, 0, 1),    // ... as map unit 1, behind the leader
                    setVar(V_UNITS, 2),
                    cmd(PLACE, MEMBER1_REF, 192, 200),     // behind the player below the NPC
                cmd(END_IF)),
            // The shopkeeper opens the shop, the crafter the crafting screen; the script goes on.
            entry(TALK, SHOP_REF, 1,
                cmd(PANEL, SHOP_PANEL, ALL_CATEGORIES)),
            entry(TALK, CRAFT_REF, 1,
                cmd(PANEL, CRAFT_PANEL, 0)),
            // The elder: a two-page greeting, then yes / no. Yes gives 50 gold once (its message
            // shows the icon and the new total) and queues the menu tutorial, later yes and no
            // get other answers.
            entry(TALK, ELDER_REF, 1,
                say(7),
                cmd(CHOICE, V_CHOICE, 8, 2, 9, 10, 0, 0, 0),
                ifVarEq(V_CHOICE, 0),
                    ifVarEq(V_GIFT, 0),
                        cmd(GIVE, MONEY, 50),
                        setVar(V_GIFT, 1),
                        cmd(VAR_COUNTER, 0, V_MONEY),      // money (counter 0) for the message
                        setVar(V_ICON, 0),                 // item icon 0 for the message
                        cmd(MESSAGE, 11, 40),              // one line, 40 frames
                        cmd(MENU_DIALOG, 0, 0, 5, 15, 0),  // as say(15), over the next menu bar
                        cmd(MENU_REMINDER, 0, 0, 5, 16, 0),
                        cmd(MENU_WAIT, BAG_ENTRY),         // until the bag is chosen
                    cmd(ELSE),
                        say(12),
                    cmd(END_IF),
                cmd(ELSE),
                    say(13),
                cmd(END_IF)),
            // Walking into the doorway in the bottom wall leads to map 3, below its top doorway.
            entry(TOUCH, EXIT_REF, 1,
                cmd(CHANGE_MAP, 3, EXIT_X, 64, DOWN)));

        byte[] map3 = script(
            // On entering: count the visit and make key 7 a way home (return point, map 2).
            entry(ON_LOAD, 0, 0,
                cmd(PORTRAIT, 0, 1),
                cmd(SHOWN, EXIT3_REF, 0),
                cmd(SET_VAR, V_VISITS, ADD, LIT, 1, 0),
                cmd(RETURN_POINT, 2, 160, 200, DOWN)),
            entry(TALK, NPC_REF, 1,
                cmd(BOX, 4, 1, 0, 240, 2),                 // framed, paged, 240 wide, 2 lines
                cmd(CHOICE, V_CHOICE, 1, 5, 2, 3, 5, 6, 7),
                ifVarEq(V_CHOICE, 0),
                    cmd(CHANGE_MAP, 2, 192, 200, 0),       // back to map 2 below its NPC
                cmd(END_IF),
                ifVarEq(V_CHOICE, 2),
                    cmd(BATTLE, 0, 1, 0),                  // group 0; defeat is game over
                cmd(END_IF),
                ifVarEq(V_CHOICE, 3),
                    cmd(FLY, 1),                           // raise the player: walls no longer stop it
                    setVar(V_FLIGHT, 1),                   // flight unlocked: the HUD shows its label
                cmd(END_IF),
                ifVarEq(V_CHOICE, 4),
                    cmd(FLY, 0),                           // set the player down where it is
                cmd(END_IF)),
            // The doorway in the top wall leads back to map 2, above its doorway.
            entry(TOUCH, EXIT3_REF, 1,
                cmd(CHANGE_MAP, 2, EXIT_X, 336, UP)));

        byte[] none = script();
        write("script.pak", pak(List.of(none, none, map2, map3)));
    }
}
