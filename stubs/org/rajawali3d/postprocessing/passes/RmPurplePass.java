// Stand-in for the 3D engine fork's purple-fringe removal pass (an effect shader; no shader runs
// under the host).
package org.rajawali3d.postprocessing.passes;

import org.rajawali3d.postprocessing.APass;

/**
 * An effect pass taking the purple fringe out of the previous pass's output.
 */
public class RmPurplePass extends APass {

    private final String mRendererId;

    public RmPurplePass(String rendererId) {
        mRendererId = rendererId;
        mPassType = PassType.EFFECT;
        mNeedsSwap = true;
        mEnabled = true;
    }

}
