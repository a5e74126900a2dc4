/*
 * Periodic background job that checks whether today's coverage is still pending for the signed-in
 * teacher and posts a reminder notification. onStartJob runs check on a single worker thread with
 * an open Store. check reads the auth and today's downloaded coverage, collects the assignment ids
 * already queued or synced in the outbox, and asks TeacherPolicy.reminder for the text. It then
 * posts or cancels the notification. The number 703 serves as the job id, the notification id and
 * the pending intent request code.
 */
package com.alrezo.erp.incharge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class CoverageReminderJob : JobService() {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    override fun onStartJob(parameters: JobParameters): Boolean {
        worker.execute {
            // Retry is requested only when opening the Store or check throws; early returns inside
            // check finish normally.
            val retry = try { Store(this).use { store -> check(this, store) }; false } catch (e: Exception) { true }
            jobFinished(parameters, retry)
        }
        // Returning true keeps the job running until jobFinished is called from the worker thread.
        return true
    }
    /**
     * Asks the scheduler to run the job again if the system stops it early.
     */
    override fun onStopJob(parameters: JobParameters) = true
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }
    companion object {
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A period of 15 * 60_000 is 900,000 ms, i.e. 15 minutes; scheduling again with id 703
            // replaces the earlier job.
            scheduler.schedule(JobInfo.Builder(703, ComponentName(context, CoverageReminderJob::class.java)).setPersisted(true).setPeriodic(15 * 60_000L).build())
        }
        fun check(context: Context, store: Store) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Without stored auth there is no signed-in user, so any reminder already shown is
            // removed.
            val auth = store.get("auth") ?: run { manager.cancel(703); return }
            val today = LocalDate.now().toString()
            // With no coverage data for today, nothing is posted and an existing notification is
            // left as it is.
            val data = store.get(TeacherDownloads.coverageKey(auth, today)) ?: return
            // Only outbox entries under this owner, in the current session and in state queued or
            // synced, count as done.
            val done = store.list(Store.owner(auth) + "outbox:").objects().filter { it.optLong("session") == auth.optLong("session") && it.optString("state") in listOf("queued","synced") }.mapNotNull {
                val request = it.optJSONObject("request") ?: return@mapNotNull null; val coverage = request.optJSONObject("coverage")
                // Each entry contributes its assignment_id only if it is a coverage request dated
                // today.
                if (request.optString("kind") == "coverage" && coverage?.optString("coverage_date") == today) coverage.optLong("assignment_id") else null
            }.toSet()
            // A null reminder means nothing is pending, so the notification is cancelled.
            val reminder = TeacherPolicy.reminder(data, LocalTime.now(), done) ?: run { manager.cancel(703); return }
            // On API 33 and later, without the notification permission the job returns before
            // writing the marker, so a later run can still post.
            if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            if (!manager.areNotificationsEnabled()) return
            // at most one reminder per session and day
            val marker = "${Store.owner(auth)}coverage-reminded:${auth.optString("session")}:$today"
            if (store.get(marker) != null) return
            manager.createNotificationChannel(NotificationChannel("teacher-coverage", "Coverage reminders", NotificationManager.IMPORTANCE_DEFAULT))
            val intent = PendingIntent.getActivity(context, 703, Intent(context, MainActivity::class.java).putExtra("teacher_destination","Coverage"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            manager.notify(703, Notification.Builder(context, "teacher-coverage").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Today's coverage is pending").setContentText(reminder).setStyle(Notification.BigTextStyle().bigText(reminder)).setContentIntent(intent).setAutoCancel(true).build())
            // The marker is written only after notify, so an early return does not use up the
            // day's reminder.
            store.put(marker, JSONObject().put("date", today))
        }
    }
}
