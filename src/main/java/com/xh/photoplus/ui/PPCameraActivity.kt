package com.xh.photoplus.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.R
import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.ext.onClick
import com.xh.photoplus.helper.RectOverlapHelper
import java.io.File

/**
 * 相机页：取景框 + 快门。快门调起系统相机（照片存到 [com.xh.photoplus.PPConfig.cameraDir]），取消则离开本页；
 * 拍得照片后按配置转交：全页构图 → 先标题后正文，点"完成"回调；单题 → 框题页5（取景框换算到照片像素）；其他 → [openEditor]
 */
class PPCameraActivity : PPAbsBaseActivity() {

    companion object {
        const val REQUEST_CAPTURE = 1
        const val COMPOSITION_TITLE = "COMPOSITION_TITLE"
        const val COMPOSITION_CONTENT = "COMPOSITION_CONTENT"
    }

    private val parent: View by lazy { findViewById(R.id.pp_camera_parent) }
    private val frame: View by lazy { findViewById(R.id.pp_camera_frame) }
    private var photoPath: String? = null
    private var titles = ArrayList<String>()
    private var contents = ArrayList<String>()

    override fun getLayoutResId(): Int = R.layout.pp_act_camera

    override fun initView() {
        findViewById<View>(R.id.pp_camera_shutter).onClick { takePhoto() }
        findViewById<View>(R.id.pp_camera_done).onClick { completeComposition() }
        showCompositionState()
    }

    private fun takePhoto() {
        val file = File(ppConfig.cameraDir(), "${System.currentTimeMillis()}.jpg")
        file.parentFile?.mkdirs()
        photoPath = file.absolutePath
        val uri = FileProvider.getUriForFile(this, "$packageName.pp.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        val path = photoPath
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
            config.isCameraXOnlySingleQuestion -> {
                val bitmap = BitmapFactory.decodeFile(path)
                openCutScreen("PPRecognizeCutActivity5", path, RectOverlapHelper.getViewRectInParent(frame, parent, bitmap))
                bitmap.recycle()
                finish()
            }
            else -> openEditor(path)
        }
    }

    /**
     * 其他配置：暂进框题页4
     */
    private fun openEditor(path: String) {
        openCutScreen("PPRecognizeCutActivity4", path)
        finish()
    }

    /**
     * 框题页4/5 与 PPImageEditActivity 互相引用，随它一起进入构建；在此之前按类名打开，参数同它们的 open()
     */
    private fun openCutScreen(name: String, path: String, rectF: RectOverlapHelper.ParcelableRectF? = null) {
        startActivity(
            Intent().setClassName(this, "com.xh.photoplus.ui.$name")
                .putExtra("pp_image_uri", Uri.fromFile(File(path))).putExtra("pp_rectf", rectF)
        )
    }

    private fun showCompositionState() {
        if (!ppConfig.compositionModel) return
        findViewById<TextView>(R.id.pp_camera_hint).setText(
            if (titles.isEmpty()) R.string.pp_camera_title_hint else R.string.pp_camera_content_hint
        )
        findViewById<View>(R.id.pp_camera_done).visibility = if (titles.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun completeComposition() {
        ppConfig.apply {
            ppBuryData.addActionSubmit(true)
            ppBuryData.buryAction()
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
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        photoPath = savedInstanceState.getString("pp_photo_path")
        titles = savedInstanceState.getStringArrayList(COMPOSITION_TITLE) ?: titles
        contents = savedInstanceState.getStringArrayList(COMPOSITION_CONTENT) ?: contents
        showCompositionState()
    }
}
