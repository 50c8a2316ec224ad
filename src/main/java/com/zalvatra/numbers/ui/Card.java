/*
 * Builds a flat card quad from a Sprite for CardBatch. The sprite is centered on the origin and
 * its four vertices are repacked as 8 floats each (x, y, z=0, normal 0,0,1 for the front or 0,0,-1
 * for the back, then u, v). transform changes only in update, and vertices only in init and
 * resize.
 */
package com.zalvatra.numbers.ui;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class Card extends Renderable {

	public Matrix4 transform = new Matrix4();
	public float[] vertices;
	public short[] indices;
	public Vector3 position = new Vector3();
	private final Sprite sprite;
	private final float w;
	private final float h;
	public float angle;
	public float defaultY;
	private final boolean back;
	public float scale = 1;
	private float defaultZ;

	public Card(Sprite sprite, float w, float h, boolean back) {
		this.sprite = sprite;
		this.w = w;
		this.h = h;
		this.back = back;
		init(sprite);
	}

	public void init(Sprite sprite) {
		sprite.setSize(w, h);
		// Centering makes the X rotation in update turn the card about its middle.
		sprite.setPosition(-sprite.getWidth() * 0.5f, -sprite.getHeight() * 0.5f);
		sprite.setOriginCenter();
		vertices = convert(sprite.getVertices());
		indices = new short[] { 0, 1, 2, 2, 3, 0 };
	}

	public void resize(float scale) {
		this.scale = scale;
		sprite.setSize(w * scale, h * scale);
		// Example: scale 1.2 lifts z by 0.001 above defaultZ; scale 1 restores it.
		position.z = defaultZ + 0.005f * (scale - 1);
		// update re-centers the sprite at its new size before the vertices are read.
		update();
		vertices = convert(sprite.getVertices());
	}

	private float[] convert(float[] v) {
		// Sprite vertices hold 5 floats each (x, y, color, u, v); the front takes them in order 1,
		// 0, 3, 2 and the back in 0, 1, 2, 3, so the faces wind oppositely under the same indices.
		if (!back)
			return new float[] { v[5], v[6], 0, 0, 0, 1, v[8], v[9], v[0], v[1], 0, 0, 0, 1, v[3], v[4], v[15], v[16],
					0, 0, 0, 1, v[18], v[19], v[10], v[11], 0, 0, 0, 1, v[13], v[14] };
		return new float[] { v[0], v[1], 0, 0, 0, -1, v[3], v[4], v[5], v[6], 0, 0, 0, -1, v[8], v[9], v[10], v[11], 0,
				0, 0, -1, v[13], v[14], v[15], v[16], 0, 0, 0, -1, v[18], v[19] };
	}

	public void update() {
		float z = position.z;
		transform.setToRotation(Vector3.X, angle);
		// Past 85 degrees y snaps back to defaultY, and a back card is placed at negative z in the
		// transform only; position.z is unchanged.
		if (angle > 85) {
			restoreY();
			if (back) {
				z *= -1;
			}
		}
		transform.trn(position.x, position.y, z);
		sprite.setPosition(-sprite.getWidth() * 0.5f, -sprite.getHeight() * 0.5f);
	}

	private void restoreY() {
		position.y = defaultY;
	}

	public void initPos(float x, float y, float z) {
		this.defaultY = y;
		this.defaultZ = z;
		position.set(x, y, z);
	}

	public void dispose() {
		sprite.getTexture().dispose();
	}
}
