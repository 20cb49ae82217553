/*
 * Keeps a fixed catalogue of the answer-sheet layouts the app knows. Each entry pairs an id taken
 * from the Form enum with a display label and a drawable resource. QuizMenuItem reads this list to
 * build its menu entries, so adding, removing or reordering entries here changes that menu
 * directly.
 */
package com.example.chamtn2025cs.model

import com.example.chamtn2025cs.R

/**
 * As a Kotlin object this is one shared instance, created on first access, and its list is built
 * once and never rebuilt.
 */
object QuizResourceProvider {
    /**
     * Each id is the ordinal of a Form constant, so it follows Form's declaration order: moving or
     * inserting a constant in Form shifts these ids without any change here, and that alters any
     * saved value that refers to a sheet by its id. The numbers in the entry comments equal list
     * positions, running 0 to 16 over seventeen entries, and they equal the ids only while Form
     * declares the constants in that same order. Indexing this read-only list by id picks the
     * right entry only while that order holds.
     */
    val resources: List<SheetResource> = listOf(
        // 0. A4_TN2025_QM
        SheetResource(
            id = Form.A4_TN2025_QM.ordinal,
            label = "QM 2025 - A4",
            drawableRes = R.drawable.a4_tn2025_qm
        ),
        // 1. QM_2025_TOAN
        SheetResource(
            id = Form.QM_2025_TOAN.ordinal,
            label = "QM 2025 - Toán",
            drawableRes = R.drawable.qm_2025_toan,
        ),
        // 2. QM_2025_LY_HOA_SINH_DIA
        SheetResource(
            id = Form.QM_2025_LY_HOA_SINH_DIA.ordinal,
            label = "QM 2025 - Lý, Hóa, Sinh, Địa",
            drawableRes = R.drawable.qm_2025_ly_hoa_sinh_dia
        ),
        // 3. QM_2025_SU_GDCD_CONGNGHE_TIN
        SheetResource(
            id = Form.QM_2025_SU_GDCD_CONGNGHE_TIN.ordinal,
            label = "QM 2025 - Sử, Tin, Công Nghệ, GDPL",
            drawableRes = R.drawable.qm_2025_su_gdcd_congnghe_tin
        ),
        // 4. QM_2025_NGOAI_NGU
        SheetResource(
            id = Form.QM_2025_NGOAI_NGU.ordinal,
            label = "QM 2025 - Ngoại ngữ",
            drawableRes = R.drawable.qm_2025_ngoai_ngu
        ),
        // 5. QM_2025_OT_TLN
        SheetResource(
            id = Form.QM_2025_OT_TLN.ordinal,
            label = "QM 2025 - Ôn tập - TL ngắn",
            drawableRes = R.drawable.qm_2025_ot_tln
        ),
        // 6. A4_TN2025_BGD
        SheetResource(
            id = Form.A4_TN2025_BGD.ordinal,
            label = "Bộ GD 2025 - A4",
            drawableRes = R.drawable.a4_tn2025_bgd
        ),
        // 7. A4_TN2025_TNMK
        SheetResource(
            id = Form.A4_TN2025_TNMK.ordinal,
            label = "TNmaker 2025 - A4",
            drawableRes = R.drawable.a4_tn2025_tnmk
        ),
        // 8. A4_TN2025_AZOTA
        SheetResource(
            id = Form.A4_TN2025_AZOTA.ordinal,
            label = "Azota 2025 - A4",
            drawableRes = R.drawable.a4_tn2025_azota
        ),
        // 9. A5_TN2025_AZOTA
        SheetResource(
            id = Form.A5_TN2025_AZOTA.ordinal,
            label = "Azota 2025 - A5",
            drawableRes = R.drawable.a5_tn2025_azota
        ),

        // 10. A4_TNTL_2025_AZOTA
        SheetResource(
            id = Form.A4_TNTL_2025_AZOTA.ordinal,
            label = "Azota 2025 - A4 TN và Tự luận",
            drawableRes = R.drawable.a4_tntl_2025_azota
        ),

        // 11. QM_2025_KHTN_10
        SheetResource(
            id = Form.QM_2025_KHTN_10.ordinal,
            label = "QM 2025 - KH Tự Nhiên - 10",
            drawableRes = R.drawable.qm_2025_khtn_10
        ),
        // 12. QM_2025_HSG_30_10_10
        SheetResource(
            id = Form.QM_2025_HSG_30_10_10.ordinal,
            label = "QM 2025 - HSG - 30.10.10",
            drawableRes = R.drawable.qm_2025_hsg_30_10_10
        ),
        // 13. QM_2025_HSG_30_20_00
        SheetResource(
            id = Form.QM_2025_HSG_30_20_00.ordinal,
            label = "QM 2025 - HSG - 30.20.00",
            drawableRes = R.drawable.qm_2025_hsg_30_20_00
        ),
        // 14. A4_UNT_2025
        SheetResource(
            id = Form.A4_UNT_2025.ordinal,
            label = "UNT 2025 - A4",
            drawableRes = R.drawable.a4_unt_2025
        ),
        // 15. A4_UNT_NOSBD_2025
        SheetResource(
            id = Form.A4_UNT_NOSBD_2025.ordinal,
            label = "UNT 2025 - Phách - A4",
            drawableRes = R.drawable.a4_unt_nosbd_2025
        ),
        // 16. UNT_2025_NGANG
        SheetResource(
            id = Form.UNT_2025_NGANG.ordinal,
            label = "UNT 2025 - Ngang",
            drawableRes = R.drawable.unt_2025_ngang
        )
    )
}
