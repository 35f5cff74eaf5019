// Stand-in for TaCZ (com.tacz.guns.client.resource.GunDisplayInstance): a gun's client display; here its model.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.model.BedrockGunModel;

public class GunDisplayInstance {
    private final BedrockGunModel gunModel;

    public GunDisplayInstance(BedrockGunModel gunModel) {
        this.gunModel = gunModel;
    }

    public BedrockGunModel getGunModel() {
        return gunModel;
    }
}
