package com.example.chamtn2025cs.other_utils

import android.content.Context
import com.example.chamtn2025cs.database.ClassroomDB
import com.example.chamtn2025cs.model.Student

class ClassroomUtils(private val context: Context) {

    fun getAllStudentsFromClassroomId(classroomId: String): ArrayList<Student> {
        return ClassroomDB.getInstance(context).getStudentsByClassroomId(classroomId) ?: arrayListOf()
    }

    /**
     * Returns null when no student matches.
     */
    fun getStudentNameFromStdCode(stdCode: String, students: List<Student>): String? {
        // Underscores are trimmed from both ends only, so "_07_" becomes 7.
        val studentNumber = stdCode.trim { it == '_' }.toIntOrNull()
        // Numeric matching lets "7" match "07"; a non-numeric code matches only as the same text.
        return students.find { student -> studentNumber != null && student.studentNumber.toIntOrNull() == studentNumber || student.studentNumber == stdCode.trim { it == '_' } }?.name // find student by student number
    }

}
