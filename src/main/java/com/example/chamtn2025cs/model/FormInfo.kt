package com.example.chamtn2025cs.model

/**
 * Question counts per section; form is an Int, not a Form value.
 */
data class FormInfo(
    val form: Int,
    val questionP1s: Int, // phần trắc nghiệm
    val questionP2s: Int, // phần đúng sai
    val questionP3s: Int // phần trả lời ngắn
) : java.io.Serializable
