/*
 * Schedules and displays server-supplied announcements on an Activity, as popup dialogs or as top,
 * bottom or embedded banners. A Runner polls the announcements endpoint for its placement at most
 * every five minutes. It then picks the first entry whose due time has passed, combining the
 * repeat rule, with its last-shown time kept in SharedPreferences, and a delay counted from the
 * Runner's creation. Only one popup or overlay banner shows at a time: the showing flag blocks
 * selection until the view is dismissed, and done() then checks again a second later. The tick,
 * views and callbacks run on the main looper, network and decoding work goes through Api.bg, and
 * callers pair pause() and resume() with the host's visibility.
 */
package org.elravia.browser

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.net.URL

import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

object Announcements {
    /**
     * The preferences file holds one seen_<id> timestamp per announcement, shared by every Runner
     * and placement.
     */
    private fun sp(c: Context) = c.getSharedPreferences("vb_ann", Context.MODE_PRIVATE)
    /**
     * A positive repeatSeconds wins; otherwise repeatHours (default 24) is converted to seconds
     * and floored at 1, so repeatHours 0.5 gives 1800 and repeatHours 0 gives 1.
     */
    private fun secs(a: JSONObject): Long {
        val s = a.optLong("repeatSeconds", 0)
        return if (s > 0) s else (a.optDouble("repeatHours", 24.0) * 3600).toLong().coerceAtLeast(1)
    }

    /** Earliest epoch ms this announcement may next show; Long.MAX_VALUE = never again. */
    private fun dueAt(c: Context, a: JSONObject, shownHere: Set<Int>): Long {
        // last is 0 when this announcement has never been shown on this device.
        val id = a.getInt("id"); val last = sp(c).getLong("seen_$id", 0)
        // A missing or unknown mode acts as once. every_open ignores the stored time and uses only
        // this Runner's in-memory set, so a new Runner can show it again. For interval, a last
        // show at T with repeatSeconds 600 makes it due at T + 600000.
        return when (a.optString("repeatMode", "once")) {
            "every_open" -> if (id in shownHere) Long.MAX_VALUE else 0
            "interval" -> if (last == 0L) 0 else last + secs(a) * 1000
            else -> if (last == 0L) 0 else Long.MAX_VALUE
        }
    }

    /** Resumable engine tied to one host Activity. First due announcement appears
     *  automatically; the rest follow as soon as the user dismisses them. */
    fun start(act: Activity, place: String): Runner = Runner(act, place).also { it.resume() }

    /**
     * A path beginning with a slash is joined to the configured server base after trailing slashes
     * are trimmed, so no double slash appears.
     */
    private fun abs(c: Context, u: String) =
        if (u.startsWith("/")) Prefs.server(c).trimEnd('/') + u else u
    /**
     * Captures the 11-character id after youtu.be/, v=, embed/ or shorts/, and gives null when no
     * such segment exists.
     */
    private fun ytId(u: String): String? =
        Regex("""(?:youtu\.be/|v=|embed/|shorts/)([\w-]{11})""").find(u)?.groupValues?.get(1)

    class Runner(private val act: Activity, private val place: String) {
        private val handler = Handler(Looper.getMainLooper())
        // delaySeconds counts from this moment, not from the fetch time.
        private val openedAt = System.currentTimeMillis()
        private val shownHere = HashSet<Int>()   // every_open: once per screen visit
        // While true, check() schedules no further tick; done() clears it and resumes checking.
        private var showing = false
        private var running = false
        private var list = JSONArray()
        // Starting at 0 forces a fetch on the first check.
        private var fetchedAt = 0L

        private val tick = Runnable { check() }

        // Removing before posting keeps at most one pending tick, even when resume() is called
        // repeatedly.
        fun resume() { running = true; handler.removeCallbacks(tick); handler.post(tick) }
        fun pause() { running = false; handler.removeCallbacks(tick) }

        private fun check() {
            // Returns without rescheduling, so only resume() restarts a paused Runner.
            if (!running || act.isFinishing) return
            // Refresh the campaign list at most every 5 min
            val now = System.currentTimeMillis()
            // fetchedAt is set before the request so later ticks do not start a second fetch. On
            // success the list is replaced and check() reruns, taking the selection path. On
            // failure fetchedAt is reset and a retry is posted one minute later. This branch
            // returns without scheduling because the callback does it.
            if (now - fetchedAt > 5 * 60_000) {
                fetchedAt = now
                Api.bg({
                    Api.of(act).call("GET", "/api/announcements?placement=$place")
                        .optJSONArray("announcements") ?: JSONArray()
                }) { arr, _ ->
                    if (arr != null) { list = arr; check() } else {
                        fetchedAt = 0
                        if (running) { handler.removeCallbacks(tick); handler.postDelayed(tick, 60_000) }
                    }
                }
                return
            }
            // Starts at the next poll time; fetched two minutes ago gives now plus three minutes.
            var earliest = now + 5 * 60_000 - (now - fetchedAt)
            if (!showing) {
                for (i in 0 until list.length()) {
                    val a = list.getJSONObject(i)
                    // The later of the repeat rule and the opening delay wins: a never-seen entry
                    // with delaySeconds 10 is due at openedAt + 10000.
                    val due = max(dueAt(act, a, shownHere), openedAt + a.optLong("delaySeconds", 0) * 1000)
                    // List order is the priority: the first due entry is shown and later ones
                    // wait.
                    if (due <= now) { show(a); return }
                    if (due < earliest) earliest = due
                }
            }
            // Nothing due yet: wake at the earliest future delay (capped by the poll cadence)
            handler.removeCallbacks(tick)
            // The wait is clamped to between 1 second and 5 minutes. After show() nothing is posted
            // here: done(), or an embedded banner's own one-second recheck, restarts the cycle.
            if (!showing) handler.postDelayed(tick, (earliest - System.currentTimeMillis()).coerceIn(1000, 5 * 60_000L))
        }

        // Clears the flag and rechecks after one second, so the next due announcement follows the
        // dismissed one.
        private fun done() { showing = false; if (running) { handler.removeCallbacks(tick); handler.postDelayed(tick, 1000) } }

        private fun show(a: JSONObject) {
            val c = act; val id = a.getInt("id")
            // The time is stored when the announcement appears, not when it is dismissed, so once
            // and interval count from display.
            showing = true; shownHere.add(id)
            sp(c).edit().putLong("seen_$id", System.currentTimeMillis()).apply()
            event(c, id, "view")
            // Any unrecognised style falls back to a popup.
            when (a.optString("style", "popup")) {
                "bottom", "top", "embedded" -> banner(a, a.optString("style"))
                else -> popup(a)
            }
        }

        // Builds media above a title and body inside a scroll view; the positive button appears
        // only when there is a link.
        private fun popup(a: JSONObject) {
            val c = act; val id = a.getInt("id")
            val col = Ui.column(c)
            val link = media(c, a, col, 200)
            val body = Ui.column(c, 20)
            // An empty value and the literal text "null" both count as absent.
            val title = a.optString("title").takeIf { it.isNotEmpty() && it != "null" }
            val msg = a.optString("body").takeIf { it.isNotEmpty() && it != "null" }
            title?.let { body.addView(Ui.text(c, it, 19f, bold = true)) }
            msg?.let { body.addView(Ui.text(c, it, 15f, 0xFF6B7280.toInt()), Ui.lp().also { l -> l.topMargin = Ui.dp(c, 6) }) }
            col.addView(body, Ui.lp())

            val b = AlertDialog.Builder(c).setView(ScrollView(c).apply { addView(col) })
            if (link != null) b.setPositiveButton(btnText(a)) { _, _ -> event(c, id, "click"); open(c, link) }
            b.setNegativeButton("Close", null)
            // Every dismissal path, whether button, back or outside tap, ends in done().
            b.setOnDismissListener { done() }
            val closeAfter = a.optInt("closeAfter", 0)
            // If showing throws, done() still runs so the queue does not stall with showing stuck
            // true.
            val dlg = try { b.show() } catch (_: Exception) { done(); return }
            // Makes the dialog non-cancelable and disables Close, labelling it with the remaining
            // seconds. closeAfter 3 shows 3, 2, 1, then re-enables Close. The countdown stops once
            // the dialog is gone.
            if (closeAfter > 0) {
                dlg.setCancelable(false)
                val negBtn = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
                var left = closeAfter
                val step = object : Runnable {
                    override fun run() {
                        if (!dlg.isShowing) return
                        if (left > 0) {
                            negBtn?.isEnabled = false
                            negBtn?.text = "Close in $left"
                            left--; handler.postDelayed(this, 1000)
                        } else { negBtn?.isEnabled = true; negBtn?.text = "Close"; dlg.setCancelable(true) }
                    }
                }
                // The first step runs synchronously, so Close is disabled before the user can tap
                // it.
                step.run()
            }
        }

        /** One engine for bottom, top and embedded banners: slides in over the
         *  content, or embeds in its own in-flow slot at the head of a column layout. */
        private fun banner(a: JSONObject, style: String) {
            val c = act; val id = a.getInt("id")
            val top = style == "top"
            val embedded = style == "embedded"
            // Without a content frame nothing can be attached, so done() releases the queue.
            val content = act.findViewById<FrameLayout>(android.R.id.content) ?: run { done(); return }
            // Embedded: slot at the head of a vertical column layout so sibling content pushes down.
            val host = (content.getChildAt(0) as? LinearLayout)?.takeIf { embedded && it.orientation == LinearLayout.VERTICAL }

            // Lays out a horizontal card holding the thumbnail, the text column and the close
            // control.
            val card = LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = Ui.rounded(c, Color.WHITE, 16, 0xFFD7DCEA.toInt()); elevation = Ui.dp(c, 8).toFloat()
                setPadding(Ui.dp(c, 10), Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10))
            }
            val thumb = Ui.column(c)
            val link = media(c, a, thumb, 64, square = true)
            // The thumbnail slot is added only when media() actually put a view into it.
            if (thumb.childCount > 0)
                card.addView(thumb, LinearLayout.LayoutParams(Ui.dp(c, 64), Ui.dp(c, 64)).also { it.rightMargin = Ui.dp(c, 10) })

            val text = Ui.column(c)
            a.optString("title").takeIf { it.isNotEmpty() && it != "null" }?.let {
                text.addView(Ui.text(c, it, 15f, bold = true).apply { maxLines = 2 })
            }
            a.optString("body").takeIf { it.isNotEmpty() && it != "null" }?.let {
                text.addView(Ui.text(c, it, 13.5f, 0xFF6B7280.toInt()).apply { maxLines = 3 })
            }
            link?.let { text.addView(Ui.text(c, btnText(a), 14f, 0xFF2E3FE0.toInt(), true), Ui.lp().also { l -> l.topMargin = Ui.dp(c, 4) }) }
            card.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val x = TextView(c).apply {
                this.text = "✕"; setTextSize(18f); setTextColor(0xFF4A5070.toInt())
                gravity = Gravity.CENTER; contentDescription = "Close"
            }
            card.addView(x, LinearLayout.LayoutParams(Ui.dp(c, 44), Ui.dp(c, 44)))
            // Mirrors the popup countdown: the close control shows the seconds left and stays
            // disabled until zero, so closeAfter 5 shows 5 down to 1 before ✕ returns.
            var remaining = a.optInt("closeAfter", 0)
            val countdown = object : Runnable {   // countdown until closeable, then free close
                override fun run() {
                    if (remaining > 0) {
                        x.text = remaining.toString(); x.setTextSize(15f); x.isEnabled = false
                        x.contentDescription = "You can close this in $remaining seconds"
                        remaining--; handler.postDelayed(this, 1000)
                    } else { x.text = "✕"; x.setTextSize(18f); x.isEnabled = true; x.contentDescription = "Close" }
                }
            }
            countdown.run()

            // Insets are null when the root is not attached; the banner then gets only the 10dp
            // margin.
            val insets = ViewCompat.getRootWindowInsets(content)
                ?.getInsets(WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout())
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                if (top) Gravity.TOP else Gravity.BOTTOM)
            val m = Ui.dp(c, 10)
            // A top banner clears the status bar and cutout, and a bottom banner clears the
            // navigation bar.
            lp.setMargins(m, m + (if (top) insets?.top ?: 0 else 0),
                m, m + (if (!top) insets?.bottom ?: 0 else 0))

            // removed stops a second dismissal when both the ✕ and a card tap fire.
            var removed = false
            fun dismiss() {
                if (removed) return; removed = true
                (card.parent as? ViewGroup)?.removeView(card)
                if (host == null) done()  // overlays recheck queue; embedded banners stay passive
            }
            x.setOnClickListener { if (x.isEnabled) dismiss() }   // never before closeAfter
            // A card tap records a click and opens the link. It also dismisses the card, but only
            // once the countdown has finished.
            link?.let { url ->
                card.setOnClickListener { event(c, id, "click"); open(c, url); if (x.isEnabled) dismiss() }
            }
            // An embedded banner clears showing at once and schedules another check, so further
            // announcements can appear while it stays. Its dismissal never calls done().
            if (host != null) {
                // Quiet embedded style: no floating chrome.
                card.elevation = 0f; card.background = Ui.rounded(c, 0xFFF6F8FD.toInt(), 0)
                // Inserts at the end by default, otherwise just before the first child with
                // positive weight; a header followed by a weighted list gives index 1.
                var at = host.childCount
                for (i in 0 until host.childCount)   // directly above the first weighted view
                    if (((host.getChildAt(i).layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f) > 0f) { at = i; break }
                host.addView(card, at, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                showing = false
                if (running) { handler.removeCallbacks(tick); handler.postDelayed(tick, 1000) }
            } else {
                // The overlay starts 140dp beyond its edge and slides to its resting place in
                // 220ms.
                val s = Ui.dp(c, 140).toFloat()
                card.translationY = if (top) -s else s
                content.addView(card, lp)
                card.animate().translationY(0f).setDuration(220).start()
            }
        }

        private fun btnText(a: JSONObject) =
            a.optString("buttonText").takeIf { it.isNotEmpty() && it != "null" } ?: "Learn more"

        /** Renders the selected media technique into the container; returns link URL */
        private fun media(c: Context, a: JSONObject, box: ViewGroup, heightDp: Int,
                          square: Boolean = false): String? {
            // For YouTube media without a link, the link becomes the video URL.
            var link = a.optString("linkUrl").takeIf { it.isNotEmpty() && it != "null" }
            val type = a.optString("mediaType", "none")
            // With no mediaUrl nothing is drawn and only the link is returned.
            val src = a.optString("mediaUrl").takeIf { it.isNotEmpty() && it != "null" } ?: return link
            val url = abs(c, src)
            val frame = FrameLayout(c).apply {
                setBackgroundColor(0xFFEEF1F7.toInt())
                if (square) background = Ui.rounded(c, 0xFFEEF1F7.toInt(), 10)
                clipToOutline = true
            }
            // Square media fills the 64dp slot.
            val h = if (square) ViewGroup.LayoutParams.MATCH_PARENT else Ui.dp(c, heightDp)
            when (type) {
                "video" -> {
                    val vv = VideoView(c)
                    frame.addView(vv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        if (square) ViewGroup.LayoutParams.MATCH_PARENT else Ui.dp(c, heightDp + 20), Gravity.CENTER))
                    vv.setVideoURI(Uri.parse(url))
                    // Plays looped and muted. The error listener returns true, marking errors as
                    // handled so VideoView shows no error dialog.
                    vv.setOnPreparedListener { it.isLooping = true; it.setVolume(0f, 0f); vv.start() }
                    vv.setOnErrorListener { _, _, _ -> true }
                    if (!square) vv.setOnClickListener { if (vv.isPlaying) vv.pause() else vv.start() }
                }
                "image", "youtube" -> {
                    val iv = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                    frame.addView(iv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
                    // The thumbnail is derived from the video id; with no id, no image loads but
                    // the play mark and link remain.
                    val thumb = if (type == "youtube") ytId(url)?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" } else url
                    if (type == "youtube") {
                        if (link == null) link = url
                        // play affordance
                        TextView(c).apply {
                            text = "▶"; setTextSize(if (square) 18f else 30f); setTextColor(Color.WHITE)
                            gravity = Gravity.CENTER; setShadowLayer(8f, 0f, 2f, Color.BLACK)
                        }.let { frame.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
                    }
                    // Reads bounds first, then doubles the sample size while half the size still
                    // reaches 1200 on either side. A 4000x3000 image stops at 2, decoding
                    // 2000x1500. When no bitmap arrives, the frame stays blank.
                    thumb?.let { t ->
                        Api.bg({ val opts = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
                            val bytes = URL(t).openStream().use { it.readBytes() }
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                            var s = 1; while (opts.outWidth / (s * 2) >= 1200 || opts.outHeight / (s * 2) >= 1200) s *= 2
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().also { o -> o.inSampleSize = s })
                        }) { bmp, _ -> bmp?.let { iv.setImageBitmap(it) } }
                    }
                }
                else -> return link
            }
            // Square media fills the slot; otherwise the frame takes the column's standard layout
            // params.
            box.addView(frame, if (square) ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) else Ui.lp())
            return link
        }
    }

    /**
     * Fire-and-forget: the result is ignored.
     */
    private fun event(c: Context, id: Int, type: String) {
        Api.bg({ Api.of(c).call("POST", "/api/announcements/$id/event", JSONObject().put("type", type)) }) { _, _ -> }
    }

    /**
     * Failures such as no app able to handle the URL are swallowed.
     */
    private fun open(c: Context, url: String) {
        try { c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }
}
