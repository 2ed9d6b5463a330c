import java.util.TimerTask;

/**
 * Timer task that hands control to SplashScreen each time it fires.
 */
final class RefreshTask extends TimerTask {

    private final SplashScreen splash;

    private RefreshTask(SplashScreen pSplash) {
        splash = pSplash;
    }

    public final void run() {
    	SplashScreen.openCategoryMenuFor(splash);
    }

    // Package-visible entry point for creating the task from SplashScreen
    RefreshTask(SplashScreen pSplash, SplashScreenAccess pAccess) {
        // The private constructor does the work; this is the only form code outside the class can
        // call.
        this(pSplash);
    }
}
