/*
 * Checks the grid placement and the score-and-shrink animation of the jewel-game entities, which
 * are built on the AndEngine stubs. The expected numbers put sprites on a 40 px grid, with x taken
 * from the row and y from the column. Background cells sit on an 80 px grid, so (2, 3) gives (160,
 * 240).
 */
package com.zalleno.candyjewels.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.junit.Test;

public class EntityTest {
    /**
     * One empty region serves every sprite, because the stub region holds no texture.
     */
    private final TextureRegion region = new TextureRegion();

    @Test
    public void cellsAndSpritesSitOnTheirGrid() {
        JewelSprite jewel = new JewelSprite(3, 5, region, region, new Font(8, 16));
        assertEquals(120, jewel.getJewel().getX(), 0);
        assertEquals(200, jewel.getScaleJewel().getY(), 0);
        jewel.setMapPosition(6, 2);
        assertEquals(6, jewel.getRow());
        assertEquals(2, jewel.getCol());
        assertEquals(240, jewel.getScaleJewel().getX(), 0);

        BorderSprite border = new BorderSprite(1, 7, region);
        assertEquals(1, border.getRow());
        assertEquals(7, border.getCol());
        border.setMapPosition(4, 0);
        assertEquals(160, border.getSprite().getX(), 0);

        BackgroundCell cell = new BackgroundCell(2, 3, region);
        assertEquals(160, cell.getX(), 0);
        assertEquals(240, cell.getY(), 0);
        assertEquals(80, cell.getWidth(), 0);
    }

    @Test
    public void doScaleShrinksInNineFramesThenMarksTheJewel() {
        JewelSprite jewel = new JewelSprite(1, 1, region, region, new Font(8, 16));
        jewel.displayScore(30);
        jewel.doScale();
        assertEquals(0, jewel.getState());
        assertFalse(jewel.getScaleJewel().isVisible());

        jewel.setState(1);
        jewel.doScale();
        assertFalse(jewel.getJewel().isVisible());
        assertTrue(jewel.getScaleJewel().isVisible());
        assertEquals(0.9f, jewel.getScaleJewel().getScaleX(), 0);
        assertTrue(jewel.getScoreText().isVisible());
        assertEquals("30", jewel.getScoreText().getText());
        // Font(8, 16) makes "30" 16 px wide and 16 px high, so it is centred in the 40 px cell at
        // (40, 40): 40 + 12 = 52.
        assertEquals(40 + (40 - 16) / 2, jewel.getScoreText().getX(), 0);
        assertEquals(40 + (40 - 16) / 2, jewel.getScoreText().getY(), 0);

        for (int frame = 2; frame <= 9; ++frame) {
            jewel.doScale();
            // Frame n sets the scale to 1 - n/10, ending at 0.1 on the ninth frame; the state
            // stays 1 throughout.
            assertEquals(1 - frame / 10f, jewel.getScaleJewel().getScaleX(), 0.0001);
        }
        assertEquals(0f, jewel.getScaleJewel().getAlpha(), 0);
        assertEquals(0.1f, jewel.getScoreText().getAlpha(), 0);
        assertEquals(1, jewel.getState());

        // The tenth call, after the nine frames, moves the state from 1 to 3.
        jewel.doScale();
        assertEquals(3, jewel.getState());
    }
}
