package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
    volatile boolean running;
    protected static SpriteSheet backdropSprite;
    protected static SpriteSheet hudSprites;
    private static SpriteSheet auxSprite;
    private static int cellSize;
    private static int selectedIndex;
    private static byte[] byteData;
    private static boolean paused;
    private static char[] textBuffer;
    private static boolean itemsDirty;
    private static boolean toggled;
    private static TextBlock[] itemArray;
    private static char[] charBuffer;
    private static short[] shortTable;
    private static Wheel clock;
    private static Unit[] sprites;
    private static long lcgSeed;
    private static int[] assistUnits;
    private static int assistCount;
    private static int innerWidth;
    private static Unit ball;
    private static int messageCount;
    private static int cellState;
    public static GameCanvas instance;
    public static boolean[] claimed;
    public static int hudTop;
    public static int clipCount;
    public static int[] clipIds;
    protected int[] bestScores;
    protected int score;
    protected int coins;
    private boolean hintShown;
    private char[][] textLines;
    private int doorCount;
    private Random random;
    private int gridHeight;
    private int inputState;
    private int stepCount;
    private int menuState;
    private int bonusOffset;
    private SpriteSheet panelSprite;
    private int cursorRow;
    private int bonus;
    private int topMargin;
    private int bucketCount;
    private int hudY;
    private int comboCount2;
    private int stars;
    private int achievementCount;
    private int[] achievementLog;
    private int gridCols;
    private int gridRows;
    private int badgeIndex;
    private int banIndex;
    private boolean bonusActive;
    private int recordStage;
    private int arcIndex;
    private int axisIndex;
    private int anchorIndex;
    private int fallDelay;
    private int comboScore;
    private int comboBonus;
    private int[] borderTable;
    private int[] bulletTable;
    private int bonusRemaining;
    private int blinkTimer;
    private boolean bossActive;
    private int bombCount2;
    private boolean bonusReady;
    private int beatCount;
    private int[] beatTable;
    private int[] activeList;
    private int activeCount2;
    private int blinkTimer2;
    private int[] blinkTable;
    private int[] batchTable;
    private int bodyCount2;
    private int[] bodyTable;
    private int beamIndex;
    private int[] beamTable;
    private int breakCount;
    private int bankIndex;
    private int[] bounceTable;
    private int backtrackDepth;
    private int bellCount;
    private int[] bellTable;
    private int bigBonus;
    private int[] brushTable;
    private int bankCount;
    private boolean hasSpecials;
    private boolean alerted;
    private int bevelIndex;
    private int boxIndex;
    private int boxCount;
    private int byteIndex;
    private int recordGap;
    private int[] bandTable;
    private int clipCount2;
    private int cellIndex;
    private int chainIndex;
    private int crateIndex;
    private int comboTotal;
    private int comboCount;
    private int creditCount;
    private int checkIndex;
    private int curveIndex;
    public int currentItem;
    public int gems;
    public int gridWidth;
    public int cursorState;
    public int cycleCount;
    public SpriteList cameraRef;
    public int boardMode;
    public int stage;
    public int boardLeft;
    public int boardTop;
    public int boardWidth;
    public int boardHeight;
    public int[] specialUnits;
    public int specialCount;
    public int[] spareCoords;
    public int firstIconX;
    public int secondIconX;
    public int iconY;
    int attackCount;
    int bonusGold;
    int chosenId;
    int cellCount;
    boolean changed;
    int lives;
    boolean hasLives;
    int maxRows;
    Random random2;

    // Fills the cell and brush tables that describe the board layout for the current mode.
    private void buildLayout()
    {
        switch(boardMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            // Modes 0 and 2 use only the first 11 slots, which hold row backtrackDepth of an
            // 11-column grid: cell index = col + 11 * row.
            for(int col = 0; col < 11; col++)
                bellTable[col] = col + 11 * backtrackDepth;

            break;

        case 1: // '\001'
            for(int slot = 0; slot < bellTable.length; slot++)
            {
                bellTable[slot] = -1;
                brushTable[slot] = -1;
            }

            for(int col = 0; col < 11; col++)
                bellTable[col] = col + 11 * backtrackDepth;

            // In mode 1 the centre row 5 is drawn as two end caps at 60 - depth and 60 + depth,
            // where 60 is cell (5, 5), and then as paired rings above and below it.
            bellTable[0] = 60 - backtrackDepth;
            brushTable[0] = 6;
            bellTable[1] = 60 + backtrackDepth;
            int next = 2;
            brushTable[1] = 7;
            for(int ring = 1; ring <= backtrackDepth; ring++)
            {
                // Each ring narrows the span by half a column per step. For depth 5 and ring 1,
                // the columns run from 1 to 10 on rows 6 and 4.
                int leftCol = (ring + 1) / 2 + (5 - backtrackDepth);
                int rightCol = 5 + backtrackDepth - ring / 2;
                int lowerRow = ring + 5;
                int upperRow = 5 - ring;
                // The outermost ring also fills the cells between its ends, with depth-1 cells on
                // both the lower and upper row, before placing its four corner brushes.
                if(ring == backtrackDepth)
                {
                    for(int step = 0; step < backtrackDepth - 1; step++)
                    {
                        bellTable[next] = lowerRow * 11 + leftCol + step + 1;
                        brushTable[next] = 12;
                        int cells[] = bellTable;
                        int slot = next + 1;
                        next = slot + 1;
                        cells[slot] = upperRow * 11 + leftCol + step + 1;
                        brushTable[slot] = 3;
                    }

                    bellTable[next] = lowerRow * 11 + leftCol;
                    brushTable[next] = 10;
                    next++;
                    bellTable[next] = lowerRow * 11 + rightCol;
                    brushTable[next] = 11;
                    next++;
                    bellTable[next] = upperRow * 11 + leftCol;
                    brushTable[next] = 1;
                    int slot = next + 1;
                    int cells[] = bellTable;
                    next = slot + 1;
                    cells[slot] = upperRow * 11 + rightCol;
                    brushTable[slot] = 2;
                } else
                {
                    bellTable[next] = lowerRow * 11 + leftCol;
                    brushTable[next] = 8;
                    int cells[] = bellTable;
                    int second = next + 1;
                    cells[second] = lowerRow * 11 + rightCol;
                    brushTable[second] = 9;
                    int third = second + 1;
                    bellTable[third] = upperRow * 11 + leftCol;
                    brushTable[third] = 4;
                    int fourth = third + 1;
                    bellTable[fourth] = upperRow * 11 + rightCol;
                    brushTable[fourth] = 5;
                    next = fourth + 1;
                }
            }

            break;
        }
    }

    private void initGame()
    {
        initTimers(10);
        startTimer(0);
        cellSize = fixedMultiply(refineValue(3 << 12), 10 << 12);
        cameraRef = new SpriteList();
        bodyTable = new int[4];
        bossActive = false;
        bombCount2 = 0;
        menuState = 0;
        claimed = new boolean[7];
        random = new Random();
        // The seed mixes the current time with the 48-bit LCG multiplier constant and is masked to
        // 48 bits, so it stays inside the range a 48-bit linear congruential generator uses.
        lcgSeed = (ScriptUtil.currentTime() ^ 0x5deece66dL) & 0xffffffffffffL;
        if(blinkTable == null)
            blinkTable = new int[2];
        batchTable = new int[2];
        spareCoords = new int[2];
        bulletTable = new int[2];
        bulletTable[0] = -1;
        bulletTable[1] = -1;
        hintShown = false;
        switch(lookupAt(stage, 2))
        {
        case 0: // '\0'
            boardMode = 0;
            break;

        // Case 3 falls through into case 1: it marks the stage as having specials and then uses
        // board mode 1.
        case 3: // '\003'
            hasSpecials = true;

        case 1: // '\001'
            boardMode = 1;
            break;

        // Case 4 falls through into case 2 in the same way, setting specials and then board mode
        // 2.
        case 4: // '\004'
            hasSpecials = true;

        case 2: // '\002'
            boardMode = 2;
            break;
        }
        gridHeight = backdropSprite.getFrameHeight(1);
        beamTable = new int[4];
        hudSprites.findCharInfo(beamTable, 3, 18);
        int iconHeight = beamTable[3];
        // The width is clamped to the 240-pixel screen, so boardLeft works out to 0 here; for
        // example, 241 becomes 240 and (240 - 240) / 2 = 0.
        boardWidth = 241;
        if(boardWidth > 240)
            boardWidth = 240;
        boardLeft = (240 - boardWidth) / 2;
        boardHeight = 276;
        // With a 320-pixel screen, content that fits is centred vertically. For example,
        // gridHeight 20, boardHeight 276 and icon height 14 give 310, so topMargin is 5 and hudY
        // is 301. Otherwise the HUD is pinned to the bottom edge.
        int contentHeight = 0 + gridHeight + boardHeight + iconHeight;
        if(contentHeight <= 320)
        {
            topMargin = (320 - contentHeight) / 2;
            hudY = topMargin + gridHeight + boardHeight;
        } else
        {
            topMargin = 0;
            hudY = 320 - iconHeight;
        }
        boardTop = topMargin;
        hudSprites.findCharInfo(beamTable, 3, 16);
        firstIconX = boardLeft + (boardWidth >> 1) + beamTable[0];
        hudSprites.findCharInfo(beamTable, 3, 17);
        secondIconX = boardLeft + (boardWidth >> 1) + beamTable[0];
        iconY = hudY + beamTable[1];
        hudTop = hudY - 16;
        gridCols = 11;
        gridRows = 16;
        resetGrid(gridCols, gridRows);
        specialUnits = null;
        specialCount = 0;
        bankCount = 0;
        // This clears the hasSpecials value set by the stage switch above, so after this point
        // only the spawn loop can set it, when it finds a unit of attribute 1 equal to 3.
        hasSpecials = false;
        alerted = false;
        clock = new Wheel(this);
        int clockX = boardLeft + (boardWidth >> 1);
        int clockY = boardTop + 276;
        // If the clock centre would come within 10 pixels of the bottom edge, it is moved up to 16
        // pixels above the edge.
        if(clockY + 10 > 320)
            clockY = 320 - 16;
        clock.setCentre(clockX, clockY);
        clock.init();
        requestRefresh();
        random2 = new Random();
        attackCount = -1;
        cellCount = -1;
        chosenId = -1;
        ball = new Unit();
        Unit.setGame(this);
        ball.setSpeed(10);
        ball.setFacing(-1);
        bonusRemaining = 0;
        blinkTimer = 0;
        beatCount = 0;
        bonusReady = false;
        clipIds = new int[30];
        clipCount = 0;
        // The layout tables have 36 slots, with -1 marking an empty slot. buildLayout in mode 1
        // with depth 5 fills 2 + 4*4 + (4*2 + 4) = 30 slots, so these sizes must grow if the depth
        // does.
        bellTable = new int[36];
        brushTable = new int[36];
        for(int slot = 0; slot < bellTable.length; slot++)
        {
            bellTable[slot] = -1;
            brushTable[slot] = -1;
        }

        if(boardMode != 2)
        {
            int attacks = lookupAt(stage, 3);
            // A stage value of zero or less falls back to 2 attacks. Mode 2 has no attack limit,
            // which is shown by -1.
            if(attacks <= 0)
                attacks = 2;
            attackCount = attacks;
            bonusGold = attacks;
        } else
        {
            attackCount = -1;
            bonusGold = -1;
        }
        switch(boardMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            backtrackDepth = 13;
            break;

        case 1: // '\001'
            backtrackDepth = 5;
            break;
        }
        // buildLayout reads backtrackDepth and fills both tables, so it must run after the depth
        // switch and after the tables are allocated.
        buildLayout();
        if(backdropSprite != null)
            bonusOffset = backdropSprite.getFrameHeight(1);
        else
            bonusOffset = 2;
        switch(boardMode)
        {
        case 0: // '\0'
            doorCount = 0;
            boardTop += bonusOffset;
            break;

        case 1: // '\001'
            doorCount = -1;
            break;

        case 2: // '\002'
            // In mode 2 the door count is 15 minus the stage value. A stage value above 15 makes
            // it negative, and -1 is also used for mode 1.
            doorCount = 15 - lookupAt(stage, 4);
            break;
        }
        bounceTable = new int[9];
        blinkTable = new int[2];
        sprites = new Unit[120];
        for(int slot = 0; slot < sprites.length; slot++)
        {
            sprites[slot] = new Unit();
            Unit.setGame(this);
            sprites[slot].setActive(false);
        }

        switch(boardMode)
        {
        case 0: // '\0'
        case 2: // '\002'
            beatTable = new int[11];
            activeList = new int[16];
            activeCount2 = 0;
            for(int col = 0; col < 11; col++)
                beatTable[col] = col;

            break;

        case 1: // '\001'
            beatTable = new int[10];
            activeList = new int[10];
            activeCount2 = 0;
            beatTable[0] = 60;
            // beatTable[0] is assigned twice; the other nine entries stay 0.
            beatTable[0] = 60;
            break;
        }
        specialUnits = null;
        specialCount = 0;
        assistUnits = new int[5];
        assistCount = 0;
        // Spawn one unit per level entry; entries on the same cell as the previous one
        // only retarget that unit, and linked entries are chained to the previous unit.
        int lastRow = -1;
        int entry = 0;
        int unit = -1;
        int lastCol = -1;
        int pairB = -1;
        int lifeCount = 0;
        int pairA = -1;
        int entryCount = getConfigValue();
        int pairFound = 0;
        // This loop walks the level entries in order. Because previous holds the unit from the
        // last iteration, an entry on the same cell as the last spawned unit only retargets that
        // unit. This does not apply to category 5.
        do
        {
            int previous = unit;
            if(entry >= entryCount)
                break;
            int unitType = levelEntry(entry, 0);
            int unitState = levelEntry(entry, 1);
            int cellX = levelEntry(entry, 2);
            int cellY = levelEntry(entry, 3);
            int category = typeAttribute(unitType, 1);
            if(unitType == 11)
                lifeCount++;
            // A negative cellY skips the entry but keeps previous, so a following linked entry
            // still chains to the last real unit.
            if(cellY >= 0)
            {
                if(unitState < 0)
                    unitState = 0;
                if(cellX == lastCol && cellY == lastRow && category != 5)
                {
                    unit = previous;
                    sprites[previous].setTarget(unitType, unitState);
                } else
                {
                    getCellPosition(cellX, cellY, blinkTable);
                    unit = spawnUnit(unitType, blinkTable[0], blinkTable[1], 0);
                    sprites[unit].setState(unitState);
                    sprites[unit].spawnOverlay();
                    sprites[unit].setGridPosition(cellX, cellY);
                    sprites[unit].setTarget(-1, -1);
                    if(typeAttribute(unitType, 1) == 3)
                    {
                        // There is room for 10 special units and 5 assist units, with no bounds
                        // check. A level with more of either would overflow these arrays.
                        if(specialUnits == null)
                            specialUnits = new int[10];
                        hasSpecials = true;
                        specialUnits[specialCount] = unit;
                        specialCount++;
                        addActive(unit);
                    }
                    if(category == 2)
                    {
                        assistUnits[assistCount] = unit;
                        assistCount++;
                    }
                    if(category != 2 && category != 5)
                        setGridCell(cellX, cellY, unit);
                    if(isMarked(cellX, cellY))
                        addActive(unit);
                    incOccupancy(unitType);
                    if(typeAttribute(unitType, 7) != 1)
                    {
                        if(typeAttribute(unitType, 7) == 2)
                        {
                            pairFound = 1;
                            pairB = unit;
                        }
                    } else
                    {
                        pairFound = 1;
                        pairA = unit;
                    }
                    // Category 5 units are linked to the unit before them in both directions and
                    // are taken off the grid. If the first spawned entry is category 5, previous
                    // is -1 and indexing fails.
                    if(category == 5)
                    {
                        sprites[unit].setLinkedId(previous);
                        lastRow = cellY;
                        sprites[previous].setLinkedId(unit);
                        sprites[unit].setGridPosition(-1, -1);
                        addActive(unit);
                        sprites[unit].stun(3);
                        lastCol = cellX;
                    } else
                    {
                        sprites[unit].setLinkedId(-1);
                        lastRow = cellY;
                        lastCol = cellX;
                    }
                }
            } else
            {
                unit = previous;
            }
            entry++;
        } while(true);
        if(hasSpecials)
            bankCount = typeAttribute(sprites[specialUnits[0]].getKind(), 4);
        // pairA and pairB both stay -1 unless entries of attribute 7 equal to 1 and 2 are both
        // present. If only one of them appears, indexing with -1 throws.
        if(pairFound != 0)
        {
            sprites[pairA].pairId = pairB;
            sprites[pairB].pairId = pairA;
        }
        for(int slot = 0; slot < assistCount; slot++)
            sprites[assistUnits[slot]].updateAssist();

        lives = lifeCount;
        if(lives > 0)
            hasLives = true;
        else
            hasLives = false;
        // acquireSlot and refreshLayout run only after every unit has spawned, because they depend
        // on the full grid.
        selectedIndex = acquireSlot();
        refreshLayout();
        if(boardMode == 1)
        {
            // In mode 1 the band is centred on the unit at grid cell (5, 5), which must be
            // occupied by then; otherwise getCell's result indexes sprites directly.
            GameObject centre = sprites[getCell(5, 5)];
            bandTable = new int[3];
            bandTable[0] = centre.getPosX();
            bandTable[1] = centre.getPosY();
            bandTable[2] = 0;
            borderTable = new int[3];
            byteIndex = 0;
            boxIndex = 1;
            boxCount = 0;
        }
        setState(0);
        cursorRow = 0;
        inputState = 1;
        // The static instance is published here, before recalcTotal and the innerWidth computation
        // that reads instance.boardWidth.
        instance = this;
        recalcTotal();
        achievementLog = new int[15];
        achievementCount = 0;
        changed = false;
        bonusActive = false;
        score = 0;
        beamIndex = 0;
        bucketCount = 0;
        gems = 0;
        curveIndex = 0;
        crateIndex = 0;
        checkIndex = 0;
        cellIndex = 0;
        comboCount2 = 0;
        banIndex = 0;
        arcIndex = 0;
        stars = 0;
        clipCount2 = 0;
        bonus = 0;
        fallDelay = 0;
        gridWidth = 0;
        comboTotal = 0;
        badgeIndex = 0;
        chainIndex = 0;
        comboCount = 0;
        creditCount = 0;
        cursorState = 0;
        bellCount = 0;
        cycleCount = 0;
        axisIndex = 0;
        bigBonus = 0;
        bankIndex = 0;
        bevelIndex = 0;
        comboBonus = 0;
        comboScore = 0;
        bodyCount2 = 0;
        breakCount = 0;
        blinkTimer2 = 0;
        recordStage = stage;
        // The record gap is coins minus the best score for this stage, so stage must index within
        // bestScores.
        recordGap = coins - bestScores[recordStage];
        anchorIndex = 0;
        maxRows = backtrackDepth;
        paused = false;
        textBuffer = null;
        cellState = 0;
        messageCount = 0;
        itemArray = new TextBlock[10];
        itemsDirty = false;
        for(int slot = 0; slot < itemArray.length; slot++)
            itemArray[slot] = new TextBlock();

        // The inner text width is the board width minus a 4-pixel border and 20 pixels of padding,
        // for example 240 - 24 = 216.
        innerWidth = instance.boardWidth - 4 - 20;
        mergeAdjacent();
    }
}
