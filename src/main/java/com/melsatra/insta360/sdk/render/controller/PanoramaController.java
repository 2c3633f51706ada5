/*
 * Base for panorama controllers that steer an array of Rajawali transformables (holders) by
 * setting their orientations. It stores the holders, an enabled switch and an integer flag mask.
 * Here onUpdate and reset do nothing, so subclasses override onUpdate and call matchesFlags to
 * decide whether an update type concerns them. destroy drops the holder array, after which the
 * reset helpers do nothing and getHolder returns null.
 */
package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Quaternion;

public abstract class PanoramaController implements IPanoController {

    protected boolean enabled = false;
    protected int flags = 0;
    protected ATransformable3D[] holders;

    /**
     * Puts every holder back to the identity quaternion; a null array is ignored.
     */
    public void resetHolders() {
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                holder.setOrientation(new Quaternion());
            }
        }
    }

    /**
     * Keeps only the first Euler angle reported by QuaternionUtils and rebuilds each orientation
     * from it, passed as the middle argument with the other two angles zeroed.
     */
    public void resetHoldersPitchAndRoll() {
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                double[] es = QuaternionUtils.quaternion2euler(holder.getOrientation());
                double deltaPitchDegree = es[0];
                holder.setOrientation(QuaternionUtils.angleQuaternion(0.0, deltaPitchDegree, 0.0));
            }
        }
    }

    @Override
    public void onUpdate(int type, Object... params) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void destroy() {
        holders = null;
    }

    @Override
    public void setHolders(ATransformable3D... holders) {
        this.holders = holders;
    }

    @Override
    public ATransformable3D[] getHolders() {
        return holders;
    }

    @Override
    public ATransformable3D getHolder(int index) {
        if (holders != null && index < holders.length) {
            return holders[index];
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    protected boolean matchesFlags(int triggerBy) {
        // True when the update type shares at least one bit with the mask; e.g. flags 2 accepts
        // type 2 or 3 but not 1.
        if ((triggerBy & flags) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
