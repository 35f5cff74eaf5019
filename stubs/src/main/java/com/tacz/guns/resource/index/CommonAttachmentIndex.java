// Stand-in for TaCZ (com.tacz.guns.resource.index.CommonAttachmentIndex): the common index of one attachment.
package com.tacz.guns.resource.index;

import com.tacz.guns.resource.pojo.data.attachment.AttachmentData;

public class CommonAttachmentIndex {
    private final AttachmentData data;

    public CommonAttachmentIndex(AttachmentData data) {
        this.data = data;
    }

    public AttachmentData getData() {
        return data;
    }
}
