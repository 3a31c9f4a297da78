// Stand-in for the Nokia UI API, which no registry serves. No sound device here: play prints a line.
package com.nokia.mid.sound;

public class Sound {
    private final int freq;
    private final long duration;

    public Sound(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
    }

    /**
     * Ignores loops; Nokia's Sound repeats the tone.
     */
    public void play(int loops) {
        System.out.println("Sound: play " + freq + " Hz " + duration + " ms");
    }

    public void stop() {
    }
}
