package xyz.belrolor.app.ui.common

/** Asset name of the logo animation. */
const val LogoAnimationAsset = "logo_animation.json"

/** Width-to-height aspect ratio of the logo animation. */
const val LogoAnimationAspect = 2.7949526f
