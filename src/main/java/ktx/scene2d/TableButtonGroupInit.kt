package ktx.scene2d

/** Empty init block for [KButtonTable]: leaves the table as it is. */
object TableButtonGroupInit : (KButtonTable) -> Unit {
  /**
   * Does nothing, so the table and its buttons stay unchanged.
   */
  override fun invoke(receiver: KButtonTable) {
  }
}
