// Stand-in for TaCZ (com.tacz.guns.resource.modifier.custom.SilenceModifier): id of the silence modifier in
// attachment data.
package com.tacz.guns.resource.modifier.custom;

public final class SilenceModifier {
    public static final String ID = "silence";

    private SilenceModifier() {
    }
}
