package xyz.belrolor.app.ui.common

/** 每四行中的第二行（index % 4 == 1）加强调 */
fun accentRow(index: Int) = index % 4 == 1
