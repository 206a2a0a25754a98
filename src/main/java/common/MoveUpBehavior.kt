/*
 * CoordinatorLayout behavior that shifts its child upward by the part of a Snackbar that is on
 * screen.
 */
package common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.Snackbar
import kotlin.math.min

/**
 * Behavior that moves the view up so it stays above a shown Snackbar.
 */
class MoveUpBehavior(
    context: Context?,
    attributeSet: AttributeSet?
) : CoordinatorLayout.Behavior<View>(context, attributeSet) {

    /**
     * No-argument form for creating the behavior in code, without attributes.
     */
    constructor() : this(null, null)

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View,
                                        dependency: View): Boolean {
        // With a 100px-tall Snackbar at translationY 0, the child moves to -100; as the Snackbar
        // slides down to translationY 100, this reaches 0, and min stops it from going below 0.
        child.translationY = min(0.0, (dependency.translationY - dependency.height).toDouble()).toFloat()
        return true
    }

    /**
     * Only Snackbar layouts count as dependencies, so no other sibling moves the child.
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean =
            dependency is Snackbar.SnackbarLayout
}
