package xyz.belrolor.app.i18n

/**
 * App UI 语言。
 *
 * [query] 即该语言的 code（zh/en）。
 */
enum class AppLang(
    /** 语言 code：zh / en */
    val code: String,
    /** 在语言切换列表里给用户显示的名字（不随当前语言翻译） */
    val label: String,
) {
    Zh("zh", "中文"),
    En("en", "English");

    val query: String get() = code

    companion object {
        /** 按 code 解析语言（忽略首尾空白与大小写），无法识别时回落到中文 */
        fun of(code: String?): AppLang = when (code?.trim()?.lowercase()) {
            // Only an exact "en" after trimming and lowercasing maps to En; null, blank or tags
            // like "en-us" fall back to Zh.
            En.code -> En
            else -> Zh
        }

        /** 语言切换器里每一行的标签 —— 中文写中文，其他写英文 */
        fun rowLabel(option: AppLang): String = when (option) {
            Zh -> "中文"
            En -> "English"
        }
    }
}
