/*
 * Logs in with the stored credentials, fetches and parses the plan page and stores the encoded
 * entries, all on the IO dispatcher. schedule and now enqueue RefreshWorker under separate unique
 * names, both requiring a connected network, and the worker calls run. Whether run succeeds or
 * fails, it redraws the widgets so they show the new plan or the error.
 */
package de.zennotia.tagesplan

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Refresh {

    private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    suspend fun run(ctx: Context) = withContext(Dispatchers.IO) {
        // Missing credentials throw before the try block, so no error is stored and the widgets
        // are not redrawn.
        val (email, pw) = Store.creds(ctx) ?: throw LoginException("Nicht angemeldet")
        try {
            val client = PlanClient()
            client.login(email, pw)
            val entries = Plan.parse(client.fetchPlanPage())
            Store.savePlan(ctx, Plan.encode(entries))
        } catch (e: Exception) {
            // The message is stored for the widget's status line, then rethrown so the worker can
            // decide between retry and failure.
            Store.saveError(ctx, e.message ?: "Fehler")
            throw e
        } finally {
            PlanWidgetProvider.updateAll(ctx)
        }
    }

    fun schedule(ctx: Context) {
        // UPDATE changes existing periodic work in place rather than cancelling and re-enqueueing
        // it, so calling this on every onUpdate is harmless.
        val req = PeriodicWorkRequestBuilder<RefreshWorker>(30, TimeUnit.MINUTES)
            .setConstraints(net)
            .build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "plan-refresh", ExistingPeriodicWorkPolicy.UPDATE, req
        )
    }

    fun now(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<RefreshWorker>().setConstraints(net).build()
        // REPLACE drops a still-pending manual refresh, so repeated taps leave only one queued.
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork("plan-refresh-now", ExistingWorkPolicy.REPLACE, req)
    }
}
