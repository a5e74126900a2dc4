/*
 * Builds the staff and class-incharge screens of the app: dashboard, academics, teaching, exams
 * and award lists, leave review, notifications and QR attendance scanning. Most screens go through
 * load(), which fetches JSON, caches it per account, session, class and path, and falls back to
 * that cache when the server is unreachable or fails with a 5xx status. A cached fallback is
 * passed to each render block as a flag, and the blocks use it to hide every write action. The
 * selected class and screen state live on the shared StaffActivityBase. The scanner fields are
 * shared only between scan(), closeScanner() and the scan callbacks.
 */
package com.alrezo.erp.incharge

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no screen data of its own; every builder writes into activity.content or activity.mainPane
 * and reads session, class and tab state from the activity.
 */
internal class StaffScreens(private val activity: StaffActivityBase) {
    /**
     * Set together by scan() and cleared together by closeScanner(), so at most one scanner dialog
     * and camera are tracked at a time.
     */
    private var camera: ScanCamera? = null; private var scannerDialog: Dialog? = null

    fun coverage() = TeacherCoverageScreen(activity).show()

    /**
     * Keeps workingClass pointing at a class that exists in the workspace. A stale id is blanked
     * first and then replaced by the first listed class. With classes [A, B] and workingClass "Z",
     * the result is "A". With no classes at all, the result is "" and callers treat that as having
     * no incharge class.
     */
    fun selectedClass(): String {
        val available = activity.workspace?.optJSONArray("classes").objects()
        if (available.none { it.optString("id") == activity.workingClass }) activity.workingClass = ""
        if (activity.workingClass.isEmpty()) activity.workingClass =
            activity.workspace?.optJSONArray("classes")?.optJSONObject(0)?.optString("id") ?: ""
        return activity.workingClass
    }

    /**
     * Draws nothing when the workspace lists no classes. The spinner shows class names but maps
     * positions back to ids through the parallel ids list.
     */
    private fun classSelector() {
        val classes = activity.workspace?.optJSONArray("classes").objects()
        if (classes.isEmpty()) return
        val current = selectedClass(); val ids = classes.map { it.optString("id") }
        activity.content.addView(activity.card().apply { addView(activity.text("INCHARGE CLASS", 13, activity.MUTED))
            addView(Spinner(activity).apply {
                adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, classes.map { it.optString("name") })
                // An id missing from the list gives indexOf -1, which is clamped to 0 so the
                // spinner still shows the first entry.
                setSelection(ids.indexOf(current).coerceAtLeast(0))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The spinner reports its initial selection as well as user choices. The
                        // inequality check keeps that first callback from calling home() again and
                        // redrawing in a loop.
                        if (activity.workingClass != ids[position]) { activity.workingClass = ids[position]; activity.home() }
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            })
        })
    }

    /**
     * Fetches path inside activity.work and hands the JSON and an offline flag to render inside
     * activity.ui. A successful response is stored with a download timestamp under a key built
     * from owner, session, class id and path. Each account, session and class therefore has its
     * own snapshot.
     */
    private fun load(path: String, classId: String = "", render: (JSONObject, Boolean) -> Unit) {
        // Captured now so the later UI step can tell whether the user navigated away or changed
        // account while the request was running.
        val generation = activity.viewGeneration; val account = activity.account
        val cacheKey = Store.owner(account) + "staff-screen:" + account.optString("session") + ":" + classId + ":" + path
        // Placeholder only; removeAllViews in the UI step clears it before rendering.
        activity.content.addView(activity.text("Loading your workspace…", 16, activity.MUTED))
        activity.work {
            var cached = false; val data = try {
                JSONObject(Api.call("GET", path, null, account, classId)).also {
                    activity.store.put(cacheKey, JSONObject().put("data", it).put("downloaded", Instant.now().toString()))
                }
            } catch (error: Exception) {
                // Status codes below 500, such as 401 or 404, are real answers from the server and
                // are rethrown instead of being masked by stale data. A 503 or a non-Api exception
                // falls back to the saved snapshot, and the original error is rethrown only if no
                // snapshot exists.
                if (error is Api.Failure && error.status < 500) throw error
                val saved = activity.store.get(cacheKey) ?: throw error
                cached = true; saved.getJSONObject("data")
            }
            activity.ui {
                // Drops the result if the view generation moved on or the signed-in account object
                // changed. Otherwise a slow response would draw over a newer screen.
                if (activity.viewGeneration != generation || activity.auth !== account) return@ui
                try { activity.content.removeAllViews(); if (cached) activity.content.addView(activity.text("OFFLINE · cached snapshot, not live data", 14, activity.MUTED))
                    render(data, cached)
                    // Drops the content to 40% opacity and fades it back to full over 180 ms as a
                    // reveal after rendering.
                    activity.content.alpha = .4f
                    activity.content.animate().alpha(1f).setDuration(180).start()
                } catch (_: Exception) { activity.message("Could not display this module. Saved data has not been changed.") }
            }
        }
    }

    /**
     * A missing or null key shows "—". Otherwise the value is rounded with rint, which sends ties
     * to the even neighbour: 66.6 gives "67%", 72.5 gives "72%" and 73.5 gives "74%".
     */
    private fun percent(data: JSONObject, key: String): String =
        if (data.isNull(key) || !data.has(key)) "—" else "${Math.rint(data.optDouble(key)).toInt()}%"

    private fun tile(label: String, value: String): LinearLayout {
        // The colours and icon are chosen by a case-sensitive substring of the label. "Class
        // strength" matches "strength", "Pending leave" matches "leave" and "Class pass rate"
        // matches "pass". "Previous test average" and "Previous attendance" fall through to the
        // green default.
        val (accent, tint, icon) = when {
            label.contains("strength") -> Triple(0xFF3679B9.toInt(), 0xFFECF3FC.toInt(), "People")
            label.contains("leave") -> Triple(0xFFAE7922.toInt(), 0xFFFCF4E5.toInt(), "Leave")
            label.contains("pass") -> Triple(0xFF7860AF.toInt(), 0xFFF2EEFB.toInt(), "Performance")
            else -> Triple(activity.GREEN, 0xFFE9F6F0.toInt(), "Performance")
        }
        return activity.card().apply {
            background = activity.shape(tint)
            addView(LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL
                addView(ImageView(activity).apply { setImageDrawable(UiIcon(activity, icon, accent)) }, LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)))
                addView(activity.text(label, 12, activity.MUTED).apply { setPadding(activity.dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
            addView(activity.text(value, 30, activity.INK).apply { setPadding(0, activity.dp(14), 0, 0) })
        }
    }

    /**
     * Lays two cards side by side with equal weight, each with a small margin, as one row of
     * content.
     */
    private fun pair(a: LinearLayout, b: LinearLayout) = activity.content.addView(
        LinearLayout(activity).apply { listOf(a, b).forEach { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            .apply { setMargins(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(5)) }) } }
    )

    private fun dial(title: String, data: JSONObject, key: String, color: Int, caption: String): LinearLayout = activity.card().apply {
        addView(activity.text(title, 17, activity.INK))
        // When the key is absent or null, -1 is passed in place of a value. Otherwise the raw
        // number goes through as a float. The dial is a little shorter on wide layouts.
        addView(MetricDial(activity, if (data.isNull(key) || !data.has(key)) -1f else data.optDouble(key).toFloat(), color),
            LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(if (activity.wide) 110 else 120)))
        addView(activity.text(caption, 13, activity.MUTED))
    }

    private fun heading(title: String) = activity.content.addView(
        activity.text(title, 18, activity.INK).apply { setPadding(activity.dp(2), activity.dp(18), 0, activity.dp(8)) })

    /**
     * Lists at most five rows inline, numbered from 1. The title always carries the full count,
     * and a "View all" dialog lists every record by roll number and name.
     */
    private fun people(title: String, rows: JSONArray?, metric: String) {
        val records = rows.objects(); activity.content.addView(activity.card().apply {
            addView(activity.text("$title · ${records.size}", 19, activity.INK))
            if (records.isEmpty()) addView(activity.text("No recorded entries", 15, activity.MUTED))
            records.take(5).forEachIndexed { index, row -> addView(LinearLayout(activity).apply {
                addView(activity.text("${index+1}", 16, 0xFF9B6C16.toInt()).apply { setPadding(activity.dp(10), activity.dp(7), activity.dp(14), activity.dp(7)) })
                // metric picks the detail column. "percentage" shows for example "84%". "failed"
                // joins the subjects of failed_subjects, for example "Physics, Chemistry". Any
                // other value shows the row's subject.
                val detail = when (metric) {
                    "percentage" -> row.optString("percentage") + "%"
                    "failed" -> row.optJSONArray("failed_subjects").objects().joinToString(", ") { it.optString("subject") }
                    else -> row.optString("subject", "")
                }
                // The name falls back to student_name, then to the literal "Student", because the
                // lists carry either field.
                addView(activity.column().apply { addView(activity.text(row.optString("name", row.optString("student_name", "Student")), 16, activity.INK))
                    addView(activity.text("${row.optString("roll_number", "")} · $detail", 13, activity.MUTED)) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }) }
            if (records.size > 5) addView(activity.button("View all ${records.size}") {
                AlertDialog.Builder(activity).setTitle(title).setItems(records.map {
                    "${it.optString("roll_number", "")} · ${it.optString("name", it.optString("student_name", "Student"))}"
                }.toTypedArray(), null).setPositiveButton("Close", null).show()
            })
        })
    }

    fun dashboard() {
        // The class id is sent both as a query parameter and as the classId argument to load, so
        // it also becomes part of the cache key.
        val classId = selectedClass(); val suffix = if (classId.isEmpty()) "" else "?class_id=$classId"
        load("/staff-mobile/dashboard$suffix", classId) { data, _ ->
            classSelector(); val classroom = data.optJSONObject("class")
            val courses = data.optJSONObject("courses"); val performance = data.optJSONObject("performance")
            val previousAttendance = data.optJSONObject("previous_attendance")
            // A null class object means the teacher is not an incharge. In that case only general
            // shortcuts and course rows are drawn, and return@load skips the class sections below.
            if (classroom == null) { heading("Your teaching workspace")
                activity.content.addView(activity.text("Timetable attendance, topic coverage and assigned exam award lists. Incharge-only duties are hidden because no class is assigned to you as Incharge.", 16, activity.MUTED))
                // Sets the attendance day to today's ISO date, for example 2024-03-05 style,
                // before switching tab, so the attendance screen opens on the current day.
                activity.content.addView(activity.button("Today's attendance") { activity.attendanceDay = LocalDate.now().toString(); activity.tab = "Attendance"; activity.home() })
                activity.content.addView(activity.button("Mark topic coverage") { activity.tab = "Coverage"; activity.home() })
                data.optJSONObject("courses")?.let { courseRows(it) }; return@load }
            activity.content.addView(activity.card().apply {
                background = activity.shape(activity.INK); addView(activity.text("CLASS PULSE", 13, 0xFFB5E5D7.toInt()))
                addView(activity.text(classroom.optString("name") ?: "Your teaching workspace", 26, Color.WHITE))
                addView(activity.text("${classroom.optString("campus")} · ${data.optString("academic_session")}", 15, 0xFFB5E5D7.toInt()))
            })
            // Strength shows "—" for an explicit null. Pending leave uses optString's fallback, so
            // "—" appears only when the key is absent.
            pair(tile("Class strength", if (data.isNull("strength")) "—" else data.optString("strength")), tile("Pending leave", data.optString("pending_leave", "—")))
            if (performance != null) pair(tile("Previous test average", percent(performance, "average_percentage")), tile("Class pass rate", percent(performance, "pass_rate")))
            // The completion dial and the previous-attendance dial share one row, so neither
            // appears when courses is null. Without previous attendance, a plain "—" tile takes
            // the second slot.
            if (courses != null) pair(dial("Course completion", courses, "overall_percentage", activity.GREEN, "${courses.optInt("tracked_courses")} of ${courses.optInt("total_courses")} courses tracked"),
                if (previousAttendance == null) tile("Previous attendance", "—") else dial("Previous-day attendance", previousAttendance, "percentage", 0xFF3585BB.toInt(), "${previousAttendance.optString("date")} · ${if (previousAttendance.optString("mode") == "lecture") "marked lecture entries" else "marked students"}"))
            if (previousAttendance != null) {
                previousAttendance.optJSONObject("counts")?.let { count -> activity.content.addView(activity.card().apply {
                    addView(activity.text("Previous day · ${previousAttendance.optString("date")}", 18, activity.INK))
                    addView(activity.text("${count.optInt("present")} present   ${count.optInt("absent")} absent   ${count.optInt("leave")} leave", 16, activity.INK))
                    // Zero marked entries means no attendance was taken. The note makes clear that
                    // the zero counts above do not mean absences.
                    if (previousAttendance.optInt("marked") == 0) addView(activity.text("No attendance recorded. Unmarked students are not counted as absent.", 14, activity.MUTED))
                }) }
                people("Absent students", previousAttendance.optJSONArray("absent_students"), "subject"); people("Students on leave", previousAttendance.optJSONArray("leave_students"), "subject")
            }
            if (performance != null) {
                // A null session still shows the performance lists, under a heading that says no
                // published result exists.
                val session = performance.optJSONObject("session")
                heading(if (session == null) "Previous test · no published result" else "Previous test · ${session.optString("name")}")
                people("Top performers", performance.optJSONArray("toppers"), "percentage")
                people("Students needing support", performance.optJSONArray("failures"), "failed")
                // Incomplete results are only counted, not listed, and are kept apart from the
                // failure list.
                val incomplete = performance.optJSONArray("incomplete")?.length() ?: 0
                if (incomplete > 0) activity.content.addView(activity.text("$incomplete results incomplete — not labelled failures", 14, activity.MUTED))
            }
            activity.content.addView(activity.button("Open class attendance report") { activity.tab = "Reports"; activity.home() })
            activity.content.addView(activity.button("Class fee report") { activity.showReport("fees") })
        }
    }

    /**
     * Same class and suffix handling as dashboard(), but it draws only the selector and the course
     * rows.
     */
    fun academics() { val classId = selectedClass(); val suffix = if (classId.isEmpty()) "" else "?class_id=$classId"
        load("/staff-mobile/academics$suffix", classId) { data, _ -> classSelector(); heading("Academics & course progress"); courseRows(data) } }

    /**
     * Renders one card per teaching allocation from data.records. It is shared by the dashboard
     * without a class, academics and teaching.
     */
    private fun courseRows(data: JSONObject) {
        val records = data.optJSONArray("records").objects()
        if (records.isEmpty()) activity.content.addView(activity.text("No active subjects or teaching allocations found.", 16, activity.MUTED))
        records.forEach { row -> activity.content.addView(activity.card().apply {
            addView(activity.text(row.optString("subject"), 19, activity.INK))
            addView(activity.text("${row.optString("class_name")} · ${row.optString("section")}", 14, activity.MUTED))
            addView(activity.text(row.optString("teacher"), 14, activity.MUTED))
            // The bar uses the default range of 0 to 100 and truncates, while the text below
            // rounds, so 87.9 fills 87 but reads "88%". A null or absent percentage gives 0.
            addView(ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { progress = row.optDouble("completion_percentage", 0.0).toInt(); progressTintList = ColorStateList.valueOf(activity.GREEN) })
            // The source label has underscores turned into spaces, so "scheme_topics" reads
            // "scheme topics".
            addView(activity.text(if (row.isNull("completion_percentage")) "Progress not reported" else "${percent(row, "completion_percentage")} complete · ${row.optString("source").replace('_', ' ')}", 15, activity.GREEN))
            if (row.optInt("topics") > 0) addView(activity.text("${row.optInt("covered_topics")} / ${row.optInt("topics")} approved topics covered", 13, activity.MUTED))
        }) }
    }

    /**
     * Loads without a class id, since teaching duties belong to the teacher rather than a class.
     * The cache key therefore carries an empty class segment.
     */
    fun teaching() = load("/staff-mobile/teaching") { data, _ ->
        heading("My teaching duties"); courseRows(data); heading("Weekly teaching periods")
        val days = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        val periods = data.optJSONArray("periods").objects(); if (periods.isEmpty()) activity.content.addView(activity.text("No active timetable periods assigned.", 16, activity.MUTED))
        periods.forEach { p -> activity.content.addView(activity.card().apply { addView(activity.text(p.optString("subject"), 18, activity.INK))
            // day is an index from 0 for Monday to 6 for Sunday. Out-of-range values are clamped,
            // so 9 shows Sunday and -1 shows Monday, instead of throwing.
            addView(activity.text("${p.optString("class_name")}\n${days[p.optInt("day").coerceIn(0, 6)]} · ${p.optString("start")} – ${p.optString("end")} · ${p.optString("room", "")}", 15, activity.MUTED)) }) }
        heading("My schemes of study"); val schemes = data.optJSONArray("schemes").objects()
        if (schemes.isEmpty()) activity.content.addView(activity.text("No schemes of study assigned yet.", 16, activity.MUTED))
        schemes.forEach { s -> activity.content.addView(activity.card().apply { addView(activity.text(s.optString("subject_name"), 18, activity.INK)); addView(activity.text("${s.optString("term_name")} · ${s.optString("status")}", 15, activity.MUTED))
            // Topic titles fall back to the "topic" field. A scheme with no topics shows a message
            // instead of an empty dialog.
            addView(activity.button("View planned topics") { val topics = s.optJSONArray("topics").objects(); if (topics.isEmpty()) activity.message("No topics entered yet.") else AlertDialog.Builder(activity).setTitle("Scheme topics").setItems(topics.map { it.optString("title", it.optString("topic")) }.toTypedArray(), null).setPositiveButton("Close", null).show() }) }) }
        activity.content.addView(activity.button("Open my award lists") { exams() })
    }

    /**
     * Lists papers released to this teacher. Each card opens awards() with the paper's numeric id.
     */
    fun exams() = load("/staff-mobile/papers") { data, _ -> heading("Exams & award lists")
        // Shown only to incharges. It makes sure a working class is selected before opening the
        // consolidated exam report.
        if (activity.hasIncharge()) activity.content.addView(activity.button("Class consolidated results") { selectedClass(); activity.showReport("exams") })
        val papers = data.optJSONArray("records").objects()
        if (papers.isEmpty()) activity.content.addView(activity.text("No released papers assigned to your teacher account. Award lists appear after Exam Control assigns/releases the paper.", 16, activity.MUTED))
        papers.forEach { p -> activity.content.addView(activity.card().apply { addView(activity.text(p.optString("subject"), 20, activity.INK))
            addView(activity.text("${p.optString("session_name")} · ${p.optString("cohort_label")}\n${p.optString("exam_date")} · Total ${p.optString("maximum")}", 15, activity.MUTED))
            addView(activity.text("Award list: ${p.optString("award_access")} · ${p.optString("status")}", 14, activity.GREEN))
            addView(activity.button("Open award list") { awards(p.optInt("id")) }) }) } }

    /**
     * Switches the shell to the award screen and records the paper id, then loads the award list.
     * Entries are kept as a local draft on every change and sent only through the submit button.
     */
    fun awards(paperId: Int) {
        activity.shell("Paper award list"); activity.screen = "award"; activity.staffPaperId = paperId; activity.recordDestination()
        load("/staff-mobile/papers/$paperId/awards") { data, cached ->
        val paper = data.getJSONObject("paper"); val draftKey = Store.owner(activity.account) + "award-draft:" + activity.account.optString("session") + ":" + paperId
        // A cached snapshot always opens read only, even when the paper itself is editable. Marks
        // entered offline therefore cannot be saved over stale data.
        val editable = paper.optBoolean("editable") && !cached; val records = data.getJSONArray("records")
        // A saved draft is merged only when its stored maximum equals the paper's current maximum.
        // A draft saved at 50 is ignored once the paper's maximum is 75. Matching is by
        // student_id, and only marks_obtained, is_absent and remarks are copied over the server
        // rows.
        if (editable) activity.store.get(draftKey)?.takeIf { it.optDouble("maximum") == paper.optDouble("maximum") }?.optJSONArray("records").objects().associateBy { it.optLong("student_id") }.let { draft ->
            records.objects().forEach { row -> draft[row.optLong("student_id")]?.let { old -> listOf("marks_obtained", "is_absent", "remarks").forEach { row.put(it, old.opt(it)) } } }
        }
        // Rewrites the whole records array, including untouched rows, together with the maximum
        // that the restore check compares against.
        fun persist() {
            try { activity.store.put(draftKey, JSONObject().put("maximum", paper.optDouble("maximum")).put("records", records)) }
            catch (_: Exception) { activity.message("Award draft could not be saved.") }
        }
        heading(paper.optString("subject")); activity.content.addView(activity.text("${paper.optString("session_name")} · ${paper.optString("cohort_label")}\nMaximum marks: ${paper.optString("maximum")} · ${if (editable) "Entry window open" else "Read only / outside entry window"}", 16, activity.MUTED))
        records.objects().forEach { row -> activity.content.addView(activity.card().apply {
            addView(activity.text("${row.optString("roll_number", "")} · ${row.optString("student_name")}", 17, activity.INK))
            // In read-only mode, absence takes precedence over any marks. A null mark shows "Not
            // entered", and anything else shows "obtained / maximum".
            if (!editable) addView(activity.text(if (row.optBoolean("is_absent")) "Absent" else if (row.isNull("marks_obtained")) "Not entered" else "${row.optString("marks_obtained")} / ${paper.optString("maximum")}", 17, activity.GREEN))
            else {
                // Accepts decimals. The field is disabled for absent students, and the absent
                // checkbox toggles it.
                val marks = EditText(activity).apply { hint = "Obtained marks"; setSingleLine(); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(if (row.isNull("marks_obtained")) "" else row.optString("marks_obtained")); isEnabled = !row.optBoolean("is_absent") }
                addView(marks); val absent = CheckBox(activity).apply { text = "Absent in this paper"; isChecked = row.optBoolean("is_absent") }; addView(absent)
                marks.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    // Stores the trimmed text as a string, an empty one included, and saves the
                    // draft on every keystroke. Parsing is left to submission.
                    override fun afterTextChanged(s: Editable?) { row.put("marks_obtained", s.toString().trim()); persist() } })
                absent.setOnCheckedChangeListener { _, checked -> row.put("is_absent", checked); marks.isEnabled = !checked; persist() }
            }
        }) }
        if (records.length() == 0) activity.content.addView(activity.text("No candidates released for this paper yet. Ask Exam Control to check the candidate list.", 16, activity.MUTED))
        // The submit button goes on mainPane rather than content, and only when the list is
        // editable and has candidates.
        if (editable && records.length() > 0) activity.mainPane.addView(activity.button("Submit award list") {
            val submitted = JSONArray(); records.objects().forEach { row ->
                val absent = row.optBoolean("is_absent"); val marks = if (absent) null else row.optString("marks_obtained", "").toDoubleOrNull()
                // return@button stops the whole click at the first invalid row, so nothing is sent
                // and no confirmation dialog opens.
                if (!absent && marks == null) { activity.message("Enter marks for every present student."); return@button }
                if (marks != null && (!marks.isFinite() || marks < 0 || marks > paper.optDouble("maximum"))) { activity.message("Marks must be between 0 and the paper maximum."); return@button }
                submitted.put(JSONObject().put("student_id", row.getLong("student_id")).put("marks_obtained", marks ?: JSONObject.NULL).put("is_absent", absent).put("remarks", row.opt("remarks")))
            }
            // After a successful POST, the draft is removed and awards() reloads, so the screen
            // shows the server's stored marks. The "completed" flag selects which of the two
            // messages is shown.
            AlertDialog.Builder(activity).setTitle("Submit marks?").setMessage("This sends the award list to ERP for ${submitted.length()} students. Check all marks before continuing.").setNegativeButton("Cancel", null).setPositiveButton("Submit") {_,_ -> activity.work { val result = JSONObject(Api.call("POST", "/staff-mobile/papers/$paperId/awards", JSONObject().put("records", submitted), activity.auth, null)); activity.store.remove(draftKey); activity.ui { activity.message(if (result.optBoolean("completed")) "Award list submitted." else "Marks saved; this paper still has incomplete candidates."); awards(paperId) } } }.show()
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(54)).apply { setMargins(0, activity.dp(6), 0, activity.dp(8)) } })
        }
    }

    /**
     * Leave review needs an incharge class. Without one, only the notice is shown and no request
     * is made.
     */
    fun leaves() { val classId = selectedClass(); if (classId.isEmpty()) { activity.content.addView(activity.text("No Incharge class is assigned.", 18, activity.MUTED)); return }
        load("/class-incharge/leave-requests", classId) { data, cached -> classSelector(); heading("Student leave applications")
            val records = data.optJSONArray("records").objects(); if (records.isEmpty()) activity.content.addView(activity.text("No leave applications in this academic session.", 16, activity.MUTED))
            records.forEach { row -> activity.content.addView(activity.card().apply { addView(activity.text(row.optString("student_name"), 18, activity.INK))
                addView(activity.text("${row.optString("leave_type")} · ${row.optString("status")}\n${row.optString("start_date")} to ${row.optString("end_date")}\n${row.optString("reason")}", 15, activity.MUTED))
                // Review buttons appear only for pending requests on live data, never on a cached
                // snapshot.
                if (!cached && row.optString("status") == "pending") {
                    // Any leave type that begins with "short", such as "short-leave" or
                    // "short_leave", gets no approve button but can still be rejected.
                    val shortLeave = row.optString("leave_type").replace('-', '_').startsWith("short")
                    if (shortLeave) addView(activity.text("Short leave: view only until timed-approval rules are enabled. This app will not turn it into whole-day leave.", 14, activity.MUTED))
                    else addView(activity.button("Approve leave") { reviewLeave(row, classId, true) })
                    addView(activity.button("Reject with reason") { reviewLeave(row, classId, false) }) }
            }) } } }

    /**
     * Opens a confirm dialog with a note field, then sends the status and note with a PUT scoped
     * to the class. It reloads the Leave tab afterwards.
     */
    private fun reviewLeave(row: JSONObject, classId: String, approve: Boolean) {
        val notes = EditText(activity).apply { hint = if (approve) "Optional review note" else "Rejection reason (required)" }
        AlertDialog.Builder(activity).setTitle(if (approve) "Approve student leave?" else "Reject leave application?")
            .setMessage(if (approve) "Approval updates eligible ERP attendance to leave. Locked attendance is protected by the server." else "The student will see the rejection and your note.")
            .setView(notes).setNegativeButton("Cancel", null).setPositiveButton(if (approve) "Approve" else "Reject") { _, _ ->
                val note = notes.text.toString().trim(); if (!approve && note.isEmpty()) { activity.message("A rejection reason is required."); return@setPositiveButton }
                activity.work { Api.call("PUT", "/class-incharge/leave-requests/${row.optInt("id")}", JSONObject().put("status", if (approve) "approved" else "rejected").put("review_notes", note), activity.auth, classId); activity.ui { activity.tab = "Leave"; activity.home() } }
            }.show() }

    /**
     * Requests at most 100 notifications. The unread count comes from the server, not from
     * counting the returned items.
     */
    fun notifications() = load("/push/notifications?limit=100") { data, cached -> heading("Notifications · ${data.optInt("unread_count")} unread")
        activity.content.addView(activity.button("Refresh notifications") { activity.tab = "Notifications"; activity.home() })
        val records = data.optJSONArray("items").objects(); if (records.isEmpty()) activity.content.addView(activity.text("You have no notifications.", 16, activity.MUTED))
        records.forEach { row -> activity.content.addView(activity.card().apply { addView(activity.text(row.optString("title"), 19, activity.INK)); addView(activity.text(row.optString("body"), 16, activity.MUTED))
            addView(activity.text("${row.optString("created_at")}${if (row.isNull("read_at")) " · Unread" else " · Read"}", 13, activity.MUTED))
            // Offered only for unread items on live data. After the PUT, the Notifications tab is
            // rebuilt so the read state is fetched again.
            if (row.isNull("read_at") && !cached) addView(activity.button("Mark as read") { activity.work { Api.call("PUT", "/push/notifications/${row.optInt("id")}/read", JSONObject(), activity.auth, null); activity.ui { activity.tab = "Notifications"; activity.home() } } })
        }) } }

    fun scan(register: JSONObject) {
        // Without camera permission, the register is handed to requestCamera and nothing else
        // happens here.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { activity.requestCamera(register); return }
        // Any open scanner is closed first, so a second scan never leaves an orphaned dialog or a
        // running camera.
        closeScanner(); val dialog = Dialog(activity); scannerDialog = dialog
        val panel = activity.column().apply { setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
            addView(activity.text("Scan student identity QR", 21, activity.INK))
            addView(activity.text("Only students in this register are accepted. Save the register to synchronize attendance.", 15, activity.MUTED))
            // A found payload closes the scanner before resolving, so a single scan produces one
            // lookup.
            val scanner = ScanCamera(activity, object : ScanCamera.Result { override fun found(payload: String) { closeScanner(); resolveScan(register, payload) }
                // The failure is routed through activity.ui before touching the dialog or showing
                // a message.
                override fun failed() { activity.ui { closeScanner(); activity.message("Camera unavailable. You can still mark attendance manually.") } } })
            camera = scanner
            addView(scanner, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(if (activity.wide) 180 else 280)))
            addView(activity.button("Cancel scan") { closeScanner() }) }
        dialog.setContentView(panel)
        // Covers dismissals that bypass closeScanner, such as back or a tap outside the dialog, so
        // the camera is stopped in every case.
        dialog.setOnDismissListener {camera?.stop(); camera = null}
        dialog.show()
        // The window size is set after show(): a fixed 520 dp width on wide layouts, otherwise
        // full width, with the height wrapping its content.
        dialog.window?.setLayout(if (activity.wide) activity.dp(520) else MATCH_PARENT, WRAP_CONTENT)
    }

    /**
     * Safe to call repeatedly, because every step is null-guarded and both fields are cleared.
     */
    fun closeScanner() {
        camera?.stop(); camera = null; scannerDialog?.dismiss(); scannerDialog = null
    }

    /**
     * Turns a scanned payload into a student id and marks that student present in the open
     * register draft.
     */
    private fun resolveScan(register: JSONObject, value: String) {
        val target = register.optString("target"); val account = activity.account
        activity.work {
            // Lowercase hex SHA-256 of the trimmed payload. "and 255" makes each byte unsigned, so
            // byte -1 prints "ff" rather than a negative value.
            val digest = MessageDigest.getInstance("SHA-256").digest(value.trim().toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
            // Resolutions are cached per owner, session, register target and digest. The same card
            // can then be recognised offline for that register.
            val key = Store.owner(account) + "qr:" + account.optString("session") + ":" + target + ":" + digest
            val identity = try { JSONObject(Api.call("POST", "/staff-mobile/qr/resolve", JSONObject().put("target", target).put("qr_payload", value), account, null)).also { activity.store.put(key, it) } }
                catch (error: Exception) {
                    if (error is Api.Failure && error.status < 500) throw error
                    // Offline lookup order is the cached server resolution first, then a register
                    // row whose qr_digest equals the digest, which gives student_id and
                    // qr_card_id. If neither matches, a 409 Failure is raised.
                    activity.store.get(key) ?: register.optJSONArray("records").objects().firstOrNull { it.optString("qr_digest") == digest }?.let { JSONObject().put("student_id", it.getLong("student_id")).put("card_id", it.optLong("qr_card_id")) }
                        ?: throw Api.Failure(409, "This card was not downloaded. Reconnect and refresh the class list, or mark attendance manually.")
                }
            activity.ui {
                // The result is discarded if the user left the register screen, opened another
                // target, or changed account while the lookup ran.
                if (activity.screen != "register" || activity.activeTarget != target || activity.auth !== account) return@ui
                // A resolved student who is not in this register is reported, not added. Rows with
                // approved leave are left untouched.
                try { val row = register.getJSONArray("records").objects().firstOrNull { it.optLong("student_id") == identity.optLong("student_id") }
                    when { row == null -> activity.message("This card is not part of the downloaded register.")
                        row.optBoolean("approved_leave") -> activity.message("This student has approved leave; it remains unchanged.")
                        else -> { row.put("status", "present").put("qr_payload", value).put("remarks", JSONObject.NULL)
                            activity.store.put(Store.owner(account) + "draft:" + account.optString("session") + ":" + target, register)
                            activity.openRegister(register); activity.banner.text = "QR matched · Present saved on phone; submit register to sync" } }
                } catch (_: Exception) { activity.message("QR entry was not saved. Try again or mark manually.") }
            }
        }
    }
}

// Collects the array's object elements, skipping others; a null array gives an empty list.
fun JSONArray?.objects(): List<JSONObject> = this?.let { (0 until length()).mapNotNull { index -> optJSONObject(index) } } ?: emptyList()
