/*
 * Base type for layers driven by CallLayerManager, which assigns the package-private flag and uses
 * it as one bit in its hide masks.
 */
package com.cyvabex.call.layer;

public abstract class CallLayer {
    abstract public boolean isActive();
    abstract public void show();
    abstract public void hide();

    int getFlag() {
        return flag;
    }

    void setFlag(int flag) {
        this.flag = flag;
    }

    private int flag;
}
