package ktx.scene2d

/** Empty init block for [KTableWidget]: leaves the table as it is. */
object TableWidgetInit : (KTableWidget) -> Unit {
  /**
   * No-op: no cells or actors are added to the table here.
   */
  override fun invoke(receiver: KTableWidget) {
  }
}
