/*
 * Renumbers a flat answer list that is split into three consecutive parts: the first questionP1s
 * entries, then the next questionP2s, then the next questionP3s. Only the middle part is
 * reordered, by questionNumber; the first and third parts keep their input order. The parts are
 * then joined and numbered again from 1. Both methods do the same steps: one builds Answer and
 * keeps correct, the other builds SelectedAnswer and keeps answer.
 */
package com.example.chamtn2025cs.other_utils

import com.example.chamtn2025cs.model.Answer
import com.example.chamtn2025cs.model.SelectedAnswer

class ArrangeQuestionAnswer {
    fun arrangeQuestionAnswerAsc(
        answers: ArrayList<Answer>,
        questionP1s: Int,
        questionP2s: Int,
        questionP3s: Int
    ): ArrayList<Answer> {
        // subList throws if the three counts add up to more than answers.size, and entries past
        // that total are dropped.
        var listAnswerP1 = ArrayList(answers.subList(0, questionP1s))
        var listAnswerP2 = ArrayList(answers.subList(questionP1s, questionP1s + questionP2s))
        val listAnswerP3 = ArrayList(answers.subList(questionP1s + questionP2s, questionP1s + questionP2s + questionP3s))

        if (listAnswerP2.size > 1) {
            listAnswerP2.sortBy { it.questionNumber }
        }

        listAnswerP1 = ArrayList(listAnswerP1 + listAnswerP2 + listAnswerP3)

        var questionNo = 0
        // The prefix increment numbers entries 1..n in the joined order. Example: part 1 is [a, b]
        // and part 2 holds numbers 7 then 5; sorting gives a, b, 5, 7, which are renumbered 1, 2,
        // 3, 4.
        return ArrayList(listAnswerP1.map { Answer(it.correct, ++questionNo) })
    }

    fun arrangeQuestionSelectedAnswerAsc(
        answers: ArrayList<SelectedAnswer>,
        questionP1s: Int,
        questionP2s: Int,
        questionP3s: Int
    ): ArrayList<SelectedAnswer> {
        var listSelectedP1 = ArrayList(answers.subList(0, questionP1s))  // start with 0
        var listSelectedP2 = ArrayList(answers.subList(questionP1s, questionP1s + questionP2s))
        val listSelectedP3 = ArrayList(answers.subList(questionP1s + questionP2s, questionP1s + questionP2s + questionP3s))

        if (listSelectedP2.size > 1) {
            listSelectedP2.sortBy { it.questionNumber }
        }
        listSelectedP1 = ArrayList(listSelectedP1 + listSelectedP2 + listSelectedP3)

        var questionNumber = 0
        // Same renumbering as arrangeQuestionAnswerAsc, but for selected answers.
        return ArrayList(listSelectedP1.map { SelectedAnswer(it.answer, ++questionNumber) })
    }
}
