/*
 * Declares a user settings repository type that has no members.
 */
package online.lanvavex.app.data.repository

interface UserSettingsRepository
