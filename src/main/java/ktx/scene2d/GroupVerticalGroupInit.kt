package ktx.scene2d

/** Empty init block for [KVerticalGroup]: leaves the group as it is. */
object GroupVerticalGroupInit : (KVerticalGroup) -> Unit {
  /**
   * Deliberately empty: the receiver comes back exactly as passed in.
   */
  override fun invoke(receiver: KVerticalGroup) {
  }
}
