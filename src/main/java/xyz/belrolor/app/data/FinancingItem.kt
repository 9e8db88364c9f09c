package xyz.belrolor.app.data

import kotlinx.serialization.Serializable

/**
 * flashId defaults to 0, so a payload without it decodes as having no linked flash.
 */
@Serializable
data class FinancingItem(
    val id: Long,
    val title: String,
    /** 融资金额 */
    val money: String,
    /** 金额数值 */
    val moneynum: Double,
    /** 投资方 */
    val invest: String,
    /** 行业/领域 */
    val field: String,
    /** 图片 */
    val pic: String,
    /** 融资发生时间 */
    val time: Long,
    /** 关联的快讯 ID，0 表示无关联快讯 */
    val flashId: Long = 0L,
)
