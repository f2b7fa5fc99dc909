package com.xh.networkclient

/**
 * 网络请求定义
 */
class HttpRequest {

    /** 请求方式，以 name 传给请求代理 */
    enum class RequestMethod {
        GET, POST
    }
}
