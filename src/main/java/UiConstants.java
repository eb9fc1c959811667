import javax.microedition.lcdui.Font;

/**
 * Layout, font and table constants shared by Game (which implements this interface and uses the
 * names unqualified or as UiConstants.X). The screen is a fixed 360 x 360 area. Text is measured
 * with the fixed glyph pitch fontWidth x lineHeight rather than with the font, so both are at
 * least as large as one CJK glyph of the UI font.
 */
public interface UiConstants {

    /** UI font, set on the screen Graphics on every paint. */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /** Height of the UI font; the landscape notice draws its two lines 180 -/+ FONT_HEIGHT. */
    int FONT_HEIGHT = font.getHeight();

    /** Fixed width of one glyph used by measureText and the text wrappers. */
    int fontWidth = 12;

    /** Line pitch of wrapped text; a one-line box is 40 high and list rows are 22 apart. */
    int lineHeight = 20;

    /** Top of the TOP-anchored soft-key labels, so that they end at y 355 like the others. */
    int SOFTKEY_Y = 355 - FONT_HEIGHT;

    /** x of the TOP|RIGHT-anchored right soft-key label (the left one is at x 4). */
    int SOFTKEY_RIGHT_X = 356;

    /** Height of the 360-wide dialogue panel: two lines from top + 7 and a margin. */
    int DIALOG_PANEL_HEIGHT = 2 * lineHeight + 14;

    /** Height of the speaker-name box above the dialogue panel; its text sits 6 px down. */
    int SPEAKER_BOX_HEIGHT = lineHeight + 12;

    /**
     * Timed message box, layout(57, 110, MESSAGE_BOX_Y, 140, MESSAGE_BOX_HEIGHT, ..): the y and the
     * height of a 140-wide box centred on the screen.
     */
    int MESSAGE_BOX_Y = 160;
    int MESSAGE_BOX_HEIGHT = 40;

    /** Height of the battle caption row laid out at (0, 220, 360, BATTLE_CAPTION_HEIGHT). */
    int BATTLE_CAPTION_HEIGHT = lineHeight + 4;

    /** Battle positions of the three party slots (right side; slot 1 is used for a lone member). */
    int[] PARTY_X = { 285, 305, 285 };
    int[] PARTY_Y = { 120, 165, 210 };

    /** Battle positions of the five enemy slots (left side). */
    int[] ENEMY_X = { 110, 60, 60, 150, 150 };
    int[] ENEMY_Y = { 165, 120, 210, 120, 210 };

    /** Battle command icons 0..4 (absolute positions); the cursor is drawn at (+20, +2). */
    int[] COMMAND_ICON_X = { 30, 100, 170, 240, 310 };
    int[] COMMAND_ICON_Y = { 250, 250, 250, 250, 250 };

    /** Highlight bar of a side-by-side choice (entries 81 px apart, text centred at +40). */
    int HIGHLIGHT_X = 22;
    int HIGHLIGHT_W = 36;
    int HIGHLIGHT_H = lineHeight + 2;

    /** drawStatResult offsets below its header line at +8: scrollbar, row icons and row numbers. */
    int SCROLLBAR_Y = 8 + lineHeight + 4;
    int ROW_ICON_Y = 8 + lineHeight + 4;
    int ROW_TEXT_Y = ROW_ICON_Y + 3;

    /** Equipment slot frames, relative to the equipment panel (the stats box starts at +102). */
    int[] SLOT_X = { 30, 30, 30, 156, 156, 156 };
    int[] SLOT_Y = { 22, 48, 74, 22, 48, 74 };

    /** x of the "xN" column in the crafting detail, between the label (+16) and the right edge (+194). */
    int COUNT_COLUMN_X = 110;

    /** Pitch of text rows in the paged text panels and the crafting lists. */
    int ROW_HEIGHT = 20;

    /** First row of the craft message list, below its title at +10. */
    int listTop = 10 + lineHeight + 6;

    /** First stat row of the upgrade panel (title at +34, rows 16 apart, box ends at +150). */
    int statRowTop = 34 + lineHeight + 4;

    /** First row of the skill upgrade details (title at +25, rows 20 apart, box ends at +150). */
    int detailRowTop = 25 + lineHeight + 5;

    /** Gauge palettes: 0 HP, 1 SP / experience, 2 third bar. */
    int[] gaugeLightColors = { 0xFFA0A0, 0xA0C8FF, 0xFFF0A0 };
    int[] gaugeShadowColors = { 0x800000, 0x002880, 0x806000 };
    int[] gaugeFillColors = { 0xE02020, 0x2060E0, 0xE0B020 };

    /** Forge tab -> equipment category (equipmentTable column 0). */
    int[] filterTypes = { 0, 1, 2 };

    /** Equipment slot -> equipment category; category 5 marks the slot that cannot be picked. */
    int[] slotTypes = { 0, 1, 2, 3, 4, 5 };

    /** Only its length is used: one skill-level cell per skill name (strings 530..620). */
    int[] SKILLS = new int[91];

    /** Attribute code (table attribute columns) -> text colour of the item; 0 is plain black. */
    int[] ATTRIBUTE_COLORS = { 0x000000, 0xD00000, 0x0050D0, 0x008000, 0x906000, 0x8000C0, 0xC08000, 0x606060 };

    /** Argument words of each script command type 0..74 (cmdArgs holds 8). */
    int[] CMD_ARG_COUNTS = {
        7, 0, 0, 5, 4, 3, 2, 6, 3, 1, // 0-9
        3, 2, 4, 4, 1, 0, 8, 3, 3, 2, // 10-19
        3, 3, 0, 0, 2, 2, 4, 4, 1, 3, // 20-29
        4, 5, 2, 5, 3, 3, 1, 3, 3, 3, // 30-39
        2, 7, 7, 5, 7, 6, 0, 1, 3, 4, // 40-49
        3, 3, 2, 5, 3, 2, 0, 3, 2, 2, // 50-59
        5, 1, 5, 4, 1, 2, 5, 2, 2, 1, // 60-69
        0, 2, 3, 4, 0                 // 70-74
    };
}
