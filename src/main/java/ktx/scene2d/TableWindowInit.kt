package ktx.scene2d

/** Empty init block for [KWindow]: leaves the window as it is. */
object TableWindowInit : (KWindow) -> Unit {
  /**
   * Deliberately empty, so the window is neither read nor modified.
   */
  override fun invoke(receiver: KWindow) {
  }
}
