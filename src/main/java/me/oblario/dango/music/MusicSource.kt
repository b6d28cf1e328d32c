package me.oblario.dango.music

/**
 * 音乐源。顺序固定：配置里存的是 ordinal。
 * [key] 进 id、会话文件名和一起听的协议，不能改；[label] 是英文 i18n 键。
 */
enum class MusicSource(val key: String, val label: String) {
    NETEASE("netease", "NetEase Cloud Music"),
    QQ("qq", "QQ Music"),
    KUGOU("kugou", "Kugou Music"),
}
