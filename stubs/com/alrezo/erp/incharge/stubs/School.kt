// The data of the ERP server of stubs/: a small seeded school (one organisation, one academic
// session, staff logins, two classes with students and their QR cards, teaching assignments with
// their approved topics, timetable periods, leave, exam papers, fees and notifications), and what
// the app's calls write into it. Dates follow today, so the seeded week always has registers.
package com.alrezo.erp.incharge.stubs

import java.security.MessageDigest
import java.time.LocalDate

class Staff(val id: Long, val name: String, val email: String, var password: String, var mustChange: Boolean)
class SchoolClass(val id: Long, val name: String, val section: String, val campus: String, val incharge: Long?)
class Student(val id: Long, val classId: Long, val roll: Int, val name: String, val card: Long, val payload: String) {
    val digest: String get() = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString("") { "%02x".format(it) }
}
class Topic(val id: Long, val title: String, val start: String, val end: String)
class Assignment(val id: Long, val teacher: Long, val classId: Long, val subject: String, val approved: Boolean, val topics: List<Topic>)
class Period(val id: Long, val assignment: Long, val day: Int, val start: String, var end: String, val room: String) {
    /** day counts from 0 for Monday. */
    fun meets(date: LocalDate) = day == date.dayOfWeek.value - 1
}
class Mark(val status: String, val remarks: String?, val qr: String?) {
    /** A late student is present. */
    val present: Boolean get() = status == "present" || status == "late"
}
class Leave(val id: Long, val student: Long, val type: String, var status: String, val start: LocalDate, val end: LocalDate, val reason: String, var notes: String = "")
class ExamSession(val id: Long, val name: String, val published: Boolean)
class Paper(val id: Long, val assignment: Long, val session: Long, val date: LocalDate, val maximum: Double, val open: Boolean)
class Award(val marks: Double?, val absent: Boolean, val remarks: String?)
class Notice(val id: Long, val staff: Long, val title: String, val body: String, val created: String, var read: String?)

class School {
    val today: LocalDate = LocalDate.now()
    val organisation = 1L
    val session = 3L
    val sessionName = "Academic year ${academicStart().year}–${(academicStart().year + 1) % 100}"
    fun academicStart(): LocalDate = LocalDate.of(if (today.monthValue >= 6) today.year else today.year - 1, 6, 1)

    val staff = listOf(
        Staff(11, "Asha Rao", "asha@school.test", "Incharge#2026", false),
        Staff(12, "Binu Thomas", "binu@school.test", "Teacher#2026", false),
        Staff(13, "Chitra Nair", "chitra@school.test", "Temporary#1", true),
    )
    val classes = listOf(SchoolClass(21, "IX A", "A", "Main campus", 11), SchoolClass(22, "IX B", "B", "Main campus", 11))
    val students = listOf("Aarav Menon", "Bhavna Iyer", "Chetan Das", "Diya Pillai", "Eshan Kurian", "Farah Khan", "Gokul Varma")
        .mapIndexed { index, name -> Student(101L + index, 21, index + 1, name, 601L + index, "ALRZ-CARD-${601 + index}-${name.substringBefore(' ').uppercase()}") } +
        listOf("Hari Prasad", "Isha Joseph", "Jaya Menon")
            .mapIndexed { index, name -> Student(111L + index, 22, index + 1, name, 611L + index, "ALRZ-CARD-${611 + index}-${name.substringBefore(' ').uppercase()}") }
    private val termStart = academicStart().toString()
    private val termEnd = academicStart().plusMonths(10).toString()
    val assignments = listOf(
        Assignment(31, 11, 21, "English", true, listOf(Topic(901, "Prose: The Fun They Had", termStart, termEnd),
            Topic(902, "Poem: The Road Not Taken", termStart, termEnd), Topic(903, "Grammar: Tenses", termStart, termEnd))),
        Assignment(32, 11, 22, "English", false, listOf(Topic(904, "Prose: The Sound of Music", termStart, termEnd))),
        Assignment(33, 12, 21, "Mathematics", true, listOf(Topic(911, "Number Systems", termStart, termEnd), Topic(912, "Polynomials", termStart, termEnd))),
        Assignment(34, 12, 22, "Physics", true, listOf(Topic(921, "Motion", termStart, termEnd), Topic(922, "Force and Laws of Motion", termStart, termEnd))),
    )
    // Every assignment meets once a day, every day of the week.
    val periods = (0..6).flatMap { day ->
        listOf(Period(700L + day * 10 + 1, 33, day, "09:00", "09:45", "Room 9A"), Period(700L + day * 10 + 2, 31, day, "10:00", "10:45", "Room 9A"),
            Period(700L + day * 10 + 3, 34, day, "11:00", "11:45", "Lab 2"), Period(700L + day * 10 + 4, 32, day, "12:00", "12:45", "Room 9B"))
    }
    /** Marks by register target, then student. */
    val marks = mutableMapOf<String, MutableMap<Long, Mark>>()
    /** Answers already given, by operation_id, so that a replay changes nothing. */
    val operations = mutableMapOf<String, String>()
    /** Coverage by "assignment:date". */
    val coverage = mutableMapOf<String, org.json.JSONObject>()
    val leaves = mutableListOf(
        Leave(1, 102, "sick", "pending", today, today.plusDays(1), "Fever"),
        Leave(2, 103, "short_leave", "pending", today, today, "Dentist appointment at 2 pm"),
        Leave(3, 104, "casual", "approved", today.minusDays(1), today.minusDays(1), "Family function"),
        Leave(4, 111, "sick", "pending", today, today, "Cold"),
    )
    val examSessions = listOf(ExamSession(41, "Unit Test 1", true), ExamSession(42, "Mid-term", false))
    val papers = listOf(
        Paper(51, 31, 41, academicStart().plusDays(60), 25.0, false), Paper(52, 31, 42, today, 50.0, true),
        Paper(53, 33, 41, academicStart().plusDays(61), 25.0, false), Paper(54, 33, 42, today, 50.0, true),
    )
    /** Award marks by paper, then student. */
    val awards = mutableMapOf<Long, MutableMap<Long, Award>>()
    val fees = students.associate { it.id to (if (it.roll % 3 == 0) 12000.0 to 6000.0 else 18000.0 to 0.0) }
    val notices = mutableListOf(
        Notice(81, 11, "Mid-term award lists open", "Enter English marks for IX A by Friday.", "${today}T08:30:00Z", null),
        Notice(82, 11, "Staff meeting", "Staff meeting in the library at 3 pm.", "${today.minusDays(2)}T07:00:00Z", "${today.minusDays(2)}T09:00:00Z"),
        Notice(83, 12, "Timetable change", "Physics IX B moves to Lab 2.", "${today}T07:45:00Z", null),
    )

    init {
        val english = listOf(22.0, 9.0, 18.0, 24.0, 15.0, 7.0, null)
        val maths = listOf(20.0, 12.0, 6.0, 23.0, 17.0, 14.0, null)
        awards[51] = roster(21).associate { it.id to Award(english[it.roll - 1], it.roll == 7, null) }.toMutableMap()
        awards[53] = roster(21).filter { it.roll != 7 }.associate { it.id to Award(maths[it.roll - 1], false, null) }.toMutableMap()
        // Yesterday's daily register of IX A was taken: one absent, one on approved leave.
        marks["daily:21:${today.minusDays(1)}"] = roster(21).associate {
            it.id to when (it.roll) { 3 -> Mark("absent", null, null); 4 -> Mark("leave", "Family function", null); else -> Mark("present", null, null) }
        }.toMutableMap()
    }

    fun staff(id: Long) = staff.first { it.id == id }
    fun student(id: Long) = students.first { it.id == id }
    fun schoolClass(id: Long) = classes.first { it.id == id }
    fun assignment(id: Long) = assignments.firstOrNull { it.id == id }
    fun roster(classId: Long) = students.filter { it.classId == classId }
    fun approvedLeave(student: Long, date: LocalDate) =
        leaves.firstOrNull { it.student == student && it.status == "approved" && !date.isBefore(it.start) && !date.isAfter(it.end) }
}
