// Stand-in for the 3D engine's (modified Rajawali fork) anti-aliasing modes.
package org.rajawali3d.f.a;

/**
 * The anti-aliasing mode a renderer is asked to use.
 */
public enum a_2 {
    NONE, MULTISAMPLING, COVERAGE
}
