package com.zalvatra.shapes.physics

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.physics.box2d.Body
import com.badlogic.gdx.physics.box2d.BodyDef
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer
import com.badlogic.gdx.physics.box2d.CircleShape
import com.badlogic.gdx.physics.box2d.Contact
import com.badlogic.gdx.physics.box2d.ContactImpulse
import com.badlogic.gdx.physics.box2d.ContactListener
import com.badlogic.gdx.physics.box2d.Fixture
import com.badlogic.gdx.physics.box2d.FixtureDef
import com.badlogic.gdx.physics.box2d.Manifold
import com.badlogic.gdx.physics.box2d.PolygonShape
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef
import com.codeandweb.physicseditor.PhysicsShapeCache
import com.zalvatra.shapes.assets.HitSnd
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.struct.FaceRect
import com.zalvatra.shapes.struct.PairHolder
import com.zalvatra.shapes.struct.ShapePair
import com.zalvatra.shapes.utils.Randomizer
import com.zalvatra.shapes.utils.World
import ktx.box2d.createWorld
import kotlin.math.min

class Box2dManager {
    private val TAG = Box2dManager::class.java.canonicalName

    // stores physics bodies (virtual representations of shapes)
    private val bodies = mutableMapOf<Int, Body>()

    // stores eye fixtures
    private val eyes = arrayListOf<Fixture>()

    // create LibGDX KTX physics world
    val world = createWorld()
    // debug renderer
    private var debugRenderer = Box2DDebugRenderer()

    // parameters of the physics world and step
    private val TIME_STEP = 0.023f
    private val CONTACT_STEP_MAX = 0.5f
    private var contactStep = 0f
    private var accumulator = 0f

    // physics bodies creator
    private val physicsBodies = PhysicsShapeCache("data/physics.xml")

    // play sounds?
    var playSnds = true

    // left and right walls
    private lateinit var leftWall: Body
    private lateinit var rightWall: Body

    // register to physics world contacts events to play hit sounds
    init {
        // register the listener
        world.setContactListener(object: ContactListener {
            override fun beginContact(contact: Contact?) {
                // check if enough time is passed since the last sound
                if (playSnds && contactStep > CONTACT_STEP_MAX) {
                    // Any contact where one side is not dynamic, including a null contact, plays
                    // the wall sound. Eyes are dynamic bodies, so an eye touching a shape plays
                    // the shape sound.
                    when {
                        contact?.fixtureA?.body?.type == BodyDef.BodyType.DynamicBody &&
                            contact.fixtureB?.body?.type == BodyDef.BodyType.DynamicBody -> {
                            // contact between shapes
                            HitSnd.hit_shapes.invoke().play(World.volume)
                        }
                        else -> {
                            // contact between shape and wall
                            HitSnd.hit_wall.invoke().play(World.volume)
                        }
                    }

                    // play a voiceover from time to time
                    if (Math.random() > 0.7f) {
                        // This runs on roughly 30% of the contacts that play a sound.
                        Randomizer.oneOf(
                            arrayOf(
                                HitSnd.hit_B_voice,
                                HitSnd.hit_M_voice,
                                HitSnd.hit_2_voice,
                                HitSnd.hit_S_voice
                            )
                        ).invoke().play(World.volume)
                    }

                    // reset step count
                    contactStep = 0f
                }
            }

            override fun endContact(contact: Contact?) {
            }

            override fun postSolve(contact: Contact?, impulse: ContactImpulse?) {
            }

            override fun preSolve(contact: Contact?, oldManifold: Manifold?) {
            }
        })
    }

    // move to the latest timestamp of the game
    fun doPhysicsStep(deltaTime: Float) {
        // This counts real seconds, not scaled ones, so hit sounds play at most once every 0.5 s
        // of real time.
        contactStep += deltaTime

        // accumulate scaled frame time and step the world in fixed steps
        val scaledDelta = min(deltaTime, 1.25f) * 50
        // World time runs 50 times faster than real time, and one frame adds at most 1.25 s of it.
        // A 0.016 s frame adds 0.8, which is 34 steps of 0.023 with 0.018 carried over. A long
        // pause is capped at 62.5, about 2717 steps.
        accumulator += scaledDelta
        while (accumulator >= TIME_STEP) {
            // The two 3s are the velocity and position iteration counts for each step.
            world.step(TIME_STEP, 3, 3)
            accumulator -= TIME_STEP
        }
    }

    // update the holders of sprites with the new position of the bodies
    fun updatePairs(holders: MutableMap<Int, PairHolder>) {
        bodies.forEach { (id, body) ->
            // get this holder
            val holder = holders[id] ?: return@forEach // continue to the next element

            // set holder position according to the physics body translations
            val angle = Math.toDegrees(body.angle.toDouble()).toFloat()
            // The origin is at (0, 0), so sprites rotate about their position corner, the same
            // point where the body was placed.
            holder.shapeSprite.setOrigin(0f, 0f)
            holder.shapeSprite.setPosition(body.position.x, body.position.y)
            holder.shapeSprite.rotation = angle
            holder.frameSprite.setOrigin(0f, 0f)
            holder.frameSprite.setPosition(body.position.x, body.position.y)
            holder.frameSprite.rotation = angle
            holder.shadow?.setOrigin(0f, 0f)
            holder.shadow?.setPosition(body.position.x, body.position.y)
            holder.shadow?.rotation = angle
        }
    }

    // create top, bottom, right and left walls
    fun createWalls() {
        createWall(0f, 0f, Screen.widthPx, 2f)
        createWall(0f, Screen.heightPx, Screen.widthPx, 2f)
        leftWall = createWall(0f, 0f, 2f, Screen.heightPx)
        rightWall = createWall(
            Screen.widthPx,
            Screen.heightPx,
            2f,
            Screen.heightPx
        )
    }

    // create a wall body for the world
    private fun createWall(x: Float, y: Float, w: Float, h: Float): Body {
        // create body definition
        val bodyDef = BodyDef().apply {
            position.set(Vector2(x, y))
        }
        // create physics body defined by the shape definition
        val newBody = world.createBody(bodyDef).apply {
            // Kinematic walls move only by the velocity set on them and are never pushed by
            // shapes.
            type = BodyDef.BodyType.KinematicBody
        }
        val shape = PolygonShape().apply {
            // setAsBox takes half extents, so each wall is centred on (x, y) and reaches w and h
            // to either side. The floor therefore spans -width to width and is 4 units thick.
            setAsBox(w, h)
        }
        newBody.createFixture(shape, 0f)
        shape.dispose()
        return newBody
    }

    // move the walls to the left when scene progression
    fun moveWalls(changeDuration: Float) {
        // Speeds are per world second. With a 1080 width and a duration of 1, the left wall moves
        // at -54 and the right at -33.75.
        leftWall.setLinearVelocity(-Screen.widthPx / 20f / changeDuration, 0f)
        rightWall.setLinearVelocity(-Screen.widthPx / 32f / changeDuration, 0f)
    }

    fun restoreWalls() {
        // Recreating the walls resets both their position and their velocity. createWalls must
        // have run first, or the lateinit fields throw.
        world.destroyBody(leftWall)
        world.destroyBody(rightWall)
        leftWall = createWall(0f, 0f, 2f, Screen.heightPx)
        rightWall = createWall(
            Screen.widthPx,
            Screen.heightPx,
            2f,
            Screen.heightPx
        )
    }

    // create a body for the world
    fun createDynamicBody(key: Int, sprite: Sprite, name: String, pair: ShapePair): Body {
        // create box2d body definition
        val bd = BodyDef().apply {
            type = BodyDef.BodyType.DynamicBody
            position.set(sprite.x, sprite.y)
        }

        // find scale for physics fixtures
        val scale = sprite.height / pair.shape.type.h

        // create physics body defined by the shape definition
        val newBody = physicsBodies.createBody(name, world, bd, scale, scale)
        newBody.apply {
            linearDamping = 0.00001f
            localCenter.set(sprite.originX / 2, sprite.originY / 2)
        }

        // save the new physics body into the map
        bodies[key] = newBody
        return newBody
    }

    // delete all existing physics bodies and eyes rope joints
    fun clear() {
        world.clearForces()
        bodies.forEach {
            world.destroyBody(it.value)
        }
        bodies.clear()
        // Eye bodies are stored as fixtures and destroyed through them. This empties eyes, so
        // drawEyes draws nothing until createJoints runs again.
        eyes.forEach {
            world.destroyBody(it.body)
        }
        eyes.clear()
    }

    // return true if the physics bodies map is empty
    fun isBodiesEmpty(): Boolean {
        return bodies.isEmpty()
    }

    // rendering the bodies like lines
    fun drawDebug(camera: Camera) {
        debugRenderer.render(world, camera.combined)
    }

    // apply forces to the physics bodies
    fun applyForces(bodies: Map<Int, Body>) {
        val screenCenter = Vector2(Screen.widthPx / 2f, Screen.heightPx / 2f)
        bodies.values.forEach {
            // apply forces
            val upForce = it.worldCenter.sub(screenCenter).scl(-0.08f, -0.08f)
            it.angularVelocity = 0.1f
            it.setLinearVelocity(upForce)
        }
    }

    // create joints (ropes) for pupils
    fun createJoints(bodies: Map<Int, Body>, holders: MutableMap<Int, PairHolder>) {
        // add pupils to the body
        bodies.forEach { (id, body) ->
            // get this holder
            val holder = holders[id] ?: return@forEach // continue to the next element
            // extract the face definition of body
            val face = holder.pair.shape.type.face
            // face proportions
            val r = face.r
            // pupils
            Gdx.app.log("createJoints():${this::class.java.simpleName}", "${holder.pair.shape.type.name}_${holder.eyesAnimationNumber}")
            createEye(
                holder,
                face.pupils[holder.eyesAnimationNumber]!!.rightPupil,
                body, r
            )
            createEye(
                holder,
                face.pupils[holder.eyesAnimationNumber]!!.leftPupil,
                body, r
            )
        }
    }

    // create a body eye
    private fun createEye(holder: PairHolder, pupil: FaceRect.PupilPositions, parent: Body, r: Float) {
        // scale
        val scale = holder.shapeSprite.height / holder.pair.shape.type.h
        // eye radius
        val eyeRadius = r * scale
        // create box2d childShape
        val childShape = CircleShape().apply {
            radius = eyeRadius
        }
        // create body definition for the eye
        val bd = BodyDef().apply {
            type = BodyDef.BodyType.DynamicBody
            position.set(
                parent.position.x + pupil.circle.x * scale,
                parent.position.y + pupil.circle.y * scale
            )
        }
        // create physics body defined by the shape definition
        val newBody = world.createBody(bd).apply {
            localCenter.set(childShape.radius, childShape.radius)
            linearDamping = 0.5f
            angularDamping = 0.5f
        }
        val fDef = FixtureDef().apply {
            shape = childShape
            density = 0.5f
            friction = 0.1f
            restitution = 0.1f
        }
        val fixture = newBody.createFixture(fDef)
        eyes.add(fixture)
        childShape.dispose()

        // create joint definition for both bodies (parent and eye)
        val jd = RopeJointDef().apply {
            bodyA = parent
            bodyB = newBody
            localAnchorA.set(pupil.circle.x * scale, pupil.circle.y * scale)
            // This anchor matches the local centre set at (radius, radius) on the eye body.
            localAnchorB.set(eyeRadius, eyeRadius)
            // The eye's travel is the scaled pupil radius minus three eye radii. For example,
            // radius 20, scale 2 and eye radius 6 give 40 - 18 = 22.
            maxLength = pupil.circle.radius * scale - eyeRadius * 3
            // The eye never collides with its own shape, only with other bodies.
            collideConnected = false
        }
        // add joint definition to the physics world
        world.createJoint(jd)
    }

    // draw a textured eye at the position of the physics bodies
    fun drawEyes(eye: Sprite, batch: SpriteBatch) {
        eyes.forEach {
            val angle = Math.toDegrees(it.body.angle.toDouble()).toFloat()
            // One sprite is resized and drawn for each eye, so its size follows each fixture's
            // radius.
            eye.setSize(it.shape.radius * 2, it.shape.radius * 2)
            eye.setOriginCenter()
            eye.setCenter(it.body.position.x, it.body.position.y)
            eye.rotation = angle
            eye.draw(batch)
        }
    }

    // drag a body at a given id to the given position
    fun dragBodyTo(id: Int, touch: Vector3) {
        val body = bodies[id] ?: return
        val touchWorld = Vector2(touch.x, touch.y)
        // Velocity equals the gap to the touch, so the gap closes in about one world second. An
        // unknown id is ignored.
        val dragForce = body.worldCenter.sub(touchWorld).scl(-1f, -1f)
        body.setLinearVelocity(dragForce)
    }
}
