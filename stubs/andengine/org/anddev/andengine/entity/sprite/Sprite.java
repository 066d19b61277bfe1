/* Stand-in for the AndEngine game engine, which no registry serves (README, "Stand-ins"). */
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

/**
 * Stand-in for AndEngine's Sprite: a rectangle that would show a texture region.
 */
public class Sprite extends Entity {

	public Sprite(final float pX, final float pY, final float pWidth, final float pHeight, final TextureRegion pTextureRegion) {
		// The region is dropped here; AndEngine's Sprite keeps it to draw.
		super(pX, pY, pWidth, pHeight);
	}
}
