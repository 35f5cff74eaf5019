// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.data.gun.value.AttachmentType): attachment slots of
// an SBW gun; the slot's value is an int (0 = none, for BARREL 1 = flash hider, 2 = suppressor).
package com.atsuishio.superbwarfare.data.gun.value;

public enum AttachmentType {
    SCOPE,
    MAGAZINE,
    BARREL,
    STOCK,
    GRIP
}
