package me.oblario.dango.platform

import java.nio.file.Path
import me.oblario.dango.music.AudioOutput

/**
 * 게임 쪽 기능을 모드에 넘겨주는 인터페이스. 키 코드는 [Keys] 값(마우스는 -100..-1),
 * 창 크기와 마우스 좌표는 창 픽셀 단위다.
 */
interface Platform {
    /** 설정 폴더 (`config/dangomusic`). */
    val configDir: Path

    /** 게임 언어 코드 (예: `zh_cn`), 알 수 없으면 null. */
    val languageCode: String?

    /** 액션별 키 설정을 게임 키 설정과 양방향으로 맞춘다. */
    fun syncKeyBindings(bindings: List<PlayerKeyBinding>)

    /** 월드 밖이면 null. */
    val environment: ListenerEnvironment?

    val inGame: Boolean
    val inMainMenu: Boolean

    fun isKeyDown(key: Int): Boolean
    fun isMouseDown(button: Int): Boolean

    fun openMusicScreen()

    /** 월드 밖이면 null. */
    val player: PlayerPose?

    /** 하늘 어두움 단계, 월드 밖이면 null. 4 미만이면 낮이다. */
    val skyDarken: Int?

    /** 세로 시야각(도). */
    val fov: Double

    val windowWidth: Int
    val windowHeight: Int
    val guiScale: Int
    val mouseX: Int
    val mouseY: Int
    val chatOpen: Boolean

    val playerName: String
    val fps: Int
    /** 서버 지연(ms), 모르면 0. */
    val pingMs: Int

    val ctrlDown: Boolean
    val clipboard: String
    fun setClipboard(text: String)

    /** 블록의 소리 흡수율. 소리가 지나가는 블록(공기 등)은 음수. */
    fun soundAbsorption(x: Int, y: Int, z: Int): Float

    /** 게임의 OpenAL 로 재생하는 출력, 열 수 없으면 null. */
    fun openAudioOutput(sampleRate: Int, channels: Int): AudioOutput?
}
