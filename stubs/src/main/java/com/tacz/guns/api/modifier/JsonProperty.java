// Stand-in for TaCZ (com.tacz.guns.api.modifier.JsonProperty): one modifier value read from attachment data.
package com.tacz.guns.api.modifier;

public class JsonProperty<T> {
    private T value;

    public JsonProperty(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
