// Stand-in for CodeAndWeb's PhysicsEditor loader com.codeandweb.physicseditor.PhysicsShapeCache (not
// served). It reads the bodies of a PhysicsEditor XML file from the internal files:
//   <bodydef><bodies><body name="..."><fixture density="" friction="" restitution="">
//     <polygon>x, y , x, y , ...</polygon> ... <circle r="" x="" y=""/></fixture></body></bodies></bodydef>
// and builds Box2D bodies from them, each fixture scaled.
package com.codeandweb.physicseditor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.XmlReader;

public class PhysicsShapeCache {

    /** One fixture: its material, its convex polygons (x, y pairs) and its circles (x, y, r). */
    private static class FixtureData {
        float density;
        float friction;
        float restitution;
        final Array<float[]> polygons = new Array<>();
        final Array<float[]> circles = new Array<>();
    }

    private final ObjectMap<String, Array<FixtureData>> bodies = new ObjectMap<>();

    public PhysicsShapeCache(String internalPath) {
        XmlReader.Element root = new XmlReader().parse(Gdx.files.internal(internalPath));
        for (XmlReader.Element body : root.getChildByName("bodies").getChildrenByName("body")) {
            Array<FixtureData> fixtures = new Array<>();
            for (XmlReader.Element fixture : body.getChildrenByName("fixture")) {
                FixtureData data = new FixtureData();
                data.density = fixture.getFloatAttribute("density", 0f);
                data.friction = fixture.getFloatAttribute("friction", 0f);
                data.restitution = fixture.getFloatAttribute("restitution", 0f);
                for (XmlReader.Element polygon : fixture.getChildrenByName("polygon")) {
                    String[] numbers = polygon.getText().trim().split("\\s*,\\s*");
                    float[] vertices = new float[numbers.length];
                    for (int i = 0; i < numbers.length; i++) vertices[i] = Float.parseFloat(numbers[i]);
                    data.polygons.add(vertices);
                }
                for (XmlReader.Element circle : fixture.getChildrenByName("circle")) {
                    data.circles.add(new float[]{circle.getFloatAttribute("x"), circle.getFloatAttribute("y"),
                            circle.getFloatAttribute("r")});
                }
                fixtures.add(data);
            }
            bodies.put(body.getAttribute("name"), fixtures);
        }
    }

    /**
     * A new body in the world with the named body's fixtures, x coordinates scaled by scaleX and y
     * by scaleY (a circle's radius by scaleX); null for a name the file does not hold.
     */
    public Body createBody(String name, World world, BodyDef bodyDef, float scaleX, float scaleY) {
        Array<FixtureData> fixtures = bodies.get(name);
        if (fixtures == null) return null;
        Body body = world.createBody(bodyDef);
        for (FixtureData data : fixtures) {
            for (float[] polygon : data.polygons) {
                float[] vertices = new float[polygon.length];
                for (int i = 0; i < polygon.length; i += 2) {
                    vertices[i] = polygon[i] * scaleX;
                    vertices[i + 1] = polygon[i + 1] * scaleY;
                }
                PolygonShape shape = new PolygonShape();
                shape.set(vertices);
                addFixture(body, data, shape);
            }
            for (float[] circle : data.circles) {
                CircleShape shape = new CircleShape();
                shape.setPosition(new Vector2(circle[0] * scaleX, circle[1] * scaleY));
                shape.setRadius(circle[2] * scaleX);
                addFixture(body, data, shape);
            }
        }
        return body;
    }

    private static void addFixture(Body body, FixtureData data, Shape shape) {
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.density = data.density;
        fixtureDef.friction = data.friction;
        fixtureDef.restitution = data.restitution;
        body.createFixture(fixtureDef);
        shape.dispose();
    }
}
