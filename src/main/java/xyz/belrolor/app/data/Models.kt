/*
 * Shared JSON setup, fixed dictionaries and display-label helpers that turn codes and "dim:word"
 * tag tokens into text, falling back to the raw input rather than blank. Tag helpers build on one
 * another: tagWord picks tagTokenLabel or Bootstrap.tagLabelOf, and tagDimRank sorts by tagDimOf.
 * countryName reads the replaceable countryDisplayName hook on every call. The decoders unwrap a
 * single ObjectEnvelope and return its data; push frames arrive without that wrapper.
 */
package xyz.belrolor.app.data

import kotlinx.serialization.json.Json
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.ui.common.tagTokenLabel

/** 全局 Json：忽略未知字段，宽松解析。 */
val belrolorJson = Json {
    // Fields the server adds later are skipped instead of failing the whole decode.
    ignoreUnknownKeys = true
    // Lenient mode also accepts loosely formatted input, such as unquoted string values.
    isLenient = true
}

// ── 字典 ──────────────────────────────────────────────────────────

/** 固定反应种类：like 赞同 / fire 热 / wow 意外 / sad 难过。 */
val reactionKinds = listOf("like" to "👍", "fire" to "🔥", "wow" to "😮", "sad" to "😢")

/** 风险提示兜底文案。 */
const val FallbackRiskDisclaimer = "以上内容不构成投资建议。"

/** 风险提示兜底行（中文）。 */
val FallbackRiskLines = listOf(
    FallbackRiskDisclaimer,
    "本文为来源作者的观点，不代表示例平台（DEMOAPP）的立场，不承担法律责任，图片如有侵权，请联系作者删除。",
)

/** 风险提示兜底行（英文）。 */
val FallbackRiskLinesEn = listOf(
    "This content is for reference only and does not constitute investment advice.",
    "The views are those of the original author and do not represent DEMOAPP's position. If any image infringes your rights, please contact the author for removal.",
)

// ── 工具函数 ──

/** 国家码 → 显示名，可替换注入；默认原样返回码本身。 */
var countryDisplayName: (code: String, lang: AppLang) -> String = { code, _ -> code }

/** 国家码 → 显示名（列表徽章）；解不了的代码回退为代码本身，绝不显示空白。 */
fun countryName(code: String, lang: AppLang = AppLang.Zh): String {
    // Normalises before validating, so " us " becomes "US".
    val norm = code.trim().uppercase()
    // Anything not exactly two letters, such as "USA" or "1A", returns the trimmed input untouched
    // and never reaches the hook.
    if (norm.length != 2 || !norm.all { it.isLetter() }) return code.trim()
    // If the injected lookup returns blank, the normalised code is shown instead.
    return countryDisplayName(norm, lang).ifBlank { norm }
}

/** 活动类型 code → 显示名（中 / 英），未知类型回退为去空白的原值。 */
fun activityCategoryLabel(category: String, lang: AppLang = AppLang.Zh): String {
    // Matching ignores case and surrounding spaces, so " demo_day " gives "Demo day"; unknown
    // codes keep their original casing.
    if (lang == AppLang.En) return when (category.trim().uppercase()) {
        "CONFERENCE" -> "Conference"; "DEMO_DAY" -> "Demo day"; "MEETUP" -> "Meetup"
        "HACKATHON" -> "Hackathon"; "SUMMIT" -> "Summit"; "WORKSHOP" -> "Workshop"
        "OTHER" -> "Other"; else -> category.trim()
    }
    // Same codes as the English branch; anything outside the list falls through to the trimmed
    // value.
    return when (category.trim().uppercase()) {
        "CONFERENCE" -> "会议"; "DEMO_DAY" -> "路演"; "MEETUP" -> "线下聚会"
        "HACKATHON" -> "黑客松"; "SUMMIT" -> "峰会"; "WORKSHOP" -> "工作坊"
        "OTHER" -> "其他活动"; else -> category.trim()
    }
}

/** 风险提示：中文环境原样返回传入行；英文环境固定英文句。 */
fun riskLinesFor(lines: List<String>, lang: AppLang): List<String> =
    if (lang == AppLang.En) FallbackRiskLinesEn else lines

/** type code → 标签（缺失回退 code 本身）。 */
fun Bootstrap.labelOf(value: String): String =
    eventTypes.firstOrNull { it.value == value }?.label ?: value

/**
 * Without a separate JVM name this function would clash with the extension above, which compiles
 * to the same static labelOf(Bootstrap, String) signature.
 */
@JvmName("labelOfPlain")
fun labelOf(bootstrap: Bootstrap, value: String): String = bootstrap.labelOf(value)

/** 标签 token（"维度:词"）→ 显示词：c 取词本身、t 走类型字典、k 走主题字典、ch 首字母大写；
 *  非法或未知维度的 token 原样返回。 */
fun Bootstrap.tagLabelOf(token: String): String {
    // Only the first colon splits, so "c:a:b" yields dimension "c" and word "a:b".
    val pos = token.indexOf(':')
    // Rejects a missing colon, an empty dimension (":x") and an empty word ("t:"), returning them
    // unchanged.
    if (pos <= 0 || pos == token.length - 1) return token
    val dim = token.substring(0, pos)
    val word = token.substring(pos + 1)
    // "t" looks up only the word in eventTypes, while "k" matches the whole token against topic
    // values; "ch:web" becomes "Web".
    return when (dim) {
        "c" -> word
        "t" -> labelOf(word)
        "k" -> topics.firstOrNull { it.value == token }?.label ?: word
        "ch" -> word.replaceFirstChar { it.uppercase() }
        else -> token
    }
}

/** 标签 token 取"词"：中文环境走字典得中文词，英文环境走代码端维护的英译。默认中文环境。 */
fun tagWord(bootstrap: Bootstrap?, token: String, lang: AppLang = AppLang.Zh): String =
    if (lang == AppLang.En) tagTokenLabel(token)
    else if (bootstrap != null) bootstrap.tagLabelOf(token) else token.substringAfter(':')

/** 标签 token 的维度前缀；无前缀返回空串。 */
fun tagDimOf(token: String): String {
    // A leading colon counts as no prefix, so ":x" returns "" just like "x".
    val pos = token.indexOf(':')
    return if (pos > 0) token.substring(0, pos) else ""
}

/** 渲染顺序：k、c、t、ch 依次，未知维度给 9（排到末尾）。 */
fun tagDimRank(token: String): Int = when (tagDimOf(token)) {
    "k" -> 0; "c" -> 1; "t" -> 2; "ch" -> 3; else -> 9
}

// ── 解码辅助（剥去一层 data 外壳）──

fun Json.decodeDetail(body: String): ContentDetail =
    decodeFromString(ObjectEnvelope.serializer(ContentDetail.serializer()), body).data

/**
 * Each of these decodes the envelope using the inner type's serializer and keeps only its data
 * field.
 */
fun Json.decodeBootstrap(body: String): Bootstrap =
    decodeFromString(ObjectEnvelope.serializer(Bootstrap.serializer()), body).data

fun Json.decodeAiSummary(body: String): AiSummary =
    decodeFromString(ObjectEnvelope.serializer(AiSummary.serializer()), body).data

/** 解码刚发表的那条评论。 */
fun Json.decodePostedComment(body: String): Comment =
    decodeFromString(ObjectEnvelope.serializer(Comment.serializer()), body).data

/** 解码反应汇总 ReactionSummary。 */
fun Json.decodeReactionSummary(body: String): ReactionSummary =
    decodeFromString(ObjectEnvelope.serializer(ReactionSummary.serializer()), body).data

/** 推送帧解码（无外壳）。 */
fun Json.decodePushFrame(body: String): WsFrame =
    decodeFromString(WsFrame.serializer(), body)
