/*
 * Shows a camera preview and decodes QR codes from preview frames, reporting the decoded text or
 * an open failure through Result. Surface callbacks drive the lifecycle: creation opens the
 * camera, changes reapply orientation and destruction calls stop(). Frames are throttled and
 * decoded one at a time on a single background thread. A hit is posted to the UI thread, which
 * stops the camera before calling found(). After stop() the view stays closed, because its
 * executor is shut down.
 */
package com.alrezo.erp.incharge

import android.content.Context
import android.hardware.Camera
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("DEPRECATION")
class ScanCamera(context: Context, private val result: Result) : FrameLayout(context), SurfaceHolder.Callback,
    Camera.PreviewCallback {
  interface Result { fun found(payload: String); fun failed() }
  private var camera: Camera? = null
  @Volatile private var closed = false
  private var last = 0L
  private val decoder = Executors.newSingleThreadExecutor(); private val busy = AtomicBoolean(false)
  init {
    val view = SurfaceView(context).apply { holder.addCallback(this@ScanCamera) }
    addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }
  override fun surfaceCreated(holder: SurfaceHolder) {
    if (closed)
      return
    runCatching {
      // Kept at once, so that stop() releases the camera when a later step throws.
      val opened = Camera.open(); camera = opened
      val parameters = opened.parameters
      val modes = parameters.supportedFocusModes
      if (modes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true)
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
      opened.parameters = parameters
      // orient() applies the rotation before the preview starts and once more after it.
      opened.setPreviewDisplay(holder); orient(); opened.setPreviewCallback(this); opened.startPreview(); orient()
    }.onFailure { result.failed(); stop() }
  }
  private fun orient() {
    val active = camera ?: return
    val info = Camera.CameraInfo(); Camera.getCameraInfo(0, info)
    val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation * 90
    // Example: a sensor orientation of 90 with display rotation 1, which is 90 degrees, gives (90
    // - 90 + 360) % 360 = 0. Adding 360 keeps the value non-negative before the modulo.
    active.setDisplayOrientation((info.orientation - rotation + 360) % 360)
  }
  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = orient()
  override fun surfaceDestroyed(holder: SurfaceHolder) = stop()
  override fun onPreviewFrame(frame: ByteArray?, source: Camera?) {
    // A frame is dropped if it comes within 350 ms of the last accepted one, after stop(), or
    // while a decode is still running. compareAndSet claims the single decode slot.
    frame ?: return; source ?: return; val now = SystemClock.elapsedRealtime(); if (closed || now - last < 350 || !busy.compareAndSet(false,true)) return; last = now
    runCatching {
      val size = source.parameters.previewSize
      // The frame is copied before it is handed to the decoder thread.
      val data = frame.clone()
      decoder.execute {
        runCatching {
          val bitmap = BinaryBitmap(HybridBinarizer(
            PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
          ))
          val text = QRCodeReader().decode(bitmap).text
          post { if (!closed) { stop(); result.found(text) } }
        }
      // This runs whether or not a code was found, because runCatching absorbs decode failures.
      // The next frame can then claim the slot.
      busy.set(false)
      }
    }.onFailure { busy.set(false) }
  }
  fun stop() {
    closed = true
    camera?.let {
      runCatching { it.setPreviewCallback(null); it.stopPreview() }
      runCatching { it.release() }
    }
    camera = null
    decoder.shutdown()
  }
}
