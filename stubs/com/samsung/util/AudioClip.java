/*
 * Stand-in for the phone maker's sound API (com.samsung.util.AudioClip), which is part of the
 * device and not to be had here. It keeps track of what is playing and paused but sounds nothing.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private boolean playing;
    private boolean paused;

    public AudioClip(int type, String path) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        in.close();
    }

    public void play(int loop, int volume) throws IOException {
        if (loop < 0 || volume < 0) {
            throw new IllegalArgumentException();
        }
        playing = true;
        paused = false;
    }

    public void pause() {
        if (!playing) {
            throw new IllegalStateException();
        }
        playing = false;
        paused = true;
    }

    public void resume() {
        if (!paused) {
            throw new IllegalStateException();
        }
        playing = true;
        paused = false;
    }

    public void stop() {
        playing = false;
        paused = false;
    }
}
