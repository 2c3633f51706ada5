// Stand-in for the 3D engine's (modified Rajawali fork) post-processing component.
package org.rajawali3d.postprocessing;

/**
 * A step of the post-processing chain.
 */
public interface IPostProcessingComponent {

    /** Whether the step's output is flipped vertically. */
    void setRotated(boolean rotated);
}
