/*
 * Decides which call layers to hide when one is shown. Each showLayer call hides the active layers
 * that the rule table lists for the shown layer's flag. It pushes the hidden set as a mask onto a
 * stack of ten ints. If the shown layer's bit appears in a mask already on the stack, the stack is
 * first cut back to just below that entry. Layers are registered only through the constructor,
 * which adds the operation layer as flag 1.
 */
package com.cyvabex.call.layer;

import com.cyvabex.sdk.DebugLog;

import java.util.ArrayList;

public class CallLayerManager {
    // Each rule maps a layer flag to the flags of the layers it hides.
    private static final LayerRule[] layerRules = new LayerRule[] {
            new LayerRule(1, 14),
            new LayerRule(2, 5),
            new LayerRule(4, 27),
            new LayerRule(8, 5),
            new LayerRule(16, 4),
    };

    public CallLayerManager(OperationLayer operationLayer) {
        // By the rule table, flag 1 hides flags 2, 4 and 8 (14).
        addLayer(operationLayer, 1);
    }

    private void addLayer(CallLayer layer, int flag) {
        layer.setFlag(flag);
        layers.add(layer);
    }

    // Returns -1 if not found.
    private int findStackIndex(CallLayer layer) {
        final int flag = layer.getFlag();
        // Searching from the top finds the most recent mask that hid this layer.
        for (int i = stackSize - 1; i >= 0; i--) {
            if ((stackFlags[i] & flag) != 0) {
                return i;
            }
        }
        return -1;
    }

    public void showLayer(CallLayer layer) {
        log("showLayer.start: " + layer.getFlag());

        int index = findStackIndex(layer);
        if (index >= 0) {
            log("showLayer: found in stack: " + layer.getFlag());
            // Drops that entry and every entry above it; the layers hidden by those entries are
            // not shown again here.
            stackSize = index;
        }

        // Example: showing flag 4 while flags 1 and 8 are active gives expandMask 27 (1|2|8|16)
        // and visibleMask 9, so mask is 9, which hides layers 1 and 8 and pushes 9.
        final int mask = visibleMask() & expandMask(layer.getFlag());
        if (mask != 0) {
            for (CallLayer otherLayer : layers) {
                if ((otherLayer.getFlag() & mask) != 0) {
                    otherLayer.hide();
                }
            }
            pushToStack(mask);
        }
        // The layer is shown even when nothing was hidden.
        layer.show();

        log("showLayer.end: " + layer.getFlag());
    }

    private int visibleMask() {
        int flag = 0;
        for (CallLayer oneLayer : layers) {
            if (oneLayer.isActive()) {
                flag |= oneLayer.getFlag();
            }
        }
        return flag;
    }

    private int expandMask(int flag) {
        int mask = 0;
        for (LayerRule rule : layerRules) {
            // A flag with several bits collects the hide bits of every rule it matches.
            if ((rule.flag & flag) != 0) {
                mask |= rule.bits;
            }
        }
        return mask;
    }

    private void pushToStack(int mask) {
        // The stack holds at most ten masks; an eleventh push without truncation throws
        // ArrayIndexOutOfBoundsException.
        stackFlags[stackSize++] = mask;
        log("pushToStack: " + describeStack());
    }

    private String describeStack() {
        StringBuilder builder = new StringBuilder();
        builder.append("stack: [")
                .append(stackSize)
                .append("]: {");
        for (int i = 0; i < stackSize; i++) {
            // Masks print in hex with a trailing comma, for example "stack: [2]: {9,4,}".
            builder.append(Integer.toHexString(stackFlags[i]))
                    .append(',');
        }
        builder.append('}');
        return builder.toString();
    }

    private static class LayerRule {
        public LayerRule(int flag, int bits) {
            this.flag = flag;
            this.bits = bits;
        }
        public int flag;
        public int bits;
    }

    private ArrayList<CallLayer> layers = new ArrayList<CallLayer>();
    private int[] stackFlags = new int[10];
    private int stackSize = 0;

    private static void log(String msg) {
        DebugLog.logInfo("CallLayerManager", msg);
    }
}
