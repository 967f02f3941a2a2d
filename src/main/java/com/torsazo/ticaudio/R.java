package com.torsazo.ticaudio;

/** Top level class for resources. */

public final class R {

    private R() {}
}
