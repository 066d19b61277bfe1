/*
 * Wraps a 40x40 JewelCell for a border tile and converts between grid cells and pixel positions
 * through it.
 */
package com.zalleno.candyjewels.entity;

import com.zalleno.candyjewels.constants.IConstants;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class BorderSprite implements ISprite, IConstants {
	final Sprite mSprite;
	public BorderSprite(int row, int col, TextureRegion mTextureRegion) {
		mSprite = new JewelCell(row, col, mTextureRegion);
	}

	public int getRow() {
		// Row comes from x and column from y: x=120 gives row 3.
		return (int) mSprite.getX() / 40;
	}

	public int getCol() {
		return (int) mSprite.getY() / 40;
	}

	public void setMapPosition(int row, int col) {
		mSprite.setPosition(row * 40, col * 40);
	}
	
	public Sprite getSprite() {
		return mSprite;
	}

}
