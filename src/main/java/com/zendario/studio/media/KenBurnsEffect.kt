package com.zendario.studio.media

import android.graphics.Matrix
import androidx.media3.effect.MatrixTransformation

/**
 * Applies a slow, deterministic Ken Burns move to one image scene.
 *
 * Even-indexed scenes zoom/pan in one diagonal; odd-indexed scenes move the
 * opposite way so consecutive images do not feel identical. The transform is
 * a pure function of normalized presentation time.
 */
const val KEN_BURNS_MAX_SCALE = 1.12f
const val KEN_BURNS_PAN = 0.04f

class KenBurnsEffect(private val sceneIndex: Int, private val durationUs: Long) : MatrixTransformation {
    /**
     * One matrix is reused for every frame and reset on each call.
     */
    private val matrix = Matrix()

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        val (scale, shift) = kenBurnsAt(sceneIndex, presentationTimeUs, durationUs)
        matrix.reset()
        matrix.setScale(scale, scale)
        // Vertical drift is half the horizontal one.
        matrix.postTranslate(shift, shift * 0.5f)
        return matrix
    }
}

fun kenBurnsAt(sceneIndex: Int, presentationTimeUs: Long, durationUs: Long): Pair<Float, Float> {
    val forward = sceneIndex % 2 == 0
    // A zero or negative duration shows the end state at once.
    val progress = if (durationUs <= 0L) {
        1f
    } else {
        (presentationTimeUs.toFloat() / durationUs.toFloat()).coerceIn(0f, 1f)
    }
    // Odd scenes start at the maximum zoom and pan and ease back to none.
    val motion = if (forward) progress else 1f - progress
    val scale = 1f + motion * (KEN_BURNS_MAX_SCALE - 1f)
    val direction = if (forward) 1f else -1f
    val shift = motion * KEN_BURNS_PAN * direction
    return scale to shift
}
