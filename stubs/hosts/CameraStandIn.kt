// Stand-in: the device camera behind CameraX. A Robolectric shadow of ImageAnalysis keeps the
// analyzer the app sets on it (@Config(shadows = [CameraStandIn::class])); show(text) hands that
// analyzer one YUV_420_888 frame whose luminance plane holds a QR code of the text, as the camera
// would when pointed at it.
package stubs.hosts

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageAnalysis::class)
class CameraStandIn {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        CameraStandIn.analyzer = analyzer
    }

    companion object {
        @Volatile
        var analyzer: ImageAnalysis.Analyzer? = null

        /**
         * The camera sees a QR code of [text]: one frame goes to the analyzer, its luminance rows
         * [rowStride] bytes apart (more than the width where the device pads its rows).
         */
        fun show(text: String, rowStride: Int = 240) {
            val size = 240
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            val luminance = ByteArray(rowStride * size) {
                val x = it % rowStride
                if (x < size && matrix.get(x, it / rowStride)) 0 else 255.toByte()
            }
            analyzer!!.analyze(Frame(size, rowStride, luminance))
        }
    }

    private class Frame(private val size: Int, private val rowStride: Int, luminance: ByteArray) : ImageProxy {
        private val image = object : Image() {
            private val plane = object : Plane() {
                override fun getRowStride() = this@Frame.rowStride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
            }
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = size
            override fun getHeight() = size
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf(plane)
            override fun close() {}
        }
        private var crop = Rect(0, 0, size, size)

        override fun close() {}
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, size, size) }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = size
        override fun getHeight() = size
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
        override fun getImage() = image
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}
