/*
 * Keeps a static registry of LayerInfo objects keyed by flag, shared by every caller. find returns
 * the registered entry, or else a new type-0 entry that is not stored, so its visible state is
 * lost after the call. isModal is true only for type 3.
 */
package com.cyvabex.call;

import java.util.HashMap;

public class LayerInfo {
    public LayerInfo(int flag, int type) {
        this.flag = flag;
        this.type = type;
    }

    public static void register(int flag, int type) {
        // Registering a flag again replaces the entry, which resets its visible state to false.
        layers.put(flag, new LayerInfo(flag, type));
    }

    public static LayerInfo find(int flag) {
        LayerInfo info = layers.get(flag);
        if (info == null)
        {
            info = new LayerInfo(flag, 0);
        }
        return info;
    }

    public static boolean contains(int flag) {
        return layers.containsKey(flag);
    }

    public static void unregister(int flag) {
        layers.remove(Integer.valueOf(flag));
    }

    public boolean isModal() {
        return type == 3;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private int flag;
    private int type;
    private boolean visible;
    private static HashMap<Integer, LayerInfo> layers = new HashMap<>();
}
