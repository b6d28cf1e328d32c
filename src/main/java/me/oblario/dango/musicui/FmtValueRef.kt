package me.oblario.dango.musicui

// Function reference to [SettingsPage.fmtValue].
internal class FmtValueRef(
  private val receiver: SettingsPage,
) : Function1<Object, String> {
  /**
   * Forwards to the page captured at construction, so every call uses that page.
   */
  override operator fun invoke(v: Object): String = receiver.`fmtValue`(v)
}
