/*
 * Sealed root type; the help, inbox, news and photo action families extend it.
 */
package app.action

sealed class Action
