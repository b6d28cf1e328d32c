package me.oblario.dango.modern

import net.minecraft.world.level.block.SoundType

private const val ENCLOSURE_RANGE = 6

/** 6 axis rays + 8 diagonal rays. */
internal val RAY_DIRECTIONS: List<DoubleArray> = run {
    // 1/sqrt(3), so the diagonal rays have unit length: 3 * 0.57735² ≈ 1.0.
    val d = 0.57735
    listOf(
        doubleArrayOf(1.0, 0.0, 0.0), doubleArrayOf(-1.0, 0.0, 0.0),
        doubleArrayOf(0.0, 1.0, 0.0), doubleArrayOf(0.0, -1.0, 0.0),
        doubleArrayOf(0.0, 0.0, 1.0), doubleArrayOf(0.0, 0.0, -1.0),
        doubleArrayOf(d, d, d), doubleArrayOf(d, d, -d),
        doubleArrayOf(-d, d, d), doubleArrayOf(-d, d, -d),
        doubleArrayOf(d, -d, d), doubleArrayOf(d, -d, -d),
        doubleArrayOf(-d, -d, d), doubleArrayOf(-d, -d, -d),
    )
}

/**
 * The first matching branch wins. Values run from 0.03 for stone-like blocks to 0.70 for wool, and
 * unlisted sound types get 0.10.
 */
internal fun soundAbsorptionOf(sound: SoundType): Float = when {
    sound in listOf(SoundType.STONE, SoundType.DEEPSLATE, SoundType.TUFF, SoundType.CALCITE,
        SoundType.BASALT, SoundType.NETHER_BRICKS, SoundType.NETHERRACK) -> 0.03f
    sound in listOf(SoundType.METAL, SoundType.COPPER) -> 0.04f
    sound == SoundType.GLASS -> 0.05f
    sound in listOf(SoundType.WOOD, SoundType.BAMBOO_WOOD, SoundType.CHERRY_WOOD,
        SoundType.NETHER_WOOD) -> 0.12f
    sound in listOf(SoundType.GRASS, SoundType.ROOTED_DIRT, SoundType.MUD) -> 0.30f
    sound in listOf(SoundType.GRAVEL, SoundType.SAND, SoundType.SOUL_SAND) -> 0.35f
    sound == SoundType.MOSS -> 0.45f
    sound in listOf(SoundType.SNOW, SoundType.POWDER_SNOW) -> 0.50f
    sound == SoundType.WOOL -> 0.70f
    else -> 0.10f
}
