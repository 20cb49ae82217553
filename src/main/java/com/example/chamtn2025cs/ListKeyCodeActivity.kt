/*
 * Lists the quiz codes of one quiz from KeyCodeDB, sorted by name. The list object is shared with
 * the adapter and refilled in place on every onResume, so it is current again when the keys screen
 * closes. It is also refilled after a delete or an import. The add dialog offers three routes: the
 * keys screen with no code, an image pick handled through PICK_IMAGE and handleImage, and a QR
 * scan whose result IntentIntegrator parses. Both QR routes end in callImport, which passes the
 * decoded text and the current codes to GradeUtils.decodeData.
 */
package com.example.chamtn2025cs

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.example.chamtn2025cs.adapter.ListKeyCodeAdapter
import com.example.chamtn2025cs.database.KeyCodeDB
import com.example.chamtn2025cs.database.ScoreDB
import com.example.chamtn2025cs.databinding.ActivityListKeyCodeBinding
import com.example.chamtn2025cs.model.KeyCode
import com.example.chamtn2025cs.model.Quiz
import com.example.chamtn2025cs.utils.GradeUtils
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The quiz codes of one quiz ("quiz" extra). A code opens its keys; keys are shared as QR images
 * and imported from a QR picture or a QR scan.
 */
class ListKeyCodeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityListKeyCodeBinding
    private lateinit var quiz: Quiz
    /**
     * The adapter holds this object, so reloads clear and refill it rather than replacing it.
     */
    private val keyCodes = arrayListOf<KeyCode>()
    private lateinit var adapter: ListKeyCodeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityListKeyCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        quiz = intent.getSerializableExtra("quiz") as Quiz
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.key) + " - " + quiz.name
        }
        adapter = ListKeyCodeAdapter(this, keyCodes)
        binding.lvKeyCodes.adapter = adapter
        // The position indexes keyCodes directly, which works because the adapter shows the same
        // list in the same order.
        binding.lvKeyCodes.setOnItemClickListener { _, _, position, _ -> openKeys(keyCodes[position]) }
        // Returning true consumes the long press, so no item click follows it.
        binding.lvKeyCodes.setOnItemLongClickListener { _, _, position, _ ->
            delete(keyCodes[position])
            true
        }
        // This keeps the add button drawn above the list where the two overlap.
        binding.btnAdd.bringToFront()
        binding.btnAdd.setOnClickListener { showAddDialog() }
    }

    override fun onResume() {
        super.onResume()
        reloadData()
    }

    private fun reloadData() {
        keyCodes.clear()
        // Sorting is by name as text, so "102" comes before "201". A null from the database gives
        // an empty list.
        keyCodes.addAll(KeyCodeDB.getInstance(this).getListKeyCode(quiz.id)?.sortedBy { it.name } ?: listOf())
        adapter.notifyDataSetChanged()
        binding.tvEmpty.visibility = if (keyCodes.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openKeys(keyCode: KeyCode?) {
        // A null keyCode is put as a null extra, which the keys screen reads as a new code.
        startActivity(Intent(this, KeysOfCodeActivity::class.java).putExtra("quiz", quiz).putExtra("keyCode", keyCode))
    }

    private fun showAddDialog() {
        val option = arrayOf<CharSequence>(
            getString(R.string.add_new_key),
            getString(R.string.import_share_code),
            getString(R.string.scan_share_code)
        )
        AlertDialog.Builder(this)
            .setItems(option) { dialog, which ->
                dialog.cancel()
                // which is the index into option, so the order of the three strings must match
                // these branches.
                when (which) {
                    0 -> openKeys(null)
                    1 -> startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE)
                    2 -> scanQRCode()
                }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    /**
     * Removes the code and its key rows of every part.
     */
    private fun delete(keyCode: KeyCode) {
        AlertDialog.Builder(this)
            .setMessage(R.string.confirm_delete)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                // Both deletions use the key id: the code row goes from KeyCodeDB and its key rows
                // from ScoreDB.
                KeyCodeDB.getInstance(this).deleteKey(quiz.id, keyCode.keyId)
                ScoreDB.getInstance(this).deleteQuiz(quiz.id, keyCode.keyId)
                reloadData()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> share()
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Shares the keys of every code as QR pictures (one or two), saved in the app's files and
     * handed on through the FileProvider.
     */
    private fun share() {
        // If encodeQuiz returns null, only the not-found message is shown and nothing is shared.
        val parts = GradeUtils.encodeQuiz(this, quiz)
        if (parts == null) {
            Toast.makeText(this, R.string.key_code_not_found, Toast.LENGTH_LONG).show()
            return
        }
        val intentBuilder = ShareCompat.IntentBuilder.from(this)
        // Each bitmap is saved under its index, for example qr_5_0 and qr_5_1 for quiz id 5. A
        // file that cannot be found is left out of the share.
        GradeUtils.encodeAsBitmaps(parts).forEachIndexed { index, bitmap ->
            val name = "qr_${quiz.id}_$index"
            GradeUtils.saveBitmap(this, name, bitmap)
            val file = GradeUtils.getFilePNG(this, name) ?: return@forEachIndexed
            // FileProvider needs this authority to match the one declared for the provider;
            // otherwise getUriForFile throws.
            intentBuilder.addStream(FileProvider.getUriForFile(this, "com.chamthi.chamtn2025cs.provider", file))
        }
        intentBuilder.setType("image/png")
        // Without the read grant, the receiving app cannot open the content URIs.
        val intent = intentBuilder.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    private fun scanQRCode() {
        val intentIntegrator = IntentIntegrator(this)
        intentIntegrator.setPrompt(getString(R.string.scan_share_code))
        intentIntegrator.setDesiredBarcodeFormats("QR_CODE")
        intentIntegrator.setCaptureActivity(CaptureActivity::class.java)
        intentIntegrator.setOrientationLocked(true)
        intentIntegrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for request codes other than the scanner's, and
        // contents is null when the scan is cancelled. In both cases control falls through to the
        // image-pick check.
        val scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanningResult?.contents != null) {
            callImport(scanningResult.contents)
            return
        }
        val returnUri = data?.data
        // A cancelled pick, or one with no URI, does nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && returnUri != null) handleImage(returnUri)
    }

    private fun handleImage(returnUri: Uri) {
        try {
            // If the picked file is not an image, decodeStream gives null and the next line
            // throws. That error, and a picture with no readable QR code, both end in the
            // invalid-QR message.
            val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(returnUri))
            // getPixels fills ARGB ints row by row with a stride of the width, which is the layout
            // RGBLuminanceSource expects.
            val intArray = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(intArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, intArray)
            callImport(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        } catch (e: Throwable) {
            Toast.makeText(this, getString(R.string.qr_invalid), Toast.LENGTH_LONG).show()
        }
    }

    private fun callImport(result: String) {
        // decodeData returns an error to show or null. The list is reloaded whether or not an
        // error came back.
        val error = GradeUtils.decodeData(this, quiz, result, keyCodes)
        if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        reloadData()
    }

    companion object {
        /**
         * This is the request code for the gallery pick, checked in onActivityResult once the
         * scanner's result has been ruled out.
         */
        const val PICK_IMAGE = 10093
    }
}
