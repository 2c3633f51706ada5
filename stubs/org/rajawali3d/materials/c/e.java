// Stand-in for the 3D engine's (modified Rajawali fork) vertex shader built from a raw resource.
package org.rajawali3d.materials.c;

/**
 * A vertex shader whose source is a raw resource; it is not read here.
 */
public class e {

    private final int mRawResourceId;
    private boolean mNeedsBuild = true;

    public e(int rawResourceId) {
        mRawResourceId = rawResourceId;
    }

    public void setNeedsBuild(boolean needsBuild) {
        mNeedsBuild = needsBuild;
    }
}
