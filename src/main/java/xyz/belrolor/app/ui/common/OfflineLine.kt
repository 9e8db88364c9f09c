package xyz.belrolor.app.ui.common

/** Notice shown when the network is unavailable and previously fetched data is displayed. */
const val OFFLINE_CACHE_LINE = "网络不可用，显示的是已拉到的数据"

/** Offline cache line (English). */
const val OFFLINE_CACHE_LINE_EN = "Offline — showing data fetched earlier"
