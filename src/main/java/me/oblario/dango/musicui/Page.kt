package me.oblario.dango.musicui

/** The pages of the music screen; [ScreenState.page] holds the one shown. */
enum class Page { HOME, CHARTS, QUEUE, PARTY, PLAYLIST, SEARCH, SETTINGS }
