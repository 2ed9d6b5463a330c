import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas{
    private Image logo = null;
    private Timer timer = new Timer();
    private volatile int screenWidth, screenHeight;
    private boolean menuOpened = false;

    /**
     * Construct the splash screen
     */
    public SplashScreen(Display display) {
        // Full-screen mode makes getWidth and getHeight cover the whole display.
        setFullScreenMode(true);
    }

    /**
     * Action for key pressed
     */
    protected final void keyPressed(int code) {
        openCategoryMenu(); 
    }
    
    /**
     * The screen size is captured only here, so the menu gets zero sizes if it opens before the
     * first paint.
     */
    protected final void paint(Graphics g) {
        //try to load the splash screen image and draw it          
        try {
            screenWidth = getWidth();
            screenHeight = getHeight();
            g.setColor(255,255,255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The logo is reloaded on every repaint.
            logo = Image.createImage("/logo.png");
            g.drawImage(logo,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
              Font.SIZE_SMALL));
            g.setColor(128,128,128);
            // The version text sits 40 pixels above the centre, over the centred logo.
            g.drawString("StreamingRadio v2.1",getWidth()/2,getHeight()/2-40,Graphics.TOP|Graphics.HCENTER );
            g.drawString("www.streamapp.example",getWidth()/2,getHeight(),Graphics.BOTTOM|Graphics.HCENTER);

        }
        catch ( IOException e ) {
            System.out.println("Can't find logo!\n" + e.toString());
        }
    }
    protected final void pointerPressed( int x, int y ) {
        openCategoryMenu();   
    }
    
    protected final void showNotify() {
        // The menu opens on its own 5000 ms (5 seconds) after the splash becomes visible.
        timer.schedule(new RefreshTask(), 5000);
    }
    
    /**
     * The CategoryMenu constructor makes its own list current, so no reference needs to be kept.
     */
    private synchronized void openCategoryMenu() {
        // Cancelling the timer stops the pending task from opening the menu a second time after a
        // key or pointer press; the flag stops a task that is already running.
        if (menuOpened) return;
        menuOpened = true;
        timer.cancel(); 
        try { 
            // Any failure while stopping the players is ignored so the menu still opens.
            StreamingRadio.introPlayer.stop();
            if (StreamingRadio.stationPlayer !=null)
                  StreamingRadio.stationPlayer.stop();
          } catch (Exception e) {}
          
          // load the category menu
          new CategoryMenu(screenWidth,
                  screenHeight);
    }
    
    static void openCategoryMenuFor(SplashScreen splash) {
        splash.openCategoryMenu();
    }

      // inner class that handles pausing the splash screen
    private final class RefreshTask extends TimerTask {

    // close the splash screen after 5 seconds
    public RefreshTask() {
        
    }
    /**
     * Runs on the timer thread, not the UI event thread.
     */
    public final void run(){
       openCategoryMenu();
    }
    }
}
