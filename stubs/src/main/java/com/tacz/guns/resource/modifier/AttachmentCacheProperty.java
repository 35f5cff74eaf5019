// Stand-in for TaCZ (com.tacz.guns.resource.modifier.AttachmentCacheProperty): a shooter's gun properties as
// computed from the installed attachments, by key; the host sets them.
package com.tacz.guns.resource.modifier;

import java.util.HashMap;
import java.util.Map;

public class AttachmentCacheProperty {
    private final Map<String, Object> cache = new HashMap<>();

    public Object getCache(String key) {
        return cache.get(key);
    }

    /** Host: sets a cached property, e.g. GunProperties.SILENCE -> Pair.of(range, Boolean.TRUE). */
    public AttachmentCacheProperty setCache(String key, Object value) {
        cache.put(key, value);
        return this;
    }
}
