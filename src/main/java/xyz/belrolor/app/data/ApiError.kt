package xyz.belrolor.app.data

/**
 * 面向用户的错误类型，消息即展示给用户的中文提示。
 */
sealed class ApiError(message: String) : Exception(message) {
    /** 登录已过期。 */
    class Unauthorized : ApiError("登录已过期，请重新登录")
    /** 网络不可用，界面显示的是本地缓存。 */
    class Offline : ApiError("网络不可用，显示的是本地缓存")
    /** 服务暂时不可用，附带状态码。 */
    class Server(val code: Int) : ApiError("服务暂时不可用（$code）")
    /** 服务端拒绝，文案由调用方给出。 */
    class Rejected(reason: String) : ApiError(reason)
    /** 数据格式无法识别。 */
    class BadData : ApiError("数据格式不认识，请升级 App")
}
