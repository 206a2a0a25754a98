package app.context

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Wraps an activity's base context so its resources use the app's language: Slovak on a Slovak
 * device, English everywhere else. Activities call it from attachBaseContext.
 */
object ContextWrapping {
	fun appLocale(device: Locale): Locale = if (device.language == "sk") Locale("sk") else Locale.ENGLISH

	fun wrap(base: Context): Context {
		val configuration = Configuration(base.resources.configuration)
		configuration.setLocale(appLocale(configuration.locales[0]))
		return base.createConfigurationContext(configuration)
	}
}
