/*
 * Wraps exactly one of three render destinations (an Android Surface, a GlTarget or a
 * DualStreamTarget) behind one type, so callers can pass any of them through a single parameter
 * and later branch on type(). Instances come only from createNullableObject, which passes null
 * through, returns an existing wrapper unchanged, and otherwise calls the private constructor. The
 * constructor records the kind in mType and leaves the other two fields null. isSameObject matches
 * on the identity of either the wrapper or the wrapped object, and the as* accessors return the
 * typed target or throw when the kind does not match.
 */
package com.melsatra.arcompose;

import android.view.Surface;

import com.melsatra.arplayer.DualStreamTarget;
import com.melsatra.arplayer.GlTarget;

public class SurfaceLike {
    private Type mType = Type.NONE;
    private Surface mSurface;
    private GlTarget mGltarget;
    private DualStreamTarget mDualStreamTarget;

    public enum Type {
        NONE,
        SURFACE,
        GLTARGET,
        DUALSTREAM_TARGET,
    }
    /**
     * Each successful construction sets mType to one of the three real kinds, while null and any
     * other class throw, so a live instance never reports NONE.
     */
    private SurfaceLike(Object surface) {
        if (surface == null) {
            throw new NullPointerException("SurfaceLike don't accept null pointer");
        } else if (surface instanceof Surface) {
            mSurface = (Surface) surface;
            mType = Type.SURFACE;
        } else if (surface instanceof GlTarget) {
            mGltarget = (GlTarget) surface;
            mType = Type.GLTARGET;
        } else if (surface instanceof DualStreamTarget) {
            mDualStreamTarget = (DualStreamTarget) surface;
            mType = Type.DUALSTREAM_TARGET;
        } else {
            throw new RuntimeException("not a type can wrap to SurfaceLike: " + surface);
        }
    }

    /**
     * Null maps to null rather than an exception, and an argument that is already a SurfaceLike is
     * returned as is instead of being wrapped a second time.
     */
    public static SurfaceLike createNullableObject(Object surface) {
        if (surface == null) {
            return null;
        } else if (surface instanceof SurfaceLike) {
            return (SurfaceLike) surface;
        } else {
            return new SurfaceLike(surface);
        }
    }

    public static boolean isSameObject(SurfaceLike A, Object B) {
        if (A == B) {
            // null or same object
            return true;
        } else if (B == null) {
            return false;
        } else {
            return A != null ? A.isSameInnerObject(B) : false;
        }
    }

    /**
     * The argument is never null here because isSameObject returns early for null, so the two
     * unused fields, which stay null, cannot produce a false match. For example, a wrapper around
     * Surface S matches S itself and also matches a second wrapper around S.
     */
    private boolean isSameInnerObject(Object surface) {
        if (surface == this) {
            return true;
        } else if (surface == mSurface || surface == mGltarget || surface == mDualStreamTarget) {
            return true;
        } else if (surface instanceof SurfaceLike) {
            return innerObject() == ((SurfaceLike) surface).innerObject();
        } else {
            return false;
        }
    }

    public Type type() {
        return mType;
    }

    public boolean isSurface() {
        return mType == Type.SURFACE;
    }

    public boolean isGlTarget() {
        return mType == Type.GLTARGET;
    }

    public boolean isDualStreamTarget() {
        return mType == Type.DUALSTREAM_TARGET;
    }

    public Object innerObject() {
        if (mType == Type.SURFACE) return mSurface;
        if (mType == Type.GLTARGET) return mGltarget;
        if (mType == Type.DUALSTREAM_TARGET) return mDualStreamTarget;
        return null;
    }

    public String typeName() {
        if (mType == Type.SURFACE) return "surface";
        if (mType == Type.GLTARGET) return "gltarget";
        if (mType == Type.DUALSTREAM_TARGET) return "dualstreamtarget";
        return "imagereader";
    }

    public Surface asSurface() {
        if (mType != Type.SURFACE) {
            throw new RuntimeException("SurfaceLike Object type: " + mType);
        }
        return mSurface;
    }

    public GlTarget asGlTarget() {
        if (mType != Type.GLTARGET) {
            throw new RuntimeException("SurfaceLike Object type: " + mType);
        }
        return mGltarget;
    }

    public DualStreamTarget asDualStreamTarget() {
        if (mType != Type.DUALSTREAM_TARGET) {
            throw new RuntimeException("SurfaceLike Object type: " + mType);
        }
        return mDualStreamTarget;
    }

    @Override
    public String toString() {
        if (mType == Type.SURFACE) {
            return "SurfaceLike(Surface: " + mSurface + ")";
        } else if (mType == Type.GLTARGET) {
            return "SurfaceLike(GlTarget: " + mGltarget + ")";
        } else if (mType == Type.DUALSTREAM_TARGET) {
            return "SurfaceLike(DualStreamTarget: " + mDualStreamTarget + ")";
        }
        return "Unknown";
    }
}
