/*
 * Runs the radio MIDlet's start-up: the constructor starts a MIDI intro from a bundled resource,
 * prepares a second player (setting singlePlayer if that fails) and loads a saved setting from the
 * record store. startApp asks AdService for the activation state and either shows the splash
 * screen or builds an activation form with an optional banner, an 8-digit code field and the PID.
 * Command handlers activate, exit or follow the banner link, and a static log buffer collects
 * errors for showLog.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class StreamingRadio extends MIDlet implements CommandListener, ItemCommandListener
{
	public static	Display		display;
	public static	MIDlet		midlet;
	public static	Player		introPlayer = null;		/* background music while loading data */
	public static	Player		stationPlayer = null;
	/**
	 * Set when the second player cannot be created, so one player must serve both intro and
	 * station audio.
	 */
	public static	boolean		singlePlayer = false;
	
	private	SplashScreen			splashScreen;
	private static Form				infoForm;
	private static StringBuffer		logBuffer = new StringBuffer();
	/**
	 * Holds "NULL" until a stored setting is loaded or saved.
	 */
	public static String			savedSetting="NULL";
	private Form					activationForm;
	private TextField				codeField;
	private static String			pid;
	public	static	FrameCycle		banner=null;			/* Banner for advertising */
	private Command activateCommand = new Command("Activate", Command.ITEM, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private Command debugCommand = new Command("Debug", Command.EXIT, 1);
	private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);
	
	public StreamingRadio()
	{
		midlet = this;
		
		infoForm = new Form("INFO");
		infoForm.addCommand(exitCommand);
		infoForm.setCommandListener(this);
		
		try
		{
			/* Play background music while loading station data */
			introPlayer = Manager.createPlayer( getClass().getResourceAsStream("/loading1.mid"),"audio/midi");
			// Realizing and prefetching before start acquires the player's resources up front.
			introPlayer.realize();
			introPlayer.prefetch();
			introPlayer.start();
		}
		catch(Exception e)
		{
			// On failure, the supported content types and protocols are logged to help diagnose.
			logCapabilities();
			log("In StreamingRadio(): loadPlayer "+e.toString());
		}
		
		try
		{
			stationPlayer = Manager.createPlayer( getClass().getResourceAsStream("/loading2.mid"),"audio/midi");
			stationPlayer.realize();
			stationPlayer.prefetch();
		}
		catch(Exception e)
		{
			/* 
			 * No second player available,
			 * use single player to play intro music and station music
			 */
			singlePlayer = true;
			log("In StreamingRadio(): stationPlayer - singlePlayer is true "+e.toString());
		}
		
		/* Load setting saved in RecordStore */
		try
		{
			RecordStore rs = RecordStore.openRecordStore("MySetting",true);			
			// Only a store holding exactly one record is read; saveSetting recreates the store
			// with one record, which gets ID 1.
			if (rs.getNumRecords()==1)
			{
				byte[]	data = rs.getRecord(1);
				savedSetting = new String(data);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			log(e.toString());
		}
	}	
	
	
	public void startApp()
	{
		display = Display.getDisplay(this);
		splashScreen = new SplashScreen(display);
		
		/* Check activation state */
		pid = AdService.getActivationState(true); 
		// OK and TRIAL go straight to the splash screen; any other state shows the activation
		// form.
		if ((pid=="OK")||(pid=="TRIAL"))
		{
			/* Activated successfully */
			display.setCurrent(splashScreen);
		}
		else
		{
			/* Activation form */
			banner = AdService.loadBanner(pid,2);
			activationForm = new Form("Activation");
			if (banner!=null)
			{
				ImageItem imageItem=new ImageItem(null,banner.nextFrame(),Item.LAYOUT_CENTER,null,Item.HYPERLINK);
				imageItem.setItemCommandListener(this);
				imageItem.setDefaultCommand(adLinkCommand);
				activationForm.append(imageItem);
			}
			codeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
			activationForm.append(codeField);
			activationForm.append(new StringItem(null, "PID: "+pid+"\n"));
			activationForm.append("Like this product? Buy the activation code $1.99 from http://www.radioapp.example");
			activationForm.addCommand(activateCommand);
			activationForm.addCommand(exitCommand);
			activationForm.setCommandListener(this);
			display.setCurrent(activationForm);
		}
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		display = null;
		System.gc();
	}
	
	public void commandAction(Command c, Item item)
	{
		if (c==adLinkCommand)
		{
			try
			{
				AdService.prepareAdLink();
				// banner.name is opened as the link, and the MIDlet exits whether or not the
				// request succeeded.
				platformRequest(banner.name);
			}
			catch (Exception e){}
			destroyApp(true);
			notifyDestroyed();
		}
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (c==activateCommand)
		{
			// The field holds at most 8 numeric characters, so this demands exactly 8.
			if (codeField.size()!=8)
			{
				Alert alert = new Alert("Activation Code", "Activation Code should be 8 digits", null, AlertType.ERROR);
				alert.setTimeout(3000);
				display.setCurrent(alert);
				return;
			}
			String code = codeField.getString();
			String testCode = AdService.getActivationCode(pid);
			boolean activated = false;
				
			// The entered code must match the one AdService derives from the PID; on a match the
			// activation is saved.
			if (code.equals(testCode))
			{
				activated = true;
				AdService.saveActivation(pid,testCode,10);
			}

			if (activated)
			{
				display.setCurrent(splashScreen);
			}
			else
			{
				Alert alert = new Alert("Activation Code", "Invalid activation code", null, AlertType.ERROR);				
				alert.setTimeout(2000);
				display.setCurrent(alert);				
			}
		}
		else if (c==exitCommand)
		{
			try
			{
				// Fails if the intro player was never created; the exception is ignored so exit
				// still proceeds.
				introPlayer.stop();
			}
			catch(Exception e){}
			destroyApp(false);
			notifyDestroyed();
		}
		else if (c==debugCommand)
		{
			showLog("");
		}
	}
	
	private static void log(String message)
	{
		// Kept in memory only; showLog displays it.
		logBuffer.append(message+"\n");
	}
	
	public  static void showLog(String message)
	{
		// Replaces the form content with the whole log followed by message.
		infoForm.deleteAll();
		infoForm.append(logBuffer.toString()+"\n"+message);
		display.setCurrent(infoForm);
	}
	
	public  static void logCapabilities()
	{
		/* Developer Helper */
		String	st[] = Manager.getSupportedContentTypes(null);
		String	sp[] = Manager.getSupportedProtocols(null);
		
		log("\nSupportedContentTypes:");
		for(int i=0;i<st.length;i++)
		{
			log(st[i]);
		}
		
		log("\nSupportedProtocols:");
		for(int i=0;i<sp.length;i++)
		{
			log(sp[i]);
		}
		
		log("\nStreamableContent:");
		log(System.getProperty("streamable.contents"));
	}
	
	public static void saveSetting(String setting)
	{
		try
		{
			// Deleting the old store first leaves exactly one record after the add, as the
			// constructor expects.
			String[] list = RecordStore.listRecordStores();
			
			/* Delete old RecordStore */
			
			if (list != null)
			{
				try
				{
					RecordStore.deleteRecordStore("MySetting");
				}
				catch (Exception e)
				{
					log(e.toString());
				}
			}
			
			RecordStore rs = RecordStore.openRecordStore("MySetting", true);
			
			// Updated before writing, so the in-memory value changes even if the write fails.
			savedSetting = setting;
			byte [] data = setting.getBytes();
			try
			{
				rs.addRecord(data,0,data.length);
			}
			finally
			{
				// Closed in finally so the store is released even when addRecord throws.
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			log(e.toString());
		}
	}
}
