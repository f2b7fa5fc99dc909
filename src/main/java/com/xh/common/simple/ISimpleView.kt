package com.xh.common.simple

/**
 * 不需要回调的页面
 */
interface ISimpleView
