package ktx.scene2d

/** Empty init block for [KScrollPane]: leaves the pane as it is. */
object GroupScrollPaneInit : (KScrollPane) -> Unit {
  /**
   * Empty body, so calling this never alters the pane or its content.
   */
  override fun invoke(receiver: KScrollPane) {
  }
}
