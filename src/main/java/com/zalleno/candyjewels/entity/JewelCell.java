/*
 * 40-pixel grid cell: cell (2,3) is placed at x=80, y=120 with size 40x40.
 */
package com.zalleno.candyjewels.entity;

import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class JewelCell extends ICell {


	public JewelCell(final int pCellX, final int pCellY, TextureRegion pTextureRegion) {
		super(pCellX * 40, pCellY * 40, 40, 40, pTextureRegion);
	}

}
