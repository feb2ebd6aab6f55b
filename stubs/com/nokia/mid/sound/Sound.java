/*
 * Stand-in for the Nokia Sound API on this host (MicroEmulator). There is no speaker here: the
 * clip is kept and each play writes one line to standard output.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;

    /**
     * type is ignored here, while Nokia's Sound takes the clip's format from it.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound: clip of " + data.length + " bytes, loop " + loop);
    }
}
