/*
 * Pairs one chosen answer string with the question number it answers.
 */
package com.example.chamtn2025cs.model

data class SelectedAnswer(val answer: String, val questionNumber:Int)
