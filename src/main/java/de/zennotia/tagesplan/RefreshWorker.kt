/*
 * Runs Refresh.run as background work and maps its outcome to a result: success, a final failure
 * for LoginException, and a retry for any other exception.
 */
package de.zennotia.tagesplan

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = try {
        Refresh.run(applicationContext)
        Result.success()
    } catch (e: LoginException) {
        // Zugangsdaten fehlen oder sind falsch → nicht endlos neu versuchen.
        Result.failure()
    } catch (e: Exception) {
        Result.retry()
    }
}
