// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: the layer of TVIS interactive ads, laid over the video frame. Its children are laid
// out inside the part of the view the video fills (aspect kept), placed by the given gravity.
package ru.valvoro.tvis.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

class TvisContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private var videoWidth = 0
    private var videoHeight = 0
    private var videoGravity = Gravity.CENTER

    fun setVideoResolution(width: Int, height: Int, gravity: Int) {
        videoWidth = width
        videoHeight = height
        videoGravity = gravity
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            super.onLayout(changed, left, top, right, bottom)
            return
        }
        val scale = minOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        val frame = Rect()
        Gravity.apply(videoGravity, (videoWidth * scale).toInt(), (videoHeight * scale).toInt(), Rect(0, 0, width, height), frame)
        for (i in 0 until childCount) {
            getChildAt(i).layout(frame.left, frame.top, frame.right, frame.bottom)
        }
    }
}
