// Stand-in for the 3D engine's (modified Rajawali fork) fragment shader built from a raw
// resource, with its uniform setters.
package org.rajawali3d.materials.c;

import java.util.HashMap;
import java.util.Map;

/**
 * A fragment shader whose source is a raw resource (not read here). Subclasses set their
 * uniforms in {@link #applyParams()}, which runs each time an object is drawn with it.
 */
public class c {

    private final int mRawResourceId;
    private boolean mNeedsBuild = true;
    private final Map<String, Number> mUniforms = new HashMap<>();

    public c(int rawResourceId) {
        mRawResourceId = rawResourceId;
    }

    public void setNeedsBuild(boolean needsBuild) {
        mNeedsBuild = needsBuild;
    }

    public void applyParams() {
        // the uniforms of the base shader are set by the material
    }

    public void setUniform1i(String name, int value) {
        mUniforms.put(name, value);
    }

    public void setUniform1f(String name, float value) {
        mUniforms.put(name, value);
    }
}
