// Stand-in for camera-core's ImageAnalysisAbstractAnalyzer (camera-core 1.5.3, package-private) as its
// analysis task reads it: attached, output rotation enabled, relative rotation.
package camera.analysis

class AnalyzerState(
    @JvmField val attached: Boolean,
    @JvmField val rotateOutput: Boolean,
    @JvmField val rotationDegrees: Int,
)
