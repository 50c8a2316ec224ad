/*
 * Collects Cards in a set and, on each render pass, merges them into one mesh drawn with one
 * shared material. Each card's vertices are transformed by its own transform while being added, so
 * the whole mesh is rebuilt every call.
 */
package com.zalvatra.letters.fragment;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.RenderableProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.Pool;

public class CardBatch extends ObjectSet<Card> implements RenderableProvider, Disposable {

    private MeshBuilder meshBuilder;
    private Mesh mesh;
    private Renderable renderable;

    public CardBatch(Material material, int size) {
        // Room for size*8 vertices and size*6 indices; each card adds 4 vertices and 6 indices, so
        // the index space fits exactly size cards.
        mesh = new Mesh(false, size * 8, size * 6,
                VertexAttribute.Position(),
                VertexAttribute.Normal(),
                VertexAttribute.TexCoords(0));
        meshBuilder = new MeshBuilder();
        renderable = new Renderable();
        renderable.material = material;
    }

    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        meshBuilder.begin(mesh.getVertexAttributes());
        // The same Renderable and mesh part are refilled on each call, and the pool goes unused.
        meshBuilder.part("cards", GL20.GL_TRIANGLES, renderable.meshPart);
        for (Card card : this) {
            meshBuilder.setVertexTransform(card.transform);
            meshBuilder.addMesh(card.vertices, card.indices);
        }
        meshBuilder.end(mesh);
        renderables.add(renderable);
    }


    @Override
    public void dispose() {
        // Frees the mesh; cards and their textures are not disposed here.
        mesh.dispose();
        meshBuilder.clear();
    }

}
