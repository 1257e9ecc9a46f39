/*
 * Stores terminal appearance (style, font size, opacity, font and cursor) as a single
 * space-separated record in the given storage. The constructor loads any of three record versions
 * and fills in defaults for fields that older versions lack; any parse error becomes an
 * IOException. Setters are synchronized and build a new validated State, then write it in the
 * version-3 form through save(). get() reads a volatile field, so readers do not need the lock.
 * The nested enums map stored ids to colours, fonts and cursor shapes.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

/** Persists terminal appearance. */
public final class TerminalAppearance implements Supplier<TerminalAppearance.State> {
	public static final String STYLE_KEY = "terminal.style";
	public static final String FONT_SIZE_KEY = "terminal.font_size";
	public static final String OPACITY_KEY = "terminal.opacity";
	public static final String FONT_KEY = "terminal.font";
	public static final String CURSOR_KEY = "terminal.cursor";
	public static final int MIN_FONT_SIZE = 6, MAX_FONT_SIZE = 16, DEFAULT_FONT_SIZE = 10;
	public static final int MIN_OPACITY = 0, MAX_OPACITY = 100, DEFAULT_OPACITY = 80;
	public static final String STYLE_USAGE = "gxm term style list|status|set NAME [--json]";
	public static final String FONT_SIZE_USAGE =
			"gxm term font-size NUMBER|+|-|reset|status [--json]";
	public static final String FONT_USAGE = "gxm term font list|status|set NAME [--json]";
	public static final String CURSOR_USAGE =
			"gxm term cursor list|status|set NAME [--json]";
	public static final String OPACITY_USAGE =
			"gxm term opacity NUMBER|status|reset [--json]";
	/**
	 * Version-1 defaults: termux-black, size 10, opacity 80, monospace, auto cursor.
	 */
	public static final State DEFAULT = new State(Style.TERMUX_BLACK, DEFAULT_FONT_SIZE);

	private final TerminalSettings.Storage storage;
	private volatile State state;

	public TerminalAppearance(TerminalSettings.Storage storage) throws IOException {
		this.storage = Objects.requireNonNull(storage);
		String saved = storage.read();
		if (saved == null) {
			state = DEFAULT;
			return;
		}
		try {
			// Version "1" has 3 fields (style, size), "2" adds opacity, and "3" adds font and
			// cursor. With the -1 limit, trailing empty fields are kept, so a record that ends
			// with an extra space has the wrong field count and is rejected.
			String[] parts = saved.split(" ", -1);
			boolean legacy = parts.length == 3 && parts[0].equals("1");
			boolean previous = parts.length == 4 && parts[0].equals("2");
			boolean current = parts.length == 6 && parts[0].equals("3");
			if (!legacy && !previous && !current) {
				throw new IllegalArgumentException("invalid appearance version");
			}
			state = new State(Style.parse(parts[1]), Integer.parseInt(parts[2]),
					legacy ? DEFAULT_OPACITY : Integer.parseInt(parts[3]),
					current ? Font.parse(parts[4]) : Font.MONOSPACE,
					current ? Cursor.parse(parts[5]) : Cursor.AUTO);
		} catch (IllegalArgumentException error) {
			// NumberFormatException and the range checks in State are IllegalArgumentExceptions as
			// well, so a bad number or an out-of-range size also ends up here.
			throw new IOException("invalid saved appearance", error);
		}
	}

	@Override
	public State get() {
		return state;
	}

	static void checkFontSize(int size) {
		if (size < MIN_FONT_SIZE || size > MAX_FONT_SIZE) {
			throw new IllegalArgumentException("invalid font size");
		}
	}

	static void checkOpacity(int opacity) {
		if (opacity < MIN_OPACITY || opacity > MAX_OPACITY) {
			throw new IllegalArgumentException("invalid opacity");
		}
	}

	static int withOpacity(int color, int opacity) {
		checkOpacity(opacity);
		// Replaces only the alpha byte and keeps the RGB of the colour. Opacity 80 gives
		// round(204.0) = 204 = 0xCC, 100 gives 0xFF and 0 gives 0x00.
		return (Math.round(opacity * 255f / 100f) << 24) | (0x00ffffff & color);
	}

	public synchronized State setStyle(Style style) throws IOException {
		return save(new State(style, state.fontSize, state.opacity, state.font, state.cursor));
	}

	public synchronized State setFontSize(int size) throws IOException {
		return save(state.withFontSize(size));
	}

	/**
	 * The size is checked before the state comparison, so an invalid size throws even when another
	 * change has already replaced the expected state. The comparison is by identity, not equals.
	 */
	synchronized State setFontSizeIfCurrent(State expected, int size) throws IOException {
		checkFontSize(size);
		return state == expected ? setFontSize(size) : state;
	}

	public synchronized State setFontSize(String value) throws IOException {
		int size;
		switch (value) {
			case "+":
				// From size 16, "+" asks for 17, and the State constructor throws
				// IllegalArgumentException, leaving the state unchanged.
				size = state.fontSize + 1;
				break;
			case "-":
				size = state.fontSize - 1;
				break;
			case "reset":
				size = DEFAULT_FONT_SIZE;
				break;
			default:
				// Any text other than the three keywords must parse as an integer; otherwise
				// NumberFormatException is thrown.
				size = Integer.parseInt(value);
		}
		return setFontSize(size);
	}

	public synchronized State setOpacity(int opacity) throws IOException {
		return save(state.withOpacity(opacity));
	}

	public synchronized State setFont(Font font) throws IOException {
		return save(new State(state.style, state.fontSize, state.opacity, font, state.cursor));
	}

	public synchronized State setCursor(Cursor cursor) throws IOException {
		return save(new State(state.style, state.fontSize, state.opacity, state.font, cursor));
	}

	/**
	 * An equal request writes nothing and returns the existing instance. The field is updated only
	 * after the write succeeds, so a failed write leaves the previous state in place.
	 */
	private State save(State requested) throws IOException {
		if (!state.equals(requested)) {
			storage.write("3 " + requested.style.id + " " + requested.fontSize + " "
					+ requested.opacity + " " + requested.font.id + " " + requested.cursor.id);
			state = requested;
		}
		return state;
	}

	public enum Style {
		OGENTO("ogento", 0xff123e1e, 0xff33ff33, 0xff175c2a),
		TERMUX_BLACK("termux-black", 0xff000000, 0xffefefef, 0xff000000),
		AMBER("amber", 0xff3a2605, 0xffffc247, 0xff6b3f08),
		ICE("ice", 0xff04121b, 0xff7de3ff, 0xff082a3d),
		PAPER("paper", 0xfff4f4ef, 0xff101010, 0xff101010);
		public final String id;
		public final int background, foreground, bar;
		Style(String id, int background, int foreground, int bar) {
			this.id = id;
			this.background = background;
			this.foreground = foreground;
			this.bar = bar;
		}
		public int barForeground() {
			// PAPER's foreground equals its bar colour (both 0xff101010), so the bar needs a
			// different text colour to be readable.
			return this == PAPER ? 0xffefefef : foreground;
		}
		public static Style parse(String value) {
			for (Style candidate : values()) if (candidate.id.equals(value)) return candidate;
			throw new IllegalArgumentException("invalid terminal style");
		}
		/** Replaces the default foreground (flag 2) and background (flag 4) colours with the style's. */
		public int color(int spec, int fallback) {
			// The flags are in the top byte of spec. If both are set, foreground wins: type 6
			// passes the bit-2 test first.
			int type = spec >>> 24;
			if ((type & 2) != 0) return foreground;
			if ((type & 4) != 0) return background;
			return fallback;
		}
	}

	public enum Font {
		MONOSPACE("monospace"), JETBRAINS_MONO("jetbrains-mono"), IBM_PLEX_MONO("ibm-plex-mono"),
		SPACE_MONO("space-mono"), VICTOR_MONO("victor-mono"),
		CUTIVE_MONO("cutive-mono"), CASUAL("casual");
		public final String id;
		Font(String id) { this.id = id; }
		public static Font parse(String value) {
			for (Font candidate : values()) if (candidate.id.equals(value)) return candidate;
			// Ids outside the enum are still accepted when they are listed here, and each maps to
			// one of the enum's fonts, so stored records with those ids still load.
			switch (value) {
				case "fira-code": case "roboto-mono": case "reddit-mono": case "geist-mono": return JETBRAINS_MONO;
				case "source-code-pro": return IBM_PLEX_MONO;
				case "inconsolata": return MONOSPACE;
				case "cousine": return CUTIVE_MONO;
				case "azeret-mono": case "martian-mono": return SPACE_MONO;
				default: throw new IllegalArgumentException("invalid terminal font");
			}
		}
	}

	public enum Cursor {
		/**
		 * The shape numbers do not follow declaration order (BAR is 3, UNDERLINE is 2), so shape
		 * is not the ordinal.
		 */
		AUTO("auto", 0), BLOCK("block", 1), BAR("bar", 3), UNDERLINE("underline", 2);
		public final String id;
		private final int shape;
		Cursor(String id, int shape) { this.id = id; this.shape = shape; }
		/**
		 * AUTO passes through the shape the terminal application asked for; every other value
		 * overrides it.
		 */
		public int shape(int application) { return this == AUTO ? application : shape; }
		public static Cursor parse(String value) {
			for (Cursor candidate : values()) if (candidate.id.equals(value)) return candidate;
			throw new IllegalArgumentException("invalid terminal cursor");
		}
	}

	public static final class State {
		public final Style style;
		public final int fontSize, opacity;
		public final Font font;
		public final Cursor cursor;
		State(Style style, int fontSize) { this(style, fontSize, DEFAULT_OPACITY); }
		State(Style style, int fontSize, int opacity) {
			this(style, fontSize, opacity, Font.MONOSPACE, Cursor.AUTO);
		}
		/**
		 * Every State passes the font-size and opacity range checks, so stored or requested values
		 * outside 6..16 or 0..100 throw here.
		 */
		State(Style style, int fontSize, int opacity, Font font, Cursor cursor) {
			this.style = Objects.requireNonNull(style);
			checkFontSize(fontSize);
			checkOpacity(opacity);
			this.fontSize = fontSize;
			this.opacity = opacity;
			this.font = Objects.requireNonNull(font);
			this.cursor = Objects.requireNonNull(cursor);
		}
		public int background() {
			return TerminalAppearance.withOpacity(style.background, opacity);
		}
		State withFontSize(int value) {
			return new State(style, value, opacity, font, cursor);
		}
		State withOpacity(int value) {
			return new State(style, fontSize, value, font, cursor);
		}
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof State)) return false;
			State value = (State) other;
			// The enum fields are compared by identity, which is enough for enums. Together with
			// hashCode, this lets save() detect requests that change nothing.
			return style == value.style && fontSize == value.fontSize
					&& opacity == value.opacity && font == value.font
					&& cursor == value.cursor;
		}
		@Override
		public int hashCode() {
			return Objects.hash(style, fontSize, opacity, font, cursor);
		}
	}
}
