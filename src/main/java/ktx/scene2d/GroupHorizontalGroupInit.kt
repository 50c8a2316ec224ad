package ktx.scene2d

/** Empty init block for [KHorizontalGroup]: leaves the group as it is. */
object GroupHorizontalGroupInit : (KHorizontalGroup) -> Unit {
  /**
   * No-op: the group keeps whatever state it had before the call.
   */
  override fun invoke(receiver: KHorizontalGroup) {
  }
}
