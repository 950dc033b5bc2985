/*
 * Renders a string as a QR code bitmap of the requested size with ZXing, UTF-8 encoded and with a
 * one-module margin.
 */
package com.renlelio.wechatrestore.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeUtils {
    /**
     * A black-on-white QR code of the content; a blank bitmap when it cannot be encoded.
     */
    @JvmStatic
    fun createQrCode(content: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
            // Row-major fill: index it maps to x = it % width and y = it / width, so with width
            // 200, index 401 is pixel (1, 2).
            val pixels = IntArray(width * height) { if (matrix.get(it % width, it / width)) Color.BLACK else Color.WHITE }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        // On a WriterException the new bitmap comes back untouched, every pixel transparent.
        return bitmap
    }
}
