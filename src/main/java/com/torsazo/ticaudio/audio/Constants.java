/*
 * Integer codes for playback states, from IDLE at -1 through INITIATED, START, PAUSE and COMPLETE.
 */
package com.torsazo.ticaudio.audio;

/**
 * 常量
 */

public class Constants {

    public static final int IDLE = -1;
    public static final int INITIATED = 0;
    public static final int START = 1;

    public static final int PAUSE = 2;

    public static final int COMPLETE = 3;
}
