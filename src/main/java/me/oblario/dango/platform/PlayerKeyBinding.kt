package me.oblario.dango.platform

import me.oblario.dango.module.values.IntValue
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

/** 플레이어 액션에 설정된 키바인딩 */
class PlayerKeyBinding(val action: PlayerAction, val value: IntValue)

/**
 * 플레이어 액션에 실제로 적용할 키를 반환한다. 마우스 버튼 0과 1은 허용하지 않고 [Keys.NONE]으로 바꾼다.
 */
fun allowedPlayerKey(key: Int): Int =
    if (key == Keys.mouse(0) || key == Keys.mouse(1)) Keys.NONE else key

/**
 * [file]에 이미 기록된 액션별 저장 키 값. 파일이 없거나 읽을 수 없으면 빈 맵.
 * @return `옵션 이름 → 키 값`, `옵션 이름`은 줄 앞의 `key_` 접두어를 뗀 `key.dangomusic.…` 꼴
 */
fun savedPlayerKeys(file: Path): Map<String, String> =
    try {
        if (!Files.exists(file)) {
            emptyMap()
        } else {
            // 첫 ':' 에서 끊어 앞부분('key_' 접두어 제외)은 이름, 뒷부분은 값으로 쓴다.
            Files.readAllLines(file, StandardCharsets.UTF_8)
                .filter { it.startsWith("key_key.dangomusic.") }
                .mapNotNull { line ->
                    val sep = line.indexOf(':')
                    // Index 4 skips "key_", so "key_key.dangomusic.x:57" yields "key.dangomusic.x"
                    // to "57". A repeated name keeps the value from its last line.
                    if (sep < 0) null else line.substring(4, sep) to line.substring(sep + 1)
                }
                .toMap()
        }
    } catch (e: Exception) {
        // Any read failure, decoding errors included, gives an empty map, the same as a missing
        // file.
        emptyMap()
    }
