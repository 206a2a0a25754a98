package app.launch

/** How the app is entered from the welcome screen. */
enum class StartMode { Guest }
