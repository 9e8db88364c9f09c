package xyz.belrolor.app.ui.common

import xyz.belrolor.app.data.tagDimRank

/** 标签展示：# 符号 + 展示名（都在这里，调用方不各自拼）。 */

/** 卡片 chip 词数上限 */
const val TagWordMax = 3

/** 标签一律 `#` 起；空词不出 `#`。 */
fun hashtagText(label: String): String = if (label.isBlank()) "" else "#$label"

/** 事件卡的标签 → chip 词：只留含 `:` 的标签，按维度排序后按原值排序；
 *  事件类型以 `t:<类型>` 置顶；丢弃空展示名，按展示名去重，最多 [max] 个。 */
fun tagWords(
    tags: List<String>,
    eventType: String,
    tagLabel: (String) -> String,
    max: Int = TagWordMax,
): List<TagWord> {
    val sorted = tags.filter { it.contains(':') }.sortedWith(compareBy({ tagDimRank(it) }, { it }))
    // The type is prepended after sorting so it always comes first. distinctBy keeps the first
    // entry, so the type wins a label clash with a tag.
    val raw = if (eventType.isNotBlank()) listOf("t:$eventType") + sorted else sorted
    return raw.map { TagWord(token = it, label = tagLabel(it)) }
        .filter { it.label.isNotBlank() }.distinctBy { it.label }.take(max)
}
