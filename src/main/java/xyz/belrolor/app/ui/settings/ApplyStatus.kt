package xyz.belrolor.app.ui.settings

/** 进度/结果行条：title=状态，subtitle=关键一句（笔名·提交日 / 编辑理由 / 作者名）。 */
data class ApplyStatus(val title: String, val subtitle: String)
