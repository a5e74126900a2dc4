/*
 * Loads the approved topic plans for the chosen day and builds one editable coverage card per
 * teaching assignment. show fetches the day's data on a background task and caches it with a
 * download time. If the server is unreachable or returns a 5xx error, it uses that cached copy
 * instead. render draws the header and calls form for each record. form keeps a per-assignment
 * draft in the store that is rewritten on every edit. The save button turns the draft into an
 * outbox entry, schedules SyncJob and switches to the Sync tab.
 */
package com.alrezo.erp.incharge

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID

import org.json.JSONObject

/**
 * Holds no state of its own: the day, account, content views and store all come from the activity,
 * so every rebuild goes through activity.home().
 */
class TeacherCoverageScreen(private val activity: StaffActivityBase) {
    fun show() {
        // These three values are captured before the background call so the UI callback can tell
        // whether they went stale while the request was running.
        val day = activity.attendanceDay
        val account = activity.account
        val generation = activity.viewGeneration
        activity.content.addView(activity.text("Loading approved topic plans for $day…", 16, activity.MUTED))
        activity.work {
            var saved: JSONObject
            var offline: Boolean
            try {
                saved = JSONObject(Api.call("GET", "/staff-mobile/coverage?date=$day", null, account, null))
                // The download time is stamped into the same object that is cached, so the offline
                // header in render can show when the copy was fetched.
                activity.store.put(TeacherDownloads.coverageKey(account, day), saved.put("downloaded", Instant.now().toString()))
                offline = false
            } catch (error: Exception) {
                // Errors other than Api.Failure, and any failure with status 500 or above, fall
                // back to the cache. A 4xx failure is rethrown. When nothing is cached, the
                // original error is rethrown.
                if (error !is Api.Failure || error.status >= 500) {
                    offline = true
                    saved = activity.store.get(TeacherDownloads.coverageKey(account, day)) ?: throw error
                } else throw error
            }
            // The result is dropped if the signed-in account object was replaced or the view was
            // rebuilt while loading, so one user's data is never drawn over another screen.
            activity.ui { if (activity.auth !== account || activity.viewGeneration != generation) return@ui
                render(saved, offline)
            }
        }
    }
    private fun render(data: JSONObject, offline: Boolean) {
        activity.content.removeAllViews()
        activity.content.addView(activity.text("Topic coverage · ${activity.attendanceDay}", 22, activity.INK))
        activity.content.addView(activity.text(if (offline) "OFFLINE · downloaded ${data.optString("downloaded")}. Saved drafts are not yet synced." else "Approved SOS topics · one course summary per teaching assignment per day", 14, activity.MUTED))
        activity.content.addView(activity.button("Choose coverage date") {
            val initialDate = LocalDate.parse(activity.attendanceDay)
            // DatePickerDialog months run from zero: choosing March passes month 2, which becomes
            // 3 here. Both the initial value and the result are shifted by one.
            DatePickerDialog(activity, { _, year, month, day -> activity.attendanceDay = LocalDate.of(year, month + 1, day).toString(); activity.home() },
                initialDate.year, initialDate.monthValue - 1, initialDate.dayOfMonth).show()
        })
        activity.content.addView(activity.button("Enable English coverage reminders") { activity.enableCoverageReminders() })
        // A reminder line is added only when TeacherPolicy returns non-null text for the current
        // time.
        TeacherPolicy.reminder(data, LocalTime.now())?.let { activity.content.addView(activity.text(it, 16, activity.INK)) }
        val unavailable = data.optInt("unavailable_assignments")
        if (unavailable > 0) activity.content.addView(activity.text("Some courses need an approved SOS or Academic Incharge review before coverage can be recorded.", 14, activity.MUTED))
        val records = data.optJSONArray("records").objects()
        if (records.isEmpty()) activity.content.addView(activity.text("No approved topic plans for this date. Ask Academic Incharge to approve your SOS, then refresh online.", 16, activity.MUTED))
        records.forEach { form(it) }
    }
    private fun form(plan: JSONObject) {
        val account = activity.account; val day = activity.attendanceDay
        // Identifies one assignment on one day, for example "coverage:42:" followed by the day.
        // Drafts and outbox entries use it to match each other.
        val target = "coverage:${plan.optLong("assignment_id")}:$day"
        // The draft key is scoped by owner and session, so a new session starts from a fresh draft
        // instead of an older one.
        val key = Store.owner(account) + "draft:${account.optString("session")}:$target"
        val existing = plan.optJSONObject("existing")
        // A stored draft wins. Otherwise the draft is seeded from the server's existing record,
        // where topic_id 0 stands for "nothing chosen", the same id as the spinner's placeholder.
        val draft = activity.store.get(key) ?: JSONObject().put("kind", "coverage").put("title", plan.optString("subject"))
            .put("date", day).put("target", target).put("baseline", plan.optString("baseline"))
            .put("topic_id", existing?.optLong("sos_topic_id") ?: 0L).put("percent", existing?.optString("completion_percentage") ?: "")
            .put("details", if (existing == null || existing.isNull("details")) "" else existing.optString("details"))
        // An unsynced outbox entry for this target blocks further edits
        val conflicting = activity.store.list(Store.owner(account) + "outbox:").objects().any {
            // Only entries from the same session count, and an entry with state "synced" no longer
            // blocks.
            it.optLong("session") == account.optLong("session") && it.optString("state") != "synced" &&
                it.optJSONObject("request")?.optString("target") == target
        }
        // A draft freshly built from this plan copies its baseline, so only a stored draft made
        // against an older download can differ.
        val changed = draft.optString("baseline") != plan.optString("baseline")
        // If session_open or term_open is missing, can_edit is used in its place. Future days and
        // targets with a pending outbox entry are always read-only.
        val canEdit = plan.optBoolean("session_open", plan.optBoolean("can_edit")) && plan.optBoolean("term_open", plan.optBoolean("can_edit")) && !LocalDate.parse(day).isAfter(LocalDate.now()) && !conflicting
        val card = activity.card().apply { addView(activity.text(plan.optString("subject"), 20, activity.INK)); addView(activity.text(plan.optString("class_name"), 14, activity.MUTED)) }
        if (existing != null) card.addView(activity.text("Server progress: ${existing.optString("completion_percentage")}% · ${existing.optString("planned_topic")}", 14, activity.GREEN))
        if (conflicting) card.addView(activity.text("Submission pending or needs review in Sync. Your saved choices are preserved.", 15, activity.MUTED))
        if (changed) {
            card.addView(activity.text("Your saved plan/progress differs from the latest server download. No automatic overwrite.", 15, activity.MUTED))
            val use = activity.button("Review and use latest plan") { AlertDialog.Builder(activity).setTitle("Review changed coverage plan")
                .setMessage("Saved progress: ${draft.optString("percent")}%\nLatest progress: ${existing?.optString("completion_percentage") ?: "not recorded"}%\nReview the current approved topics below. Your saved topic/notes remain. Use this latest baseline?")
                .setNegativeButton("Keep saved draft", null).setPositiveButton("Use latest") { _, _ -> draft.put("baseline", plan.optString("baseline")); activity.store.put(key, draft); activity.home() }.show() }
            // Accepting replaces only the baseline. Topic, percent and details stay as saved, and
            // the screen rebuilds so changed becomes false.
            use.isEnabled = canEdit; card.addView(use)
        }
        // Spinner position 0 is the placeholder with id 0, and position i+1 maps to topics[i], so
        // the two lists must stay the same length and order.
        val topics = plan.optJSONArray("topics").objects(); val topicIds = listOf(0L) + topics.map { it.optLong("id") }
        val spinner = Spinner(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item,
            listOf("Select approved topic") + topics.map { "${it.optString("title")} · ${it.optString("start")} to ${it.optString("end")}" })
            // indexOf gives -1 when the saved topic is no longer approved. Clamping to 0 then
            // shows the placeholder.
            setSelection(topicIds.indexOf(draft.optLong("topic_id")).coerceAtLeast(0)); isEnabled = canEdit }
        val percent = EditText(activity).apply { hint = "Overall course completion % (0–100)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI; setText(draft.optString("percent")); isEnabled = canEdit }
        val details = EditText(activity).apply { hint = "Topics covered / class notes"; minLines = 2; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI; setText(draft.optString("details")); isEnabled = canEdit }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Spinner reports its initial selection too; the inequality check keeps that first
            // callback from saving a draft without user input.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { if (topicIds[position] != draft.optLong("topic_id")) saveDraft(canEdit, draft, topicIds, spinner, percent, details, key) }
            override fun onNothingSelected(parent: AdapterView<*>?) {} }
        // Every keystroke in either field writes the whole draft back to the store.
        val typed = object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { saveDraft(canEdit, draft, topicIds, spinner, percent, details, key) }; override fun afterTextChanged(s: Editable?) {} }
        percent.addTextChangedListener(typed); details.addTextChangedListener(typed)
        card.addView(spinner); card.addView(percent); card.addView(details)
        val save = activity.button("Save coverage & queue sync") {
            // Saving first makes the draft's topic_id match the current spinner position before
            // chosen is looked up.
            saveDraft(canEdit, draft, topicIds, spinner, percent, details, key)
            val value = percent.text.toString().toDoubleOrNull()
            val chosen = topics.firstOrNull { it.optLong("id") == draft.optLong("topic_id") }
            // Examples: an empty field parses to null and "100.5" is out of range, so both are
            // rejected. chosen is null whenever the draft's topic is not in the approved list.
            if (value == null || !value.isFinite() || value !in 0.0..100.0 || chosen == null || details.text.length > 4000) { activity.message("Select an approved topic, enter completion from 0 to 100, and keep notes within 4,000 characters."); return@button }
            AlertDialog.Builder(activity).setTitle("Queue coverage summary?")
                .setMessage("Saved on this phone first. ERP validates the latest plan/progress before confirming sync. Existing institutional diary-notification rules apply.")
                .setNegativeButton("Cancel", null).setPositiveButton("Queue") { _, _ ->
                    val id = UUID.randomUUID().toString()
                    val record = JSONObject().put("assignment_id", plan.optLong("assignment_id")).put("sos_topic_id", chosen.optLong("id"))
                        .put("coverage_date", day).put("topic", chosen.optString("title")).put("completion_percentage", value).put("details", details.text.toString())
                    val request = JSONObject().put("kind", "coverage").put("operation_id", id).put("target", target).put("baseline", draft.optString("baseline")).put("coverage", record)
                    // The entry carries session, a state other than "synced" and request.target,
                    // exactly the fields the conflicting check reads, so this card reopens locked
                    // until sync completes.
                    activity.store.put(Store.owner(account) + "outbox:$id", JSONObject().put("session", account.optLong("session")).put("request", request)
                        .put("title", "Coverage · ${plan.optString("subject")}").put("state", "queued").put("message", "Saved privately; waiting for server confirmation"))
                    SyncJob.schedule(activity); activity.tab = "Sync"; activity.home()
                }.show()
        }
        // Queuing stays blocked while the baseline differs, until the latest plan is accepted
        // through the review dialog.
        save.isEnabled = canEdit && !changed
        card.addView(save); activity.content.addView(card)
    }
    /**
     * Mutates the shared draft object in place, so the spinner listener, the text watcher and the
     * save button all see the latest values. A read-only card never writes.
     */
    private fun saveDraft(canEdit: Boolean, draft: JSONObject, topicIds: List<Long>, spinner: Spinner, percent: EditText, details: EditText, key: String) {
        if (!canEdit) return
        // selectedItemPosition can be -1 when nothing is selected, so it is clamped to the
        // placeholder index.
        draft.put("topic_id", topicIds[spinner.selectedItemPosition.coerceAtLeast(0)]).put("percent", percent.text.toString()).put("details", details.text.toString())
        activity.store.put(key, draft)
    }
}
