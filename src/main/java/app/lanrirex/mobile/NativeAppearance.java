/*
 * Returns a fixed color for the canvas or the surrounding chrome. Dark mode ignores the theme, and
 * unrecognised themes get the default light color.
 */
package app.lanrirex.mobile;

final class NativeAppearance {
	static int canvas(String theme, boolean dark) {
		if (dark)
			return 0xff19191f;
		if ("pencil".equals(theme))
			return 0xfffffcf3;
		if ("collage".equals(theme))
			return 0xfffffdf7;
		return 0xfffffdf6;
	}

	static int chrome(String theme, boolean dark) {
		if (dark)
			return 0xff25252e;
		if ("pencil".equals(theme))
			return 0xfffff6dc;
		if ("collage".equals(theme))
			return 0xfffffcf5;
		return 0xfffff9ee;
	}
}
