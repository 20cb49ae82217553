/*
 * Menu entry pairing an id with a label.
 */
package com.example.chamtn2025cs.model

import java.util.ArrayList

data class QuizMenuItem(val id: Int, val label: String) {
    companion object{
        /**
         * Builds a fresh list on each call, holding each provider resource's id and label in list
         * order.
         */
        fun getItemMenuForCopy(): ArrayList<QuizMenuItem>{
            val list = ArrayList<QuizMenuItem>()
            QuizResourceProvider.resources.forEach {
                list.add(QuizMenuItem(it.id,it.label))
            }
           return list
        }
    }
}
