package xyz.belrolor.app.ui.detail

import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.tagDimOf
import xyz.belrolor.app.data.tagDimRank
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.formatDate

/*
 * orderedTags — a report's tags in canonical reading order: by dimension rank,
 * then alphabetically.
 */
internal fun orderedTags(tags: List<String>): List<String> =
    tags.sortedWith(compareBy({ tagDimRank(it) }, { it }))

/*
 * relatedMeta — a related row's line-two metadata: date · category label ·
 * "同<name>" why-tags. [typeLabel] is resolved by the caller, so this stays
 * testable in plain JVM without a Compose context.
 */
internal fun relatedMeta(
    item: ContentItem,
    typeLabel: String,
    tagLabel: (String) -> String,
    lang: AppLang = AppLang.Zh,
): String = buildList {
    add(formatDate(item.publishedAt))
    // A blank label is left out, so the joined line never shows an empty segment between two " · "
    // separators.
    if (typeLabel.isNotBlank()) add(typeLabel)
    addAll(relatedWhy(item, tagLabel, lang))
}.joinToString(" · ")

/*
 * relatedWhy — up to two "同<name>" explainability entries for a related row,
 * or empty when the item's tier is 0 or it shares no tags. A "ch" tag is only
 * used when nothing else has been listed yet.
 */
internal fun relatedWhy(
    item: ContentItem,
    tagLabel: (String) -> String,
    lang: AppLang = AppLang.Zh,
): List<String> {
    val sameWord = if (lang == AppLang.En) "Same " else "同"
    if (item.tier <= 0 || item.match.isEmpty()) return emptyList()
    val why = mutableListOf<String>()
    var hasCat = false
    for (t in orderedTags(item.match)) {
        // Stop at two entries. With three usable tags, only the first two in orderedTags order are
        // shown.
        if (why.size == 2) break
        val dim = tagDimOf(t)
        // A "ch" tag can only ever be the first entry.
        if (dim == "ch" && (hasCat || why.isNotEmpty())) continue
        val name = tagLabel(t)
        // Tags whose label resolves blank are skipped and do not count towards the two.
        if (name.isBlank()) continue
        val entry = "$sameWord$name"
        // Two tags with the same label would give the same entry, so only the first is kept.
        if (entry !in why) why.add(entry)
        if (dim == "c") hasCat = true
    }
    return why
}
