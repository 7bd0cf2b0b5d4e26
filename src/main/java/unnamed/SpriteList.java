/*
 * Keeps a fixed pool of 100 int rows of 17 fields. A row is in use while column 9 is above 0 and
 * hidden while column 10 is above 0. It is drawn at columns 0 and 1 with the frame in column 12,
 * from one static sheet shared by every list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteList {
    int[][] rows = new int[100][17];
    static FrameFont sheet;

    int findFreeRow() {
        for (int i = 0; i < 100; i++) {
            if (rows[i][9] <= 0) return i;
        }
        // Returns -1 when all 100 rows are in use.
        return -1;
    }

    public final void paint(Graphics g) {
        for (int i = 0; i < 100; i++) {
            if (rows[i][9] <= 0) continue;
            if (rows[i][10] > 0) continue;
            int x = rows[i][0];
            int y = rows[i][1];
            if (sheet != null) {
                int idx = rows[i][12];
                if (idx > 52) { idx = 51; }
                sheet.drawFrame(g, idx, -1, x, y);
            }
        }
    }
}
