/*
 * Keeps the credentials in an encrypted preferences file and the plan cache, update time and error
 * text in a private plain one. Each accessor opens its preferences file anew, and writes use
 * apply, so they are stored asynchronously. savePlan removes the error, which switches the widget
 * status from the error to the update time.
 */
package de.zennotia.tagesplan

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object Store {

    private fun secure(ctx: Context): SharedPreferences {
        val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx, "creds", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveCreds(ctx: Context, email: String, password: String) {
        secure(ctx).edit().putString("email", email).putString("password", password).apply()
    }

    fun creds(ctx: Context): Pair<String, String>? {
        val p = secure(ctx)
        // If either value is missing the result is null, which callers treat as not logged in.
        val e = p.getString("email", null) ?: return null
        val pw = p.getString("password", null) ?: return null
        return e to pw
    }

    /**
     * Logging out wipes both the credentials and the cached plan with its status.
     */
    fun clear(ctx: Context) {
        secure(ctx).edit().clear().apply()
        cache(ctx).edit().clear().apply()
    }

    private fun cache(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("plan", Context.MODE_PRIVATE)

    fun savePlan(ctx: Context, json: String) {
        cache(ctx).edit()
            .putString("json", json)
            .putLong("at", System.currentTimeMillis())
            .remove("error")
            .apply()
    }

    fun saveError(ctx: Context, msg: String) {
        cache(ctx).edit().putString("error", msg).apply()
    }

    fun planJson(ctx: Context): String? = cache(ctx).getString("json", null)
    /**
     * 0 means no successful refresh yet, so render then shows no time.
     */
    fun updatedAt(ctx: Context): Long = cache(ctx).getLong("at", 0L)
    fun error(ctx: Context): String? = cache(ctx).getString("error", null)
}
