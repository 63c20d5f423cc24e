package app.ui.components

import app.qr.QrMatrix
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

object QrGenerator {

    /**
     * Encodes text (UTF-8, error correction M) into its module grid, without the quiet zone that
     * QrCode draws itself; null when the text does not fit in a QR code.
     */
    fun generateMatrix(text: String): QrMatrix? {
        val code = try {
            Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        } catch (e: WriterException) {
            return null
        }
        val modules = code.matrix
        return QrMatrix(Array(modules.height) { y -> BooleanArray(modules.width) { x -> modules.get(x, y).toInt() == 1 } })
    }
}
