/*
 * Builds a repeating background from a texture stored in preferences, uses a bundled texture if
 * that fails, and tints the result with the saved colour.
 */
package com.soltador.taash.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable

import com.soltador.taash.R
import com.soltador.taash.dialogs.BitmapDecoder

object BackgroundDrawable {
    fun createBackground(context: Context): BitmapDrawable {
        var drawable: BitmapDrawable
        try{
            val decodedBitmap = BitmapDecoder.decodeBase64Bitmap(context, Preferences(context).getString("texture_background"))
            drawable = BitmapDrawable(context.resources, decodedBitmap)
        }catch (e:Exception){
            drawable = BitmapDrawable(context.resources, BitmapFactory.decodeResource(context.resources,
                R.drawable.texture_one_background
            ))
        }
        drawable.apply {
            tileModeX = Shader.TileMode.REPEAT
            tileModeY = Shader.TileMode.REPEAT
            // MULTIPLY darkens the texture by the saved colour; a white colour leaves it
            // unchanged.
            setColorFilter(Color.parseColor(Preferences(context).getString("color")),
                PorterDuff.Mode.MULTIPLY)
        }
        return drawable
    }
}
