// Stand-in for TaCZ (com.tacz.guns.api.item.attachment.AttachmentType): the attachment slots of a gun.
package com.tacz.guns.api.item.attachment;

public enum AttachmentType {
    SCOPE,
    MUZZLE,
    STOCK,
    GRIP,
    LASER,
    EXTENDED_MAG,
    NONE
}
