/*
 * Stages of registration; a default RegistrationState starts at Phone.
 */
package ru.minetix.app.ui.registration

enum class Step { Phone, Code, Pin, Profile, Creating, Done }
