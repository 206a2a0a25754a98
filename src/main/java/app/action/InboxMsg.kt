package app.action

/**
 * The names the home screen sends inbox actions under.
 */
object InboxMsg {
    val GetInbox = InboxAction.GetInboxStart
    val Refresh = InboxAction.RefreshInboxStart
}
