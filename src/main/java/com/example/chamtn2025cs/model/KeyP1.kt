/*
 * The Phần 1 answer key, whose equality ignores the mutable answer.
 */
package com.example.chamtn2025cs.model

class KeyP1(answer: Int, val questionNumber: Int) : java.io.Serializable {
    // answer of Phần 1
    var answer = answer

    /**
     * Keys with equal question numbers are equal, so a set keeps one entry per question.
     */
    override fun equals(other: Any?): Boolean {
        return other is KeyP1 && questionNumber == other.questionNumber
    }

    override fun hashCode(): Int {
        return questionNumber
    }
}
