/*
 * Periodic JobScheduler job that, on each run, loads the store and, only if paired, sends a
 * heartbeat and then drains the offline queue on the uploader's io executor. planla schedules it
 * once and skips the call when a job with the same ID is already pending. iptal cancels it by that
 * ID.
 */
package com.taldedor.callerid

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * Kalıcı (yeniden başlatmadan sonra da süren) periyodik heartbeat işi,
 * JobScheduler ile 15 dakikada bir.
 * Ayrıca her çalışmada çevrimdışı kuyruğu boşaltır.
 */
class CallerIdHeartbeatJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        CallerIdStore.init(applicationContext)
        // Returning false marks this run as finished, with no background work started.
        if (!CallerIdStore.eslesik) return false
        // Returning true below keeps the job alive until jobFinished. If heartbeat throws,
        // kuyruguBosalt is skipped for this run.
        CallerIdUploader.io.execute {
            try {
                CallerIdUploader.heartbeat(applicationContext)
                CallerIdUploader.kuyruguBosalt()
            } catch (_: Throwable) { /* sessiz */ }
            // Always reached. false asks for no retry, and the next periodic run still follows.
            jobFinished(params, false)
        }
        return true
    }

    /**
     * true asks the system to reschedule the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        /**
         * The same ID is used by the pending check in planla and by iptal.
         */
        private const val JOB_ID = 7001
        /**
         * 15 × 60 × 1000 = 900000 ms, the smallest periodic interval JobScheduler allows.
         */
        private const val ARALIK_MS = 15 * 60 * 1000L  // 15 dk

        fun planla(ctx: Context) {
            val scheduler = ctx.getSystemService(JobScheduler::class.java) ?: return
            // Zaten planlı mı?
            for (p in scheduler.allPendingJobs) {
                // An existing schedule is kept rather than replaced, so calling planla at every
                // launch does not reset its timing.
                if (p.id == JOB_ID) return
            }
            val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, CallerIdHeartbeatJob::class.java))
                .setPeriodic(ARALIK_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)              // yeniden başlatmadan sonra da devam
                .build()
            // Scheduling failures are ignored, and no job is left in that case.
            try { scheduler.schedule(info) } catch (_: Throwable) { /* yutulur */ }
        }

        fun iptal(ctx: Context) {
            try { ctx.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID) } catch (_: Throwable) {}
        }
    }
}
