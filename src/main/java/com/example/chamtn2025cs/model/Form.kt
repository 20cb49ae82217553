package com.example.chamtn2025cs.model

/**
 * Answer-sheet layouts; ordinal order may matter where a form is stored as an Int, so append new
 * entries rather than reorder.
 */
enum class Form {
    A4_TN2025_QM,
    A4_TN2025_TNMK,
    A4_TN2025_BGD,
    A4_TN2025_AZOTA,
    A5_TN2025_AZOTA,
    A4_TNTL_2025_AZOTA,

    QM_2025_TOAN,
    QM_2025_LY_HOA_SINH_DIA,
    QM_2025_SU_GDCD_CONGNGHE_TIN,
    QM_2025_NGOAI_NGU,
    QM_2025_KHTN_10,
    QM_2025_HSG_30_10_10,
    QM_2025_HSG_30_20_00,
    A4_UNT_2025, // chuẩn UNT 2025
    A4_UNT_NOSBD_2025, // chuẩn UNT 2025 không có SBD
    UNT_2025_NGANG, // chuẩn UNT 2025 N.N
    QM_2025_OT_TLN // chuẩn QM dành cho ôn thi TLN
}
