/*
 * Runs a three-page walkthrough pager backed by a file-private step subject that starts at Start
 * and is never reset in this file, so it outlives each screen and the pager reopens on the last
 * step held. Page swipes push a step into the subject, and every step emitted scrolls the pager
 * back to the matching page. Back events arriving on stepEvents move one step back or close the
 * screen at Start. The next card moves one step forward, and at End it opens Welcome. The card
 * binders fill a page's image, title and message.
 */
package app.onboarding

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import app.http.subscribeOnce
import app.http.observeWhileAttached
import app.http.whenAttached
import sk.zse.drive.R.id as ViewIds
import app.ui2.createAlertDialog
import app.ui2.hide
import app.ui2.dismissScreen
import app.ui2.string
import com.google.firebase.crashlytics.internal.common.CommonUtils
import me.relex.circleindicator.CircleIndicator
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import sk.zse.drive.R
import ui.intro.WalkthroughActivity

private val currentStep = BehaviorSubject.createDefault<WalkthroughStep>(WalkthroughStep.Start)

val stepEvents: PublishSubject<Unit> = PublishSubject.create()

/**
 * Stops at End, so repeated calls at End keep returning End.
 */
fun WalkthroughStep.next(): WalkthroughStep {

    return when (this) {
        WalkthroughStep.Start -> WalkthroughStep.Middle
        WalkthroughStep.Middle -> WalkthroughStep.End
        WalkthroughStep.End -> WalkthroughStep.End
    }

}

/**
 * Stops at Start; for example End goes to Middle, then to Start, then stays at Start.
 */
fun WalkthroughStep.previous(): WalkthroughStep {

    return when (this) {
        WalkthroughStep.Start -> WalkthroughStep.Start
        WalkthroughStep.Middle -> WalkthroughStep.Start
        WalkthroughStep.End -> WalkthroughStep.Middle
    }

}

fun Context.startWalkthrough() {
    startActivity(Intent(this, WalkthroughActivity::class.java))
}

fun View.bindWalkthrough() {

    whenAttached {

        // The rooted-device dialog is only informational; binding continues the same way on any
        // device.
        if (CommonUtils.isRooted()) {

            createAlertDialog(
                context,
                title = string(R.string.rooted_device_title),
                message = string(R.string.rooted_device_message),
                positiveButton = string(R.string.ok)
            )

        }

        // The adapter is assigned before the indicator is attached to this pager, so the indicator
        // can count its pages.
        findViewById<ViewPager>(ViewIds.wlk_pager).adapter = WalkthroughAdapter()
        findViewById<CircleIndicator>(ViewIds.wlk_indicator).setViewPager(findViewById(ViewIds.wlk_pager))
        findViewById<ViewPager>(ViewIds.wlk_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Position 0 becomes Start, 1 becomes Middle and any other index becomes End. The
                // new step reaches the observer below, which asks the pager for the page it
                // already shows.
                currentStep.take(1).subscribe {
                    currentStep.onNext(when (position) {
                        0 -> WalkthroughStep.Start
                        1 -> WalkthroughStep.Middle
                        else -> WalkthroughStep.End
                    })
                }
            }

        })

        // Page indexes here must match the mapping in onPageSelected, or a swipe and the resulting
        // scroll would disagree.
        observeWhileAttached(currentStep) {
            findViewById<ViewPager>(ViewIds.wlk_pager).setCurrentItem(when (it) {
                WalkthroughStep.Start -> 0
                WalkthroughStep.Middle -> 1
                WalkthroughStep.End -> 2
            })
        }

        observeWhileAttached(stepEvents) {
            // At Start a back event closes the screen (Welcome is below); otherwise it moves one
            // step back.
            currentStep.subscribeOnce {
                when (it) {
                    is WalkthroughStep.Start -> {
                        this@bindWalkthrough.dismissScreen()
                    }
                    else -> {
                        // For example, a back event at End pushes Middle, and the pager scrolls to
                        // page 1.
                        currentStep.onNext(it.previous())
                    }
                }
            }
        }

        // Welcome is opened before the step advances. Because End maps to End, a tap at End opens
        // Welcome and leaves the step at End.
        findViewById<CardView>(ViewIds.wlk_next).setOnClickListener {
            currentStep.subscribeOnce {
                when (it) {
                    is WalkthroughStep.End -> startWelcomeFromView()
                    else -> {}
                }
                currentStep.onNext(it.next())
            }
        }

    }

}

/**
 * Each card binder writes into the same three views, wlk_image, wlk_title and wlk_message, so one
 * page layout serves every card.
 */
fun View.bindChargingCard() {

    whenAttached {
        findViewById<ImageView>(ViewIds.wlk_image).setImageResource(R.drawable.empty_charging_card)
        findViewById<TextView>(ViewIds.wlk_title).setText(string(R.string.wlk_card_title))
        findViewById<TextView>(ViewIds.wlk_message).setText(string(R.string.wlk_card_message))
    }

}

/**
 * Uses the same views as the charging card, but with the electric-car image and texts.
 */
fun View.bindElectrocarCard() {

    whenAttached {
        findViewById<ImageView>(ViewIds.wlk_image).setImageResource(R.drawable.empty_charging_electrocar)
        findViewById<TextView>(ViewIds.wlk_title).setText(string(R.string.wlk_charging_title))
        findViewById<TextView>(ViewIds.wlk_message).setText(string(R.string.wlk_charging_message))
    }

}

/**
 * Uses the same views again, with the map image and the station texts.
 */
fun View.bindStationCard() {

    whenAttached {
        findViewById<ImageView>(ViewIds.wlk_image).setImageResource(R.drawable.empty_charging_map)
        findViewById<TextView>(ViewIds.wlk_title).setText(string(R.string.wlk_station_title))
        findViewById<TextView>(ViewIds.wlk_message).setText(string(R.string.wlk_station_message))
    }

}
