/*
 * Builds the account and settings screen. It keeps a fixed header and a scroll area, and refills
 * the scroll area with server data each time the screen resumes. load() requests the overview,
 * then either shows an error with a retry button or passes the JSON to render(). render() builds
 * each section through the section, row, meter, link and divider helpers, and each helper appends
 * views to the shared content column in call order. Actions such as signing out a device or
 * changing the password call load() again to rebuild the screen, or logoutLocal() to leave it for
 * the login screen.
 */
package org.elravia.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject
import org.elravia.browser.Ui.dp

/** Account & settings screen. All data comes from one overview call. */
class SettingsActivity : Activity() {
    /**
     * Holds every data-driven view. load() clears it before each rebuild, and section() appends
     * captions and cards to it, so the order of calls decides the on-screen order.
     */
    private lateinit var content: LinearLayout
    /**
     * Shown while an overview request is pending and hidden once the callback runs, on success or
     * failure.
     */
    private lateinit var spinner: ProgressBar

    /**
     * Builds only the static frame and loads no data here, because onResume() runs right after and
     * calls load().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = Ui.column(this).apply { setBackgroundColor(0xFFF9FAFB.toInt()) }

        val header = Ui.row(this).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(dp(4), dp(10), dp(16), dp(10))
        }
        header.addView(
            TextView(this).apply {
                text = ""
                textSize = 22f
                setTextColor(0xFF111827.toInt())
                gravity = Gravity.CENTER
                setPadding(dp(12), 0, dp(12), 0)
                // Tapping the header's leading text closes the screen.
                setOnClickListener { finish() }
            },
        )
        // Weight 1 with zero width lets the title take the header width left over after the
        // leading text.
        header.addView(Ui.text(this, "Settings", 20f, bold = true), Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(header, Ui.lp())
        root.addView(View(this).apply { setBackgroundColor(0xFFE5E7EB.toInt()) }, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))

        spinner = ProgressBar(this)
        content = Ui.column(this, padDp = 14)
        val body = Ui.column(this)
        body.addView(
            spinner,
            Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(30)
            },
        )
        body.addView(content, Ui.lp())
        // A ScrollView accepts a single child, so the spinner and the content column are wrapped
        // in body. Height 0 with weight 1 makes the scroll area fill whatever the header and
        // divider leave.
        root.addView(ScrollView(this).apply {
            addView(body)
            setBackgroundColor(0xFFF9FAFB.toInt())
        }, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        Ui.fitSystemBars(root)
        setContentView(root)
    }

    /**
     * Reloading on every resume means changes made in screens launched from here, such as the
     * admin panel, show up when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Requests the overview and rebuilds the content. The callback gets either the data or an
     * error.
     */
    private fun load() {
        spinner.visibility = View.VISIBLE
        Api.bg({ Api.of(this).overview() }) { data, err ->
            spinner.visibility = View.GONE
            // Clearing first, in both branches, keeps repeated loads and retries from stacking
            // duplicate sections.
            content.removeAllViews()
            if (data == null) {
                // A 401 status clears the local login and jumps to the login screen instead of
                // showing an error.
                if (err is ApiError && err.status == 401) {
                    logoutLocal()
                    return@bg
                }
                content.addView(Ui.text(this, Ui.errorText(err), 15f, 0xFFDC2626.toInt()))
                content.addView(
                    Ui.button(this, "Try again") { load() },
                    Ui.lp().apply { topMargin = dp(12) },
                )
                // Even on failure the App section is shown, with no server object, so the version
                // and the locally stored server address stay visible.
                appSection(null)
                return@bg
            }
            render(data)
        }
    }

    // ---- helpers -----------------------------------------------------------

    private fun date(ms: Long) =
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(ms))

    private fun dateTime(ms: Long) =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    /**
     * Adds an uppercase grey caption and a white rounded card to content, then returns the card
     * for the caller to fill.
     */
    private fun section(title: String): LinearLayout {
        content.addView(
            Ui.text(this, title.uppercase(), 12f, 0xFF6B7280.toInt(), bold = true),
            Ui.lp().apply {
                topMargin = dp(14); bottomMargin = dp(6); leftMargin = dp(4)
            },
        )
        val card = Ui.column(this, padDp = 14).apply {
            background = Ui.rounded(this@SettingsActivity, Color.WHITE, 14, 0xFFE5E7EB.toInt())
        }
        content.addView(card, Ui.lp())
        return card
    }

    /**
     * The label gets weight 1 and the right-aligned value gets weight 1.3, so the value column
     * takes about 1.3/2.3, roughly 57%, of the row width.
     */
    private fun row(card: LinearLayout, label: String, value: String, valueColor: Int = 0xFF111827.toInt()) {
        val r = Ui.row(this).apply { setPadding(0, dp(6), 0, dp(6)) }
        r.addView(Ui.text(this, label, 15f, 0xFF6B7280.toInt()), Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        r.addView(
            Ui.text(this, value, 15f, valueColor).apply { gravity = Gravity.END },
            Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f),
        )
        card.addView(r, Ui.lp())
    }

    /**
     * Draws a usage line and a horizontal bar for one limit.
     */
    private fun meter(card: LinearLayout, label: String, used: Int, max: Int) {
        val r = Ui.row(this)
        r.addView(Ui.text(this, label, 15f), Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Reaching the limit already counts as over. For example, 3 of 3 turns the text and the
        // bar red.
        val over = used >= max
        r.addView(Ui.text(this, "$used$max", 15f, if (over) 0xFFDC2626.toInt() else 0xFF111827.toInt(), bold = true))
        card.addView(r, Ui.lp().apply { topMargin = dp(8) })

        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // coerceAtLeast(1) keeps the bar's maximum positive when the limit is 0. Clamping the
            // progress means 5 used of 3 shows a full bar rather than overflowing.
            this.max = max.coerceAtLeast(1)
            progress = used.coerceAtMost(max)
            progressTintList =
                ColorStateList.valueOf(if (over) 0xFFDC2626.toInt() else 0xFF4F46E5.toInt())
        }
        card.addView(bar, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(10)).apply { topMargin = dp(4) })
    }

    private fun link(card: LinearLayout, label: String, color: Int = 0xFF4F46E5.toInt(), onClick: () -> Unit) {
        card.addView(
            Ui.text(this, label, 15f, color).apply {
                setPadding(0, dp(10), 0, dp(10))
                setOnClickListener { onClick() }
            },
            Ui.lp(),
        )
    }

    private fun divider(card: LinearLayout) {
        card.addView(
            View(this).apply { setBackgroundColor(0xFFE5E7EB.toInt()) },
            Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(6); bottomMargin = dp(6) },
        )
    }

    // ---- sections ----------------------------------------------------------

    private fun render(o: JSONObject) {
        // getJSONObject and getLong throw when a key is missing, unlike the opt calls that fall
        // back to defaults. So account, plan, usage, limits, memberSince, since and devices must
        // be present.
        val account = o.getJSONObject("account")
        val plan = o.getJSONObject("plan")
        val usage = o.getJSONObject("usage")
        val limits = plan.getJSONObject("limits")

        // --- Account
        var card = section("Account")
        val head = Ui.row(this)
        val email = account.optString("email")
        head.addView(
            TextView(this).apply {
                // The avatar shows the email's first character in upper case. An empty email
                // leaves the circle blank.
                text = email.take(1).uppercase()
                setTextColor(Color.WHITE)
                textSize = 20f
                gravity = Gravity.CENTER
                background = Ui.rounded(this@SettingsActivity, 0xFF4F46E5.toInt(), 24)
            },
            Ui.lp(dp(48), dp(48)),
        )
        val who = Ui.column(this).apply { setPadding(dp(12), 0, 0, 0) }
        // When no name is sent, the part of the email before '@' is shown instead.
        who.addView(Ui.text(this, account.optString("name").ifEmpty { email.substringBefore('@') }, 17f, bold = true))
        who.addView(Ui.text(this, email, 14f, 0xFF6B7280.toInt()))
        head.addView(who, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        card.addView(head, Ui.lp().apply { bottomMargin = dp(8) })
        row(card, "Member since", date(account.getLong("memberSince")))
        // Only the admin role gets the role row and the link to the admin screen.
        if (account.optString("role") == "admin") {
            row(card, "Role", "Admin")
            link(card, "Open admin panel") {
                startActivity(Intent(this, AdminActivity::class.java))
            }
        }

        // --- Plan
        card = section("Your plan")
        val planHead = Ui.row(this)
        planHead.addView(
            Ui.text(this, plan.optString("name"), 24f, 0xFF4F46E5.toInt(), bold = true),
            Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        val expired = plan.optBoolean("expired")
        // The badge colour follows the expired flag alone, not the expires date.
        val (badgeText, badgeColor) =
            if (expired) "Expired" to 0xFFDC2626.toInt() else "Active" to 0xFF16A34A.toInt()
        planHead.addView(Ui.text(this, badgeText, 13f, Color.WHITE, bold = true).apply {
            background = Ui.rounded(this@SettingsActivity, badgeColor, 20)
            setPadding(dp(10), dp(3), dp(10), dp(3))
        })
        card.addView(planHead, Ui.lp())

        // isNull is true both for an explicit JSON null and for a missing key, so either case
        // skips the expiry row.
        if (!plan.isNull("expires")) {
            val exp = plan.getLong("expires")
            // Integer division truncates toward zero. An expiry 2.5 days away shows 2 days, and a
            // past date gives zero or a negative count. Any value below 7, negative ones included,
            // turns the row red.
            val daysLeft = ((exp - System.currentTimeMillis()) / 86_400_000).toInt()
            row(
                card,
                if (expired) "Ended on" else "Renews / ends",
                date(exp) + (if (!expired) "  ($daysLeft days left)" else ""),
                if (daysLeft < 7) 0xFFDC2626.toInt() else 0xFF111827.toInt(),
            )
        } else if (plan.optString("") == "free") {
            row(card, "Price", "Free forever")
        }
        row(card, "Plan started", date(plan.getLong("since")))

        // optInt returns 0 for missing counts or limits. A missing limit therefore shows the meter
        // as over as soon as usage is 0 or more.
        meter(card, "Profiles", usage.optInt("profiles"), limits.optInt("profiles"))
        meter(card, "Signed-in devices", usage.optInt("devices"), limits.optInt("devices"))

        // Features are optional. The divider and list appear only when the array exists and is
        // non-empty.
        val features = plan.optJSONArray("features")
        if (features != null && features.length() > 0) {
            divider(card)
            for (i in 0 until features.length()) {
                card.addView(
                    Ui.text(this, "${features.getString(i)}", 14f),
                    Ui.lp().apply { topMargin = dp(3) },
                )
            }
        }
        if (plan.optString("") != "owner") {
            val upgradeLabel = if (plan.optString("") == "free") "Upgrade plan" else "Change plan"
            card.addView(
                Ui.button(this, upgradeLabel) { showPlans(o) },
                Ui.lp().apply { topMargin = dp(14) },
            )
        }

        // --- Usage
        card = section("Usage")
        // Each count falls back to 0 when the server omits it.
        row(card, "Profiles", usage.optInt("profiles").toString())
        row(card, "With a proxy", usage.optInt("profilesWithProxy").toString())
        row(card, "With saved logins", usage.optInt("profilesWithLogins").toString())
        row(card, "Open right now", usage.optInt("openNow").toString())
        // A null or missing lastSync reads as Never, and a present value is shown as a medium date
        // with a short time.
        val lastSync = if (usage.isNull("lastSync")) "Never" else dateTime(usage.getLong("lastSync"))
        row(card, "Last synced", lastSync)

        // --- Devices
        card = section("Signed-in devices")
        // The array must exist, but it may be empty, which leaves the devices card with no rows.
        val devices = o.getJSONArray("devices")
        for (i in 0 until devices.length()) {
            val d = devices.getJSONObject(i)
            val dr = Ui.row(this).apply { setPadding(0, dp(8), 0, dp(8)) }
            val info = Ui.column(this)
            val glyph = if (d.optString("name").contains("Windows")) "" else ""
            info.addView(Ui.text(this, glyph + d.optString("name"), 15f, bold = d.optBoolean("current")))
            // The current device gets a bold name, a green subtitle and no sign-out action. Other
            // devices must carry a since timestamp.
            val sub = if (d.optBoolean("current")) "This device"
            else "Since ${date(d.getLong("since"))}"
            info.addView(
                Ui.text(this, sub, 13f, if (d.optBoolean("current")) 0xFF16A34A.toInt() else 0xFF6B7280.toInt()),
            )
            dr.addView(info, Ui.lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            if (!d.optBoolean("current")) {
                dr.addView(
                    Ui.text(this, "Sign out", 14f, 0xFFDC2626.toInt()).apply {
                        setPadding(dp(10), dp(6), 0, dp(6))
                        setOnClickListener {
                            AlertDialog.Builder(this@SettingsActivity)
                                .setMessage("Sign out ${d.optString("name")}? It will need your password to sign in again.")
                                .setPositiveButton("Sign out") { _, _ ->
                                    Api.bg({ Api.of(this@SettingsActivity).signOutDevice(d.getString("")) }) { _, e ->
                                        if (e != null) Ui.toast(this@SettingsActivity, Ui.errorText(e))
                                        // Reloads after the request whether it failed or not, so
                                        // the list always reflects the server state. On failure, a
                                        // toast with the error appears first.
                                        load()
                                    }
                                }
                                .setNegativeButton("Cancel", null)
                                .show()
                        }
                    },
                )
            }
            card.addView(dr, Ui.lp())
            // Dividers go only between rows, never after the last device.
            if (i < devices.length() - 1) divider(card)
        }

        // --- Security
        card = section("Security")
        link(card, "Change password") { changePassword() }
        divider(card)
        // The callback ignores both the result and the error, so the phone is logged out locally
        // even if the server request fails.
        link(card, "Log out of this device", 0xFFDC2626.toInt()) {
            AlertDialog.Builder(this)
                .setMessage(
                    "Log out of ${getString(R.string.app_name)} on this phone? " +
                        "Your profiles and logins stay saved in your account.",
                )
                .setPositiveButton("Log out") { _, _ ->
                    Api.bg({ Api.of(this).logout() }) { _, _ -> logoutLocal() }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
        // Only accounts whose role is not admin get the delete option.
        if (account.optString("role") != "admin") {
            divider(card)
            link(card, "Delete my account", 0xFFDC2626.toInt()) { deleteAccount() }
        }

        // --- Help & support (only the contacts that are set)
        val support = o.optJSONObject("support")
        // optJSONObject gives null when support is absent. The safe calls and orEmpty then produce
        // empty strings, which hide the whole Help section.
        val whatsapp = support?.optString("whatsapp").orEmpty()
        val supportEmail = support?.optString("email").orEmpty()
        if (whatsapp.isNotEmpty() || supportEmail.isNotEmpty()) {
            card = section("Help & support")
            if (whatsapp.isNotEmpty()) {
                link(card, "💬  WhatsApp support") {
                    // Keeps only the digits for the wa.me path. For example, "+1 (555) 010"
                    // becomes "1555010".
                    val digits = whatsapp.filter { it.isDigit() }
                    open("https://wa.me/$digits")
                }
            }
            if (supportEmail.isNotEmpty()) {
                link(card, supportEmail) { open("mailto:$supportEmail") }
            }
        }

        appSection(o.optJSONObject("server"))
    }

    /** About / app info — current version (with update check), this device, and the server. */
    private fun appSection(server: JSONObject?) {
        // Called at the end of render() and on the load error path, so the App card is always the
        // last section.
        val card = section("App")
        row(card, "Version", BuildConfig.VERSION_NAME)
        // "Check for updates": compare with the newest version on the server.
        val updateRow = Ui.column(this).also { card.addView(it, Ui.lp()) }
        // The update check runs as a separate request. Its rows go into updateRow, which was added
        // right after the Version row, so they land there even though later rows were appended
        // before the reply arrived.
        Api.bg({ Api.of(this).call("GET", "/api/downloads") }) { dl, _ ->
            val latest = dl?.optJSONObject("android")?.optString("version").orEmpty()
            if (latest.isNotEmpty()) {
                // Non-numeric parts become 0. For example, "1.10.0" against "1.9.3" differs first
                // at index 1, and 10 > 9 marks it newer.
                val a = latest.split('.').map { it.toIntOrNull() ?: 0 }
                val b = BuildConfig.VERSION_NAME.split('.').map { it.toIntOrNull() ?: 0 }
                // The first differing part of major.minor.patch decides.
                val diff = (0..2).firstOrNull { i -> a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 } }
                val newer = diff != null && a.getOrElse(diff) { 0 } > b.getOrElse(diff) { 0 }
                if (newer) {
                    row(updateRow, "New version", latest)
                    link(updateRow, "Download update ($latest)") {
                        // If no app can open the download address, the tap silently does nothing.
                        try {
                            startActivity(
                                Intent(Intent.ACTION_VIEW,
                                    Uri.parse("${Prefs.server(this).trimEnd('/')}/download/android"))
                            )
                        } catch (_: Exception) {
                        }
                    }
                } else {
                    row(updateRow, "Updates", "You have the newest version")
                }
            }
        }
        row(card, "This device", Prefs.deviceName())
        // Uses the server's own URL when the overview provided one, and otherwise the address
        // stored locally.
        row(card, "Server", server?.optString("url") ?: Prefs.server(this))
        // Any failure of the package lookup yields null, and the engine row is then left out.
        val webView = try {
            packageManager.getPackageInfo("", 0).versionName
        } catch (_: Exception) {
            null
        }
        if (webView != null) row(card, "Browser engine", "Chrome $webView")
        // Bottom spacing so the last card isn't flush with the end of the scroll.
        content.addView(Ui.gap(this, 24))
    }

    // ---- actions -----------------------------------------------------------

    private fun showPlans(overview: JSONObject) {
        // Lists every plan in one text block, and marks the one matching the current plan.
        val plans = overview.getJSONArray("plans")
        val current = overview.getJSONObject("plan").optString("")
        val sb = StringBuilder()
        for (i in 0 until plans.length()) {
            val p = plans.getJSONObject(i)
            sb.append(if (p.optString("") == current) "" else "")
                .append(p.optString("name"))
                .append("${p.optInt("profiles")} profiles, ${p.optInt("devices")} devices")
            if (p.optString("") == current) sb.append("  (current)")
            // Each plan ends with a newline, and trim() later removes the trailing one before the
            // contact note is added.
            sb.append("\n")
        }
        val support = overview.optJSONObject("support")
        val upgradeUrl = support?.optString("upgradeUrl").orEmpty()
        val whatsapp = support?.optString("whatsapp").orEmpty()
        val supportEmail = support?.optString("email").orEmpty()
        val dlg = AlertDialog.Builder(this)
            .setTitle("Plans")
            .setMessage(sb.toString().trim() + "\n\nTo change your plan, contact us and we'll upgrade your account.")
        // One button, the most direct route configured: a pay page, WhatsApp or e-mail.
        when {
            // Only one positive button is set, chosen in order: pay page, then WhatsApp, then
            // email. With none configured, the dialog offers only Close.
            upgradeUrl.isNotEmpty() -> dlg.setPositiveButton("Upgrade") { _, _ -> open(upgradeUrl) }
            whatsapp.isNotEmpty() -> dlg.setPositiveButton("WhatsApp us") { _, _ ->
                val digits = whatsapp.filter { it.isDigit() }
                val msg = "Hi, I'd like to upgrade my Kestrel Navigator plan. " +
                    "My account: ${overview.getJSONObject("account").optString("email")}"
                // The prefilled message is URL-encoded so spaces and punctuation survive in the
                // query string.
                open("https://wa.me/$digits?text=${Uri.encode(msg)}")
            }
            supportEmail.isNotEmpty() -> dlg.setPositiveButton("Email us") { _, _ ->
                open("mailto:$supportEmail?subject=${Uri.encode("Upgrade my plan")}")
            }
        }
        dlg.setNegativeButton("Close", null).show()
    }

    /**
     * Shows a dialog with the current and new password fields and validates before sending.
     */
    private fun changePassword() {
        val box = Ui.column(this, padDp = 20)
        val cur = Ui.input(this, "Current password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val neu = Ui.input(this, "New password (8+ characters)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        box.addView(cur, Ui.lp().apply { bottomMargin = dp(10) })
        box.addView(neu)
        // The Save button gets a null listener here. Replacing its click handler in onShowListener
        // keeps the dialog open when validation or the request fails, which the default handler
        // would not do.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Change password")
            .setView(box)
            .setPositiveButton("Save", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The length check is done before any request is sent. Fewer than 8 characters
                // only shows a toast.
                if (neu.text.length < 8) {
                    Ui.toast(this, "New password must be at least 8 characters")
                    return@setOnClickListener
                }
                Api.bg({ Api.of(this).changePassword(cur.text.toString(), neu.text.toString()) }) { d, err ->
                    if (d == null) return@bg Ui.toast(this, Ui.errorText(err))
                    dialog.dismiss()
                    Ui.toast(this, "Password changed. Your other devices were signed out.")
                    load() // this phone stays signed in; refresh the screen
                }
            }
        }
        dialog.show()
    }

    /**
     * Asks for the password in a warning dialog. Here the standard button listener is used, so the
     * dialog closes on tap before the request finishes.
     */
    private fun deleteAccount() {
        val pass = Ui.input(this, "Your password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val box = Ui.column(this, padDp = 20).apply {
            addView(
                Ui.text(
                    this@SettingsActivity,
                    "This permanently deletes your account, all profiles, proxies and saved logins on every device. It can't be undone.",
                    14f, 0xFFDC2626.toInt(),
                ),
            )
            addView(pass, Ui.lp().apply { topMargin = dp(12) })
        }
        AlertDialog.Builder(this)
            .setTitle("Delete account?")
            .setView(box)
            .setPositiveButton("Delete forever") { _, _ ->
                Api.bg({ Api.of(this).deleteAccount(pass.text.toString()) }) { d, err ->
                    if (d == null) Ui.toast(this, Ui.errorText(err))
                    else logoutLocal()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Opens a URL with whatever app handles it. If starting it throws, a toast explains that no
     * app can open it.
     */
    private fun open(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Ui.toast(this, "No app can open this")
        }
    }

    /**
     * Clears the stored login through Prefs.logout, opens the login screen in a fresh task with
     * everything behind it cleared, and closes this screen. Every logout path ends here: 401,
     * manual logout and account deletion.
     */
    private fun logoutLocal() {
        Prefs.logout(this)
        // Start the login screen in a fresh task, clearing everything behind it.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
