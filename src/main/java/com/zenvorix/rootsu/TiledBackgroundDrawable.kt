package com.zenvorix.rootsu

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Fills its bounds with the given drawable, repeated in both directions under tileMode. */
class TiledBackgroundDrawable(tile: Drawable, tileMode: Shader.TileMode) : Drawable() {
    private val paint = Paint()

    init {
        // The tile is drawn once at its intrinsic size; the shader repeats that bitmap.
        val bitmap = Bitmap.createBitmap(
            tile.intrinsicWidth, tile.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        tile.setBounds(0, 0, bitmap.width, bitmap.height)
        tile.draw(Canvas(bitmap))
        paint.shader = BitmapShader(bitmap, tileMode, tileMode)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
