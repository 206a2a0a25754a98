/*
 * Postal address record whose text form joins the street, number, city and country parts.
 */
package core

import androidx.annotation.Keep

@Keep
data class Address(
    val zip: String,
    val country: String,
    val code: String,
    val city: String,
    val number: String?,
    val street: String
) {

     /**
      * Zip and code are left out. Street "Main", number null, city "Oslo", country "" gives "Main,
      * Oslo".
      */
     override fun toString(): String =
             listOfNotNull(street, number, city, country)
                     .filterNot { it.isBlank() }
                     .joinToString()
}
