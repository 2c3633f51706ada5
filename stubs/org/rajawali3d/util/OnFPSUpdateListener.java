// Stand-in for the 3D engine's (modified Rajawali fork) frame-rate listener.
package org.rajawali3d.util;

/**
 * Told the measured frames per second of a renderer.
 */
public interface OnFPSUpdateListener {

    void onFPSUpdate(double fps);
}
