// Stand-in for the 3D engine's (modified Rajawali fork) vertex-buffer record.
package org.rajawali3d;

import java.nio.Buffer;

/**
 * One geometry buffer: its data, the GL buffer target and usage hint, and its GL handle.
 */
public class BufferInfo {

    public Buffer buffer;
    public int target;
    public int usage;
    public int bufferHandle;

    public BufferInfo(int target, int usage) {
        this.target = target;
        this.usage = usage;
    }
}
