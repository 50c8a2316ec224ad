/*
 * Renders a video as a textured quad in the libGDX scene. play() checks the file and tears down
 * any earlier video. It builds the texture, shader and quad only if none exist yet, then ties a
 * new SurfaceTexture and MediaPlayer to that texture and starts playback. The frame listener only
 * raises a flag; render() on the GL thread latches the newest frame and draws it, so drawing
 * happens only between a successful play() and the next stop(). stop() frees the per-video objects
 * and keeps the GL ones, and dispose() frees both.
 */
package com.zalvatra.games.game;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.util.Log;
import android.view.Surface;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFileHandle;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.zalvatra.core.video.VideoPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays a video file inside the libGDX scene. MediaPlayer decodes onto a SurfaceTexture bound to
 * an external GL texture, and render() draws the latest frame over the whole world, width by
 * height world units. Used on the GL thread; the completion listener is called there too.
 */
public class VideoPlayerAndroid implements VideoPlayer {
    private static final String TAG = "VideoPlayerAndroid";
    /**
     * Moves each corner through the camera and multiplies its texture coordinate by the
     * SurfaceTexture's per-frame transform, which places the decoded image on the quad.
     */
    private static final String VERTEX_SHADER = "attribute vec4 a_position;\n"
            + "attribute vec2 a_texCoord0;\n"
            + "uniform mat4 u_projTrans;\n"
            + "uniform mat4 u_texTransform;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  v_texCoord = (u_texTransform * vec4(a_texCoord0, 0.0, 1.0)).xy;\n"
            + "  gl_Position = u_projTrans * a_position;\n"
            + "}\n";
    /**
     * Decoded frames live in an external OES texture, so sampling needs this extension and
     * samplerExternalOES rather than sampler2D.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_texture;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_texture, v_texCoord);\n"
            + "}\n";

    private final float width;
    private final float height;
    private final OrthographicCamera camera;
    /**
     * Holds the identity until the first frame is latched, then the transform of the latest frame.
     */
    private final float[] texTransform = new float[16];
    private ShaderProgram shader;
    private Mesh mesh;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private MediaPlayer player;
    /**
     * Written by the frame listener, which may run off the GL thread, and cleared by render();
     * volatile so that write is seen.
     */
    private volatile boolean frameAvailable = false;
    /**
     * Becomes true only after prepare() returns, so neither render() nor isBuffered() acts on a
     * half-built player.
     */
    private boolean prepared = false;
    private CompletionListener completionListener;

    public VideoPlayerAndroid(float width, float height) {
        this.width = width;
        this.height = height;
        camera = new OrthographicCamera(width, height);
        // Centring at half the size puts world (0,0) at the bottom-left corner: for 16 by 9 the
        // camera sits at (8, 4.5) and sees exactly the quad.
        camera.position.set(width / 2, height / 2, 0);
        camera.update();
        android.opengl.Matrix.setIdentityM(texTransform, 0);
    }

    /**
     * Starts the file from its beginning, replacing any video still playing. Internal files are
     * read from the APK assets. Nothing plays when the file cannot be opened as a video.
     */
    @Override
    public void play(final FileHandle file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException("Could not find file: " + file.path());
        }
        stop();
        // A null shader means the GL objects were never made or were freed by dispose().
        if (shader == null) {
            createGlObjects();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(texture -> frameAvailable = true);
        player = new MediaPlayer();
        try {
            // Internal files sit inside the APK and have no path, so the player reads them by
            // descriptor, offset and length.
            if (file.type() == Files.FileType.Internal) {
                AssetFileDescriptor descriptor = ((AndroidFileHandle) file).getAssetFileDescriptor();
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(file.file().getAbsolutePath());
            }
            Surface surface = new Surface(surfaceTexture);
            player.setSurface(surface);
            surface.release();
            // MediaPlayer calls back off the GL thread; postRunnable runs the listener on the GL
            // thread, reading the field then, so the listener set last is used.
            player.setOnCompletionListener(mediaPlayer -> Gdx.app.postRunnable(() -> {
                if (completionListener != null) {
                    completionListener.onCompletionListener(file);
                }
            }));
            // An open or prepare failure releases everything, leaving no video and nothing drawn.
            player.prepare();
        } catch (IOException e) {
            Log.w(TAG, "Cannot play " + file.path(), e);
            stop();
            return;
        }
        prepared = true;
        player.start();
    }

    /**
     * Draws the latest decoded frame. Does nothing before a video is playing.
     */
    @Override
    public void render() {
        if (player == null || !prepared) {
            return;
        }
        // Only one latch per render call: any older frames queued in between are skipped.
        if (frameAvailable) {
            frameAvailable = false;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texTransform);
        }
        // The last latched frame is drawn again when no new one has arrived.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        Gdx.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        shader.bind();
        shader.setUniformMatrix("u_projTrans", camera.combined);
        shader.setUniformMatrix4fv("u_texTransform", texTransform, 0, 16);
        shader.setUniformi("u_texture", 0);
        mesh.render(shader, GL20.GL_TRIANGLE_FAN);
    }

    @Override
    public boolean isBuffered() {
        // Since prepare() blocks, this turns true when play() succeeds, possibly before a frame is
        // latched.
        return prepared;
    }

    @Override
    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    /**
     * Ends the video and frees the player; the GL objects stay for the next play.
     */
    @Override
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void dispose() {
        stop();
        if (shader != null) {
            shader.dispose();
            mesh.dispose();
            // The id is not reset; the next createGlObjects generates a fresh one.
            Gdx.gl.glDeleteTexture(textureId);
            shader = null;
            mesh = null;
        }
    }

    private void createGlObjects() {
        // External textures take only linear or nearest filtering and clamp-to-edge wrapping.
        textureId = Gdx.gl.glGenTexture();
        Gdx.gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        Gdx.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
        Gdx.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
        Gdx.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        shader = new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // One quad over the world: x, y, z and the texture coordinate per corner.
        mesh = new Mesh(true, 4, 0, VertexAttribute.Position(), VertexAttribute.TexCoords(0));
        // Texture coordinates (0,0) to (1,1) follow the corners from world origin to (width,
        // height).
        mesh.setVertices(new float[]{
                0, 0, 0, 0, 0,
                width, 0, 0, 1, 0,
                width, height, 0, 1, 1,
                0, height, 0, 0, 1});
    }
}
