/*
 * Steps through the frames of one sequence in a sheet's short array and draws the current frame.
 * After FrameFont.headerSize(data) shorts, each sequence has two shorts: a start offset and a
 * frame count. Each frame entry is four shorts, with the frame id at +0 and its duration at +1.
 * play picks a sequence and mode, and advance adds ticks and moves frameIndex as the mode says.
 * frame caches the id that draw renders.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    private FrameFont sheet;
    private int frame;
    private int sequence;
    /**
     * Mode 0 plays forward once, 1 loops forward, 2 goes forward and back, 3 plays backward once
     * and 4 loops backward.
     */
    private int mode;
    private int pendingSequence;
    private int direction;
    private int frameIndex;
    private int elapsed;
    private boolean enabled;
    public boolean finished;

    public final int getMode() { return mode; }

    public final int getFrameCount() {
        if (!enabled) { return 1; }
        short[] data = sheet.getFrameData();
        // This is the sequence's second short, the same count advance uses as seqEnd.
        return data[FrameFont.headerSize(data) + (sequence << 1) + 1];
    }

    public final int getSequence() { return sequence; }
    public final void draw(Graphics g, int x, int y) { sheet.drawFrame(g, frame, -1, x, y); }

    public final void play(int seq, int mode, int startFrame, boolean chain) {
        // Clearing pendingSequence means a wrap in advance won't switch to a sequence queued
        // before this call.
        finished = false; pendingSequence = -1;
        sequence = seq; frameIndex = startFrame;
        elapsed = 0; this.mode = mode;
        switch (mode) {
            case 0: case 1: case 2: direction = 1; break;
            case 3: case 4: direction = -1; break;
            default: direction = 0;
        }
        short[] data = sheet.getFrameData();
        int seqStart = data[FrameFont.headerSize(data) + (sequence << 1)];
        // Frame entries are four shorts wide. For example, seqStart 40 and startFrame 2 read
        // data[48].
        frame = data[seqStart + (frameIndex << 2)];
    }

    public Animation(FrameFont atlas, int defaultSeq, boolean visible) {
        sheet = atlas; enabled = true;
        // Starts the default sequence looping (mode 1) from its first frame.
        play(defaultSeq, 1, 0, true);
        finished = false;
    }

    public final void advance(int ticks) {
        if (!enabled) { return; }
        elapsed += ticks;
        short[] data = sheet.getFrameData();
        int headerSize = FrameFont.headerSize(data);
        int seqHeader = headerSize + (sequence << 1);
        int seqEnd = data[seqHeader + 1];
        int seqStart = data[headerSize + (sequence << 1)];
        int nextIdx = frameIndex;
        // Each pass uses up the whole duration of the current frame. For example, if every
        // duration is 3 and elapsed is 7, the loop moves two frames and leaves elapsed at 1.
        while (true) {
            int idx = seqStart + (nextIdx << 2);
            if (elapsed < data[idx + 1]) break;
            boolean switched = false;
            nextIdx += direction;
            int wrap;
            switch (mode) {
                case 0:
                    // Playing once forward stops on the last frame and raises finished. Later
                    // passes keep clamping there.
                    if (nextIdx >= seqEnd) {
                        switched = true; wrap = seqEnd - 1;
                        this.finished = true;
                    } else { switched = false; wrap = nextIdx; }
                    nextIdx = wrap; break;
                case 1: switched = false;
                        if (nextIdx >= seqEnd) { wrap = 0; switched = true; }
                        else { wrap = nextIdx; }
                        nextIdx = wrap; break;
                case 2:
                    // Forward and back: with 4 frames, indices go 0,1,2,3,2,1,0,1…, and direction
                    // flips on reaching either end.
                    if (nextIdx > 0) {
                        switched = false;
                        wrap = nextIdx;
                        if (nextIdx >= seqEnd - 1) {
                            wrap = seqEnd - 1;
                            direction = -1;
                            switched = true;
                        }
                        nextIdx = wrap;
                    } else {
                        switched = true;
                        wrap = 0;
                        direction = 1;
                    }
                    nextIdx = wrap; break;
                case 3:
                    if (nextIdx < 0) {
                        switched = true; wrap = 0;
                        this.finished = true;
                    } else { switched = false; wrap = nextIdx; }
                    nextIdx = wrap; break;
                case 4:
                    switched = nextIdx < 0;
                    // Looping backward jumps from below 0 to the last frame.
                    wrap = switched ? (seqEnd - 1) : nextIdx;
                    nextIdx = wrap; break;
                default: switched = true;
                         wrap = nextIdx; break;
            }
            if (switched && pendingSequence != -1) {
                play(pendingSequence, 0, 0, true);
                return;
            }
            // idx still points at the frame being left, so its duration is what gets subtracted.
            elapsed -= data[idx + 1];
        }
        frameIndex = nextIdx;
        int ft = headerSize + (sequence << 1);
        int faddr = data[ft] + (nextIdx << 2);
        // The cached frame id is only refreshed after the loop, so draw shows the frame the
        // elapsed time landed on.
        frame = data[faddr];
    }
}
