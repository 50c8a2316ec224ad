/*
 * Runs one letter-tracing level. The player drags a bug along each stroke of a letter, and each
 * drag wipes part of a white mask off a filled copy of the letter so the traced part shows
 * through. The constructor loads atlases, sounds, sprites, one spline per stroke and one
 * framebuffer mask per stroke. render first plays the letter's intro through drawStart, and only
 * when that ends does it install the touch handler. Drags go through moveTo and eraseMask, which
 * advance current.x along the spline at currentPath and stamp a brush into that stroke's mask.
 * pathCompleted then moves to the next stroke or starts the final animation and video. The input
 * callbacks, tween callbacks and render loop share currentPath, current, bugTouch,
 * showingAnimation and the state clocks; when screenState changes, render hands off to another
 * screen after drawing the frame.
 */
package com.zalvatra.games.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.PolygonRegion;
import com.badlogic.gdx.graphics.g2d.PolygonSprite;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ShortArray;
import com.zalvatra.core.video.VideoPlayer;
import com.zalvatra.games.LettersGame;
import com.zalvatra.games.animation.Animator;
import com.zalvatra.games.animation.Interact;
import com.zalvatra.games.fragment.Letter;
import com.zalvatra.games.fragment.World;
import com.zalvatra.games.tween.SpriteAccessor;
import com.zalvatra.games.tween.Vector2Accessor;
import com.zalvatra.games.utils.Fruit;
import com.zalvatra.games.utils.LetterPath;
import com.zalvatra.games.utils.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DrawScene implements Screen {
  /**
   * Seconds per frame of the dot animation; times the frame count it gives
   * dotAnimationTotalDuration.
   */
  private static final float DOT_FRAME_DURATION = 0.033f;
  /**
   * Spline parameter the bug starts from on a new stroke; calculatePathPositions overrides it for
   * some letters and strokes.
   */
  private static final float PATH_START_POINT = 0.015f;
  /**
   * Reference width for the art: grassScale is WORLD_WIDTH / 960, so a world 1920 wide draws
   * everything at scale 2.
   */
  private static final int GRASS_WIDTH = 960;
  /**
   * Idle seconds before the WAIT animation plays; touchDown parks waitingTime at -8000 so no wait
   * fires while a finger is down.
   */
  private static final float WAITING_TERM = 7.0f;


  private final LettersGame game;
  private final String name;
  private final Letter letterType;
  private final OrthographicCamera camera;

  private Texture green;
  private final TextureAtlas fruitAtlas, dotAtlas, bugAtlas, kidAtlas, letterAtlas, grassBackAtlasIn, grassBackAtlasIdle,
      grassFrontAtlasIn, grassFrontAtlasIdle, bushAtlas;

  private Sprite letter;
  private Animation<TextureAtlas.AtlasRegion> letterAnimation;
  private TextureAtlas.AtlasRegion keyFrame;

  private Sprite fruit;
  private Animation<TextureAtlas.AtlasRegion> kidAnimation, fruitAnimation;

  private Sprite bug;
  private Animation<TextureAtlas.AtlasRegion> bugAnimation;

  private Sprite dot;
  private final TextureAtlas.AtlasRegion defaultDot;
  private final float dotAnimationTotalDuration;
  private Animation<TextureAtlas.AtlasRegion> dotAnimation;

  private final Sprite back;
  private TextureRegion clearBrush;
  private Animation<TextureAtlas.AtlasRegion> grassFrontAnimation, grassBackAnimation, bushAnimation;
  private LetterPath letterPath;

  private final VideoPlayer videoPlayerAndroid;
  private final float grassScale;
  private Sound jumpSnd, noSnd, pressSnd1, pressSnd2, pressSnd3, runSnd, moveSnd, yesSnd, wingsSnd, eatSnd,
      inSnd, outSnd, touchSnd, victorySnd;

  private final Animator animator = new Animator();

  /**
   * One non-looping Catmull-Rom spline per stroke, in letter-path units; world position is startX
   * + x * scaleXY, startY + WORLD_HEIGHT - y * scaleXY, so path y grows downward.
   */
  private Array<CatmullRomSpline<Vector2>> paths;
  /**
   * Index shared by paths, scratchFBOs, scratchRegions and letterPath.getDots().
   */
  private int currentPath = 0;
  private Vector3 touchPosition = new Vector3();
  private Vector3 dragPosition = new Vector3();
  /**
   * Only x is read as a position: the bug's spline parameter on the current stroke, driven by
   * moveTween and reset by pathCompleted.
   */
  private Vector2 current = new Vector2(PATH_START_POINT, 0);
  /**
   * Parameter the current stroke started at, recorded by calculatePathPositions after any
   * per-letter override and used to space the dots.
   */
  private float currentStartPos = PATH_START_POINT;
  /**
   * scaleXY is letterH / 100, so one path unit is a hundredth of the drawn letter height.
   */
  private float scaleXY, letterH, letterW;
  private int startX, startY;
  private int eraseWidth, eraseHeight;
  /**
   * Parameter step for moveTo's forward search and for the small look-aheads used to place and
   * turn the bug.
   */
  private final float lineStep;
  private Tween moveTween;

  private float stateTime = 0, kidStateTime = 0, fruitStateTime = 0, bugStateTime = 0, startStateTime = 0, dotsTime = 0;
  /**
   * Number of full dot-animation cycles elapsed, used by drawDots to choose which dot animates.
   */
  private int currentDot = 0;
  private float waitingTime = 0f;
  private Vector2 temp = new Vector2(), tempAngle = new Vector2();
  private Vector2 drag = new Vector2();

  /**
   * Whether the current gesture holds the bug; set on touchDown or when a drag reaches the bug,
   * and cleared by moveTo when the finger strays too far.
   */
  private boolean bugTouch;
  private boolean started = false;
  /**
   * Seconds the finger has been held since the last touchDown or drag: under 0.3 at touchUp counts
   * as a tap, and over 0.6 while holding the bug starts PRESSURE.
   */
  private float pressedTime = 0;
  private int pressCount = 0;
  /**
   * True while the bug leaves a finished stroke; isNoTouch blocks input until pathCompleted clears
   * it.
   */
  private boolean showingAnimation = false;
  /**
   * Set once the final video plays, is buffered and the kid animation has run 0.4 s; it hides the
   * buttons and changes the clear colour.
   */
  private boolean videoReady = false;

  private int screenState = LettersGame.CURRENT_SCREEN;
  /**
   * Spline parameter of the fruit at the end of the current stroke, recomputed per stroke by
   * calculatePathPositions.
   */
  private float fruitPathPosition = 0.9f;
  /**
   * Divisor for the fruit's size, corrected for aspect ratio in the constructor.
   */
  private float fruitScale = 2.85f;

  private Sprite homeBtn, nextBtn;
  /**
   * One mask framebuffer per stroke, each holding a white polygon over that stroke's part of the
   * filled letter; scratchRegions wraps their colour textures.
   */
  private List<FrameBuffer> scratchFBOs;
  private List<TextureRegion> scratchRegions;

  private int WORLD_WIDTH = World.WIDTH;
  private int WORLD_HEIGHT = World.HEIGHT;
  /**
   * Last frame rendered into game.fb, handed to the next scene.
   */
  private TextureRegion frameTexture;
  private Sound kidCore;

  /**
   * The order of setup matters. calculateLetterSize reads the filled sprite's aspect before it is
   * resized. createPath needs scaleXY, startX, startY and the filled sprite's final size, because
   * createMask and calculatePathPositions use them.
   */
  public DrawScene(final LettersGame game, String name){
    this.game = game;
    this.name = name;

    // Example: an aspect of exactly 1.6 leaves 2.85; a 16:9 world gives 2.85 * 1.778 / 1.6, about
    // 3.17, so the fruit draws smaller.
    fruitScale = fruitScale * ((float)WORLD_WIDTH / (float)WORLD_HEIGHT) / 1.6f;

    //Asset loading
    this.letterType = Letter.valueOf(name.toUpperCase());
    // setToOrtho(false, ...) puts the origin at the bottom left with y up, in world units.
    camera = new OrthographicCamera(WORLD_WIDTH, WORLD_HEIGHT);
    camera.setToOrtho(false, WORLD_WIDTH, WORLD_HEIGHT);
    green = game.assets.getTexture("green.png", true);
    green.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
    this.fruitAtlas = game.assets.getAtlas(letterType.fruit + ".txt", Utils.isFreeLetter(letterType.fruit));
    this.dotAtlas = game.assets.getAtlas("pins.txt", true);
    this.bugAtlas = game.assets.getAtlas(letterType.bug + ".txt", Utils.isFreeLetter(letterType.bug));
    this.kidAtlas = game.assets.getAtlas(letterType.kid + ".txt", true);
    this.letterAtlas = game.assets.getAtlas(letterType.name() + ".txt", Utils.isFreeLetter(letterType));
    this.grassBackAtlasIn = game.assets.getAtlas("grass_back_in.txt", true);
    this.grassBackAtlasIdle = game.assets.getAtlas("grass_back_idle.txt", true);
    this.grassFrontAtlasIn = game.assets.getAtlas("grass_front_in.txt", true);
    this.grassFrontAtlasIdle = game.assets.getAtlas("grass_front_idle.txt", true);
    this.bushAtlas = game.assets.getAtlas(letterType.bush + ".txt", Utils.isFreeLetter(letterType.bush));

    //Animations
    this.letterAnimation = new Animation<TextureAtlas.AtlasRegion>(0.045f, letterAtlas.findRegions(letterType.name() + "_in/" + letterType.name() + "_in"));
    kidAnimation = animator.kid(kidAtlas, letterType.kid);
    fruitAnimation = animator.fruit(fruitAtlas, letterType.fruit);
    bugAnimation = animator.bug(bugAtlas, letterType.bug);

    // The first region doubles as the resting dot; drawDots animates only one dot at a time and
    // draws the rest with this frame.
    Array<TextureAtlas.AtlasRegion> regions = dotAtlas.findRegions(letterType.dot + "/" + letterType.dot);
    defaultDot = regions.get(0);
    // Example: 20 frames give 0.66 s, so applyDelta bumps currentDot about every 0.66 s.
    dotAnimationTotalDuration = DOT_FRAME_DURATION * regions.size;
    dotAnimation = new Animation<TextureAtlas.AtlasRegion>(DOT_FRAME_DURATION, regions, Animation.PlayMode.LOOP);

    // The grass and bush intros play once; setGrassAnimation swaps them for looping idle clips
    // when they finish.
    grassFrontAnimation = new Animation<TextureAtlas.AtlasRegion>(0.044f, grassFrontAtlasIn.findRegions("grass_front_in"), Animation.PlayMode.NORMAL);
    grassBackAnimation = new Animation<TextureAtlas.AtlasRegion>(0.044f, grassBackAtlasIn.findRegions("grass_back_in"), Animation.PlayMode.NORMAL);
    bushAnimation = new Animation<TextureAtlas.AtlasRegion>(0.033f, bushAtlas.findRegions(letterType.bush + "_in/" + letterType.bush + "_in"), Animation.PlayMode.NORMAL);
    grassScale = WORLD_WIDTH / (float) GRASS_WIDTH;

    eraseWidth = (int) (100 * grassScale);
    eraseHeight = (int) (150 * grassScale);
    // The brush is 100 x 150 units times grassScale for X and 121 x 165 for every other letter,
    // truncated to int; at grassScale 2 that is 242 x 330.
    if (!letterType.equals(Letter.X)) {
      float scaleEx = 1.1f;
      eraseWidth = (int) (110 * grassScale * scaleEx);
      eraseHeight = (int) (150 * grassScale * scaleEx);
    }

    // 0.00075 means about 1333 search steps across a stroke running from 0 to 1.
    lineStep = 0.00075f;

    //Letter creation;
    back = new Sprite(game.assets.getTexture(name.toUpperCase() + "_filled.png", Utils.isFreeLetter(letterType)));
    // Needs the filled sprite's texture size, so it must run after the filled sprite is built and
    // before it is resized.
    calculateLetterSize();
    // Keeps the texture's aspect and sets the height to letterH (65 % of the world height).
    back.setSize(back.getWidth()/back.getHeight() * letterH, letterH);
    setPositionForLetter(back);

    // The outline drawn on top of the masks; drawStart replaces it with intro frames and then
    // rebuilds it the same way.
    letter = new Sprite(game.assets.getTexture(name.toUpperCase() + ".png", Utils.isFreeLetter(letterType)));
    letter.setSize(letter.getWidth()/letter.getHeight() * letterH, letterH);
    setPositionForLetter(letter);

    //Other setup
    createPath();
    createBtns(game);
    initSounds();

    // Stored on the shared game object; game.playMusic starts it after the intro, and nextLevel
    // and dispose stop it.
    game.music = game.assets.getMusic("Level_2_music_L.mp3");
    videoPlayerAndroid = game.playerDelegate.createPlayer(WORLD_WIDTH, WORLD_HEIGHT);
    // When the final video ends, the player stops and NEXT_SCREEN makes render call changeScreen
    // after its next frame.
    videoPlayerAndroid.setOnCompletionListener(new VideoPlayer.CompletionListener() {
      @Override
      public void onCompletionListener(FileHandle file) {
        videoPlayerAndroid.stop();
        videoReady = false;
        screenState = LettersGame.NEXT_SCREEN;
      }
    });
  }

  /**
   * The input processor is cleared first so this scene's handler gets no more events once the next
   * screen is set.
   */
  private void nextLevel(){
    game.music.stop();
    Gdx.input.setInputProcessor(null);
    // After Z the game wraps to A; otherwise the next letter comes from the character code, so "c"
    // becomes "d".
    if(name.toUpperCase().equals("Z")){
      game.setScreen(new TransitionScene(game, "A", frameTexture, WORLD_WIDTH, World.HEIGHT));
    } else {
      char c1 = (char) (name.charAt(0) + 1);
      String nextName = String.valueOf(c1);

      Letter letter = Letter.valueOf(nextName.toUpperCase());
      // A letter that is not free is replaced by A when the asset zip is missing or the player is
      // not premium.
      if((!game.assets.haveZip() && !Utils.isFreeLetter(letter)) || (!game.isPremium && !Utils.isFreeLetter(letter))) {
        nextName = "A";
      }

      game.setScreen(new TransitionScene(game, nextName, frameTexture, WORLD_WIDTH, World.HEIGHT));
    }
  }

  /**
   * Runs at the end of render, after frameTexture holds the last frame; this scene disposes itself
   * right after the new screen is set.
   */
  private void changeScreen() {
    if(screenState == LettersGame.NEXT_SCREEN) {
      nextLevel();
      dispose();
    } else if (screenState == LettersGame.HOME_SCREEN) {
      game.setScreen(new MainScene(game, frameTexture, name));
      dispose();
    }
  }

  /**
   * drawStart centres the intro frames on the same point: the horizontal middle at 56 % of the
   * height.
   */
  private void setPositionForLetter(Sprite sprite) {
    sprite.setCenter(WORLD_WIDTH / 2, WORLD_HEIGHT * 0.56f);
  }

  /**
   * Home sits at the top left and next at the top right, mirrored by the same World offset from
   * the edges.
   */
  private void createBtns(LettersGame game) {
    homeBtn = new Sprite(game.assets.getTexture("home_btn.png", true));
    homeBtn.setSize(World.getBtnSize(World.HEIGHT), World.getBtnSize(World.HEIGHT));
    homeBtn.setCenter(World.getBtnPos(World.HEIGHT), WORLD_HEIGHT - World.getBtnPos(World.HEIGHT));

    nextBtn = new Sprite(game.assets.getTexture("next_btn.png", true));
    nextBtn.setSize(World.getBtnSize(World.HEIGHT), World.getBtnSize(World.HEIGHT));
    nextBtn.setCenter(WORLD_WIDTH - World.getBtnPos(World.HEIGHT), WORLD_HEIGHT - World.getBtnPos(World.HEIGHT));
  }

  /**
   * The victory sound is picked by the letter's index mod 3; dispose repeats the same choice to
   * unload the same file.
   */
  private void initSounds() {
    jumpSnd = game.assets.getSound("Bug_jump_b1.mp3");
    noSnd = game.assets.getSound("Bug_No_1.mp3");
    pressSnd1 = game.assets.getSound("Bug_Press_1.mp3");
    pressSnd2 = game.assets.getSound("Bug_Press_b2.mp3");
    pressSnd3 = game.assets.getSound("Bug_Press_b3.mp3");
    runSnd = game.assets.getSound("Bug_Move_51.mp3");
    moveSnd = game.assets.getSound("Bug_Move_Fld_a1.mp3");
    yesSnd = game.assets.getSound("Bug_Pause_b1.mp3");
    wingsSnd = game.assets.getSound("Bug_Wings_1.mp3");
    eatSnd = game.assets.getSound("Bug_eat.mp3");
    inSnd = game.assets.getSound("Bug_appear.mp3");
    outSnd = game.assets.getSound("Bug_disappear.mp3");
    touchSnd = game.assets.getSound("Bug_On_Tch.mp3");

    String victorySndName = "";
    switch (Utils.letterToInt(letterType) % 3) {
      case 0:
        victorySndName = "win_confeti.mp3";
        break;
      case 1:
        victorySndName = "win_balloon.mp3";
        break;
      default:
        victorySndName = "win_cake.mp3";
    }

    victorySnd = game.assets.getSound(victorySndName);
    kidCore = game.assets.getSound(letterType.kid.toLowerCase() + "_corr.mp3");
  }

  /**
   * The brush pixmap fills only its top half, so a stamp clears half of its rectangle. Each mask
   * buffer has the filled sprite's size and holds one opaque white polygon over that stroke's
   * region.
   */
  private void createMask(LetterPath letterPath) {
    Pixmap pixmapEr = new Pixmap(eraseWidth, eraseHeight, Pixmap.Format.RGBA4444);
    pixmapEr.setColor(1, 1, 1, 1);
    pixmapEr.fillRectangle(0, 0, eraseWidth, eraseHeight/2);

    clearBrush = new TextureRegion(new Texture(pixmapEr));
    pixmapEr.dispose();

    // Plain white texture that the mask polygons sample; it is freed once every mask is drawn.
    Pixmap pm = new Pixmap((int) back.getWidth(), (int) back.getHeight(), Pixmap.Format.RGBA4444);
    pm.setColor(1, 1, 1, 1);
    pm.fillRectangle(0, 0, (int) back.getWidth(), (int) back.getHeight());

    Texture texW = new Texture(pm);
    pm.dispose();

    // Mask points are scaled on x and flipped on y; the loop below rewrites the array returned by
    // getParts in place.
    float scaleWx = WORLD_WIDTH / back.getWidth() * scaleXY;
    float scaleWy = WORLD_HEIGHT / back.getHeight() * scaleXY;
    scratchFBOs = new ArrayList<FrameBuffer>(letterPath.getMasks().size());
    scratchRegions = new ArrayList<TextureRegion>(letterPath.getMasks().size());
    EarClippingTriangulator earClippingTriangulator = new EarClippingTriangulator();
    PolygonSpriteBatch pgb = new PolygonSpriteBatch();

    for(int i=0; i < letterPath.getMasks().size(); i++ ) {
      float[] points = letterPath.getMasks().get(i).getParts();
      for (int j = 0; j < points.length; j++) {
        if(j % 2 == 0){
          points[j] *= scaleWx;
        } else {
          points[j] = WORLD_HEIGHT - points[j] * scaleWy;
        }
      }

      // PolygonRegion needs triangle indices, so the outline is ear-clipped into triangles first.
      ShortArray triangles = earClippingTriangulator.computeTriangles(points, 0, points.length);
      PolygonRegion polyReg = new PolygonRegion(new TextureRegion(texW), points, triangles.toArray());
      PolygonSprite poly = new PolygonSprite(polyReg);
      GLFrameBuffer.FrameBufferBuilder frameBufferBuilder = new GLFrameBuffer.FrameBufferBuilder((int) back.getWidth(), (int) back.getHeight());
      frameBufferBuilder.addBasicColorTextureAttachment(Pixmap.Format.RGBA4444);
      final FrameBuffer frameBuffer = frameBufferBuilder.build();
      scratchFBOs.add(frameBuffer);

      // The region is flipped vertically because framebuffer textures read upside down when drawn
      // through a batch.
      TextureRegion fboRegion = new TextureRegion(frameBuffer.getColorBufferTexture());
      scratchRegions.add(fboRegion);
      fboRegion.flip(false, true);
      frameBuffer.begin();
      // The clear uses zero alpha, so only the polygon is opaque and covers the filled letter.
      Gdx.gl.glClearColor(1, 1, 1, 0);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      pgb.begin();
      poly.draw(pgb);
      pgb.end();
      frameBuffer.end();
    }
    // The masks are drawn into their buffers once; the white texture and the batch are done.
    texW.dispose();
    pgb.dispose();
  }

  /**
   * Builds one spline per stroke, then the masks and the fruit and start positions for stroke 0.
   */
  private void createPath() {
    letterPath = Utils.getLetterPath(name);
    paths = new Array<CatmullRomSpline<Vector2>>(letterPath.getPaths().size());

    for (int i = 0; i < letterPath.getPaths().size(); i++) {
      paths.add(new CatmullRomSpline<Vector2>(letterPath.getPaths().get(i).getPoints(), false));
    }

    createMask(letterPath);
    calculatePathPositions();
  }

  /**
   * Installed only by drawStart once the intro ends. Each handler first returns early through
   * isNoTouch while the scene is blocked.
   */
  private void setInputProcessor() {
    Gdx.input.setInputProcessor(new InputAdapter() {
      @Override
      public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        if(isNoTouch()){
          return true;
        }
        pressedTime = 0;
        // A large negative value keeps the idle timer far below WAITING_TERM until touchUp resets
        // it to 0.
        waitingTime = -8000;

        touchPosition.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        // unproject maps the screen pixel into the camera's world units, where the sprites' bounds
        // live.
        camera.unproject(touchPosition);
        drag.set(touchPosition.x, touchPosition.y);

        // The press counts as grabbing the bug only when it starts inside the bug's current
        // bounds.
        bugTouch = bug.getBoundingRectangle().contains(drag);
        if (bugTouch) {
          touchSnd.play(1);
        }

        return super.touchDown(screenX, screenY, pointer, button);
      }

      @Override
      public boolean touchDragged(int screenX, int screenY, int pointer) {
        if(isNoTouch()){
          return true;
        }
        pressedTime = 0;

        dragPosition.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(dragPosition);
        drag.set(dragPosition.x, dragPosition.y);

        // touchPosition is reused here to hold the bug's centre in world units.
        touchPosition.set(bug.getX() + bug.getWidth() / 2, bug.getY() + bug.getHeight() / 2, 0);

        float distance = Vector2.dst(touchPosition.x, touchPosition.y, dragPosition.x, dragPosition.y);

        // Drags within 12 * grassScale of the bug's centre (24 units at scale 2) are too short to
        // give a direction and are ignored.
        if (distance < grassScale * 12) {
          return true;
        }

        // Compares the stroke's tangent angle at the bug with the drag direction; both are in
        // degrees, and bearing flips y to match the path's downward y.
        temp = paths.get(currentPath).derivativeAt(temp, current.x);
        double dragBearing = bearing(touchPosition.x, touchPosition.y, drag.x, drag.y);
        double difference = Math.abs(temp.angle() - dragBearing);

        // Within 89 degrees of the stroke direction, allowing wraparound: tangent 350 and drag 10
        // differ by 340, which is above 269, so the drag is accepted.
        if (difference < 89 || difference > 269) {
          if (bugTouch) {
            // Measures from the point one lineStep behind the bug, so moveTo starts its search
            // with the finger's distance to that point.
            temp = paths.get(currentPath).valueAt(temp, current.x - lineStep);
            temp.set(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY);

            float dragged = Vector2.dst(drag.x, drag.y, temp.x, temp.y);
            final float targetX = moveTo(drag, current.x, dragged);

            // The tween is faster for longer drags: 0.1 s when dragged is 50, 0.025 s when it is
            // 200. If the tween stops short, its completion callback snaps current.x onto the
            // target.
            moveTween = Tween.to(current, Vector2Accessor.POSITION_X, (100f / dragged) * 0.05f).target(targetX).setCallback(new TweenCallback() {
              @Override
              public void onEvent(int type, BaseTween<?> source) {
                if(type == TweenCallback.COMPLETE) {
                  if(current.x < targetX){
                    current.set(targetX, current.y);
                  }
                }
              }
            }).start(game.tween);

            // Uses current.x as earlier tweens have left it. Past 0.85 the stroke's end is wiped
            // and input is blocked. Middle strokes play OUT, and updateAnimation calls
            // pathCompleted when OUT ends; the last stroke goes straight to pathCompleted, which
            // starts FINAL.
            if (current.x > 0.85f) {
              eraseEndOfCurrent();
              showingAnimation = true;
              if(currentPath != paths.size - 1){
                changeAnimation(Interact.OUT);
              } else {
                pathCompleted();
              }
              return true;
            }
          }
        } else {
          // A drag against the stroke direction that leaves the bug while holding it plays NO.
          if (bug.getBoundingRectangle().contains(drag) == false) {
            if (bugTouch) {
              changeAnimation(Interact.NO);
            }
          }
        }

        // A drag that starts elsewhere but reaches the bug grabs it from then on.
        if(bugTouch == false){
          bugTouch = bug.getBoundingRectangle().contains(drag);
        }

        return true;
      }

      @Override
      public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if(isNoTouch()){
          return true;
        }
        // Releasing restarts the idle clock, so WAIT comes 7 s after the last release.
        waitingTime = 0;

        touchPosition.set(Gdx.input.getX(), Gdx.input.getY(), 0);
        camera.unproject(touchPosition);
        if (homeBtn.getBoundingRectangle().contains(touchPosition.x, touchPosition.y)) {
          homeClick();
        } else if (nextBtn.getBoundingRectangle().contains(touchPosition.x, touchPosition.y)) {
          nextClick();
        }

        // A quick tap jumps the bug if it was pressed, or plays ATTENTION otherwise, unless NO is
        // playing.
        if (pressedTime < 0.3f && animator.interact != Interact.NO) {
          changeAnimation(bugTouch ?  Interact.JUMP : Interact.ATTENTION);
          return true;
        }

        // Releasing during a move or a long press returns the bug to IDLE, or to ATTENTION when it
        // was not held.
        if (animator.interact == Interact.YES || animator.interact == Interact.PRESSURE) {
          changeAnimation(bugTouch ?  Interact.IDLE : Interact.ATTENTION);
        }
        return super.touchUp(screenX, screenY, pointer, button);
      }
    });
  }

  /**
   * bug is null until the first drawBug, so input before that first frame is ignored as well.
   */
  private boolean isNoTouch(){
    return !game.playDrawScene || showingAnimation || !started || bug == null;
  }

  /**
   * Stamps the brush at steps of 0.01 from 0.92 to just past 1, wiping the stroke's tail, which
   * the bug never drags through.
   */
  private void eraseEndOfCurrent() {
    for(float i = 0.92f; i <= 1.05f; i += 0.01f){
      erase(i);
    }
  }

  /**
   * Returns degrees in 0 to 360, with the y difference reversed so that angles grow clockwise in
   * world space. Example: from (0, 0) to (0, -10) gives atan2(10, 0), which is 90.
   */
  private double bearing(double sx, double sy, double ex, double ey) {
    double value = Math.atan2((sy - ey), (ex - sx));
    double degrees = value < 0 ? value + 2.0 * Math.PI : value;
    return (180.0 / Math.PI) * degrees;
  }

  @Override
  public void render(float delta) {
    // While the scene is inactive, for example after dispose, render only clears to white.
    if (!game.playDrawScene) {
      Gdx.gl.glClearColor(1, 1, 1, 1);
      Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
      return;
    }
    if (started == false) {
      drawStart(delta);
      return;
    }

    // The grass swap checks run only during the first ten seconds of startStateTime.
    if(startStateTime < 10)
      setGrassAnimation();

    // Tweens advance before drawing, so the bug's position this frame already includes moveTween's
    // step.
    game.tween.update(delta);
    updateAnimation();

    Gdx.gl.glClearColor(1, 1, 1, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    if(videoReady) videoPlayerAndroid.render();

    // Draws into game.fb when leaving the scene or while the video plays, so the frame can be kept
    // in frameTexture.
    if(screenState != LettersGame.CURRENT_SCREEN || (videoPlayerAndroid.isPlaying() && videoPlayerAndroid.isBuffered())) {
      game.fb.begin();
      game.fbUse = true;
    }
    game.batch.begin();
    // With the video ready the clear is transparent, so areas with nothing drawn leave the video
    // frame visible when the captured frame is blended over it.
    if(!videoReady)
      Gdx.gl.glClearColor(1, 1, 1, 1);
    else
      Gdx.gl.glClearColor(0, 0, 0, 0);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

    if(videoPlayerAndroid.isPlaying() && videoPlayerAndroid.isBuffered() && kidStateTime > 0.4f) {
      videoReady = true;
    }

    camera.update();
    // Reset every frame because eraseMask changes the batch's projection and blend function.
    game.batch.setProjectionMatrix(camera.combined);
    game.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
    game.batch.enableBlending();
    game.batch.setColor(Color.WHITE);

    back.draw(game.batch);

    // Only masks of the current and later strokes are drawn over the filled letter; pathCompleted
    // disposes earlier ones and they are skipped here.
    for (int i = 0; i < scratchRegions.size(); i++) {
      if (i >= currentPath) {
        TextureRegion fboRegion = scratchRegions.get(i);
        fboRegion.getTexture().setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        fboRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        float w = fboRegion.getTexture().getWidth();
        float h = fboRegion.getTexture().getHeight();
        float x = back.getX();
        float y = back.getY();
        game.batch.draw(fboRegion, x, y, w, h);
      }
    }

    // Order sets the layering: ground and characters, then dots, the outline, the fruit and the
    // bug on top, and the buttons only until the video is ready.
    drawBottom();
    drawDots();
    letter.draw(game.batch);
    drawFruit();
    drawBug();
    if(!videoReady){
      homeBtn.draw(game.batch);
      nextBtn.draw(game.batch);
    }

    game.batch.end();
    if(game.fbUse){
      game.fb.end();
      game.fbUse = false;
      // Wraps the buffer's texture, flipped like the masks, and draws it to the screen; the same
      // region goes to the next scene.
      frameTexture = new TextureRegion(game.fb.getColorBufferTexture());
      frameTexture.flip(false, true);
      game.batch.begin();
      game.batch.draw(frameTexture, 0, 0, WORLD_WIDTH, WORLD_HEIGHT);
      game.batch.end();
    }

    // Switching happens after drawing so frameTexture holds this last frame.
    if(screenState != LettersGame.CURRENT_SCREEN){
      changeScreen();
    }

    // The clocks advance only after drawing, so this frame used the previous times.
    applyDelta(delta);

    // After a WAIT, waitingTime drops to -7, so the next WAIT needs 14 more idle seconds.
    if (waitingTime > WAITING_TERM && animator.interact != Interact.FINAL) {
      changeAnimation(Interact.WAIT);
      waitingTime = -1 * WAITING_TERM;
    }

    // pressedTime grows only while a finger is down; after 0.6 s on the bug it becomes PRESSURE,
    // unless NO is playing.
    if (Gdx.input.isTouched() && !showingAnimation) {
      if ((pressedTime += delta) > 0.6f && bugTouch){
        if(animator.interact != Interact.NO) {
          changeAnimation(Interact.PRESSURE);
        }
      }
    }

    // The Android back key requests the home screen; changeScreen acts at the end of the next
    // frame.
    if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
      screenState = LettersGame.HOME_SCREEN;
    }
  }

  /**
   * Plays the letter intro frame by frame. When it ends, this method unloads the intro atlas,
   * marks the scene started, installs input, plays APPEAR, puts back the static outline sprite and
   * starts the music.
   */
  private void drawStart(float delta) {
    if (letterAnimation.isAnimationFinished(startStateTime)) {
      game.assets.unloadAtlas(letterType.name() + ".txt", Utils.isFreeLetter(letterType));
      started = true;
      setInputProcessor();

      changeAnimation(Interact.APPEAR);
      letter = new Sprite(game.assets.getTexture(name.toUpperCase() + ".png", Utils.isFreeLetter(letterType)));
      letter.setSize(letter.getWidth()/letter.getHeight() * letterH, letterH);
      setPositionForLetter(letter);

      game.playMusic();
      return;
    }

    keyFrame = letterAnimation.getKeyFrame(startStateTime, false);
    // Each intro frame is scaled to letterH from its packed height, so frames keep the same
    // height.
    float frameScale = letterH / keyFrame.getRotatedPackedHeight();
    letter = new Sprite(keyFrame);
    float frameWidth = keyFrame.getRotatedPackedWidth() * frameScale;
    letter.setSize(frameWidth, letterH);

    float centerX = WORLD_WIDTH / 2;
    float centerY = WORLD_HEIGHT * 0.56f;
    // The pivot is the distance from the trimmed region's corner to the untrimmed centre: with
    // originalWidth 200 and offsetX 30 it is 70 * frameScale. Frames are then placed so that
    // centre stays fixed.
    float pivotLeft = (keyFrame.originalWidth / 2 - keyFrame.offsetX) * frameScale;
    float pivotBottom = (keyFrame.originalHeight / 2 - keyFrame.offsetY) * frameScale;
    letter.setBounds(centerX - pivotLeft, centerY - pivotBottom, frameWidth, letterH);

    letter.setOrigin(pivotLeft, pivotBottom);

    if (keyFrame.rotate) {
      letter.rotate90(true);
    }

    camera.update();
    game.batch.setProjectionMatrix(camera.combined);
    game.batch.begin();

    Gdx.gl.glClearColor(1, 1, 1, 1);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    letter.draw(game.batch);

    TextureAtlas.AtlasRegion keyFrame = grassBackAnimation.getKeyFrame(startStateTime);
    float grassOffsetY = -10 * grassScale;

    drawKeyFrame(keyFrame, 0, grassOffsetY, 0, grassScale);

    TextureAtlas.AtlasRegion keyFrameF = grassFrontAnimation.getKeyFrame(startStateTime);
    grassOffsetY = -10 * grassScale;

    drawKeyFrame(keyFrameF, 0, grassOffsetY, 0, grassScale);

    game.batch.end();

    // applyDelta does not run before the start, so the intro clock is advanced here.
    startStateTime += delta;
  }

  private void applyDelta(float delta) {
    waitingTime +=  delta;
    stateTime += delta;
    kidStateTime += delta;
    fruitStateTime += delta;
    bugStateTime += delta;
    startStateTime += delta;
    dotsTime += delta;
    // Example: dotsTime 1.0 and a cycle of 0.33 s give currentDot 3.
    currentDot = (int) (dotsTime/dotAnimationTotalDuration);
  }

  private void setGrassAnimation() {
    // When an intro clip finishes, it is swapped for a looping idle clip and its atlas is
    // unloaded.
    if(grassFrontAnimation.isAnimationFinished(startStateTime)) {
      grassFrontAnimation = new Animation<TextureAtlas.AtlasRegion>(0.066f, grassFrontAtlasIdle.findRegions("grass_front_idle"), Animation.PlayMode.LOOP);
      game.assets.unloadAtlas( "grass_front_in.txt", true);
    }

    // stateTime drives only the bush, so it is reset to 0 when the bush clip is rebuilt.
    if(bushAnimation.isAnimationFinished(stateTime)) {
      bushAnimation = new Animation<TextureAtlas.AtlasRegion>(0.066f, bushAtlas.findRegions(letterType.bush + "_idle/" + letterType.bush + "_idle"), Animation.PlayMode.LOOP);
      stateTime = 0;
    }

    if(grassBackAnimation.isAnimationFinished(startStateTime)) {
      grassBackAnimation = new Animation<TextureAtlas.AtlasRegion>(0.066f, grassBackAtlasIdle.findRegions("grass_back_idle"), Animation.PlayMode.LOOP);
      game.assets.unloadAtlas("grass_back_in.txt", true);
    }
  }

  /**
   * Draws the dots still ahead of the bug on the current stroke, one of them animated, the rest
   * resting.
   */
  private void drawDots() {
    int dots = letterPath.getDots().get(currentPath);

    if(dots == 0) return;

    // phase walks one dot per animation cycle. greenDotId is the dot index at the bug's position.
    int phase = currentDot % dots;
    int greenDotId = (int) (dots * current.x) % dots;
    // Unless the bug is moving, phase is wrapped into the dots ahead of the bug. With 10 dots and
    // current.x 0.35, greenDotId is 3; phase 1 becomes 1 % 7 + 3, which is 4.
    if (phase < greenDotId && animator.interact != Interact.YES) {
      phase = phase % (dots - greenDotId);
      phase += greenDotId;
    }
    // With fruitPathPosition 0.9: dotStart is 1 - 0.1 * 2.7 = 0.73, and with currentStartPos 0.015
    // and 10 dots the spacing is 0.715 / 11, which is 0.065.
    float dotStart = 1f - (1f - fruitPathPosition) * (3.0f * fruitPathPosition);
    float distance = (dotStart - currentStartPos) / (dots + 1);

    float startDotPoint = 1f - fruitPathPosition;
    if (letterType.equals(Letter.Y)) {
      if (currentPath == 0 || currentPath == 1) {
        distance *= 1.1f;
        startDotPoint -= 0.06f;
      }
    }

    for (int i = dots - 1; i >= 0; i--) {
      // Dots appear about 4.5 per second as dotsTime grows from 0, highest index first in the
      // loop.
      if (i < 4.5 * dotsTime) {
        // With the numbers above, dot 0 sits at 0.9 * 1.45 * 0.1 + 0.065 + 0.015, about 0.21,
        // before the per-letter shift.
        float place =  moveCloserToBug(fruitPathPosition * 1.45f * startDotPoint + (i + 1) * distance + currentStartPos);
        // Dots no more than two lineSteps ahead of the bug are skipped, so traced dots disappear.
        if (place - lineStep * 2 > current.x) {
          temp = paths.get(currentPath).valueAt(temp, place);

          if (i == phase) {
            dot = new Sprite(dotAnimation.getKeyFrame(dotsTime, true));
          } else {
            dot = new Sprite(defaultDot);
          }

          dot.setCenter(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY);
          dot.setOriginCenter();
          dot.setScale(grassScale);
          dot.draw(game.batch);
        }
      }
    }
  }

  /**
   * Shifts dot positions back along the stroke by a fixed amount for the listed letters and
   * strokes; the compound assignment returns the reduced value.
   */
  private float moveCloserToBug(float startDotPoint) {
    if (Letter.B.equals(letterType)) {
      if (currentPath == 0) {
        return startDotPoint -= 0.03f;
      }
    }
    if (Letter.D.equals(letterType)) {
      if (currentPath == 0) {
        return startDotPoint -= 0.03f;
      }
    }
    if (Letter.I.equals(letterType)) {
      if (currentPath == 0) {
        return startDotPoint -= 0.03f;
      }
    }
    if (Letter.N.equals(letterType)) {
      if (currentPath == 0) {
        return startDotPoint -= 0.03f;
      }
      if (currentPath == 2) {
        return startDotPoint -= 0.03f;
      }
    }
    if (Letter.U.equals(letterType)) {
      return startDotPoint -= 0.015f;
    }
    if (Letter.V.equals(letterType)) {
      return startDotPoint -= 0.02f;
    }
    if (Letter.O.equals(letterType)) {
      return startDotPoint -= 0.025f;
    }
    if (Letter.Q.equals(letterType)) {
      return startDotPoint -= 0.025f;
    }
    if (Letter.K.equals(letterType)) {
      if (currentPath == 0) {
        return startDotPoint -= 0.02f;
      }
    }
    return startDotPoint;
  }

  private void drawFruit() {
    // Once FINAL's fruit clip has ended, the fruit stays hidden.
    if (animator.interact == Interact.FINAL && fruitAnimation.isAnimationFinished(fruitStateTime)) {
      return;
    }
    temp = paths.get(currentPath).valueAt(temp, fruitPathPosition);

    // Normal size is grassScale * 2.0625 / fruitScale, and 1.7 is used as the divisor during OUT
    // and FINAL. At grassScale 2 and fruitScale 2.85 that is about 1.45 normally and 2.43 while
    // eaten.
    float fScaled = grassScale * 2.0625f / (animator.interact != Interact.OUT &&
        animator.interact != Interact.FINAL ? fruitScale : 1.7f);

    if ((letterType.equals(Letter.T) && currentPath == 0) ||
        (letterType.equals(Letter.G) && currentPath == 1)) {
      fScaled *= 0.83f;
    }
    keyFrame = fruitAnimation.getKeyFrame(fruitStateTime, false);
    fruit = new Sprite(keyFrame);
    float widthFruit = keyFrame.getRotatedPackedWidth() * fScaled;
    float heightFruit = keyFrame.getRotatedPackedHeight() * fScaled;

    fruit.setSize(widthFruit, heightFruit);

    float xFruit = startX + temp.x * scaleXY;
    if (Letter.V.equals(letterType)) {
      if (currentPath == 0) {
        xFruit += grassScale * 6;
      }
    }
    float yFruit = startY + WORLD_HEIGHT - temp.y * scaleXY;

    float pivotLeft = (keyFrame.originalWidth / 2 - keyFrame.offsetX) * fScaled;
    float pivotBottom = (keyFrame.originalHeight / 2 - keyFrame.offsetY) * fScaled;

    // Berries are centred on the path point by their packed size instead of by pivot. The J
    // blueberry and S are raised by 20 * fScaled.
    if(letterType.fruit.equals("blueberry") || letterType.fruit.equals("strawberry")) {
      fruit.setBounds(xFruit - widthFruit / 2, yFruit - heightFruit / 2, widthFruit, heightFruit);
      if ((letterType.fruit.equals("blueberry") && letterType.equals(Letter.J))
          || (letterType.equals(Letter.S))) {
        fruit.setBounds(xFruit - widthFruit / 2, yFruit + fScaled * 20 - heightFruit / 2, widthFruit, heightFruit);
      }
    } else {
      fruit.setBounds(xFruit - pivotLeft, yFruit - pivotBottom, widthFruit, heightFruit);
    }

    fruit.setOrigin(pivotLeft, pivotBottom);
    if (keyFrame.rotate) {
      fruit.rotate90(true);
    }

    fruit.draw(game.batch);
  }


  private void drawBug() {
    // Once FINAL's bug clip has ended, the bug is no longer drawn.
    if (animator.interact == Interact.FINAL && bugAnimation.isAnimationFinished(bugStateTime)) {
      return;
    }
    keyFrame = bugAnimation.getKeyFrame(bugStateTime, false);
    // A new sprite each frame also refreshes the bounds the touch handlers test against.
    bug = new Sprite(keyFrame);
    float widthBug = keyFrame.getRotatedPackedWidth() * grassScale;
    float heightBug = keyFrame.getRotatedPackedHeight() * grassScale;

    bug.setSize(widthBug, heightBug);

    // The bug is drawn three lineSteps ahead of current.x and turned to the tangent four steps
    // ahead.
    temp = paths.get(currentPath).valueAt(temp, current.x + lineStep * 3f);
    float xBug = startX + temp.x * scaleXY;
    float yBug = startY + WORLD_HEIGHT - temp.y * scaleXY;
    float pivotLeft = (keyFrame.originalWidth / 2 - keyFrame.offsetX) * grassScale;
    float pivotBottom = (keyFrame.originalHeight / 2 - keyFrame.offsetY) * grassScale;
    bug.setBounds(xBug - pivotLeft, yBug - pivotBottom, widthBug, heightBug);
    bug.setOrigin(pivotLeft, pivotBottom);
    if (keyFrame.rotate) {
      bug.rotate90(true);
    }

    tempAngle = paths.get(currentPath).derivativeAt(tempAngle, current.x + lineStep * 4f);

    // Adds to any 90-degree turn from a rotated atlas region; 90 minus the tangent angle aligns
    // the art with the stroke.
    bug.setRotation(bug.getRotation() + 90 - tempAngle.angle());
    bug.draw(game.batch);
  }

  /**
   * Ground layer, back to front: a green strip 95 * grassScale high, back grass, the kid, the
   * bush, then front grass overlapping them.
   */
  private void drawBottom() {
    game.batch.draw(green, 0, 0, WORLD_WIDTH, 95 * grassScale);

    TextureAtlas.AtlasRegion keyFrame = grassBackAnimation.getKeyFrame(startStateTime);
    float grassOffsetY = -10 * grassScale;
    drawKeyFrame(keyFrame, 0, grassOffsetY, 0, grassScale);

    this.keyFrame = kidAnimation.getKeyFrame(kidStateTime, false);
    // The kid "ava" stands at the right edge and the bush moves to the left; for other kids the
    // sides swap.
    float kidOffsetX = letterType.kid.equals("ava") ? WORLD_WIDTH - this.keyFrame.originalWidth * grassScale : 0;

    drawKeyFrame(this.keyFrame, kidOffsetX, 0, 0, grassScale);

    this.keyFrame = bushAnimation.getKeyFrame(stateTime, false);
    float xOffsetBush = letterType.kid.equals("ava") ? 0 : WORLD_WIDTH - this.keyFrame.originalWidth * grassScale;

    float yOffsetBush = letterType.bush.equals("berry") ? 13 * grassScale : 0 ;
        yOffsetBush = letterType.bush.equals("flowers") ? -10 * grassScale : yOffsetBush ;

    drawKeyFrame(this.keyFrame, xOffsetBush, yOffsetBush, 0, grassScale);

    TextureAtlas.AtlasRegion keyFrameF = grassFrontAnimation.getKeyFrame(startStateTime);
    float grassOffsetYF = -10 * grassScale;
    drawKeyFrame(keyFrameF, 0, grassOffsetYF, 0, grassScale);
  }

  /**
   * Draws a trimmed atlas region at its untrimmed offset, scaled about its bottom-left corner.
   * Rotated packed regions are drawn at -90 degrees with width and height swapped and y raised by
   * the scaled height.
   */
  private void drawKeyFrame(TextureAtlas.AtlasRegion keyFrame, float x, float y, int degrees, float scale) {
    float posY = keyFrame.offsetY * scale + y;
    float posX = keyFrame.offsetX * scale + x;
    float width = keyFrame.getRotatedPackedWidth();
    float height = keyFrame.getRotatedPackedHeight();

    if(keyFrame.rotate) {
      degrees -= 90;
      posY += keyFrame.getRotatedPackedHeight() * scale;
      width = keyFrame.getRotatedPackedHeight();
      height = keyFrame.getRotatedPackedWidth();
    }
    game.batch.draw(keyFrame, posX, posY, 0, 0, width, height, scale, scale, degrees);
  }

  private void changeAnimation(Interact nextInter) {
    // FINAL is terminal: no later change is accepted once it is set, and nothing changes while the
    // scene is inactive.
    if (game.playDrawScene == false || animator.interact == Interact.FINAL) return;

    if (nextInter == Interact.FINAL) {
      // Picks one of five videos at random; MathUtils.random(1, 5) includes both ends.
      FileHandle videoAsset = game.assets.getVideoAsset("n" + MathUtils.random(1, 5) + ".m4v");

      try {
        videoPlayerAndroid.play(videoAsset);
        victorySnd.play(1);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }

    // Repeating the current interaction does not restart its clips or sounds.
    if(animator.interact == nextInter){
      return;
    }

    animator.change(nextInter);

    // Only the parts the animator reports as changed reload their clip and restart their clock.
    if (animator.hasFruit()) {
      fruitStateTime = 0;
      fruitAnimation = animator.fruit(fruitAtlas, letterType.fruit);
    }

    if (animator.hasBug()) {
      bugStateTime = 0;
      bugAnimation = animator.bug(bugAtlas, letterType.bug);
    }

    if (animator.hasKid()) {
      kidStateTime = 0;
      kidAnimation = animator.kid(kidAtlas, letterType.kid);
    }

    changeSound(nextInter);
  }

  /**
   * Stops the looping and overlapping sounds first, so each interaction starts from silence.
   */
  private void changeSound(Interact nextInter) {
    stopSnds();
    switch (nextInter) {
      case ATTENTION:
        kidCore.play(1);
        break;
      case JUMP:
        jumpSnd.play(1);
        break;
      case IN:
        inSnd.play(1);
        break;
      case OUT:
        eatSnd.play(1);
        // The disappear sound follows the eat sound after a 0.5 s pause, driven by game.tween,
        // which render updates.
        Timeline timeline = Timeline.createSequence();
        timeline.beginSequence();
        timeline.pushPause(0.5f);
        timeline.end();
        timeline.setCallback(new TweenCallback() {
          @Override
          public void onEvent(int type, BaseTween<?> source) {
            if(type == TweenCallback.COMPLETE) {
              outSnd.play(1);
            }
          }
        }).start(game.tween);
        Gdx.input.vibrate(500);
        break;
      case FINAL:
        eatSnd.play(1);
        Gdx.input.vibrate(500);
        break;
      case NO:
        noSnd.play(1);
        break;
      case PRESSURE:
        pressSnd1.play(1);
        pressCount = 0;
        break;
      case YES:
        // Run and move sounds loop until the next stopSnds call.
        runSnd.loop(1);
        moveSnd.loop(1);
        break;
      case WAIT:
        yesSnd.play(1);
        break;
      default:
      // Do nothing
    }
  }

  /**
   * Stops every sound field except eat, touch and victory.
   */
  private void stopSnds() {
    jumpSnd.stop();
    noSnd.stop();
    pressSnd1.stop();
    pressSnd2.stop();
    pressSnd3.stop();
    runSnd.stop();
    moveSnd.stop();
    yesSnd.stop();
    wingsSnd.stop();
    inSnd.stop();
    outSnd.stop();
    kidCore.stop();
  }

  /**
   * Advances each character to its next clip when the current clip ends. The fruit and bug stop
   * advancing in FINAL, so drawFruit and drawBug can hide them.
   */
  private void updateAnimation() {
    if (kidAnimation.isAnimationFinished(kidStateTime)) {
      kidStateTime = 0;
      animator.nextKid();
      kidAnimation = animator.kid(kidAtlas, letterType.kid);
    }

    if (fruitAnimation.isAnimationFinished(fruitStateTime) &&
        animator.interact != Interact.FINAL) {
      fruitStateTime = 0;
      animator.nextFruit();
      fruitAnimation = animator.fruit(fruitAtlas, letterType.fruit);
    }
    if (bugAnimation.isAnimationFinished(bugStateTime) &&
        animator.interact != Interact.FINAL) {
      // The end of OUT is what moves play on to the next stroke.
      if (animator.interact == Interact.OUT) {
        pathCompleted();
      } else {
        // Each repeat of PRESSURE steps the press sound from the first to the second to the third;
        // it then stays on the third.
        if(animator.interact == Interact.PRESSURE){
          if(pressCount == 0){
            pressSnd1.stop();
            pressSnd2.play(1);
            pressCount = 1;
          } else if (pressCount == 1){
            pressSnd2.stop();
            pressSnd3.play(1);
            pressCount = 2;
          }
        }
        bugStateTime = 0;
        animator.nextBug();
        bugAnimation = animator.bug(bugAtlas, letterType.bug);
      }
    }
  }

  /**
   * Stamps the brush at one spline parameter, turned to the stroke's tangent there.
   */
  private void erase(float pathPosition) {
    temp = paths.get(currentPath).valueAt(temp, pathPosition);
    tempAngle = paths.get(currentPath).derivativeAt(tempAngle, pathPosition);

    eraseMask(temp, tempAngle);
  }

  /**
   * Walks forward from init one lineStep at a time while the finger's distance to the path point
   * keeps shrinking. When it grows, the closest point has been passed: that point is stamped, YES
   * plays, and the larger of it and current.x is returned, so the bug never moves back. If the
   * finger is more than 70 * grassScale away (140 at scale 2), the bug is released with NO and
   * stays put.
   */
  private float moveTo(Vector2 touch, float init, float dst) {
    for(float i = init; ; i = i + lineStep){
      temp = paths.get(currentPath).valueAt(temp, i);
      temp.set(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY);
      float distance = Vector2.dst(touch.x, touch.y, temp.x, temp.y);
      if(distance > dst){
        temp = paths.get(currentPath).valueAt(temp, i);
        tempAngle = paths.get(currentPath).derivativeAt(tempAngle, i);

        float max = Math.max(i, this.current.x);
        eraseMask(temp, tempAngle);
        changeAnimation(Interact.YES);
        return max;
      } else if(distance > grassScale * 70){
        if (bugTouch) {
          changeAnimation(Interact.NO);
        }
        bugTouch = false;
        return this.current.x;
      }
      dst = distance;
    }
  }

  /**
   * Moves to the next stroke and unblocks input. After the last stroke it plays FINAL, removes
   * input, and keeps currentPath on the last index with current.x at 1 so drawing still has a
   * valid stroke.
   */
  private void pathCompleted() {
    currentPath++;
    current.x = PATH_START_POINT;
    showingAnimation = false;
    if(currentPath == paths.size) {
      changeAnimation(Interact.FINAL);
      Gdx.input.setInputProcessor(null);
      currentPath--;
      current.x = 1;
    } else {
      calculatePathPositions();
      changeAnimation(Interact.IN);
    }

    // With one stroke, the final branch leaves currentPath at 0, so the index would be -1 and
    // nothing is freed here.
    if (currentPath - 1 < 0 || (currentPath - 1) >= paths.size) {
      return;
    }

    scratchRegions.get(currentPath -1).getTexture().dispose();
    scratchFBOs.get(currentPath - 1).end();
    scratchFBOs.get(currentPath - 1).dispose();
  }

  /**
   * Sets the fruit's parameter so it sits back from the stroke's end by its radius along the final
   * chord. Some letters get fixed offsets and different start points, and currentStartPos records
   * the result.
   */
  private void calculatePathPositions() {
    CatmullRomSpline<Vector2> path = paths.get(currentPath);

    temp = path.valueAt(temp, 0.9f);
    tempAngle = path.valueAt(tempAngle, 1);

    float fromX = startX + temp.x * scaleXY;
    float fromY = startY + WORLD_HEIGHT - temp.y * scaleXY;
    float toX = startX + tempAngle.x * scaleXY;
    float toY = startY + WORLD_HEIGHT - tempAngle.y * scaleXY;

    // The chord from parameter 0.9 to 1 in world units gives both the length and the direction
    // passed to the fruit's radius lookup.
    float length = Vector2.dst(fromX, fromY, toX, toY);
    double direction = bearing(fromX, fromY, toX, toY);
    float fruitRadiusRatio = Fruit.valueOf(letterType.fruit.toUpperCase()).getRadius(direction);
    // Example: radius 50, grassScale 2, fruitScale 2.85 and length 100 give 1 - 50 * 2 / 2.85 /
    // 100 * 0.1, about 0.965.
    fruitPathPosition = 1 - fruitRadiusRatio * grassScale / fruitScale / length * 0.1f;
    if (letterType.equals(Letter.A)) {
      if(currentPath == 2) {
        fruitPathPosition -= 0.03f;
      }
    } else if (letterType.equals(Letter.Y)) {
      if (currentPath == 0 || currentPath == 1) {
        fruitPathPosition -= 0.07f;
      }
    } else if (letterType.equals(Letter.K)) {
      if (currentPath == 1) {
        fruitPathPosition -= 0.02f;
      }
    } else if (letterType.equals(Letter.D)) {
      if (currentPath == 1) {
        current.x = 0;
      }
    } else if (letterType.equals(Letter.B)) {
      if (currentPath == 1 || currentPath == 2) {
        current.x = 0;
      } else {
        current.x = -0.01f;
      }
    } else if (letterType.equals(Letter.F)) {
      if (currentPath == 1 || currentPath == 2) {
        current.x = 0;
      }
    } else if (letterType.equals(Letter.Q)) {
      if (currentPath == 0) {
        current.x = 0.065f;
        fruitPathPosition -= 0.03f;
      }
    } else if (letterType.equals(Letter.O)) {
      if (currentPath == 0) {
        current.x = 0.065f;
        fruitPathPosition -= 0.04f;
      }
    } else if (letterType.equals(Letter.N)) {
      if(currentPath == 2) {
        current.x = 0.13f;
      }
    } else if (letterType.equals(Letter.V)) {
      if(currentPath == 1) {
        current.x = 0.13f;
      }
    } else if (letterType.equals(Letter.W)) {
      if(currentPath == 1 || currentPath == 3) {
        current.x = 0.13f;
      }
    }

    currentStartPos = current.x;
  }

  /**
   * Changes the passed vector to world units, then maps the filled sprite's rectangle onto the
   * mask buffer, which has the same size.
   */
  private void eraseMask(Vector2 temp, Vector2 tempAngle) {
    temp.set(startX + temp.x * scaleXY, startY + WORLD_HEIGHT - temp.y * scaleXY);

    game.batch.getProjectionMatrix().setToOrtho2D(back.getX(), back.getY(), back.getWidth(), back.getHeight());

    scratchFBOs.get(currentPath).begin();
    // GL_ZERO with ONE_MINUS_SRC_ALPHA multiplies the mask by one minus the brush alpha. The
    // opaque half clears the mask; the transparent half leaves it.
    game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA);
    game.batch.enableBlending();
    game.batch.begin();

    // The brush turns about its own centre to 90 minus the tangent angle, so its opaque half
    // follows the stroke direction.
    game.batch.draw(clearBrush, temp.x - eraseWidth / 2, temp.y - eraseHeight / 2,
        eraseWidth / 2, eraseHeight / 2, eraseWidth, eraseHeight,
        1, 1, 90 - tempAngle.angle());

    game.batch.end();
    scratchFBOs.get(currentPath).end();

    // The first stroke of X also clears the crossing part of the second stroke's mask
    if (Letter.X.equals(letterType)) {
      if (currentPath == 0) {
        scratchFBOs.get(1).begin();
        game.batch.setBlendFunction(GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_ALPHA);
        game.batch.enableBlending();
        game.batch.begin();

        game.batch.draw(clearBrush, temp.x - eraseWidth / 2, temp.y - eraseHeight / 2,
            eraseWidth / 2, eraseHeight / 2, eraseWidth, eraseHeight, 1, 1, 90 - tempAngle.angle());

        game.batch.end();
        scratchFBOs.get(1).end();
      }
    }
  }

  /**
   * Example for a 1080-high world: letterH 702, scaleXY 7.02, and startY (702 - 950.4) / 2
   * truncated to -124. startX centres the letter width horizontally.
   */
  private void calculateLetterSize() {
    letterH = WORLD_HEIGHT * 0.65f;
    letterW = back.getWidth()/back.getHeight() * letterH;
    scaleXY = letterH / 100;
    startX = (int) (WORLD_WIDTH - letterW) / 2;
    startY = (int) ((letterH - WORLD_HEIGHT * 0.88f) / 2);
  }

  /**
   * Pulses the button 10 % larger and back over two 0.15 s halves; the callback then requests the
   * next screen.
   */
  private void nextClick() {
    Tween.to(nextBtn, SpriteAccessor.SCALE_XY, 0.15f).targetRelative(0.1f, 0.1f)
        .repeatYoyo(1, 0f).ease(Quad.INOUT).setCallback(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        screenState = LettersGame.NEXT_SCREEN;
      }
    }).start(game.tween);
  }

  /**
   * Same pulse as the next button; the callback requests the home screen.
   */
  private void homeClick() {
    Tween.to(homeBtn, SpriteAccessor.SCALE_XY, 0.15f).targetRelative(0.1f, 0.1f)
        .repeatYoyo(1, 0f).ease(Quad.INOUT).setCallback(new TweenCallback() {
      @Override
      public void onEvent(int type, BaseTween<?> source) {
        screenState = LettersGame.HOME_SCREEN;
      }
    }).start(game.tween);
  }

  /**
   * Setup happens in the constructor, and drawStart installs input once the intro ends.
   */
  @Override
  public void show() {

  }

  @Override
  public void resize(int width, int height) {
  }

  @Override
  public void pause() {
  }

  @Override
  public void resume() {
  }

  @Override
  public void hide() {
  }

  @Override
  public void dispose() {
    // Marks the scene inactive first, so render only clears and changeAnimation ignores requests
    // from then on.
    game.playDrawScene = false;
    game.batch.flush();
    game.assets.unloadAtlas(letterType.fruit + ".txt", Utils.isFreeLetter(letterType.fruit));
    game.assets.unloadAtlas("pins.txt", true);
    game.assets.unloadAtlas(letterType.bug + ".txt", Utils.isFreeLetter(letterType.bug));
    game.assets.unloadAtlas(letterType.kid + ".txt", true);
    game.assets.unloadAtlas(letterType.bush + ".txt", Utils.isFreeLetter(letterType.bush));

    game.assets.unloadTexture(name.toUpperCase() + ".png", Utils.isFreeLetter(letterType));
    game.assets.unloadTexture(name.toUpperCase() + "_filled.png", Utils.isFreeLetter(letterType));

    game.music.stop();
    game.assets.unloadSound("Level_2_music_L.mp3");
    game.assets.unloadSound("Bug_jump_b1.mp3");
    game.assets.unloadSound("Bug_No_1.mp3");
    game.assets.unloadSound("Bug_Press_1.mp3");
    game.assets.unloadSound("Bug_Press_b2.mp3");
    game.assets.unloadSound("Bug_Press_b3.mp3");
    game.assets.unloadSound("Bug_Move_51.mp3");
    game.assets.unloadSound("Bug_Move_Fld_a1.mp3");
    game.assets.unloadSound("Bug_Pause_b1.mp3");
    game.assets.unloadSound("Bug_Wings_1.mp3");
    game.assets.unloadSound("Bug_eat.mp3");
    game.assets.unloadSound("Bug_appear.mp3");
    game.assets.unloadSound("Bug_disappear.mp3");
    game.assets.unloadSound("Bug_On_Tch.mp3");
    game.assets.unloadSound(letterType.kid.toLowerCase() + "_corr.mp3");

    // Repeats the choice in initSounds so the same victory file is unloaded.
    String victorySndName = "";
    switch (Utils.letterToInt(letterType) % 3) {
      case 0:
        victorySndName = "win_confeti.mp3";
        break;
      case 1:
        victorySndName = "win_balloon.mp3";
        break;
      default:
        victorySndName = "win_cake.mp3";
    }

    game.assets.unloadSound(victorySndName);

    videoPlayerAndroid.dispose();

    // Masks from currentPath onward are still live and are freed below, together with the brush
    // texture.
    paths.clear();
    // pathCompleted freed the masks of the strokes before currentPath; the rest are freed here.
    for (int i = currentPath; i < scratchFBOs.size(); i++) {
      scratchFBOs.get(i).end();
      scratchFBOs.get(i).dispose();
      scratchRegions.get(i).getTexture().dispose();
    }
    clearBrush.getTexture().dispose();
    scratchFBOs.clear();
    scratchRegions.clear();
  }
}
