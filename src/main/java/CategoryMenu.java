/*
 * Builds the radio's two-level menu: a fixed list of nine genre labels and, once one is picked, a
 * list of that genre's stations read from a hard-coded table. Both lists send their commands back
 * to this one object. It keeps the chosen genre's station columns in parallel arrays, so the
 * selected list index can find the host, path and bitrate. Choosing a station stops any current
 * player and hands those values to a StreamCanvas. Back shows the genre list again, and Exit
 * clears the shared display reference and ends the MIDlet. The form itself is never put on screen
 * by this code; it serves as the shared command listener.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class CategoryMenu extends Form implements CommandListener {
   
    /**
     * stationList is rebuilt on each genre selection; categoryList is built once in the
     * constructor and reused whenever Back is pressed.
     */
    private List
        stationList,
        categoryList;
    /**
     * Index i in each array describes the same station, the i-th entry of stationList;
     * showStations replaces all four arrays together.
     */
    private String[] // parallel arrays
        stationNames,
        stationHosts,
        stationPaths,
        stationBitrates;
    private int screenWidth, screenHeight;
    private Image backgroundImage;
    /**
     * categoryIcon is drawn beside every genre label, while backgroundImage is reused as the icon
     * beside every station name.
     */
    private Image categoryIcon;

    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * playCommand and selectCommand are installed as the lists' select commands, so choosing an
     * entry of an implicit list fires them; commandAction tells them apart by reference.
     */
    private Command playCommand = new Command("Play", Command.ITEM, 1);
    private Command selectCommand = new Command("Select", Command.ITEM, 1);

    /**
     * The screen dimensions are only stored here. Restarting stationPlayer resumes any stream that
     * SplashScreen stopped just before constructing this menu.
     */
    public CategoryMenu(int screenWidth, int screenHeight) {
        super("Radio Station");
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // If either image fails to load, the exception is caught below and the genre list is not
        // shown, because setCurrent comes after the loads.
        try {

          // start the station player if there is one
          if (StreamingRadio.stationPlayer!=null)
               StreamingRadio.stationPlayer.start();

          // initialize images
          backgroundImage = Image.createImage("/bg.png");
          categoryIcon = Image.createImage("/cg.png");
              
          // create a List and set its attributes:
          categoryList = new List("Category", Choice.IMPLICIT);
          // These labels, brackets included, must match the string literals tested in
          // commandAction exactly, or selecting that genre does nothing.
          categoryList.append("[Urban]", categoryIcon);
          categoryList.append("[Talk]", categoryIcon);
          categoryList.append("[Country]", categoryIcon);
          categoryList.append("[Dance]", categoryIcon);
          categoryList.append("[Decades]", categoryIcon);
          categoryList.append("[Jazz]", categoryIcon);
          categoryList.append("[Rock]", categoryIcon);
          categoryList.append("[Top40]", categoryIcon);
          categoryList.append("[World]", categoryIcon);
          // Making selectCommand the select command means picking any genre fires it at this
          // listener instead of a default select action.
          categoryList.setSelectCommand(selectCommand);
          categoryList.addCommand(exitCommand);
          categoryList.setCommandListener(this);

          // make this the current display
          StreamingRadio.display.setCurrent(categoryList);
        }
        catch (Exception e) {
        }
  }

  public final void commandAction(Command c, Displayable d) {
    // Every command, including Back and Select, first stops the shared station player; a null
    // player or a failing stop is swallowed by the empty catch.
    try { StreamingRadio.stationPlayer.stop(); } catch (Exception e) {}
    if(c == playCommand) {
      // The selected index is valid for the parallel arrays because showStations appended one list
      // entry per array slot in the same order. For example, index 2 in Urban gives the third
      // row's host, path and bitrate.
      int index = stationList.getSelectedIndex();
      String stationname = stationList.getString(index);
      
      // Collection is requested twice so that unreachable objects, such as earlier station lists,
      // can be freed before the canvas allocates its own resources.
      System.gc();   
      Runtime.getRuntime().gc();
      
      // create the streaming canvas
      StreamCanvas streamCanvas = new StreamCanvas(this.stationList,
      stationname, stationHosts[index], stationPaths[index],
      stationBitrates[index]);

      // make it the current display
      StreamingRadio.display.setCurrent(streamCanvas);

    }
    else if (c == backCommand) {
      // return to the category list
      StreamingRadio.display.setCurrent(categoryList);

    }
    else if (c == exitCommand) {
      // destroy the application
      StreamingRadio.display = null;
      // The display reference is cleared before notifyDestroyed ends the MIDlet.
      StreamingRadio.midlet.notifyDestroyed();

    }
    else if (c == selectCommand){
      // getString returns the label appended in the constructor, so the chain below picks a table
      // by label text rather than by index.
      String category = categoryList.getString(categoryList.getSelectedIndex());
      
      if(category.equals("[Urban]")){
              // Each row is name, host:port, path, bitrate, matching the column order that
              // showStations copies; host and path are passed on to StreamCanvas unparsed.
              String [][] stations ={{"181.FM The Star 90s","mp3uplink.duplexfx.com:6012","/","32kbps"},
              {"Urban Adult","64.62.252.130:8023","/","128kbps"},
              {"Smooth Beats","205.188.215.228:8022","/","32kbps"},
              {"Flow 103","209.97.223.164:8000","/","24kbps"},
              {"1Mix Radio - Live","91.121.143.17:8002","/","32kbps"},
              {"1Mix Radio - House","91.121.143.17:8012","/","32kbps"},
              {"BigUpRadio Ska","69.22.167.171:8019","/","32kbps"},
              {"CBN Salvador","75.126.86.6:8080","/","32kbps"},       
              {"Mellesleg FM","195.228.254.168:8086","/","32kbps"},
              {"DefJay Hip Hop","sc1.streamfox.com:8000","/","128kbps"},
              {"Network Studio5","modem2.networkstudio5.com:8330","/","32kbps"},
              {"1FM Urban Adult","64.62.252.130:8023","/","128kbps"},
              {"RADIO CIDADE WEB (Pop)","redecidadeweb.no-ip.org:8080","/","32kbps"}};
              
              showStations(stations,category);
              
          }else if(category.equals("[Talk]")){
            String [][] stations = {{"TalkRadioX","sc2.streamingchoice.com:8300","/","24kbps"},
            {"WBUR Talk","wbur-sc.streamguys.com:80","/","24kbps"},
            {"WBUR Boston","205.234.188.21:80","/","24kbps"},
            {"WWOZ New Orleans","64.202.98.180:80","/","24kbps"},
            {"WXPN Live","205.234.206.35:80","/","24kbps"},
            {"Power 106 Jamaica","war.str3am.com:7550","/","24kbps"},
            {"Wolf Pack Radio","208.53.158.48:8328","/","24kbps"}};
            showStations(stations,category);
           
          }else if(category.equals("[Country]")){
            // A repeated row becomes a second list entry with its own index, so both entries play
            // the same stream.
            String [][] stations = {{"181.FM Kickin Country","mp3uplink.duplexfx.com:6102","/","32kbps"},
            {"181.FM Real Country","mp3uplink.duplexfx.com:6034","/","32kbps"},
            {"radioio Alt Country","2917a.mp3.lga6.us.voxel.net:8094","/","32kbps"},
            {"Country Music USA","chicago7.thepuremix.com:8048","/","128kbps"},
            {"SomaFM Boot Liquor","steady.somafm.com:7002","/","24kbps"},
            {"Country, Western Swing","38.96.148.19:8300","/","24kbps"},
            {"LAs HOT Country","72.20.6.90:8074","/","24kbps"},
            {"Country, Western Swing","38.96.148.19:8300","/","24kbps"}};
            showStations(stations,category);
          }
          
          else if(category.equals("[Dance]")){
            // Rows whose path is not "/" ask the host for a specific stream path instead of the
            // server root.
            String [][] stations = {{"extravadances","88.191.75.10:8010","/","24kbps"},
            {"radioio Dance Hits","2917a.mp3.lga6.us.voxel.net:8644","/","32kbps"},
            {"BestDance.FM","radio-tochka.com:4555","/","24kbps"},
            {"BigUpRadio Dancehall","69.22.167.174:8003","/","32kbps"},
            {"SomaFM Beat Blender","steady.somafm.com:8386","/","24kbps"},
            {"SomaFM Space Station","steady.somafm.com:8202","/","32kbps"},
            {"DI Soulful House","205.188.215.232:8016","/","96kbps"},
            {"CFXRNetRadio Dance","74.52.8.138:6098","/","32kbps"},
            {"Diva Radio Disco","88.191.16.70:7010","/","32kbps"},
            {"Diva Radio Funk","88.191.16.70:7000","/","32kbps"},
            {"181.FM The Box","mp3uplink.duplexfx.com:6024","/","32kbps"},
            {"DI Hard Dance","scfire-ntc-aa03.stream.aol.com:80","/stream/1025","96kbps"},
            {"DI Gabber","205.188.215.226:8006","/","96kbps"},
            {"DI Breaks","205.188.215.225:8002","/","96kbps"}};
            showStations(stations,category);
          }
          else if(category.equals("[Decades]")){
            String [][] stations = {{"Hard Rockin 80s","64.202.98.133:9130","/","24kbps"},
            {"radioio 70s Pop","208.122.36.11:8404","/","32kbps"},
            {"radioio 80s Pop","208.122.36.11:8214","/","32kbps"},
            {"radioio 90s Pop","2917b.mp3.lga6.us.voxel.net:8704","/","32kbps"},
            {"radioio 70s Rock","208.122.36.11:8384","/","32kbps"},
            {"radioio 80s New Wave","2917a.mp3.lga6.us.voxel.net:8194","/","32kbps"},
            {"radioio 80s Rock","2917b.mp3.lga6.us.voxel.net:9284","/","32kbps"},
            {"radioio 90s Rock","2917b.mp3.lga6.us.voxel.net:8964","/","32kbps"},
            {"Wolf FM 70s/80s","216.218.147.60:8035","/","56kbps"},
            {"Wolf FM 70s/80s","216.218.147.60:8035","/","56kbps"},
            {"SKY FM All 70s Hits","64.74.207.40:8638","/","24kbps"},
            {"1FM 90's","38.99.107.34:8065","/","128kbps"},
            {"1FM New Wave","216.66.69.100:6210","/","128kbps"}};
            
            showStations(stations,category);
           }
           else if(category.equals("[Jazz]")){
            String [][] stations = {{"Hocking Radio","radio.kchost.net:7980","/","24kbps"},
            {"TSF Jazz","broadcast.infomaniak.net:80","/tsfjazz-high.mp3","128kbps"},
            {"Jazz.FM91","216.123.189.13:8000","/","48kbps"},
            {"Swiss Groove","swiss1.impek.tv:80","/","128kbps"},
            {"Smooth Vibes","stream2141.init7.net:80","/","128kbps"},
            {"Sky FM-Smooth Jazz","64.74.207.40:8042","/","24kbps"},
            {"1-One Nation FM Smooth Jazz and Oldies","mega6.radioserver.co.uk:8196","/","32kbps"},
            {"radioio Real Jazz","2917a.mp3.lga6.us.voxel.net:8284","/","32kbps"},
            {"radioio Vocal Jazz","2917b.mp3.lga6.us.voxel.net:8924","/","32kbps"},
            {"radioio Smooth Jazz","2917a.mp3.lga6.us.voxel.net:8504","/","32kbps"}};
            showStations(stations,category);
          }
          else if(category.equals("[Rock]")){
            String [][] stations = {{"BigUpRadio LoversRock","69.22.167.170:8023","/","32kbps"},
            {"Club One Radio","sc1.spacialnet.com:18010","/","96kbps"},
            {"radioio Women In Rock","2917a.mp3.lga6.us.voxel.net:9224","/","32kbps"},
            {"181.FM Rock 181","mp3uplink.duplexfx.com:6008","/","32kbps"},
            {"181.FM Rock 40","mp3uplink.duplexfx.com:6028","/","32kbps"},
            {"All Southern Rock","allsouthernrock.net:8002","/","32kbps"},
            {"Soma FM-Pop Rocks","steady.somafm.com:8076","/","24kbps"},
            {"Second Shifters","dialup.secondshifters.com:8050","/","24kbps"},
            {"Psychedelic Rock","209.51.162.163:2020","/","64kbps"},
            {"Women Rock Radio","66.232.117.225:8168","/","24kbps"},
            {"MoreFM Classic Rock","96.9.147.165:8024","/","24kbps"}};
              showStations(stations,category);
            
          }
          else if(category.equals("[Top40]")){
            String [][] stations = {{"GUS.FM","67.159.44.161:8108","/","128kbps"},
            {"Life FM","radio.internode.on.net:8042","/","32kbps"},
            {"Radio Studio 102.4 FM","195.182.132.18:8240","/","32kbps"},
            {"SOMA Illinois Street Lounge","steady.somafm.com:8502","/","32kbps"},
            {"Stop and Go Radio","65.127.124.50:8000","/","24kbps"},
            {"The Phoenix","87.117.228.94:7300","/","24kbps"}};
              
              showStations(stations,category);
          }
          else if(category.equals("[World]")){
            String [][] stations = {{"Deep Mix Moscow Radio","85.21.79.5:9045","/","24kbps"},
            {"Demsang Vietnam","216.151.131.157:80","/","24kbps"},
            {"Radio M-Marketing","195.222.33.217:8026","/","128kbps"},
            {"Akash Radio London","78.129.201.228:8060","/","24kbps"},
            {"Japan-A-Radio","209.9.227.165:8006","/","24kbps"},
            {"TeluguOne TORI India","38.101.195.5:8132","/","32kbps"},
            {"YAMC Singapore","85.25.147.121:443","/","40kbps"},
            {"m2o live - Italia","213.92.19.28:80","/","128kbps"},
            {"Colorado Public Radio","pubint.ic.llnwd.net:80","/stream/pubint_kunc","24kbps"}};
            
            showStations(stations,category);
          }
      }
    }
   // a help method that sets up the stations
    private void showStations(String [][]stations, String category){
          //create the smaller font
      Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
      Font.SIZE_SMALL);

      // station names
      this.stationNames = new String[stations.length];
      // streaming hosts
      this.stationHosts = new String[stations.length];
      // paths
      this.stationPaths = new String[stations.length];
      // bitrates
      this.stationBitrates = new String[stations.length];

      // Every row needs at least four elements, or reading the fourth column throws; an empty
      // table yields an empty station list that still shows Back.
      for (int i=0; i<this.stationNames.length; i++) {
      this.stationNames[i] = stations[i][0];
      this.stationHosts[i] = stations[i][1];
      this.stationPaths[i] = stations[i][2];
      this.stationBitrates[i] = stations[i][3];
      }

      // create the station list
      this.stationList = new List(category, Choice.IMPLICIT);

      // add station names to list
      for (int i=0; i<this.stationNames.length; i++) {
      // Entries are appended in array order, which keeps list index and array index aligned for
      // commandAction.
      this.stationList.append(this.stationNames[i],
      this.backgroundImage);
      }

      // add commands
      this.stationList.setSelectCommand(playCommand);
      // Back on the station list returns to the categoryList built in the constructor, so the
      // genre list is never recreated.
      this.stationList.addCommand(backCommand);
      // link command listener
      this.stationList.setCommandListener(this);

      // set the fonts for the list
      for(int i=0; i<this.stationList.size(); i++) {
      // setFont takes an element index, so it is applied per entry after all entries exist.
      this.stationList.setFont(i, smallFont);
      }

      // make the station list the current display
      StreamingRadio.display.setCurrent(this.stationList);
    
  }
}
