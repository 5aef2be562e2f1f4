package models

import android.content.Context

/**
 * The frames that can be laid over an image: the drawables frame_1, frame_2, ... in order. Each
 * entry's url is its drawable's name.
 */
class FrameCatalog private constructor(val url: String, val frames: List<FrameCatalog>) {

    constructor(context: Context) : this("", generateSequence(1) { it + 1 }
        .map { "frame_$it" }
        .takeWhile { context.resources.getIdentifier(it, "drawable", context.packageName) != 0 }
        .map { FrameCatalog(it, emptyList()) }
        .toList())
}
