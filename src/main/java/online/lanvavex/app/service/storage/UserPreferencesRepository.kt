/*
 * Provides the user settings repository, built from a context.
 */
package online.lanvavex.app.service.storage

import android.content.Context
import online.lanvavex.app.data.repository.UserSettingsRepository

class UserPreferencesRepository(context: Context) : UserSettingsRepository
