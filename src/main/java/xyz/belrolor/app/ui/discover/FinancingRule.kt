package xyz.belrolor.app.ui.discover

import xyz.belrolor.app.i18n.AppLang

/** Page size 50 items, hard cap 200. */
const val FINANCING_PAGE = 50
const val FINANCING_MAX = 200

/**
 * These lines are fixed Chinese text; only financingCountLine switches by lang.
 */
const val FINANCING_EMPTY_TITLE = "暂时没有融资数据"
const val FINANCING_EMPTY_HINT = "下拉可以重新拉一次"
const val FINANCING_END_LINE = "到这里就是全部融资了"
const val FINANCING_FETCH_FAILED = "融资加载失败"

/** EN "{n} funding rounds" / ZH "共 {n} 条融资". */
fun financingCountLine(total: Int, lang: AppLang = AppLang.Zh): String {
    return if (lang == AppLang.En) "$total funding rounds" else "共 $total 条融资"
}
