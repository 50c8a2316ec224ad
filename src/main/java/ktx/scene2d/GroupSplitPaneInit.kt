package ktx.scene2d

/** Empty init block for [KSplitPane]: leaves the pane as it is. */
object GroupSplitPaneInit : (KSplitPane) -> Unit {
  /**
   * Leaves both sides and the split of the pane untouched; body empty.
   */
  override fun invoke(receiver: KSplitPane) {
  }
}
