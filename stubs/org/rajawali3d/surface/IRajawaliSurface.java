// Stand-in for the 3D engine's (modified Rajawali fork) render surface: what a renderer asks of
// the surface that drives it.
package org.rajawali3d.surface;

/**
 * The surface a renderer draws on: it runs events on the render thread and draws frames when
 * asked.
 */
public interface IRajawaliSurface {

    /** Runs r on the render thread. */
    void queueEvent(Runnable r);

    /** Has the renderer draw a frame on the render thread. */
    void requestRenderUpdate();
}
