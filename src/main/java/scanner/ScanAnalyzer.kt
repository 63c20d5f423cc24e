package scanner

import android.graphics.Rect
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.interop.DispatchWrapper
import camera.analysis.AnalyzeImageTask
import camera.analysis.AnalyzerState
import com.google.zxing.MultiFormatReader

/** What a scan does with the text of the first QR code it reads. */
typealias ScanResultHandler = (String) -> Any?

/**
 * The QR sign-in's camera analyzer: reads each frame's luminance with [reader] (AnalyzeImageTask);
 * the first code read sets [alreadyHandled] and goes to [onResult] on [view]'s UI thread.
 */
class ScanAnalyzer(
    @JvmField val reader: MultiFormatReader,
    @JvmField val alreadyHandled: MutableState<Boolean>,
    @JvmField val view: PreviewView,
    @JvmField val onResult: ScanResultHandler,
) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        CallbackToFutureAdapter.getFuture { completer ->
            val info = image.imageInfo
            val state = AnalyzerState(attached = true, rotateOutput = false, rotationDegrees = info.rotationDegrees)
            AnalyzeImageTask(state, image, info.sensorToBufferTransformMatrix, image, Rect(), DispatchWrapper(this), completer).run()
            "scan"
        }
    }
}
