package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controllers of one renderer, by key, in the order they were added. Messages reach every
 * controller while the manager is enabled; each controller then filters by its own state and
 * flags. Touch messages come from the UI thread and frame messages from the render thread.
 */
public class ControllerManager {

    private final Map<String, IPanoController> mControllers = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<String> mKeys = new CopyOnWriteArrayList<>();
    private volatile boolean mEnabled = true;

    /**
     * @param renderer the renderer whose touches and frames are dispatched here
     */
    public ControllerManager(Insta360PanoRenderer renderer) {
    }

    /**
     * A controller added under a key already present replaces the old one.
     */
    public void addController(String key, IPanoController controller) {
        mControllers.put(key, controller);
        mKeys.addIfAbsent(key);
    }

    public void removeController(String key) {
        mControllers.remove(key);
        mKeys.remove(key);
    }

    /**
     * @return the first controller, in adding order, that is an instance of cls, or null
     */
    public IPanoController getControllerByClass(Class<?> cls) {
        for (String key : mKeys) {
            IPanoController controller = mControllers.get(key);
            if (cls.isInstance(controller)) {
                return controller;
            }
        }
        return null;
    }

    public void dispatchMessage(int type, Object... args) {
        if (!mEnabled) {
            return;
        }
        for (String key : mKeys) {
            IPanoController controller = mControllers.get(key);
            if (controller != null) {
                controller.onUpdate(type, args);
            }
        }
    }

    /**
     * While disabled, no controller receives any message.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void release() {
        mControllers.clear();
        mKeys.clear();
    }
}
