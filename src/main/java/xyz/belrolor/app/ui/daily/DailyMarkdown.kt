package xyz.belrolor.app.ui.daily

import xyz.belrolor.app.ui.common.isInternalArticleSlug

internal const val BoldMark = "**"

internal const val DailyLinkTag = "daily-article"

internal const val LinkOpen = '['

/** Parses report markdown into blocks, one per non-empty line except tables. */
internal fun dailyBlocks(md: String): List<DailyBlock> {
  val blocks = mutableListOf<DailyBlock>()
  val lines = md.lines()
  var i = 0
  while (i < lines.size) {
    val line = lines[i].trim()
    when {
      line.isEmpty() -> Unit
      // A `|` line followed by a separator row opens a table.
      line.startsWith("|") && i + 1 < lines.size && Regex("""^\|?[-:\s|]+\|?$""").matches(lines[i + 1].trim()) -> {
        val header = splitTableRow(line)
        // Skips the header and separator rows; body rows end at the first line not starting with
        // `|`.
        i += 2
        val rows = mutableListOf<List<String>>()
        while (i < lines.size && lines[i].trim().startsWith("|")) {
          rows += splitTableRow(lines[i].trim())
          i++
        }
        blocks += DailyBlock.Table(header, rows)
        // i already points past the table, so the i++ below must be skipped.
        continue
      }
      line == "---" || line == "***" -> blocks += DailyDivider
      line.startsWith("# ") -> blocks += DailyBlock.Heading(1, line.removePrefix("# ").trim())
      line.startsWith("## ") -> blocks += DailyBlock.Heading(2, line.removePrefix("## ").trim())
      line.startsWith("> ") -> blocks += DailyBlock.Quote(line.removePrefix("> ").trim())
      line.startsWith("- ") -> blocks += DailyBlock.Bullet(line.removePrefix("- ").trim())
      line.startsWith("* ") -> blocks += DailyBlock.Bullet(line.removePrefix("* ").trim())
      line.startsWith("• ") -> blocks += DailyBlock.Bullet(line.removePrefix("• ").trim())
      else -> blocks += DailyBlock.Paragraph(line)
    }
    i++
  }
  return blocks
}

/**
 * Outer pipes are optional: `| a | b |` and `a | b` both give [a, b].
 */
private fun splitTableRow(line: String): List<String> =
  line.removePrefix("|").removeSuffix("|").split("|").map(String::trim)

/** Splits [text] into plain, bold and link runs; without [keepLinks], links are dropped. */
internal fun dailyInlineRuns(
  text: String,
  keepLinks: Boolean,
): List<DailyRun> {
  val runs = mutableListOf<DailyRun>()
  var remaining = text
  while (true) {
    val nextBold = remaining.indexOf(BoldMark)
    val nextLink = remaining.indexOf(LinkOpen)
    if (nextBold < 0 && nextLink < 0) {
      runs.pushRun(remaining)
      break
    }
    val boldIsNext = nextBold >= 0 && (nextLink < 0 || nextBold < nextLink)
    if (boldIsNext) {
      runs.pushRun(remaining.substring(0, nextBold))
      val end = remaining.indexOf(BoldMark, nextBold + BoldMark.length)
      // An unclosed `**` leaves the rest of the text, marks included, as plain.
      if (end < 0) {
        runs.pushRun(remaining.substring(nextBold))
        break
      }
      runs.pushRun(remaining.substring(nextBold + BoldMark.length, end), bold = true)
      remaining = remaining.substring(end + BoldMark.length)
      continue
    }
    // The link is found within remaining, so its end is an offset into remaining, not text.
    val link = dailyLinkAt(remaining, nextLink)
    if (link == null) {
      // A `[` that doesn't open an internal link stays plain text.
      runs.pushRun(remaining.substring(0, nextLink + 1))
      remaining = remaining.substring(nextLink + 1)
      continue
    }
    // When links are dropped, also drop the space that led into the link.
    var before = remaining.substring(0, nextLink)
    if (!keepLinks && before.endsWith(" ")) {
      before = before.dropLast(1)
    }
    runs.pushRun(before)
    if (keepLinks) {
      runs.pushRun(link.label, slug = link.slug)
    }
    remaining = remaining.substring(link.end)
  }
  return runs
}

/** Appends [text] as a run, merging with the previous run when the style and slug match. */
private fun MutableList<DailyRun>.pushRun(
  text: String,
  bold: Boolean = false,
  slug: String? = null,
) {
  // Empty pieces are dropped, so empty text yields an empty list.
  if (text.isEmpty()) return
  val last = lastOrNull()
  if (last != null && last.bold == bold && last.slug == slug) {
    this[lastIndex] = last.copy(text = last.text + text)
    return
  }
  add(DailyRun(text, bold, slug))
}

private fun dailyLinkAt(
  text: String,
  start: Int,
): DailyLink? {
  val labelEnd = text.indexOf(']', start + 1)
  // The label must be followed directly by `(`; `[a] (b)` is not a link.
  if (labelEnd < 0 || labelEnd + 1 >= text.length || text[labelEnd + 1] != '(') return null
  val slugEnd = text.indexOf(')', labelEnd + 2)
  if (slugEnd < 0) return null
  val label = text.substring(start + 1, labelEnd).trim()
  val slug = text.substring(labelEnd + 2, slugEnd).trim()
  // An empty label or a slug failing isInternalArticleSlug makes the `[` plain text.
  if (label.isEmpty() || !isInternalArticleSlug(slug)) return null
  return DailyLink(label, slug, slugEnd + 1)
}

/**
 * Splits a bold "lead" label from its body — `**label**：body`, with a fullwidth
 * or ASCII colon. The label keeps its bold marks. Returns null without a lead.
 */
internal fun dailyLead(text: String): Pair<String, String>? {
  if (!text.startsWith(BoldMark)) return null
  val close = text.indexOf(BoldMark, BoldMark.length)
  if (close < 0) return null
  val end = close + BoldMark.length
  // Whitespace may sit between the closing marks and the colon.
  val rest = text.substring(end).trimStart()
  val colon = when {
    rest.startsWith("：") -> "："
    rest.startsWith(":") -> ":"
    else -> return null
  }
  val body = rest.removePrefix(colon).trim()
  if (body.isEmpty()) return null
  // `**Tip**： read on` gives ("**Tip**", "read on"); a lead with an empty body gives null.
  return text.substring(0, end) to body
}

/** A `[label](slug)` link; [end] is the index just past its closing `)`. */
private data class DailyLink(
  val label: String,
  val slug: String,
  val end: Int,
)
