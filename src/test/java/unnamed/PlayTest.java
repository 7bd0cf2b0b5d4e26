/*
 * Plays levels in the emulator with player keys and checks the game's state by reflection: phase,
 * the action-stack top (called state here), playState and turnPhase. Helpers reach the main menu,
 * close a level's intro, fire and wait for the turn to return, and type #-codes. The codes force
 * outcomes that the tests then check: 9466 wins, 9400 loses, 7267 adds 10000 points and 6736
 * unlocks every level. Some tests call the canvas's own methods, or edit its fields, to set up a
 * turn by hand.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level and what follows it, played with the keys a player uses. */
public class PlayTest extends EmulatorTest {
    /**
     * POUND is the character code of #, which starts a code.
     */
    private static final int UP = -1, FIRE = -5, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;
    /**
     * Set by closeIntro when a message was waiting; JUnit makes a new instance for each test, so
     * it starts false every time.
     */
    private boolean tipShown;

    /**
     * Tries an instance field of the canvas first, and falls back to a static field of its class
     * when the instance has none.
     */
    private int intField(String name) throws Exception {
        Object owner = canvas();
        try {
            return ((Integer) Emulator.field(owner, name)).intValue();
        } catch (NoSuchFieldException e) {
            return ((Integer) Emulator.field(owner.getClass(), name)).intValue();
        }
    }

    private int state() throws Exception {
        // The state is the action at the top of the action stack.
        return ((int[]) Emulator.field(canvas(), "actionStack"))[intField("actionTop")];
    }

    private boolean reaches(final String field, final int value) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The name state selects state() rather than a field.
                return ("state".equals(field) ? state() : intField(field)) == value;
            }
        });
    }

    /** Types a code: # and its digits. */
    private void code(String digits) throws Exception {
        keys(POUND);
        for (int i = 0; i < digits.length(); i++) {
            keys(digits.charAt(i));
        }
    }

    /** Closes the game as the emulator does and starts it again, up to the sound prompt. */
    private void restart() throws Exception {
        Emulator.close(midlet);
        midlet = Emulator.start();
        // On a later run the game opens on the sound prompt, phase 1.
        assertTrue(reaches("phase", 1));
    }

    /** A first run up to the main menu: English, no sound, past the title. */
    private void toMainMenu() throws Exception {
        midlet = Emulator.startFresh();
        assertTrue(reaches("phase", 30));
        keys(FIRE);
        assertTrue(reaches("phase", 1));
        keys(FIRE);
        assertTrue(reaches("phase", 3));
        keys(LEFT_SOFT);
        assertTrue(reaches("phase", 4));
    }

    /** Once the level is shown, its intro pages and tip are read and closed with the left soft key. */
    private void closeIntro() throws Exception {
        assertTrue(reaches("state", 7));
        // Runs up to eight rounds: wait half a second, note any pending message, press the left
        // soft key. It stops once playState is 2 with no messages left, and the cap keeps a stuck
        // intro from looping forever.
        for (int i = 0; i < 8 && (intField("playState") != 2 || intField("messageCount") != 0); i++) {
            Thread.sleep(500);
            tipShown |= intField("messageCount") != 0;
            keys(LEFT_SOFT);
        }
        assertTrue(reaches("playState", 2));
        assertTrue(reaches("turnPhase", 0));
    }

    /** Fires and waits until the turn comes back. */
    private void shoot() throws Exception {
        shoot(new Emulator.Condition() {
            public boolean holds() throws Exception { return intField("turnPhase") == 0; }
        });
    }

    private void shoot(Emulator.Condition over) throws Exception {
        keys(FIRE);
        // Waits first for turnPhase to leave 0, so that the over condition is not met before the
        // shot begins; this wait is not asserted, since a quick turn may end between polls.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return intField("turnPhase") != 0; }
        });
        assertTrue(Emulator.waitFor(over));
    }

    /** Wins the level in play and goes on through its results. */
    private void win() throws Exception {
        code("9466");
        // Code 9466 sets playState 3; select moves on to 5, and a second select leaves the
        // results.
        assertTrue(reaches("playState", 3));
        keys(FIRE);
        assertTrue(reaches("playState", 5));
        keys(FIRE);
    }

    /** A first run, then Continue: level 1 is in play and waiting for a shot. */
    private void play() throws Exception {
        toMainMenu();
        keys(FIRE);
        closeIntro();
    }

    /** Runs one of the canvas's own methods, found by name. */
    private Object run(String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count; reflection unboxes
        // the boxed arguments.
        for (java.lang.reflect.Method m : canvas().getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private boolean boolField(String name) throws Exception {
        return ((Boolean) Emulator.field(canvas(), name)).booleanValue();
    }

    private boolean flag(String field, int index) throws Exception {
        return ((boolean[]) Emulator.field(canvas(), field))[index];
    }

    @Test
    public void continueLoadsTheLevelAndItsBoard() throws Exception {
        play();
        // sprites is a static array of the canvas class; more than ten active units means the
        // board was built.
        Object[] units = (Object[]) Emulator.field(canvas().getClass(), "sprites");
        int onBoard = 0;
        for (Object u : units) {
            if (u != null && ((Boolean) Emulator.field(u, "active")).booleanValue()) {
                onBoard++;
            }
        }
        assertTrue(onBoard > 10);
    }

    @Test
    public void holdingRightTurnsTheLauncher() throws Exception {
        play();
        Class<?> wheel = Emulator.type(midlet, "Wheel");
        int before = ((Integer) wheel.getMethod("getTilt").invoke(null)).intValue();
        // Holding the right key for 600 ms must change the launcher's tilt.
        Emulator.keyHeld(midlet, RIGHT, 600);
        assertNotEquals(before, ((Integer) wheel.getMethod("getTilt").invoke(null)).intValue());
    }

    @Test
    public void aFiredBorbLandsAndTheTurnComesBack() throws Exception {
        play();
        // selectedIndex holds the unit about to fire, so it names the fired borb, which is checked
        // once a new one is selected and turnPhase is back to 0.
        int shot = intField("selectedIndex");
        keys(FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return intField("selectedIndex") != -1 && intField("turnPhase") == 0; }
        }));
        Object[] units = (Object[]) Emulator.field(canvas().getClass(), "sprites");
        Object landed = units[shot];
        int row = ((Byte) Emulator.field(landed, "frameRow")).byteValue();
        boolean active = ((Boolean) Emulator.field(landed, "active")).booleanValue();
        // The landed borb either has a non-negative frameRow or, if it popped, is no longer
        // active.
        assertTrue(row >= 0 || !active);
    }

    @Test
    public void theRightSoftKeyPausesAndResumesPlay() throws Exception {
        play();
        keys(RIGHT_SOFT);
        // The right soft key pushes state 6 and shows phase 23; select resumes, back to state 7.
        assertTrue(reaches("state", 6));
        assertTrue(reaches("phase", 23));
        keys(FIRE);
        assertTrue(reaches("state", 7));
    }

    @Test
    public void aLostLevelShowsTheFailedDialogAndRetryStartsItAgain() throws Exception {
        play();
        code("9400");
        // Code 9400 loses, giving playState 4, and select retries, reopening the level at its
        // first turn.
        assertTrue(reaches("playState", 4));
        keys(FIRE);
        assertTrue(reaches("state", 7));
        assertTrue(reaches("turnPhase", 0));
    }

    @Test
    public void aWonLevelShowsItsResultsUnlocksTheNextAndIsKeptAcrossARestart() throws Exception {
        play();
        win();
        assertTrue(reaches("phase", 10));
        // Winning level 1 raises maxLevel to 1, and the value survives the restart.
        assertEquals(1, intField("maxLevel"));
        restart();
        assertEquals(1, intField("maxLevel"));
    }

    @Test
    public void typedCodesUnlockEveryLevelAndAddScore() throws Exception {
        play();
        int score = intField("score");
        code("7267");
        assertTrue(reaches("score", score + 10000));
        code("6736");
        assertTrue(reaches("maxLevel", 44));
    }

    @Test
    public void theFirstPlayShowsTheLevelTipWhileTipsAreOn() throws Exception {
        play();
        assertTrue(tipShown);
    }

    @Test
    public void theCeilingComesDownAfterTheLevelsShotAllowance() throws Exception {
        play();
        int top = intField("boardY");
        // Fires up to eight shots, stopping as soon as boardY grows.
        for (int shot = 0; shot < 8 && intField("boardY") == top; shot++) {
            shoot();
        }
        assertTrue(intField("boardY") > top);
    }

    /** All levels unlocked by the typed code, a name given, then level n + 1 picked from the list. */
    private void playLevel(int n) throws Exception {
        toMainMenu();
        pickLevel(n);
    }

    private void pickLevel(int n) throws Exception {
        // 6736 typed on the main menu unlocks every level. Down and select open the name entry,
        // phase 21, where one press of 2 gives a one-letter name before the level list, phase 10.
        code("6736");
        keys(-2, FIRE);
        assertTrue(reaches("phase", 21));
        keys('2', LEFT_SOFT);
        assertTrue(reaches("phase", 10));
        // n steps down from Level 1 focus level n + 1.
        for (int i = 0; i < n; i++) {
            keys(-2);
        }
        keys(FIRE);
        closeIntro();
    }

    @Test
    public void theSpinningFieldTurnsAfterAShot() throws Exception {
        playLevel(2);
        keys(FIRE);
        // On level 3 a shot leads into turnPhase 7.
        assertTrue(reaches("turnPhase", 7));
    }

    @Test
    public void rowsScrollInEveryThirdShot() throws Exception {
        playLevel(3);
        int row = intField("scrollRow");
        // Up to four shots must change scrollRow.
        for (int shot = 0; shot < 4 && intField("scrollRow") == row; shot++) {
            shoot();
        }
        assertNotEquals(row, intField("scrollRow"));
    }

    @Test
    public void aPracticeWinRecordsNothing() throws Exception {
        play();
        keys(RIGHT_SOFT);
        assertTrue(reaches("phase", 23));
        // From the pause menu, four steps down and the left soft key leave for the main menu,
        // phase 4; two down then open practice, phase 5, and select starts its first entry.
        keys(-2, -2, -2, -2, LEFT_SOFT);
        assertTrue(reaches("phase", 4));
        keys(-2, -2, LEFT_SOFT);
        assertTrue(reaches("phase", 5));
        keys(FIRE);
        closeIntro();
        win();
        // A practice win returns to phase 5 without raising maxLevel or any best score.
        assertTrue(reaches("phase", 5));
        assertEquals(0, intField("maxLevel"));
        for (int best : (int[]) Emulator.field(canvas(), "bestScores")) {
            assertEquals(0, best);
        }
    }

    @Test
    public void winningTheLastLevelShowsTheEndingAndWrapsToTheFirst() throws Exception {
        // Index 44 is level 45; winning it shows playState 1, and select returns to the main menu
        // with stage reset to 0.
        playLevel(44);
        win();
        assertTrue(reaches("playState", 1));
        keys(FIRE);
        assertTrue(reaches("phase", 4));
        assertEquals(0, intField("stage"));
    }

    @Test
    public void aTotalGoodEnoughForTheTableTakesItsRank() throws Exception {
        play();
        code("7267");
        code("7267");
        code("7267");
        // Three codes give 30000 points before the win.
        assertTrue(reaches("score", 30000));
        win();
        assertTrue(reaches("phase", 10));
        int[] scores = (int[]) Emulator.field(canvas(), "highScores");
        char[][] names = (char[][]) Emulator.field(canvas(), "highScoreNames");
        // No name was given on this run, so the entry at slot 8 carries DEFAULT; its score is at
        // least 30000 and below slot 7's.
        assertEquals("DEFAULT", new String(names[8]));
        assertTrue(scores[8] >= 30000 && scores[7] > scores[8]);
    }

    @Test
    public void aWildBorbTakesTheColourBesideItAndPops() throws Exception {
        play();
        final int score = intField("score");
        // Code 7977 followed by select must raise the score through a pop.
        code("7977");
        keys(FIRE);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return intField("score") > score; }
        }));
    }

    @Test
    public void aDirectHitCostsTheBossOneHitPoint() throws Exception {
        playLevel(8);
        Object[] units = (Object[]) Emulator.field(canvas().getClass(), "sprites");
        int[][] grid = (int[][]) Emulator.field(canvas(), "grid");
        java.lang.reflect.Field active = Emulator.type(midlet, "GameObject").getDeclaredField("active");
        active.setAccessible(true);
        for (int[] column : grid) {
            for (int row = 0; row < column.length; row++) {
                // On level 9, every grid unit not of type 14 is deactivated and its cell cleared.
                // The bounce table is zeroed before one shot, which must cost bossHitsLeft exactly
                // one.
                if (column[row] != -1 && ((Integer) Emulator.field(units[column[row]], "type")).intValue() != 14) {
                    active.setBoolean(units[column[row]], false);
                    column[row] = -1;
                }
            }
        }
        java.util.Arrays.fill((int[]) Emulator.field(canvas(), "bounceTable"), 0);
        int health = intField("bossHitsLeft");
        shoot();
        assertEquals(health - 1, intField("bossHitsLeft"));
    }

    @Test
    public void aLobbedShotThatFindsNoPlaceLeavesTheHeldUnitsListed() throws Exception {
        playLevel(8);
        // Code 7971, then up held for 800 ms; the count and the first count entries of activeList
        // must be the same after the shot.
        code("7971");
        Emulator.keyHeld(midlet, UP, 800);
        int count = intField("activeCount");
        int[] held = java.util.Arrays.copyOf((int[]) Emulator.field(canvas(), "activeList"), count);
        shoot();
        assertEquals(count, intField("activeCount"));
        assertArrayEquals(held, java.util.Arrays.copyOf((int[]) Emulator.field(canvas(), "activeList"), count));
    }

    @Test
    public void anAchievementIsAwardedOnceAndKept() throws Exception {
        play();
        code("7267");
        code("7267");
        win();
        assertTrue(reaches("phase", 10));
        // Two codes give 20000 points; the win sets achievement 10 and counts 1 new award.
        assertTrue(flag("achievements", 10));
        assertEquals(1, intField("achievementCount"));
        // Select on the level list plays again; a second win counts no new award, and the flag is
        // still set after the restart.
        keys(FIRE);
        closeIntro();
        code("7267");
        code("7267");
        win();
        assertTrue(reaches("phase", 10));
        assertEquals(0, intField("achievementCount"));
        restart();
        assertTrue(flag("achievements", 10));
    }

    @Test
    public void popsInConsecutiveTurnsBuildAChain() throws Exception {
        play();
        // Two turns, each with code 7977 before the shot, leave chain at 2.
        code("7977");
        shoot();
        code("7977");
        shoot();
        assertEquals(2, intField("chain"));
    }

    @Test
    public void theLevelsShroudUnitsStayCountedFromTurnToTurn() throws Exception {
        playLevel(12);
        // Level 13 starts with lives at 2, and a shot leaves that count unchanged.
        assertEquals(2, intField("lives"));
        shoot();
        assertEquals(2, intField("lives"));
    }

    /** Seven pops and fourteen drops, both of the level's shroud units among them, in one turn. */
    @Test
    public void aTurnsPopsDropsAndTheLevelsTotalEarnTheirAchievementsOnce() throws Exception {
        toMainMenu();
        ((int[]) Emulator.field(canvas(), "bestScores"))[0] = 150000;
        pickLevel(12);
        keys(RIGHT_SOFT);
        assertTrue(reaches("state", 6));
        Object[] units = (Object[]) Emulator.field(canvas().getClass(), "sprites");
        int[] group = (int[]) Emulator.field(canvas().getClass(), "matchedBubbles");
        int popped = 0, dropped = 0;
        // Skips inactive units and the one about to fire. Every type 11 unit is passed to
        // onSpriteCollide, and once seven units below type 9 are grouped, so are twelve more such
        // units; with this level's two type 11 units that makes fourteen drops.
        for (int i = 0; i < units.length; i++) {
            int type = ((Integer) Emulator.field(units[i], "type")).intValue();
            if (!((Boolean) Emulator.field(units[i], "active")).booleanValue() || i == intField("selectedIndex")) {
                continue;
            }
            if (type == 11 || type < 9 && popped == 7 && dropped < 12) {
                run("onSpriteCollide", units[i]);
                dropped += type == 11 ? 0 : 1;
            } else if (type < 9 && popped < 7) {
                group[popped++] = i;
            }
        }
        java.lang.reflect.Field size = canvas().getClass().getDeclaredField("matchCount");
        // matchCount is static, so it is set on null to the seven grouped units.
        size.setInt(null, popped);
        // The turn is then resolved by hand, in this order: matches, sprite sync, sprite update,
        // end of round.
        run("resolveMatches");
        run("syncSprites");
        run("updateSprites");
        run("endRound");
        // Achievements 0, 3, 4 and 7 must be set and bonusTotal must be 2; a second endRound must
        // not raise achievementCount.
        assertTrue(flag("achievements", 0) && flag("achievements", 3) && flag("achievements", 4) && flag("achievements", 7));
        assertEquals(2, intField("bonusTotal"));
        int earned = intField("achievementCount");
        run("endRound");
        assertEquals(earned, intField("achievementCount"));
        Emulator.close(midlet);
        playLevel(2);
        // The last shot of the allowance, fired while the field reaches a cell beside the ring.
        java.lang.reflect.Field shotsLeft = canvas().getClass().getDeclaredField("shotsLeft");
        shotsLeft.setAccessible(true);
        // Setting shotsLeft to 1 makes the next shot the last of the allowance.
        shotsLeft.setInt(canvas(), 1);
        int ring = ((int[]) Emulator.field(canvas(), "dangerCells"))[0];
        int[] beside = new int[2];
        // dangerCells[0] is split as ring % 11 and ring / 11 into grid coordinates. Sides are
        // tried until neighbourCell gives a cell with neither part -1, and side 0 always runs
        // because beside starts as zeros.
        for (int side = 0; side < 6 && (beside[0] == -1 || beside[1] == -1 || side == 0); side++) {
            beside = (int[]) run("neighbourCell", ring % 11, ring / 11, side, beside);
        }
        int[][] grid = (int[][]) Emulator.field(canvas(), "grid");
        // The unit at grid[5][5] is copied into that neighbouring cell before the shot and the
        // win, which must award achievement 13.
        grid[beside[0]][beside[1]] = grid[5][5];
        shoot();
        win();
        assertTrue(flag("achievements", 13));
    }

    @Test
    public void resumingFromThePauseMenuRestoresThePlaySoftKeys() throws Exception {
        play();
        // The right soft key's label is kept to compare after resuming; the left one must be null
        // in play.
        Object labels = Emulator.field(canvas(), "rightSoftKey");
        keys(RIGHT_SOFT);
        assertTrue(reaches("state", 6));
        keys(FIRE);
        assertTrue(reaches("state", 7));
        assertArrayEquals((char[]) labels, (char[]) Emulator.field(canvas(), "rightSoftKey"));
        assertEquals(null, Emulator.field(canvas(), "leftSoftKey"));
    }

    @Test
    public void theIdleHintComesBackOnLaterTurns() throws Exception {
        play();
        shoot();
        // After one shot, hintShown must become true again.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception { return boolField("hintShown"); }
        }));
    }

    @Test
    public void theTargetRingForcedByItsCodeOutlastsTheGuideShots() throws Exception {
        play();
        code("7973");
        shoot();
        shoot();
        shoot();
        code("7974");
        // The launcher is turned until its path ends on a unit, the target.
        for (int turn = 0; turn < 20 && intField("cachedCell") == -1; turn++) {
            Emulator.keyHeld(midlet, RIGHT, 100);
            Thread.sleep(500);
        }
        Object target = ((Object[]) Emulator.field(canvas().getClass(), "sprites"))[intField("cachedCell")];
        int x = ((Integer) target.getClass().getMethod("getScreenX").invoke(target)).intValue();
        // Ten pixels above the target's screen position, at least one of three adjacent pixels
        // must be white.
        int y = ((Integer) target.getClass().getMethod("getScreenY").invoke(target)).intValue() - 10;
        int[] pixels = screen();
        boolean ring = false;
        for (int dx = -1; dx <= 1; dx++) {
            ring |= (pixels[y * 240 + x + dx] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue(ring);
    }

    /** Whether the HUD's right end shows any digit (the digit font's colour). */
    private boolean countdownShown() throws Exception {
        int[] pixels = screen();
        // From row 280 down, in columns 180 and right, any pixel in the digit colour counts.
        for (int i = 280 * 240; i < pixels.length; i++) {
            if (i % 240 >= 180 && (pixels[i] & 0xFFFFFF) == 0xFFE060) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onAScrollingBossLevelTheRowCountdownEndsWithTheScroll() throws Exception {
        playLevel(10);
        assertTrue(countdownShown());
        final Emulator.Condition turnOver = new Emulator.Condition() {
            public boolean holds() throws Exception {
                // A turn also counts as over once scrollFinished is set.
                return intField("turnPhase") == 0 || boolField("scrollFinished");
            }
        };
        for (int shot = 0; shot < 15 && !boolField("scrollFinished"); shot++) {
            // Each of up to 15 shots follows a 250 ms hold, alternating key -3 and the right key.
            Emulator.keyHeld(midlet, shot % 2 == 0 ? -3 : RIGHT, 250);
            shoot(turnOver);
        }
        assertTrue(boolField("scrollFinished"));
        // Once the scroll ends, rowShifts is 0 and no countdown digits remain.
        assertEquals(0, intField("rowShifts"));
        assertFalse(countdownShown());
    }
}
