/*
 * Turns a Base64 string into a Bitmap by decoding the text to bytes and passing the whole byte
 * array to BitmapFactory.
 */
package com.soltador.taash.dialogs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object BitmapDecoder {
    fun decodeBase64Bitmap(context: Context, encodedImage: String?): Bitmap {
        val decodedString = Base64.decode(encodedImage, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }
}
