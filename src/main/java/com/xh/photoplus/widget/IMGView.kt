package com.xh.photoplus.widget

// The plain editor (IMGView) and the editor with boxes (IMGView2) are the fullest existing view.
typealias IMGView = IMGView4

typealias IMGView2 = IMGView4
