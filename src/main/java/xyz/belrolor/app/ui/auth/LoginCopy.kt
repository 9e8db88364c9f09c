/*
 * Defines the user-facing Chinese strings for the sign-in screen, its email magic-link flow and
 * the account sign-out controls, as compile-time constants.
 */
package xyz.belrolor.app.ui.auth

// 登录文案。[LoginQuiet*]：全部栏目/快讯/日历都对未登录读者开放。

const val LoginTitle = "登录"
const val LoginLead = "未登录也可以读全部内容。"

const val LoginQuietTitle = "无需账号也能读"
const val LoginQuietBody = "全部栏目、快讯与日历都对未登录读者开放"

const val LoginWithGoogle = "使用 Google 继续"
const val LoginWithGoogleBusy = "正在打开 Google 登录页…"
const val LoginWithEmail = "使用邮箱继续"

const val LoginEmailLead = "输入邮箱，我们会发一封带登录链接的邮件。点链接即完成登录。"
const val LoginEmailLabel = "邮箱地址"
const val LoginSend = "发送"
const val LoginSending = "发送中…"
/**
 * The backslash before the dollar sign stops Kotlin string templating, so the text keeps %1$s as
 * positional format argument one, which takes the address.
 */
const val LoginSentTo = "已发送到 %1\$s，请查收邮件并点击登录链接。"
const val LoginBack = "返回"

const val LoginSentAck = "好"

const val LoginFootLegal = "条款与隐私"
const val LoginFootSite = "reader.example"

/** Hint that every surface is open while signed-out. */
const val AccountLoginHint = "未登录也可读全部内容"

const val AccountSignOut = "退出"
const val AccountSignedOut = "已退出登录"
