/*
 * Renders an article as a fixed-width poster bitmap whose height follows its content, and shares a
 * finished poster through the system share sheet. renderPoster gets measured title and summary
 * lines from posterContent. buildPoster then takes vertical positions from posterMeasure, wraps
 * the body to the remaining line budget, and lets posterSettle fix the total height and footer
 * top. After that it paints in order: desk, paper card, header and footer gradient bands, brand,
 * chip and time, title, summary, ruled body, coins, QR plate and download pill. The drawing
 * helpers build a fresh Paint on each call, so no paint state is shared between them.
 */
package xyz.belrolor.app.ui.share

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

import java.io.File

import xyz.belrolor.app.R
import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.i18n.AppLang

/**
 * 把文章重渲成编辑部海报(宽 1080,高度按内容定)。
 * 内容(标签+时间+标题+摘要+正文+QR+原文链接)先排好,再由布局原语摆下。
 */
fun renderPoster(
    context: Context,
    d: ContentDetail,
    typeLabel: String,
    webBase: String,
    lang: AppLang = AppLang.Zh,
): Bitmap {
    // The measurers use the same text sizes and weights that buildPoster later draws the title and
    // summary with, so the wrapped widths match the painted text.
    val c = posterContent(d, typeLabel, webBase, posterMeasurer(PosterTitleTextPx, Typeface.BOLD),
        posterMeasurer(PosterSummaryTextPx, Typeface.NORMAL), lang)
    // posterBody drops the paragraph the summary came from, whole, not the wrapped lines, which
    // are cut after five.
    return buildPoster(context, c, posterBody(d, posterSummarySource(d)))
}

/**
 * 把内容+正文画上画布:版式由 [posterMeasure] 量出 · 正文行数定下后由 [posterSettle] 给出高度与页脚位置 · 其余是画笔。
 */
private fun buildPoster(context: Context, c: PosterContent, body: String): Bitmap {
    val bold = Typeface.create("sans-serif", Typeface.BOLD)
    val normal = Typeface.create("sans-serif", Typeface.NORMAL)
    // Only line counts and the presence of coins go into the layout. Every vertical position read
    // below comes from this result, so drawing something new does not move anything unless these
    // inputs change.
    val p = posterMeasure(c.title.size, c.summary.size, c.coins.isNotBlank())
    val bandBottom = p.bandBottomPx
    val chipY = p.chipTopPx
    var y = p.titleTopPx
    val summaryTop = p.summaryTopPx
    val bodyTop = p.bodyTopPx
    // The body is wrapped at a fixed 872 px width and capped at bodyBudget lines. With blank text
    // or a budget of zero or less, no body is drawn at all.
    val bodyLines = if (body.isNotBlank() && p.bodyBudget > 0)
        wrapByWidth(body, 872f, posterMeasurer(PosterBodyTextPx, Typeface.NORMAL), p.bodyBudget)
    else emptyList()
    // The height depends on the real number of wrapped body lines, so it must be settled after
    // wrapping and before the bitmap is allocated.
    val s = posterSettle(p, bodyLines.size)
    val cardBottom = s.bodyBottomPx
    val H = s.heightPx
    val footerTop = s.footerTopPx

    // ARGB_8888 takes four bytes per pixel, so memory grows linearly with the settled height.
    val b = Bitmap.createBitmap(PosterWidthPx, H, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(b)
    canvas.drawColor(Desk)

    // 桌面上的纸 · 圆角卡
    rounded(canvas, RectF(DeskInsetPx, DeskInsetPx, PosterWidthPx - DeskInsetPx, H - DeskInsetPx),
        PaperRadiusPx, Paper)

    // 头:蓝色渐变带(仅顶部圆角)
    band(canvas, DeskInsetPx, DeskInsetPx, PosterWidthPx - DeskInsetPx, bandBottom,
        PaperRadiusPx, 0f, BandStart, BandEnd)
    // 脚:深蓝渐变带(顶平 · 底部圆角 · 接在纸底缘)
    band(canvas, DeskInsetPx, footerTop, PosterWidthPx - DeskInsetPx, H - DeskInsetPx,
        0f, PaperRadiusPx, FootStart, FootEnd)

    // 品牌:图标 + 主标题 + 副标
    val brandX = drawBrandTile(context, canvas, 104f, 96f, BrandTitleTextPx + 16f) + BrandGap
    // The brand tile is drawn from y 96 with height 44 + 16 = 60, spanning 96 to 156. The title
    // starts 32 px right of the tile's returned right edge.
    canvas.drawText("蓝桥快讯", brandX, 124f,
        paint(BrandTitleTextPx, Color.WHITE, bold))
    val sub = if (c.lang == AppLang.En) "Blockchain & AI news · bluebridge.example" else "区块链AI专业资讯平台 · bluebridge.example"
    canvas.drawText(sub, brandX, 124f + BrandLineGap,
        paint(BrandSubTextPx, OnBlueLow, normal))

    // 徽章 + 时间
    val chipPaint = paint(ChipTextPx, Color.WHITE, bold)
    // The time starts 20 px after the chip's right edge. Its baseline is chipY + 26 + 12 = chipY +
    // 38.
    val chipRight = drawChip(canvas, c.type, 104f, chipY, chipPaint, BrandBlue, ChipH)
    canvas.drawText(c.time, chipRight + ChipGap, chipY + ChipTextPx + TimeTextBaseDy,
        paint(TimeTextPx, InkMuted, normal))

    // 标题
    drawLines(canvas, c.title, 104f, y, PosterTitleTextPx, InkTitle, bold, TitleLeading)

    // 摘要
    drawLines(canvas, c.summary, 104f, summaryTop, PosterSummaryTextPx, InkSummary, normal, SummaryLeading)

    // 正文剪报(左侧细前导线)
    if (bodyLines.isNotEmpty()) {
        // The rule sits at x 72 to 80, left of the 104 text column. It runs from 4 px below
        // bodyTop to 4 px above cardBottom.
        rounded(canvas, RectF(72f, bodyTop + BodyRuleTopInsetPx, 72f + BodyRuleWidthPx, cardBottom - BodyRuleBottomInsetPx),
            BodyRuleRadiusPx, BodyRule)
        drawLines(canvas, bodyLines, 104f, bodyTop, PosterBodyTextPx, InkBody, normal, BodyLeading)
    }

    // 硬币
    if (c.coins.isNotBlank()) {
        // Coins are only laid out when non-blank, which matches the flag passed to posterMeasure.
        canvas.drawText(c.coins, 104f, cardBottom + AttributionGap + 30f,
            paint(CoinsTextPx, BrandBlue, bold))
    }

    // QR 区(指向原文的二维码)
    val qrY = footerTop + 44f
    val qrSize = posterQrPlatePx()
    // The scan captions and the pill share this x: the plate's right edge plus 44.
    val qrTextX = 104f + qrSize + QrTextGap

    rounded(canvas, RectF(104f, qrY, 104f + qrSize, qrY + qrSize),
        QrPlateRadiusPx, Color.WHITE)
    val qr = qrBitmap(c.articleUrl, QrSizePx)
    // The code is drawn 16 px inside the plate's left edge at 104. Once drawn onto the canvas, its
    // own bitmap is no longer needed and is recycled.
    canvas.drawBitmap(qr, 120f, qrY + QrPadPx, null)
    qr.recycle()

    canvas.drawText(
        if (c.lang == AppLang.En) "Scan for the original" else "扫码看这条原文",
        qrTextX, qrY + ScanTitleTextPx + 10f, paint(ScanTitleTextPx, Color.WHITE, bold))
    canvas.drawText(
        if (c.lang == AppLang.En) "Full timeline and every credit" else "附完整时间线与全部来源署名",
        qrTextX, qrY + ScanSubTextPx + 56f,
        paint(ScanSubTextPx, OnBlueMid, normal))

    // 下载 App 胶囊
    val cta = if (c.lang == AppLang.En) "Get the BLUEBRIDGE app" else "下载蓝桥快讯 App"
    val ctaPaint = paint(FootBtnTextPx, FootStart, bold)
    // The pill width is the text width plus 32 on each side. For example, a 200 px caption gives a
    // 264 px pill.
    val ctaW = ctaPaint.measureText(cta) + FootBtnPadX * 2
    val ctaTop = qrY + FootBtnTopPx
    rounded(canvas, RectF(qrTextX, ctaTop, qrTextX + ctaW, ctaTop + FootBtnHPx),
        FootBtnRadiusPx, Color.WHITE)
    canvas.drawText(cta, qrTextX + FootBtnPadX, ctaTop + FootBtnTextBaseDy, ctaPaint)

    return b
}

/** 品牌图标:画在海报品牌位,按图片宽高比缩放到给定高度。返回绘制后的右边缘 X。 */
private fun drawBrandTile(context: Context, canvas: Canvas, x: Float, y: Float, size: Float): Float {
    // If decoding returns null, nothing is drawn but a square of the given size is still reserved.
    val brand = BitmapFactory.decodeResource(
        context.resources, R.drawable.poster_brand_logo)
    // 图标可能很宽:按它的实际宽高比来 · 不预设方图
    val w = if (brand != null && brand.height > 0) size * brand.width / brand.height else size
    val dst = RectF(x, y, x + w, y + size)
    if (brand != null) canvas.drawBitmap(brand, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
    return dst.right
}

/** 线性渐变填充的圆角带。topR/bottomR 控制两端圆角半径。 */
private fun band(
    canvas: Canvas,
    x0: Float, y0: Float, x1: Float, y1: Float,
    topR: Float, bottomR: Float,
    from: Int, to: Int,
) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient runs along the diagonal from (x0,y0) to (x1,y1), and CLAMP holds the end
        // colors beyond it.
        shader = LinearGradient(x0, y0, x1, y1, from, to, Shader.TileMode.CLAMP)
    }
    canvas.drawPath(bandedPath(x0, y0, x1, y1, topR, bottomR), p)
}

/** 顶底不同半径的圆角矩形 path。 */
private fun bandedPath(
    x0: Float, y0: Float, x1: Float, y1: Float, topR: Float, bottomR: Float,
): Path {
    val path = Path()
    // The outline is traced clockwise from just after the top-left corner. Straight edges stop r
    // short of each corner, and each corner arc is a quarter of a 2r square.
    path.moveTo(x0 + topR, y0)
    path.lineTo(x1 - topR, y0)
    path.arcTo(RectF(x1 - topR * 2, y0, x1, y0 + topR * 2), -90f, 90f, false)
    path.lineTo(x1, y1 - bottomR)
    path.arcTo(RectF(x1 - bottomR * 2, y1 - bottomR * 2, x1, y1), 0f, 90f, false)
    path.lineTo(x0 + bottomR, y1)
    path.arcTo(RectF(x0, y1 - bottomR * 2, x0 + bottomR * 2, y1), 90f, 90f, false)
    path.lineTo(x0, y0 + topR)
    path.arcTo(RectF(x0, y0, x0 + topR * 2, y0 + topR * 2), 180f, 90f, false)
    path.close()
    return path
}

/** 徽章:圆角底 + 文字。返回右边缘 X。 */
private fun drawChip(canvas: Canvas, text: String, x: Float, y: Float, p: Paint, fill: Int, height: Float): Float {
    // The chip width is the text width plus 20 on each side. The baseline sits 0.35 × textSize
    // below the vertical center, which is 9.1 px for 26 px text.
    val w = p.measureText(text) + ChipPadX * 2
    rounded(canvas, RectF(x, y, x + w, y + height), ChipRadiusPx, fill)
    canvas.drawText(text, x + ChipPadX, y + height / 2f + p.textSize * ChipTextBaseRatio, p)
    return x + w
}

/** 多行等行高文字,返回文字块底部 y。 */
private fun drawLines(
    canvas: Canvas, lines: List<String>, x: Float, top: Float,
    size: Float, color: Int, tf: Typeface, spacing: Float,
): Float {
    // The first baseline is top + size, and each following line is size × spacing lower. For
    // example, three 40 px lines at spacing 1.5 give baselines at top+40, +100 and +160, and the
    // function returns top+180.
    if (lines.isEmpty()) return top
    val p = paint(size, color, tf)
    val step = size * spacing
    var y = top + size
    for (line in lines) {
        canvas.drawText(line, x, y, p)
        y += step
    }
    return top + lines.size * step
}

private fun typeface(style: Int): Typeface = Typeface.create("sans-serif", style)

/** 给海报排版当尺子:这一字号/粗细下,一串字要占多宽。 */
private fun posterMeasurer(size: Float, style: Int): (String) -> Float {
    // One Paint is captured by the returned lambda and reused for every measurement.
    val p = paint(size, Color.BLACK, typeface(style))
    return { p.measureText(it) }
}

private fun paint(size: Float, color: Int, tf: Typeface, stroke: Boolean = false, align: Paint.Align = Paint.Align.LEFT): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = tf
        textAlign = align
        if (stroke) strokeWidth = size
    }

private fun rounded(canvas: Canvas, r: RectF, radius: Float, color: Int) {
    canvas.drawRoundRect(r, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    })
}

/** QR → Bitmap:用 ZXing 编码,必要时缩放到 px×px。 */
private fun qrBitmap(text: String, px: Int): Bitmap {
    // MARGIN 1 keeps a one-module quiet zone. UTF-8 lets non-ASCII URLs encode correctly.
    val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // ZXing may return a matrix larger than requested when px is too small for the symbol. The
    // final line scales it back to px without filtering, so module edges stay hard.
    val matrix: BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, hints)
    val w = matrix.width
    val h = matrix.height
    // The flat index is row-major, with x = i % w and y = i / w, matching how createBitmap reads
    // the pixels with stride w.
    val pixels = IntArray(w * h) { i ->
        if (matrix.get(i % w, i / w)) Color.BLACK else Color.WHITE
    }
    val bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    return if (w == px) bmp else Bitmap.createScaledBitmap(bmp, px, px, false)
}

// ════════════ 出海报 ════════════
/**
 * 把海报写到缓存目录 shared/poster.png,经 FileProvider 交给系统分享面板。
 * 没有可接收的应用或写出失败时只弹 toast 并记日志。
 */
fun sharePoster(context: Context, bmp: Bitmap, title: String, link: String) {
    try {
        // The file name is fixed, so each share overwrites the previous poster.
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        val out = File(dir, "poster.png")
        // 清掉目录里除当前海报外的旧文件
        dir.listFiles()?.forEach { if (it.absolutePath != out.absolutePath) it.delete() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority has to match the FileProvider declared for this package; otherwise
        // getUriForFile throws, which lands in the generic catch below.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
        val intent = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, link)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "分享这张海报"))
    } catch (e: ActivityNotFoundException) {
        toast(context, "这台设备没有可分享到的应用")
        Log.w("Poster", "没有可用的分享目标", e)
    } catch (e: Exception) {
        toast(context, "海报生成失败，请重试")
        Log.w("Poster", "海报写出失败", e)
    }
}

private fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

// 海报尺寸(px)
private const val BodyRuleBottomInsetPx = 4f
private const val BodyRuleInsetPx = 24f // 版心左缘到前导线
private const val BodyRuleRadiusPx = 4f // 正文前导线圆角
private const val BodyRuleTopInsetPx = 4f
private const val BodyRuleWidthPx = 8f // 正文前导线宽
private const val BrandBaseDy = 2f
private const val BrandGap = 32f // 图标到标题
private const val BrandLineGap = 40f // 主标题到副标
private const val BrandSubTextPx = 24f
private const val BrandTitleTextPx = 44f
private const val ChipGap = 20f
private const val ChipPadX = 20f
private const val ChipRadiusPx = 12f
/**
 * Used as a fraction of text size to push the chip baseline below the chip's vertical center.
 */
private const val ChipTextBaseRatio = 0.35f
private const val ChipTextPx = 26f
private const val CoinsTextPx = 26f
/**
 * The paper card is inset this far from every bitmap edge, and both bands share the same
 * horizontal inset.
 */
private const val DeskInsetPx = 48f
private const val FootBtnPadX = 32f
private const val FootBtnRadiusPx = 14f
private const val FootBtnTextBaseDy = 40f
private const val FootBtnTextPx = 28f
/**
 * The top byte is alpha, so these are white at full and reduced opacity.
 */
private const val OnBlueHigh = 0xFFFFFFFF.toInt()
private const val OnBlueLow = 0xB3FFFFFF.toInt()
private const val OnBlueMid = 0xE0FFFFFF.toInt()
private const val PaperRadiusPx = 28f
private const val QrPlateRadiusPx = 20f
private const val QrTextGap = 44f
private const val ScanLine1Dy = 40f
private const val ScanLine2Dy = 80f
private const val ScanSubTextPx = 24f
private const val ScanTitleTextPx = 30f
private const val TimeTextBaseDy = 12f
private const val TimeTextPx = 24f

// 配色
private val Desk = Color.parseColor("#E8EEF9")
private val Paper = Color.parseColor("#FFFFFF")
private val BandStart = Color.parseColor("#2E8BFF")
private val BandEnd = Color.parseColor("#0A4FD8")
/**
 * Also used as the pill's text color, so the caption matches the footer band.
 */
private val FootStart = Color.parseColor("#0A57E8")
private val FootEnd = Color.parseColor("#062C8F")
private val BrandBlue = Color.parseColor("#0A6AFE")
private val InkTitle = Color.parseColor("#14171A")
private val InkSummary = Color.parseColor("#2B323A")
private val InkBody = Color.parseColor("#4A5560")
private val InkMuted = Color.parseColor("#5B6570")
private val BodyRule = Color.parseColor("#D6E4FF")
