/* Stand-in for the AndEngine game engine, which no registry serves (README, "Stand-ins"). */
package org.anddev.andengine.opengl.texture.region;

/**
 * Stand-in for AndEngine's TextureRegion: the part of a texture a sprite shows; no texture here.
 */
public class TextureRegion {
}
