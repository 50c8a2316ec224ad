package ktx.scene2d

import com.badlogic.gdx.scenes.scene2d.Actor

/** Empty init block for [KContainer]: leaves the container as it is. */
object GroupContainerInit : (KContainer<Actor>) -> Unit {
  /**
   * Deliberately does nothing; the receiver is neither read nor changed.
   */
  override fun invoke(receiver: KContainer<Actor>) {
  }
}
