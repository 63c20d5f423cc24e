// Stand-in for camera-core's ImmutableImageInfo (camera-core 1.5.3): the tags, timestamp, rotation and
// sensor-to-buffer matrix of an analysed frame.
package camera.analysis

import android.graphics.Matrix
import androidx.camera.core.ImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData

class AnalysisImageInfo(
    private val tags: TagBundle,
    private val timestamp: Long,
    private val rotationDegrees: Int,
    private val sensorToBufferTransform: Matrix,
) : ImageInfo {
    override fun getTagBundle() = tags
    override fun getTimestamp() = timestamp
    override fun getRotationDegrees() = rotationDegrees
    override fun getSensorToBufferTransformMatrix() = sensorToBufferTransform
    override fun populateExifData(exifBuilder: ExifData.Builder) {
        exifBuilder.setOrientationDegrees(rotationDegrees)
    }
}
