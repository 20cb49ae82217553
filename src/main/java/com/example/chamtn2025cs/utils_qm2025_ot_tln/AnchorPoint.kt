package com.example.chamtn2025cs.utils_qm2025_ot_tln

/**
 * Represents an anchor point used for perspective transform alignment.
 * Each anchor point has an identifier and its x,y coordinates.
 */
data class AnchorPoint(val id: Int, val x: Double, val y: Double)
