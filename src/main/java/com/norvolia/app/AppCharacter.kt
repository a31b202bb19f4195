/*
 * Immutable data holder for one character: name, server, level, class and race identifiers, and
 * display values.
 */
package com.norvolia.app

data class AppCharacter(
    val guid: String,
    val serverId: Int,
    val characterName: String,
    val serverName: String,
    val level: Int,
    val classId: Int,
    val classColor: String,
    val raceId: Int,
    val raceIcon: String,
    val isMain: Boolean,
)
