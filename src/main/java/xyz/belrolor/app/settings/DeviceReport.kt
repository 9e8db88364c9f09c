package xyz.belrolor.app.settings

/**
 * Device-token report that tracks the subscription: subscribed => register the device on the
 * server; unsubscribed => unregister it.
 */
enum class DeviceReport { Register, Unregister }
