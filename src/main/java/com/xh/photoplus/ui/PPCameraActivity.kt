/*
 * Launches the system camera repeatedly and decides, from the configuration, what happens to each
 * photo. takePhoto fixes the file path before launching, and onActivityResult reads the same path
 * back, so photoPath is kept across recreation. Results branch in a fixed order: composition mode
 * collects a title shot and then content shots, single-question modes hand off to another page,
 * multi-shot mode appends to the shot list, and every other case opens an editor. The shot list
 * and composition lists are saved and restored with the instance state.
 */
package com.xh.photoplus.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.adapter.PPMultiPicAdapter2
import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.helper.PPImageHelper
import com.xh.photoplus.helper.RectOverlapHelper
import java.io.File

/**
 * 相机页：取景框 + 快门。快门调起系统相机（照片存到 [com.xh.photoplus.PPConfig.cameraDir]），取消则离开本页；
 * 拍得照片后按配置转交：全页构图 → 先标题后正文，点"完成"回调；单题 → 框题页5（取景框换算到照片像素）；其他 → [openEditor]
 */
class PPCameraActivity : PPAbsBaseActivity() {

    companion object {
        /**
         * Request codes that separate camera results from edit results in onActivityResult.
         */
        const val REQUEST_CAPTURE = 1
        const val REQUEST_EDIT = 2
        /**
         * Also used as keys in the saved state and in the completion map.
         */
        const val COMPOSITION_TITLE = "COMPOSITION_TITLE"
        const val COMPOSITION_CONTENT = "COMPOSITION_CONTENT"
    }

    /**
     * Looked up on first use. frame and parent give the viewfinder's rectangle for the
     * single-question page.
     */
    private val parent: View by lazy { findViewById(R.id.pp_camera_parent) }
    private val frame: View by lazy { findViewById(R.id.pp_camera_frame) }
    /**
     * Set before the camera opens and read on its result. It is saved because the page may be
     * recreated while the camera is in front.
     */
    private var photoPath: String? = null
    /**
     * In composition mode, the first shot goes to titles and each later shot to contents.
     */
    private var titles = ArrayList<String>()
    private var contents = ArrayList<String>()

    override fun getLayoutResId(): Int = R.layout.pp_act_camera

    override fun initView() {
        findViewById<View>(R.id.pp_camera_shutter).onClick { takePhoto() }
        // Done finishes either the composition or the multi-shot list, depending on
        // compositionModel.
        findViewById<View>(R.id.pp_camera_done).onClick { if (ppConfig.compositionModel) completeComposition() else completeShots() }
        findViewById<RecyclerView>(R.id.pp_camera_shots).adapter = shotsAdapter
        showCompositionState()
    }

    private fun takePhoto() {
        // The limit applies outside composition mode. With albumSelectNum 9 and nine shots, the
        // tenth is refused.
        if (!ppConfig.compositionModel && shotsAdapter.itemCount >= ppConfig.albumSelectNum()) {
            showToast("最多拍摄${ppConfig.albumSelectNum()}张")
            return
        }
        // Named by the current milliseconds; mkdirs ensures the camera directory exists.
        val file = File(ppConfig.cameraDir(), "${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        photoPath = file.absolutePath
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.pp.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The write grant lets the camera app store the photo at the Uri.
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Edit results replace a shot in place and are never treated as a capture.
        if (requestCode == REQUEST_EDIT) {
            // 编辑后的图片替换该张
            val edited = data?.let { PPImageHelper.getImagePath(it) }
            if (resultCode == RESULT_OK && edited != null) {
                shotsAdapter.dataList[editPosition] = Uri.fromFile(File(edited))
                shotsAdapter.notifyItemChanged(editPosition)
            }
            return
        }
        if (requestCode != REQUEST_CAPTURE) return
        val path = photoPath
        // A missing file is handled like a cancel.
        if (resultCode != RESULT_OK || path == null || !File(path).exists()) {
            finish()
            return
        }
        val config = ppConfig
        when {
            config.compositionModel -> {
                (if (titles.isEmpty()) titles else contents).add(path)
                showCompositionState()
            }
            // Checked before the plain single-question case, so auto crop enhance wins when both
            // flags are set.
            config.isCameraXOnlySingleQuestion && config.isAutoCropEnhance -> {
                PPSingleQuestionImageEditActivity.open(this, BitmapFactory.decodeFile(path))
                finish()
            }
            config.isCameraXOnlySingleQuestion -> {
                // Decoded only to map the viewfinder into photo pixels, then recycled before the
                // page closes.
                val bitmap = BitmapFactory.decodeFile(path)
                PPRecognizeCutActivity5.open(this, path, RectOverlapHelper.getViewRectInParent(frame, parent, bitmap))
                bitmap.recycle()
                finish()
            }
            !config.isHideCameraMulti -> {
                // The list grows until the albumSelectNum limit checked in takePhoto.
                shotsAdapter.dataList.add(Uri.fromFile(File(path)))
                showShots()
            }
            else -> openEditor(path)
        }
    }

    /**
     * 其他配置：按 usedVersion 进编辑页（1 及以下 → 1，2 → 2，4 → 4）
     */
    private fun openEditor(path: String) {
        val editor = when (ppConfig.usedVersion) {
            2 -> PPImageEditActivity2::class.java
            4 -> PPImageEditActivity4::class.java
            else -> PPImageEditActivity::class.java
        }
        startActivity(Intent(this, editor).putExtra("pp_image_uri", Uri.fromFile(File(path))))
        finish()
    }

    /**
     * 连拍：列出已拍的图片，编辑（结果模式）后替换该张，删完则收起
     */
    private val shotsAdapter by lazy {
        // Tapping a shot opens the first editor for a result and remembers which row to replace.
        // Emptying the list hides it through showShots.
        PPMultiPicAdapter2(onItemClickListener = { uri, position ->
            editPosition = position
            val intent = Intent(this, PPImageEditActivity::class.java)
                .putExtra("pp_image_uri", uri).putExtra("pp_image_edit_for_result", true)
            startActivityForResult(intent, REQUEST_EDIT)
        }, onNoDataListener = { showShots() })
    }
    /**
     * Saved with the instance state so an edit result still finds its row after recreation.
     */
    private var editPosition = 0

    private fun showShots() {
        // Refreshes everything; the list and the done button then show only while shots exist.
        shotsAdapter.notifyDataSetChanged()
        val hasShots = shotsAdapter.itemCount > 0
        findViewById<View>(R.id.pp_camera_shots).visibility = if (hasShots) View.VISIBLE else View.GONE
        findViewById<View>(R.id.pp_camera_done).visibility = if (hasShots) View.VISIBLE else View.GONE
    }

    private fun completeShots() {
        // Shots are reported as file paths, dropping any Uri without a path. The listener runs
        // before releaseConfig because it reads ppConfig.
        ppConfig.apply { listener?.onAlbumComplete(shotsAdapter.dataList.mapNotNull { it.path }.toMutableList(), extra) }
        PhotoPlus.releaseConfig()
        finish()
    }

    private fun showCompositionState() {
        if (!ppConfig.compositionModel) return
        findViewById<TextView>(R.id.pp_camera_hint).setText(
            if (titles.isEmpty()) R.string.pp_camera_title_hint else R.string.pp_camera_content_hint
        )
        // Done appears once the title shot exists.
        findViewById<View>(R.id.pp_camera_done).visibility = if (titles.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun completeComposition() {
        ppConfig.apply {
            // Records the submit before the result is reported.
            ppBuryData.addActionSubmit(true)
            ppBuryData.buryAction()
            // The flat list holds titles before contents, and the map keeps the two groups apart.
            listener?.onRecognizeCutComplete(
                ArrayList(titles + contents),
                hashMapOf(COMPOSITION_TITLE to titles, COMPOSITION_CONTENT to contents)
            )
        }
        PhotoPlus.releaseConfig()
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pp_photo_path", photoPath)
        outState.putStringArrayList(COMPOSITION_TITLE, titles)
        outState.putStringArrayList(COMPOSITION_CONTENT, contents)
        // Shot Uris are Parcelable and are saved as a copy of the list.
        outState.putParcelableArrayList("pp_shots", ArrayList(shotsAdapter.dataList))
        outState.putInt("pp_edit_position", editPosition)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        photoPath = savedInstanceState.getString("pp_photo_path")
        // Keeps the current list when the key is absent.
        titles = savedInstanceState.getStringArrayList(COMPOSITION_TITLE) ?: titles
        contents = savedInstanceState.getStringArrayList(COMPOSITION_CONTENT) ?: contents
        editPosition = savedInstanceState.getInt("pp_edit_position")
        // An empty saved list adds nothing. Otherwise the shots are appended and the list is shown
        // again.
        savedInstanceState.getParcelableArrayList<Uri>("pp_shots")?.takeIf { it.isNotEmpty() }?.let {
            shotsAdapter.dataList.addAll(it)
            showShots()
        }
        showCompositionState()
    }
}
