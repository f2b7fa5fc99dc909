/*
 * Fetches ViewModels through ViewModelProviders with a new ViewModelFactory. obtainFragViewModel
 * scopes the model to the fragment and adds no observers. Both obtainViewModel variants scope it
 * to the activity, then call initAbsViewModel, which ties PPAbsViewModel finish and result events
 * to the activity and, for PPAbsBaseActivity hosts, message and progress events too.
 */
package com.xh.photoplus.ext

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

import com.xh.photoplus.base.PPAbsBaseActivity
import com.xh.photoplus.base.PPAbsViewModel

fun obtainViewModelFactory(): ViewModelFactory {
    return ViewModelFactory()
}

fun <T : ViewModel> Fragment.obtainFragViewModel(viewModelClass: Class<T>) =
    ViewModelProviders.of(this, obtainViewModelFactory()).get(viewModelClass)

/**
 * requireActivity needs an attached fragment; the model is shared with the activity and other
 * fragments asking for the same class.
 */
fun <T : ViewModel> Fragment.obtainViewModel(viewModelClass: Class<T>) =
    requireActivity().let {
        ViewModelProviders.of(
            it, obtainViewModelFactory()
        ).get(viewModelClass).also { vm ->
            initAbsViewModel(it, vm)
        }
    }

fun <T : ViewModel> AppCompatActivity.obtainViewModel(viewModelClass: Class<T>) =
    ViewModelProviders.of(
        this, obtainViewModelFactory()
    ).get(viewModelClass).apply {
        initAbsViewModel(this@obtainViewModel, this)
    }

fun initAbsViewModel(activity: ComponentActivity?, viewModel: ViewModel) {
    if (activity == null) return
    // A ViewModel that is not a PPAbsViewModel gets no observers.
    when (viewModel) {
        is PPAbsViewModel -> {
            viewModel._finish.observe(activity) { activity.finish() }
            viewModel._finishForResult.observe(activity) { resultCode ->
                activity.setResult(resultCode)
                activity.finish()
            }
            if (activity is PPAbsBaseActivity) {
                viewModel._showMessage.observe(activity) { msg ->
                    activity.showToast(msg = msg)
                }
                viewModel._progress.observe(activity) { msg ->
                    activity.progress(msg = msg)
                }
            }
        }
    }
}
