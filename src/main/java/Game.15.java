/*
 * Drives a game canvas's level loading, resource unpacking and short scripted sequences, with all
 * state held in static fields that every method shares. runState is called repeatedly and advances
 * loadStep by one stage per call. The stages tear down the previous map, read db.pak, scene.pak,
 * tile.pak, string.pak and portrait.pak, and finally start the game loop and music. Binary tables
 * and sprite data are read from packed resources through readValue-based helpers. executeCommand
 * and restoreState walk linked Item chains driven by commandTable. runScript steps through a queue
 * of five-parameter events that can open menus, place sprites or wait.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable,UiConstants { 
    static Widget currentScene=null, battleLayer, battlePanel;
    static int cursorFrame, cursorX, delayTicks;
    static  short scrollX,scrollY;
    static  int scrollOffset;
    /**
     * Indexes 2 and 3 receive a point from a type-4 command in executeCommand, and indexes 4 and 5
     * are set to the same pair.
     */
    static  short cameraBox[]=new short[6];
    static  TileSet playerSprite=null;
    static TileSet currentSprites=null;
    static int pendingAction=-1;
    /**
     * Slot 14 is the list that executeCommand and restoreState index by timeLimit.
     */
    static  Item[] itemSlots = new Item[16];
    static  Item currentEffect;
    static  byte[] byteBuffer2;
    static  Graphics screenGraphics=null;
    /**
     * Indexes 0, 1 and 3 give the x, y and facing that load stage 17 uses when it places the
     * party.
     */
    static  int[] statValues = new int[5];
    static  int[] countdowns = new int[16];
    static  int[] counterValues = new int[16];
    static   short[] slotFlags = new short[16];
    static int cursorTick=0;
    static  byte  menuState;
    static int     lastChoice;                         // 最后一次选择的值
    static int frameCount=0;
    static int featureFlags=0;
    static int pendingTime=0;
    static int frameCounter=0;
    static int[] cmdPos=null;
    static int[] cmdStatus=null;
    static byte[] tileData=null;
    static int[] cmdKind=null;
    static int[] cmdValue=null;
    static int[] cmdExtra=null;
    static int[] cmdHasExtra=null;
    static  int[] cmdOffsets=null;
     static short[] codeWords=null;
    static short[] codeOffsets=null;
    static short[] cmdTypes=null;
     static short[] cmdTargets=null;
    static int activeSlot=-1;
    static int scriptPos=0;
    static int effectCount=0;
    static byte[]     effectTypes        = new byte[ 64 ];            // 效果类型
    static int frameCount2=0;
    static byte[] tileIndexBytes;
    static boolean needsRedraw;
    static Image[] tileImages;
    static DataInputStream mapStream;
    /**
     * Current stage of runState, from 0 to 20. drawMessage shows it as a fraction of 20 and
     * drawTitleLoading as a fraction of 16.
     */
    static int loadStep=0;
    static byte actionTimer=0;
    static int currentMap = -1;
    static int mapNumber=-1;
    static int[] variables=new  int[126];
    static int spriteCount=-1;
    static  TileSet[] spriteList=null;
    static  Image[] images=null;
    /**
     * Entries 0 to 93 mark which /png images loadImages creates, and entries from 94 up mark which
     * portraits stage 18 loads.
     */
    static  boolean[] flags=new  boolean[103] ;
    static TileSet iconSheet=null;
    static int cursorIndex=-1;
    static  TileSet[] backdropLayers;
    static  TileSet[] partyMembers = null;
    static  TileSet[] allUnits = null;
    static  TileSet[] portraitSprites=null;
    static  int[][] actorDefs;
    static int[][] dbTableB;   
    static int[][][] dbFrames;
    static int[][] dbTableD;  
    static int[][] unitTable;
    static int[][] dbTableF;   
    static int[][] actionTable;    
    static int[][] dbTableH; 
    static int[][] dbTableI;  
    static int[][] dbTableJ; 
    static int[][] abilityStats;        
    static int[][] dbTableL;  
    static int[][] commandTable;   
     static int[][] blockStats;  
    /**
     * Bit 1 controls music: stage 0 stops music and stage 20 plays track keyCodes[0] only when
     * this bit is set.
     */
    static int buildFlags=3;
    static boolean dirtyFlag=false;
    static boolean animating=false;
    static   int portraitCount;
    static DataInputStream loadReader;
    static int pendingSound=-1;
    static int   lastSound=-1;                          // 最后一次播放的音效
    static int dialogChoice=0;
    static int menuKind=0;
    static TileSet[] units=null, effectOverlays=null;
    static TileSet  bossSprite=null;
    static int[] facingIndex=new int[39];
    static int pendingChoice=-1;
    static TileSet cachedUnit;
    static int messageA=-1;
    static int messageB=-1;
    static int messageX=0;
    static int messageY=0;
    static byte[] keyCodes=new byte[2];
    static byte[][] soundData;
    static Player musicPlayer;
    static int argCode;
    static boolean introFinished=false;
    /**
     * Counts saved entries in the slot 14 list. executeCommand raises it when a command chain ends
     * and lowers it when a type-8 command removes an entry.
     */
    static short  timeLimit =0;
    static int pendingFlag=0;
    static int eventCount=0;
    /**
     * Each event owns five consecutive ints in eventParams, starting at its index times five.
     */
    static byte[] eventTypes= new byte[32];
    static int[] eventParams=new int [32 * 5];
    /**
     * Index 0 holds the choice that event 61 waits on, where a negative value means none. Indexes
     * 1 to 5 hold the menu arguments stored by event 62.
     */
    static int[] pendingArgs = new int[6];
    /**
     * 0 fetches events, 1 runs a menu and 2 counts down scriptDelay.
     */
    static byte scriptState=0;
    static byte activeCount=0;
    static int scriptDelay = 0;
    /**
     * activeCount is the next free entry, and only the first activeCount sprites are animated and
     * drawn.
     */
    static TileSet[]  activeSprites = new TileSet[8];
    /**
     * While false, runScript fetches no events. Event 61 clears it and checkPending sets it again.
     */
    static boolean firstFlag=true;

    /**
     * Returns the element at index in the list held by the given slot, so the slot must already
     * hold an Item.
     */
    private static Item nodeAt( int slot, int index )
    {
        Item  item = itemSlots[ slot ];

         return ( item.get( index ) );
    }
    /**
     * Reads a cols-by-rows table stored column by column, where each column has its own kind byte.
     * For a 2-column, 3-row table the values fill [0][0], [1][0], [2][0] and then [0][1], [1][1],
     * [2][1]. A kind other than 0, 1 or 2 leaves that column at zero and consumes no input.
     */
    private static int[][] readIntTable( DataInputStream stream)
    {
        /* read columns count of 1st dimension */
        int cols = readValue( stream, 1 );

        /* read rows count of 2nd dimension */
        int rows = readValue( stream, 1 );

        /* create 2D table */
        int[][] table = new int[ rows ][ cols ];

        /* read value kind for each column in table */
        byte[] kinds = new byte[ cols ];

        try {
            // A read error is only printed, and any kind byte that was not read stays zero, so
            // that column is read with kind 0.
            stream.read( kinds );
        } catch ( IOException err ) { err.printStackTrace(); }

        /* load table data */
        for ( int i = 0; i < cols; i++ )
        {
            for ( int j = 0; j < rows; j++ )
            {
                switch ( kinds[ i ] )
                {
                case 0:
                    table[ j ][ i ] = readValue( stream, 0 );
                    break;

                case 1:
                    table[ j ][ i ] = readValue( stream, 1 );
                    break;

                case 2:
                    table[ j ][ i ] = readValue( stream, 2 );
                }
            }
        }

        return ( table );
    }
    /**
     * Reads a row count followed by that many length-prefixed rows, with every value read using
     * kind 1. A row of length zero becomes an empty array.
     */
    private static int[][] readJaggedTable( DataInputStream stream )
    {
        /* read rows count */
         int count = readValue( stream, 1 );

        int i = 0;
        int[][] table = new int[ count ][];

        /* read row items */
        for ( int r = 0; r < count; r++ )
        {
            int len = readValue( stream, 1 );

            table[ r ] = new int[ len ];

            for ( int c = 0; c < len; c++ )
                table[ r ][ c ] =  readValue( stream, 1 );
        }

        return ( table );
    }
    /**
     * Loads every database table once, since a non-null actorDefs makes later calls return at
     * once. Each read continues where the previous one ended, so the tables must be read in
     * exactly the order they are stored in db.pak.
     */
    private static void loadDataPak()
    {
        if ( actorDefs != null )
            /* data is loaded */
            return;

        openResource( "/db.pak" );
        seekResource( 0 );

        actorDefs = readIntTable( loadReader );
        dbTableB = readIntTable( loadReader );
        // This third table is not kept as a whole; its rows are regrouped into dbFrames below.
        int[][] frames = readIntTable( loadReader );

        /* assign loaded data to structured arrays */
        dbFrames = new int[ 5 ][][];

        // Each of the five groups gets as many rows as column 6 of the matching actorDefs row, so
        // actorDefs needs at least five rows.
        for ( int i = 0; i < 5; i++ )
            dbFrames[ i ] = new int[ actorDefs[ i ][ 6 ] ][];

        int row = 0;
        int col = 0;

        // Hands out rows in order. With counts 2 and 3, rows 0 and 1 go to group 0 and rows 2 to 4
        // go to group 1. Clearing each source entry leaves only the regrouped references.
        for ( int i = 0; i < frames.length; i++ )
        {
            dbFrames[ row ][ col ] = frames[ i ];
            frames[ i ] = null;

            col++;

            if ( col == dbFrames[ row ].length )
            {
                row++;
                col = 0;
            }
        }

        dbTableD = readIntTable( loadReader );
        unitTable = readIntTable( loadReader );
        dbTableF = readIntTable( loadReader );
        dbTableI = readIntTable( loadReader );
        actionTable = readIntTable( loadReader );
        dbTableH = readIntTable( loadReader );
        dbTableJ = readJaggedTable( loadReader );
        abilityStats = readIntTable( loadReader );
        dbTableL = readIntTable( loadReader );
        readIntTable( loadReader );   // table is skipped
        commandTable = readIntTable( loadReader );
        blockStats =  readIntTable( loadReader );

        closeResource();
    }
    /**
     * Maps an id to a group by range. 65535 gives 2, ids below 67 give 0, 67 to 102 give 1, 103 to
     * 170 give 6, 171 to 187 give 8, 188 to 193 give 10 and 194 to 200 give 13. Any other id from
     * 201 up gives -1.
     */
    private static int imageGroup( int id ) {
        int group=-1;      
        if ( id == 65535 )
                group =  2;
        else if ( id < 67 )
                group =  0;
        else if ( id < 103 )
                group =  1;
        else if ( id < 171 )
                group =  6;
        else if ( id < 188 )
                group =  8;
        else if ( id < 194 )
                group = 10;
        else if ( id < 201 )
                group = 13;
        return group;
    }
    /**
     * Gives an id's position inside its imageGroup range by subtracting the sizes of all earlier
     * ranges (67, 36, 68, 17, 6 and 7). For example, id 180 yields 180 - 67 - 36 - 68 = 9, its
     * distance from 171. Ids from 201 up take the last branch, which subtracts all six sizes.
     */
    private static int imageOffset( int id )
    {
        int result =0;
        if ( id == 65535 ) {
            result= 0;
        }
        else if ( id < 67 ){
            result= id;
        }
        else if ( id < 103 ){
            result= id - 67;
        }
        else if ( id < 171 ){
            result= (id - 67) - 36;
        }
        else if ( id < 188 ){
            result= ((id - 67) - 36) - 68;
        }
        else if ( id < 194 ){
            result= (((id - 67) - 36) - 68) - 17;
        }
        else if ( id < 201 ){
            result= ((((id - 67) - 36) - 68) - 17) - 6;
        }else{
            result= (((((id - 67) - 36) - 68) - 17) - 6) - 7;
        }
        return result;
    }
    /**
     * Creates /png0 to /png93 for each flagged entry that is still null, so images kept from an
     * earlier level are reused. A missing resource only prints its stack trace and leaves the
     * entry null.
     */
    private static void loadImages()
    {   
        for (int i = 0; i < 94; i++ ) {
                if (flags[i] &&  null == images[i]) {
                    try{
                        images[i] = Image.createImage( new StringBuffer().append( "/png" ).append( i ).toString() );
                    }catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
    }
    /**
     * Gives each party member and scene sprite the image named by its imageIndex, and gives every
     * shadow image 55. This must run after loadImages. A party member with a negative imageIndex
     * keeps its current image.
     */
    private static void bindImages()
    {
        int frame;
        for (int i = 0; i < 5; i++ ) {
            frame = partyMembers[i].imageIndex;
            if (frame >= 0)
                partyMembers[i].setImage( images[partyMembers[i].imageIndex] );
            partyMembers[i].shadow.setImage( images[55] );
        }

        for (int i = 0; i < spriteCount; i++ ) {
            spriteList[i].setImage( images[spriteList[i].imageIndex] );
            spriteList[i].shadow.setImage( images[55] );
        }
    }
    /**
     * Performs one loading stage per call, chosen by loadStep, and then advances loadStep. An
     * exception is caught before the increment, so the same stage runs again on the next call.
     */
    private static void runState()
    {
        try
            {
            int ix = 0;
            switch ( loadStep )  {
            case 0: 
                    if ( ( buildFlags & 1 ) != 0 )  stopMusic();
                    reset();
                    animating = false;
                    break;
            case 1:  unloadMap();
                     releaseScript();
                     releaseImages2();
                     break;
            case 2:  resetStringIndex();
                     releaseSprites();
                     releaseImages();
                     break;
            // Stage 3 advances loadStep itself and returns, which skips the shared increment. Only
            // frameCount values 0 and 3 do any work here.
            case 3:  switch ( frameCount )  {
                                case 0: resetLevel(); loadStep++; return;
                                case 3: loadLevelTable(); loadStep++; return;
                                default:
                                         loadStep++;
                                         return;
				}

            case 4:  prepareLevel(); break;
            case 5:
                     if ( ( featureFlags & 2 ) != 0 )
                           initLevelStates();
                    break;
            case 6:
                    pendingSound = lastSound = -1;
                    // Image 6 is loaded only once. releaseImages2 never clears it, and stage 15
                    // builds its overlays from it.
                    if ( ( featureFlags & 2 ) != 0
                                 && images[ 6 ] == null )
                            images[ 6 ] = Image.createImage( "/png6" );
                    break;
            case 7:
                    // Clears the image-use flags, so the images loaded in stage 11 depend only on
                    // flags set from this stage on.
                    for ( ix = 0; ix < 94; ix++ )
                        flags[ix] = false;
                    for ( ix = 0; ix < 5; ix++ )
                        partyMembers[ix].properties[1] = 1;
                    updateFlags();
                    break;
            case 8:  loadScene(); break;
            case 9:
                    // A negative mapNumber read from the scene data means there is no tile map,
                    // and frameCount2 is zeroed.
                    if ( mapNumber >= 0 )
                            loadMap();
                    else
                        frameCount2 = 0;
                    break;
            case 10:  loadTiles(); break;
            case 11:  loadImages(); break;
            case 12:
                    bindImages();
                    break;
            case 13:  initTileMap();
                    createBuffer();
                    break;
            /* read game strings according to current map */
            case 14:

                    // string.pak entries are offset by one from map numbers, so a currentMap of -1
                    // selects entry 0.
                    ix = currentMap + 1;

                    openResource( "/string.pak" );
                    seekResource( ix );
                    loadStrings( loadReader );
                    closeResource();

                    break;
            case 15:

                    /* create animation sprites for map */
                    units = new TileSet [ 8 ];
                    effectOverlays = new TileSet [ 8 ];

                    for ( ix = 0; ix < 8; ix++ )
                    {
                        units[ ix ] = new TileSet( 71, 71, -1 );
                        effectOverlays[ ix ] = new TileSet( 6, 6, -1, images[ 6 ], false );

                        units[ ix ].primaryNode = Item.obtain();
                        units[ ix ].primaryNode.id = units[ ix ].primaryNode.data = -1;

                        units[ ix ].secondaryNode = Item.obtain();
                        units[ ix ].secondaryNode.id = units[ ix ].secondaryNode.data = -1;

                        // The char literal '<' has the value 60, so each trail holds 60 ints.
                        units[ ix ].trail = new int ['<'];
                    }

                    bossSprite = new TileSet( 6, 6, -1, images[ 6 ], false );

                    break;
            case 16:

                    /* reset scene, load script and run the active entry to its end */
                    resetScene();
                    loadScript();

                    // Resets the active script entry's status to 0 and then runs it synchronously
                    // until its status reaches 6.
                    if ( activeSlot >= 0 )
                    {
                        cmdStatus[ activeSlot ] = 0;

                        while ( cmdStatus[ activeSlot ] != 6 )
                            stepEntry( activeSlot );
                    }

                    break;
            case 17:
                    /* setup scrolling features */
                    TileSet tile = ( playerSprite == null ) ? partyMembers[ 0 ] : playerSprite;

                    scrollX = scrollY = 0;

                    // frameCount 3 clears all followers and persists records. frameCount 2 moves
                    // the leader and followers to the stored position. Any other value leaves
                    // positions unchanged.
                    switch ( frameCount )
                    {
                    case 3:

                            for ( ix = 0; ix < allUnits.length; ix++ )
                            {
                                if ( allUnits[ ix ] == null )
                                    continue;

                                allUnits[ ix ] = null;
                            }

                            persistRecords( false, facingIndex[ 15 ] );

                            break;

                    case 2:
                            /* 队员 移动位置  */
                            tile.setPosition( statValues[ 0 ], statValues[ 1 ] );
                            tile.setDirection( statValues[ 3 ] );
                            tile.facing = statValues[ 3 ];

                            for ( ix = 0; ix < allUnits.length; ix++ )
                            {
                                if ( allUnits[ ix ] == null )
                                    continue;

                                // Each follower is offset by twice its index along the facing's
                                // axis. For facing 0 with the leader at (10, 20), follower 2
                                // stands at (10, 24).
                                switch ( statValues[ 3 ] )
                                {
                                case 0:
                                        allUnits[ ix ].setPosition( statValues[ 0 ], statValues[ 1 ] + ix * 2 );
                                        break;
                                case 1:
                                        allUnits[ ix ].setPosition( statValues[ 0 ] - ix * 2, statValues[ 1 ] );
                                        break;
                                case 2:
                                        allUnits[ ix ].setPosition( statValues[ 0 ], statValues[ 1 ] - ix * 2 );
                                        break;
                                case 3:
                                        allUnits[ ix ].setPosition( statValues[ 0 ] + ix * 2, statValues[ 1 ] );
                                }

                                allUnits[ ix ].setDirection( statValues[ 3 ] );
                                allUnits[ ix ].facing = statValues[ 3 ];
                            }

                            break;
                    }

                    /* set reference point */
                    setScrollTarget( 2, tile.posX, tile.posY, tile, 0 );
                    updateScroll();

                    // A member whose property 14 is 1 gets animation facing + 8, so facing 1 gives
                    // animation 9.
                    for ( ix = 0; ix < 5; ix++ ) {
                            if (partyMembers[ix].properties[ 14 ] == 1 )
                                partyMembers[ ix ].animation = statValues[ 3 ] + 8 ;
                    }
                    break;
            /* load portraits, assign frames to sprites */
            case 18:

                    openResource( "/portrait.pak" );

                    // Portrait i uses flag and image slot 94 + i and is read from entry i of
                    // portrait.pak. An unflagged portrait stays null.
                    for ( ix = 0; ix < portraitCount; ix++ )
                    {
                        int flagIx = 94 + ix;

                        if ( !flags[ flagIx ] )
                            continue;

                        portraitSprites[ ix ] = new TileSet( flagIx, flagIx, -1 );

                        byte[] bytes = readResource( ix );
                        images[ flagIx ] = Image.createImage( bytes, 0, bytes.length );

                        portraitSprites[ ix ].setImage( images[ flagIx ] );
                    }

                    closeResource();

                    break;

            /* set frame of the icon sheet */
            case 19:
                setSpriteFrame( iconSheet, cursorIndex );

                break;

            case 20:

                refreshActiveMembers();

                /* start game loop */
                frameCount = 2;
                needsRedraw = true;

                setScene((byte) 11);
                setPhase( ( byte )0 );

                /* play theme music */
                if ( ( buildFlags & 1 ) != 0 )
                    playMusic( keyCodes[ 0 ] );
                else
                    stopMusic();

                break;
            }

            loadStep++;
    } catch ( Exception err )
        {
     
        }
    }
    /**
     * Builds tileImages for the first frameCount2 - 1 entries of tileIndexBytes, opening tile.pak
     * for each entry. An index byte seen earlier shares the earlier Image instead of decoding it
     * again, so with indexes 4, 7, 4 entry 2 reuses entry 0. A non-null entry that is not a
     * duplicate is kept as it is.
     */
    private static void loadTiles()
    {
        if ( mapNumber < 0 )
            return;

        for ( int i = 0; i < frameCount2 - 1; i++ )
        {
            openResource( "/tile.pak" );

            /* check if tile was used */
            boolean dup = false;

            for ( int j = 0; j < i; j++ )
            {
                if ( tileIndexBytes[ i ] == tileIndexBytes[ j ] )
                {
                    tileImages[ i ] = tileImages[ j ];
                    dup = true;

                    break;
                }
            }

            if ( !dup && tileImages[ i ] == null )
            {
                seekResource( tileIndexBytes[ i ] );

                try
                {
                    tileImages[ i ] = Image.createImage( loadReader );
                }
                catch ( IOException err ) { err.printStackTrace(); }
            }

            closeResource();
        }
    }
    /**
     * Reads the current map's scene record: the map number, the sprite count, and then one block
     * per sprite. Each block's fields are read in a fixed order that the reads below must follow
     * exactly.
     */
    private static void loadScene() {
        int x, y, actorId, direction, param1, param2;
        openResource("/scene.pak");
        seekResource(currentMap);
        mapStream = loadReader;

        /* read map index */
        mapNumber = (int) readValue( mapStream, 0);

        /* read count of sprites */
        spriteCount = (int) readValue( mapStream, 0);

        /* create structure for sprites */
        spriteList = new TileSet[spriteCount];

        x = 0;
        y = 0;
        actorId= 0;
        direction = 0;
        param1 = 0;
        param2 = 0;

        for (int i = 0; i < spriteCount; i++ ) {
                param1 = (int) readValue( mapStream, 0);
                actorId = (int) readValue( mapStream, 0);
                // Marks the sprite's image for loading in stage 11, so actorId must be below 103
                // to fit in flags.
                flags[actorId] = true;
                param2 = (int) readValue( mapStream, 1);
                direction = (int) readValue( mapStream, 1);
                spriteList[i] = new TileSet( param1, actorId, param2);

                TileSet tile = spriteList[i];
                tile.shadow = new TileSet(55, 55, 0);

                /* read direction              */
                tile.properties[2] = (short ) direction;

                /* assign sprite index         */
                tile.properties[16] = (short ) i;

                /* read coordinates            */
                x = (int) readValue( mapStream, 1);
                y = (int) readValue( mapStream, 1);

                /* read first range            */
                for (int j = 0; j < 4; j++ ) 
                {
                        tile.rangeA[j] = (short ) readValue( mapStream, 1);
                }

                /* read second range           */
                for (int j = 0; j < 4; j++ ) {
                        tile.rangeB[j] = (short ) readValue( mapStream, 1);
                }

                // The value after the two ranges is reused as the path length, and zero leaves
                // path unset.
                param1 = (int) readValue( mapStream, 0);
                tile.setPosition( x, y);

                /* read optional path          */
                if (0 != param1) {

                    /* create node array */
                    tile.path = new short[ param1];

                    for ( int j=0; j<param1; j++ )
                              tile.path[ j] = (short ) readValue( mapStream, 1);
                }
        }

        closeResource();
        // mapStream only aliases loadReader during this read and is cleared afterwards.
        mapStream = null;
    }
    /**
     * Reads portraitCount entries of sound.pak into memory once, and later calls keep the first
     * result. playMusicLoop plays from these bytes, so this must run before any music starts.
     */
    private static void loadSounds()
    {
        if ( soundData == null )
        {
            openResource( "/sound.pak" );

            soundData = new byte[ portraitCount ][];

            for ( int i = 0; i < portraitCount; i++ )
                soundData[ i ] = readResource( i );

            closeResource();
        }
    }
    /**
     * Drops every image except slot 6 and then requests garbage collection.
     */
    private static void releaseImages2()
    {
        if ( null != images )
        {
            for ( int i = 0; i < images.length; i++ )
            {
                if ( null != images[ i ] && i != 6 )
                    images[ i ] = null;
            }
        }

        System.gc();
    }
    /**
     * Releases and drops the eight unit sprites, their overlays and the boss sprite.
     * effectOverlays is cleared only when units is non-null; stage 15 creates both arrays
     * together.
     */
    private static void releaseSprites() {
        if ( units != null )
        {
            for ( int i = 0; i < 8; i++ )
            {
                if ( units[ i ] != null )
                {
                    units[ i ].release();
                    units[ i ] = null;
                }

                if ( effectOverlays[ i ] != null )
                {
                    effectOverlays[ i ].release();
                    effectOverlays[ i ] = null;
                }
            }

            units = null;
            effectOverlays = null;
        }

        if ( bossSprite != null )
        {
            bossSprite.release();
            bossSprite = null;
        }

        System.gc();
    }
     /**
      * Draws three animated backdrop layers, a progress bar up to 150 pixels wide and a
      * percentage, all using integer division. At step 10 of 20 the bar is 75 pixels wide and the
      * text reads 50%.
      */
     private static void drawLoading( Graphics graphics,int i ,int iLoad) {
        int i2 = 0;

        fillRectColor( graphics, 0, 0, 0, 360, 360 );
        for ( i2 = 0; i2 < 3; i2++ ) {
                backdropLayers[ i2 ].draw( graphics, -(120), -(160));
                backdropLayers[ i2 ].animate();
        }

        fillRectColor( graphics, 16711680, 105, 340, 150 * i / iLoad, 3);

        drawOutlinedText( graphics, new StringBuffer().append( i * 100 / iLoad ).append( "%" ).toString(), 180, 300, 17, 16777215, 16777215 );
    }
    /**
     * Clears the screen and draws a fixed message at (180, 180).
     */
    private static void drawEnterGame( Graphics graphics ) {

        fillRectColor( graphics, 0, 0, 0, 360, 360 );
        drawOutlinedText( graphics, "正在进入游戏...", 180, 180, 33, 16777215, 16777215 );

    }

    /**
     * Shows load progress as loadStep out of 20, then the optional text messageA and icon
     * messageB. A negative id hides each one.
     */
    private static void drawMessage( Graphics graphics ) {
        drawLoading( graphics, loadStep, 20 );
        if ( messageA >= 0 )
            drawIndexedWrapped( graphics, messageA, 180, 40, 17, 16777215, 0, 9, 0, 0 );

        if ( messageB >= 0 )
            drawIcon( graphics, messageB, messageX, messageY );

    }
    /**
     * Shows the same progress display measured against 16 steps, with fixed text entry 1131.
     */
    private static void drawTitleLoading( Graphics graphics )
    {
        drawLoading( graphics, loadStep, 16 );
        drawIndexedWrapped( graphics, 1131, 180, 40, 17, 16777215, 0, 9, 0, 0 );
    }
    /**
     * Stops and frees the current player. If any call throws, including when there is no player,
     * the remaining calls are skipped and musicPlayer keeps its old value.
     */
    private static void stopMusic()
    {
        try
        {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();

            musicPlayer = null;
        }
        catch ( Exception err ) { }
    }
    /**
     * Plays a track with the default loop count and records it in argCode.
     */
    private static void playMusic( int track )
    {
        playMusicLoop( track, -1 );
        argCode = track;
    }
    /**
     * A negative loop count becomes 100. If a player is already started, the call returns without
     * changing track, so switching tracks needs a prior stopMusic. Otherwise the old player is
     * closed and a MIDI player is built from the cached sound bytes.
     */
    private static void playMusicLoop( int track, int loops )
    {
        if ( track >= soundData.length )
        {
            System.out.println( "超出音乐文件数量" );
            return;
        }

        if ( loops < 0 )
            loops = 100;

        try
        {
            ByteArrayInputStream stream;

            if ( musicPlayer != null )
            {
                if ( musicPlayer.getState() == Player.STARTED )
                    return;

                stopMusic();
            }

            stream = new ByteArrayInputStream( soundData[ track ] );

            musicPlayer = Manager.createPlayer( stream, "audio/midi" );

            musicPlayer.prefetch();
            musicPlayer.setLoopCount( loops );
            musicPlayer.start();

            argCode = track;

            stream.close();
        }
        catch ( Exception err ) {}
    }
    /**
     * Reads one sprite definition into the TileSet tables at the index it names. Returns false at
     * the end of the stream, at index 255, or on any error.
     */
    private static boolean readSpriteData( DataInputStream stream )
    {
        int spriteId;

        try
        {
            if ( stream.available() <= 0 )
                return ( false );

            /* read index of sprite */
            if ( ( spriteId = readValue( stream, 3 ) ) == 255 )
                return ( false );

            int len = 0;

            /* read header */
            int headerSize = readValue( stream, 4 );

            // The header count is in units of four, so a count of 3 reads 12 values.
            TileSet.headers[ spriteId ] = readShorts( stream, len = headerSize << 2 );

            /* read part offsets and part data */
            len = 0;

            int count = readValue( stream, 3 );

            // Part offsets are cumulative, with entry 0 left at 0. Part sizes 2 and 5 give offsets
            // 0, 8 and 28, and a parts array of 28 values.
            TileSet.partOffsets[ spriteId ] = new short[ count + 1 ];

            for ( int i = 1; i <= count; i++ )
            {
                len += readValue( stream, 3 ) * 4;

                TileSet.partOffsets[ spriteId ][ i ] = ( short )len;
            }

            TileSet.parts[ spriteId ] = readShorts( stream, len );

            System.gc();

            /* read section offsets and section data */

            len = 0;
            count = readValue( stream, 3 );

            // Section offsets are cumulative counts without scaling. The id and flag arrays hold
            // one byte per section entry, and the coordinate array holds two.
            TileSet.sectionOffsets[ spriteId ] = new short[ count + 1 ];

            for ( int i = 1; i <= count; i++ )
            {
                len += readValue( stream, 3 );

                TileSet.sectionOffsets[ spriteId ][ i ] = ( short )len;
            }

            TileSet.sectionIds[ spriteId ] = readBytes( stream, len );

            TileSet.sectionFlags[ spriteId ] = readBytes( stream, len );

            TileSet.sectionCoords[ spriteId ] = readBytes( stream, len << 1 );

            return ( true );
        }
        catch ( Exception err )
        {
            err.printStackTrace();
        return ( false );
        }
    }
     /**
      * Draws the intro animation until updateIntro marks it finished.
      */
     private static void drawIntro( Graphics graphics ) {
        if (introFinished == true )
            return;
            cachedUnit.draw( graphics, 0, 0);
    }
    /**
     * Ends the intro when its animation finishes or a key in mask 1 << 19 is pressed. At the end
     * the same unit is repositioned, set to loop and reused on scene 7, which is shown at once.
     */
    private static void updateIntro() {
        /* check for animation end */
        if (cachedUnit.finished == true )
            introFinished = true;

        /* check for user key press */
        if ( isAnyPressed( 1 << 19 ) )
            introFinished = true;

        if (introFinished == true ) {
            cachedUnit.setPosition( 180, 290);
            cachedUnit.setDirection( 2);
            cachedUnit.looping = true;
            setScene(( byte ) 7 );
            currentScene.showNow();
        } else
            cachedUnit.animate();
    }
    /**
     * Runs the command named by the item after currentEffect, taking arguments from commandTable
     * columns 1 and 2 and the next command id from column 3. Types 0 and 1 open menu text 713 +
     * id, differ only in the second argument, and set actionTimer to 7. Afterwards, a non-negative
     * next id rewrites the same item into that command, with its type taken from column 0, so the
     * chain continues on the next call. A negative id ends the chain.
     */
    private static void executeCommand()
    {
        Item item = currentEffect.next;

        int  i = item.id;
        int  j =    item.kind;
        int  ix = commandTable[ i ][ 3 ];
        int  iy = commandTable[ i ][ 1 ];
        int  val = commandTable[ i ][ 2 ];

        switch ( j ) {
        case 0:

                openMenu( 713 + i, 0x00, 5, iy, val, -1 );
                setPhase( ( byte )1 );
                actionTimer = 7;
                break;

        case 1:

                openMenu( 713 + i, 0x02, 5, iy, val, -1 );
                setPhase( ( byte )1 );
                actionTimer = 7;
                break;

        case 2:

                lastChoice = iy;

                startTransition( 1, 7 );
                break;

        case 3:

                startTransition( 0, 7 );
                break;

        case 4: cameraBox[ 2 ] = ( short )iy;
                cameraBox[ 3 ] = ( short )val;
                cameraBox[ 4 ] = cameraBox[ 2 ];
                cameraBox[ 5 ] = cameraBox[ 3 ];
                scrollOffset = 10;
                break;

        case 5: scrollOffset = 0; break;

        /* variable assignment */

        case 7:
                variables[ iy ] = ( short )val;
                break;

        case 8:

                // Skips timeLimit entries, so with timeLimit 2 the third saved entry is unlinked
                // and recycled.
                Item item2 = itemSlots[ 14 ].next;

                for ( int k = 0; k < timeLimit; k++ )
                    item2 = item2.next;

                item2.unlink();
                item2.recycle();

                timeLimit--;
                break;
        }

        if ( ix >= 0 )
        {
            item.id = ix;
            item.kind = ( byte )commandTable[ item.id ][ 0 ];
        } else
        {
            // Ending the chain counts one more saved entry and restores the player sprite stashed
            // by restoreState.
            timeLimit++;

            playerSprite = currentSprites;

            setPhase( ( byte )0 );
        }
    }
    /**
     * Counterpart of executeCommand's chain end. Copies the saved entry at position timeLimit in
     * slot 14 into currentEffect and stashes playerSprite in currentSprites. If the list is
     * shorter than timeLimit, the count resets to 0 and the first entry is used. An empty list
     * leaves everything unchanged.
     */
    private static void restoreState()
    {
        Item item = itemSlots[ 14 ].next;

        if ( item == null )
            return;

        Item item2 = Item.obtain();

            /* restore command list */
            clearRootEffect();

            for ( int i = 0; i < timeLimit; i++ )
            {
                    if ( item.next == null )
                    {
                        /* invalid count of previous states */
                        timeLimit = 0;
                        item = itemSlots[ 14 ].next;

                        break;
                    }

                    item = item.next;
            }

            item2.copyFrom( item );

            currentEffect.append( item2 );
            currentSprites = playerSprite;

            playerSprite = null;
    }
    /**
     * Advances the scripted sequence once per call. It animates the script's sprites, then serves
     * an open menu, counts down a delay, or fetches events in order until one stops the loop.
     * Returns false while a menu is open or has just been opened, and true otherwise.
     */
    private static boolean runScript()
    {
        boolean lastCall = true;

        boolean next = true;
        int arg1 = 0;

        /* run animation on script units */
        for ( int i = 0; i < activeCount; i++ )
            activeSprites[ i ].animate();

        switch ( scriptState )
        {
        case 1:
                /* process menu */
                updateMenu( menuKind);
                // A nonzero dialogChoice closes the menu and returns the script to fetching
                // events.
                if ( dialogChoice != 0 )
                {
                        scriptState = 0;
                        dirtyFlag = true;
                }
                lastCall = false;
                break;

        case 2:
                /* delay processing */
                if ( scriptDelay > 0 ) scriptDelay--;
                    else scriptState = 0;
                lastCall = true;
                break;

        case 0:
            /* fetch next command */
            while ( next )
                {
                    /* process instruction */
                    if ( pendingFlag >= eventCount || !firstFlag )
                        next = false;
                    else
                    {
                        arg1 = pendingFlag * 5;

                        switch (eventTypes[ pendingFlag ] )
                        {
                        /* open menu */
                        case 60:

                                // The event's parameters are passed in the order 3, 1, 2, 0, 4.
                                openMenu( eventParams[ arg1 + 3 ], eventParams[ arg1 + 1 ],
                                    eventParams[ arg1 + 2 ], eventParams[ arg1 + 0 ],
                                    eventParams[ arg1 + 4 ], -1);

                                scriptState = 1;
                                menuKind = 0;

                                next = false;
                                lastCall = false;

                                break;

                        /* store pending choice and pause event processing */
                        case 61:

                                pendingArgs[ 0 ] = (byte ) eventParams[ arg1 + 0 ];
                                disableInput();

                                next = false;
                                break;

                        /* store menu arguments */
                        case 62:

                                pendingArgs[ 1 ] = eventParams[ arg1 + 0 ];
                                pendingArgs[ 2 ] = eventParams[ arg1 + 1 ];
                                pendingArgs[ 3 ] = eventParams[ arg1 + 2 ];
                                pendingArgs[ 4 ] = eventParams[ arg1 + 3 ];
                                pendingArgs[ 5 ] = eventParams[ arg1 + 4 ];

                                next = true;
                                break;

                        /* setup sprite */
                        case 63:

                                TileSet tile = getActor( eventParams[ arg1 + 0 ] );

                                tile.setDirection( eventParams[ arg1 + 1 ] );
                                tile.setPosition( eventParams[ arg1 + 2 ], eventParams[ arg1 + 3 ] );

                                addSprite2( tile );

                                next = true;
                                break;

                        /* start delay */
                        case 64:

                                scriptDelay = eventParams[ arg1 + 0 ];

                                scriptState = 2;

                                next = false;
                                break;
                        }

                        // The counter advances for every event, including the one that stops the
                        // loop, so the next fetch starts after it. Unknown event types are
                        // skipped.
                        pendingFlag++;
                    }
                }
        }

        return ( lastCall );
    }
    /**
     * Draws the menu only in state 1, then draws the active sprites on top.
     */
    private static void drawScript( Graphics graphics )
    {
        switch ( scriptState )
        {
        case 1:
                    drawScreen( graphics, menuKind);
        }

        /* draw sprites */
        for ( int i = 0; i < activeCount; i++ )
            activeSprites[ i ].draw( graphics, 0, 0 );
    }

    /**
     * While a choice is awaited, a pendingChoice that differs from it reopens the menu stored by
     * event 62 and then resets pendingChoice to -1. A matching choice ends the wait and resumes
     * event fetching.
     */
    private static void checkPending()
    {
        if ( pendingArgs[ 0 ] >= 0 )
        {
            if ( pendingArgs[ 0 ] != pendingChoice )
            {
                    triggerCommand();
                    pendingChoice = -1;
            } else
            {
                pendingArgs[ 0 ] = -1;
                enableInput();
            }
        }
    }

    /**
     * Opens the menu from pendingArgs in event 60's argument order shifted up by one index, and
     * puts the script into menu state.
     */
    static void triggerCommand()
    {
        openMenu( pendingArgs[ 4 ], pendingArgs[ 2 ],
                        pendingArgs[ 3 ], pendingArgs[ 1 ],
                pendingArgs[ 5 ], -1) ;
        scriptState = 1;

        menuKind = 0;
    }
    /**
     * Appends a sprite at index activeCount in activeSprites.
     */
    private static void addSprite2( TileSet tile )
    {
        activeSprites[ activeCount ] = tile;
        activeCount++;
    }

    /**
     * Pauses event fetching in runScript.
     */
    private static void disableInput() {
        firstFlag=false;
    }
    /**
     * Resumes event fetching in runScript.
     */
    private static void enableInput() {
        firstFlag=true;

    }

}
