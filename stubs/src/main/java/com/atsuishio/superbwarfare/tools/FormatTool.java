// Stand-in for Superb Warfare (com.atsuishio.superbwarfare.tools.FormatTool): text formatting helpers; here the
// camelCase to snake_case conversion ("SecondaryGun" -> "secondary_gun", "HMGTurret" -> "hmg_turret").
package com.atsuishio.superbwarfare.tools;

import java.util.Locale;

public final class FormatTool {
    public static final FormatTool INSTANCE = new FormatTool();

    private FormatTool() {
    }

    public String camelToSnake(String text) {
        StringBuilder result = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                char previous = text.charAt(i - 1);
                boolean nextLower = i + 1 < text.length() && Character.isLowerCase(text.charAt(i + 1));
                if (Character.isLowerCase(previous) || Character.isDigit(previous)
                        || (Character.isUpperCase(previous) && nextLower)) {
                    result.append('_');
                }
            }
            result.append(c);
        }
        return result.toString().toLowerCase(Locale.ROOT);
    }
}
