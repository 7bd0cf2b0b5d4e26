/*
 * Models an aimable wheel as sets of 3D points. placePoints lays out unrotated spoke, ring and rim
 * points around centre. rotatePoints then tilts the spokes by angle and turns everything about z
 * by tilt. In state 2, update adds spin to tilt, lets spin decay, computes the out vector and
 * settles back to state 1. In state 3 it walks centre along dropPath. Nearly all state is static
 * and shared across instances, and init must run before update, the tilt methods or paint, because
 * it allocates the arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Wheel extends GameObject {
    private static boolean moving;
    private static boolean wasMoving;
    /**
     * Kept within -45..0 by tiltDown and tiltUp.
     */
    private static int angle;
    private static int oldAngle;
    private static boolean angleChanged;
    /**
     * Per-tick change to tilt, kept within -9..9 by the turn methods.
     */
    private static int spin;
    /**
     * Counts the drop down from 5. While it is nonzero, placePoints leaves dropPath alone.
     */
    private static int dropCountdown;
    /**
     * Five points one unit apart below centre, re-laid along the tilt by placeDropPath.
     */
    private static Point3D[] dropPath;
    private static int armLength;
    private static Point3D[] rimPoints;
    private static Point3D[] spokePoints;
    private static Point3D centre;
    private static Point3D topPoint;
    /**
     * Clamped to ±75 in update.
     */
    private static int tilt;
    private static int oldTilt;
    /**
     * Fixed-point components computed in update while angle is nonzero.
     */
    public static int outX, outY, outZ;
    public static boolean turning;
    public static int gravity;
    /**
     * Fixed-point sample spacing and squared radius for the spoke ring and the rim, set in init.
     */
    private int spokeSpace, spokeOffsetW, rimSpace, rimOffsetW;
    private int[] spokeDepths;
    private int[] rimDepths;
    private GameCanvas gameCanvas;
    /**
     * 23 points: 0-6 are the frame and 7-22 are a ring of 16.
     */
    private int pointCount;

    public static int getAngle() { return angle; }

    public final void turnLeft() {
        state = 2;
        // Spin only steps within -9..9, but turning is set even when clamped, so that tick's decay
        // is skipped.
        if (spin - 1 > -10) { spin--; } turning = true;
    }

    public final void turnRight() {
        state = 2;
        if (spin + 1 < 10) { spin++; } turning = true;
    }

    public final void tiltDown() {
        // Points and the drop path are rebuilt at once, not on the next update.
        if (angle - 1 >= -45) { state = 2; angle--; rotatePoints(); placeDropPath(); }
    }

    public final void tiltUp() {
        if (angle + 1 <= 0) { state = 2; angle++; rotatePoints(); placeDropPath(); }
    }

    public final void update() {
        switch (state) {
            case 2: {
                // Settles to idle only when there is no spin and the angle didn't change on the
                // last tick.
                if (spin == 0 && !angleChanged) {
                    state = 1;
                    GameCanvas.setPathDirty(true); moving = false;
                } else {
                    // Shifts the magnitude so negatives decay like positives. For example, 9 goes
                    // to 2 then 0, and -9 goes to -2 then 0, where -9 >> 2 alone would give -3.
                    if (!turning) { spin = spin > 0 ? spin >> 2 : -(-spin >> 2); }
                    // For example, tilt 70 with spin 8 pins tilt to 75 and stops the spin.
                    if (tilt + spin > 75 || tilt + spin < -75) {
                        tilt = tilt > 0 ? 75 : -75;
                        spin = 0;
                    } else { tilt += spin; }
                    rotatePoints();
                    placeDropPath();
                }
                turning = false;
                wasMoving = moving;
                // wasMoving holds last tick's value so settling below needs two still ticks in a
                // row, not just one.
                moving = oldTilt != tilt;
                angleChanged = oldAngle != angle;
                oldTilt = tilt; oldAngle = angle;
                if (angle != 0 && (moving || angleChanged)) {
                    // Gives x = r·cosA·sinT, y = −r·cosA·cosT and z = −r·sinA, each through
                    // fixedMultiply.
                    int a1 = angle * 285 >> 2; int t1 = tilt * 285 >> 2;
                    int cT = GameCanvas.fixedCos(t1); int sT = GameCanvas.fixedSin(t1);
                    int cA = GameCanvas.fixedCos(a1); int sA = GameCanvas.fixedSin(a1); int r;
                    if (angle < 0) { r = GameCanvas.toFixed(18); } else { r = GameCanvas.toFixed(30); }
                    outX = GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(r, cA), sT);
                    outY = -(GameCanvas.fixedMultiply(GameCanvas.fixedMultiply(r, cA), cT));
                    outZ = -(GameCanvas.fixedMultiply(r, sA));
                }
                // Returns to state 1 once tilt has held still for two updates and spin is zero.
                if (moving == wasMoving && !moving && spin == 0) { state = 1; GameCanvas.setPathDirty(true); }
                return;
            }
            case 3: {
                if (dropCountdown != 0) {
                    // After startDrop has placed centre at dropPath[4], later updates use indices
                    // 4, 3, 2, 1 and 0, then stop when the countdown reaches 0.
                    centre.set(dropPath[dropCountdown - 1].getX(), dropPath[dropCountdown - 1].getY(), dropPath[dropCountdown - 1].getZ());
                    rotatePoints();
                    dropCountdown--;
                }
                return;
            }
            default: return;
        }
    }

    public final void startDrop() {
        gameCanvas.animStep = 1;
        spin = 0;
        state = 3;
        // 5 matches the length of dropPath, so index dropCountdown - 1 starts at the last point.
        dropCountdown = 5;
        centre.set(dropPath[dropCountdown - 1].getX(), dropPath[dropCountdown - 1].getY(), dropPath[dropCountdown - 1].getZ());
        rotatePoints();
        moving = false; wasMoving = false;
        GameCanvas.requestRefresh();
    }

    /**
     * The argument is ignored. Points are rebuilt but the drop path is not.
     */
    public final void resetAngle(int value) { angle = 0; rotatePoints(); }

    private void rotatePoints() {
        // Rebuilding from placePoints each time keeps rotations from stacking up rounding errors.
        placePoints();
        int gap = angle != 0 ? -30 : 0;
        for (int i = 0; i < pointCount; i++) {
            if (angle != 0) {
                Point3D p = spokePoints[i];
                // For example, angle -20 gives (-10 - 30) = -40, scaled to -2850.
                int a1 = ((angle >> 1) + gap) * 285 >> 2;
                // tilt the point about the horizontal axis through the centre
                p.shiftY(-centre.coords[1]);
                p.shiftZ(-centre.coords[2]);
                int sinVal = GameCanvas.fixedSin(a1);
                int cosVal = GameCanvas.fixedCos(a1);
                int y1 = GameCanvas.fixedMultiply(p.coords[1], cosVal) - GameCanvas.fixedMultiply(p.coords[2], sinVal);
                p.coords[2] = GameCanvas.fixedMultiply(p.coords[1], sinVal) + GameCanvas.fixedMultiply(p.coords[2], cosVal);
                p.coords[1] = y1;
                p.shiftZ(centre.coords[2]);
                p.shiftY(centre.coords[1]);
            }
            // Spoke points get both rotations; rim points below get only the z turn.
            spokePoints[i].rotateZ(centre, tilt);
        }
        for (int i = 0; i < rimPoints.length; i++) { rimPoints[i].rotateZ(centre, tilt); }
    }

    /**
     * Uses the same scaling as rotateZ; for example, 75 becomes 5343.
     */
    public static int getTilt() { return tilt * 285 >> 2; }

    public Wheel(GameCanvas gc) {
        super();
        gameCanvas = gc;
        state = 1;
    }

    // lays the drop path out from its first point along the current tilt
    private static void placeDropPath() {
        // Scales by 12867/180; for example, tilt 10 gives 714.
        int a1 = tilt * 12867 / 180;
        int sinVal = GameCanvas.fixedSin(a1);
        int cosVal = GameCanvas.fixedCos(a1);
        int x = dropPath[0].coords[0];
        int y = dropPath[0].coords[1];
        for (int i = 1; i < dropPath.length; i++) {
            // Each step moves by (−sin, cos) of the tilt. The running totals stay unrounded, and
            // only the stored copies are rounded.
            y += cosVal;
            x -= sinVal;
            Point3D p = dropPath[i];
            int rx = GameCanvas.roundToWhole(x);
            int ry = GameCanvas.roundToWhole(y);
            int rz = dropPath[i].coords[2];
            p.coords[0] = rx;
            p.coords[1] = ry;
            p.coords[2] = rz;
        }
    }

    public final void init() {
        turning = false;
        angle = 0; tilt = 0; outX = 0; outY = 0; outZ = 0;
        pointCount = 23;
        dropPath = new Point3D[5]; spokePoints = new Point3D[pointCount];
        // Centre comes from this object's own position, so that must be set before init.
        centre = new Point3D(getScreenX(), getScreenY(), 15);
        for (int i = 0; i < 5; i++) {
            dropPath[i] = new Point3D();
            dropPath[i].set(centre.getX(), centre.getY() + i, centre.getZ());
        }
        for (int i = 0; i < pointCount; i++) { spokePoints[i] = new Point3D(); }
        int halfAreaH = gameCanvas.boardHeight / 2;
        int screenY = getScreenY();
        // The root of half the board height squared plus screenY squared, shifted left by 6.
        int dist = GameCanvas.fixedSquareRoot(halfAreaH * halfAreaH + screenY * screenY) << 6;
        int sinVal = GameCanvas.fixedSin(3216);
        armLength = GameCanvas.fixedMultiply(GameCanvas.toFixed(18), sinVal);
        // gravity comes from armLength divided by half of dist over armLength.
        int v0 = GameCanvas.fixedDivide(dist, armLength) / 2; gravity = GameCanvas.fixedDivide(armLength, v0);
        // 13 rim points: two arcs of 6 plus one closing point.
        int i = 0; rimPoints = new Point3D[2 * 6 + 1];
        while (i < rimPoints.length) { rimPoints[i] = new Point3D(); i++; }
        int spokeRadius = GameCanvas.toFixed(9);
        // Spoke samples are a quarter of the radius apart and rim samples a sixth.
        spokeOffsetW = GameCanvas.fixedMultiply(spokeRadius, spokeRadius); spokeSpace = spokeRadius / 4;
        int rimRadius = GameCanvas.toFixed(15);
        rimOffsetW = GameCanvas.fixedMultiply(rimRadius, rimRadius); rimSpace = rimRadius / 6;
        // depth of each sample on the circle: sqrt(r^2 - x^2)
        spokeDepths = new int[4];
        // For example, with radius 9 the step is 2.25, so i=3 samples x=6.75 and gets a depth of
        // about 5.95.
        for (i = 0; i < 4; i++) {
            int v1 = spokeSpace * i; int v2 = spokeOffsetW - GameCanvas.fixedMultiply(v1, v1);
            spokeDepths[i] = GameCanvas.fixedSquareRoot(v2);
        }
        rimDepths = new int[6];
        for (i = 0; i < 6; i++) {
            int v1 = rimSpace * i; int v2 = rimOffsetW - GameCanvas.fixedMultiply(v1, v1);
            rimDepths[i] = GameCanvas.fixedSquareRoot(v2);
        }
        placePoints();
    }

    private void placePoints() {
        int x0 = centre.getX(), y0 = centre.getY(), z0 = centre.getZ();
        // Frame points pair left with right at three heights, and point 6 sits 50 above the
        // centre.
        spokePoints[0].set(x0 - 15, y0, z0); spokePoints[3].set(x0 + 15, y0, z0);
        spokePoints[1].set(x0 - 12, y0 - 15, z0); spokePoints[4].set(x0 + 12, y0 - 15, z0);
        spokePoints[2].set(x0 - 9, y0 - 30, z0); spokePoints[5].set(x0 + 9, y0 - 30, z0);
        spokePoints[6].set(x0, y0 - 50, z0);
        // Resetting dropPath here mid-drop would move the path the centre is following.
        if (dropCountdown == 0) { for (int i = 0; i < 5; i++) dropPath[i].set(centre.getX(), centre.getY() + i, centre.getZ()); }
        topPoint = spokePoints[6];
        for (int i = 0; i < 4; i++) {
            int v1 = spokeSpace * i, v2 = spokeDepths[i];
            int v3 = GameCanvas.fromFixed(v1); int v4 = GameCanvas.fromFixed(v2);
            // Four quarter arcs, built by swapping and negating the same offsets, form a 16-point
            // ring in the x-z plane 30 above the centre.
            spokePoints[i + 7].set(centre.getX() + v3, centre.getY() - 30, centre.getZ() + v4);
            spokePoints[i + 7 + 4].set(centre.getX() + v4, centre.getY() - 30, centre.getZ() - v3);
            spokePoints[i + 7 + 4 * 2].set(centre.getX() - v3, centre.getY() - 30, centre.getZ() - v4);
            spokePoints[i + 7 + 4 * 3].set(centre.getX() - v4, centre.getY() - 30, centre.getZ() + v3);
        }
        int v1 = centre.getX(), v2 = centre.getY();
        for (int i = 0; i < 6; i++) {
            int v3 = rimSpace * i, v4 = rimDepths[i];
            int v5 = GameCanvas.fromFixed(GameCanvas.roundToWhole(v3));
            int v6 = GameCanvas.fromFixed(GameCanvas.roundToWhole(v4));
            // Rim points form a half circle in the x-y plane at z 0, running from (x0+15, y0)
            // through (x0, y0+15) to (x0−15, y0).
            rimPoints[i].set(v6 + v1, v2 + v5, 0);
            rimPoints[i + 6].set(v1 - v5, v2 + v6, 0);
        }
        rimPoints[2 * 6].set(v1 - 15, v2, 0);
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (angle == 0) {
            // The pointer starts a third of the way from the centre to the top point.
            int startX = (2 * centre.getX() + topPoint.getX()) / 3;
            int startY = (2 * centre.getY() + topPoint.getY()) / 3;
            // The pointer is hidden only when the blink timer is running or showFullPath is set,
            // and the current player is 0.
            boolean hidden = gameCanvas.getBlinkTimer() > 0 || gameCanvas.showFullPath;
            int nr = 0;
            if (hidden) { nr = 1; }
            if (nr != 0 && gameCanvas.getTurnPhase() == 0) { hidden = true; } else { hidden = false; }
            if (!hidden || angle != 0) {
                GameCanvas.drawThickLine(g, startX, startY, topPoint.getX(), topPoint.getY(), 16777215, 11711154);
            }
        }
        // The upper frame segments are drawn first, then the lower ones in darker colours.
        GameCanvas.drawThickLine(g, spokePoints[2].getX(), spokePoints[2].getY(), spokePoints[1].getX(), spokePoints[1].getY(), 16777215, 6316128);
        GameCanvas.drawThickLine(g, spokePoints[5].getX(), spokePoints[5].getY(), spokePoints[4].getX(), spokePoints[4].getY(), 16777215, 6316128);
        GameCanvas.drawThickLine(g, spokePoints[1].getX(), spokePoints[1].getY(), spokePoints[0].getX(), spokePoints[0].getY(), 13158600, 6052956);
        GameCanvas.drawThickLine(g, spokePoints[4].getX(), spokePoints[4].getY(), spokePoints[3].getX(), spokePoints[3].getY(), 13158600, 6052956);
        // The rim is drawn both before and after the ring, so it ends up on top.
        drawRim(g, 0, 0);
        for (int i = 7; i < 22; i++) { GameCanvas.drawThickLine(g, spokePoints[i].getX(), spokePoints[i].getY(), spokePoints[i + 1].getX(), spokePoints[i + 1].getY(), 14671839, 10526880); }
        // Closes the ring from its last point back to point 7.
        GameCanvas.drawThickLine(g, spokePoints[pointCount - 1].getX(), spokePoints[pointCount - 1].getY(), spokePoints[7].getX(), spokePoints[7].getY(), 14671839, 10526880);
        drawRim(g, 0, 0);
    }

    /**
     * Joins the 13 rim points with 12 segments. x and y are not used.
     */
    private static void drawRim(Graphics g, int x, int y) {
        for (int i = 0; i < rimPoints.length - 1; i++) {
            GameCanvas.drawThickLine(g, rimPoints[i].getX(), rimPoints[i].getY(), rimPoints[i + 1].getX(), rimPoints[i + 1].getY(), 13619151, 6316128);
        }
    }
}
