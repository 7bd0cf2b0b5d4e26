package unnamed;

import javax.microedition.lcdui.Graphics;

// A borb, shot or board object in one of the 120 slots. Positions are 20.12 fixed point; depth is
// the radius in pixels. getState is the action (0 rest, 1 straight flight, 2 fall, 3 flight to the
// launcher, 4 matched, 5 pop, 6 launcher, 7 deploy slot, 8 lob); getVariant the variant (1
// same-colour pair mark, 7..12 power-ups, 13 open portal).
public final class Unit extends GameObject {
    /**
     * Indexed by type, so getColor needs a type from 0 to 12. The second colour of each row is the
     * lighter one.
     */
    public static int[][] colorPairs = {
        {0xC00000, 0xFF7070}, {0x00A000, 0x90FF90}, {0x006000, 0x50A050}, {0x0040C0, 0x70B0FF},
        {0xA0A0A0, 0xFFFFFF}, {0x505050, 0xA0A0A0}, {0xE06000, 0xFFC040}, {0xE040A0, 0xFFA0D0},
        {0x8040C0, 0xC0A0FF}, {0xC0A000, 0xFFFF80}, {0x808080, 0xC0C0C0}, {0x303030, 0x707070},
        {0xAAAAAA, 0xFFFFFF}};
    public static int portalJumps;
    public static int exitId = -1;
    private static int lobHeight;
    /**
     * Scratch arrays shared by every unit: each is read right after the call that fills it.
     */
    private static int[] hit = new int[4];
    private static int[] cell = new int[2];
    private static int[] near = new int[2];
    private static int[] spot = new int[2];

    public int pairId;
    public int shakeTime;
    public boolean moving;
    public boolean marked;
    public boolean highlighted;
    public Animation overlay;
    private int variant;
    private int linkedId;
    private int targetType;
    private int targetVariant;
    private int velX, velY, velZ, posZ, gravity;
    private int steps;
    private FrameFont sheet;
    private Animation anim;

    public Unit() {
        resetState();
    }

    public static void setGame(GameCanvas gc) { canvas = gc; }

    // Also clears what the slot kept from its previous life: variant, motion, links and marks.
    public void resetState() {
        super.resetState();
        // targetType -1 means a pop leaves nothing behind.
        variant = 0; pairId = -1; linkedId = -1; targetType = -1;
        velX = 0; velY = 0; shakeTime = 0; overlay = null;
        moving = false; marked = false; highlighted = false;
    }

    public final int getVariant() { return variant; }
    public final void setVariant(int v) { variant = v; }
    public final int getCategory() { return GameCanvas.lookupType(type, 1); }
    public static boolean isSpecial(int type) { return GameCanvas.lookupType(type, 1) != 0; }
    public final int getColor() { return colorPairs[type][0]; }
    public final int getFrame() { return type; }
    public final int getRadius() { return depth; }
    public final int getCenterX() { return getScreenX(); }
    public final int getCenterY() { return getScreenY(); }
    public final void setRadius(int newRadius) { depth = newRadius; }
    public final void setMoving(boolean flag) { moving = flag; }
    public final void setLinkedId(int id) { linkedId = id; }
    public final int getLinkedId() { return linkedId; }
    public final void shake(int ticks) { shakeTime = ticks; }
    public final void mark() { marked = true; }
    public final void clearMarks() { marked = false; highlighted = false; }
    public final void startPop() { setAction(5); }

    // The type and variant a container releases when it pops; -1 for none.
    public final void setTarget(int type, int v) { targetType = type; targetVariant = v; }

    // The pair-mark left by mergeAdjacent is dropped so that it can be worked out again.
    public final void clearPairMark() { if (variant == 1) variant = 0; }

    // A paired object becomes an open portal.
    public final void openPortal() { if (pairId != -1) variant = 13; }

    public final boolean isPairActive() {
        return pairId != -1 && canvas.getSprites()[pairId].isActive();
    }

    public final void setType(int newType) {
        type = newType;
        resetSprite();
    }

    public final void resetSprite() {
        sheet = GameCanvas.objectSprites[GameCanvas.lookupType(type, 2)];
        // With no sheet the animation is null; tick and draw check for that.
        anim = sheet == null ? null : new Animation(sheet, 0, true);
    }

    public final void resetAnimation() {
        overlay = null;
        if (anim != null) { anim.play(0, 1, 0, true); }
    }

    // Starting a pop swaps in the pop sheet (25); leaving a pop brings the type's own look back.
    public final void setAction(int a) {
        if (a == 5) {
            FrameFont pop = GameCanvas.objectSprites[25];
            anim = pop == null ? null : new Animation(pop, 0, true);
            if (anim != null) { anim.play(0, 0, 0, true); }
        } else if (state == 5) {
            resetSprite();
        }
        state = a;
        // Only the flights and the fall count as moving.
        moving = a == 1 || a == 2 || a == 3 || a == 8;
        // Flights keep the velocity set before this call; a fall starts from rest.
        if (a != 1 && a != 3 && a != 8) { stop(); }
    }

    public final boolean isIdle() {
        // An inactive slot counts as idle. So do rest, matched, launcher and deploy (0, 4, 6, 7).
        return !isActive() || state != 1 && state != 2 && state != 3 && state != 5 && state != 8;
    }

    public final void setVelocity(int vx, int vy) { velX = vx; velY = vy; }
    public final int getVelX() { return velX; }
    public final int getVelY() { return velY; }
    public final void stop() { velX = 0; velY = 0; }
    /**
     * 20.12 fixed point: one pixel is 4096.
     */
    public final void advance() { posX += velX; posY += velY; }

    // Lob: 3-D velocity and the gravity that pulls the height back down each step.
    public final void launch(int vx, int vy, int vz, int g) {
        velX = vx; velY = vy; velZ = vz; gravity = g;
        // lobHeight is static, so it holds the last lob step of whichever unit moved last.
        posZ = 0; lobHeight = 0;
    }

    public final void updateMotion() {
        advance();
        posZ += velZ;
        velZ -= gravity;
        lobHeight = posZ;
    }

    // Height of the last lob step; below zero once the shot is down.
    public static int getLobHeight() { return lobHeight; }

    // Flies toward (x, y), the launcher, in equal steps; on arrival the canvas takes the pick-up.
    public final void flyTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        // 20 << 12 is 20 pixels per step, and the +1 avoids zero steps. Example: dx 50 px and dy
        // 10 px give 204800 / 81920 = 2, plus 1, so 3 steps of about 16.7 px.
        steps = Math.max(Math.abs(dx), Math.abs(dy)) / (20 << 12) + 1;
        setAction(3);
        velX = dx / steps; velY = dy / steps;
    }

    // Sweeps a circle of radius r (pixels) from (x0, y0) by (dx, dy), all else fixed point, against
    // the rectangle: out = {1 left, 2 right, 3 floor, 4 top; contact x, y; -1}. Without floor the
    // ball may leave through the bottom.
    public static boolean clipToBounds(int x0, int y0, int dx, int dy, int left, int top, int width,
            int height, int r, int[] out, boolean floor) {
        // best starts just above 4096, which is 1.0 in 12-bit fixed point. So t is the fraction of
        // the move, and any contact within it wins.
        int rr = r << 12;
        int best = 4097;
        int code = 0;
        int t;
        if (dx < 0 && x0 + dx < left + rr) {
            // Both operands are negative here, so t is positive. Example: 1 px from the limit
            // moving -2 px gives half the move.
            t = GameCanvas.fixedDivide(left + rr - x0, dx);
            if (t < best) { best = t; code = 1; }
        }
        if (dx > 0 && x0 + dx > left + width - rr) {
            t = GameCanvas.fixedDivide(left + width - rr - x0, dx);
            if (t < best) { best = t; code = 2; }
        }
        // The floor is tested only when asked for.
        if (floor && dy > 0 && y0 + dy > top + height - rr) {
            t = GameCanvas.fixedDivide(top + height - rr - y0, dy);
            if (t < best) { best = t; code = 3; }
        }
        if (dy < 0 && y0 + dy < top + rr) {
            t = GameCanvas.fixedDivide(top + rr - y0, dy);
            if (t < best) { best = t; code = 4; }
        }
        if (code == 0) { return false; }
        // A ball that starts inside the margin gives a negative t. It is clamped so that the
        // contact is the start point.
        if (best < 0) { best = 0; }
        out[0] = code;
        out[1] = x0 + GameCanvas.fixedMultiply(dx, best);
        out[2] = y0 + GameCanvas.fixedMultiply(dy, best);
        // -1 means no unit was hit, only a wall.
        out[3] = -1;
        return true;
    }

    // clipToBounds (rectangle in pixels here), then the resting units up to the wall: 11 for an
    // object, 9 for an open portal other than the exit just used (exitId), with the last free
    // point in out[1..2] and the unit's index in out[3].
    public final boolean checkMoveHit(int x0, int y0, int dx, int dy, int r, int left, int top,
            int width, int height, int[] out) {
        boolean wall = clipToBounds(x0, y0, dx, dy, left << 12, top << 12, width << 12, height << 12,
                r, out, !hasFlag(64));
        int ex = wall ? out[1] - x0 : dx;
        int ey = wall ? out[2] - y0 : dy;
        Unit[] all = canvas.getSprites();
        // One sample per 4 pixels (>> 14), at least one. Example: a 10 px move gives 3 samples.
        int n = (Math.max(Math.abs(ex), Math.abs(ey)) >> 14) + 1;
        for (int s = 1; s <= n; s++) {
            int px = x0 + ex * s / n;
            int py = y0 + ey * s / n;
            for (int i = 0; i < all.length; i++) {
                Unit u = all[i];
                // Only units at rest block. exitId is skipped so the shot is not caught again by
                // the portal it just left.
                if (u == this || !u.isActive() || u.state != 0 || i == exitId) { continue; }
                int cat = u.getCategory();
                boolean portal = cat == 2 && u.variant == 13 && u.isPairActive();
                // Closed or unpaired portals (category 2) and category 5 are passed through.
                if ((cat == 2 && !portal) || cat == 5 || !u.touches(px, py, r)) { continue; }
                out[0] = portal ? 9 : 11;
                // The contact point is the sample before the hit; for s = 1 that is the start.
                out[1] = x0 + ex * (s - 1) / n;
                out[2] = y0 + ey * (s - 1) / n;
                out[3] = i;
                return true;
            }
        }
        return wall;
    }

    private boolean touches(int px, int py, int r) {
        int dx = (px - posX) >> 12;
        int dy = (py - posY) >> 12;
        // Distances are whole pixels, with fractions dropped, compared squared against the sum of
        // radii.
        return dx * dx + dy * dy < (r + depth) * (r + depth);
    }

    // Snaps into the nearest free cell. A trial stops there; otherwise the unit takes the cell,
    // holds if it touches the top row (not on the spin board) or a held neighbour, and its
    // same-colour group goes to action 4 in the clip list.
    public final void snapToCell(boolean trial) {
        canvas.findNearestFree(getScreenX(), getScreenY(), cell);
        int col = cell[0];
        int row = cell[1];
        canvas.getCellPosition(col, row, spot);
        setCell(spot[0], spot[1]);
        setFrame(col, row);
        if (trial) { return; }
        canvas.setGridCell(col, row, id);
        Unit[] all = canvas.getSprites();
        // Board mode 1 is the spin board, where the top row does not hold.
        boolean held = canvas.boardMode != 1 && row == 0;
        for (int dir = 0; dir < 6; dir++) {
            canvas.neighbourCell(col, row, dir, near);
            int n = canvas.getCell(near[0], near[1]);
            if (n != -1 && all[n].hasFlag(2)) { held = true; }
        }
        if (held) { setFlag(2); } else { clearFlag(2); }
        exitId = -1;
        setAction(0);
        if (getCategory() == 0 || type == 9) {
            setAction(4);
            // The shot itself is the first entry of the group.
            GameCanvas.matchedBubbles[GameCanvas.matchCount++] = id;
            int matchType = type;
            // The wild borb takes the colour of the first plain borb beside it.
            for (int dir = 0; dir < 6 && matchType == 9; dir++) {
                canvas.neighbourCell(col, row, dir, near);
                int n = canvas.getCell(near[0], near[1]);
                if (n != -1 && all[n].getCategory() == 0) { matchType = all[n].type; }
            }
            gather(col, row, matchType);
            // The group's size is what the pop bonus counts.
            canvas.poppedCount = GameCanvas.matchCount;
        }
    }

    private static void gather(int col, int row, int type) {
        Unit[] all = canvas.getSprites();
        for (int dir = 0; dir < 6; dir++) {
            canvas.neighbourCell(col, row, dir, near);
            int n = canvas.getCell(near[0], near[1]);
            if (n == -1) { continue; }
            Unit u = all[n];
            // Members already set to action 4 fail the state test. This ends the recursion, and no
            // unit is listed twice.
            if (u.isActive() && u.state == 0 && u.type == type && u.getCategory() == 0
                    && GameCanvas.matchCount < GameCanvas.matchedBubbles.length) {
                u.setAction(4);
                GameCanvas.matchedBubbles[GameCanvas.matchCount++] = n;
                gather(u.frameCol, u.frameRow, type);
            }
        }
    }

    // Marks every grid unit connected to this one as held (flag 2).
    public final void propagateFlag() {
        Unit[] all = canvas.getSprites();
        for (int dir = 0; dir < 6; dir++) {
            canvas.neighbourCell(frameCol, frameRow, dir, near);
            int n = canvas.getCell(near[0], near[1]);
            // The flag test stops the walk at units already held, so loops in the grid end.
            if (n != -1 && !all[n].hasFlag(2)) {
                all[n].setFlag(2);
                all[n].propagateFlag();
            }
        }
    }

    public final void tick(int ms) {
        if (!isActive()) { return; }
        if (anim != null) { anim.advance(ms); }
        if (overlay != null) { overlay.advance(ms); }
        // Shake counts ticks, not milliseconds.
        if (shakeTime > 0) { shakeTime--; }
        switch (state) {
            case 1: fly(); break;
            case 2:
                advance();
                // Gravity of 2 pixels per tick, added each tick.
                velY += 2 << 12;
                // 320 is the screen height. A unit wholly below it frees its slot.
                if (getScreenY() - depth > 320) { resetState(); }
                break;
            case 3:
                advance();
                steps--;
                if (steps <= 0) { canvas.handleLanding(this); }
                break;
            case 5:
                if (anim == null || anim.finished) { release(); }
                break;
            case 8: lob(); break;
            default:
                // A linked follower drops, and scores, once its partner leaves the board.
                if (linkedId != -1 && getCategory() == 5) {
                    Unit p = canvas.getSprites()[linkedId];
                    // The partner counts as gone when inactive, or in any state but rest or
                    // matched.
                    if (!p.isActive() || p.state != 0 && p.state != 4) {
                        linkedId = -1;
                        setAction(2);
                        canvas.onSpriteCollide(this);
                    }
                }
        }
    }

    private void fly() {
        int x0 = posX;
        int y0 = posY;
        advance();
        if (getScreenY() - depth > 320) { resetState(); return; }
        if (!checkMoveHit(x0, y0, velX, velY, depth, canvas.boardX, canvas.boardY, canvas.boardWidth,
                canvas.boardHeight, hit)) { return; }
        int code = hit[0];
        Unit[] all = canvas.getSprites();
        if (code == 9) {
            // The ghost (variant 11) passes portals by; others come out of the paired one.
            if (variant != 11) {
                // hit[3] is the entry portal; its pairId gives the exit.
                Unit exit = all[all[hit[3]].pairId];
                setPosition(exit.posX, exit.posY);
                portalJumps++;
                // Kept so the exit portal is skipped on the next step.
                exitId = exit.id;
            }
            return;
        }
        exitId = -1;
        setPosition(hit[1], hit[2]);
        // The shot sticks on a unit, on the top wall, or anywhere when it is the ghost.
        if (code == 11 || code == 4 || variant == 11) {
            // Hitting a category 3 unit resets the turn before the shot settles.
            if (code == 11 && all[hit[3]].getCategory() == 3) { canvas.resetTurn(); }
            snapToCell(false);
        } else if (code == 3) {
            // The floor reverses only the vertical speed; the side walls reverse only the
            // horizontal one.
            velY = -velY;
        } else {
            velX = -velX;
        }
    }

    private void lob() {
        int x0 = posX;
        int y0 = posY;
        updateMotion();
        if (clipToBounds(x0, y0, velX, velY, canvas.boardX << 12, canvas.boardY << 12,
                canvas.boardWidth << 12, canvas.boardHeight << 12, depth, hit, true)) {
            // Off the board: it stops unheld, and the turn drops it.
            setPosition(hit[1], hit[2]);
            setAction(0);
            return;
        }
        // Still in the air while the height is not below zero.
        if (posZ >= 0) { return; }
        Unit[] all = canvas.getSprites();
        for (int i = 0; i < all.length; i++) {
            Unit u = all[i];
            if (u.isActive() && u.getCategory() == 2 && u.variant == 13 && u.isPairActive()
                    && u.touches(posX, posY, depth)) {
                // Landing in a portal sends the shot on from its pair along the aim.
                Unit exit = all[u.pairId];
                setPosition(exit.posX, exit.posY);
                portalJumps++;
                exitId = u.pairId;
                int tilt = Wheel.getTilt();
                // Screen y grows downward, so the cosine part is negated to fly up.
                setVelocity(30 * GameCanvas.fixedSin(tilt), -(30 * GameCanvas.fixedCos(tilt)));
                setAction(1);
                return;
            }
        }
        snapToCell(false);
    }

    // End of a pop: a container turns into what it held, in its cell; anything else is gone.
    private void release() {
        if (targetType == -1) {
            resetState();
            return;
        }
        type = targetType;
        variant = targetVariant;
        targetType = -1;
        // The radius is 10 times the type's table value.
        depth = 10 * GameCanvas.lookupType(type, 10);
        setAction(0);
        // The cell is written again under this id, now holding the released type.
        canvas.setGridCell(frameCol, frameRow, id);
    }

    // Sprite, power-up icon (sheet frames 10..15 for variants 7..12), overlay, hint ring.
    public final void draw(Graphics g) {
        if (!isActive()) { return; }
        int x = getScreenX();
        int y = getScreenY();
        // Shifts one pixel left and right on alternate ticks.
        if (shakeTime > 0) { x += (shakeTime & 1) == 0 ? 1 : -1; }
        if (anim != null) { anim.draw(g, x, y); }
        if (state != 5 && variant >= 7 && variant <= 12 && sheet != null) {
            // variant + 3 maps 7..12 to frames 10..15.
            sheet.drawFrame(g, variant + 3, -1, x, y);
        }
        if (overlay != null) { overlay.draw(g, x, y); }
        if (highlighted) {
            g.setColor(0xFFFFFF);
            g.drawArc(x - depth, y - depth, depth << 1, depth << 1, 0, 360);
        }
    }

}
