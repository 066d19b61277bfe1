/*
 * Grid-position contract shared by the border and jewel wrappers.
 */
package com.zalleno.candyjewels.entity;

public interface ISprite {

	public int getRow();

	public int getCol();

	public void setMapPosition(int row, int col);

}
