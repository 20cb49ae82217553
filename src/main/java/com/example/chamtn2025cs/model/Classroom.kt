/*
 * A serializable classroom record whose student list and quiz link may be null.
 */
package com.example.chamtn2025cs.model

data class Classroom(
    var id: String,
    var name: String,
    val numberOfStudents: Int,
    var date: String,
    var students: ArrayList<Student>?,
    var quizId: String?
) : java.io.Serializable
