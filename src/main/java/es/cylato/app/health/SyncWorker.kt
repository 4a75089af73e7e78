/*
 * Runs the account sync as periodic background work. schedule enqueues one unique request under
 * WORK_NAME that repeats every six hours and waits for a network connection. WorkManager then
 * calls doWork, which hands the work to HealthRecordExporter.sync, and cancel drops the request by
 * the same name.
 */
package es.cylato.app.health

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import health.sync.HealthRecordExporter
import java.util.concurrent.TimeUnit

/**
 * Sincronización en segundo plano: repite la misma sincronización cada pocas horas mientras la
 * cuenta siga vinculada.
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Any exception from the sync yields retry, so WorkManager runs it again later. A sync that
     * returns normally is success, whatever count it gives.
     */
    override suspend fun doWork(): Result =
        try {
            HealthRecordExporter.sync(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }

    companion object {
        const val WORK_NAME = "health-connect-sync"

        /** Programa la sincronización periódica; si ya estaba programada, la deja como está. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
