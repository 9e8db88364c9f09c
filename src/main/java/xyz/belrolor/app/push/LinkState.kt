/*
 * Names the four states a connection link can be in.
 */
package xyz.belrolor.app.push

enum class LinkState { Idle, Connecting, Live, Retry }
