/*
 * Defines three mark shapes, tick, up arrow and slash, carrying no data.
 */
package tech.zenneria.callvault.ui.icons

enum class CloudMark { TICK, UP_ARROW, SLASH }
