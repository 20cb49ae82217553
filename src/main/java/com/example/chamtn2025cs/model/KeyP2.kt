/*
 * The Phần 2 answer key holds a true/false answer and is compared only by questionNumber.
 */
package com.example.chamtn2025cs.model

class KeyP2(answer: Boolean, val questionNumber: Int) : java.io.Serializable {
    // answer of Phần 2
    var answer = answer

    override fun equals(other: Any?): Boolean {
        return other is KeyP2 && questionNumber == other.questionNumber
    }

    /**
     * The question number doubles as the hash, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return questionNumber
    }
}
