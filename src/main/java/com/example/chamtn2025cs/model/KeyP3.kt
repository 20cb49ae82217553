/*
 * The Phần 3 answer key holds a text answer and is matched by questionNumber only.
 */
package com.example.chamtn2025cs.model

class KeyP3(answer: String, val questionNumber: Int) : java.io.Serializable {
    // answer of Phần 3
    var answer = answer

    /**
     * The answer is left out of equality, so changing it keeps hash-based lookups valid.
     */
    override fun equals(other: Any?): Boolean {
        return other is KeyP3 && questionNumber == other.questionNumber
    }

    override fun hashCode(): Int {
        return questionNumber
    }
}
