/*
 * Shows a libGDX screen with a grid of cards, one per entry of World.tiles. Each entry has a
 * coloured card and a number card that bobs in place, all drawn as 3D quads through a ModelBatch
 * and animated by the shared game.tween manager. Dragging across cards pulses them and plays a
 * rising, then falling, run of jingles. A tap on a number checks premium and download access,
 * renders the number and its mask into game.fb, cuts that image across a layer of back cards and
 * flips every tile in a wave spreading from the tapped cell; when the wave completes, a
 * ScratchScene for that number takes over and this screen disposes itself. The second constructor
 * runs the reverse, turning cards from their backs to the front, and the finish flag blocks input
 * while either flip runs.
 */
package com.zalvatra.numbers.scene;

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
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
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
import com.zalvatra.numbers.NumbersGame;
import com.zalvatra.numbers.tween.CardAccessor;
import com.zalvatra.numbers.ui.Card;
import com.zalvatra.numbers.ui.CardBatch;
import com.zalvatra.numbers.ui.Number;
import com.zalvatra.numbers.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import static com.zalvatra.numbers.ui.World.COLUMNS;
import static com.zalvatra.numbers.ui.World.HEIGHT;
import static com.zalvatra.numbers.ui.World.ROWS;
import static com.zalvatra.numbers.ui.World.TILES_NUM;
import static com.zalvatra.numbers.ui.World.WIDTH;
import static com.zalvatra.numbers.ui.World.tiles;
import static com.zalvatra.numbers.utils.Utils.findTilesDistance;

public class MainScene implements Screen {
    /**
     * Card fragments whose alpha is below this are discarded, so transparent sprite edges are not
     * drawn over the cards behind them.
     */
    private static final float ALPHA_TEST = 0.65f;
    private static final float CARD_WIDTH = 1f;
    static final float LETTER_SOUND_PAUSE = 0.5f;
    private CardBatch cardBackBatch;
    /**
     * One-based position in the jingle run: onMove plays the sound at index letterSoundCounter - 1
     * and then steps by soundDir, and each new touch restarts it at 1.
     */
    private int letterSoundCounter;
    /**
     * True while a flip wave is running; drags and taps are ignored until it is cleared.
     */
    private boolean finish = false;
    private TextureRegion frameTexture;
    /**
     * Last trigger point, already multiplied by 0.75 into the same space as SCREEN_WIDTH and
     * SCREEN_HEIGHT.
     */
    private Vector3 touchPosition = new Vector3();
    /**
     * colorCards, letterCards and backCards share index i with tiles[i]; empty tiles still get an
     * entry so the indexes stay aligned.
     */
    private final Array<Card> colorCards = new Array<>(TILES_NUM);
    private final Array<Card> letterCards = new Array<>(TILES_NUM);
    private final Array<Card> backCards = new Array<>(TILES_NUM);
    /**
     * Numbers whose drag pulse is still running; onMove skips them until their number card's tween
     * completes.
     */
    private Array<Number> animated = new Array<>();
    /**
     * Set once a drag passes the distance threshold, so the following touchUp is not taken as a
     * tap.
     */
    private boolean moving = true;
    private Array<Sound> jingleSounds = new Array<>(15);
    private Map<Number, Sound> letterSounds = new HashMap<>(20);
    /**
     * Either +1 or -1; the jingle run climbs to the 15th sound and then walks back down.
     */
    private int soundDir = 1;
    /**
     * Working size is the world size scaled by 0.75, the same scale applied to touch input and in
     * resize.
     */
    private final int SCREEN_WIDTH = (int) (WIDTH * 0.75f);
    private final int SCREEN_HEIGHT = (int) (HEIGHT * 0.75f);
    private NumbersGame game;
    private boolean render;
    private PerspectiveCamera cam;
    private TextureAtlas atlas;
    private ModelBatch modelBatch;
    private CardBatch cardBatch;
    private final float CARD_HEIGHT;
    private Sound boxSound;

    /**
     * Picks the full or free atlas by premium status and builds one batch holding a colour card
     * and a number card per tile, all using the atlas's first texture. With render false, render()
     * draws frameTexture instead of the cards, and the action buttons stay hidden.
     */
    MainScene(NumbersGame game, boolean render) {
        this.game = game;
        this.render = render;

        cam = new PerspectiveCamera();

        if (game.isPremium)
            atlas = game.assets.getAtlas("main_menu_numbers.atlas", true);
        else
            atlas = game.assets.getAtlas("main_menu_free_numbers.atlas", true);

        modelBatch = new ModelBatch();
        Material material = new Material(TextureAttribute.createDiffuse(atlas.getTextures().first()),
                new BlendingAttribute(true, 1f),
                FloatAttribute.createAlphaTest(ALPHA_TEST));
        material.set();
        cardBatch = new CardBatch(material, TILES_NUM * 2);

        // Card height in world units that keeps the cell aspect ratio at a card width of 1: cells
        // of 240 by 90 pixels give 90 / 240 = 0.375.
        CARD_HEIGHT = (float) SCREEN_HEIGHT / ROWS * CARD_WIDTH / ((float) SCREEN_WIDTH / COLUMNS);

        // initTable positions cards with CARD_HEIGHT, so it has to run after the line above.
        initTable();
        setInputProcessor();

        boxSound = game.assets.getSound("Box_Letter.mp3");

        game.music = game.assets.getMusic("Start_music_L.mp3");
        for (int i = 1; i <= 15; i++) {
            jingleSounds.add(game.assets.getSound(i + ".mp3"));
        }
        preloadLetterSounds();

        if (render)
            game.listener.onShowBtns(true);
        game.playMusic();
    }

    /**
     * Loads one voice clip per non-empty Number, keyed by the enum value so onTouch can play it
     * directly.
     */
    private void preloadLetterSounds() {
        for (int i = 0; i < Number.values().length; i++) {
            Number n = Number.values()[i];
            if (!isEmpty(n))
                letterSounds.put(n, game.assets.getSound("main_menu/" + n.number + "_main.mp3"));
        }
    }

    private void setInputProcessor() {
        Gdx.input.setInputProcessor(new InputAdapter() {

            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                // Each new touch restarts the jingle run and counts as a tap until a drag passes
                // the threshold.
                letterSoundCounter = 1;
                moving = false;
                touchPosition.set(Gdx.input.getX() * 0.75f, Gdx.input.getY() * 0.75f, 0f);
                return super.touchDown(screenX, screenY, pointer, button);
            }

            @Override
            public boolean touchDragged(int screenX, int screenY, int pointer) {
                if (finish) return true;
                // A drag triggers only after the finger moves more than SCREEN_WIDTH / 22.5 scaled
                // pixels from the last trigger point; the point then moves to the finger, so the
                // next trigger needs another step of that size.
                if (Math.sqrt(Math.pow(touchPosition.x - screenX * 0.75f, 2) + Math.pow(touchPosition.y - screenY * 0.75f, 2)) > SCREEN_WIDTH / 22.5f) {
                    moving = true;
                    touchPosition.set(Gdx.input.getX() * 0.75f, Gdx.input.getY() * 0.75f, 0f);
                    onMove();
                }
                return super.touchDragged(screenX, screenY, pointer);
            }

            @Override
            public boolean touchUp(int screenX, int screenY, int pointer, int button) {
                // Taps are handled on release, and only when no drag triggered and no flip is
                // running.
                if (moving || finish) return super.touchUp(screenX, screenY, pointer, button);
                touchPosition.set(Gdx.input.getX() * 0.75f, Gdx.input.getY() * 0.75f, 0f);
                onTouch();
                return super.touchUp(screenX, screenY, pointer, button);
            }
        });
    }

    /**
     * Starts on the still frameTexture with every card turned to 180 degrees, then flips them face
     * up on the render thread; n is the tile the wave closes in on.
     */
    MainScene(NumbersGame game, TextureRegion frameTexture, final Number n) {
        this(game, false);
        finish = true;
        this.frameTexture = frameTexture;
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The back layer is cut from frameTexture, so the turned cards show the still
                // image until they flip.
                cardBackBatch = createBackBatch(frameTexture.getTexture(), false);
                Timeline tline = Timeline.createSequence();
                tline.beginParallel();
                for (int i = 0; i < colorCards.size; i++) {
                    Array<Card> cards = new Array<>(3);

                    Card c = colorCards.get(i);
                    c.angle = 180f;
                    c.update();
                    cards.add(c);

                    c = letterCards.get(i);
                    c.angle = 180f;
                    c.update();
                    cards.add(c);

                    c = backCards.get(i);
                    c.angle = 180f;
                    cards.add(c);
                    c.update();

                    // The delay is 1 s minus 0.1 s per tile of distance from n: a neighbour one
                    // step away starts at 0.9 s and n itself last at 1 s, so the wave converges on
                    // n.
                    tline.push(Tween.to(cards, CardAccessor.Companion.getANGLE_X(), 1.9f)
                            .ease(Elastic.IN).target(0f)
                            .delay(1f + findTilesDistance(n.tile, i, COLUMNS) * -0.1f));
                }
                tline.end();
                tline.setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // Only once the whole timeline completes is the back layer dropped and
                        // input re-enabled by clearing finish.
                        if (type == TweenCallback.COMPLETE) {
                            backCards.clear();
                            cardBackBatch.dispose();
                            cardBackBatch = null;
                            finish = false;
                        }
                        game.listener.onShowBtns(true);
                    }
                }).start(game.tween);
                Timer timer = new Timer();
                // the box sound and the music start once, 0.5 s from now
                timer.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        game.boxBackSound.play(1f);
                        game.playMusic();
                    }
                }, 0.5f);
                // From here render() draws the turned 3D cards instead of the still frame.
                render = true;
            }
        });
    }

    /**
     * Builds the grid row by row from the top: tile i = COLUMNS * y + x, centred on the origin,
     * with posY falling as y grows.
     */
    private void initTable() {
        colorCards.clear();
        letterCards.clear();

        Timeline tline = Timeline.createSequence();
        tline.beginParallel();
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++) {
                int i = COLUMNS * y + x;
                Number l = tiles[i];
                // The 0.5 offset centres each card in its cell: at x equal to COLUMNS / 2, posX is
                // 0.5, half a card right of centre.
                float posX = (x - COLUMNS / 2f + 0.5f) * CARD_WIDTH;
                float posY = (ROWS / 2f - y - 0.5f) * CARD_HEIGHT;
                // create cards
                Sprite region = atlas.createSprite("back/" + l.number);
                Card card = new Card(region, CARD_WIDTH, CARD_HEIGHT, false);
                // The z values layer the quads: colour cards at 9.8e-05, number cards in front at
                // 0.001, and back cards behind at -0.005.
                card.initPos(posX, posY, 9.8e-05f);
                cardBatch.add(card);
                colorCards.add(card);
                card.update();

                //Letter:
                if (isEmpty(l)) {
                    region = new Sprite();
                } else {
                    region = atlas.createSprite(String.valueOf(l.number));
                    region.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
                }

                card = new Card(region, CARD_WIDTH, region.getHeight() / region.getWidth() * CARD_HEIGHT, false);
                card.initPos(posX, posY, 0.001f);
                // Each number card moves 0.06 down and back, 0.5 s each way, repeated 200000
                // times; the random delay between -30 and 1 s keeps the cards out of step.
                tline.push(Tween.to(card, CardAccessor.Companion.getPOS_Y(), LETTER_SOUND_PAUSE)
                        .targetRelative(-0.06f).repeatYoyo(200000, 0f).delay(MathUtils.random(-30f, 1f)));
                card.update();
                if (!isEmpty(l))
                    cardBatch.add(card);
                letterCards.add(card);
            }
        }
        tline.end();
        tline.start(game.tween);
    }

    private boolean isEmpty(Number l) {
        return l == Number.EMPTY_TOP || l == Number.EMPTY_BTM_LEFT || l == Number.EMPTY_BTM_RIGHT;
    }

    @Override
    public void render(float delta) {
        if (modelBatch == null) return;
        // Advances every tween on game.tween, including the bob, pulse and flip timelines and
        // their callbacks, before drawing.
        game.tween.update(delta);
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // While render is false, only the still frame is drawn in 2D over the whole working area.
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
        // The sprite batch takes the 3D camera's projection, so changeCardsBack draws into the
        // framebuffer in the same world units as the cards.
        game.batch.setProjectionMatrix(cam.combined);

        if (Gdx.input.isKeyPressed(Input.Keys.BACK)) {
            game.listener.onBackPressedEvent();
        }
    }

    private void onMove() {
        // Drag handler: pulses the card under the finger and plays the next jingle; out-of-range
        // cells, empty tiles and cards already pulsing are skipped.
        int index = findCellPosition(touchPosition);
        if (index < 0 || index > tiles.length - 1)
            return;
        final Number l = tiles[index];
        if (isEmpty(l)) return;
        if (animated.contains(l, true)) return;
        animated.add(l);
        Tween.to(colorCards.get(index), CardAccessor.Companion.getSCALE_XY(), 0.2f).target(1.2f)
                .ease(Quad.INOUT).repeatYoyo(1, -0.05f).start(game.tween);
        Tween.to(letterCards.get(index), CardAccessor.Companion.getSCALE_XY(), 0.2f).target(1.3f)
                .ease(Quad.INOUT).repeatYoyo(1, -0.05f)
                .setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        if (type == TweenCallback.COMPLETE) {
                            animated.removeValue(l, true);
                        }
                    }
                }).start(game.tween);
        // Clamps keep the counter inside jingleSounds, and lsc is the counter minus one, limited
        // to valid indexes, so counter 1 plays the first sound.
        if (letterSoundCounter > jingleSounds.size)
            letterSoundCounter = jingleSounds.size - 1;
        if (letterSoundCounter < 0)
            letterSoundCounter = 0;
        int lsc = Math.min(Math.max(0, letterSoundCounter - 1), jingleSounds.size - 1);
        jingleSounds.get(lsc).play(1f);
        // Bounce: counter 15 plays index 14 and steps to 16, which becomes 14 with soundDir -1, so
        // index 13 plays next; at the bottom, 1 plays index 0, steps to 0 and becomes 2 going up.
        letterSoundCounter += soundDir;
        if (letterSoundCounter > 15) {
            letterSoundCounter = 14;
            soundDir = -1;
        } else if (letterSoundCounter < 1) {
            letterSoundCounter = 2;
            soundDir = 1;
        }
    }

    /**
     * Swaps to the full atlas and rebuilds the model batch, the card batch and the grid inside a
     * posted runnable, so the GL resources are created on the render thread; initTable clears the
     * card arrays before refilling them.
     */
    public void openLetters() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                atlas = game.assets.getAtlas("main_menu_numbers.atlas", true);
                game.assets.unloadAtlas("main_menu_free_numbers.atlas", true);
                modelBatch = new ModelBatch();
                Material material = new Material(TextureAttribute.createDiffuse(atlas.getTextures().first()),
                        new BlendingAttribute(true, 1f),
                        FloatAttribute.createAlphaTest(ALPHA_TEST));
                material.set();
                cardBatch = new CardBatch(material, TILES_NUM * 2);
                initTable();
            }
        });
    }

    private void onTouch() {
        // Tap handler: a non-free number without premium asks for a purchase, and without the
        // downloaded archive only free numbers go on.
        final Number l = tiles[findCellPosition(touchPosition)];
        if (isEmpty(l) || finish) return;
        if (!Utils.isFreeLetter(l) && !game.isPremium) {
            game.listener.onBuyPremium(new BuyPremiumEvent());
            return;
        }
        if (!game.assets.haveZip() && !Utils.isFreeLetter(l))
            return;
        Tween.to(colorCards.get(findCellPosition(touchPosition)), CardAccessor.Companion.getSCALE_XY(), 0.4f)
                .target(1.2f)
                .ease(Quad.INOUT).repeatYoyo(1, -0.05f).start(game.tween);
        Tween.to(letterCards.get(findCellPosition(touchPosition)), CardAccessor.Companion.getSCALE_XY(), 0.4f)
                .target(1.3f)
                .ease(Quad.INOUT).repeatYoyo(1, -0.05f).start(game.tween);
        // Set before the wave starts, so no further taps or drags run before the next screen.
        finish = true;

        letterSounds.get(l).play(1f);

        final int startIndex = findCellPosition(touchPosition);
        // changeCardsBack has to run before the loop below, because it fills backCards, which the
        // loop reads by index.
        changeCardsBack(l);

        final Timeline sequence = Timeline.createSequence();
        sequence.beginParallel();
        for (int i = 0; i < colorCards.size; i++) {
            Array<Card> cards = new Array<>(3);
            cards.add(colorCards.get(i));
            cards.add(letterCards.get(i));
            cards.add(backCards.get(i));
            // Each tile's three cards turn together, 180 degrees past the colour card's current
            // angle, starting 0.75 s plus 0.2 s per tile of distance from the tapped cell; a tile
            // two steps away starts at 1.15 s, so the turn spreads outward.
            sequence.push(Tween.to(cards, CardAccessor.Companion.getANGLE_X(), 1.9f)
                    .ease(Elastic.OUT).target(cards.get(0).angle + 180f)
                    .delay(0.75f + 0.2f * findTilesDistance(startIndex, i, COLUMNS)));
        }
        sequence.end();
        sequence.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == TweenCallback.COMPLETE) {
                    // This callback fires inside game.tween.update during render(), so the screen
                    // switch and dispose are posted to run afterwards.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            sequence.kill();
                            Gdx.input.setInputProcessor(null);
                            game.setScreen(new ScratchScene(game, l));
                            MainScene.this.dispose();
                        }
                    });
                }
            }
        }).start(game.tween);
        // A timeline holding only a 0.5 s pause plays the box sound when it completes, half a
        // second after the tap.
        Timeline tline = Timeline.createSequence();
        tline.beginSequence();
        tline.pushPause(0.5f);
        tline.end();
        tline.setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == TweenCallback.COMPLETE) {
                    boxSound.play(1f);
                }
            }
        }).start(game.tween);
        game.stopMusic();
        game.listener.onShowBtns(false);
    }

    /**
     * Renders the chosen number's art into game.fb on white: the mask with its right edge on the
     * grid's right edge and the number image with its left edge on the grid's left edge, both
     * vertically centred. The finished image then becomes the back layer.
     */
    private void changeCardsBack(Number l) {
        game.fb.begin();
        game.batch.begin();
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        Texture maskT = game.assets.getTexture(l.number + "_mask.png", Utils.isFreeLetter(l));
        // SCALE is 1920 / SCREEN_WIDTH; heightShare is the part of the working height the texture
        // fills at that scale, and frameheight is the same part of the grid height.
        float SCALE = 1920f / SCREEN_WIDTH, heightShare = maskT.getHeight() / SCALE / SCREEN_HEIGHT;
        float scaledWidth = maskT.getWidth() / SCALE;
        float frameheight = CARD_HEIGHT * ROWS * heightShare;
        // This reduces to texture width / texture height * frameheight, keeping the texture's
        // aspect ratio: an 800 by 400 texture is drawn twice as wide as it is tall.
        float framewidth = scaledWidth / maskT.getHeight() * SCALE * frameheight;
        float framex = CARD_WIDTH * COLUMNS / 2f - framewidth;
        game.batch.draw(maskT, framex, -frameheight / 2f, framewidth, frameheight);

        maskT = game.assets.getTexture(l.number + ".png", Utils.isFreeLetter(l));
        maskT.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
        heightShare = maskT.getHeight() / SCALE / SCREEN_HEIGHT;
        scaledWidth = maskT.getWidth() / SCALE;
        frameheight = CARD_HEIGHT * ROWS * heightShare;
        framewidth = scaledWidth / maskT.getHeight() * SCALE * frameheight;
        framex = CARD_WIDTH * COLUMNS / -2f;
        game.batch.draw(maskT, framex, -frameheight / 2f, framewidth, frameheight);
        game.batch.end();
        cam.update();
        game.batch.setProjectionMatrix(cam.combined);
        game.fb.end();
        cardBackBatch = createBackBatch(game.fb.getColorBufferTexture(), false);
    }

    /**
     * Cuts the texture into COLUMNS × ROWS cells and places each on a back card at its colour
     * card's x and y, just behind it and at the same angle; the cards are also appended to
     * backCards.
     */
    private CardBatch createBackBatch(Texture texture, boolean vFlip) {
        final float scaleW = 1f;
        final float scaleH = CARD_HEIGHT;
        texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);
        texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

        Material material = new Material(TextureAttribute.createDiffuse(texture),
                new BlendingAttribute(false, 1f),
                FloatAttribute.createAlphaTest(0.5f));
        CardBatch batch = new CardBatch(material, TILES_NUM);

        TextureRegion[][] regions = Sprite.split(texture, texture.getWidth() / COLUMNS, texture.getHeight() / ROWS);
        for (int i = 0; i < letterCards.size; i++) {
            // Without vFlip the row order is reversed, because framebuffer textures store the
            // bottom row first, so grid row 0 takes the last row of regions.
            int row = i / COLUMNS;
            if (!vFlip)
                row = ROWS - 1 - row;
            int column = i % COLUMNS;

            Sprite region = new Sprite(regions[row][column]);
            region.flip(false, vFlip);
            Card colorCard = colorCards.get(i);
            Card backCard = new Card(region, scaleW, scaleH, true);
            backCard.initPos(colorCard.position.x, colorCard.position.y, -0.005f);
            backCard.angle = colorCard.angle;
            backCard.update();
            batch.add(backCard);
            backCards.add(backCard);
        }
        return batch;
    }

    private int findCellPosition(Vector3 v) {
        // Converts a scaled touch point to a tile index using integer cell sizes; any index above
        // 23 maps to tile 0.
        int x = (int) (v.x / (SCREEN_WIDTH / COLUMNS));
        int y = (int) (v.y / (SCREEN_HEIGHT / ROWS));
        int i = x + COLUMNS * y;
        if (i > 23) return 0;
        return i;
    }

    @Override
    public void resize(int width, int height) {
        // Scales the window size by 0.75 to match the input, puts the camera on the z axis looking
        // at the origin, and sets the near and far planes to 1 and 30 card widths.
        width *= 0.75f;
        height *= 0.75f;
        final float HEIGHT_FACTOR = 2f;
        float COLUMN_WIDTH = (float) width / COLUMNS;
        float ROW_HEIGHT = (float) height / ROWS;
        float TABLE_PORTION = ROW_HEIGHT / COLUMN_WIDTH * HEIGHT_FACTOR;

        if (height > width)
            TABLE_PORTION *= (float) height / width;
        // The camera is pulled back so the grid fits the field of view. With 240 by 90 pixel
        // cells, TABLE_PORTION is 0.375 × 2 = 0.75. In portrait it is widened further by height /
        // width.
        float size = TABLE_PORTION / (float) Math.tan(MathUtils.degreesToRadians * cam.fieldOfView * 0.5f);
        cam.viewportWidth = width;
        cam.viewportHeight = height;
        cam.position.set(0, 0, size * CARD_WIDTH);
        cam.lookAt(0, 0, 0);
        cam.near = CARD_WIDTH;
        cam.far = CARD_WIDTH * 30f;
        cam.update();
    }

    @Override
    public void pause() {
    }

    @Override
    public void show() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // Releases the batches and unloads the sounds and atlas the constructor loaded; it runs
        // from onTouch's posted runnable right after the switch to ScratchScene.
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
        for (int i = 0; i < Number.values().length; i++) {
            Number n = Number.values()[i];
            if (!isEmpty(n))
                game.assets.unloadSound("main_menu/" + n.number + "_main.mp3");
        }
        if (game.isPremium)
            game.assets.unloadAtlas("main_menu_numbers.atlas", true);
        else
            game.assets.unloadAtlas("main_menu_free_numbers.atlas", true);
        game.assets.unloadTexture("splash.jpg", true);

    }

}
