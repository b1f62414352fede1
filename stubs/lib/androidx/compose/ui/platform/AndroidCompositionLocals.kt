// Stand-in for Jetpack Compose for Android's LocalContext and LocalConfiguration (in ui-android,
// Google Maven only; the desktop jar has neither). setContent (androidx.activity.compose) provides
// them: the activity and its configuration.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

val LocalConfiguration = staticCompositionLocalOf<Configuration> {
    error("CompositionLocal LocalConfiguration not present")
}
