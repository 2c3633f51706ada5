// Stand-in for the 3D engine's (modified Rajawali fork) material manager, one per renderer id.
package org.rajawali3d.materials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the materials of one renderer so that they can be rebuilt when its GL context is lost.
 */
public final class MaterialManager {

    private static final Map<String, MaterialManager> sInstances = new HashMap<>();

    private final List<Material> mMaterials = new CopyOnWriteArrayList<>();

    public static MaterialManager getInstance(String rendererId) {
        synchronized (sInstances) {
            MaterialManager manager = sInstances.get(rendererId);
            if (manager == null) {
                manager = new MaterialManager();
                sInstances.put(rendererId, manager);
            }
            return manager;
        }
    }

    /** Forgets the manager of a renderer that is gone. */
    public static void release(String rendererId) {
        synchronized (sInstances) {
            sInstances.remove(rendererId);
        }
    }

    void addMaterial(Material material) {
        mMaterials.add(material);
    }

    /** Marks every material's shaders to be built again. */
    public void reset() {
        for (Material material : mMaterials) {
            material.setNeedsBuild();
        }
    }
}
