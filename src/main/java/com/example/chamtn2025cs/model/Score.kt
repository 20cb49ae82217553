/*
 * Serializable record of one scored sheet: names, score text, key id and student code.
 */
package com.example.chamtn2025cs.model

import java.io.Serializable

class Score (
    val name: String?,
    //studentName
    val nameStudent:String?,
    val score:String?,
    val keyId:String,
    val stdCode:String
):Serializable{
}
