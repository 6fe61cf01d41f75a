package org.elravia.browser

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.IOException

/** Views built in code, shared by every screen. */
object Ui {
    fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density + 0.5f).toInt()
    @JvmName("contextDp") fun Context.dp(n: Int): Int = dp(this, n)

    fun column(c: Context, padDp: Int = 0) = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        val p = dp(c, padDp); setPadding(p, p, p, p)
    }

    fun row(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun text(c: Context, text: String, size: Float, color: Int = 0xFF111827.toInt(), bold: Boolean = false) =
        TextView(c).apply {
            this.text = text; textSize = size; setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    fun lp() = lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    fun lp(w: Int, h: Int) = LinearLayout.LayoutParams(w, h)
    fun lp(w: Int, h: Int, weight: Float) = LinearLayout.LayoutParams(w, h, weight)

    fun button(c: Context, label: String, onClick: () -> Unit) =
        Button(c).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }

    fun input(c: Context, hint: String, inputType: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(c).apply { this.hint = hint; this.inputType = inputType; isSingleLine = true }

    fun rounded(c: Context, color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(c, radiusDp).toFloat()
        if (strokeColor != null) setStroke(dp(c, 1), strokeColor)
    }

    /** Pads the root clear of the status and navigation bars, whose background takes [color]. */
    fun fitSystemBars(root: View, color: Int = Color.WHITE) {
        (root.context as? Activity)?.window?.apply { statusBarColor = color; navigationBarColor = color }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom); insets
        }
    }

    fun toast(c: Context, msg: String) = Toast.makeText(c, msg, Toast.LENGTH_LONG).show()

    /** What the user reads for a failed call: the server's message, or why it could not be reached. */
    fun errorText(err: Throwable?): String = when (err) {
        is ApiError -> err.message ?: "Server error (${err.status})"
        is IOException -> "Can't reach the server: " + (err.message ?: err.javaClass.simpleName)
        null -> "Something went wrong"
        else -> err.message ?: err.javaClass.simpleName
    }

    /** The flag emoji of a two-letter country code; a globe when there is none. */
    fun flag(countryCode: String): String {
        val cc = countryCode.uppercase()
        if (cc.length != 2 || !cc.all { it in 'A'..'Z' }) return "🌐"
        return cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    fun gap(c: Context, dp: Int) = View(c).apply { layoutParams = lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, dp)) }
}
