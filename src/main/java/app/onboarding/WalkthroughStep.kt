package app.onboarding

/** The walkthrough's page: the first, the one between, and the last. */
sealed class WalkthroughStep {
    object Start : WalkthroughStep()
    object Middle : WalkthroughStep()
    object End : WalkthroughStep()
}
