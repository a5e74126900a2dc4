package com.alrezo.erp.incharge

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alrezo.erp.incharge.stubs.DeviceKeystore
import com.alrezo.erp.incharge.stubs.ErpServer
import com.alrezo.erp.incharge.stubs.ScreenText
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Runs the app against a fresh ERP server of stubs/ and works its screens as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ErpServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before fun startServer() { DeviceKeystore.install(); server = ErpServer.start(); Api.base = server.base }
    @After fun stopServer() = server.stop()

    fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle(); return activity
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    fun texts() = ScreenText.of(activity)

    /** Lets the app's worker and the main looper run until the text shows (or a dialog opens). */
    fun waitFor(text: String, dialogOk: Boolean = false): List<String> {
        repeat(300) {
            settle()
            if (texts().any { text in it }) return texts()
            if (dialogOk && dialog()?.isShowing == true) return texts()
            Thread.sleep(20)
        }
        fail("'$text' never showed; on screen: ${texts()} ${dialogText()}"); error("")
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    fun dialogText() = dialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() ?: shadowOf(it).title?.toString() }

    /** Waits until a dialog shows and returns its message. */
    fun message(): String { waitFor("\u0000", dialogOk = true); return dialogText()!!.also { dialog()!!.dismiss(); settle() } }

    fun answer(button: String) {
        val shown = dialog()!!
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL).map(shown::getButton)
            .first { it?.text == button }.performClick()
        settle()
    }

    fun views() = ScreenText.views(activity.window.decorView)

    fun click(text: String) {
        views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text && it.hasOnClickListeners() }
            ?.let { it.performClick(); settle(); return }
        val node = views().filterIsInstance<RootForTest>().flatMap(ScreenText::nodes)
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            ?: fail("No '$text' to click on ${texts()}").let { return }
        var clickable: SemanticsNode? = node
        while (clickable != null && SemanticsActions.OnClick !in clickable.config) clickable = clickable.parent
        clickable!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.isShown && it.hint == hint }
    fun type(hint: String, value: String) = field(hint).setText(value)

    fun signIn(email: String, password: String) {
        type("Staff email / login ID", email); type("Password", password); click("Sign in securely")
    }

    fun signedIn(email: String = "asha@school.test", password: String = "Incharge#2026"): MainActivity {
        launch(); signIn(email, password); waitFor(" · Academic year"); dialog()?.dismiss(); return activity
    }

    /** Clicks the button of that text inside the card that shows rowText. */
    fun clickIn(rowText: String, button: String) {
        val isButton = { view: View -> view is TextView && view.text.toString() == button && view.hasOnClickListeners() }
        var card: View = views().filterIsInstance<TextView>().first { it.isShown && rowText in it.text.toString() }
        while (ScreenText.views(card).none(isButton)) card = card.parent as View
        ScreenText.views(card).first(isButton).performClick(); settle()
    }

    /** Opens a tab through the drawer of the shell. */
    fun open(tab: String) {
        activity.openMenu(); settle(); click(tab); waitFor(tab)
    }
}
