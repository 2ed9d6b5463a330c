/**
 * Loads one stream chunk on its own thread: readFully fills the player's dataBuffer with
 * bufferSize bytes, then the load rate, chunk count and byte total are updated through
 * StreamPlayer's static helpers. The first chunk starts playback, and in double mode it prepares
 * player 0 first; later chunks in double mode prepare the idle player. Errors are logged and shown
 * on screen.
 */
final class StreamLoader implements Runnable
{
   private final StreamPlayer player;

   StreamLoader(StreamPlayer player)
   {
      this.player = player;
   }

   public final void run()
   {
      try
      {
         long t1 = System.currentTimeMillis();

         StreamPlayer.getInput(player).readFully(StreamPlayer.getDataBuffer(player));

         // Adding 1 keeps msec above zero for the rate division.
         int msec = (int)(System.currentTimeMillis() - t1) + 1;

         player.updateDisplay(StreamPlayer.getChunkCount(player), false);

         // For example, 49152 bytes in 3000 ms gives 393216*1000/3000/1024 = 128 kbps.
         StreamPlayer.setLoadRate(player, ((StreamPlayer.getBufferSize() << 3) * 1000 / msec / 1024));
         StreamPlayer.incrementChunkCount(player);

         StreamPlayer.addBytesLoaded(player, StreamPlayer.getBufferSize());

         player.log("D: " + StreamPlayer.getChunkCount(player) + " " + msec + 
                     " msec " + StreamPlayer.getLoadRate(player) + "kbps " + StreamPlayer.getBytesLoaded(player)/1024 + "kB");

         if (!StreamPlayer.isStarted(player))
         {
            StreamPlayer.setStarted(player, true);

            if (StreamPlayer.isSinglePlayer(player))
            {
               StreamPlayer.beginPlayFor(player);
            }
            else
            {
               // The first chunk in double mode goes to player 0; single mode prepares inside
               // beginPlay.
               StreamPlayer.preparePlayerFor(player, 0);
               StreamPlayer.beginPlayFor(player);
            }
         }
         else
         {
            if (!StreamPlayer.isSinglePlayer(player))
            {
               // Picks the idle player, so currentPlayer 1 gives 0.
               int id = (StreamPlayer.getCurrentPlayer(player) + 1) % 2;

               StreamPlayer.preparePlayerFor(player, id);
            }
         }
      }
      catch (Exception e)
      {
         player.log("In loadData(): " + e.toString());
         StreamPlayer.showErrorFor(player, "Error: loadData");
      }
      catch (OutOfMemoryError e)
      {
         player.log("In loadData() " + e.toString());
         StreamPlayer.showErrorFor(player, "OutOfMemoryError");
      }
   }
}
