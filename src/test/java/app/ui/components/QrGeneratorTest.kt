package app.ui.components

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrGeneratorTest {

    @Test
    fun matrixDecodesBackToTheTextAndTooLongTextGivesNone() {
        val text = "https://sub.example/подписка?key=AbC123"
        val matrix = QrGenerator.generateMatrix(text)!!
        // 4 px a module inside a 4-module quiet zone, as a camera would see the drawn code.
        val scale = 4
        val side = (matrix.size + 8) * scale
        val pixels = IntArray(side * side) { i ->
            val x = i % side / scale - 4
            val y = i / side / scale - 4
            val dark = x in 0 until matrix.size && y in 0 until matrix.size && matrix[y][x]
            if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, pixels)))
        assertEquals(text, QRCodeReader().decode(bitmap).text)

        assertNull(QrGenerator.generateMatrix("x".repeat(5000)))
    }
}
