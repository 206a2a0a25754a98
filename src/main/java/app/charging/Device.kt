/*
 * Device record whose private createdAt and uuid still count in equals, hashCode and toString.
 */
package app.charging

data class Device(
  val id: String,
  val platform: String?,
  val name: String,
  private val createdAt: Long,
  private val uuid: String,
)
