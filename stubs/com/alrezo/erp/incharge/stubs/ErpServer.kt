// The ERP server of stubs/: a small working replacement of the school ERP's REST API that the app
// calls, on 127.0.0.1 with a free port, under /api/v1. It checks the bearer token, computes every
// answer from the seeded School and from what earlier calls wrote, and answers errors as
// {"detail": ...} with the status the app branches on. Started by the start and by the tests.
package com.alrezo.erp.incharge.stubs

import com.alrezo.erp.incharge.objects
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request under /api/v1/ is parsed into a Call and routed while holding the lock on the
 * shared School, so handlers run one at a time against the same in-memory records; a successful
 * route answers 200, and a Refusal or malformed JSON becomes a detail answer with its status. Only
 * login works without a token, and a user who still has a temporary password can reach nothing but
 * /auth/me and the password change, which get 403 otherwise. Routes are matched on the method plus
 * the path with its numeric segments replaced by ID, and the first number in the path is passed on
 * as the record id. Attendance and coverage writes send back a baseline, the first 8 bytes of a
 * SHA-256 digest of the register or plan in hex, and are refused with 409 when it no longer
 * matches. Both writes are also keyed by operation_id, so repeating one returns the stored answer
 * unchanged.
 */
class ErpServer private constructor(private val http: HttpServer) {
    val school = School()
    private val tokens = mutableMapOf<String, Long>()
    val base: String get() = "http://127.0.0.1:${http.address.port}/api/v1"

    class Refusal(val status: Int, detail: String) : Exception(detail)

    /** One request as the handlers see it. */
    class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val classHeader: String?)

    fun stop() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        val (status, answer) = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(exchange.requestMethod, uri.path.removePrefix("/api/v1"), query,
                if (text.isBlank()) JSONObject() else JSONObject(text), exchange.requestHeaders.getFirst("X-Class-Incharge-Id"))
            200 to synchronized(school) { route(call, exchange.requestHeaders.getFirst("Authorization")) }
        } catch (refusal: Refusal) {
            refusal.status to JSONObject().put("detail", refusal.message)
        } catch (error: org.json.JSONException) {
            422 to JSONObject().put("detail", "Invalid request: ${error.message}")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(call: Call, authorization: String?): JSONObject {
        if (call.method == "POST" && call.path == "/auth/login") return login(call.body)
        val user = tokens[authorization.orEmpty().removePrefix("Bearer ")]?.let(school::staff)
            ?: throw Refusal(401, "Not authenticated")
        if (call.method == "GET" && call.path == "/auth/me") return JSONObject().put("id", user.id).put("full_name", user.name)
            .put("email", user.email).put("must_change_password", user.mustChange)
        if (call.method == "POST" && call.path == "/auth/change-password") return changePassword(user, call.body)
        if (user.mustChange) throw Refusal(403, "Change your temporary password before using staff modules.")
        // A numeric segment is the record's id: /staff-mobile/papers/52/awards is "papers/ID/awards".
        val id = call.path.split('/').firstNotNullOfOrNull { it.toLongOrNull() } ?: 0L
        return when ("${call.method} ${call.path.replace(Regex("/\\d+"), "/ID")}") {
            "GET /staff-mobile/workspace" -> workspace(user, call.query)
            "POST /staff-mobile/sync" -> replayable(call.body) { sync(user, it) }
            "POST /staff-mobile/qr/resolve" -> resolve(user, call.body)
            "GET /staff-mobile/coverage" -> coverage(user, LocalDate.parse(call.query["date"] ?: throw Refusal(400, "date is required")))
            "POST /staff-mobile/coverage-sync" -> replayable(call.body) { coverageSync(user, it) }
            "GET /staff-mobile/dashboard" -> dashboard(user, scope(user, call, false))
            "GET /staff-mobile/academics" -> JSONObject().put("records", courses(scope(user, call, false)
                ?.let { room -> school.assignments.filter { it.classId == room.id } } ?: school.assignments.filter { it.teacher == user.id }))
            "GET /staff-mobile/teaching" -> teaching(user)
            "GET /staff-mobile/papers" -> JSONObject().put("records", JSONArray(school.papers.filter { school.assignment(it.assignment)!!.teacher == user.id }.map(::paper)))
            "GET /staff-mobile/papers/ID/awards" -> awards(user, id)
            "POST /staff-mobile/papers/ID/awards" -> submitAwards(user, id, call.body)
            "GET /staff-mobile/attendance-report" -> attendanceReport(user, call)
            "GET /class-incharge/leave-requests" -> scope(user, call, true)!!.let { room ->
                JSONObject().put("records", JSONArray(school.leaves.filter { school.student(it.student).classId == room.id }.map(::leave)))
            }
            "PUT /class-incharge/leave-requests/ID" -> reviewLeave(user, call, id)
            "GET /class-incharge/fees" -> JSONObject().put("records", JSONArray(school.roster(scope(user, call, true)!!.id).map { student ->
                JSONObject().put("name", student.name).put("roll_number", student.roll)
                    .put("paid", school.fees.getValue(student.id).first).put("pending", school.fees.getValue(student.id).second)
            }))
            "GET /class-incharge/exams" -> exams(scope(user, call, true)!!)
            "GET /push/notifications" -> notifications(user, call.query["limit"]?.toIntOrNull() ?: 100)
            "PUT /push/notifications/ID/read" -> {
                val notice = school.notices.firstOrNull { it.id == id && it.staff == user.id } ?: throw Refusal(404, "Unknown notification")
                notice.read = notice.read ?: java.time.Instant.now().toString()
                JSONObject().put("id", notice.id).put("read_at", notice.read)
            }
            else -> throw Refusal(404, "Not found")
        }
    }

    /**
     * The class a call names by class_id or X-Class-Incharge-Id, refused unless the caller is its
     * incharge. Without one: the caller's first incharge class, or a refusal when required.
     */
    private fun scope(user: Staff, call: Call, required: Boolean): SchoolClass? {
        val named = (call.query["class_id"] ?: call.classHeader).orEmpty()
        if (named.isEmpty()) return school.classes.firstOrNull { it.incharge == user.id }
            ?: if (required) throw Refusal(403, "No incharge class is assigned to you") else null
        val room = school.classes.firstOrNull { it.id.toString() == named } ?: throw Refusal(404, "Unknown class")
        if (room.incharge != user.id) throw Refusal(403, "You are not the incharge of ${room.name}")
        return room
    }

    private fun login(body: JSONObject): JSONObject {
        val user = school.staff.firstOrNull { it.email.equals(body.optString("email").trim(), true) && it.password == body.optString("password") }
            ?: throw Refusal(401, "Incorrect email or password")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return JSONObject().put("access_token", token).put("token_type", "bearer")
    }

    private fun changePassword(user: Staff, body: JSONObject): JSONObject {
        if (body.optString("current_password") != user.password) throw Refusal(400, "Current password is incorrect")
        val next = body.optString("new_password")
        if (next.length < 12) throw Refusal(400, "The new password needs at least 12 characters")
        user.password = next; user.mustChange = false
        return JSONObject()
    }

    private fun workspace(user: Staff, query: Map<String, String>): JSONObject {
        val days = query["days"]?.toIntOrNull()?.coerceIn(1, 31) ?: 7
        val start = query["start"]?.let(LocalDate::parse) ?: school.today.minusDays(days - 1L)
        val registers = JSONArray(); val classes = school.classes.filter { it.incharge == user.id }
        for (offset in 0 until days) {
            val date = start.plusDays(offset.toLong())
            classes.forEach { registers.put(register("daily:${it.id}:$date")) }
            school.periods.filter { it.meets(date) && school.assignment(it.assignment)?.teacher == user.id }
                .forEach { registers.put(register("lecture:${it.id}:$date")) }
        }
        return JSONObject().put("organisation_id", school.organisation).put("user_id", user.id)
            .put("academic_session_id", school.session).put("academic_session", school.sessionName)
            .put("academic_start", school.academicStart().toString())
            .put("classes", JSONArray(classes.map { JSONObject().put("id", it.id).put("name", it.name) }))
            .put("registers", registers)
    }

    /** The class of a register target, refused unless the caller keeps that register. */
    private fun registerClass(user: Staff, target: String): Long {
        val parts = target.split(':')
        if (parts.size != 3) throw Refusal(404, "Unknown register")
        val id = parts[1].toLongOrNull()
        val owner = when (parts[0]) {
            "daily" -> school.classes.firstOrNull { it.id == id }?.let { it.incharge to it.id }
            "lecture" -> school.periods.firstOrNull { it.id == id }?.let { school.assignment(it.assignment) }?.let { it.teacher to it.classId }
            else -> null
        } ?: throw Refusal(404, "Unknown register")
        if (owner.first != user.id) throw Refusal(403, "This register is not assigned to you")
        return owner.second
    }

    private fun register(target: String): JSONObject {
        val (kind, id, day) = target.split(':')
        val date = LocalDate.parse(day)
        val (classId, title) = if (kind == "daily") id.toLong() to "${school.schoolClass(id.toLong()).name} · daily attendance"
        else school.periods.first { it.id == id.toLong() }.let { period ->
            val course = school.assignment(period.assignment)!!
            course.classId to "${course.subject} · ${school.schoolClass(course.classId).name} · ${period.start}"
        }
        val saved = school.marks[target].orEmpty()
        val records = JSONArray(school.roster(classId).map { student ->
            val leave = school.approvedLeave(student.id, date); val mark = saved[student.id]
            JSONObject().put("student_id", student.id).put("roll_number", student.roll).put("name", student.name)
                .put("status", mark?.status ?: leave?.let { "leave" } ?: JSONObject.NULL)
                .put("remarks", mark?.remarks ?: leave?.reason ?: JSONObject.NULL).put("approved_leave", leave != null)
                .put("qr_digest", student.digest).put("qr_card_id", student.card)
        })
        val closed = date.isBefore(school.today.minusDays(3))
        return JSONObject().put("target", target).put("title", title).put("date", day).put("baseline", version(target + records))
            .put("can_edit", !closed && !date.isAfter(school.today)).put("is_closed", closed).put("session_open", true).put("records", records)
    }

    /** A write with an operation_id already answered gets the same answer and changes nothing. */
    private fun replayable(body: JSONObject, write: (JSONObject) -> JSONObject): JSONObject {
        val operation = body.optString("operation_id").ifEmpty { throw Refusal(400, "operation_id is required") }
        school.operations[operation]?.let { return JSONObject(it) }
        return write(body).also { school.operations[operation] = it.toString() }
    }

    private fun sync(user: Staff, body: JSONObject): JSONObject {
        val target = body.getString("target")
        val classId = registerClass(user, target)
        val current = register(target)
        if (current.getBoolean("is_closed")) throw Refusal(422, "This register is closed. Ask the office to reopen it.")
        if (!current.getBoolean("can_edit")) throw Refusal(422, "Attendance can't be marked for a future date.")
        if (body.optString("baseline") != current.getString("baseline"))
            throw Refusal(409, "The register changed on the server after your download. Refresh and review before sending again.")
        val allowed = if (target.startsWith("daily:")) listOf("present", "absent", "leave") else listOf("present", "absent", "leave", "late")
        val marks = mutableMapOf<Long, Mark>()
        body.getJSONArray("records").objects().forEach { row ->
            val student = school.roster(classId).firstOrNull { it.id == row.optLong("student_id") }
                ?: throw Refusal(400, "Student ${row.optLong("student_id")} is not in this register")
            val status = row.optString("status")
            if (status !in allowed) throw Refusal(400, "Unknown status '$status' for ${student.name}")
            val remarks = row.optString("remarks").takeUnless { row.isNull("remarks") || it.isBlank() }
            if (status == "leave" && remarks == null) throw Refusal(400, "A leave reason is required for ${student.name}")
            val qr = row.optString("qr_payload").takeUnless { row.isNull("qr_payload") || it.isEmpty() }
            if (qr != null && qr.trim() != student.payload) throw Refusal(400, "The QR card does not belong to ${student.name}")
            marks[student.id] = Mark(status, remarks, qr)
        }
        school.marks.getOrPut(target) { mutableMapOf() }.putAll(marks)
        return JSONObject().put("status", "synced").put("target", target).put("baseline", register(target).getString("baseline"))
    }

    private fun resolve(user: Staff, body: JSONObject): JSONObject {
        val classId = registerClass(user, body.optString("target"))
        val student = school.students.firstOrNull { it.payload == body.optString("qr_payload").trim() }
            ?: throw Refusal(404, "Unknown QR card")
        if (student.classId != classId) throw Refusal(422, "This card belongs to a student outside this register")
        return JSONObject().put("student_id", student.id).put("card_id", student.card)
    }

    private fun plan(course: Assignment, date: LocalDate): JSONObject {
        val existing = school.coverage["${course.id}:$date"]
        val topics = JSONArray(course.topics.map { JSONObject().put("id", it.id).put("title", it.title).put("start", it.start).put("end", it.end) })
        val end = school.periods.filter { it.assignment == course.id && it.meets(date) }.maxOf { it.end }
        return JSONObject().put("assignment_id", course.id).put("subject", course.subject)
            .put("class_name", school.schoolClass(course.classId).name).put("baseline", version("$existing$topics"))
            .put("session_open", true).put("term_open", true).put("can_edit", !date.isAfter(school.today))
            .put("existing", existing ?: JSONObject.NULL).put("topics", topics).put("period_end", end)
    }

    private fun coverage(user: Staff, date: LocalDate): JSONObject {
        val teaching = school.assignments.filter { course ->
            course.teacher == user.id && school.periods.any { it.assignment == course.id && it.meets(date) }
        }
        return JSONObject().put("date", date.toString())
            .put("records", JSONArray(teaching.filter { it.approved }.map { plan(it, date) }))
            .put("unavailable_assignments", teaching.count { !it.approved })
    }

    private fun coverageSync(user: Staff, body: JSONObject): JSONObject {
        if (body.optString("kind") != "coverage") throw Refusal(400, "Unknown workflow")
        val record = body.getJSONObject("coverage")
        val course = school.assignment(record.optLong("assignment_id")) ?: throw Refusal(404, "Unknown teaching assignment")
        if (course.teacher != user.id) throw Refusal(403, "This course is not assigned to you")
        val date = LocalDate.parse(record.getString("coverage_date"))
        if (body.optString("target") != "coverage:${course.id}:$date") throw Refusal(400, "Target does not match the coverage")
        if (date.isAfter(school.today)) throw Refusal(422, "Coverage can't be recorded for a future date")
        if (body.optString("baseline") != plan(course, date).getString("baseline"))
            throw Refusal(409, "The plan or progress changed on the server after your download. Review it before sending again.")
        val topic = course.topics.firstOrNull { it.id == record.optLong("sos_topic_id") }
            ?: throw Refusal(422, "Choose an approved topic of this course")
        val percent = record.optDouble("completion_percentage")
        if (!percent.isFinite() || percent !in 0.0..100.0) throw Refusal(400, "Completion must be between 0 and 100")
        school.coverage["${course.id}:$date"] = JSONObject().put("sos_topic_id", topic.id).put("completion_percentage", percent)
            .put("details", record.optString("details")).put("planned_topic", topic.title)
        return JSONObject().put("status", "synced").put("target", body.getString("target"))
    }

    private fun round(value: Double) = Math.round(value * 10) / 10.0

    /** Course rows, with the progress of the latest coverage stored for each course. */
    private fun courses(list: List<Assignment>) = JSONArray(list.map { course ->
        val covered = school.coverage.filterKeys { it.startsWith("${course.id}:") }.toSortedMap()
        JSONObject().put("subject", course.subject).put("class_name", school.schoolClass(course.classId).name)
            .put("section", school.schoolClass(course.classId).section).put("teacher", school.staff(course.teacher).name)
            .put("completion_percentage", covered.values.lastOrNull()?.getDouble("completion_percentage") ?: JSONObject.NULL)
            .put("source", if (covered.isEmpty()) JSONObject.NULL else "topic_coverage").put("topics", course.topics.size)
            .put("covered_topics", covered.values.map { it.getLong("sos_topic_id") }.distinct().size)
    })

    private fun person(student: Student) = JSONObject().put("student_id", student.id).put("name", student.name).put("roll_number", student.roll)

    private fun dashboard(user: Staff, room: SchoolClass?): JSONObject {
        if (room == null) return JSONObject().put("class", JSONObject.NULL).put("academic_session", school.sessionName)
            .put("courses", JSONObject().put("records", courses(school.assignments.filter { it.teacher == user.id })))
        val roster = school.roster(room.id)
        val rows = courses(school.assignments.filter { it.classId == room.id })
        val tracked = rows.objects().filterNot { it.isNull("completion_percentage") }.map { it.getDouble("completion_percentage") }
        val courses = JSONObject().put("records", rows).put("total_courses", rows.length()).put("tracked_courses", tracked.size)
            .put("overall_percentage", if (tracked.isEmpty()) JSONObject.NULL else round(tracked.average()))
        // The previous test: the latest published exam session, over the class's papers in it.
        val session = school.examSessions.lastOrNull { it.published }
        val papers = school.papers.filter { it.session == session?.id && school.assignment(it.assignment)!!.classId == room.id }
        val incomplete = JSONArray(); val results = mutableListOf<Triple<Student, Double, List<String>>>()
        roster.forEach { student ->
            val marks = papers.map { it to school.awards[it.id]?.get(student.id) }
            if (papers.isEmpty() || marks.any { (_, award) -> award == null || (award.marks == null && !award.absent) }) incomplete.put(person(student))
            else results += Triple(student, 100 * marks.sumOf { it.second!!.marks ?: 0.0 } / papers.sumOf { it.maximum },
                marks.filter { (paper, award) -> award!!.absent || award.marks!! < paper.maximum * 0.33 }.map { school.assignment(it.first.assignment)!!.subject })
        }
        val performance = JSONObject().put("session", session?.takeIf { papers.isNotEmpty() }?.let { JSONObject().put("id", it.id).put("name", it.name) } ?: JSONObject.NULL)
            .put("average_percentage", if (results.isEmpty()) JSONObject.NULL else round(results.map { it.second }.average()))
            .put("pass_rate", if (results.isEmpty()) JSONObject.NULL else round(100.0 * results.count { it.third.isEmpty() } / results.size))
            .put("toppers", JSONArray(results.sortedByDescending { it.second }.take(10).map { person(it.first).put("percentage", round(it.second)) }))
            .put("failures", JSONArray(results.filter { it.third.isNotEmpty() }.map { (student, _, failed) ->
                person(student).put("failed_subjects", JSONArray(failed.map { JSONObject().put("subject", it) })) }))
            .put("incomplete", incomplete)
        val yesterday = school.today.minusDays(1)
        val marks = school.marks["daily:${room.id}:$yesterday"].orEmpty()
        val count = { status: String -> marks.values.count { if (status == "present") it.present else it.status == status } }
        val listed = { status: String -> JSONArray(roster.filter { marks[it.id]?.status == status }.map { person(it).put("subject", marks[it.id]!!.remarks ?: "Daily attendance") }) }
        val attendance = JSONObject().put("date", yesterday.toString()).put("mode", "daily").put("marked", marks.size)
            .put("percentage", if (marks.isEmpty()) JSONObject.NULL else round(100.0 * count("present") / marks.size))
            .put("counts", JSONObject().put("present", count("present")).put("absent", count("absent")).put("leave", count("leave")))
            .put("absent_students", listed("absent")).put("leave_students", listed("leave"))
        return JSONObject().put("class", JSONObject().put("id", room.id).put("name", room.name).put("campus", room.campus))
            .put("academic_session", school.sessionName).put("strength", roster.size)
            .put("pending_leave", school.leaves.count { leave -> leave.status == "pending" && roster.any { it.id == leave.student } })
            .put("performance", performance).put("courses", courses).put("previous_attendance", attendance)
    }

    private fun teaching(user: Staff): JSONObject {
        val mine = school.assignments.filter { it.teacher == user.id }
        return JSONObject().put("records", courses(mine))
            .put("periods", JSONArray(school.periods.filter { period -> mine.any { it.id == period.assignment } }.map { period ->
                val course = school.assignment(period.assignment)!!
                JSONObject().put("subject", course.subject).put("class_name", school.schoolClass(course.classId).name).put("day", period.day)
                    .put("start", period.start).put("end", period.end).put("room", period.room)
            }))
            .put("schemes", JSONArray(mine.map { course ->
                JSONObject().put("subject_name", "${course.subject} · ${school.schoolClass(course.classId).name}").put("term_name", "Term 1")
                    .put("status", if (course.approved) "approved" else "awaiting approval")
                    .put("topics", JSONArray(course.topics.map { JSONObject().put("title", it.title) }))
            }))
    }

    private fun completed(paper: Paper) = school.roster(school.assignment(paper.assignment)!!.classId).all { student ->
        school.awards[paper.id]?.get(student.id)?.let { it.absent || it.marks != null } == true
    }

    private fun paper(paper: Paper): JSONObject {
        val course = school.assignment(paper.assignment)!!
        return JSONObject().put("id", paper.id).put("subject", course.subject).put("session_name", school.examSessions.first { it.id == paper.session }.name)
            .put("cohort_label", school.schoolClass(course.classId).name).put("exam_date", paper.date.toString()).put("maximum", paper.maximum)
            .put("award_access", if (paper.open) "entry open" else "view only").put("status", if (completed(paper)) "completed" else "pending")
    }

    private fun ownPaper(user: Staff, id: Long): Paper {
        val paper = school.papers.firstOrNull { it.id == id } ?: throw Refusal(404, "Unknown paper")
        if (school.assignment(paper.assignment)!!.teacher != user.id) throw Refusal(403, "This paper is not assigned to you")
        return paper
    }

    private fun awards(user: Staff, id: Long): JSONObject {
        val paper = ownPaper(user, id)
        val saved = school.awards[paper.id].orEmpty()
        return JSONObject().put("paper", paper(paper).put("editable", paper.open))
            .put("records", JSONArray(school.roster(school.assignment(paper.assignment)!!.classId).map { student ->
                val award = saved[student.id]
                JSONObject().put("student_id", student.id).put("roll_number", student.roll).put("student_name", student.name)
                    .put("marks_obtained", award?.marks ?: JSONObject.NULL).put("is_absent", award?.absent == true).put("remarks", award?.remarks ?: JSONObject.NULL)
            }))
    }

    private fun submitAwards(user: Staff, id: Long, body: JSONObject): JSONObject {
        val paper = ownPaper(user, id)
        if (!paper.open) throw Refusal(422, "This paper is outside its entry window")
        val roster = school.roster(school.assignment(paper.assignment)!!.classId)
        val entries = body.getJSONArray("records").objects().associate { row ->
            val student = roster.firstOrNull { it.id == row.optLong("student_id") } ?: throw Refusal(400, "Student ${row.optLong("student_id")} is not a candidate of this paper")
            val absent = row.optBoolean("is_absent")
            val marks = if (absent || row.isNull("marks_obtained")) null else row.getDouble("marks_obtained")
            if (marks != null && marks !in 0.0..paper.maximum) throw Refusal(422, "Marks for ${student.name} must be between 0 and ${paper.maximum}")
            student.id to Award(marks, absent, row.optString("remarks").takeUnless { row.isNull("remarks") || it.isBlank() })
        }
        school.awards.getOrPut(paper.id) { mutableMapOf() }.putAll(entries)
        return JSONObject().put("saved", entries.size).put("completed", completed(paper))
    }

    private fun attendanceReport(user: Staff, call: Call): JSONObject {
        val start = LocalDate.parse(call.query["start"] ?: throw Refusal(400, "start is required"))
        val end = LocalDate.parse(call.query["end"] ?: throw Refusal(400, "end is required"))
        if (end.isBefore(start)) throw Refusal(400, "end is before start")
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }.toList()
        fun row(name: String, subject: String, mode: String, marks: List<Mark>): JSONObject {
            val present = marks.count { it.present }
            return JSONObject().put("name", name).put("subject", subject).put("mode", mode).put("present", present)
                .put("absent", marks.count { it.status == "absent" }).put("leave", marks.count { it.status == "leave" }).put("marked", marks.size)
                .put("percentage", if (marks.isEmpty()) 0.0 else round(100.0 * present / marks.size))
        }
        val records = if ((call.query["class_id"] ?: call.classHeader).isNullOrEmpty())
            school.assignments.filter { it.teacher == user.id }.map { course ->
                val targets = school.periods.filter { it.assignment == course.id }.flatMap { period -> days.filter(period::meets).map { "lecture:${period.id}:$it" } }
                row(school.schoolClass(course.classId).name, course.subject, "lecture", targets.flatMap { school.marks[it].orEmpty().values })
            }
        else scope(user, call, true)!!.let { room ->
            school.roster(room.id).map { student -> row(student.name, "${room.name} daily register", "daily", days.mapNotNull { school.marks["daily:${room.id}:$it"]?.get(student.id) }) }
        }
        return JSONObject().put("records", JSONArray(records))
    }

    private fun leave(leave: Leave) = JSONObject().put("id", leave.id).put("student_name", school.student(leave.student).name)
        .put("leave_type", leave.type).put("status", leave.status).put("start_date", leave.start.toString()).put("end_date", leave.end.toString())
        .put("reason", leave.reason).put("review_notes", leave.notes)

    private fun reviewLeave(user: Staff, call: Call, id: Long): JSONObject {
        val leave = school.leaves.firstOrNull { it.id == id } ?: throw Refusal(404, "Unknown leave request")
        val room = scope(user, call, true)!!
        if (school.student(leave.student).classId != room.id) throw Refusal(403, "This request is not from your class")
        if (leave.status != "pending") throw Refusal(409, "Only a pending request can be reviewed")
        val status = call.body.optString("status"); val notes = call.body.optString("review_notes").trim()
        if (status !in listOf("approved", "rejected")) throw Refusal(400, "Status must be approved or rejected")
        if (status == "approved" && leave.type.replace('-', '_').startsWith("short")) throw Refusal(422, "Short leave can't be approved as whole-day leave")
        if (status == "rejected" && notes.isEmpty()) throw Refusal(400, "A rejection reason is required")
        leave.status = status; leave.notes = notes
        return leave(leave)
    }

    private fun exams(room: SchoolClass): JSONObject {
        val records = school.papers.filter { school.assignment(it.assignment)!!.classId == room.id }.flatMap { paper ->
            val session = school.examSessions.first { it.id == paper.session }
            school.roster(room.id).mapNotNull { student -> school.awards[paper.id]?.get(student.id)?.let { award ->
                JSONObject().put("student_id", student.id).put("student_name", student.name).put("roll_number", student.roll)
                    .put("session_id", session.id).put("session_name", session.name).put("subject", school.assignment(paper.assignment)!!.subject)
                    .put("marks_obtained", award.marks ?: JSONObject.NULL).put("max_marks", paper.maximum).put("is_absent", award.absent)
            } }
        }
        val sessions = school.examSessions.filter { session -> records.any { it.getLong("session_id") == session.id } }
        return JSONObject().put("sessions", JSONArray(sessions.map { JSONObject().put("id", it.id).put("name", it.name) })).put("records", JSONArray(records))
    }

    private fun notifications(user: Staff, limit: Int): JSONObject {
        val mine = school.notices.filter { it.staff == user.id }.sortedByDescending { it.created }
        return JSONObject().put("unread_count", mine.count { it.read == null }).put("items", JSONArray(mine.take(limit).map {
            JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("created_at", it.created).put("read_at", it.read ?: JSONObject.NULL)
        }))
    }

    private fun version(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    companion object {
        /** Starts a server with a freshly seeded school on a free port of 127.0.0.1. */
        @JvmStatic
        fun start(): ErpServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return ErpServer(http).also { server -> http.createContext("/api/v1/", server::serve); http.start() }
        }
    }
}
