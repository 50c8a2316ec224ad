/*
 * Shows a grid of letter tiles as 3D cards, each a coloured back with a letter sprite on top, and
 * reacts to touch. Dragging across tiles pulses them and plays a stepping jingle. A tap on an
 * allowed letter renders a picture into a framebuffer, slices it onto back cards and flips every
 * card in a ripple, then hands over to ScratchScene. The constructor loads the atlas, builds the
 * card batch through initTable and installs the input adapter. Touch handlers store a scaled
 * position that findCellPosition turns into a tile index, and render() advances the shared
 * game.tween manager each frame to drive every animation. The finish flag blocks input while a
 * flip runs, and colorCards, letterCards and backCards are index-aligned with World.tiles.
 */
package com.zalvatra.games.scene;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Elastic;
import aurelienribon.tweenengine.equations.Quad;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.zalvatra.core.event.BuyPremiumEvent;
import com.zalvatra.games.LettersGame;
import com.zalvatra.games.fragment.Card;
import com.zalvatra.games.fragment.CardBatch;
import com.zalvatra.games.fragment.Letter;
import com.zalvatra.games.fragment.World;
import com.zalvatra.games.tween.CardAccessor;
import com.zalvatra.games.tween.CardsAccessor;
import com.zalvatra.games.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainScene implements Screen {

    /**
     * Alpha-test cutoff for the card material, so fragments of sprite transparency below it are
     * discarded rather than blended.
     */
    private static final float ALPHA_TEST = 0.65f;
    private static final float CARD_WIDTH = 1f;
    /**
     * Seconds between a flip starting and the box sound playing; used both by the tween pause
     * timeline and by the Timer in the snapshot constructor.
     */
    public static final float LETTER_SOUND_PAUSE = 0.5f;
    /**
     * Touch point in pixels scaled by 0.75 with the origin at the top left, matching SCREEN_WIDTH
     * and SCREEN_HEIGHT so findCellPosition can divide it by tile size.
     */
    private Vector3 touchPosition = new Vector3();
    /**
     * Entry i of these three arrays belongs to tile World.tiles[i]; backCards only has entries
     * while a back batch exists.
     */
    private final Array<Card> colorCards = new Array<>(World.TILES_NUM);
    private final Array<Card> letterCards = new Array<>(World.TILES_NUM);
    private final Array<Card> backCards = new Array<>(World.TILES_NUM);
    /**
     * Letters whose drag pulse is still running, so crossing the same tile again does not restart
     * its tween.
     */
    private Array<Letter> animated = new Array<>();
    private boolean moving = true;
    /**
     * While true, drags and taps are ignored; set during both the outgoing and the incoming flip.
     */
    private boolean finish = false;
    private Array<Sound> jingleSounds = new Array<>();
    private Map<Letter, Sound> letterSounds = new HashMap<>(15);
    /**
     * One-based index into jingleSounds, reset to 1 on every touchDown; soundDir is the step
     * applied after each jingle.
     */
    private int letterSoundCounter;
    private int soundDir = 1;
    private final int SCREEN_WIDTH;
    private final int SCREEN_HEIGHT;
    private LettersGame game;
    /**
     * True draws the 3D cards; false draws frameTexture as a flat image until the snapshot
     * constructor switches it on.
     */
    private boolean render;
    private PerspectiveCamera cam;
    private TextureAtlas atlas;
    private ModelBatch modelBatch;
    private CardBatch cardBatch;
    private Sound boxSound;
    private CardBatch cardBackBatch;
    private TextureRegion frameTexture;
    /**
     * Card height in world units chosen so one card has the same aspect as one screen tile, with
     * CARD_WIDTH fixed at 1.
     */
    private final float CARD_HEIGHT;
    private final int canvasWidth;

    public MainScene(LettersGame game, boolean render) {
        SCREEN_WIDTH = (int) (World.WIDTH * 0.75f);
        SCREEN_HEIGHT = (int) (World.HEIGHT * 0.75f);
        this.game = game;
        this.render = render;
        cam = new PerspectiveCamera();
        if (game.isPremium) {
            atlas = game.assets.getAtlas("main_menu.txt", true);
        } else {
            atlas = game.assets.getAtlas("main_menu_free.txt", true);
        }
        modelBatch = new ModelBatch();
        Material material = new Material(
                TextureAttribute.createDiffuse(atlas.getTextures().first()),
                new BlendingAttribute(true, 1f),
                FloatAttribute.createAlphaTest(ALPHA_TEST));
        material.set();
        cardBatch = new CardBatch(material, World.TILES_NUM * 2);
        // For example, with SCREEN_WIDTH 600, SCREEN_HEIGHT 800, 4 columns and 7 rows, a tile is
        // 150 by about 114.3 pixels, so CARD_HEIGHT is about 0.762. It must be set before
        // initTable, which places cards with it.
        CARD_HEIGHT = (float) SCREEN_HEIGHT / World.ROWS * CARD_WIDTH / ((float) SCREEN_WIDTH / World.COLUMNS);

        initTable();
        // Tile width rounded to whole pixels times the column count; with a width of 1000 and 7
        // columns, 142.86 rounds to 143, giving 1001.
        canvasWidth = Math.round((float) SCREEN_WIDTH / World.COLUMNS) * World.COLUMNS;

        setInputProcessor();
        boxSound = game.assets.getSound("Box_Letter.mp3");
        game.music = game.assets.getMusic("Start_music_L.mp3");

        // Jingles 1.mp3 to 15.mp3 end up at indices 0 to 14, which is the range onMove clamps its
        // counter into.
        for (int i = 1; i <= 15; i++) {
            jingleSounds.add(game.assets.getSound(i + ".mp3"));
        }

        preloadLetterSounds();

        // A normal launch shows the buttons at once; the snapshot constructor passes false and
        // shows them from its flip callback instead.
        if (render) {
            game.listener.onShowBtns(true);
        }
        game.playMusic();
    }

    /**
     * Maps every letter except EMPTY to a sound file named after the enum constant.
     */
    private void preloadLetterSounds() {
        for (int i = 0; i < Letter.values().length; i++) {
            Letter letter = Letter.values()[i];
            if (letter == Letter.EMPTY)
                continue;
            letterSounds.put(letter, game.assets.getSound(letter.name() + ".mp3"));
        }
        // Runs after the loop so the British file replaces the default Z sound.
        if (Utils.isBritish()) {
            letterSounds.put(Letter.Z, game.assets.getSound("Zed.mp3"));
        }
    }

    /**
     * Replaces the global input processor. touchDown records the start point, touchDragged turns
     * movement into onMove steps, and touchUp treats a touch with no drag step as a tap for
     * onTouch.
     */
    private void setInputProcessor() {
        Gdx.input.setInputProcessor(new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                letterSoundCounter = 1;
                moving = false;
                touchPosition.set(Gdx.input.getX() * 0.75f, Gdx.input.getY() * 0.75f, 0);
                return super.touchDown(screenX, screenY, pointer, button);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                if (finish) {
                    return true;
                }
                // A step counts once the finger is more than SCREEN_WIDTH / 22.5 scaled pixels
                // from the last reference point, about 26.7 when SCREEN_WIDTH is 600. Resetting
                // the reference each time makes a long drag fire onMove once per step.
                if (Math.sqrt(Math.pow(touchPosition.x - screenX * 0.75f, 2) + Math.pow(touchPosition.y - screenY * 0.75f, 2)) > (SCREEN_WIDTH / 22.5f)) {
                    moving = true;
                    touchPosition.set(Gdx.input.getX() * 0.75f, Gdx.input.getY() * 0.75f, 0);
                    onMove();
                }
                return super.touchDragged(screenX, screenY, pointer);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                // A release after any drag step, or during a transition, is not a tap.
                if (moving || finish) {
                    return super.touchUp(screenX, screenY, pointer, button);
                }
                touchPosition.set(Gdx.input.getX() * 0.75f, Gdx.input.getY() * 0.75f, 0);
                onTouch();
                return super.touchUp(screenX, screenY, pointer, button);
            }
        });
    }


    /**
     * Builds the normal scene but starts it as a flat image of textureRegion, with input blocked
     * by finish. On the render thread it slices that image onto back cards, turns every card to
     * 180 degrees so the backs face the camera, and tweens them back to 0.
     */
    MainScene(LettersGame game, TextureRegion textureRegion, final String cardName) {
        this(game, false);
        finish = true;
        this.frameTexture = textureRegion;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                cardBackBatch = createBackBatch(frameTexture.getTexture(), false);
                Timeline sequence = Timeline.createSequence();
                sequence.beginParallel();
                for (int i = 0; i < colorCards.size; i++) {
                    Array<Card> cards = new Array<>(3);

                    Card card = colorCards.get(i);
                    card.angle = 180;
                    card.update();
                    cards.add(card);

                    Card letterCard = letterCards.get(i);
                    letterCard.angle = 180;
                    letterCard.update();
                    cards.add(letterCard);

                    Card backCard = backCards.get(i);
                    backCard.angle = 180;
                    cards.add(backCard);
                    backCard.update();

                    // Delay is 1 minus 0.1 per tile of distance from the tile of cardName's
                    // letter, so 0 tiles gives 1 s and 5 tiles gives 0.5 s, and farther cards turn
                    // first. Letter.valueOf throws if the upper-cased name matches no constant.
                    sequence.push(Tween.to(cards, CardsAccessor.ANGLE_X, 1.9f).ease(Elastic.IN).target(0).
                            delay(Utils.findTilesDistance(Letter.valueOf(cardName.toUpperCase()).tile, i, World.COLUMNS) * -0.1f + 1));
                }
                sequence.end();
                sequence.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // When the flip-back completes, the back cards and their batch are
                        // released and input is unblocked.
                        if (type == COMPLETE) {
                            backCards.clear();
                            cardBackBatch.dispose();
                            cardBackBatch = null;
                            finish = false;
                        }
                        game.listener.onShowBtns(true);
                    }
                }).start(game.tween);
                // Plays the box sound and restarts music LETTER_SOUND_PAUSE seconds after the flip
                // is scheduled.
                new Timer().scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        game.boxBackSound.play(1);
                        game.playMusic();
                    }
                }, LETTER_SOUND_PAUSE);
                render = true;
            }
        });
    }

    /**
     * Rebuilds colorCards and letterCards from World.tiles, clearing first so openLetters does not
     * append a second grid. It also starts an endless bobbing tween on every letter card.
     */
    private void initTable() {
        colorCards.clear();
        letterCards.clear();
        Timeline sequence = Timeline.createSequence();
        sequence.beginParallel();
        for (int row = 0; row < World.ROWS; row++) {
            for (int cell = 0; cell < World.COLUMNS; cell++) {
                int position = cell + World.COLUMNS * row;
                Letter letter = World.tiles[position];
                // Centres the grid on the origin; with 4 columns, cell 0 lands at x = -1.5 and
                // cell 3 at x = 1.5. Row 0 gets the largest y, so it sits at the top, like row 0
                // in findCellPosition.
                float x = (cell - (float) World.COLUMNS / 2 + 0.5f) * CARD_WIDTH;
                float y = ((float) World.ROWS / 2 - row - 0.5f) * CARD_HEIGHT;
                Sprite sprite = atlas.createSprite("_Back/" + letter.name());
                Card card = new Card(sprite, CARD_WIDTH, CARD_HEIGHT, false);
                // The coloured card sits at a slightly lower z than the letter card (0.001) so the
                // two do not z-fight.
                card.initPos(x, y, 0.000098f);
                cardBatch.add(card);
                colorCards.add(card);
                card.update();
                Sprite letterSprite;
                // EMPTY tiles get a blank sprite that is never added to the batch, but it still
                // goes into letterCards to keep indices aligned.
                if (letter == Letter.EMPTY) {
                    letterSprite = new Sprite();
                } else {
                    letterSprite = atlas.createSprite(letter.name());
                    letterSprite.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                }
                Card letterCard = new Card(letterSprite, CARD_WIDTH, letterSprite.getHeight() / letterSprite.getWidth(), false);
                letterCard.initPos(x, y, 0.001f);

                // Bobs each letter down by 0.07 and back, repeated 200000 times, with a random
                // delay between -30 and 1 s so the cards are not in step.
                sequence.push(Tween.to(letterCard, CardAccessor.POS_Y, 0.5f).targetRelative(-0.07f).repeatYoyo(200 * 1000, 0.0f).delay(MathUtils.random(-30f, 1f)));
                letterCard.update();
                if (letter != Letter.EMPTY)
                    cardBatch.add(letterCard);
                letterCards.add(letterCard);
            }
        }
        sequence.end();
        sequence.start(game.tween);
    }

    @Override
    public void render(float delta) {
        if (modelBatch == null)
            return;
        // Tweens advance before drawing so this frame shows current card angles and positions.
        game.tween.update(delta);
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        if (render) {
            modelBatch.begin(cam);
            modelBatch.render(cardBatch);
            if (cardBackBatch != null) {
                modelBatch.render(cardBackBatch);
            }
            modelBatch.end();
        } else {
            game.batch.begin();
            game.batch.draw(frameTexture, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            game.batch.end();
        }
        cam.update();
        game.batch.setProjectionMatrix(cam.combined);
        // Polled rather than event driven, so onBackPressedEvent is called on every frame the key
        // is held.
        if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
            game.listener.onBackPressedEvent();
        }
    }

    /**
     * Drag handler: pulses the touched tile's cards, the letter larger than its back, and plays
     * the next jingle. The letter stays in animated until the letter tween completes.
     */
    private void onMove() {
        final Letter letter = World.tiles[findCellPosition(touchPosition)];
        if (letter == Letter.EMPTY)
            return;
        if (!animated.contains(letter, true)) {
            animated.add(letter);
            Tween tween = Tween.to(colorCards.get(findCellPosition(touchPosition)), CardAccessor.SCALE_XY, 0.2f).target(1.2f).
                    ease(Quad.INOUT).repeatYoyo(1, -0.05f);
            tween.start(game.tween);
            Tween tween1 = Tween.to(letterCards.get(findCellPosition(touchPosition)), CardAccessor.SCALE_XY, 0.2f).
                    target(1.3f).ease(Quad.INOUT).repeatYoyo(1, -0.05f).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if (type == COMPLETE)
                        animated.removeValue(letter, true);
                }
            });
            tween1.start(game.tween);

            // Keeps the counter inside the jingle range before it is turned into a zero-based
            // index below.
            if (letterSoundCounter == jingleSounds.size) {
                letterSoundCounter = jingleSounds.size - 1;
            }
            if (letterSoundCounter < 0) {
                letterSoundCounter = 0;
            }
            if (letterSoundCounter >= jingleSounds.size) {
                letterSoundCounter = 1;
            }
            jingleSounds.get(Math.min(Math.max(0, letterSoundCounter - 1), jingleSounds.size - 1)).play(1);
            letterSoundCounter = letterSoundCounter + soundDir;
            if (letterSoundCounter > 15) {
                letterSoundCounter = 14;
                soundDir = -1;
            } else if (letterSoundCounter < 1) {
                letterSoundCounter = 2;
                soundDir = 1;
            }
        }

    }

    /**
     * Swaps to the full atlas and rebuilds the batches and grid. It runs through postRunnable so
     * GL resources are disposed and created on the render thread.
     */
    public void openLetters() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                atlas = game.assets.getAtlas("main_menu.txt", true);
                game.assets.unloadAtlas("main_menu_free.txt", true);
                // The old letter cards' bobbing ends with them.
                for (Card card : letterCards) game.tween.killTarget(card, CardAccessor.POS_Y);
                modelBatch.dispose();
                cardBatch.dispose();
                modelBatch = new ModelBatch();
                Material material = new Material(TextureAttribute.createDiffuse(atlas.getTextures().first()), new BlendingAttribute(true, 1f), FloatAttribute.createAlphaTest(ALPHA_TEST));
                material.set();
                cardBatch = new CardBatch(material, World.TILES_NUM * 2);
                initTable();
            }
        });
    }

    /**
     * Tap handler. Checks run in order: EMPTY or busy does nothing, a locked letter without
     * premium raises a purchase request, and a locked letter without the asset zip does nothing.
     * Only then does the flip start.
     */
    private void onTouch() {
        final Letter letter = World.tiles[findCellPosition(touchPosition)];
        if (letter == Letter.EMPTY || finish) {
            return;
        }
        boolean freeLetter = Utils.isFreeLetter(letter);
        if (!freeLetter && !game.isPremium) {
            game.listener.onBuyPremium(new BuyPremiumEvent());
            return;
        }
        if (!game.assets.haveZip() && !freeLetter) {
            return;
        }

        Tween tween = Tween.to(colorCards.get(findCellPosition(touchPosition)), CardAccessor.SCALE_XY, 0.4f).target(1.2f).ease(Quad.INOUT).repeatYoyo(1, -0.05f);
        tween.start(game.tween);
        Tween tween1 = Tween.to(letterCards.get(findCellPosition(touchPosition)), CardAccessor.SCALE_XY, 0.4f).target(
                1.3f).ease(Quad.INOUT).repeatYoyo(1, -0.05f);
        tween1.start(game.tween);
        // Set before the flip so further input is ignored until the screen changes.
        finish = true;
        letterSounds.get(letter).play(1);

        // This local shadows the field; it is the tapped tile index that the ripple delays are
        // measured from.
        final int touchPosition = findCellPosition(this.touchPosition);
        // Must run before the loop, because it fills backCards, which the loop reads by index.
        changeCardsBack(letter);
        final Timeline sequence = Timeline.createSequence();
        sequence.beginParallel();
        for (int i = 0; i < colorCards.size; i++) {
            Array<Card> cards = new Array<>(3);
            cards.add(colorCards.get(i));
            cards.add(letterCards.get(i));
            cards.add(backCards.get(i));

            // Each triple turns 180 degrees beyond its current angle, delayed 0.75 s plus 0.2 s
            // per tile of distance, so the tapped tile turns at 0.75 s and a tile 3 away at 1.35
            // s.
            sequence.push(Tween.to(cards, CardsAccessor.ANGLE_X, 1.9f).ease(Elastic.OUT).target(cards.get(0).angle + 180).
                    delay(Utils.findTilesDistance(touchPosition, i, World.COLUMNS) * 0.2f + 0.75f));
        }
        sequence.end();
        sequence.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == COMPLETE) {
                    // Posted so the screen switch and dispose run after the tween update that
                    // fired this callback has finished.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            sequence.kill();
                            Gdx.input.setInputProcessor(null);
                            game.setScreen(new ScratchScene(game, letter.name()));
                            dispose();
                        }
                    });
                }
            }
        });
        sequence.start(game.tween);

        // An empty timeline used as a timer on game.tween, so the box sound follows the tap by
        // LETTER_SOUND_PAUSE seconds.
        Timeline pauseTimeline = Timeline.createSequence();
        pauseTimeline.beginSequence();
        pauseTimeline.pushPause(LETTER_SOUND_PAUSE);
        pauseTimeline.end();
        pauseTimeline.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == COMPLETE) {
                    boxSound.play(1);
                }
            }
        });
        pauseTimeline.start(game.tween);
        game.stopMusic();
        game.listener.onShowBtns(false);
    }

    /**
     * Renders the letter's picture into game.fb on a white background and slices the result into
     * back cards. The mask is drawn ending at the grid's centre and the letter image starts at the
     * grid's left edge, both in card world units.
     */
    private void changeCardsBack(Letter letter) {
        game.fb.begin();
        game.batch.begin();
        Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Texture mask = game.assets.getTexture(letter.name().toLowerCase(Locale.ROOT) + "_mask.png", Utils.isFreeLetter(letter));
        float scaleRatio = World.VIDEO_WIDTH / (float) SCREEN_WIDTH;
        float textureRatio = mask.getHeight() / scaleRatio / SCREEN_HEIGHT;
        float textureWidth = mask.getWidth() / scaleRatio;
        // Height scales the grid height by the mask's height relative to the screen after
        // converting video pixels to screen pixels. Width then simplifies to the mask's
        // width-to-height ratio times that height.
        float height = CARD_HEIGHT * World.ROWS * textureRatio;
        float width = textureWidth / mask.getHeight() * scaleRatio * height;
        game.batch.draw(mask, CARD_WIDTH * World.COLUMNS / 2 - width, -height / 2, width, height);
        Texture front = game.assets.getTexture(letter.name().toLowerCase(Locale.ROOT) + "_letter.png", Utils.isFreeLetter(letter));
        front.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        game.batch.draw(front, CARD_WIDTH * World.COLUMNS / -2, -height / 2, width, height);
        game.batch.end();

        // Sets the projection that game.batch uses on its next begin.
        cam.update();
        game.batch.setProjectionMatrix(cam.combined);

        game.fb.end();
        cardBackBatch = createBackBatch(game.fb.getColorBufferTexture(), false);
    }


    /**
     * Cuts texture into COLUMNS by ROWS equal tiles. It creates one back card per grid cell,
     * placed behind the matching coloured card and sharing its angle, and appends them to
     * backCards.
     */
    private CardBatch createBackBatch(Texture texture, boolean isTextureAtlas) {
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Material material = new Material(
                TextureAttribute.createDiffuse(texture),
                new BlendingAttribute(false, 1f),
                FloatAttribute.createAlphaTest(0.5f));
        CardBatch backBatch = new CardBatch(material, World.TILES_NUM);
        // Integer division drops leftover pixels; a 1000-pixel width over 7 columns gives
        // 142-pixel tiles and leaves 6 pixels unused.
        int tileWidth = texture.getWidth() / World.COLUMNS;
        int tileHeight = texture.getHeight() / World.ROWS;
        TextureRegion[][] split = Sprite.split(texture, tileWidth, tileHeight);
        for (int i = 0; i < letterCards.size; i++) {
            int row = i / World.COLUMNS;
            // Textures that are not atlas pages, such as the framebuffer, have their rows in the
            // opposite order. So grid row 0 takes split row ROWS - 1.
            if (!isTextureAtlas) {
                row = World.ROWS - 1 - row;
            }
            int cell = i % World.COLUMNS;
            Sprite sprite = new Sprite(split[row][cell]);
            sprite.flip(false, isTextureAtlas);
            Card card = colorCards.get(i);
            Card backCard = new Card(sprite, CARD_WIDTH, CARD_HEIGHT, true);
            backCard.initPos(card.position.x, card.position.y, -0.005f);
            backCard.angle = card.angle;
            backCard.update();
            backBatch.add(backCard);
            backCards.add(backCard);
        }
        return backBatch;
    }

    /**
     * Maps the scaled touch point to a tile index using integer tile sizes; with 150-pixel tiles,
     * x = 400 gives cell 2. Any index above 27 becomes 0.
     */
    private int findCellPosition(Vector3 touchPosition) {
        int cell = (int) (touchPosition.x / (SCREEN_WIDTH / World.COLUMNS));
        int row = (int) (touchPosition.y / (SCREEN_HEIGHT / World.ROWS));
        int result = cell + World.COLUMNS * row;
        if (result > 27) {
            result = 0;
        }
        return result;
    }

    /**
     * Places the camera so the grid fills the view. Visible height in world units is twice a
     * tile's height divided by pixels per unit, stretched by the aspect ratio in portrait. The
     * camera distance is that height over tan(fov/2).
     */
    @Override
    public void resize(int width, int height) {
        int scaledWidth = (int) (width * 0.75f);
        int scaledHeight = (int) (height * 0.75f);
        float tileWidth = (float) scaledWidth / World.COLUMNS;
        float tileHeight = (float) scaledHeight / World.ROWS;
        float pixelsPerUnit = tileWidth / CARD_WIDTH;
        float viewportHeightUnits = tileHeight / pixelsPerUnit * 2;
        if (scaledHeight > scaledWidth) {
            viewportHeightUnits *= (float) scaledHeight / scaledWidth;
        }
        float fov = cam.fieldOfView;
        float fovRad = fov * MathUtils.degreesToRadians;
        float halfFovRad = fovRad * 0.5f;
        float tanOfFovRad = (float) Math.tan(halfFovRad);
        // For example, 800x1280 scales to 600x960; with 4 columns and 7 rows the visible height is
        // 0.914 * 2 * 1.6 = 2.93. With the default 67-degree field of view, tan(33.5 degrees) is
        // 0.662, so z is about 4.42, inside the 1 to 30 clip range set below.
        float targetZ = viewportHeightUnits / tanOfFovRad;
        cam.viewportWidth = scaledWidth;
        cam.viewportHeight = scaledHeight;
        cam.position.set(0, 0, targetZ);
        cam.lookAt(0, 0, 0);
        cam.near = 1f;
        cam.far = 30f;
        cam.update();
    }

    /**
     * Setup happens in the constructor, so show and the other lifecycle hooks have nothing to do.
     */
    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Releases GL batches and clears card arrays. It unloads sounds and the atlas by the same file
     * names the constructor requested, choosing the atlas from the current premium flag.
     */
    @Override
    public void dispose() {
        game.batch.flush();
        modelBatch.end();
        modelBatch.dispose();
        cardBatch.dispose();
        cardBackBatch.dispose();
        frameTexture = null;
        animated.clear();
        colorCards.clear();
        backCards.clear();
        letterCards.clear();
        game.assets.unloadSound("Start_music_L.mp3");
        game.assets.unloadSound("Box_Letter.mp3");
        for (int i = 0; i < jingleSounds.size; i++) {
            game.assets.unloadSound((i + 1) + ".mp3");
        }
        for (int i = 0; i < Letter.values().length; i++) {
            Letter letter = Letter.values()[i];
            if (letter == Letter.EMPTY)
                continue;
            game.assets.unloadSound(letter.name() + ".mp3");
        }
        if (game.isPremium) {
            game.assets.unloadAtlas("main_menu.txt", true);
        } else {
            game.assets.unloadAtlas("main_menu_free.txt", true);
        }
        game.assets.unloadTexture("splash.jpg", true);
    }
}
