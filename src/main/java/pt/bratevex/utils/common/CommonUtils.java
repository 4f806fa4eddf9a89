package pt.bratevex.utils.common;

import java.awt.Color;

/**
 * Color helpers. lightenColor and darkenColor follow the LESS functions of the same name.
 */
public final class CommonUtils {

	private CommonUtils() {
	}

	/**
	 * Parses "#rgb" or "#rrggbb" (the "#" is optional, case is ignored). Returns null for null or
	 * for a value that is not a color.
	 */
	public static Color toColor(String value) {
		if (value == null) {
			return null;
		}
		String hex = value.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (hex.length() == 3) {
			// "#abc" expands to "aabbcc".
			hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
		}
		if (!hex.matches("[0-9a-fA-F]{6}")) {
			return null;
		}
		// Color(int) reads 0xRRGGBB and sets alpha to 255.
		return new Color(Integer.parseInt(hex, 16));
	}

	/**
	 * The color as "#rrggbb" in lower case, or null for null.
	 */
	public static String toHEXColor(Color color) {
		if (color == null) {
			return null;
		}
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Adds pct to the HSL lightness of the color (0..100).
	 */
	public static Color lightenColor(Color color, int pct) {
		return changeLightness(color, pct);
	}

	/**
	 * Subtracts pct from the HSL lightness of the color (0..100).
	 */
	public static Color darkenColor(Color color, int pct) {
		return changeLightness(color, -pct);
	}

	private static Color changeLightness(Color color, int pct) {
		if (color == null) {
			return null;
		}
		double[] hsl = toHSL(color);
		// pct is added in percentage points: lightness 0.40 with pct 20 gives 0.60. Clamping means
		// large values end at white or black.
		hsl[2] = Math.max(0.0, Math.min(1.0, hsl[2] + pct / 100.0));
		return fromHSL(hsl[0], hsl[1], hsl[2], color.getAlpha());
	}

	/**
	 * Hue in 0..360, saturation and lightness in 0..1.
	 */
	private static double[] toHSL(Color color) {
		double r = color.getRed() / 255.0;
		double g = color.getGreen() / 255.0;
		double b = color.getBlue() / 255.0;
		double max = Math.max(r, Math.max(g, b));
		double min = Math.min(r, Math.min(g, b));
		double h = 0;
		double s = 0;
		double l = (max + min) / 2;
		double d = max - min;

		if (d != 0) {
			// The light half uses a different divisor so that saturation stays within 0..1.
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == r) {
				// Adding 6 keeps the hue non-negative: magenta (1, 0, 1) gives 5, which is 300
				// degrees.
				h = (g - b) / d + (g < b ? 6 : 0);
			} else if (max == g) {
				h = (b - r) / d + 2;
			} else {
				h = (r - g) / d + 4;
			}
			h = h / 6;
		}
		return new double[] {h * 360, s, l};
	}

	private static Color fromHSL(double h, double s, double l, int alpha) {
		// Back to 0..1; a hue of 360 wraps to 0.
		double hue = (h % 360) / 360;
		double m2 = l <= 0.5 ? l * (s + 1) : l + s - l * s;
		double m1 = l * 2 - m2;

		// Red and blue sample the hue shifted by a third either side of green.
		int r = (int) Math.round(hueToChannel(hue + 1.0 / 3.0, m1, m2) * 255);
		int g = (int) Math.round(hueToChannel(hue, m1, m2) * 255);
		int b = (int) Math.round(hueToChannel(hue - 1.0 / 3.0, m1, m2) * 255);

		// Clamping absorbs rounding outside 0..255; the original alpha is kept.
		return new Color(clamp(r), clamp(g), clamp(b), alpha);
	}

	private static double hueToChannel(double h, double m1, double m2) {
		// One wrap is enough, because inputs lie between -1/3 and 4/3.
		h = h < 0 ? h + 1 : (h > 1 ? h - 1 : h);
		if (h * 6 < 1) {
			return m1 + (m2 - m1) * h * 6;
		} else if (h * 2 < 1) {
			return m2;
		} else if (h * 3 < 2) {
			return m1 + (m2 - m1) * (2.0 / 3.0 - h) * 6;
		}
		return m1;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
