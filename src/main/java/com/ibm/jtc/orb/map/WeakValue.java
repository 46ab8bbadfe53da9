package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/** A weakly referenced map value, enqueued on its queue once the referent is collected. */
public class WeakValue extends WeakReference implements Value {
    /**
     * Not final so that clearKey can drop it. The key is held strongly, the referent only weakly.
     */
    private Object key;

    /** Makes a weak value for referent, stored under key, enqueued on queue when collected. */
    public WeakValue(Object key, Object referent, ReferenceQueue queue) {
        super(referent, queue);
        this.key = key;
    }

    /** Returns the key, or null after clearKey(). */
    public Object getKey() {
        return key;
    }

    /** Detaches this value from its key: a later remove does nothing. */
    public void clearKey() {
        key = null;
    }

    /** Removes the entry of map for key if that entry is this value. */
    public void remove(Map map, Object key) {
        // The identity test leaves alone an entry that a newer value replaced under the same key.
        // The key argument is used, not the stored one, and a null one does nothing.
        if (key != null && map.get(key) == this) {
            map.remove(key);
        }
    }
}
