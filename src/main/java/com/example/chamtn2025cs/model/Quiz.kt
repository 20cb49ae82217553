/*
 * Holds one quiz's settings as a serializable data record: id, name, sheet form number, section
 * count, and per-part question counts with per-question scores, part 2 having four score values.
 */
package com.example.chamtn2025cs.model

import java.io.Serializable

data class Quiz(var id: String,
                var name: String,
                var form: Int,
                var hasStdCode:Int,
                val numberOfSection:Int,
                var numberOfQuestionPart1: Int,
                var scorePerOnePart1:Double,
                var numberOfQuestionPart2: Int,
                var scorePerOnePart21:Double,
                var scorePerOnePart22:Double,
                var scorePerOnePart23:Double,
                var scorePerOnePart24:Double,
                var numberOfQuestionPart3: Int,
                var scorePerOnePart3:Double,
                var date:String): Serializable {
}
