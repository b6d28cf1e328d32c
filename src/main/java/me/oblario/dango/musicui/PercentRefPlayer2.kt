package me.oblario.dango.musicui

// Function reference to [SettingsPage.percent].
internal class PercentRefPlayer2(
  private val receiver: SettingsPage,
) : Function1<Object, String> {
  /**
   * Delegates to the percent formatter of the page this reference was built with.
   */
  override operator fun invoke(v: Object): String = receiver.`percent`(v)
}
