package xyz.belrolor.app.ui.settings

/** 专栏申请的阶段：未登录、未申请、审核中、被拒、已是作者。 */
enum class ApplyStage { SignedOut, None, Pending, Rejected, Author }
