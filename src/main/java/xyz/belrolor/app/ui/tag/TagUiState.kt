package xyz.belrolor.app.ui.tag

import xyz.belrolor.app.data.ContentItem

// 单个话题页的状态。
data class TagUiState(
    // 话题名，作 fetch 入参，随 ViewModel 构造注入
    val tag: String = "",
    // 首屏或追加后的全量条目，分页追加由 VM 维护
    val items: List<ContentItem> = emptyList(),
    // 是否正在加载（首屏与加载更多共用）
    val loading: Boolean = false,
    // 是否已完成过一次加载
    val settled: Boolean = false,
    // 加载错误文案
    val error: String? = null,
    // 加载更多用的游标；为空表示不再追加
    val nextCursor: String = "",
    // 是否还有下一页
    val hasMore: Boolean = false,
)
