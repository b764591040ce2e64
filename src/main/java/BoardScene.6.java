import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one stage's board state: the per-cell grids, the back buffer and the image and sprite
 * packs. Most of this is static, so loading a stage resets what the previous one left.
 */
public final class BoardScene implements TileRegions, Constants
{
   private BombermanCanvas game = null;
   private int mode = 0;
   
   private int difficulty2= 1;
   private boolean canAdvance = false;
   private boolean active = false;
   
   public static int drawY;
   
   // Size of the back buffer and its position on screen.
   public static int bufferWidth;
   public static int bufferHeight;
   public static int offsetX;
   public static int offsetY;
   
   private static int clipY2;
   
   private int frameCounter = 0;
   private int animationStep = 0;
   
   private static int flashTimer;
   private static int shakeTimer;
   
   private static int pageIndex = 0;
   private static int cameraShift = 0;
   
   private static int cellCols = 0;
   private static int cellRows = 0;
   
   public static int tileWidth = 0;
   public static int tileHeight = 0;
   
   private static byte[][] pendingEvents = new byte[32][3];
   
   /**
    * The four grids below and searchFlags all span cellCols by cellRows, one column and one row
    * more than the map. Only placeUnit sets that size.
    */
   private static short[][] tileFlags = null;		// accessed by column ([x][y])
   private static int[][] costs = null;		// accessed by column ([x][y])
   private static int[][] tileBackup = null;			// accessed by column ([x][y])
   private static byte[][] collisionMap = null;		// accessed by column ([x][y])
   
   /** Number of columns in the current map. */
   private static int mapWidth;
   
   /** Number of rows in the current map. */
   private static int mapHeight;
   
   private static int cameraX;
   private static int cameraY;
   
   private static short[] bitTable = new short[32];
   private static int pathQueueSize;
   
   private static int[] currentActor;
   private static int[][] searchFlags = null; // accessed by column ([x][y])
   
   private static int[][] levelData = new int[64][6];
   private static int nearestX;
   
   private static int[][] effectTable2 = new int[16][20];
   
   private int[][] matrix = new int[4][4];
   
   private static byte[] animTable;
   
   private int dragStartX = 0;
   private int dragStartY = 0;
   private int dragEndX = 0;
   private int dragEndY = 0;
   
   public static int cameraX2;
   public static int cameraY2;
   
   public static Image backBuffer;
   public static Graphics bufferGraphics;
   
   private static byte[] animIndex;
   private byte[] actionBuffer = new byte[32];
   
   private Image[] bgImages = null;
   private Image[] buttonImages = null;
   private Image[] panelImages = null;
   private Image[] itemImages = null;
   
   private int bgIndex = 0;
   private int menuCount = 0;
   private int pageCount = 0;
   private int baseTileSize = 0;
   
   private byte[] frameIndex = new byte[5];
   private int[] animationFrames;
   
   private SpriteAnimation[] sprites2 = null;
   private SpriteAnimation[] playerSprites = null;
   private SpriteAnimation[] effectSprites = null;
   
   private byte[][] bgTiles = null;
   private byte[] frameMap = null;
   
   private int spriteCount = 0;
   private int cacheCount = 0;
   
   private int[][][] animCache = null;
   public SpriteAnimation[] sprites = null;
   
   /**
    * Resizes the game buffer.
    */
   private void placeUnit(int cols, int rows, int tileSize)
   {
      // Resize game buffer.
      dragStartX = cols;
      // tileWidth and tileHeight must already hold the new stage's size, since dragEndX and
      // dragEndY are derived from them.
      dragStartY = rows;
      
      dragEndX = dragStartX * tileWidth;
      dragEndY = dragStartY * tileHeight;
      
      bufferWidth = cols * tileSize;
      bufferHeight = rows * tileSize;
      
      offsetX = 0;
      // Centres the buffer vertically within drawY. It goes negative when the map is taller than
      // drawY.
      offsetY = (drawY - bufferHeight) / 2;
      
      // The extra column and row let drawObjects and drawOverlay visit column index cols (their
      // loops use <=) without leaving the arrays.
      cellCols = cols + 1;
      cellRows = rows + 1;
      
      // Reallocates only when the size changes. Otherwise the existing arrays and image are
      // cleared and reused.
      if ((null == tileFlags) || (tileFlags.length != cellCols) || (tileFlags[0].length != cellRows))
      {  
         // The old buffer and grids are dropped before System.gc() so their memory can be
         // reclaimed before the new ones are allocated.
         backBuffer = null;
         bufferGraphics = null;
         
         tileFlags = null;		// accessed by column ([x][y])
         costs = null;		// accessed by column ([x][y])
         tileBackup = null;			// accessed by column ([x][y])
         collisionMap = null;		// accessed by column ([x][y])
         
         searchFlags= null; // accessed by column ([x][y])
         
         System.gc();
         
         backBuffer = Image.createImage(bufferWidth, bufferHeight);
         bufferGraphics = backBuffer.getGraphics();
         
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), 
                 backBuffer.getHeight());
         
         tileFlags = new short[cellCols][cellRows];		// accessed by column ([x][y])
         costs = new int[cellCols][cellRows];		// accessed by column ([x][y])
         tileBackup = new int[cellCols][cellRows];			// accessed by column ([x][y])
         collisionMap = new byte[cellCols][cellRows];		// accessed by column ([x][y])
         searchFlags = new int[cellCols][cellRows];
      }
      else
      {
         System.out.println(" just initiailze buffer ");
         
         for (int col = 0; col < cellCols; ++ col)
         {
            for (int row = 0; row < cellRows; ++ row)
            {
               tileFlags[col][row] = 0;
               costs[col][row] = tileBackup[col][row] = 0;
               collisionMap[col][row] = 0;
               searchFlags[col][row] = 0;
            }
         }  
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, backBuffer.getWidth(), 
                 backBuffer.getHeight());
      }
   }
   
   
   private void loadStage(int stageNo)
   {
      DataInputStream input = null;
      
      try
      {
         input = 
                 new DataInputStream(
                 getClass().getResourceAsStream("/m" + stageNo + ".bin"));
         // Skips a 4-byte header that is not used here.
         input.skip(4);
         
         game.setProgress(400);
         
         readStageData(input);
         
         game.setProgress(700);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      } 
      finally
      {
         try 
         { 
            if (null != input)
            { 
               input.close(); 
            } 
         }
         catch (Exception e1)
         { 
            
         }
      }
      // Order matters. linkSpriteImages2 needs both sprites2 and panelImages, and loadPlayer and
      // initAnimCache need sprites2.
      loadSprites();

      game.setProgress(800);
      loadSpriteImages();
      game.setProgress(850);
      linkSpriteImages2();
      game.setProgress(900);
      loadBackgrounds();
      loadAllResources();
      createEffectSprites();
      
      game.setProgress(950);
      loadPlayer();
      initAnimCache();
      loadSpecialImages();
   }
   
   private void readStageData(
           DataInputStream input) throws Exception
   {
      // Every header field is read as a signed byte, so stored values above 127 become negative.
      mapWidth = input.readByte();
      mapHeight = input.readByte();
      baseTileSize = input.readByte();
      bgIndex = input.readByte();
      
      short eventCount = input.readShort();
      short blockCount = input.readShort();  
      byte typesCount = input.readByte();
      menuCount = input.readByte();
      pageCount = input.readByte();
      
      animIndex[0] = input.readByte();
      animIndex[1] = input.readByte();
      animIndex[2] = input.readByte();
      
      // The file stores these five bytes in the order 0, 3, 1, 2, 4.
      frameIndex[0] = input.readByte();
      frameIndex[3] = input.readByte();
      frameIndex[1] = input.readByte();
      frameIndex[2] = input.readByte();
      frameIndex[4] = input.readByte();
      
      game.setProgress(450);
      
      // Initialize tile size and field size.
      pageIndex = baseTileSize;
      // tileWidth must be set before placeUnit, which multiplies by it.
      cameraShift = pageIndex >> 1;
      
      tileWidth = pageIndex;
      tileHeight = pageIndex;
      
      cameraX2 = (tileWidth * 2) / 3;
      cameraY2 = (tileHeight * 2) / 3;
      
      placeUnit(mapWidth, mapHeight, baseTileSize);
      
      for (int row = 0; row < mapHeight; ++ row)
      {
         for (int col = 0; col < mapWidth; ++ col)
         {
            tileFlags[col][row] = 0;
            
            // Empty cells get 0x0300, which is state 3 and id 0. drawOverlay only draws state 1
            // and drawObjects only state 2, so empty cells draw nothing.
            costs[col][row] = 
                    tileBackup[col][row] = getDistance(3, 0);
            
         }
      }
      
      for (int i = 0; i < 32; ++ i)
      {
         bitTable[i] = 0;
      }
      pathQueueSize = 0;
      
      // A zero first byte marks an event slot as free.
      for(int i = 0; i < 32; ++ i)
          pendingEvents[i][0] = 0;
      
      clearEnemies();
      
      game.setProgress(500);
      
      for (int i = 0; i < eventCount; ++ i)
      {
         
         // Each event record is 3 bytes: type, column, row. Coordinates must also be below the
         // map's column and row counts, or indexing throws and the rest of the load is abandoned.
         byte param2 = input.readByte();
         byte param1 = input.readByte();
         byte param0 = input.readByte();
         
         // Entries with negative coordinates are skipped.
         if (0 <= param1 && 0 <= param0)
         {
            // Type 3 is stored as the sign bit alone.
            tileFlags[param1][param0] = 
                    (param2 == 3) ? 
               (short) -32768 : param2;
         }
      }
      
      game.setProgress(550);
      
      for (int i = 0; i < blockCount; ++ i)
      {
         
         // Each block record is 5 unsigned bytes followed by a signed column and row. packObject
         // puts the first byte in the state field, the second in the extra field and the third in
         // the id field. For example, bytes 1, 2, 5 give 0x020105.
         int param3 = input.read();
         int param1 = input.read();
         int param4 = input.read();
         byte param5 = input.readByte();
         byte param6 = input.readByte();
         
         if (0 <= param5 && 0 <= param6)
         {              
            costs[param5][param6] =
                    tileBackup[param5][param6] =
                    
                    packObject(param3, param4, param1);
         }
      }      
      game.setProgress(600);
      
      for (int i = 0; i < typesCount; ++ i)
      {
         actionBuffer[i] = input.readByte();
      }     
      // Zero-terminates the list. typesCount may be at most 31 to fit the 32-byte buffer.
      actionBuffer[typesCount] = 0;
   }
   
   private static int getDistance(int cost, int direction)
   {
      // Cost goes in bits 8-15 and direction in bits 0-7. For example, (3, 0) gives 0x0300.
      return (cost << 8) & 0xff00 | direction & 0xff;
   }
   
   // Packs three bytes into one int: param in bits 16-23, col in 8-15, row in 0-7.
   private static int packObject(int col, int row, int param)
   {
      return ((param << 16) & 0x00ff0000) | 
              ((col << 8) & 0xff00) | (row & 0xff);
   }
   
   private static int extractId(int object)
   {
      return object & 0x000000ff;
   }
   
   private static int extractState(int object)
   {
      return (object >> 8) & 0x000000ff;
   }
   
   private static int extractExtra(int object)
   {
      return (object >> 16) & 0x000000ff;
   }
   
   private void loadPlayer()
   {
      // Loads once. A failed load leaves frameMap null, so the next call retries.
      if (null != frameMap)
      {
         return;
      }
      try
      {    	  
         frameMap = readResourceBytes("/_player.bin");
         
         // The first byte of the player file selects which sprite the four player copies are taken
         // from.
         byte param = frameMap[0];
         
         playerSprites = new SpriteAnimation[4];
         
         playerSprites[0] = sprites2[param].copy();
         
         playerSprites[1] = sprites2[param].copy();
         
         playerSprites[2] = sprites2[param].copy();
         
         playerSprites[3] = sprites2[param].copy();
         
         animationFrames = new int[4];
         
         int i = 0;
         do
         {
            // -1 marks a player slot with no frame chosen yet.
            animationFrames[i] = -1;
         }
         while ((++i) < 4);
      }
      catch (Exception e)
      {
      }
   }
   
   private void loadSprites()
   {
      if (null != sprites2)
      {
         return;
      }
      DataInputStream input = null;
      try
      {
         input = 
                 new DataInputStream(getClass().
                 getResourceAsStream("/_sprite.bin"));
         
         int param0 = input.readInt();
         
         // A count of zero or less leaves sprites2 null, and every later sprite step then returns
         // early.
         if (0 < param0)
         {
            sprites2 = new SpriteAnimation[param0];
                     
            for (int i = 0; i < param0; ++i)
            {
               // Each sprite record is preceded by 4 bytes that are skipped.
               input.skip(4);
               
               sprites2[i] = new SpriteAnimation(input);
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            if (null != input)
            {
               input.close();
               input = null;
            }
         }
         catch (Exception e)
         {
         }
      }
   } 
   
   private void linkSpriteImages2()
   {
      int k = 0;
      
      if (null == sprites2)
      {
         return;
      }
      for (int i = 0; i < sprites2.length; ++ i)
      {
         Image[] images = new Image[sprites2[i].spriteCount()];
         
         for (int j = 0; j < sprites2[i].spriteCount(); ++ j)
         {
            // panelImages is consumed sequentially. The pack must list each sprite's images in
            // sprite order, and its count must be at least the sum of all spriteCount() values.
            images[j] = panelImages[k++];
         }
         
         sprites2[i].images = images;
      }
   }
   
   private void createEffectSprites()
   {
      if (null != effectSprites)
      {
         return;
      }
      
      effectSprites = new SpriteAnimation[16];
      
      for (int i = 0; i < effectSprites.length; ++ i)
      {
         // All 16 effect sprites are copies of sprites[0], so that field must be set before a
         // stage loads.
         effectSprites[i] = sprites[0].copy();
      }
      
   }
   
   /**
    * Loads background tiles for the tile map. 
    * 
    */
   private void loadBackgrounds()
   {
      if (null != bgTiles)
      {
         return;
      }
      DataInputStream input = null;
      
      try
      {
         
         input = 
                 new DataInputStream(getClass().
                 getResourceAsStream("/_bg.bin"));   
         input.readInt();
         
         
         // Layout: a count byte, then a 4-byte-per-cell table that is skipped, then one record per
         // cell. Each record is width, height and n, followed by n triples of image index, x and
         // y.
         byte cells = input.readByte();
         
         input.skip(cells * 4);
         
         if (null == bgTiles)         
         {
            bgTiles = new byte[cells][];
            
            for (int i = 0; i < cells; ++ i)
            {
               
               byte param0 = input.readByte();
               byte param1 = input.readByte();
               byte param2 = input.readByte();
               
               bgTiles[i] = 
                       new byte[3 + 3 * param2];
               
               bgTiles[i][0] = param0;
               bgTiles[i][1] = param1;
               bgTiles[i][2] = param2;
               
               for (int j = 0; j < param2 * 3; j += 3)
               {
                  bgTiles[i][3 + j] = input.readByte();
                  bgTiles[i][4 + j] = input.readByte();
                  bgTiles[i][5 + j] = input.readByte();
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            if (null != input)
            {
               input.close();
               input = null;
            }
         }
         catch (Exception e)
         {
         }
      }
   }
   
   /**
    * Loads the enemy data.
    */
   private void loadEnemies()
   {
      if (null != animTable)
      {
         return;
      }
      try
      {
         animTable = readResourceBytes("/_enemy.bin");   
      }
      catch (Exception e)
      {
      }
   }
   
   private void loadSpriteImages()
   {
      if (null != panelImages)
      {
         return;
      }
      DataInputStream input = null;
      
      try
      {
         int param = 0;
         
         input = openPack("/_sprite.pak");
         
         // openPack leaves the pack's image count in spriteCount, which is read right after the
         // call.
         param = spriteCount;
         if (0 < param)
         {
            panelImages = new Image[param];
            
            for (int i = 0; i < param; ++ i)
            {
               panelImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            closeQuietly(input);
         }
         catch (Exception e)
         {
         }
      }
   }
   
   /**
    * Loads the skin, sprite, item and background image packs.
    */
   private void clearEntities()
   {
      
      if (null != buttonImages)
      {
         return;
      }
      DataInputStream input = null;
      
      try
      {
         int param = 0;
         
         input = openPack("/_skin.pak");
         
         param = spriteCount;
         if (0 < param)
         {
            buttonImages = new Image[param];
            
            for (int i = 0; i < param; ++ i)
            {
               buttonImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
         
         input = openPack("/_sprite.pak");
         
         param = spriteCount;
         if (0 < param)
         {
            panelImages = new Image[param];
            
            for (int i = 0; i < param; ++ i)
            {
               panelImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
         
         // Load item images.
         input = openPack("/_item.pak");
         
         param = spriteCount;
         if (0 < param)
         {
            
            itemImages = new Image[param];
            
            for(int i = 0; i < param; ++i)
            {
               itemImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
         
         input = openPack("/_bg.pak");
         
         param = spriteCount;
         if (0 < param)
         {
            bgImages = new Image[param];
            
            for (int i = 0; i < param; ++ i)
            {
               bgImages[i] = readImage(input);
            }
         }
         closeQuietly(input);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            closeQuietly(input);
         }
         catch (Exception e)
         {
         }
      }
   }
   
   private DataInputStream openPack(String path) throws Exception
   {
      DataInputStream input = null;
      
      // Reset first so that a failed open leaves the count at 0. spriteCount is shared by every
      // pack load.
      spriteCount = 0;
      
      input = 
              new DataInputStream(getClass().
              getResourceAsStream(path));
      spriteCount = input.readInt();
      
      return input;
   }
   
   private static Image readImage(DataInputStream input) throws Exception
   {
      
      int param;
      Image image = null;
      
      // A length of zero or less yields a null entry. Drawing code tolerates this through
      // drawImageIfPresent.
      if (0 < (param = input.readInt()))
      {
         byte[] bytes = new byte[param];
         
         input.readFully(bytes);
         
         image = Image.createImage(bytes, 0, bytes.length);
         bytes = null;
      }
      return image;
   }
   
   private static void closeQuietly(DataInputStream input) throws Exception
   {
      if (null != input)
      {
         input.close();         
         input = null;
      }
   }
   
   /**
    * Draws a single background cell.
    * 
    * @param g The graphics context.
    * @param posX The X position to draw at.
    * @param posY The Y position to draw at.
    */
   private void drawBackground(Graphics g, int posX, int posY)
   {
      try
      {
         // An out-of-range bgIndex draws a plain white cell, one pixel smaller than a tile,
         // instead of the pattern.
         if (bgTiles.length <= bgIndex)
         {
            g.setColor(0x00ffffff);
            g.fillRect(
                    posX,
                    posY, 
                    baseTileSize - 1, 
                    baseTileSize - 1
                    );
         }
         else
         {
            byte tileW = bgTiles[bgIndex][0];
            byte tileH = bgTiles[bgIndex][1];
            
            byte cells = bgTiles[bgIndex][2];
            
            
            // Snaps the cell's world position down to the pattern grid and returns it to screen
            // space. For example, posX 10, cameraX 25 and tileW 16 give 32 - 25 = 7. Integer
            // division truncates toward zero, so this holds only for non-negative sums.
            int clipX = 
                    (posX + cameraX) / tileW * tileW - 
                    cameraX;
            
            int clipY =
                    (posY + cameraY) / tileH * tileH - 
                    cameraY;
            
            // The current clip is saved here and restored by drawIcons after the loop. Each
            // intersectClip narrows it against the saved rectangle, not the previous narrowing.
            drawGrid(g);
            
            for (int i = 0; i < cells * 3; i += 3)
            {
               
               byte index = bgTiles[bgIndex][i + 3];
               
               int drawX = clipX + bgTiles[bgIndex][i + 4];
               int drawY = clipY + bgTiles[bgIndex][i + 5];
               
               if(intersectClip(g, posX, posY, pageIndex, pageIndex))
               {
                  drawImageIfPresent(
                       g, bgImages[index], drawX, drawY, Graphics.TOP
                  | Graphics.LEFT);
                  
               }
            }

            drawIcons(g);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Draws the given image at the given position, making sure it's 
    * not <code>null</code>.
    * 
    * @param g The graphics context.
    * @param img The image to draw.
    * @param posX The X position to draw at.
    * @param posY The Y position to draw at.
    * @param align The alignment to use.
    */
   private static void drawImageIfPresent(
           Graphics g, Image img, int posX, int posY, int align)
   {
      if (null != img)
      {
         g.drawImage(img, posX, posY, align);
      }
   }
   
   private void drawOverlay(Graphics g)
   {
      try
      {
         if(null == costs)
         {
            return;
         }    
         for (int i = 0; i < dragStartY; ++ i)
         {
            for (int j = 0; j <= dragStartX; ++ j)
            {
               // Only state 1 cells are drawn here, and id 255 is excluded. The extra field
               // selects the sprite and the id selects its cell.
               if (1 == extractState(costs[j][i]) 
                && extractId(costs[j][i]) != 255)
               {
                  drawSprite(g, (j * pageIndex) - cameraX + offsetX, 
                          (i * pageIndex) - cameraY + offsetY, 
                          extractExtra(costs[j][i]), extractId(costs[j][i]));
               }
            } 
         } 
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   } 
   
   private void drawSprite(
           Graphics g, int x, int y, int i, int select)
   {
      if(null == sprites2)
      {
         return;
      }
      
      int param = sprites2[i].frameIndex(select, cacheCount);
      sprites2[i].paintCell(g, select, param, x, y);   
   }
   
   // Saved clip rectangle.
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   
   // Saves the current clip rectangle.
   private static void drawGrid(Graphics g)
   {
      
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
   }
   
   // Restores the saved clip rectangle.
   private static void drawIcons(Graphics g)
   {
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
   
   /**
    * Sets the clip to the overlap of the rectangle and the saved clip. A zero-width or zero-height
    * overlap still counts as visible.
    */
   private static boolean intersectClip(Graphics g, 
           int x, int y, int width, int height)
   {
      final int x0 = Math.max(x, clipX);
      final int y0 = Math.max(y, clipY);
      final int x1 = Math.min(x + width, clipX + clipWidth);
      final int y1 = Math.min(y + height, clipY + clipHeight);
      
      final int w = x1 - x0;
      final int h = y1 - y0;
      
      if ((0 <= w) && (0 <= h))
      {
         g.setClip(x0, y0, w, h);
         return true;
      } 
      return false;
   }
   
   
   private int getPlayerFrameCount()
   {
      // Without sprites there is reported to be one frame.
      if(null == sprites2)
         return 1;
      return sprites2[menuCount].cellCount(pageCount);
   }
   
   private void drawPlayer(Graphics g, int frm, int param0, int param1)
   {
      try
      {   
         
         if(null == sprites2)
            return;
         sprites2[menuCount].paintCell(
                 g, 
                 pageCount, frm, param0, param1);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Reads a resource that starts with an int length and returns its bytes. Returns null on any
    * failure, including a missing resource.
    */
   private byte[] readResourceBytes(String url)
   {
      DataInputStream input = null;
      byte[] bytes = null;
      
      try
      {
         input = new DataInputStream(getClass().
                 getResourceAsStream(url));
         
         final int length = input.readInt();
         
         bytes = new byte[length];
         input.read(bytes);
      }
      catch (Exception e)
      {
         return null;
      }
      finally
      {
         try
         {
            input.close();
         }
         catch (Exception e1)
         {
         }
      }
      
      return bytes;
   }
   
   private void initAnimCache()
   {
      // A negative frameIndex[0] leaves the cache unallocated.
      if (null != animCache || null == frameIndex || null == sprites2 || 0 > frameIndex[0])
      {
         return;
      }
      animCache = new int[4][64][6];
      
   }
   
   private void drawObjects(Graphics g)
   {
      // Splits the camera into whole tiles and a pixel remainder. For example, cameraX 37 with
      // tileWidth 16 gives cell 2 and offset 5.
      final int cellX = cameraX / tileWidth;
      final int cellY = cameraY / tileHeight;
      
      final int clipX = cameraX % tileWidth;
      final int clipY = cameraY % tileHeight;
      
      int drawX;
      int drawY;
      
      for (int i = 0; i < dragStartY; ++ i)
      {
         for (int j = 0; j <= dragStartX; ++ j)
         {
            drawX = j * tileWidth - clipX;
            drawY = i * tileHeight - clipY;
            
            // Cells wholly outside the visible area are skipped. One partial tile is allowed on
            // the leading edge.
            if ((-tileWidth <= drawX && 
                    drawX < dragEndX) 
                    &&
                    (-tileHeight <= drawY && 
                    drawY < dragEndY))
            {  
               int tx = j + cellX;
               int ty = i + cellY;
               
               int param;
               
               // The scrolled cell can lie past the grid, so it is bounds-checked before indexing.
               // Only state 2 cells are drawn, as frame 0 of the player sprite.
               if(tx >= 0 && tx < cellCols && ty >= 0 && ty < cellRows &&
                (param = 
                        extractId(costs[tx][ty])) != -1 &&
                        2 == 
                        extractState(costs[tx][ty])
                        )
               {
                  drawPlayer(
                          g, 
                          0, 
                          offsetX + drawX, offsetY + drawY);
               }
            }
         }
      }
   }
}
