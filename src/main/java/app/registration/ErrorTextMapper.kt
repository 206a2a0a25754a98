/*
 * Renders each LoginError as its name, used when joining validation errors into text.
 */
package app.registration

internal object ErrorTextMapper : (LoginError) -> CharSequence {
  override fun invoke(error: LoginError): CharSequence = error.name
}
