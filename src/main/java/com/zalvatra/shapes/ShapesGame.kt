package com.zalvatra.shapes

import aurelienribon.tweenengine.Tween
import aurelienribon.tweenengine.TweenManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Vector2
import com.zalvatra.core.GdxBridge
import com.zalvatra.shapes.assets.ActionSnd
import com.zalvatra.shapes.assets.Atlas
import com.zalvatra.shapes.assets.Border
import com.zalvatra.shapes.assets.Figure
import com.zalvatra.shapes.assets.HitSnd
import com.zalvatra.shapes.assets.MainAssets
import com.zalvatra.shapes.assets.MainAssetsBack
import com.zalvatra.shapes.assets.Shadow
import com.zalvatra.shapes.assets.Textures
import com.zalvatra.shapes.common.AndroidBridge
import com.zalvatra.shapes.holder.Screen
import com.zalvatra.shapes.level.Level
import com.zalvatra.shapes.level.Levels
import com.zalvatra.shapes.poisson.MitchellBestCandidateIV
import com.zalvatra.shapes.screen.MenuScreen
import com.zalvatra.shapes.screen.PhysicsScreen
import com.zalvatra.shapes.screen.PictureScreen
import com.zalvatra.shapes.screen.Pictures
import com.zalvatra.shapes.screen.StudyScreen
import com.zalvatra.shapes.tween.SpriteAccessor
import com.zalvatra.shapes.tween.Vector2Accessor
import com.zalvatra.shapes.utils.World
import ktx.app.KtxGame
import ktx.app.KtxScreen
import ktx.async.KtxAsync
import kotlinx.coroutines.launch

class ShapesGame(val bridge: AndroidBridge?, val path: String) : KtxGame<KtxScreen>(), GdxBridge {

    lateinit var batch: SpriteBatch
    var tween: TweenManager
    /**
     * Game assets are loaded from absolute paths built from `path`. Sounds use the default
     * resolver.
     */
    private val assetManager = AssetManager(AbsoluteFileHandleResolver())
    private val sndManager = AssetManager()
    private var music: Music? = null
    var bestPoints : List<Vector2>
    var pictures: List<Pictures>? = null

    init {
        tween = TweenManager()
        bestPoints = emptyList()
    }


    override fun create() {
        World.init(this)
        KtxAsync.initiate()
        // Computed in the background, so bestPoints stays an empty list until the coroutine
        // finishes.
        KtxAsync.launch {
            bestPoints = MitchellBestCandidateIV(Screen.frameBounds).computeBestPoints()
        }

        /**
         * Define o caminho base onde os assets do jogo estão localizados.
         */
        World.assetsPath =  path+"/gdx/shapes/"

        /** injecting the asset managers into the asset singletons to gain control of assets path */
        Figure.manager = assetManager
        // These managers must be set before any asset singleton loads, such as the atlases below.
        Border.manager = assetManager
        Shadow.manager = assetManager
        Textures.manager = assetManager
        Atlas.manager = assetManager
        MainAssets.manager = assetManager
        MainAssetsBack.manager = assetManager
        HitSnd.manager = sndManager
        ActionSnd.manager = sndManager

        /**
         * Registra o accessor de Sprite para aplicação de tweens neste tipo.
         */
        Tween.registerAccessor(Sprite::class.java, SpriteAccessor())

        /**
         * Registra o accessor de Vector2 para aplicação de tweens neste tipo.
         */
        Tween.registerAccessor(Vector2::class.java, Vector2Accessor())

        /**
         * Configura o número máximo de atributos que um tween pode combinar
         * (por exemplo, posição X e Y ao mesmo tempo).
         */
        Tween.setCombinedAttributesLimit(5)

        /**
         * Habilita a detecção do botão 'Voltar' (Back) para gerenciar o comportamento de navegação no Android.
         */
        Gdx.input.setCatchBackKey(true)

        // * ### GDX Screens ### * //
        batch = SpriteBatch()

        // These atlases are unloaded for the picture screen and loaded again for the study screen.
        Atlas.faces.load()
        Atlas.borders.load()

        addScreen(StudyScreen::class.java, StudyScreen(this, 3))
        addScreen(MenuScreen::class.java, MenuScreen(this))
        addScreen(PhysicsScreen::class.java, PhysicsScreen(this))
        addScreen(PictureScreen::class.java, PictureScreen(this))
        // The menu is the first screen, so the Android buttons are shown.
        setScreen(MenuScreen::class.java)

        bridge?.showBtns(true)
    }

    /**
     * Obtém a lista de níveis com base na configuração do jogo (standalone vs premium).
     */
    private fun getLevels(number:Int):List<Level> =
        if(bridge != null && !bridge.isPremium) Levels.free
        else when(number){
            1 -> Levels.fromFirst
            2 -> Levels.fromSecond
            3 -> Levels.fromThird
            else -> Levels.fromFirst
        }

    /**
     * Altera a tela para exibição de imagens e desliga elementos da UI Android.
     */
    fun changeScreenToPicture(pictures: List<Pictures>?) {
        this.pictures = pictures
        setScreen<PictureScreen>()

        bridge?.showBtns(false)

        // The picture screen does not keep the face and border atlases loaded.
        Atlas.faces.unload()
        Atlas.borders.unload()
    }

    /**
     * Retorna para a tela principal de menu e exibe elementos da interface Android.
     */
    fun changeScreenToMenu() {
        setScreen<MenuScreen>()

        bridge?.showBtns(true)
    }


    /**
     * Altera o nível do estudo levels com base no tipo selecionado e prepara os assets de estudo.
     */
    fun changeScreenToStudy(number:Int) {
        // Levels are assigned before the switch, so the screen has them when it becomes active.
        getScreen<StudyScreen>().levels = getLevels(number)
        setScreen<StudyScreen>()

        bridge?.showBtns(false)

        Atlas.faces.load()
        Atlas.borders.load()
    }

    /**
     * Altera a tela para a simulação de física.
     */
    fun changeScreenToPhysics() {
        setScreen<PhysicsScreen>()

        bridge?.showBtns(false)

        Atlas.faces.load()
        Atlas.faces.unload()
    }

    override fun loadLevel(name: String) {
    }

    override fun setIsPremium(isPremium: Boolean?) {
    }

    override fun startDrawScene() {
    }

    override fun setStarted(started: Boolean) {
    }

    /** Atualiza o carregamento de assets e os tweens antes de renderizar a tela. */
    override fun render() {
        // Moves queued loads of the main manager forward by one step each frame. The sound manager
        // is not updated here.
        assetManager.update()
        // Tweens advance by the real frame time.
        tween.update(Gdx.graphics.getDeltaTime())
        super.render()
    }


    /**
     * Para a execução da música de fundo.
     */
    fun stopMusic() {
        music?.stop()
    }

    /**
     * Inicia a reprodução da música de fundo em loop.
     */
    fun playMusic() {

        if (!World.playMusic) return

        // Blocks until the music is loaded, because sndManager is not advanced in render.
        ActionSnd.manager.load("gdx/shapes/snd/music_cycle.mp3", Music::class.java)
        ActionSnd.manager.finishLoadingAsset<Music>("gdx/shapes/snd/music_cycle.mp3")
        music = ActionSnd.manager.get("gdx/shapes/snd/music_cycle.mp3", Music::class.java)
        music?.isLooping = true
        music?.play()
    }
}
