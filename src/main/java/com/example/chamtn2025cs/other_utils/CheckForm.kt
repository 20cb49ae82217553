/*
 * Limits requested per-part question counts to what a form code allows, and reports those limits.
 * Both methods use the same table: forms 0–4 and 13–14 allow 40/32/6, 5 allows 36/24/3, 6 allows
 * 12/16/6, 7 and 15 allow 18/16/6, 8 allows 24/24/0, 9 allows 40/0/0, 10 allows 16/12/12, 11
 * allows 30/40/10, 12 allows 30/80/0 and 16 allows 0/0/10. Each method holds its own copy of these
 * numbers, so changing a limit means editing both. The two methods treat form codes outside the
 * table differently.
 */
package com.example.chamtn2025cs.other_utils

import com.example.chamtn2025cs.model.FormInfo

class CheckForm {

    /**
     * Each count is only capped from above, like min(count, limit), so counts at or below the
     * limit pass through unchanged, including zero and negatives. Example: form 5 with 40, 10 and
     * 5 gives 36, 10 and 3.
     */
    fun checkFormInfo(form: Int, numberOfQuestionP1: Int, numberOfQuestionP2: Int, numberOfQuestionP3: Int): FormInfo {
        // The 0..4 and 13..14 ranges share limits but sit in separate branches. Branch order does
        // not matter because no two branches overlap.
        if (form in 0..4) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 40) 40 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 32) 32 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 6) 6 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)

        } else if (form== 5) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 36) 36 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 24) 24 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 3) 3 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)

        } else if (form == 6) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 12) 12 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 16) 16 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 6) 6 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)

        } else if (form == 7) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 18) 18 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 16) 16 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 6) 6 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)

        } else if (form == 8) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 24) 24 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 24) 24 else numberOfQuestionP2
            // A limit of 0 turns any positive count into 0, so this form gets no part 3. A
            // negative count is still returned as is.
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 0) 0 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else if (form == 9) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 40) 40 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 0) 0 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 0) 0 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)

        } else if (form == 10) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 16) 16 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 12) 12 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 12) 12 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else if (form == 11) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 30) 30 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 40) 40 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 10) 10 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else if (form == 12) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 30) 30 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 80) 80 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 0) 0 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else if (form in 13..14) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 40) 40 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 32) 32 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 6) 6 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else if (form == 15) {
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 18) 18 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 16) 16 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 6) 6 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else if (form == 16) {
            // Form 16 zeroes parts 1 and 2 and keeps only part 3, capped at 10.
            val newNumberOfQuestionPart1 = if (numberOfQuestionP1 > 0) 0 else numberOfQuestionP1
            val newNumberOfQuestionPart2 = if (numberOfQuestionP2 > 0) 0 else numberOfQuestionP2
            val newNumberOfQuestionPart3 = if (numberOfQuestionP3 > 10) 10 else numberOfQuestionP3
            return FormInfo(form, newNumberOfQuestionPart1, newNumberOfQuestionPart2, newNumberOfQuestionPart3)
        } else {
            // For a form code outside the table, the counts come back exactly as given, with no
            // cap.
            return FormInfo(form, numberOfQuestionP1, numberOfQuestionP2, numberOfQuestionP3)
        }
    }

    /**
     * Returns the same limits that checkFormInfo caps to. For any form in the table,
     * checkFormInfo(f, a, b, c) equals the element-wise minimum of (a, b, c) and these values.
     */
    fun maxQuestionOfForm(form: Int): FormInfo {
        if (form in 0..4) {
            return FormInfo(form, 40, 32, 6)
        } else if (form == 5) {
            return FormInfo(form, 36, 24, 3)
        } else if (form == 6) {
            return FormInfo(form, 12, 16, 6)
        } else if (form == 7) {
            return FormInfo(form, 18, 16, 6)
        } else if (form == 8) {
            return FormInfo(form, 24, 24, 0)
        } else if (form == 9) {
            return FormInfo(form, 40, 0, 0)
        } else if (form == 10) {
            return FormInfo(form, 16, 12, 12)
        } else if (form == 11) {
            return FormInfo(form, 30, 40, 10)
        } else if (form == 12) {
            return FormInfo(form, 30, 80, 0)
        } else if (form in 13..14) {
            return FormInfo(form, 40, 32, 6)
        } else if (form == 15) {
            return FormInfo(form, 18, 16, 6)
        } else if (form == 16) {
            return FormInfo(form, 0, 0, 10)
        } else {
            // For any other form code this reports 40/32/6, while checkFormInfo leaves such counts
            // uncapped.
            return FormInfo(form, 40, 32, 6)
        }
    }
}
