package com.alrezo.erp.incharge

import android.Manifest
import android.app.DatePickerDialog
import android.hardware.Camera
import android.view.SurfaceView
import android.widget.EditText
import com.alrezo.erp.incharge.stubs.ScreenText
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

class AttendanceTest : AppTest() {
    private val today = LocalDate.now()

    private fun openRegister(title: String = "IX A · daily attendance") { open("Attendance"); clickIn(title, "Open attendance"); waitFor("P · Present") }

    @Test fun homeListsTheDaysRegistersDraftsAndDownloadsAChosenDate() {
        signedIn(); openRegister()
        clickIn("Bhavna Iyer", "A")
        click("Back to classes")
        waitFor("4 downloaded registers for $today")
        assertTrue(texts().containsAll(listOf("IX A · daily attendance", "English · IX A · 10:00", "Saved offline drafts", "Continue saved draft")))
        val past = today.minusDays(10)
        click("Choose date")
        (dialog() as DatePickerDialog).updateDate(past.year, past.monthValue - 1, past.dayOfMonth); answer("OK")
        waitFor("0 downloaded registers for $past")
        click("Download rosters for this date")
        waitFor("4 downloaded registers for $past")
        assertTrue(texts().contains("View register"))
    }

    @Test fun registerMarksAreTalliedKeptAsDraftQueuedAndSynced() {
        signedIn(); openRegister()
        click("Mark all present"); answer("Confirm")
        waitFor("7 present · 0 absent")
        clickIn("Chetan Das", "A")
        clickIn("Bhavna Iyer", "L"); answer("Save")
        assertEquals("Leave reason is required.", message())
        clickIn("Bhavna Iyer", "L")
        ScreenText.views(dialog()!!.window!!.decorView).filterIsInstance<EditText>().first().setText("Fever"); answer("Save")
        waitFor("5 present · 1 absent")
        controller.recreate(); settle()
        waitFor("5 present · 1 absent")
        click("Save register & queue sync")
        waitFor("Saved on phone; waiting for server confirmation")
        click("Sync now & refresh")
        waitFor("Server confirmed")
        val saved = server.school.marks["daily:21:$today"]!!
        assertEquals(listOf("present", "leave", "absent"), listOf(101L, 102L, 103L).map { saved[it]!!.status })
        assertEquals("Fever", saved[102]!!.remarks)
        openRegister()
        assertTrue(texts().containsAll(listOf("5 present · 1 absent\n1 leave · 0 late · 0 unmarked", "$today · saved privately on this phone")))
    }

    @Test fun registersAreReadOnlyWhenClosedQueuedOrOnApprovedLeave() {
        signedIn()
        activity.attendanceDay = today.minusDays(5).toString(); open("Attendance")
        clickIn("IX A · daily attendance", "View register")
        waitFor("${today.minusDays(5)} · read-only / queued; refresh or review Sync")
        assertFalse(texts().contains("Mark all present"))
        activity.attendanceDay = today.minusDays(1).toString(); openRegister()
        assertTrue(texts().contains("Approved leave · Family function"))
        click("Mark all present"); answer("Confirm")
        waitFor("6 present · 0 absent\n1 leave")
        click("Save register & queue sync"); waitFor("queued")
        openRegister("IX A · daily attendance")
        assertTrue(texts().contains("${today.minusDays(1)} · read-only / queued; refresh or review Sync"))
    }

    private fun openRegisterWithCamera() {
        signedIn()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        openRegister()
    }

    /** Opens the scanner dialog and lets its camera start, as the shown surface would. */
    private fun startScanner(): ScanCamera {
        click("Scan student QR")
        val scanner = ScreenText.views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ScanCamera>().first()
        scanner.surfaceCreated((scanner.getChildAt(0) as SurfaceView).holder)
        return scanner
    }

    private fun scan(payload: String) {
        val scanner = startScanner()
        val camera = ReflectionHelpers.getField<Camera>(scanner, "camera")
        camera.parameters = camera.parameters.apply { setPreviewSize(240, 240) }
        val code = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 240, 240)
        settle()
        scanner.onPreviewFrame(ByteArray(240 * 360) { if (it < 240 * 240 && code[it % 240, it / 240]) 0 else -1 }, camera)
        waitFor("QR matched · Present saved on phone; submit register to sync")
    }

    @Test fun scannedCardMarksTheStudentPresentOnlineAndOffline() {
        openRegisterWithCamera()
        scan(server.school.students[2].payload)
        waitFor("1 present · 0 absent")
        Api.base = "http://127.0.0.1:1/api/v1"
        scan(server.school.students[5].payload)
        waitFor("2 present · 0 absent")
        val draft = activity.store.get("1:11:draft:3:daily:21:$today")!!.getJSONArray("records")
        assertEquals(server.school.students[5].payload, draft.getJSONObject(5).getString("qr_payload"))
        assertEquals("present", draft.getJSONObject(2).getString("status"))
    }

    /** A camera that opens but whose preview fails to start. */
    @Implements(Camera::class) class FailingPreview : ShadowCamera() {
        @Implementation override fun startPreview() { opened = this; throw RuntimeException("startPreview failed") }
        companion object { var opened: FailingPreview? = null }
    }

    @Config(shadows = [FailingPreview::class])
    @Test fun aCameraThatFailsToPreviewIsReleasedAndManualMarkingStays() {
        openRegisterWithCamera(); startScanner()
        assertEquals("Camera unavailable. You can still mark attendance manually.", message())
        assertTrue(FailingPreview.opened!!.isReleased)
    }
}
