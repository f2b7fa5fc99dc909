/*
 * Helpers for obtaining activity view models and for showing toasts.
 */
package com.xh.photoplus.ext

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds view models reflectively, so each one must have a no-argument constructor.
 */
class ViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.getDeclaredConstructor().newInstance()
}

/**
 * 弹吐司
 */
fun toast(msg: String) = msg.toast()

/**
 * 页面的 ViewModel，其提示、加载框与关闭经 initAbsViewModel 交给页面
 */
inline fun <reified VM : ViewModel> AppCompatActivity.myViewModels(): Lazy<VM> = lazy { obtainViewModel(VM::class.java) }

/**
 * Created on first access, not at declaration. The view model outlives recreation, but
 * initAbsViewModel runs again for each activity instance that reads it.
 */
inline fun <reified VM : ViewModel> ComponentActivity.customViewModels(): Lazy<VM> = lazy {
    ViewModelProvider(this, obtainViewModelFactory()).get(VM::class.java).also { initAbsViewModel(this, it) }
}
