package org.elravia.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ScrollView
import org.json.JSONObject

/** Sign in or create an account, on the server typed below (the default one unless changed). */
class LoginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val form = Ui.column(this, 24).apply { setBackgroundColor(0xFFF9FAFB.toInt()) }
        form.addView(Ui.text(this, getString(R.string.app_name), 26f, bold = true).apply { gravity = Gravity.CENTER },
            Ui.lp().apply { topMargin = Ui.dp(this@LoginActivity, 32); bottomMargin = Ui.dp(this@LoginActivity, 24) })
        val email = Ui.input(this, "E-mail", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = Ui.input(this, "Password", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val server = Ui.input(this, "Server", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        server.setText(Prefs.server(this))
        val status = Ui.text(this, "", 14f, 0xFFDC2626.toInt())
        fun spacing() = Ui.lp().apply { bottomMargin = Ui.dp(this@LoginActivity, 10) }
        for (v in listOf(email, password)) form.addView(v, spacing())
        form.addView(Ui.text(this, "Server", 13f, 0xFF6B7280.toInt()))
        form.addView(server, spacing())
        form.addView(status, spacing())

        fun submit(register: Boolean) {
            val e = email.text.toString().trim()
            val p = password.text.toString()
            if (e.isEmpty() || p.isEmpty()) { status.text = "Enter your e-mail and password"; return }
            val base = Api.normalizeServer(server.text.toString())
            status.text = ""
            Api.bg({
                val api = Api(base, null)
                if (register) api.register(e, p) else api.login(e, p)
            }) { r: JSONObject?, err ->
                if (r == null) { status.text = Ui.errorText(err); return@bg }
                Prefs.signIn(this, base, r.getString("token"), e)
                startActivity(Intent(this, ProfilesActivity::class.java)); finish()
            }
        }
        form.addView(Ui.button(this, "Log in") { submit(false) }, spacing())
        form.addView(Ui.button(this, "Create account") { submit(true) }, Ui.lp())

        val root = Ui.column(this)
        root.addView(ScrollView(this).apply { addView(form); isFillViewport = true }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        Ui.fitSystemBars(root, 0xFFF9FAFB.toInt())
        setContentView(root)
    }
}
