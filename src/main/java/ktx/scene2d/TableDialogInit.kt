package ktx.scene2d

/** Empty init block for [KDialog]: leaves the dialog as it is. */
object TableDialogInit : (KDialog) -> Unit {
  /**
   * Empty body; the dialog is returned to callers just as given.
   */
  override fun invoke(receiver: KDialog) {
  }
}
