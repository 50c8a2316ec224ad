/*
 * Holds a set of cards and, on every getRenderables call, rebuilds one shared mesh from all of
 * them, baking each card's transform into its vertices. It then hands out a single renderable that
 * carries the material given at construction.
 */
package com.zalvatra.numbers.ui;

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

	private Mesh mesh;
	private MeshBuilder meshBuilder;
	private Renderable renderable;

	public CardBatch(Material material, int maxVertices) {
		// Capacity is sized from maxVertices: 8 times that in vertices and 6 times in indices.
		mesh = new Mesh(false, maxVertices * 8, maxVertices * 6, VertexAttribute.Position(), VertexAttribute.Normal(),
				VertexAttribute.TexCoords(0));
		meshBuilder = new MeshBuilder();
		this.renderable = new Renderable();
		renderable.material = material;
	}

	@Override
	public void getRenderables(Array<Renderable> renderables, Pool<Renderable> pool) {
		meshBuilder.begin(mesh.getVertexAttributes());
		meshBuilder.part("cards", GL20.GL_TRIANGLES, renderable.meshPart);
		// ObjectSet iterates in hash order, so cards enter the mesh in no set order.
		for (Card card : this) {
			meshBuilder.setVertexTransform(card.transform);
			meshBuilder.addMesh(card.vertices, card.indices);
		}
		meshBuilder.end(mesh);
		renderables.add(renderable);
	}

	@Override
	public void dispose() {
		// The material passed in is not disposed here.
		mesh.dispose();
		meshBuilder.clear();
	}
}
