/*
 * Holds a nullable Uri as a data class with value-based equality.
 */
package photo

import android.net.Uri

data class UriWrapper(val uri: Uri?)
