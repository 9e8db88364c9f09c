package xyz.belrolor.app.data

import xyz.belrolor.app.i18n.AppLang

/** Length caps: `reason` 1..2000, `contact` 0..200 (after trimming). */
const val ReportReasonMax = 2000
const val ReportContactMax = 200

/** Localized kind name. */
fun reportKindLabel(kind: ReportKind, lang: AppLang): String =
    if (lang == AppLang.En) kind.labelEn else kind.label

/** Localized one-line hint for the kind. */
fun reportKindHint(kind: ReportKind, lang: AppLang): String =
    if (lang == AppLang.En) kind.hintEn else kind.hint

/** True only with a non-empty trimmed reason under its cap and a trimmed contact
 *  under its cap. */
fun reportSubmittable(reason: String, contact: String): Boolean {
    val r = reason.trim()
    // A blank contact passes, but a blank reason fails. Length counts UTF-16 units after trimming,
    // so an emoji uses two of the 2000.
    return r.isNotEmpty() && r.length <= ReportReasonMax && contact.trim().length <= ReportContactMax
}
