/*
 * Drives the signed-in app through the sync tab, the background SyncJob and OutboxProcessor called
 * directly, against the ERP server the base AppTest supplies along with the activity and the click
 * and wait helpers. The first two tests queue the daily register of class 21 for today by marking
 * everyone present. The last test seeds outbox entries straight into the store and replays
 * scripted server answers.
 */
package com.alrezo.erp.incharge

import android.app.job.JobParameters
import com.alrezo.erp.incharge.stubs.Mark
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SyncTest : AppTest() {
    /**
     * The daily register key of class 21 for today, in the same daily:class:date form ErpServer
     * uses for register targets.
     */
    private val target = "daily:21:${LocalDate.now()}"

    private fun queueRegister() {
        open("Attendance"); clickIn("IX A · daily attendance", "Open attendance")
        click("Mark all present"); answer("Confirm"); click("Save register & queue sync")
        // This text means the register sits in the outbox and has not yet been confirmed by the
        // server.
        waitFor("Saved on phone; waiting for server confirmation")
    }

    @Test fun syncTabReviewsDiscardsAndSignsOut() {
        signedIn(); queueRegister()
        // A mark written on the server changes the register's records and so its baseline hash.
        // The queued baseline then no longer matches, and ErpServer answers 409 with the text
        // checked below.
        server.school.marks[target] = mutableMapOf(101L to Mark("absent", null, null))
        click("Sync now & refresh")
        waitFor("review")
        assertTrue(texts().any { it.startsWith("The register changed on the server") })
        click("Review saved choices")
        assertTrue(message().startsWith("Aarav Menon — present\nBhavna Iyer — present"))
        click("Discard this queued submission"); answer("Discard")
        waitFor("No queued registers yet.")
        // Discarding must also drop that register's local draft, kept under owner 1:11 and session
        // 3.
        assertNull(activity.store.get("1:11:draft:3:$target"))
        click("Sign out"); answer("Sign out")
        waitFor("Sign in securely")
        assertNull(activity.store.get("auth"))
    }

    @Test fun syncJobSendsTheOutboxRefreshesAndTellsTheActivity() {
        signedIn(); queueRegister()
        val job = Robolectric.buildService(SyncJob::class.java).create().get()
        // JobParameters has no public constructor, so an instance is allocated without running one
        // and all its fields keep their default values.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        assertTrue(job.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters))
        waitFor("Server confirmed")
        // The job is expected to call jobFinished itself, without asking for a reschedule.
        assertTrue(shadowOf(job).isJobFinished)
        assertFalse(shadowOf(job).isRescheduleNeeded)
        // Seven server marks means the whole class was sent. The stored day must show the same
        // count present, which shows the job downloaded the workspace again after sending.
        assertEquals(7, server.school.marks[target]!!.size)
        assertEquals(server.school.marks[target]!!.size, activity.store.get("1:11:workspace-day:3:${LocalDate.now()}")!!
            .getJSONArray("registers").getJSONObject(0).getJSONArray("records").objects().count { it.optString("status") == "present" })
    }

    @Test fun outboxFilesRejectionsForReviewAndStopsOnAuthFailure() {
        signedIn()
        val store = activity.store
        // The status for each operation by index: 0 lets the send succeed, 409 and 422 are
        // rejections, and 401 is an auth failure.
        val statuses = listOf(409, 0, 422, 401, 0)
        statuses.forEachIndexed { index, _ ->
            store.put("1:11:outbox:op$index", JSONObject().put("session", 3).put("state", "queued")
                .put("request", JSONObject().put("operation_id", "op$index").put("target", "t$index").put("records", JSONArray())))
            store.put("1:11:draft:3:t$index", JSONObject())
        }
        // This entry is already in review and must not be sent again; op9 is absent from the
        // expected sent list.
        store.put("1:11:outbox:op9", JSONObject().put("session", 3).put("state", "review").put("request", JSONObject().put("operation_id", "op9")))
        val sent = mutableListOf<String>()
        OutboxProcessor(store) { request, auth ->
            assertEquals(3L, auth.getLong("session")); sent += request.getString("operation_id")
            val status = statuses[request.getString("operation_id").removePrefix("op").toInt()]
            if (status > 0) throw Api.Failure(status, "Refused $status")
        }.run()
        // Sending stops at op3's 401, so op4 is never tried and stays queued.
        assertEquals(listOf("op0", "op1", "op2", "op3"), sent)
        assertEquals(listOf("review", "synced", "review", "sign-in / permission required", "queued"),
            (0..4).map { store.get("1:11:outbox:op$it")!!.getString("state") })
        assertEquals("Refused 409", store.get("1:11:outbox:op0")!!.getString("message"))
        // A synced entry loses its draft, while a rejected one keeps it for review.
        assertNull(store.get("1:11:draft:3:t1"))
        assertTrue(store.get("1:11:draft:3:t0") != null)
        // A 503 is not recorded on the remaining queued entry; it is thrown out of run to the
        // caller.
        try { OutboxProcessor(store) { _, _ -> throw Api.Failure(503, "Down") }.run(); throw AssertionError() } catch (e: Api.Failure) { assertEquals(503, e.status) }
    }
}
