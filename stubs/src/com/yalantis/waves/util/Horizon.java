/*
 * Stand-in for the Yalantis Horizon waveform renderer (com.yalantis.waves.util.Horizon), which
 * can't be had here. A plain stand-in: it keeps the surface and the latest audio chunk and draws
 * nothing.
 */
package com.yalantis.waves.util;

import android.opengl.GLSurfaceView;

import com.yalantis.waves.interfaces.Renderable;

public class Horizon implements Renderable {

    private final GLSurfaceView surfaceView;
    private byte[] lastChunk;

    public Horizon(final GLSurfaceView surfaceView, final int color, final int sampleRate, final int channels,
                   final int bitsPerSample) {
        this.surfaceView = surfaceView;
    }

    public void updateView(final byte[] chunk) {
        lastChunk = chunk;
    }
}
