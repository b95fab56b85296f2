/*
 * Lets the user sign in, see the current day's plan, refresh it, sign out, pin the home-screen
 * widget and open a web page. Every screen state comes from show(), which rereads Store: stored
 * credentials decide whether the form or the account section is visible, the stored error goes to
 * status, and PlanWidgetProvider.dayEntries supplies the day's entries. Login saves the
 * credentials first, then runs Refresh in a coroutine; on any failure the Store is cleared again
 * and show() returns to the form.
 */
package de.zennotia.tagesplan

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Anmeldung, Status, Abmelden und Anheften des Widgets. */
class LoginActivity : Activity() {
    /**
     * SupervisorJob keeps one failing job from cancelling the scope, and Dispatchers.Main lets
     * coroutines touch views after suspending; onDestroy cancels it so no job outlives the views.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var form: View
    private lateinit var account: View
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var status: TextView
    private lateinit var who: TextView
    private lateinit var plan: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setContentView(R.layout.activity_login)
        form = findViewById(R.id.form)
        account = findViewById(R.id.account)
        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        status = findViewById(R.id.status)
        who = findViewById(R.id.who)
        plan = findViewById(R.id.plan)

        findViewById<Button>(R.id.login).setOnClickListener { login() }
        findViewById<Button>(R.id.refresh).setOnClickListener { refresh() }
        findViewById<Button>(R.id.pin).setOnClickListener {
            val mgr = AppWidgetManager.getInstance(this)
            // Pinning needs launcher support, so without it the status shows manual instructions
            // instead.
            if (mgr.isRequestPinAppWidgetSupported) {
                mgr.requestPinAppWidget(
                    ComponentName(this, PlanWidgetProvider::class.java), null, null
                )
            } else {
                status.text = "Startbildschirm lange drücken → Widgets → Tagesplan"
            }
        }
        findViewById<Button>(R.id.logout).setOnClickListener {
            // After clearing, every widget is updated from the empty store, then show() switches
            // back to the form.
            Store.clear(this)
            PlanWidgetProvider.updateAll(this)
            show()
        }
        findViewById<Button>(R.id.portal).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://meinbereich.dbkg.de/mein-therapieplan"))
            )
        }
        show()
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /** Zeigt abhängig vom Anmeldezustand das Formular oder den Handy-Status. */
    private fun show() {
        val creds = Store.creds(this)
        form.visibility = if (creds == null) View.VISIBLE else View.GONE
        account.visibility = if (creds == null) View.GONE else View.VISIBLE
        status.text = Store.error(this) ?: ""

        if (creds != null) {
            who.text = creds.first
            val (day, entries) = PlanWidgetProvider.dayEntries(this)
            // On any parse failure the raw day string is shown unchanged.
            val niceDay = try {
                SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(day)!!
                    .let { SimpleDateFormat("EEEE, dd.MM.", Locale.GERMANY).format(it) }
            } catch (e: Throwable) { day }
            plan.text = if (entries.isEmpty()) "Keine Termine – $niceDay"
            else niceDay + "\n\n" + entries.joinToString("\n\n") { e ->
                val t = if (e.end.isNotEmpty()) "${e.start}–${e.end}" else e.start
                // Blank place or note is dropped; if both are blank no indented second line is
                // added.
                val sub = listOf(e.place, e.note).filter { it.isNotBlank() }.joinToString(" · ")
                "$t  ${e.title}" + if (sub.isNotEmpty()) "\n      $sub" else ""
            }
        }
    }

    private fun login() {
        val e = email.text.toString().trim()
        val p = password.text.toString()
        if (e.isEmpty() || p.isEmpty()) {
            status.text = "E-Mail und Passwort eingeben"
            return
        }
        status.text = "Melde an …"
        // Credentials are stored before the network run, and both catch branches clear them, so a
        // failed login leaves no stored account.
        Store.saveCreds(this, e, p)
        scope.launch {
            var failed = ""
            try {
                Refresh.run(this@LoginActivity)
                Refresh.schedule(this@LoginActivity)
                // The password field is cleared only on success, so the user can retry after an
                // error.
                password.setText("")
            } catch (ex: LoginException) {
                Store.clear(this@LoginActivity)
                failed = ex.message ?: "Anmeldung fehlgeschlagen"
            } catch (ex: Exception) {
                Store.clear(this@LoginActivity)
                failed = "Netzwerkfehler: ${ex.message}"
            }
            // show() overwrites status with Store.error, so the failure message must be set after
            // it.
            show()
            if (failed.isNotEmpty()) status.text = failed
        }
    }

    private fun refresh() {
        status.text = "Lädt …"
        scope.launch {
            // Errors are swallowed here; show() then displays whatever error the Store holds.
            runCatching { Refresh.run(this@LoginActivity) }
            show()
        }
    }
}
