package com.xh.common.base

/**
 * 接口返回实体的基类
 */
open class BaseResBean
