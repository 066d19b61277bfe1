/*
 * Background tile on an 80-pixel grid: cell (2,3) sits at x=160, y=240 with size 80x80.
 */
package com.zalleno.candyjewels.entity;

import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class BackgroundCell extends ICell {
    public BackgroundCell(final int pCellX, final int pCellY, final TextureRegion pTextureRegion) {
        super(pCellX * 80, pCellY * 80, 80, 80, pTextureRegion);
    }
}
