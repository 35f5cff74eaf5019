// Stand-in for TaCZ (com.tacz.guns.compat.oculus.OculusCompat): whether a shader pack is in use and whether the
// shadow pass is rendering, as the host sets them.
package com.tacz.guns.compat.oculus;

public final class OculusCompat {
    private static volatile boolean renderShadow;
    private static volatile boolean usingRenderPack;

    private OculusCompat() {
    }

    public static boolean isRenderShadow() {
        return renderShadow;
    }

    public static boolean isUsingRenderPack() {
        return usingRenderPack;
    }

    /** Host: the shadow pass is (not) being rendered. */
    public static void setRenderShadow(boolean value) {
        renderShadow = value;
    }

    /** Host: a shader pack is (not) in use. */
    public static void setUsingRenderPack(boolean value) {
        usingRenderPack = value;
    }
}
