import java.util.TimerTask;

/**
 * Timer task that opens the splash screen's menu when it fires.
 */
final class TickerTask extends TimerTask
{
   private final SplashScreen ticker;

   TickerTask(SplashScreen ticker)
   {
      this.ticker = ticker;
   }

   public final void run()
   {
      SplashScreen.openCategoryMenuFor(ticker);
   }
}
