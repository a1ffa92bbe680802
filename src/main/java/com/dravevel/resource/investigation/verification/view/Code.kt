/*
 * Keeps one shared image code and its picture. createBitmap picks four characters, stores them,
 * and draws them on a grey 200x60 bitmap. getCode returns what the user was last shown. Because
 * the instance is shared, any new picture replaces the code to compare against.
 */
package com.dravevel.resource.investigation.verification.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.Random

/**
 * Local image code: createBitmap draws a new random code, getCode returns the one last drawn.
 */
class Code private constructor() {
    private val random = Random()
    private var code = ""

    fun createBitmap(): Bitmap {
        // CHARS leaves out 0, 1, I, O, i, l and o. Each character is drawn independently, so
        // repeats are possible.
        code = (1..CODE_LENGTH).map { CHARS[random.nextInt(CHARS.length)] }.joinToString("")
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The text size is 36, which is 60% of the height.
        paint.textSize = HEIGHT * 0.6f
        code.forEachIndexed { i, c ->
            paint.color = Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160))
            // x is 12 plus a quarter of the width per character, giving 12, 62, 112 and 162 with
            // integer division. The baseline sits at 42 of 60.
            canvas.drawText(c.toString(), 12f + i * WIDTH / CODE_LENGTH, HEIGHT * 0.7f, paint)
        }
        return bitmap
    }

    fun getCode(): String = code

    companion object {
        private const val CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz"
        private const val CODE_LENGTH = 4
        private const val WIDTH = 200
        private const val HEIGHT = 60
        private val instance = Code()

        fun getInstance(): Code = instance
    }
}
