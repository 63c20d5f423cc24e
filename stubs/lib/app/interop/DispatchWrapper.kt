// Stand-in for the analyzer that camera-core's ImageAnalysisAbstractAnalyzer (camera-core 1.5.3)
// hands each frame to, as its analysis task captures it.
package app.interop

import androidx.camera.core.ImageAnalysis

class DispatchWrapper(@JvmField val analyzer: ImageAnalysis.Analyzer)
