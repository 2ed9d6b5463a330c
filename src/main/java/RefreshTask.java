/*
 * Timer task that calls SplashScreen.openCategoryMenuFor on its splash screen when fired.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    private final SplashScreen splash;

    RefreshTask(SplashScreen pSplash) {
        splash = pSplash;
    }

    public final void run() {
    	SplashScreen.openCategoryMenuFor(splash);
    }
}
