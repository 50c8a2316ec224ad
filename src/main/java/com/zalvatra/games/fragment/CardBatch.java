/*
 * Keeps a set of cards and, each time libGDX asks for renderables, merges every card's vertices
 * into one shared mesh, each moved by its own transform. The mesh is drawn as a single renderable
 * with the given material. As an ObjectSet, adding the same card twice keeps one copy.
 */
package com.zalvatra.games.fragment;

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

public class CardBatch extends ObjectSet<Card> implements RenderableProvider, Disposable{

    private Mesh mesh;
    private MeshBuilder meshBuilder;
    private Renderable renderable;

    public CardBatch(Material material, int maxCards) {
        // Room for maxCards*8 vertices and maxCards*6 indices, while each card adds 4 vertices and
        // 6 indices.
        mesh = new Mesh(false, maxCards * 8, maxCards * 6,
                VertexAttribute.Position(),
                VertexAttribute.Normal(),
                VertexAttribute.TexCoords(0)
        );
        meshBuilder = new MeshBuilder();
        renderable = new Renderable();
        renderable.material = material;
    }

    @Override
    public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
        // The mesh is rebuilt on every call and the same Renderable is returned each time, so the
        // pool goes unused and its meshPart is overwritten.
        meshBuilder.begin(mesh.getVertexAttributes());
        meshBuilder.part("cards", GL20.GL_TRIANGLES, renderable.meshPart);
        for(Card card : this) {
            meshBuilder.setVertexTransform(card.transform);
            meshBuilder.addMesh(card.vertices, card.indices);
        }
        meshBuilder.end(mesh);
        renderables.add(renderable);
    }

    @Override
    public void dispose() {
        mesh.dispose();
        meshBuilder.clear();
    }
}
