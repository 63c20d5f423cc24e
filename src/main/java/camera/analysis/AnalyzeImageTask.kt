/*
 * Handles one camera analysis frame. While the analyzer state is attached, it wraps the output
 * image with tag, timestamp, rotation and transform metadata and clips it to the viewport crop. It
 * then tries to decode a barcode from the first plane with the ZXing reader held by the dispatched
 * ScanAnalyzer. A shared alreadyHandled flag makes each posted result stop decoding, and later
 * frames are only closed. The completer gets null once the frame is processed, or an
 * OperationCanceledException when the state is detached.
 */
package camera.analysis

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.view.View
import androidx.compose.runtime.MutableState
import app.interop.DispatchWrapper
import androidx.camera.core.ImageProxy
import androidx.camera.core.SettableImageProxy
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.core.os.OperationCanceledException
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import scanner.ScanAnalyzer
import scanner.ScanResultHandler
import tasks.PostedCall

class AnalyzeImageTask(
    val analyzerState: AnalyzerState,
    val image: ImageProxy,
    val sensorToBufferTransform: Matrix,
    val outputImage: ImageProxy,
    val viewPortCrop: Rect,
    val dispatch: DispatchWrapper,
    val completer: Completer<Any?>
) : Runnable {

    override fun run() {
        if (analyzerState.attached) {
            val tags = image.imageInfo.tagBundle
            val timestamp = image.imageInfo.timestamp
            // When rotateOutput is set, the metadata reports 0 degrees. Otherwise it carries the
            // state's rotationDegrees.
            val rotation = if (analyzerState.rotateOutput) 0 else analyzerState.rotationDegrees
            val info = AnalysisImageInfo(tags, timestamp, rotation, sensorToBufferTransform)
            val settable = SettableImageProxy(outputImage, null, info)
            if (!viewPortCrop.isEmpty) {
                // The rect is copied because intersect mutates it, which keeps viewPortCrop
                // unchanged for later frames.
                val crop = Rect(viewPortCrop)
                // A crop of (0,0,800,800) on a 640x480 image becomes (0,0,640,480). A crop lying
                // wholly outside the image becomes empty.
                if (!crop.intersect(0, 0, settable.width, settable.height)) {
                    crop.setEmpty()
                }
                settable.setCropRect(crop)
            }

            // The reader, the handled flag, the view and the callback all come from the analyzer
            // set on dispatch.
            val scanAnalyzer = dispatch.analyzer as ScanAnalyzer
            val reader = scanAnalyzer.reader as MultiFormatReader
            @Suppress("UNCHECKED_CAST")
            val alreadyHandled = scanAnalyzer.alreadyHandled as MutableState<Boolean>
            val view: View = scanAnalyzer.view as PreviewView
            val onResult = scanAnalyzer.onResult as ScanResultHandler
            // A result has already been delivered, so the frame is only closed to release it.
            if (alreadyHandled.value) {
                settable.close()
            } else {
                val wrapped = settable.image!!
                var text: String? = null
                // Only YUV frames carry a luminance plane that can be decoded
                if (wrapped.format == ImageFormat.YUV_420_888 ||
                    wrapped.format == ImageFormat.YUV_422_888 ||
                    wrapped.format == ImageFormat.YUV_444_888
                ) {
                    val plane = wrapped.planes.firstOrNull()
                    if (plane != null) {
                        val buffer = plane.buffer
                        // This copies the plane's remaining bytes, and reading advances the
                        // buffer's position.
                        val bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        val width = settable.width
                        val height = settable.height
                        // Rows are plane.rowStride bytes apart, which may be more than the width.
                        val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, height, 0, 0, width, height, false)
                        val bitmap = BinaryBitmap(HybridBinarizer(source))
                        // Decode failures become null, so a frame without a readable code yields
                        // no text.
                        val decoded = runCatching {
                            reader.decodeWithState(bitmap).text
                        }.getOrNull()
                        if (decoded != null) {
                            reader.reset()
                            text = decoded
                        }
                    }
                }
                // The flag is checked again just before it is set, so a frame that decodes after
                // another has posted does not post a second result.
                if (text != null && !alreadyHandled.value) {
                    alreadyHandled.value = true
                    // onResult runs later on the view's thread through post, not on the analysis
                    // thread.
                    view.post(PostedCall(4, onResult, text))
                }
                settable.close()
            }
            completer.set(null)
        } else {
            // A detached state skips processing and fails the future.
            completer.setException(OperationCanceledException("ImageAnalysis is detached"))
        }
    }
}
