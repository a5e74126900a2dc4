// The start: does the Android host's part under Robolectric. It installs the device keystore
// stand-in, starts the ERP server of stubs/ and points the app's API setting at it, launches
// MainActivity as the launcher would, writes a PNG of the window to target/start.png and prints
// the texts on screen. Run by the README's start command.
package com.alrezo.erp.incharge.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.alrezo.erp.incharge.Api
import com.alrezo.erp.incharge.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class StartExample {
    @Test
    fun start() {
        DeviceKeystore.install()
        val server = ErpServer.start()
        Api.base = server.base
        println("ERP server of stubs/ at ${server.base}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window written to target/start.png; texts on screen:")
        ScreenText.of(activity).forEach { println("  $it") }
        server.stop()
    }
}
