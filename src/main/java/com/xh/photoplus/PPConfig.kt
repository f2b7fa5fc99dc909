/*
 * Holds the settings that drive the photo component's actions, and gives helpers that turn a few
 * of those settings into values ready to use. Callers build one PPConfig with the wanted actions
 * and options. They then look up each action's data with getActionData, or resolve the picture
 * folder, the AI-upload folder and the selection count. The companion lazily builds default and
 * full action lists that every instance shares.
 */
package com.xh.photoplus

import android.content.pm.ActivityInfo
import android.util.Size
import android.view.Surface
import androidx.camera.core.AspectRatio
import com.xh.photoplus.bean.PPActionData
import com.xh.photoplus.util.PPFileUtils
import java.io.File

/**
 * A data class, so equality and copy cover every constructor field. isShowReOpenCamera is a var,
 * so it can change after construction. The default ppBuryData is built from whatever sceneDes was
 * passed.
 */
data class PPConfig(
    /**
     * 动作bean类
     */
    val actions: List<PPActionData>,

    /**
     * 拍照或上传后图片目录，非必填。拍照时的图片存路径,
     * 编辑后的图片指向该路径
     */
    val imgParentCacheDir: String? = null,

    /**
     * 对应动作：[PPAction.OpenCameraXAction], 是否CameraX
     */
    val isUseCameraX: Boolean = true,
    /**
     * 对应动作：[PPAction.OpenCameraXAction]
     */
    val isHideCameraMulti: Boolean = false,
    /**
     * 对应动作：[PPAction.OpenCameraXAction]，是否隐藏曝光
     */
    val isHideCameraExposure: Boolean = false,

    /**
     *[PPAction.OpenCameraXAction] 只拍摄单个的时候，CameraXOnlySingleQuestion如果为true返回数据`PPCameraXBean.photoPaths`不会为空
     */
    val isCameraXOnlySingleQuestion: Boolean = false,

    /**
     *预留字段
     */
    val extra: Any? = null,

    /**
     * 相册完成按钮文字，不传使用默认文字
     */
    val completeTvText: String? = null,


    /**
     * 相册和相机可选题目的数量
     * [PPAction.OpenCameraXAction]
     * [PPAction.OpenCameraAction]
     * [PPAction.OpenCameraAlbumAction]
     */
    val albumSelectNum: Int = 5,

    /**
     * 监听
     */
    val listener: PPListener? = null,

    /**
     * 功能描述（用于上传数据统计）
     */
    val sceneDes: String = "拍照增强组件",
    //region 相机横竖屏配置
    /**
     * 相机X与相机相册取值为：
     * [ActivityInfo.SCREEN_ORIENTATION_PORTRAIT]
     * [ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE]
     */
    val screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,

    /**
     * CameraX横竖屏取值为：
     * Surface.ROTATION_0
     * Surface.ROTATION_180
     * Surface.ROTATION_270
     * Surface.ROTATION_90
     *
     * [screenOrientation] 字段是对应 [PPAction.OpenCameraAction] 和 [PPAction.OpenCameraAlbumAction]
     */
    val cameraXScreenOrientation: Int = Surface.ROTATION_90,

    /**
     * 是否跟随屏幕旋转
     * 对应动作：[PPAction.OpenCameraXAction]
     */
    val cameraXIsAutoRotation: Boolean = true,

    /**
     * 目标分辨率，比如1280*720
     */
    val cameraXTargetResolution: Size? = null,

    /**
     * 目标横纵比：3:4，9:16
     * Int 字段具体有：
     * RATIO_4_3
     * RATIO_16_9
     */
    val cameraXTargetAspectRatio: Int? = AspectRatio.RATIO_4_3,
    //endRegion


    //required: 自动裁切和增强模型开关
    val isAutoCropEnhance: Boolean = false,
    //required: 自动裁切&增强模型训练开关:  true 默认收集数据；false 不收集
    val isUploadAutoCropEnhanceAIModelTraining: Boolean = true,

    //required: 搜索模型训练开关:  true 默认收集数据；false 不收集
    val isUploadRecognizeAIModelTraining: Boolean = true,

    /**
     * 题目识别默认选中，影响返回结果 questions
     */
    val isRecognizeAutoSelected: Boolean = false,

    /**
     * 版本号，每次对SDK的不兼容升级，会自增。同时业务层需要判断版本号，从而自动兼容到此版本前
     */
    val usedVersion: Int = 1,

    /**
     * 二次编辑的时候，再次打开相机是否显示当前张
     */
    var isShowReOpenCamera: Boolean = true,

    /**
     * 用户行为以及用户行为上下文相关数据
     */
    val ppBuryData: PPBuryData = PPBuryData(sceneDes),

    /**
     * 全页构图模式
     */
    val compositionModel: Boolean = false
) {
    /**
     * Each lazy list is computed once, on first access. After that the same ArrayList object is
     * returned to every caller.
     */
    companion object {
        val DEF_ACTIONS: ArrayList<Int> by lazy { defActions() }
        val DEF_ACTIONS_DATA: ArrayList<PPActionData> by lazy { defActionsData() }

        val ALL_ACTIONS: ArrayList<Int> by lazy { allActions() }
    }

    /**
     * Matches on the action field only. If several entries share an action, the first in list
     * order wins. If none match, the result is null.
     */
    fun getActionData(action: PPAction): PPActionData? {
        return actions.find { it.action == action }
    }

    //拍照图片的parent目录，不传使用默认目录
    fun cameraDir(): String? {
        // Both null and "" fall back to a default folder. A value made only of spaces is not empty
        // and is used as given.
        return if (imgParentCacheDir.isNullOrEmpty()) {
            // The default folder follows the camera choice, so toggling isUseCameraX changes where
            // pictures go.
            if (isUseCameraX) PPFileUtils.getCameraXPictureDir() else PPFileUtils.getCameraPictureDir()
        } else {
            imgParentCacheDir
        }
    }

    //上传AI的临时目录
    fun uploadAIDir(): String {
        // Appends the subfolder to the resolved camera folder, e.g. "/x/pics" becomes
        // "/x/pics/temp_ai_upload" with Android's "/" separator.
        return "${cameraDir()}${File.separator}temp_ai_upload"
    }

    /**
     * 不传是5，如果小于等于0，依然是5；
     * 否则为指定值
     * [PPAction.OpenCameraXAction]
     * [PPAction.OpenCameraAction]
     * [PPAction.OpenCameraAlbumAction]
     */
    fun albumSelectNum(): Int {
        // Only non-positive values are replaced: 0 or -3 yields 5, while 9 stays 9. No upper bound
        // is applied.
        return if (this.albumSelectNum <= 0) 5 else this.albumSelectNum
    }

}
