package com.alrezo.erp.incharge

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.widget.Spinner
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CoverageTest : AppTest() {
    private val today = LocalDate.now()
    private val percent = "Overall course completion % (0–100)"

    private fun openCoverage() { open("Coverage"); waitFor("Select approved topic") }

    @Test fun coverageIsDraftedQueuedSyncedAndShownAsExisting() {
        signedIn(); openCoverage()
        assertEquals(0, activity.store.list(Store.owner(activity.account) + "draft:").length())
        views().filterIsInstance<Spinner>().first().setSelection(3)
        type(percent, "60"); type("Topics covered / class notes", "Tense drill")
        activity.home(); waitFor("Grammar: Tenses · ")
        assertEquals("60", field(percent).text.toString())
        click("Save coverage & queue sync"); answer("Queue")
        waitFor("Saved privately; waiting for server confirmation")
        click("Sync now & refresh"); waitFor("Server confirmed")
        assertEquals("Grammar: Tenses", server.school.coverage["31:$today"]!!.getString("planned_topic"))
        open("Coverage"); waitFor("Server progress: 60% · Grammar: Tenses")
    }

    @Test fun changedPlanNeedsReviewAndADownloadFailureShowsTheOfflineCopy() {
        signedIn(); openCoverage()
        type(percent, "40")
        server.school.coverage["31:$today"] = JSONObject().put("sos_topic_id", 901).put("completion_percentage", 35).put("planned_topic", "Prose: The Fun They Had")
        activity.home(); waitFor("Your saved plan/progress differs from the latest server download. No automatic overwrite.")
        assertFalse(views().first { it is android.widget.Button && it.text == "Save coverage & queue sync" }.isEnabled)
        click("Review and use latest plan"); answer("Use latest")
        waitFor("Server progress: 35% · Prose: The Fun They Had")
        assertFalse(texts().any { it.startsWith("Your saved plan/progress differs") })
        Api.base = "http://127.0.0.1:1/api/v1"
        activity.home(); waitFor("OFFLINE · downloaded ")
        assertEquals("40", field(percent).text.toString())
    }

    @Test fun reminderNotifiesOncePerDayOpensCoverageAndClears() {
        server.school.periods.forEach { it.end = "00:00" }
        signedIn(); shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openCoverage()
        click("Enable English coverage reminders")
        val scheduler = activity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        assertTrue(scheduler.allPendingJobs.any { it.id == 703 && it.isPersisted })
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        repeat(100) { if (shadowOf(manager).allNotifications.isEmpty()) { settle(); Thread.sleep(20) } }
        val reminder = shadowOf(manager).allNotifications.single()
        assertEquals("Record today's topic coverage for English · IX A.", reminder.extras.getString(Notification.EXTRA_TEXT))
        manager.cancelAll()
        CoverageReminderJob.check(activity, activity.store)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        controller.pause().stop().destroy()
        launch(shadowOf(reminder.contentIntent).savedIntent)
        assertEquals("Coverage", activity.tab)
        manager.notify(703, reminder)
        activity.store.put("1:11:outbox:done", JSONObject().put("session", 3).put("state", "queued").put("request", JSONObject()
            .put("kind", "coverage").put("coverage", JSONObject().put("assignment_id", 31).put("coverage_date", today.toString()))))
        CoverageReminderJob.check(activity, activity.store)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
