/*
 * Game jewel built from two stacked 40x40 sprites on the same grid cell, the normal image and a
 * scale image hidden at start, plus a hidden score text. While the state is 1, each doScale call
 * advances a nine-frame shrink of the scale image and hides the normal one. If displayScore was
 * called, the score text also fades and grows. The tenth call resets the frame counter and sets
 * state 3. Position setters move both sprites together but not the score text, which doScale
 * re-centres on every frame.
 */
package com.zalleno.candyjewels.entity;

import com.zalleno.candyjewels.constants.IConstants;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.region.TextureRegion;

public class JewelSprite implements ISprite, IConstants {

    /**
     * 0 after construction; doScale acts only while it is 1 and sets it to 3 when done, other
     * values coming from setState.
     */
    int mState;
    int mStyle;
    /**
     * Set by displayScore and never cleared here, so the score shows on every later shrink.
     */
    boolean bIsDisplayScore = false;
    /**
     * Frame index of the shrink, 0 to 9; reset to 0 when the animation completes.
     */
    int step = 0;

    final Sprite mSprite;
    final Sprite mScaleSprite;
    final ChangeableText mScoreText;

    public JewelSprite(int row, int col, TextureRegion mJewelTextureRegion, TextureRegion mJewelScaleTextureRegion, Font scoreFont) {
        mSprite = new JewelCell(row, col, mJewelTextureRegion);
        // Uses the same cell as mSprite so the scale image covers the jewel exactly when swapped
        // in.
        mScaleSprite = new JewelCell(row, col, mJewelScaleTextureRegion);
        mSprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mScaleSprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mState = 0;
        
        mScaleSprite.setVisible(false);
        
        // The last argument is the ChangeableText character capacity, so scores of up to seven
        // characters fit.
        mScoreText = new ChangeableText(0, 0, scoreFont, "0",7);
        mScoreText.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mScoreText.setAlpha(1.0f);
        mScoreText.setScale(0.8f);
        mScoreText.setVisible(false);
    }

    @Override
    public int getRow() {
        // y maps to column here, the inverse of setMapPosition: y=200 gives column 5.
        return (int) mSprite.getX() / 40;
    }

    @Override
    public int getCol() {
        return (int) mSprite.getY() / 40;
    }

    @Override
    public void setMapPosition(int row, int col) {
        mSprite.setPosition(row * 40, col * 40);
        mScaleSprite.setPosition(row * 40, col * 40);
    }

    public void setStyle(int style) {
        mStyle = style;
    }

    public int getStyle() {
        return mStyle;
    }

    public Sprite getJewel() {
        return mSprite;
    }

    public Sprite getScaleJewel() {
        return mScaleSprite;
    }

    public ChangeableText getScoreText() {
        return mScoreText;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public int getState() {
        return this.mState;
    }

    /**
     * Pixel positioning for movement; between cells getRow/getCol truncate, so x=95 gives row 2.
     */
    public void setJewelPosition(final float x, final float y) {
        mSprite.setPosition(x, y);
        mScaleSprite.setPosition(x, y);
    }

    /**
     * Only sets the text; it becomes visible when doScale runs.
     */
    public void displayScore(int score) {
        bIsDisplayScore = true;
        mScoreText.setText(String.valueOf(score));
    }

    // Advances the shrink animation one frame; after the last frame the jewel is marked for removal.
    public void doScale() {
        // Calls while the state is not 1 do nothing, so this can be called every frame.
        if (mState == 1) {
            // Frames 0 to 8 run the switch; the call made when step is 9 finishes instead, so a
            // full shrink needs ten calls.
            if(step < 9) {
                mSprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                mScaleSprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                mSprite.setVisible(false);
                mScaleSprite.setVisible(true);
                mScaleSprite.setColor(1f, 1f, 1f);
                if(bIsDisplayScore) {
                    // Centres the text on the jewel each frame: for a 40-wide jewel at x=80 and a
                    // 20-wide text, x = 80 + (40-20)/2 = 90.
                    mScoreText.setPosition(mSprite.getX() + (mSprite.getWidth() - mScoreText.getWidth())/2, mSprite.getY() + (mSprite.getHeight() - mScoreText.getHeight())/2);
                    mScoreText.setVisible(true);
                }
                // step is post-incremented, so the case taken is the value before the increment.
                // Scale drops by 0.1 per frame from 0.9 to 0.1, while the text fades from 1 to 0.1
                // and grows from 0.8 to 1.1.
                switch (step++) {
                    case 0:
                        mScaleSprite.setScale(0.9f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(1f);
                            mScoreText.setScale(0.8F);
                        }
                        break;
                    case 1:
                        mScaleSprite.setScale(0.8f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(1f);
                            mScoreText.setScale(0.8F);
                        }
                        break;
                    case 2:
                        mScaleSprite.setScale(0.7f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.9f);
                            mScoreText.setScale(0.8F);
                        }
                        break;
                    case 3:
                        mScaleSprite.setScale(0.6f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.9f);
                            mScoreText.setScale(0.9F);
                        }
                        break;
                    case 4:
                        mScaleSprite.setScale(0.5f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.8f);
                            mScoreText.setScale(0.9F);
                        }
                        break;
                    case 5:
                        mScaleSprite.setScale(0.4f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.7f);
                            mScoreText.setScale(1f);
                        }
                        break;
                    case 6:
                        mScaleSprite.setScale(0.3f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.5f);
                            mScoreText.setScale(1f);
                        }
                        break;
                    case 7:
                        mScaleSprite.setScale(0.2f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.3f);
                            mScoreText.setScale(1.1f);
                        }
                        break;
                    case 8:
                        mScaleSprite.setScale(0.1f);
                        // The final frame also makes the scale image fully transparent before the
                        // state change.
                        mScaleSprite.setAlpha(0f);
                        if(bIsDisplayScore) {
                            mScoreText.setAlpha(0.1f);
                            mScoreText.setScale(1.1f);
                        }
                        break;
                    default:
                        break;
                }
            }else {
                // State 3 is the only way out of the animation; the sprites keep the visibility
                // and alpha the last frame gave them.
                step = 0;
                mState = 3;
            }
        }
    }
}
