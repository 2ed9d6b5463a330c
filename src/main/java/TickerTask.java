/*
 * When the timer fires, calls SplashScreen.openCategoryMenuFor on the stored splash screen.
 */
import java.util.TimerTask;

final class TickerTask extends TimerTask
{
   private final SplashScreen splash;

   TickerTask(SplashScreen splash)
   {
      this.splash = splash;
   }

   public final void run()
   {
      SplashScreen.openCategoryMenuFor(splash);
   }
}
