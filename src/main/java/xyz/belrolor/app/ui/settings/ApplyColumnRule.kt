/*
 * Works out which stage of the column application the user is in from the session token and their
 * author state. From that stage it decides whether the form can be edited, whether submit is
 * enabled, which lead sentence to show and whether a status row appears. Callers get the stage
 * from applyStageOf first and pass it to the other functions. applyStatusOf also takes the same
 * state to fill in its subtitle.
 */
package xyz.belrolor.app.ui.settings

import xyz.belrolor.app.data.MyAuthorState
import xyz.belrolor.app.ui.common.yearDay

/** 专栏申请屏的常量与文案。 */
const val AuthorPenNameMax = 30
const val AuthorBioMax = 500

const val ApplySubmitting = "提交中…"
const val ApplyFieldPenName = "笔名（必填）"
const val ApplyFieldBio = "专栏主题与简介"
const val ApplyFieldSample = "过往作品链接"
const val ApplyGroupForm = "申请资料"
const val ApplyGroupStatus = "当前状态"
const val ApplyLeadSignedOut = "登录后才能提交专栏申请。"
const val ApplyLeadNone =
  "填写笔名、专栏主题与过往作品链接，提交后由编辑审核，3 个工作日内回复。"

/** 被拒可重申：驳回不锁死入口。 */
const val ApplyLeadPending = "申请已经提交，正在审核中。审核完成前不需要再交一次。"
const val ApplyLeadRejected = "上一次申请没有通过。改完资料可以重新提交一次。"
const val ApplyLeadAuthor = "这个账号已经是专栏作者，不需要再申请。"

const val ApplyStatusPending = "审核中"
const val ApplyStatusRejected = "上一次申请未通过"
const val ApplyStatusAuthor = "已是专栏作者"
const val ApplyStatusNoReason = "编辑没有留下具体原因"

/** 提交按钮文案。 */
const val ApplySubmit = "提交"

/** 提交成功轻提示。 */
const val ApplySentToast = "已提交，等待审核"

/** 提交失败兜底提示。 */
const val ApplyFailedToast = "提交失败，请稍后重试"

/** 流程说明。 */
const val ApplyNoteQueue =
  "申请提交后进入人工审核队列，编辑在这一条上直接回复；不通过会写明原因。"

/** 由登录态与自己的作者状态推出申请阶段，决定表单开/关与行条显示。被拒可重申。 */
fun applyStageOf(sessionToken: String, state: MyAuthorState?): ApplyStage = when {
  // An empty token wins over any state, so even a known author sees SignedOut.
  sessionToken.isEmpty() -> ApplyStage.SignedOut
  // Author is checked before the application status, so an author whose application still reads
  // "pending" lands in Author. A null state falls through to None.
  state?.isAuthor == true -> ApplyStage.Author
  // Statuses are compared as exact strings, so any other value, such as "approved" without
  // isAuthor, gives None and opens the form again.
  state?.application?.status == "pending" -> ApplyStage.Pending
  state?.application?.status == "rejected" -> ApplyStage.Rejected
  else -> ApplyStage.None
}

/** 能不能填表：无申请 / 被拒（可重申）才填；待审 / 作者 / 未登录全关。 */
fun applyFormOpen(stage: ApplyStage): Boolean =
  stage == ApplyStage.None || stage == ApplyStage.Rejected

/** 提交按钮前置：表单开着、笔名非空、不在发送中。 */
fun applySubmittable(stage: ApplyStage, penName: String, sending: Boolean): Boolean =
  applyFormOpen(stage) && penName.isNotBlank() && !sending

/** 每个阶段一句说明。 */
fun applyLeadOf(stage: ApplyStage): String = when (stage) {
  // The when has no else and covers every ApplyStage, so adding a stage means adding a lead here.
  ApplyStage.SignedOut -> ApplyLeadSignedOut
  ApplyStage.Pending -> ApplyLeadPending
  ApplyStage.Author -> ApplyLeadAuthor
  ApplyStage.Rejected -> ApplyLeadRejected
  ApplyStage.None -> ApplyLeadNone
}

/** 进度/结果行条：待审=笔名+日；被拒=编辑理由；作者=作者名；其余 null（不渲染）。 */
fun applyStatusOf(stage: ApplyStage, state: MyAuthorState?): ApplyStatus? {
  val app = state?.application
  return when (stage) {
    ApplyStage.Pending -> ApplyStatus(
      title = ApplyStatusPending,
      subtitle = pendingSubtitle(app?.penName.orEmpty(), app?.createdAt.orEmpty()),
    )
    // A null or blank review note falls back to ApplyStatusNoReason, so the rejected row never has
    // an empty subtitle.
    ApplyStage.Rejected -> ApplyStatus(
      title = ApplyStatusRejected,
      subtitle = app?.reviewNote?.takeIf { it.isNotBlank() } ?: ApplyStatusNoReason,
    )
    // If the author or the name is null, the subtitle is empty but the row is still built.
    ApplyStage.Author -> ApplyStatus(
      title = ApplyStatusAuthor,
      subtitle = state?.author?.name.orEmpty(),
    )
    else -> null
  }
}

/**
 * Drops empty parts before joining with " · ": pen name "Ann" plus a date gives "Ann · " followed
 * by the yearDay result. An empty pen name leaves only that result, and both empty gives "".
 * yearDay is only called on a non-empty createdAt.
 */
private fun pendingSubtitle(penName: String, createdAt: String): String =
  listOf(penName, createdAt.takeIf { it.isNotEmpty() }?.let { yearDay(it) }.orEmpty())
    .filter { it.isNotEmpty() }
    .joinToString(" · ")
