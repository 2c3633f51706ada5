// Stand-in for the 3D engine's (modified Rajawali fork) frame task: work run on the render
// thread at the start of the next frame.
package org.rajawali3d.renderer;

/**
 * A task offered to a renderer with {@link RajawaliRenderer#a(a_2)}; its {@link #a()} runs in
 * order with the other queued tasks inside the next onRenderFrame.
 */
public abstract class a_2 implements Runnable {

    protected abstract void a();

    @Override
    public void run() {
        a();
    }
}
