package me.oblario.dango.platform

/**
 * 플레이어 단축키 액션. [translationKey]는 게임 키 설정의 이름이고 options.txt 에는
 * `key_` 접두어를 붙여 저장된다. [defaultKey]는 기본 키 코드(0 = 없음).
 */
enum class PlayerAction(val translationKey: String, val defaultKey: Int) {
    OPEN("key.dangomusic.open", Keys.M),
    PAUSE("key.dangomusic.pause", Keys.NONE),
    PREVIOUS("key.dangomusic.previous", Keys.NONE),
    NEXT("key.dangomusic.next", Keys.NONE),
    VOLUME_UP("key.dangomusic.volume_up", Keys.NONE),
    VOLUME_DOWN("key.dangomusic.volume_down", Keys.NONE),
    LYRICS("key.dangomusic.lyrics", Keys.NONE),
}
