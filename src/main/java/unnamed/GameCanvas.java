package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] offsetTable;
    public static final char[][] fontCharMaps;
    public static final int[] colorTable;
    public static final int[] buttonIdsLeft;
    public static final int[] buttonIdsRight;
    public static final int[] colorTable2;
    private static FrameFont menuFontSprite;
    private static boolean paused;
    private static int[][][] levelSpawns;
    private static boolean active;
    private static short[] dataBuffer2;
    private static int currentClip;
    private static short[] flagTable;

    static {
        parseIntArray(196, "");
        parseIntArray(15, "");
        active = true;
        currentClip = -1;
        colorTable = parseIntArray(9, "");
        buttonIdsLeft = parseIntArray(0, "");
        buttonIdsRight = parseIntArray(12, "");
        offsetTable = parseIntArray(3, "");
        colorTable2 = parseIntArray(6, "");
        paused = false;
        flagTable = new short[150];
        levelSpawns = new int[][][]{new int[0][], {}, {}, null, {}, {{6, 131259, 0}, {3, 131260, 3}}, {{3, 131261, 0}, {6, 131262, 3}}, null, {{1, 131263, 0}, {6, 131264, 3}}, {}, {}, null, {}, {{2, 131274, 0}, {8, 131275, 3}}, {{6, 131276, 0}, {3, 131277, 3}}, null, {}, {}, {{6, 131287, 0}, {3, 131288, 3}}, {{2, 131289, 0}, {4, 131290, 3}}, null, null, null, {}, null, {}, null, null, {{4, 131297, 0}}, {}, {}, null, null, null, null, {{6, 131305, 0}}, null, {{3, 131306, 0}, {8, 131307, 3}}, null, {{4, 131308, 0}, {8, 131309, 3}}, null, null, null, {{7, 131310, 0}, {3, 131311, 3}}, {}};
        String[] strArr = {"Player", "Jouer", "Giocatore", "Spieler", "Jugador"};
        String[] strArr2 = {"", "", "", "", "", "", "", "", "", "", "", ""};
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toCharArray();
        fontCharMaps = new char[][]{"".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(),
                "".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(), "".toCharArray(),
                "".toCharArray(), "".toCharArray()};
    }

}
