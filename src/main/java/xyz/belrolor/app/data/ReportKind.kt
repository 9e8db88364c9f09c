/*
 * Defines the fixed set of report kinds; reportKindLabel and reportKindHint pick the English
 * fields only for AppLang.En and the Chinese fields for every other language.
 */
package xyz.belrolor.app.data

/** Report kinds, each with a key plus Chinese and English label and hint. */
enum class ReportKind(val key: String, val label: String, val hint: String, val labelEn: String, val hintEn: String) {
    /**
     * The lowercase key is its own field, separate from the constant name, so renaming a constant
     * leaves its key unchanged.
     */
    Error("error", "内容有错", "哪里不对、正确的说法是什么", "Incorrect content",
        "What is wrong, and what it should say"),
    Takedown("takedown", "要求下架", "请写明权利人身份与联系方式", "Request takedown",
        "Include the rights holder and contact details"),
    Copyright("copyright", "版权问题", "被侵权的原文位置与权利归属", "Copyright",
        "Where the original was taken from, and who owns it"),
    Security("security", "安全风险", "钓鱼链接、恶意合约地址这类", "Security risk",
        "Phishing links, malicious contract addresses, and the like"),
    Other("other", "其他", "一句话说清就行", "Other", "One sentence is enough"),
}
