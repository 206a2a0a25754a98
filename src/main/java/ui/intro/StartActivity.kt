/*
 * Routes the app at launch and shows no screen of its own. Depending on the preferences, it starts
 * the welcome and walkthrough screens, or it reads the session state. With no session, it shows
 * the welcome screen. With a session, it parses the intent's deeplink and picks the screens to
 * open by the link's host. It always finishes itself with no transition animation.
 */
package ui.intro

import android.content.Context
import android.os.Bundle
import androidx.core.net.toUri
import app.base.appOf
import app.charging.CarId
import app.charging.ConnectorId
import app.charging.EvseId
import app.charging.SessionState
import app.charging.getLastPayment
import app.charging.popWalkthrough
import app.charging2.startResultActivity
import app.charging3.startManualConnectorActivity
import app.data.prefs.TabPosition
import app.data.prefs.startMainActivity
import app.http.subscribeOnce
import app.news.InvoiceId
import app.news.Screen
import app.onboarding.DeeplinkType
import app.onboarding.startWalkthrough
import app.onboarding.startWelcome
import app.ui.automaticpayments.openRememberedCard
import app.ui.automaticpayments.startAutomaticPayments
import app.ui.invoice.openInvoiceDetail
import app.ui2.getDefaultPreferences
import app.context.ContextWrapping
import androidx.appcompat.app.AppCompatActivity
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

class StartActivity : AppCompatActivity() {
    /**
     * The base context is wrapped before the activity uses it, the same way the other intro
     * screens do.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapping.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            // When popWalkthrough returns true, the session state is not read, and welcome and
            // walkthrough start in that order.
            getDefaultPreferences().popWalkthrough() -> {
                startWelcome()
                startWalkthrough()
            }
            else -> {
                // The starts inside this callback come from the subscription, while finish runs as
                // soon as subscribeOnce returns, without waiting for the callback.
                appOf(this).sessionState()
                    .subscribeOnce { state ->
                        when (state is SessionState.EmptyState) {
                            true -> startWelcome()
                            false -> {
                                try {
                                    // Deeplinks may arrive with HTML-escaped ampersands
                                    val url = URLDecoder.decode(intent.dataString.orEmpty().replace("&amp;", "&"), StandardCharsets.UTF_8.name())
                                    val deeplink = url.toUri()
                                    when (deeplink.host) {
                                        DeeplinkType.CHARGING.deeplink -> {
                                            startMainActivity()

                                            // Path segments are read by position. For
                                            // "/a/E1/b/C1", index 1 gives E1 and index 3 gives C1.
                                            // A missing segment leaves that id null.
                                            val evseId = deeplink.pathSegments?.getOrNull(1)?.let { EvseId(it) }
                                            val connectorId = deeplink.pathSegments?.getOrNull(3)?.let { ConnectorId(it) }
                                            startManualConnectorActivity(evseId =  evseId, connectorId = connectorId)
                                        }
                                        DeeplinkType.PAYMENT.deeplink -> {
                                            startMainActivity(2)
                                            // Only the exact text "true" counts as success. An
                                            // absent or different value gives false.
                                            val result = deeplink.getQueryParameter("result") == "true"
                                            val evseId = deeplink.getQueryParameter("evseID")?.let { EvseId(it)  }
                                            val connectorId = deeplink.getQueryParameter("connectorID")?.let { ConnectorId(it) }
                                            val carId = deeplink.getQueryParameter("carID")?.let { CarId(it) }
                                            startResultActivity(
                                                result = result,
                                                evseId = evseId,
                                                connectorId = connectorId,
                                                carId = carId,
                                            )
                                        }
                                        DeeplinkType.INVOICE.deeplink -> {
                                            val paymentResult = deeplink.getQueryParameter("result") == "true"
                                            // If invoiceID is absent, the !! throws. The catch
                                            // below then opens only the main screen.
                                            val invoiceId = InvoiceId(deeplink.getQueryParameter("invoiceID")!!)
                                            // The target depends on the last visited screen. Any
                                            // other screen, or none, opens the main screen.
                                            when (getDefaultPreferences().getLastPayment()?.screen) {
                                                Screen.INVOICES_LIST -> {
                                                    startMainActivity(
                                                        3,
                                                        paymentResult,
                                                        TabPosition(3),
                                                    )
                                                }
                                                Screen.INVOICE_DETAIL -> {
                                                    startMainActivity()
                                                    openInvoiceDetail(invoiceId, paymentResult)
                                                }
                                                Screen.HOME -> {
                                                    startMainActivity(
                                                        null,
                                                        paymentResult,
                                                    )
                                                }
                                                else -> startMainActivity()
                                            }
                                        }
                                        DeeplinkType.REMEMBER_CARD.deeplink -> {
                                            val success = deeplink.getQueryParameter("result") == "true"
                                            startMainActivity(
                                                4
                                            )
                                            // The main screen always starts first. The card or
                                            // automatic-payments screen is added on top only if
                                            // the last stored payment came from one of them.
                                            when (getDefaultPreferences().getLastPayment()?.screen) {
                                                Screen.REMEMBER_CARD -> openRememberedCard(success)
                                                Screen.AUTOMATIC_PAYMENT -> this@StartActivity.startAutomaticPayments()
                                                else -> Unit
                                            }
                                        }
                                        else -> {
                                            startMainActivity()
                                        }
                                    }
                                } catch (e: Throwable) {
                                    startMainActivity()
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
            }
        }
        finish()
        // Zero for both animations means no transition is shown while this screen closes.
        overridePendingTransition(0, 0)
    }

}
