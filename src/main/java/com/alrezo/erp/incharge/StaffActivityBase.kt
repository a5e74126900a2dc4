/*
 * Drives a staff-facing Android screen that signs a teacher in, keeps their downloaded workspace,
 * and rebuilds the whole view from code every time the user moves between tabs, registers and
 * reports. Every screen change goes through shell(), which throws away the old view tree and bumps
 * a generation counter; home(), openRegister() and renderReport() then fill the fresh content and
 * side panes. Network, storage and sync calls run one at a time on a single background executor,
 * and their results come back through ui(). Navigation state is held in plain fields, mirrored
 * into a back stack and saved to the instance Bundle, so the same screen can be rebuilt after
 * recreation.
 */
package com.alrezo.erp.incharge

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.round

abstract class StaffActivityBase : ComponentActivity() {
    /**
     * Palette shared by every builder method below; BG is also used for the window navigation bar
     * in onCreate.
     */
    val GREEN = 0xFF00866A.toInt(); val INK = 0xFF182F36.toInt()
    val MUTED = 0xFF6B7F88.toInt(); val BG = 0xFFF4F7F9.toInt()
    lateinit var store: Store
    internal lateinit var screens: StaffScreens
    lateinit var root: LinearLayout
    lateinit var content: LinearLayout
    lateinit var banner: TextView
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * A single worker thread, so background tasks started by work() run strictly in submission
     * order. That ordering is what lets onDestroy queue store.close() behind any work still
     * pending.
     */
    private val io = Executors.newSingleThreadExecutor()
    var auth: JSONObject? = null; var workspace: JSONObject? = null
    /**
     * These fields describe the current screen and are what destination() and
     * onSaveInstanceState() capture. screen is one of "home", "register", "report" or "award"; tab
     * picks which home section home() draws, and any value without a branch falls through to
     * queue().
     */
    var screen = "home"; var activeTarget = ""; var lastReportKind = ""; var lastReportCache = ""; var tab = "Dashboard"
    var workingClass = ""; var period = "Today"; var wide = false
    lateinit var sideRail: ScrollView
    lateinit var side: LinearLayout; lateinit var mainPane: LinearLayout
    /**
     * Points at the tally label of the open register only. shell() resets it to null so
     * updateTally() never writes into a view tree that has been discarded.
     */
    private var attendanceTally: TextView? = null
    /**
     * Incremented by every shell() call. Background work records it before starting and discards
     * its result if the view has been rebuilt in the meantime.
     */
    var viewGeneration = 0
    /**
     * ISO date string for the attendance list and its day snapshot key. It is kept across
     * recreation through the "attendanceDay" Bundle entry.
     */
    var attendanceDay = LocalDate.now().toString()
    var staffPaperId = 0
    /**
     * Throws if called while signed out. Callers only reach it on paths where auth has already
     * been set.
     */
    val account: JSONObject get() = requireNotNull(auth)
    fun hasIncharge() = TeacherPolicy.hasIncharge(workspace)
    fun visibleNavItems(): List<String> = TeacherPolicy.navigation(hasIncharge())
    /**
     * When permission is granted, the reminder check runs on the worker thread. When it is
     * refused, the user only sees a dialog; the reminder job itself was already scheduled by
     * enableCoverageReminders().
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) work { CoverageReminderJob.check(this, store) }
            else message(
                "Notifications are off. Coverage reminders remain visible inside the app."
            )
        }
    /**
     * Holds the history of StaffDestination entries that navigateBack() walks through.
     */
    private val navigation = StaffBackStack()
    /**
     * Starts true so the home() and restoreScreen() calls inside onCreate do not push entries
     * while the history is being restored. navigateBack() sets it again while it rebuilds a
     * previous screen.
     */
    private var restoringNavigation = true
    var pendingQRRegister: JSONObject? = null
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = pendingQRRegister
            // The pending register is consumed before the result is checked, so a late or repeated
            // callback can never start a scan for a stale register.
            pendingQRRegister = null
            if (granted && pending != null) screens.scan(pending)
            else message("Camera access was not granted. Manual attendance remains available.")
        }
    /**
     * Registered only between onStart and onStop. When the sync job reports that it finished, this
     * reloads the stored workspace and, if the user is looking at it, redraws the screen.
     */
    private val syncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (auth != null) {
                // The stored workspace is adopted only if its academic_session_id matches the
                // signed-in session. A failed read or a workspace from another session leaves the
                // current one untouched.
                runCatching { store.get(Store.owner(account) + "workspace") }.getOrNull()
                    ?.takeIf { it.optLong("academic_session_id") == account.optLong("session") }
                    ?.let { workspace = it }
                // Only the Sync tab and the Attendance home list show data the sync changes. Other
                // screens are left alone so the user is not pulled away from what they are doing.
                if (tab == "Sync" || (tab == "Attendance" && screen == "home")) home()
            }
        }
    }

    /**
     * Rounds dp to pixels for the current screen. For example, a density of 2.75 turns dp(16) into
     * 44 px and dp(5) into round(13.75) = 14 px.
     */
    fun dp(v: Int) = round(v * resources.displayMetrics.density).toInt()
    /**
     * Posts the block to the UI thread and drops it if the activity is finishing or destroyed.
     * This keeps late background results from touching dead views.
     */
    fun ui(block: () -> Unit) = runOnUiThread { if (!isDestroyed && !isFinishing) block() }

    /**
     * The periodic reminder is always scheduled. On API 33 and above the app also asks for
     * notification permission and lets the permission callback run the first check; below that it
     * checks straight away in the background.
     */
    fun enableCoverageReminders() {
        CoverageReminderJob.schedule(this)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        else work { CoverageReminderJob.check(this, store) }
    }

    /**
     * Remembers the register before asking, because the permission result comes back
     * asynchronously to cameraPermission, which reads it there.
     */
    fun requestCamera(register: JSONObject) {
        pendingQRRegister = register
        cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = Store(this); screens = StaffScreens(this)
        // Restores the tab, working class and period only after recreation. A fresh launch keeps
        // the field defaults.
        savedInstanceState?.let {
            tab = it.getString("tab", "Dashboard"); workingClass = it.getString("class", "")
            period = it.getString("period", "Today")
        }
        attendanceDay = savedInstanceState?.getString("attendanceDay") ?: LocalDate.now().toString()
        // The "Coverage" deep-link extra is honoured only on a fresh start. After recreation the
        // saved tab wins.
        if (savedInstanceState == null && intent.getStringExtra("teacher_destination") == "Coverage")
            tab = "Coverage"
        window.navigationBarColor = BG
        // If reading stored credentials fails for any reason, the app falls back to the login
        // screen rather than crashing.
        try {
            auth = store.get("auth")
            workspace = auth?.let { store.get(Store.owner(it) + "workspace") }
        } catch (e: Exception) {
            auth = null
        }
        // home() is drawn first so there is always a valid base screen. restoreScreen() then
        // reopens a saved register or report on top of it when the stored data still exists.
        if (auth == null) login() else {
            home()
            // After configuration change/process death, restore the ordinary
            // Home screen first, then re-establish the register or report.
            restoreScreen(savedInstanceState)
        }
        @Suppress("DEPRECATION")
        val restoredHistory = savedInstanceState?.getParcelableArrayList<Bundle>("screen_history")
        // The saved history is applied only when signed in; its Bundles are decoded by
        // destinationFromBundle().
        if (auth != null) navigation.restore(restoredHistory?.map(::destinationFromBundle).orEmpty())
        // Navigation recording turns on from here. The restored top entry is then overwritten with
        // whatever screen restoreScreen() actually managed to open.
        restoringNavigation = false
        if (auth != null) navigation.replaceCurrent(destination())
        SyncJob.periodic(this)
        CoverageReminderJob.schedule(this)
        // Whenever a default network becomes available, a sync is scheduled and the banner
        // updates. The banner change goes through ui() so it happens on the UI thread, and it is
        // skipped if the activity is gone.
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                SyncJob.schedule(this@StaffActivityBase)
                ui { banner.text = "Online · queued attendance and coverage will sync automatically" }
            }
        }
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    /**
     * Saves the current screen's fields plus the whole back stack. The keys used here must match
     * those read in onCreate, restoreScreen() and destinationFromBundle().
     */
    override fun onSaveInstanceState(out: Bundle) {
        out.putString("attendanceDay", attendanceDay)
        super.onSaveInstanceState(out)
        out.putString("tab", tab); out.putString("class", workingClass); out.putString("period", period)
        out.putString("screen", screen)
        out.putInt("paperId", staffPaperId)
        out.putString("target", activeTarget)
        out.putString("reportKind", lastReportKind)
        out.putString("reportCache", lastReportCache)
        // Each history entry becomes its own Bundle with the same keys as the top-level state, so
        // destinationFromBundle() can decode both.
        out.putParcelableArrayList(
            "screen_history",
            ArrayList(navigation.snapshot().map { value ->
                Bundle().apply {
                    putString("screen", value.screen); putString("tab", value.tab)
                    putString("class", value.classId); putString("period", value.period)
                    putString("target", value.target); putString("reportKind", value.reportKind)
                    putString("reportCache", value.reportCache); putInt("paperId", value.paperId)
                }
            })
        )
    }

    /**
     * Teardown happens in this order: close the scanner, unregister the network callback, then
     * close the store on the worker thread. shutdown() stops new submissions but lets
     * already-queued tasks, including store.close(), finish.
     */
    override fun onDestroy() {
        screens.closeScanner()
        callback?.let {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        // store.close() is queued on the same executor so it runs only after any store access that
        // is still pending.
        io.execute { store.close() }
        io.shutdown()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("com.alrezo.erp.incharge.SYNC_FINISHED")
        // API 33 and above require an export flag. The receiver is marked not exported, so only
        // broadcasts sent within the app reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(syncReceiver, filter, RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION") registerReceiver(syncReceiver, filter)
    }

    /**
     * The scanner is closed whenever the activity leaves the foreground, and the sync receiver is
     * unregistered to match its registration in onStart.
     */
    override fun onStop() {
        screens.closeScanner()
        unregisterReceiver(syncReceiver)
        super.onStop()
    }

    /**
     * Runs the block on the worker thread. Any exception becomes a dialog on the UI thread:
     * Api.Failure shows its own message, and everything else shows a generic connection or storage
     * notice.
     */
    fun work(block: () -> Unit) { io.execute { try { block() } catch (e: Exception) {
        ui { message(if (e is Api.Failure) e.message ?: "Request failed"
            else "Connection or secure-storage error. Your saved entries remain on this phone.") } } } }
    /**
     * Skips the dialog when the activity is finishing, because showing one on a dead window would
     * fail.
     */
    fun message(m: String) {
        if (!isFinishing && !isDestroyed) AlertDialog.Builder(this).setTitle("Alrezo Teacher")
            .setMessage(m).setPositiveButton("OK", null).show()
    }
    /**
     * Builds the standard label. Sizes of 18 sp and up get the medium typeface, and tabular
     * figures keep numbers aligned across rows.
     */
    fun text(m: String, size: Int, color: Int) = TextView(this).apply {
        text = m; textSize = size.toFloat(); setTextColor(color)
        fontFeatureSettings = "tnum"; includeFontPadding = false
        setLineSpacing(dp(3).toFloat(), 1f)
        typeface = Typeface.create(if (size >= 18) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        setPadding(0, dp(5), 0, dp(5))
    }
    fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat() }
    fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * A padded vertical panel with a rounded white background, a thin border and margins. It is
     * used as the container for almost every block on screen.
     */
    fun card() = column().apply { setPadding(dp(16), dp(16), dp(16), dp(16)); val bg = shape(Color.WHITE)
        bg.setStroke(dp(1), 0xFFE4ECEE.toInt()); background = bg; elevation = dp(1).toFloat()
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(dp(2),dp(8),dp(2),dp(8)) } }
    /**
     * A full-width green button with a ripple effect and a 48 dp minimum touch height; the action
     * runs on click.
     */
    fun button(title: String, action: () -> Unit) = Button(this).apply { text = title
        isAllCaps = false; textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(Color.WHITE); minHeight = dp(48); minimumHeight = dp(48)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        stateListAnimator = null
        background = RippleDrawable(ColorStateList.valueOf(0x2200866A), shape(GREEN), shape(Color.WHITE))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, dp(5), 0, dp(5)) }
        setOnClickListener { action() } }

    /**
     * Captures the current screen as a history entry. Fields that do not belong to the current
     * screen type are blanked, so two visits to home with different stale targets produce the same
     * entry.
     */
    private fun destination() =
        StaffDestination(screen, tab, workingClass, period,
            if (screen == "register") activeTarget else "",
            if (screen == "report") lastReportKind else "",
            if (screen == "report") lastReportCache else "",
            if (screen == "award") staffPaperId else 0)

    /**
     * The inverse of the Bundle built in onSaveInstanceState. Missing keys fall back to home on
     * the Dashboard tab.
     */
    private fun destinationFromBundle(source: Bundle) = StaffDestination(
        source.getString("screen", "home"), source.getString("tab", "Dashboard"),
        source.getString("class", ""), source.getString("period", "Today"),
        source.getString("target", ""), source.getString("reportKind", ""),
        source.getString("reportCache", ""), source.getInt("paperId", 0)
    )

    /**
     * Called at the end of each screen builder. It is ignored while history is being restored and
     * while signed out.
     */
    fun recordDestination() {
        if (!restoringNavigation && auth != null) navigation.visit(destination())
    }

    /**
     * Goes back one entry. With no history left, the Dashboard home asks before closing the app,
     * while any other screen resets to the Dashboard with a single-entry history.
     */
    fun navigateBack() {
        val previous = navigation.back()
        if (previous == null) {
            if (screen == "home" && tab == "Dashboard") {
                AlertDialog.Builder(this)
                    .setTitle("Close Alrezo Teacher?")
                    .setMessage("Your saved drafts remain on this phone.")
                    .setNegativeButton("Stay", null)
                    .setPositiveButton("Close app") { _, _ -> finish() }
                    .show()
            } else {
                tab = "Dashboard"; home(); navigation.restore(listOf(destination()))
            }
            return
        }
        tab = previous.tab
        workingClass = previous.classId
        period = previous.period
        // This blocks recordDestination() while the previous screen is rebuilt. The finally block
        // re-enables it and overwrites the top entry with the screen that actually opened, which
        // may be a fallback.
        restoringNavigation = true
        try {
            when (previous.screen) {
                "register" -> {
                    val owner = Store.owner(account)
                    // Prefers the local draft for this session and target, then the downloaded
                    // register. If neither exists, the user lands on the Attendance list instead.
                    val saved = store.get("${owner}draft:${account.optString("session")}:" +
                        previous.target)
                        ?: workspace?.optJSONArray("registers")?.objects()
                            ?.firstOrNull { it.optString("target") == previous.target }
                    if (saved != null) openRegister(saved) else { tab = "Attendance"; home() }
                }
                "report" -> {
                    // Only cache keys under the current owner's report prefix are read. A history
                    // entry from another account therefore cannot surface its cached report.
                    val saved = previous.reportCache.takeIf { it.startsWith("${Store.owner(account)}report:") }
                        ?.let(store::get)
                    if (saved != null) {
                        renderReport(previous.reportKind, saved.getJSONObject("data"), true,
                            previous.reportCache)
                    } else {
                        tab = "Reports"; home()
                    }
                }
                "award" -> screens.awards(previous.paperId)
                else -> home()
            }
        } catch (e: Exception) {
            // Any failure while rebuilding falls back to the Dashboard home, and the stored drafts
            // are left untouched.
            tab = "Dashboard"; home()
            message("Saved entries are preserved. Reopen the previous module from the menu.")
        } finally {
            restoringNavigation = false
            navigation.replaceCurrent(destination())
        }
    }

    /**
     * Rebuilds the entire view tree and hands it to presentShell(). Every caller must call this
     * before adding to content, side or mainPane, because those fields are replaced here.
     */
    fun shell(title: String) {
        // Bumping the generation here invalidates the result of any background download still
        // running from the previous view.
        viewGeneration++
        wide = LayoutPolicy.useTwoPanels(
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
            resources.configuration.screenWidthDp)
        attendanceTally = null
        root = column().apply { setBackgroundColor(BG) }
        root.addView(text(title, 20, INK))
        banner = text("Private staff workspace · native Android", 13, MUTED); root.addView(banner)
        val horizontal = LinearLayout(this).apply { orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
        root.addView(horizontal, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        side = column().apply { setPadding(0, 0, dp(14), 0) }
        sideRail = ScrollView(this).apply {
            isFillViewport = true
            addView(side)
            // The side rail starts hidden except on the wide login screen. home() and
            // sideNavigation() reveal it later for the screens that use it.
            visibility = if (wide && auth == null) View.VISIBLE else View.GONE
        }
        if (wide) {
            val sideWidth = dp(LayoutPolicy.sideWidthDp(resources.configuration.screenWidthDp))
            horizontal.addView(sideRail, LinearLayout.LayoutParams(sideWidth, MATCH_PARENT))
        }
        mainPane = column()
        horizontal.addView(mainPane, LinearLayout.LayoutParams(
            if (wide) 0 else MATCH_PARENT, if (wide) MATCH_PARENT else 0, 1f))
        content = column()
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(content) }
        mainPane.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The wide login screen shows a decorative welcome card in the side rail.
        if (wide && auth == null) side.addView(card().apply {
            background = shape(INK); addView(text("Your class,\nyour workspace.", 25, Color.WHITE))
            addView(text("Daily attendance\nSubject lectures\nClass reports\nSecure offline drafts", 16, 0xFFB5E5D7.toInt()))
        })
        // The layout is wrapped in a FrameLayout so subclasses can overlay things such as a menu
        // through presentShell().
        val frame = FrameLayout(this); frame.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        presentShell(frame, title)
    }

    abstract fun closeMenu()

    abstract fun openMenu()

    abstract fun presentShell(host: FrameLayout, title: String)

    /**
     * Adds a single-line field with a fixed height to the given panel. When secret is true it
     * switches to a password input type.
     */
    private fun input(parent: LinearLayout, hint: String, secret: Boolean) = EditText(this).apply {
        setSingleLine(); this.hint = hint; textSize = 16f; setPadding(dp(12), dp(10), dp(12), dp(10))
        if (secret) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)))
    }

    /**
     * Cancels a known notification, then builds the sign-in form. Sign-in is a chain of requests:
     * log in for a token, load the profile, and then either force a password change or download
     * the workspace.
     */
    private fun login() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(703)
        shell("Alrezo Teacher")
        val panel = card()
        panel.addView(text("Your classes. One workspace.", 24, INK))
        panel.addView(text("Sign in with your existing ERP staff login. First sign-in and roster download require internet.", 16, MUTED))
        val email = input(panel, "Staff email / login ID", false).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val password = input(panel, "Password", true)
        panel.addView(button("Sign in securely") {
            // The login ID is trimmed but the password is used exactly as typed. Empty values are
            // rejected before any network call.
            val id = email.text.toString().trim(); val secret = password.text.toString()
            if (id.isEmpty() || secret.isEmpty()) { message("Enter your staff login and password."); return@button }
            work {
                val user = JSONObject(Api.call("POST", "/auth/login", JSONObject()
                    .put("email", id).put("password", secret), null, null))
                // The token lives in an auth object that is not stored yet, so a forced password
                // change or a failed workspace download leaves the device signed out.
                val draftAuth = JSONObject().put("token", user.getString("access_token"))
                val me = JSONObject(Api.call("GET", "/auth/me", null, draftAuth, null))
                draftAuth.put("name", me.optString("full_name", "Staff"))
                    .put("user_id", me.getLong("id"))
                // The temporary auth object is passed to the change-password screen only, and
                // nothing is written to the store.
                if (me.optBoolean("must_change_password")) {
                    ui { changePassword(draftAuth) }
                    return@work
                }
                val bundle = JSONObject(Api.call(
                    "GET", "/staff-mobile/workspace?days=7", null, draftAuth, null))
                // owner is composed from the organisation and user IDs returned by the workspace
                // call, and session pins the academic session used in every draft and outbox key.
                draftAuth.put(
                    "owner",
                    "${bundle.getLong("organisation_id")}:${bundle.getLong("user_id")}"
                )
                    .put("session", bundle.getLong("academic_session_id"))
                // Held under the same lock as the sync job, so a sync never sees new credentials
                // without the matching workspace or re-queued items.
                synchronized(SyncJob.LOCK) {
                    store.put("auth", draftAuth)
                    TeacherDownloads.saveWorkspace(store, draftAuth, bundle)
                    // Outbox items that were stopped waiting for a sign-in are reset to "queued"
                    // under their operation_id key. This lets the next sync retry them.
                    val waiting = store.list("${Store.owner(draftAuth)}outbox:").objects()
                        .filter { it.optString("state") == "sign-in / permission required" }
                    waiting.forEach {
                        it.put("state", "queued")
                        store.put(
                            "${Store.owner(draftAuth)}outbox:" +
                                it.getJSONObject("request").getString("operation_id"), it)
                    }
                }
                // The activity's fields are switched to the new account only on the UI thread,
                // after storage succeeded, so the UI never shows a half-signed-in state.
                ui {
                    password.setText("")
                    auth = draftAuth
                    workspace = bundle
                    tab = "Dashboard"
                    home()
                    SyncJob.schedule(this)
                }
            }
        }
        )
        panel.addView(text("If your password is forgotten, use ERP web recovery or contact your institution administrator. No separate mobile password is created.", 14, MUTED))
        content.addView(panel)
    }

    /**
     * Called with the unsaved auth from login(). When the change succeeds the user is sent back to
     * login() to sign in again, so the temporary credentials are never stored.
     */
    private fun changePassword(temporary: JSONObject) {
        shell("Set a new password")
        val panel = card()
        panel.addView(text("Your institution requires a password change. The temporary password cannot open staff modules.", 16, INK))
        val current = input(panel, "Current password", true)
        val next = input(panel, "New password · at least 12 characters", true)
        val confirm = input(panel, "Confirm new password", true)
        panel.addView(button("Change password") {
            val value = next.text.toString()
            // For example, a 12-character password typed identically in both fields passes. Eleven
            // characters, or a mismatch, stops here without a request.
            if (value.length < 12 || value != confirm.text.toString()) {
                message("Use a matching new password of at least 12 characters.")
                return@button
            }
            val old = current.text.toString()
            work {
                Api.call("POST", "/auth/change-password", JSONObject()
                    .put("current_password", old)
                    .put("new_password", value), temporary, null)
                ui {
                    login()
                    message("Password changed. Sign in again with your new password.")
                }
            }
        })
        content.addView(panel)
    }

    /**
     * Draws the home section selected by tab. When no incharge class is assigned, the working
     * class is cleared and the Leave tab is redirected to Dashboard.
     */
    fun home() {
        if (!hasIncharge()) { workingClass = ""; if (tab == "Leave") tab = "Dashboard" }
        screen = "home"; activeTarget = ""; shell("Alrezo Teacher")
        val name = account.optString("name"); val session = workspace?.optString("academic_session") ?: "Download your classes"
        banner.text = "$name · $session"
        // The side rail is shown on wide screens only for Attendance and Reports, because those
        // sections place lists in side.
        if (wide && (tab == "Attendance" || tab == "Reports")) sideRail.visibility = View.VISIBLE
        when (tab) {
            "Attendance" -> attendance()
            "Reports" -> reports()
            "Coverage" -> screens.coverage()
            "Exams" -> screens.exams()
            "Academics" -> screens.academics()
            "Teaching" -> screens.teaching()
            "Leave" -> screens.leaves()
            "Dashboard" -> screens.dashboard()
            "Notifications" -> screens.notifications()
            else -> queue()
        }
        // Called after the section is built, so the history entry reflects any tab change the
        // section made.
        recordDestination()
    }

    /**
     * Runs a sync, then reloads the stored workspace and redraws. The redraw happens only if the
     * same owner is still signed in, so a sign-out during the sync is respected.
     */
    private fun refresh() = work {
        SyncJob.sync(store)
        val current = store.get("auth") ?: return@work
        val saved = store.get("${Store.owner(current)}workspace") ?: return@work
        ui {
            if (auth?.optString("owner") == current.optString("owner")) {
                workspace = saved
                home()
            }
        }
    }

    /**
     * Downloads one day's workspace for the chosen date. The auth object, day and generation are
     * captured up front so that a later sign-out or view change drops the result instead of
     * redrawing.
     */
    private fun downloadAttendanceDay() {
        val snapshot = account
        val day = attendanceDay
        val generation = viewGeneration
        work {
            val downloaded = JSONObject(Api.call(
                "GET", "/staff-mobile/workspace?start=$day&days=1", null, snapshot, null))
            TeacherDownloads.saveWorkspace(store, snapshot, downloaded)
            ui {
                // The identity check on the auth object together with the generation check ensures
                // the result is applied only to the view that asked for it.
                if (auth === snapshot && viewGeneration == generation) {
                    workspace = downloaded
                    home()
                }
            }
        }
    }

    /**
     * Builds the attendance home. It shows a date header and buttons, saved drafts, and the
     * registers whose date equals attendanceDay, either in the side rail on wide screens or
     * inline.
     */
    private fun attendance() {
        content.addView(card().apply { background = shape(INK)
            addView(text("Your classes · $attendanceDay", 22, Color.WHITE))
            addView(text("School · once daily\nCollege / University · assigned timetable periods", 15, 0xFFB5E5D7.toInt()))
            addView(button("Choose date") {
                val selected = LocalDate.parse(attendanceDay)
                // The picker uses 0-based months, so one is added and subtracted at the boundary.
                // Picker month 2 becomes monthValue 3. Choosing a date redraws home for that day.
                DatePickerDialog(this@StaffActivityBase, { _, year, month, day ->
                    attendanceDay = LocalDate.of(year, month + 1, day).toString(); home()
                }, selected.year, selected.monthValue - 1, selected.dayOfMonth).show()
            })
            addView(button("Download rosters for this date") { downloadAttendanceDay() })
        })
        content.addView(button("Attendance history & reports") { tab = "Reports"; home() })
        savedDrafts()
        val group = if (wide) side else content
        group.addView(text("Downloaded registers", 19, INK))
        val downloaded = workspace ?: run {
            content.addView(text("Download while online before taking attendance offline.", 16, MUTED)); return
        }
        // A per-day snapshot saved for this session and date takes priority over the general
        // workspace.
        val daySnapshot = store.get(
            "${Store.owner(account)}workspace-day:${account.optString("session")}:$attendanceDay")
        val source = daySnapshot ?: downloaded
        // Only registers whose date matches the chosen day are listed. The others stay in the
        // workspace but are hidden.
        val sameDay = source.optJSONArray("registers").objects()
            .filter { it.optString("date") == attendanceDay }
        content.addView(text("${sameDay.size} downloaded registers for $attendanceDay · " +
            (daySnapshot?.optString("downloaded") ?: downloaded.optString("downloaded", "Download time unavailable")),
            14, MUTED))
        if (sameDay.isEmpty()) content.addView(text(
            "No downloaded registers for this date. Download while online; only your assigned classes in the active/published timetable will appear. A first roster download requires internet.",
            16, MUTED))
        sameDay.forEach { register -> group.addView(card().apply {
            addView(text(register.optString("title"), 19, INK))
            addView(text("${register.optString("date")} · ${register.optJSONArray("records")?.length() ?: 0} students", 14, MUTED))
            addView(button(if (register.optBoolean("can_edit")) "Open attendance" else "View register") {
                openRegister(register)
            })
        })}
    }

    /**
     * Opens a register, preferring the local draft over a fresh copy of the downloaded register.
     * The copy is made through toString() so that marking students never mutates the workspace
     * object.
     */
    fun openRegister(original: JSONObject) {
        runCatching {
            val owner = Store.owner(account); val target = original.getString("target")
            val register = store.get("${owner}draft:${account.optString("session")}:$target") ?: JSONObject(original.toString())
            // The register is read-only when it is closed, when its session is not open, when it
            // is dated in the future, or when the outbox holds a submission for this target. That
            // includes any unsynced item, and any synced item whose baseline matches this
            // register.
            val readOnly = register.optBoolean("is_closed") || !register.optBoolean("session_open") ||
                LocalDate.parse(register.optString("date")).isAfter(LocalDate.now()) ||
                store.list("${owner}outbox:").objects().any { queued ->
                    val request = queued.getJSONObject("request")
                    queued.optLong("session") == account.optLong("session") &&
                        request.getString("target") == target &&
                        (queued.optString("state") != "synced" ||
                            request.getString("baseline") == register.getString("baseline"))
                }
            // shell() runs before screen and activeTarget are set, so the recordDestination() call
            // at the end records this register.
            shell(register.optString("title")); screen = "register"; activeTarget = target
            banner.text = register.optString("date") +
                (if (readOnly) " · read-only / queued; refresh or review Sync" else " · saved privately on this phone")
            if (wide) sideNavigation(true)
            val controlHost = if (wide) side else content
            controlHost.addView(button("Back to classes") { navigateBack() })
            val records = register.getJSONArray("records")
            attendanceTally = text("", 16, GREEN)
            controlHost.addView(attendanceTally)
            updateTally(records)
            controlHost.addView(text("P · Present   A · Absent\nL · Leave", 14, MUTED))
            if (!readOnly) {
                controlHost.addView(button("Mark all present") {
                    AlertDialog.Builder(this).setTitle("Mark all present?")
                        .setMessage("Confirm you checked every student. Approved leave will stay unchanged.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Confirm") { _, _ ->
                            runCatching {
                                // Students on approved leave keep their status. Every other
                                // student becomes present, with any scanned QR payload removed.
                                // The draft is saved and the register reopened so all row labels
                                // refresh.
                                records.objects().filterNot { it.optBoolean("approved_leave") }.forEach {
                                    it.remove("qr_payload")
                                    it.put("status", "present")
                                }
                                store.put("${owner}draft:${account.optString("session")}:$target", register)
                                openRegister(register)
                            }.onFailure { message("Could not save draft.") }
                        }.show()
                })
                controlHost.addView(button("Scan student QR") { screens.scan(register) })
            }
            // Each student row shows its status, or "Not marked" when status is absent or JSON
            // null. Status buttons are added only if the register is editable and the student is
            // not on approved leave.
            records.objects().forEach { student ->
                val studentRow = card().apply { orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL }
                val status = text(student.opt("status")?.takeIf { !student.isNull("status") }?.toString() ?: "Not marked", 14, GREEN)
                val identity = column().apply { addView(text("${student.optString("roll_number", "")}  ${student.optString("name")}",
                    if (wide) 16 else 18, INK)); addView(status) }
                studentRow.addView(identity, LinearLayout.LayoutParams(
                    if (wide) 0 else MATCH_PARENT, WRAP_CONTENT, if (wide) 1f else 0f))
                if (readOnly || student.optBoolean("approved_leave")) {
                    if (student.optBoolean("approved_leave"))
                        identity.addView(text("Approved leave · ${student.optString("remarks")}", 13, MUTED))
                } else {
                    val statuses = LinearLayout(this)
                    // Targets beginning with "daily:" offer three choices, and all others add
                    // "late".
                    val statusChoices = if (target.startsWith("daily:"))
                        listOf("present", "absent", "leave") else listOf("present", "absent", "leave", "late")
                    statusChoices.forEach { choice ->
                        val label = when (choice) { "present" -> "P"; "absent" -> "A"; "leave" -> "L"; else -> "Late" }
                        statuses.addView(button(label) {
                            // Leave needs a non-empty reason, entered in a dialog. The other
                            // choices are saved immediately with no remark.
                            if (choice == "leave") {
                                val reasonInput = EditText(this).apply { hint = "Leave reason" }
                                AlertDialog.Builder(this).setTitle("Leave reason")
                                    .setView(reasonInput).setNegativeButton("Cancel", null)
                                    .setPositiveButton("Save") { _, _ ->
                                        val reason = reasonInput.text.toString().trim()
                                        if (reason.isEmpty()) message("Leave reason is required.")
                                        else mark(owner, target, register, student, choice, reason, status)
                                    }.show()
                            } else mark(owner, target, register, student, choice, null, status)
                        }.apply { minWidth = 0; minimumWidth = 0
                            setPadding(dp(6), 0, dp(6), 0)
                            layoutParams = LinearLayout.LayoutParams(
                                if (wide) dp(if (choice == "late") 58 else 50) else 0,
                                dp(48),
                                if (wide) 0f else 1f
                            ).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) }
                        })
                    }
                    studentRow.addView(statuses, LinearLayout.LayoutParams(if (wide) WRAP_CONTENT else MATCH_PARENT, WRAP_CONTENT))
                }
                content.addView(studentRow)
            }
            // The save button goes in mainPane, below the scrolling list, so it stays reachable on
            // long registers.
            if (!readOnly) mainPane.addView(button("Save register & queue sync") { queueRegister(register) },
                LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { setMargins(0, dp(6), 0, dp(8)) })
            recordDestination()
        }.onFailure { message("Cannot open the secure register. Refresh while online.") }
    }

    /**
     * Lists today's registers and the active one as shortcuts in the side rail. It does nothing
     * unless the screen is wide, registers were requested and a workspace exists.
     */
    fun sideNavigation(registers: Boolean) {
        if (!wide || !registers || workspace == null) return
        sideRail.visibility = View.VISIBLE
        side.addView(text("Today's classes", 17, INK))
        workspace!!.optJSONArray("registers").objects()
            .filter { it.optString("date") == LocalDate.now().toString() || it.optString("target") == activeTarget }
            .forEach { register -> side.addView(button(register.optString("title")) {
                openRegister(register) }.apply { textSize = 14f }) }
    }

    /**
     * Runs after home() in onCreate and reopens the saved register, report or award screen. If the
     * stored data is gone, nothing opens and the user stays on home.
     */
    private fun restoreScreen(bundle: Bundle?) {
        if (bundle == null) return
        runCatching {
            when (bundle.getString("screen", "home")) {
                "register" -> (store.get(
                    "${Store.owner(account)}draft:${account.optString("session")}:" +
                        bundle.getString("target", ""))
                    ?: workspace?.optJSONArray("registers")?.objects()
                        ?.firstOrNull { it.optString("target") == bundle.getString("target", "") })
                    ?.let { openRegister(it) }
                "report" -> bundle.getString("reportCache", "").takeIf {
                    it.startsWith("${Store.owner(account)}report:")
                }?.let(store::get)?.let {
                    renderReport(bundle.getString("reportKind", "attendance"),
                        it.getJSONObject("data"), true, bundle.getString("reportCache", ""))
                }
                "award" -> screens.awards(bundle.getInt("paperId", 0))
                else -> {}
            }
        }.onFailure {
            message("Your saved data is preserved. Reopen the register from your class list.")
        }
    }

    /**
     * Counts statuses in the records. Anything outside the four known values counts as unmarked.
     * For example, present, present, absent and one unset record give "2 present · 1 absent" and
     * "0 leave · 0 late · 1 unmarked".
     */
    private fun updateTally(records: JSONArray?) {
        val counts = records.objects().groupingBy { it.optString("status") }.eachCount()
        attendanceTally?.text =
            "${counts["present"] ?: 0} present · ${counts["absent"] ?: 0} absent\n" +
                "${counts["leave"] ?: 0} leave · ${counts["late"] ?: 0} late · " +
                "${records.objects().count {
                    it.optString("status", "") !in listOf("present", "absent", "leave", "late")
                }} unmarked"
    }

    /**
     * Applies one student's choice and saves the whole register as a draft at once, so no mark is
     * ever held only in memory.
     */
    private fun mark(owner: String, target: String, register: JSONObject, student: JSONObject,
        value: String, remarks: String?, status: TextView) {
        runCatching {
            // Any earlier QR payload is dropped because the mark is now manual. Remarks become
            // JSON null unless a leave reason was given.
            student.remove("qr_payload"); student.put("status", value).put("remarks", remarks ?: JSONObject.NULL)
            store.put("${owner}draft:${account.optString("session")}:$target", register)
            status.text = "$value · saved on phone"
            updateTally(register.optJSONArray("records"))
        }.onFailure { message("Draft could not be saved. Do not close until saved.") }
    }

    /**
     * Turns a completed register into an outbox entry. It uses a new UUID as the operation ID, and
     * carries the register's baseline plus one entry per student.
     */
    private fun queueRegister(register: JSONObject) {
        runCatching {
            val owner = Store.owner(account); val marks = JSONArray()
            register.getJSONArray("records").objects().forEach { student ->
                val status = student.opt("status")?.takeIf { !student.isNull("status") }?.toString() ?: ""
                // This return leaves queueRegister entirely, so no outbox item is written while
                // any student is unmarked.
                if (status.isEmpty()) { message("Mark every student before submitting."); return }
                marks.put(JSONObject().put("student_id", student.getLong("student_id"))
                    .put("status", student.getString("status"))
                    .put("remarks", student.opt("remarks"))
                    .put("qr_payload", student.opt("qr_payload")))
            }
            val id = UUID.randomUUID().toString()
            val operation = JSONObject().put("operation_id", id).put("target", register.getString("target"))
                .put("baseline", register.getString("baseline")).put("records", marks)
            store.put("${owner}outbox:$id", JSONObject().put("request", operation)
                .put("session", account.getLong("session"))
                .put("title", register.optString("title")).put("state", "queued").put("message", "Saved on phone; waiting for server confirmation"))
            // After queueing, the Sync tab opens; home() routes it to queue().
            SyncJob.schedule(this); tab = "Sync"; home()
        }.onFailure { message("Attendance was not queued. Your saved draft is preserved.") }
    }

    private fun savedDrafts() {
        runCatching {
            // Lists this session's drafts. Drafts whose kind is "coverage" are left out because
            // they are not attendance registers.
            val drafts = store.list("${Store.owner(account)}draft:${account.optString("session")}:")
                .objects().filter { it.optString("kind") != "coverage" }
            if (drafts.isNotEmpty()) content.addView(text("Saved offline drafts", 19, INK))
            drafts.forEach { draft ->
                content.addView(card().apply {
                    addView(text("${draft.optString("title")} · ${draft.optString("date")}", 17, INK))
                    addView(button("Continue saved draft") { openRegister(draft) })
                })
            }
        }.onFailure { message("Could not read saved drafts. They have not been removed.") }
    }

    /**
     * The Sync tab shows each outbox item's title, state and server message. Items in the "review"
     * state get review and discard actions.
     */
    private fun queue() {
        content.addView(button("Sync now & refresh") { refresh() })
        content.addView(text("Queued is not synced. Server confirmation is shown below.", 15, MUTED))
        runCatching {
            val queued = store.list("${Store.owner(account)}outbox:").objects()
            queued.forEach { item -> content.addView(card().apply {
                addView(text(item.optString("title"), 18, INK))
                addView(text(item.optString("state"), 18,
                    if (item.optString("state") == "synced") GREEN else 0xFFAA5E0A.toInt()))
                addView(text(item.optString("message"), 14, MUTED))
                if (item.optString("state") == "review") {
                    addView(text("Your offline choices are preserved. Compare them with the current server register before discarding or re-entering. No automatic overwrite.", 14, MUTED))
                    addView(button("Review saved choices") { reviewSaved(item) })
                    addView(button("Discard this queued submission") {
                        AlertDialog.Builder(this@StaffActivityBase).setTitle("Discard local submission?")
                            .setMessage("This removes only this phone's unsynced submission, not server attendance. Refresh and re-enter only after review.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Discard") { _, _ ->
                                store.remove("${Store.owner(account)}outbox:" +
                                    item.getJSONObject("request").optString("operation_id"))
                                // Discarding removes both the outbox entry and the matching draft,
                                // so the register reopens from the downloaded copy afterwards.
                                store.remove("${Store.owner(account)}draft:${item.optString("session")}:" +
                                    item.getJSONObject("request").optString("target"))
                                home()
                            }.show()
                    })
                }
            }) }
            if (queued.isEmpty()) content.addView(text("No queued registers yet.", 18, MUTED))
        }.onFailure { message("Could not read the secure sync queue.") }
        content.addView(button("Sign out") {
            // Sign-out clears the stored auth, the in-memory account and the history under the
            // sync lock. Drafts and outbox entries stay stored under the owner's keys.
            AlertDialog.Builder(this).setTitle("Sign out?")
                .setMessage("Saved drafts remain encrypted on this phone. Pending attendance cannot sync until the same staff account signs in again.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out") { _, _ ->
                    synchronized(SyncJob.LOCK) { store.remove("auth"); auth = null; workspace = null; navigation.clear() }
                    login()
                }.show()
        })
    }

    /**
     * Builds the report menu: a working class picker, period buttons, and report buttons. The
     * incharge-only reports appear only when an incharge class is assigned.
     */
    private fun reports() {
        val destination = if (wide) side else content
        destination.addView(text("Class Incharge & subject teacher", 20, INK))
        if (workspace == null) {
            destination.addView(text("Download your staff workspace first.", 16, MUTED))
            return
        }
        val classes = workspace?.optJSONArray("classes").objects()
        val names = listOf("My teaching subjects") + classes.map { it.optString("name") }
        // An empty ID stands for "My teaching subjects" and sits at position 0, so an unknown
        // workingClass selects that option.
        val ids = listOf("") + classes.map { it.optString("id") }
        destination.addView(card().apply {
            addView(text("Working class", 15, MUTED))
            addView(Spinner(this@StaffActivityBase).apply {
                adapter = ArrayAdapter(this@StaffActivityBase,
                    android.R.layout.simple_spinner_dropdown_item, names)
                setSelection(ids.indexOf(workingClass).coerceAtLeast(0))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Choosing a class only updates the field; the next report request reads
                        // it. The period buttons, by contrast, redraw home.
                        workingClass = ids[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            })
        })
        val periods = LinearLayout(this)
        listOf("Today", "Month", "Year").forEach { choice ->
            periods.addView(button(choice) { period = choice; home() },
                LinearLayout.LayoutParams(0, dp(52), 1f).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) })
        }
        destination.addView(periods)
        destination.addView(button("Attendance · $period") { showReport("attendance") })
        if (hasIncharge()) {
            destination.addView(button("Class leave / short-leave report") { showReport("leave") })
            destination.addView(button("Class fee report · view only") { showReport("fees") })
            destination.addView(button("Consolidated exam results · view only") { showReport("exams") })
        }
        destination.addView(text("Teaching reports show only your subject attendance. Incharge reports appear only when a class is assigned. Cached reports show their download time.",
            15, MUTED))
    }

    /**
     * Shows a queued submission as text. Coverage items show their saved fields. Attendance items
     * show names from the local draft, or "Student #id" when the draft or a name is missing.
     */
    private fun reviewSaved(queued: JSONObject) = runCatching {
        if (queued.getJSONObject("request").optString("kind") == "coverage") {
            val payload = queued.getJSONObject("request").getJSONObject("coverage")
            message("Saved coverage · ${payload.optString("coverage_date")}\n" +
                "${payload.optString("topic")}\n${payload.optString("completion_percentage")}% complete\n" +
                "${payload.optString("details")}\nCompare with Coverage before discarding or re-entering.")
            return@runCatching
        }
        val request = queued.getJSONObject("request")
        val draft = store.get("${Store.owner(account)}draft:${queued.optString("session")}:" +
            request.getString("target"))
        val names = draft?.optJSONArray("records").objects().associate {
            it.getLong("student_id") to it.optString("name")
        }
        val rows = request.getJSONArray("records").objects().joinToString("\n") {
            "${names[it.getLong("student_id")] ?: "Student #${it.getLong("student_id")}"} — " +
                it.getString("status")
        }
        message(rows)
    }.onFailure { message("Cannot read this saved submission. It has not been discarded.") }

    /**
     * Asks which exam session to show when there are two or more. The records are filtered to the
     * chosen session before rendering. Returns false when there is nothing to choose, so the
     * caller renders directly.
     */
    private fun chooseExamSession(data: JSONObject, cached: Boolean, cache: String): Boolean {
        val sessions = data.optJSONArray("sessions").objects()
        if (sessions.size < 2) return false
        AlertDialog.Builder(this).setTitle("Select exam session")
            .setItems(sessions.map { it.optString("name") }.toTypedArray()) { _, position ->
                try {
                    val chosen = sessions[position].getLong("id")
                    // The filtered copy keeps a single session, so the renderReport() call it
                    // triggers does not open this chooser again.
                    val filtered = JSONObject(data.toString())
                    val visibleResults = JSONArray()
                    data.optJSONArray("records").objects()
                        .filter { it.optLong("session_id") == chosen }
                        .forEach { visibleResults.put(it) }
                    filtered.put("records", visibleResults)
                        .put("sessions", JSONArray().put(sessions[position]))
                    renderReport("exams", filtered, cached, cache)
                } catch (e: Exception) {
                    message("Cannot load this exam session.")
                }
            }.setNegativeButton("Cancel", null).show()
        return true
    }

    /**
     * Requests a report for the working class and period. A live result is cached with its
     * download time; on a failure it falls back to that cache.
     */
    fun showReport(kind: String) {
        val selected = workingClass
        if (kind != "attendance" && selected.isEmpty()) {
            message("Select your assigned Incharge class first."); return
        }
        // Today covers just today, Month starts on the first of the current month, and Year starts
        // at the workspace's academic_start, or 1 January of the current year when it is absent.
        val today = LocalDate.now(); val start = when (period) {
            "Month" -> today.withDayOfMonth(1)
            "Year" -> LocalDate.parse(workspace?.optString("academic_start",
                today.withDayOfYear(1).toString()) ?: today.withDayOfYear(1).toString())
            else -> today
        }
        val path = if (kind == "attendance") {
            val classQuery = if (selected.isEmpty()) "" else "&class_id=$selected"
            "/staff-mobile/attendance-report?start=$start&end=$today$classQuery"
        }
        else "/class-incharge/${if (kind == "leave") "leave-requests" else kind}"
        // The cache key combines owner, class and request path, so each class, report type and
        // date range is cached separately.
        val snapshot = account; val cache = "${Store.owner(snapshot)}report:$selected:$path"
        work {
            var cached = false
            val data = try {
                JSONObject(Api.call("GET", path, null, snapshot, selected)).also {
                    store.put(cache, JSONObject().put("data", it)
                        .put("downloaded", Instant.now().toString()))
                }
            } catch (error: Exception) {
                // An API failure with a status below 500 is re-thrown to work(), which shows its
                // message. Only server or connection errors fall back to the cache. If there is no
                // cached copy either, the original error is shown.
                if (error is Api.Failure && error.status < 500) throw error
                cached = true
                (store.get(cache) ?: throw error).getJSONObject("data")
            }
            // The report is drawn only if the same account is still signed in.
            ui { if (auth === snapshot) renderReport(kind, data, cached, cache) }
        }
    }

    /**
     * Draws a report screen, branching on kind, after the exam session choice has been made if one
     * is needed. The Downloaded line reads the cache entry again to show its time.
     */
    private fun renderReport(kind: String, data: JSONObject, cached: Boolean, cache: String) {
        if (kind == "exams" && chooseExamSession(data, cached, cache)) return
        shell(when (kind) {
            "leave" -> "Leave & short leave"
            "fees" -> "Class fees"
            "exams" -> "Consolidated results"
            else -> "Attendance report"
        })
        screen = "report"; lastReportKind = kind; lastReportCache = cache
        banner.text = if (cached) "Cached report · may be outdated" else "Live server report · view only"
        runCatching {
            store.get(cache)?.let {
                content.addView(text("Downloaded: ${it.optString("downloaded")}", 13, MUTED))
            }
        }
        recordDestination()
        content.addView(button("Back to reports") { navigateBack() })
        // Reports list their rows under "records" or "students".
        val records = (data.optJSONArray("records") ?: data.optJSONArray("students")).objects()
        if (records.isEmpty()) { content.addView(text("No records in the selected scope.", 18, MUTED)); return }
        // Insertion-ordered, so students appear in totals in the order they were first seen. Each
        // array holds marks obtained and maximum marks.
        val exams = LinkedHashMap<String, DoubleArray>()
        records.forEach { item ->
            if (kind == "exams") {
                // The key includes student_id and session name, so two students with the same
                // name, or one student across sessions, are totalled separately.
                val key = "${item.optString("roll_number", "")} · ${item.optString("student_name", "Student")} " +
                    "[${item.optString("student_id")}] · ${item.optString("session_name")}"
                exams.getOrPut(key) { DoubleArray(2) }.also {
                    it[0] += item.optDouble("marks_obtained", 0.0)
                    it[1] += item.optDouble("max_marks", 0.0)
                }
            }
            content.addView(card().apply {
                addView(text(item.optString("name", item.optString("student_name", "Student")), 18, INK))
                when (kind) {
                    "attendance" -> {
                        addView(text("${item.optString("subject")} · ${item.optString("mode")}", 14, MUTED))
                        addView(text("${item.optInt("present")} present    ${item.optInt("absent")} absent    ${item.optInt("leave")} leave", 16, INK))
                        addView(ProgressBar(this@StaffActivityBase, null, android.R.attr.progressBarStyleHorizontal).apply {
                            // The percentage is truncated to an int for the bar, so 87.9 fills 87.
                            progress = item.optDouble("percentage").toInt()
                            progressTintList = ColorStateList.valueOf(GREEN)
                        })
                        addView(text("${item.optString("percentage")}% of ${item.optInt("marked")} marked occurrences", 14, MUTED))
                    }
                    "fees" -> addView(text("Paid Rs ${item.optString("paid", "0")}\nPending Rs ${item.optString("pending", "0")}", 17, GREEN))
                    "leave" -> addView(text("${item.optString("leave_type")} · ${item.optString("status")}\n${item.optString("start_date")} to ${item.optString("end_date")}\n${item.optString("reason")}", 16, MUTED))
                    else -> addView(text("${item.optString("session_name")} · ${item.optString("subject")}\n" +
                        "${if (item.optBoolean("is_absent")) "Absent" else item.optString("marks_obtained")} / ${item.optString("max_marks")}", 16, GREEN))
                }
            })
        }
        // Inserted at index 1, right after the first child, so totals sit near the top. For
        // example, 45/50 plus 30/50 shows "75.0 / 100.0 · 75.0%", and a zero maximum shows 0.0%.
        if (kind == "exams") content.addView(card().apply {
            addView(text("Consolidated totals", 20, INK))
            exams.forEach { (name, totals) -> addView(text("$name  ${String.format(
                Locale.ROOT, "%.1f / %.1f · %.1f%%",
                totals[0], totals[1], if (totals[1] > 0.0) 100 * totals[0] / totals[1] else 0.0)}", 16, INK)) }
        }, 1)
        if (kind == "attendance") content.addView(
            text("Unmarked entries are excluded. Daily and lecture percentages are shown separately.", 14, MUTED)
        )
    }

    /**
     * NAV_ITEMS is a fixed list of tab names shared as a static field. "Sync" is one of them and
     * home() routes it to queue().
     */
    companion object {
        @JvmField
        val NAV_ITEMS = arrayOf("Dashboard", "Attendance", "Coverage", "Exams", "Academics",
            "Teaching", "Leave", "Notifications", "Sync")
    }
}
