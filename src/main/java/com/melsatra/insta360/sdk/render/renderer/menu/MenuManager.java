/*
 * Tracks menu planes and, on each frame, picks the one the viewer looks at most directly. The head
 * orientation is the first layer's orientation multiplied by the root's. Each menu's angle comes
 * from lookingAtObjectAngle, and the smallest angle below MAX_ANGLE_FOR_SELECTED wins. The chosen
 * menu gets foucs, and the previous one gets unfoucs when the choice changes. The copy-on-write
 * list lets menus be added or removed while a frame iterates it.
 */
package com.melsatra.insta360.sdk.render.renderer.menu;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class MenuManager {
    /**
     * Exclusive bound: a menu is only chosen if its angle is strictly below this value.
     */
    private double MAX_ANGLE_FOR_SELECTED = 12;

    private List<MenuPlane> mMenus;
    /**
     * Scratch vectors reused by every lookingAtObjectAngle call instead of being allocated per
     * frame.
     */
    private Vector3 mForwardVec = new Vector3();
    private Vector3 mHeadTranslation = new Vector3();
    private MenuPlane lastMenu;

    public MenuManager() {
        mMenus = Collections.synchronizedList(new CopyOnWriteArrayList<MenuPlane>());
    }

    public void setMaxAngle(double value) {
        MAX_ANGLE_FOR_SELECTED = value;
    }

    public void addMenu(MenuPlane plane) {
        mMenus.add(plane);
    }

    /**
     * Leaves the list null, so no other method may be called after this.
     */
    public void destroy() {
        mForwardVec = null;
        mHeadTranslation = null;
        for (MenuPlane menu : mMenus) {
            menu.release();
        }
        mMenus.clear();
        mMenus = null;
    }

    public void removeMenu(MenuPlane menu) {
        mMenus.remove(menu);
    }

    public void onRender(RenderModel root) {
        if (root == null) {
            return;
        }
        Quaternion headQuaternion = new Quaternion();
        headQuaternion.setAll(root.getLayerAt(0).getOrientation());
        headQuaternion.multiply(root.getOrientation());
        MenuPlane menu = getLeastAngleMenu(headQuaternion);
        if (menu != null) {
            menu.foucs();
        }
        // Previous A and now B: B is focused and A unfocused. Now none: A is unfocused. Same menu:
        // foucs is simply called again.
        if (lastMenu != null && (menu == null || !lastMenu.equals(menu))) {
            lastMenu.unfoucs();
        }
        lastMenu = menu;
    }

    public MenuPlane getLeastAngleMenu(Quaternion headQuaternion) {
        // The bound shrinks to each smaller angle found, and ties keep the earlier menu. With a
        // bound of 12 and angles 15, 8 and 5, the third menu is chosen.
        double maxAngle = MAX_ANGLE_FOR_SELECTED;
        MenuPlane menu = null;
        for (int i = 0; i < mMenus.size(); i++) {
            double angle = lookingAtObjectAngle(mMenus.get(i), headQuaternion);
            if (angle < maxAngle) {
                maxAngle = angle;
                menu = mMenus.get(i);
            }
        }
        return menu;
    }

    public double lookingAtObjectAngle(Object3D o, Quaternion headQuaternion) {
        Quaternion head = new Quaternion(headQuaternion);
        head.inverse();
        // The inverted head is turned 90 degrees about Z before rotating the +Z forward vector. A
        // rotation matrix carries no translation, so the compared direction is the negated,
        // normalized object position.
        head.fromMatrix(head.toRotationMatrix().rotate(Vector3.Axis.Z, 90));
        mForwardVec.setAll(0, 0, 1);
        mForwardVec.transform(head);
        mHeadTranslation.setAll(head.toRotationMatrix().getTranslation());
        mHeadTranslation.subtract(o.getPosition());
        mHeadTranslation.normalize();
        return mHeadTranslation.angle(mForwardVec);
    }
}
