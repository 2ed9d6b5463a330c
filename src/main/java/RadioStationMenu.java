/*
 * Presents a two-level station picker: a fixed list of genre categories, then the stations of the
 * chosen genre, and finally a StreamPlayer screen for the chosen station. The constructor builds
 * the category list and makes it current. commandAction then handles the commands from both lists.
 * Selecting a category fills four parallel arrays and a new station list through showStations, and
 * Play reads the selected index back into those same arrays.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Acts as the listener for the lists it builds. Its state is the current category's station data
 * plus the shared command objects.
 */
public final class RadioStationMenu extends Form implements CommandListener 

{
	/**
	 * Rebuilt on every category selection, so it always holds the stations of the most recently
	 * chosen category.
	 */
	private List stationList;
	/**
	 * Built once in the constructor and reused by Back, so returning to it keeps its previous
	 * selection.
	 */
	private List categoryList;
	/**
	 * Parallel arrays filled by showStations, where index i in each describes row i of
	 * stationList, so Play can use the list's selected index directly.
	 */
	private String[] name, host, path, bitrate;
	/**
	 * commandAction compares commands by identity, so these exact instances must be the ones
	 * attached to the lists.
	 */
	private Command exitCommand = new Command("Exit",  Command.EXIT, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command playCommand = new Command("Play", Command.ITEM, 1);
	private Command selectCommand = new Command("Select", Command.ITEM, 1);
	/**
	 * Kept only to be passed on to each StreamPlayer that is created.
	 */
	private int screenWidth, screenHeight;
	
	/**
	 * background is the icon for every station row and categoryIcon the icon for every category
	 * row.
	 */
	private Image background, categoryIcon;



	public RadioStationMenu (int screenWidth, int screenHeight)
	{
		super("Radio Station");
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		try	{
			// Resumes any player held in the shared static StreamingRadio.stationPlayer.
			// commandAction stops it again on every command.
			if (StreamingRadio.stationPlayer != null)
			{
		    	StreamingRadio.stationPlayer.start();
			}
			// Any exception from here on ends the constructor before setCurrent, so the category
			// list is not shown.
			background = Image.createImage("/bg.png");
			categoryIcon = Image.createImage("/cg.png");
			// These nine labels are matched by exact text in commandAction to choose a station
			// table.
			categoryList = new List ("Category", List.IMPLICIT);
			categoryList.append("[Urban]", categoryIcon);
			categoryList.append("[Talk]", categoryIcon);
			categoryList.append("[Country]", categoryIcon);
			categoryList.append("[Dance]", categoryIcon);
			categoryList.append("[Decades]", categoryIcon);
			categoryList.append("[Jazz]", categoryIcon);
			categoryList.append("[Rock]", categoryIcon);
			categoryList.append("[Top40]", categoryIcon);
			categoryList.append("[World]", categoryIcon);
			// In an IMPLICIT list, choosing an item fires selectCommand, which commandAction
			// treats as opening that category.
			categoryList.setSelectCommand(selectCommand);
				
			categoryList.addCommand(exitCommand);
			categoryList.setCommandListener(this);
			StreamingRadio.display.setCurrent(categoryList);
		} 
		catch (Exception e){ 
		}
	}


	/**
	 * Serves as the single listener for the category list and every station list, telling them
	 * apart only by which command arrived.
	 */
	public final void commandAction(Command cmd, Displayable disp) 
	{
		
		// Stops playback before handling any command, so Back and Select also silence the current
		// stream. If there is no player, the thrown exception is ignored.
		try {	StreamingRadio.stationPlayer.stop();}		
		catch(Exception e){}
			if (cmd == playCommand)
			{
				// num also indexes host, path and bitrate, because showStations filled them in the
				// order it appended rows. For example, the third row of Talk gives num 2 and the
				// third table entry.
				int num = stationList.getSelectedIndex();
				String title = stationList.getString(num);
				
				// Requests garbage collection twice before a new player is allocated.
				System.gc();
				Runtime.getRuntime().gc();
	
				
				// Host and path go to the player separately, exactly as stored in the table row,
				// together with the list and the row's displayed title.
				StreamPlayer streamPlayer = new StreamPlayer(
							stationList, title, host[num], path[num],
							bitrate[num], screenWidth, screenHeight
						);
				StreamingRadio.display.setCurrent(streamPlayer);
			}
			
			else if (cmd == backCommand)
			{
				StreamingRadio.display.setCurrent(categoryList);
			}
			
			else if (cmd == exitCommand)
			{
				// The display is cleared before notifyDestroyed, so any later use of
				// StreamingRadio.display sees null.
				StreamingRadio.display = null;
				StreamingRadio.midlet.notifyDestroyed();
			}
			else if (cmd == selectCommand)
			{
				// The category is identified by its label text, so these strings must match those
				// appended in the constructor. A label without a branch leaves the screen
				// unchanged.
				int categoryIndex = categoryList.getSelectedIndex();
				String category = categoryList.getString(categoryIndex);
				
				if(category.equals("[Urban]"))	
				{
					// Each row holds the name, the host with its port, the path and the bitrate
					// text, in the column order that showStations reads.
					String[][] urban = 
					{
						{"SKY FM-Classic Rap", "208.122.59.30:7696", "/","24kbps"},
						{"SKY FM-Urban Jamz", "208.122.59.30:7706", "/","24kbps"},
						{"SKY FM-Roots Reggae", "208.122.59.30:7074", "/","24kbps"},
						{"Smooth Beats", "205.188.215.228:8022", "/","32kbps"},
						{"Flow 103", "209.97.223.164:8000", "/", "24kbps"},
						{"Absolute Urban", "66.90.73.36:4000", "/", "96kbps"},
						{"HOT 108 JAMZ", "scfire-chi-aa05.stream.aol.com:80", "/stream/1071", "128kbps"},
						{"Power Hitz", "scfire-dll-aa03.stream.aol.com:80", "/stream/1044",	"128kbps"},
						{"Dirty South Online", "208.53.150.60:10030/", "/", "128kbps"},
						{"Radio Mic-Beatz", "208.53.138.69:9065", "/",	"128kbps"},
						{"DefJay Hip Hop", "sc1.streamfox.com:8000", "/", "128kbps"},
						{"DefJay Hip Hop", "sc1.streamfox.com:8000", "/", "128kbps"},
						{"1FM Urban Adult", "64.62.252.130:8023", "/", "128kbps"},
						{"1FM Urban Adult", "64.62.252.130:8023", "/", "128kbps"},
					};	
					// The label, brackets included, becomes the station list's title.
					showStations(urban, category);
				}
				else if(category.equals("[Talk]"))	
				{
					String[][] talk = 
					{	{"Alex Jones Show", "208.53.138.42:80", "/", "32kbps"},
						{"WBUR Talk", "wbur-sc.streamguys.com:80", "/",	"24kbps"},
						{"KXJZ Talk", "66.225.205.51:80", "/",	"24kbps"},
						{"WFED Talk", "38.116.132.31:9058", "/", "21kbps"},
						{"We The People Radio", "67.159.32.254:86", "/", "16kbps"},
						{"Power 106 Jamaica", "war.str3am.com:7550", "/",	"24kbps"},
						{"GCN Talk Radio", "64.72.126.49:3010", "/", "16kbps"},
					};	
					showStations(talk, category);
				}
				else if(category.equals("[Country]"))	
				{
					String[][] country = 
					{	{"Sky FM-Country", "82.96.64.7:8080", "/", "24kbps"},
						{"Classic Country", "130.166.72.1:8008", "/", "19kbps"},
						{"SomaFM Boot Liquor", "steady.somafm.com:7002", "/", "24kbps"},
						{"1FM Country", "38.99.68.236:8020", "/", "128kbps"},
						{"Always Country", "209.9.238.4:9298", "/", "80kbps"},
						{"Country, Western Swing", "38.96.148.19:8300", "/", "24kbps"},
					};	
					showStations(country, category);
				}
				else if(category.equals("[Dance]"))	
				{
					String[][] dance =
					{
						{"Radio DJ Porto", "82.102.13.202:9001", "/", "128kbps"},
						{"Deep Mix Moscow", "85.21.79.5:9045", "/",	"24kbps"},
						{"DeepInside DJ Sessions", "213.186.41.149:8014", "/", "32kbps"},
						{"DeepInside Soulful House", "213.186.41.149:8044", "/", "32kbps"},	
						{"SomaFM Beat Blender", "steady.somafm.com:8386", "/", "24kbps"},
						{"SomaFM Space Station", "steady.somafm.com:8202", "/", "32kbps"},
						{"DI Soulful House", "205.188.215.232:8016", "/", "96kbps"},
						{"DI Trance", "scfire-chi0l-1.stream.aol.com:80", "/stream/1003", "96kbps"},
						{"DI Vocal Trance", "cfire-ntc-aa03.stream.aol.com:80", "/stream/1065", "96kbps"},
						{"DI Chillout", "scfire-chi0l-1.stream.aol.com:80", "stream/1035", "96kbps"},
						{"DI House", "scfire-nyk-aa03.stream.aol.com:80", "/stream/1007", "96kbps"},
						{"DI Euro Dance", "scfire-chi0l-1.stream.aol.com:80", "/stream/1024", "96kbps"},
						{"DI Hard Dance", "scfire-ntc-aa03.stream.aol.com:80", "/stream/1025", "96kbps"},
						{"DI Gabber", "205.188.215.226:8006", "/", "96kbps"},
						{"DI Techno", "208.122.59.30:7204", "/", "96kbps"},
						{"DI Breaks", "205.188.215.225:8002", "/", "96kbps"},
					};	
					showStations(dance, category);
				}
				else if(category.equals("[Decades]"))	
				{
					String[][] old = 
					{	
						{"Sky FM-70's", "64.74.207.40:8638", "/", "24kbps"},
						{"Sky FM-80's", "212.23.5.99:8002", "/", "24kbps"},
						{"Club 977 80's", "205.188.215.229:8004", "/", "128kbps"},
						{"Wolf FM 70s/80s", "216.218.147.60:8035", "/", "56kbps"},
						{"Freestyle FM", "38.96.148.19:8360", "/", "32kbps"},
						{"More FM 90's", "nyc01.egihosting.com:6320", "/", "128kbps"},
						{"1FM 90's", "38.99.107.34:8065", "/", "128kbps"},
						{"1FM 80's", "208.122.59.30:7716", "/", "128kbps"},
						{"1FM New Wave", "216.66.69.100:6210", "/", "128kbps"},
					};	
					showStations(old, category);
				}
				else if(category.equals("[Jazz]"))	
				{
					String[][] jazz = 
					{	
						{"Jazz FM", "200.36.121.5:8400", "/", "24kbps"},
						{"Radio AI Latin Jazz", "200.36.121.3:9000", "/", "27kbps"},
						{"Swiss Groove", "swiss1.impek.tv", "/", "128kbps"},
						{"Smooth Vibes", "stream2141.init7.net", "/", "128kbps"},
						{"Sky FM-Modern Jazz", "160.79.128.62:6128", "/", "24kbps"},
						{"Sky FM-Smooth Jazz", "64.74.207.40:8042", "/", "24kbps"},
						{"SKY FM-Uptempo Smooth Jazz", "208.122.59.30:7716", "/", "24kbps"},
						{"SKY FM-Datempo Lounge", "208.122.59.30:7716", "/", "24kbps"},
					};	
					showStations(jazz, category);
				}
				else if(category.equals("[Rock]"))	
				{
					String[][] rock = 
					{
						{"Indie 103", "38.116.132.31:9010", "/", "96kbps"},
						{"Club One Radio", "sc1.spacialnet.com:18010", "/", "96kbps"},
						{"Sky FM-Indie Rock", "208.122.59.30:7726", "/", "24kbps"},
						{"Sky FM-Classic Rock", "160.79.128.40:7736", "/", "24kbps"},
						{"Sky FM-Alternative", "160.79.128.40:7756", "/", "24kbps"},
						{"Edge Radio", "sc4.spacialnet.com:12942", "/", "96kbps"},
						{"Soma FM-Pop Rocks", "steady.somafm.com:8076", "/", "24kbps"},
						{"Second Shifters", "dialup.secondshifters.com:8050", "/", "24kbps"},
						{"Psychedelic Rock", "209.51.162.163:2020", "/", "64kbps"},
					};	
					showStations(rock, category);
				}
				else if(category.equals("[Top40]"))	
				{
					String[][] current = 
					{
						{"Sky FM-Top Hits", "212.23.5.99:8006", "/", "24kbps"},
						{"Wild FM Radio", "67.130.81.18:9445", "/", "128kbps"},
						{"Radio Fotka", "213.251.129.32:82", "/", "96kbps"},
						{"Planet Hits Radio", "69.80.224.136:3550", "/", "96kbps"},
						{"EYE 97", "208.100.15.165:9107", "/", "56kbps"},
						{"Random Loveline", "66.254.105.246:8000", "/", "64kbps"},
					};	
					showStations(current, category);
				}
				else if(category.equals("[World]"))	
				{
					String[][] world =
					{	
						{"Live Ireland", "91.121.1.11:8080", "/", "56kbps"},
						{"Sky FM-World", "208.122.59.30:7676", "/", "24kbps"},	
						{"Japan-A-Radio", "209.9.227.165:8006", "/", "24kbps"},
						{"Mazaj.FM", "listen.radiomazaj.com:80", "/", "56kbps"},
						{"KMHER Radio", "212.72.165.25:9030", "/", "16kbps"},
						{"OK Radio", "72.36.131.2:8004", "/", "19kbps"},
					};	
					showStations(world, category);
				}
			}
	}
	
	/**
	 * Replaces the station arrays and the station list with those of one category and shows the
	 * new list. The previous list and arrays are discarded on each call.
	 */
	private final void showStations(String[][] stations, String title)	{
			Font categoryFont = Font.getFont(Font.FACE_SYSTEM, 
					Font.STYLE_BOLD, Font.SIZE_SMALL);
			// Sized from the table, so an empty table would give empty arrays and an empty list.
			name = new String[stations.length];
			host = new String[stations.length];
			path = new String[stations.length];
			bitrate = new String[stations.length];

			// Copies the columns 0 to 3 of each row into the arrays, so every row must have at
			// least four entries.
			for (int i= 0; i < stations.length; i++)
			{
				name[i] = stations[i][0]; 
				host[i] = stations[i][1];
				path[i] = stations[i][2];
				bitrate[i] = stations[i][3];
			}
			// A new List is created each time instead of clearing the old one, and it is given the
			// category label as its title.
			stationList = new List (title, List.IMPLICIT);
	        for(int cnt = 0; cnt < stations.length; cnt++)
	        { 
	           stationList.append(name[cnt], background);
	        } 
	        
			// Choosing a station fires playCommand, and Back returns to the category list built in
			// the constructor.
			stationList.setSelectCommand(playCommand);
			stationList.addCommand(backCommand);
			stationList.setCommandListener(this);
			// Fonts are set per element after all rows exist, because setFont addresses an already
			// appended index.
			for (int cnt= 0; cnt < stationList.size(); cnt++) 
			{
				stationList.setFont(cnt, categoryFont);
			}
			// Makes the new station list the current screen, replacing whatever was shown before.
			StreamingRadio.display.setCurrent(stationList);
	}
	

}
