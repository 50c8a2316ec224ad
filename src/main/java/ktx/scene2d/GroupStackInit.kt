package ktx.scene2d

/** Empty init block for [KStack]: leaves the stack as it is. */
object GroupStackInit : (KStack) -> Unit {
  /**
   * No-op; being an object, one shared instance serves every call.
   */
  override fun invoke(receiver: KStack) {
  }
}
