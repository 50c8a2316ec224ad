/*
 * Represents one flat, textured quad as a libGDX Renderable. The sprite supplies size and UVs,
 * convert() turns its vertices into position, normal and UV data, and transform holds a rotation
 * about X plus a translation. A Card with back set is built to face -Z. Call initPos before
 * resize, since resize offsets z from the stored defaultZ.
 */
package com.zalvatra.letters.fragment;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class Card extends Renderable {

    /**
     * Two triangles over the quad's four vertices, 0-1-2 and 2-3-0.
     */
    public short[] indices;
    /**
     * 8 floats per vertex (x, y, z, normal, u, v), 32 in all, matching CardBatch's vertex
     * attributes.
     */
    public float[] vertices;
    public Matrix4 transform;
    public Vector3 position;
    public float scale;
    /**
     * Degrees about the X axis; above 85 the card snaps back to defaultY.
     */
    public float angle;
    public float defaultY;
    private float defaultZ;

    private final boolean back;
    private final Sprite sprite;

    private final float w;
    private final float h;

    public Card(Sprite sprite, float w, float h, boolean back) {
        super();
        transform = new Matrix4();
        position = new Vector3();
        scale = 1;
        this.sprite = sprite;
        this.w = w;
        this.h = h;
        this.back = back;
        init(sprite);
    }

    public void init(Sprite sprite) {
        sprite.setSize(w, h);
        // Centring the quad on the origin makes the rotation in update() turn it about its middle.
        sprite.setPosition(-sprite.getWidth() * .5f, -sprite.getHeight() * .5f);
        sprite.setOriginCenter();
        vertices = convert(sprite.getVertices());
        indices = new short[]{0, 1, 2, 2, 3, 0};
    }

    public void resize(float scale) {
        this.scale = scale;
        sprite.setSize(w * scale, h * scale);
        // Example: scale 2 adds 0.005 to z, and scale 1 leaves defaultZ.
        position.z = defaultZ + (scale - 1f) * 0.005f;
        // update() recentres the resized sprite, and this must happen before its vertices are
        // read, or the quad would stay anchored to the corner of the old size.
        update();
        vertices = convert(sprite.getVertices());
    }

    // Converts sprite vertices (x, y, color, u, v) into position, normal and texture coordinates
    private float[] convert(float[] vertices) {
        // The front takes sprite vertices in order 1, 0, 3, 2 with normal +Z. The back keeps 0, 1,
        // 2, 3 with normal -Z, reversing the winding so each face points along its normal.
        if (!back)
            return new float[]{vertices[5], vertices[6],//VERTEX 1
                    0, 0, 0, 1,   //Z, NORMAL
                    vertices[8], vertices[9],
                    vertices[0], vertices[1],//VERTEX 2
                    0, 0, 0, 1,   //Z, NORMAL
                    vertices[3], vertices[4],
                    vertices[15], vertices[16],//VERTEX 3
                    0, 0, 0, 1,   //Z, NORMAL
                    vertices[18], vertices[19],
                    vertices[10], vertices[11],//VERTEX 4
                    0, 0, 0, 1,   //Z, NORMAL
                    vertices[13], vertices[14]
            };
        else
            return new float[]{vertices[0], vertices[1],//VERTEX 1
                    0, 0, 0, -1,//Z, NORMAL
                    vertices[3], vertices[4],
                    vertices[5], vertices[6],//VERTEX 2
                    0, 0, 0, -1,//Z, NORMAL
                    vertices[8], vertices[9],
                    vertices[10], vertices[11],//VERTEX 3
                    0, 0, 0, -1,//Z, NORMAL
                    vertices[13], vertices[14],
                    vertices[15], vertices[16],//VERTEX 4
                    0, 0, 0, -1,//Z, NORMAL
                    vertices[18], vertices[19]
            };
    }

    public void update() {
        float tempZ = position.z;
        transform.setToRotation(Vector3.X, angle);
        // Past 85 degrees the y offset is dropped, and back cards use the negated z.
        if (angle > 85) {
            restoreY();
            if (back)
                tempZ = -tempZ;
        }

        // The translation is added after the rotation is set, so the card turns about its own
        // centre before being placed.
        transform.trn(position.x, position.y, tempZ);
        sprite.setPosition(-sprite.getWidth() * .5f, -sprite.getHeight() * .5f);
    }


    private void restoreY() {
        position.y = defaultY;
    }

    /**
     * Stores y and z as the values restoreY and resize fall back on.
     */
    public void initPos(float x, float y, float z) {
        this.defaultY = y;
        this.defaultZ = z;
        position.set(x, y, z);
    }

    /**
     * Disposes the sprite's texture
     */
    public void dispose() {
        sprite.getTexture().dispose();
    }
}
