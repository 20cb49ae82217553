/*
 * Student record holding the student number as text, plus the full name.
 */
package com.example.chamtn2025cs.model

data class Student(
    val studentNumber:String,
    //full name
    val name:String,
)
