package com.example.chamtn2025cs.utils_qm_horizon2025

// AnchorPoint.kt - Chứa thông tin về các điểm neo
data class AnchorPoint(val id: Int, val x: Double, val y: Double)
