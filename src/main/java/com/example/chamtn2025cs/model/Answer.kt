/*
 * Records whether one numbered question was answered correctly.
 */
package com.example.chamtn2025cs.model

data class Answer(val correct: Boolean, val questionNumber: Int)
