import java.util.TimerTask;

/**
 * Timer task that hands control to SplashScreen each time it fires.
 */
final class RefreshTask extends TimerTask {

    private final SplashScreen poller;

    private RefreshTask(SplashScreen pPoller) {
        poller = pPoller;
    }

    public final void run() {
    	SplashScreen.openCategoryMenuFor(poller);
    }

    // Package-visible entry point for creating the task from SplashScreen
    RefreshTask(SplashScreen pPoller, SplashScreenAccess pAccess) {
        // The private constructor does the work; this is the only form code outside the class can
        // call.
        this(pPoller);
    }
}
