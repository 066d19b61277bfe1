/* Stand-in for the AndEngine game engine, which no registry serves (README, "Stand-ins"). */
package org.anddev.andengine.entity;

/**
 * Stand-in for the AndEngine game engine (not served by any registry): the state that a
 * shape keeps (position, size, scale, colour, alpha, visibility), with no drawing.
 */
public abstract class Entity {
	protected float mX, mY, mWidth, mHeight;
	protected float mScale = 1;
	protected float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
	protected boolean mVisible = true;

	protected Entity(final float pX, final float pY, final float pWidth, final float pHeight) {
		mX = pX;
		mY = pY;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public float getX() { return mX; }
	public float getY() { return mY; }
	public float getWidth() { return mWidth; }
	public float getHeight() { return mHeight; }
	public float getScaleX() { return mScale; }
	public float getRed() { return mRed; }
	public float getGreen() { return mGreen; }
	public float getBlue() { return mBlue; }
	public float getAlpha() { return mAlpha; }
	public boolean isVisible() { return mVisible; }

	public void setPosition(final float pX, final float pY) {
		mX = pX;
		mY = pY;
	}

	public void setScale(final float pScale) { mScale = pScale; }

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		mRed = pRed;
		mGreen = pGreen;
		mBlue = pBlue;
	}

	public void setAlpha(final float pAlpha) { mAlpha = pAlpha; }
	public void setVisible(final boolean pVisible) { mVisible = pVisible; }

	/** Blending is the renderer's part, which this stand-in leaves out. */
	public void setBlendFunction(final int pSourceBlendFunction, final int pDestinationBlendFunction) {
	}
}
