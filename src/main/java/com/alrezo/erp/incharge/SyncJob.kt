/*
 * Runs background sync through JobScheduler. schedule queues a one-off job (id 701) with
 * exponential backoff from 30 seconds, and periodic registers a 15-minute job (id 702); both need
 * a network and persist across reboots. onStartJob syncs on a worker thread, then broadcasts
 * SYNC_FINISHED and reports retry to the scheduler.
 */
package com.alrezo.erp.incharge

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.Executors

class SyncJob : JobService() {
    private val executor = Executors.newSingleThreadExecutor()
    companion object {
        // Shared monitor so that sync runs from different callers in the process never overlap.
        @JvmField val LOCK = Any()
        @JvmStatic
        fun schedule(context: Context) {
            (context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(JobInfo.Builder(701, ComponentName(context, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
        }
        @JvmStatic
        fun periodic(context: Context) {
            (context.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(JobInfo.Builder(702, ComponentName(context, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60 * 1000L).build())
        }
        @JvmStatic
        fun sync(store: Store) = synchronized(LOCK) {
            // Sends outbox requests first, each as a POST to the endpoint derived from the
            // request.
            OutboxProcessor(store) { request, auth -> Api.call("POST", OutboxProcessor.endpoint(request), request, auth, null) }.run()
            // Downloads are refreshed only when an auth record is stored.
            store.get("auth")?.let { auth -> TeacherDownloads.refresh(store, auth) }
        }
    }
    override fun onStartJob(params: JobParameters): Boolean {
        executor.execute {
            // Any failure while syncing asks the scheduler to retry the job.
            val retry = try {
                // use closes the database helper once sync and the reminder check end, even when
                // they throw.
                Store(this).use {
                    sync(it)
                    CoverageReminderJob.check(this, it)
                }
                false
            } catch (e: Exception) {
                true
            }
            // Sent after every attempt, success or failure, and only to this app's own package.
            sendBroadcast(Intent("com.alrezo.erp.incharge.SYNC_FINISHED").setPackage(packageName))
            jobFinished(params, retry)
        }
        // True tells the scheduler that work continues on the executor until jobFinished is
        // called.
        return true
    }
    /**
     * Returning true asks the scheduler to reschedule a job that the system stopped early.
     */
    override fun onStopJob(params: JobParameters) = true
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
}
