/*
 * Says whether the info bar is hidden or shows one message.
 */
package app.news

import app.news.InfoBarMessage

sealed class InfoBarState {

    object Hidden : InfoBarState()
    data class Defined(val infoBarMessage: InfoBarMessage) : InfoBarState()

}
