/*
 * Common base for grid sprites; it passes pixel position and size straight to Sprite, and
 * subclasses such as JewelCell and BackgroundCell do the grid scaling.
 */
package com.zalleno.candyjewels.entity;

import com.zalleno.candyjewels.constants.IConstants;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public abstract class ICell extends Sprite implements IConstants {
    public ICell(final int pCellX, final int pCellY, final int pWidth, final int pHeight, final TextureRegion pTextureRegion) {
        super(pCellX, pCellY, pWidth, pHeight, pTextureRegion);
    }
}
