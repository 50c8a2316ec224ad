package ktx.scene2d

/** Empty init block for [KTreeWidget]: leaves the tree as it is. */
object TreeWidgetInit : (KTreeWidget) -> Unit {
  /**
   * No-op; nodes already in the tree stay exactly as they were.
   */
  override fun invoke(receiver: KTreeWidget) {
  }
}
