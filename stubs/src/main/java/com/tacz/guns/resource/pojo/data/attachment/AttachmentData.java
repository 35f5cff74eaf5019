// Stand-in for TaCZ (com.tacz.guns.resource.pojo.data.attachment.AttachmentData): an attachment's data; here its
// modifiers by id, which the host fills (e.g. SilenceModifier.ID -> JsonProperty of Pair.of(range, true)).
package com.tacz.guns.resource.pojo.data.attachment;

import com.tacz.guns.api.modifier.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentData {
    private final Map<String, JsonProperty<?>> modifier = new LinkedHashMap<>();

    public Map<String, JsonProperty<?>> getModifier() {
        return modifier;
    }

    /** Host: adds a modifier value. */
    public <T> AttachmentData putModifier(String id, T value) {
        modifier.put(id, new JsonProperty<>(value));
        return this;
    }
}
