/*
 * Turns a sprite into a 3D card quad for CardBatch. The sprite's 20 vertex floats (x, y, color, u,
 * v for four corners) become 32 floats of position, normal and texture coordinates, drawn as two
 * triangles. transform holds a rotation about X plus a translation. update rebuilds transform from
 * angle and position, and initPos must run first so the resting y and z are known.
 */
package com.zalvatra.games.fragment;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public class Card extends Renderable {

    public float [] vertices;
    public short [] indices;
    public Matrix4 transform = new Matrix4();
    public Vector3 position = new Vector3();
    public float angle;
    public float scale = 1;
    private final Sprite sprite;
    private final float w;
    private final float h;
    public float defaultY;
    private float defaultZ;
    private final boolean back;

    public Card(Sprite sprite, float w, float h, boolean back) {
        this.sprite = sprite;
        this.w = w;
        this.h = h;
        this.back = back;

        init(sprite);
    }

    public void init(Sprite sprite) {
        sprite.setSize(w, h);
        sprite.setPosition(-sprite.getWidth() * 0.5f, -sprite.getHeight() * 0.5f);
        sprite.setOriginCenter();
        vertices = convert(sprite.getVertices());
        indices = new short[] {0, 1, 2, 2, 3, 0};
    }

    public void resize(float size){
        scale = size;
        sprite.setSize(w * size, h * size);
        // Larger cards move slightly toward +z, e.g. size 1.2 gives defaultZ + 0.001.
        position.z = defaultZ + (size-1) * 0.005f;
        // Re-centres the resized sprite on the origin before its vertices are read again.
        update();
        vertices = convert(sprite.getVertices());
    }

    /**
     * Front cards emit top-left, bottom-left, bottom-right, top-right with normal +z; back cards
     * emit bottom-left, top-left, top-right, bottom-right with normal -z. With the same indices,
     * each therefore winds counter-clockwise on its normal's side. The color floats are dropped.
     */
    private float[] convert(float[] sv){
        if(!back)
            return new float[] {sv[5], sv[6], 0.0f, 0.0f, 0.0f, 1.0f, sv[8], sv[9], sv[0], sv[1], 0.0f, 0.0f, 0.0f, 1.0f, sv[3], sv[4], sv[15], sv[16], 0.0f, 0.0f, 0.0f, 1.0f, sv[18], sv[19], sv[10], sv[11], 0.0f, 0.0f, 0.0f, 1.0f, sv[13], sv[14]};
        else {
            return new float[] {sv[0], sv[1], 0.0f, 0.0f, 0.0f, -1.0f, sv[3], sv[4], sv[5], sv[6], 0.0f, 0.0f, 0.0f, -1.0f, sv[8], sv[9], sv[10], sv[11], 0.0f, 0.0f, 0.0f, -1.0f, sv[13], sv[14], sv[15], sv[16], 0.0f, 0.0f, 0.0f, -1.0f, sv[18], sv[19]};
        }
    }

    public void update() {
        float z = position.z;
        transform.setToRotation(Vector3.X, angle);
        // Past 85 degrees the card snaps back to its resting y, and a back card is translated to
        // the mirrored z; position.z itself stays unchanged.
        if(angle > 85){
            restoreY();
            if(back) z *= (-1);
        }
        transform.trn(position.x, position.y, z);
        sprite.setPosition(-sprite.getWidth() * 0.5f, -sprite.getHeight() * 0.5f);
    }

    private void restoreY(){
        position.y = defaultY;
    }

    public void initPos(float x, float y, float z){
        defaultY = y;
        defaultZ = z;
        position.set(x, y, z);
    }

    public void dispose() {
        sprite.getTexture().dispose();
    }
}
