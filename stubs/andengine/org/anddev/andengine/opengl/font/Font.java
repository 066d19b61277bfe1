/* Stand-in for the AndEngine game engine, which no registry serves (README, "Stand-ins"). */
package org.anddev.andengine.opengl.font;

/**
 * Stand-in for AndEngine's Font: a fixed letter width and line height, no glyph textures.
 */
public class Font {
	private final int mLetterWidth;
	private final int mLineHeight;

	public Font(final int pLetterWidth, final int pLineHeight) {
		mLetterWidth = pLetterWidth;
		mLineHeight = pLineHeight;
	}

	/**
	 * Every letter has one fixed width here; AndEngine's Font sums each glyph's own advance.
	 */
	public int getStringWidth(final String pText) { return pText.length() * mLetterWidth; }
	public int getLineHeight() { return mLineHeight; }
}
