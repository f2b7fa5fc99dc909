/*
 * Internal factory functions, so only this module builds these drawing objects. The three icon
 * creators return a nullable Bitmap and callers must handle a missing icon, while the default
 * image, the paints and the shade path are non-null. The paints come in groups: number text and
 * background for the normal, unselected, error and error-unselected states; answer text and
 * background for normal, selected and unselected; then shade, doodle and debug.
 */
package com.xh.photoplus.core

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path

// IMGImage4's paints, icons and shade, each a fresh object from the small factory objects of this package.

internal fun createDefaultImage(): Bitmap = DefaultImageBitmap()

internal fun createExistCopyBitmap(): Bitmap? = ExistCopyBitmap()

internal fun createExistEditBitmap(): Bitmap? = ExistEditBitmap()

internal fun createExistDeleteBitmap(): Bitmap? = ExistDeleteBitmap()

internal fun createNumNormalTextPaint(): Paint = NumNormalTextPaint()

internal fun createNumUnSelectTextPaint(): Paint = NumUnSelectTextPaint()

internal fun createErrorNumTextPaint(): Paint = ErrorNumTextPaint()

internal fun createErrorUnSelectNumTextBgPaint(): Paint = ErrorUnSelectNumTextBgPaint()

internal fun createNumNormalBgPaint(): Paint = NumNormalBgPaint()

internal fun createNumUnSelectBgPaint(): Paint = NumUnSelectBgPaint()

internal fun createErrorNumBgPaint(): Paint = ErrorNumBgPaint()

internal fun createErrorUnSelectNumBgPaint(): Paint = ErrorUnSelectNumBgPaint()

internal fun createAnswerNormalTextPaint(): Paint = AnswerNormalTextPaint()

internal fun createAnswerUnSelectTextPaint(): Paint = AnswerUnSelectTextPaint()

internal fun createAnswerNormalBgPaint(): Paint = AnswerNormalBgPaint()

internal fun createAnswerSelectBgPaint(): Paint = AnswerSelectBgPaint()

internal fun createAnswerUnSelectBgPaint(): Paint = AnswerUnSelectBgPaint()

internal fun createShadePath(): Path = ShadePath()

internal fun createShadePaint(): Paint = ShadePaint()

internal fun createDoodlePaint(): Paint = DoodlePaint()

internal fun createDebugPaint(): Paint = DebugPaint()
