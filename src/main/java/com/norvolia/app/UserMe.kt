/*
 * Immutable value holder for one character's name, class, race, realm and level.
 */
package com.norvolia.app

data class UserMe(
    val characterName: String,
    val classColor: String,
    val classSlug: String,
    val raceIcon: String,
    val level: Int,
    val raceName: String,
    val realmName: String,
)
