/*
 * Turns the text maps in stageNames into GameWorld tiles and sprites, then runs, draws and saves
 * the stage being played. startStage resets every counter, builds the player before the enemies,
 * and may lay a saved game from loadGame over the fresh stage. update holds play while messages
 * are queued; otherwise it ticks the world and each sprite, and queues a win message that starts
 * the next stage once it is dismissed. saveGame writes a single record that loadGame reads back in
 * the same field order.
 */
package JalroRen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The seven stages, the play screen and the stage flow. The canvas thread calls update once a
 * frame; key callbacks arrive on the event thread.
 */
public class StageMenu extends GameWorld
{
    // 已开放的关卡数
    static int unlockedStages = 1;
    // 关卡名和八行地图：. 空地 # 墙 H 梯子 T 梯顶 B 箱子 a 弹药 m 医疗 P 主角 1-5 敌人种类
    static String[][] stageNames =
    {
        {
            "初试身手",
            "............",
            "............",
            "............",
            "...a..1.....",
            "..T######...",
            "..H.........",
            "P.H..B..1.m.",
            "############"
        },
        {
            "反击",
            "....................",
            "....................",
            "....................",
            "...a..2......m...1..",
            "..T#########.######T",
            "..H................H",
            "P.H...B..1.....2...H",
            "####################"
        },
        {
            "保护地道",
            "........................",
            "........................",
            "........................",
            "....2...a.......1...m...",
            "..T########...#######T..",
            "..H.................#H..",
            "P.H..B...1...2..B...#H.2",
            "########################"
        },
        {
            "炸碉堡",
            "........................",
            "........................",
            "........................",
            ".3....2....a............",
            "##########.####T######..",
            "...............H........",
            "..3...1...B....H..m...P.",
            "########################"
        },
        {
            "新式坦克",
            "..........................",
            "..........................",
            "..........................",
            "..4......1..a.......2.....",
            "#############.####T#####..",
            "..................H.......",
            ".4....2...m...B...H.a...P.",
            "##########################"
        },
        {
            "消灭731部队",
            "..............................",
            "..............................",
            "..............................",
            "....1...2..a.....m.....2...1..",
            "..T##########...#############T",
            "..H..........................H",
            "P.H...1..B...2...3....a..1.2.H",
            "##############################"
        },
        {
            "消灭杀人魔王",
            "..............................",
            "..............................",
            "..............................",
            "...2.....a........1..m....5...",
            "..T#########....#############T",
            "..H..........................H",
            "P.H....1...B...2....3...a....H",
            "##############################"
        }
    };
    // 地图字符对应的图块值和颜色
    private static final String tileChars = ".#HTBam";
    /**
     * Parallel to tileChars, each a sum of GameWorld tile flags: 'H' 5 is open plus ladder (1+4),
     * 'T' 7 adds solid (1+2+4), 'B' 10 is solid and pushable (2+8), and 'a' 17 and 'm' 33 are open
     * with the ammo or medical flag.
     */
    private static final int[] tileValues =
    {
        1, 2, 5, 7, 10, 17, 33
    };
    /**
     * Indexed like tileValues; drawBackground finds a tile's colour by matching its value here.
     */
    private static final int[] tileColors =
    {
        0x6890C8, 0x704828, 0xC89040, 0x906020, 0x383838, 0x40A040, 0xF0F0F0
    };
    // 状态栏图标：弹药，命数，血量，杀敌数
    private static final int[] statusIcons =
    {
        13, 9, 11, 10
    };
    // 进行中关卡的存盘名
    private static final String saveStoreName = "ajc2game";
    // 角色图片
    Image spriteImage;
    private Font font;
    private GameCanvas canvas;
    // 当前关卡
    private int stage;

    StageMenu( Font font, GameCanvas canvas ) throws IOException
    {
        this.font = font;
        this.canvas = canvas;
        spriteImage = Image.createImage( "/ren.png" );
    }

    /** 建立关卡，restore时读回退出时保存的同一关 */
    void startStage( int stage, boolean restore )
    {
        String[] rows = stageNames[stage];
        // The player is added first with no target, so it ends up at index 0, and every enemy gets
        // it as its target.
        EnemySprite player = new EnemySprite( spriteImage, this, null );
        Vector list = new Vector( );
        list.addElement( player );
        this.stage = stage;
        // The map is one row shorter than the entry and as wide as its first map row; a shorter
        // later row makes charAt throw.
        tiles = new int[rows.length - 1][rows[1].length( )];
        for ( int row = 0; row < tiles.length; row++ )
        {
            for ( int col = 0; col < tiles[row].length; col++ )
            {
                char ch = rows[row + 1].charAt( col );
                int idx = tileChars.indexOf( ch );
                // Characters outside tileChars, such as 'P' and the digits, become open tile 1;
                // for example 'B' is index 4 and gives 10.
                tiles[row][col] = idx < 0 ? 1 : tileValues[idx];
                // 角色站在字母下方的图块上
                int homeX = col * tileSize + ( tileSize >> 1 );
                // The column's centre and the bottom edge of the letter's row: 'P' in column 0 of
                // row 6 stands at (12, 168).
                int homeY = ( row + 1 ) * tileSize;
                if ( ch == 'P' )
                {
                    // With several 'P' the last in row-major order wins; with none the spawn keeps
                    // its values from the previous stage.
                    spawnX = homeX;
                    spawnY = homeY;
                }
                else if ( ch >= '1' && ch <= '5' )
                {
                    EnemySprite enemy = new EnemySprite( spriteImage, this, player );
                    enemy.setup( ch - '0', homeX, homeY );
                    list.addElement( enemy );
                }
            }
        }
        sprites = new EnemySprite[list.size( )];
        // Order is kept: the player, then the enemies in row-major map order, which is also the
        // order that save and load walk.
        list.copyInto( sprites );
        // Every counter, the message queue and the grenade are reset, so a new stage inherits
        // nothing from the last one.
        ammo = 30;
        continues = 2;
        kills = 0;
        respawnTimer = -1;
        messages.removeAllElements( );
        ending = false;
        won = false;
        grenadeFlying = false;
        burstTimer = 0;
        // The player is set up before loadGame, so saved sprite state overrides this fresh setup.
        player.setup( 0, spawnX, spawnY );
        if ( restore )
        {
            // loadGame fills the arrays just built, so a save only fits when its stage index
            // matches, which it checks first.
            loadGame( );
        }
        dirty = true;
    }

    /** 刷新一帧，返回true时游戏结束 */
    boolean update( )
    {
        // 有提示信息时不动
        if ( messages.isEmpty( ) )
        {
            if ( ending )
            {
                // ending only takes effect once the queue is empty, so every final message is seen
                // and dismissed before update reports the end.
                return true;
            }
            // On the last stage showMessage was given end, so the ending branch returns first and
            // stage + 1 never runs past the table.
            if ( won )
            {
                // 任务完成已读，进入下一关
                startStage( stage + 1, false );
            }
            else
            {
                tick( );
                for ( int idx = 0; idx < sprites.length; idx++ )
                {
                    dirty |= sprites[idx].update( );
                }
                if ( won )
                {
                    // Counts stages, not indices: winning stage 0 gives min(2, 7) = 2, winning
                    // stage 6 gives 7, and max keeps a replayed earlier stage from lowering it.
                    unlockedStages = Math.max( unlockedStages, Math.min( stage + 2, stageNames.length ) );
                    showMessage( "任务完成", stage + 1 >= stageNames.length );
                }
            }
        }
        if ( dirty )
        {
            dirty = false;
            canvas.requestRepaint( );
        }
        return false;
    }

    /** 游戏画面：地图，角色，手雷，状态栏和提示信息 */
    void drawGame( Graphics graphics, GameCanvas canvas )
    {
        // The status bar starts right under the map: 8 rows of 24 give y 192.
        int barY = tiles.length * tileSize;
        graphics.setColor( 0x202020 );
        graphics.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        // Map, sprites and grenade all shift by -viewX, so the view follows the player.
        drawBackground( graphics, -viewX, 0 );
        for ( int idx = 0; idx < sprites.length; idx++ )
        {
            sprites[idx].draw( graphics, -viewX, 0 );
        }
        if ( grenadeFlying )
        {
            GameCanvas.drawSprite( graphics, grenadeX - viewX, grenadeY, -1, -1, 12, false );
        }
        else if ( burstTimer > 0 )
        {
            // After the grenade stops, the burst frame stays at its last position while burstTimer
            // counts down.
            GameCanvas.drawSprite( graphics, grenadeX - viewX, grenadeY, -1, -1, 28, false );
        }
        // 状态栏，避开左下和右下的菜单图标
        int[] counts =
        {
            ammo, continues, sprites[0].hitPoints, kills
        };
        for ( int idx = 0; idx < counts.length; idx++ )
        {
            // Four entries 37 px apart from x 14 (14, 51, 88, 125), with the icon 9 px and the
            // digits 18 px into each.
            int itemX = 14 + idx * 37;
            GameCanvas.drawSprite( graphics, itemX + 9, barY + 14, -1, -1, statusIcons[idx], false );
            canvas.drawDigits( graphics, String.valueOf( counts[idx] ), itemX + 18, barY + 9, Graphics.LEFT );
        }
        if ( isBusy( ) )
        {
            // Three font lines plus 8 px, centred over the map: with a 16 px font the box is 56
            // high at y (192 - 56) / 2 = 68; only the front message is drawn.
            int boxHeight = font.getHeight( ) * 3 + 8;
            canvas.drawButton( 10, ( barY - boxHeight ) >> 1, GameCanvas.screenWidth - 20, boxHeight, graphics,
                               (String) messages.firstElement( ), 0, false );
        }
    }

    /** 画地图，每种图块一种颜色 */
    void drawBackground( Graphics graphics, int offsetX, int offsetY )
    {
        if ( tiles == null )
        {
            return;
        }
        for ( int row = 0; row < tiles.length; row++ )
        {
            for ( int col = 0; col < tiles[row].length; col++ )
            {
                for ( int idx = 0; idx < tileValues.length; idx++ )
                {
                    if ( tileValues[idx] == tiles[row][col] )
                    {
                        graphics.setColor( tileColors[idx] );
                    }
                }
                graphics.fillRect( col * tileSize + offsetX, row * tileSize + offsetY, tileSize, tileSize );
            }
        }
    }

    boolean isBusy( )
    {
        return !messages.isEmpty( );
    }

    void refresh( boolean map, boolean status )
    {
        dirty |= map || status;
    }

    /** 有提示信息时任意键关闭，否则把动作交给主角 */
    void handleKey( int action, int keyCode )
    {
        if ( isBusy( ) )
        {
            // Any key, whatever its action, removes the front message and is not passed on, so one
            // press dismisses one message.
            messages.removeElementAt( 0 );
            dirty = true;
        }
        else if ( action >= 0 )
        {
            sprites[0].setAction( action );
        }
    }

    void releaseKeys( )
    {
        sprites[0].markPending( );
    }

    /** 退出时保存进行中的关卡 */
    void saveGame( )
    {
        ByteArrayOutputStream outByte = new ByteArrayOutputStream( );
        DataOutputStream outData = new DataOutputStream( outByte );
        try
        {
            // Layout: stage, ammo, continues and kills as ints, one byte per tile row by row, then
            // each sprite's own data in array order; loadGame reads in the same order.
            outData.writeInt( stage );
            outData.writeInt( ammo );
            outData.writeInt( continues );
            outData.writeInt( kills );
            for ( int row = 0; row < tiles.length; row++ )
            {
                for ( int col = 0; col < tiles[row].length; col++ )
                {
                    outData.writeByte( tiles[row][col] );
                }
            }
            for ( int idx = 0; idx < sprites.length; idx++ )
            {
                sprites[idx].save( outData );
            }
            outData.close( );
            byte[] stored = outByte.toByteArray( );
            try
            {
                // Deleting first leaves the new store with a single record, which gets ID 1, the
                // one loadGame reads.
                RecordStore.deleteRecordStore( saveStoreName );
            }
            catch ( Exception e )
            {
                // 还没有存盘
            }
            RecordStore recordStore = RecordStore.openRecordStore( saveStoreName, true );
            try
            {
                recordStore.addRecord( stored, 0, stored.length );
            }
            finally
            {
                recordStore.closeRecordStore( );
            }
        }
        catch ( Exception e )
        {
            // 无法存盘
            e.printStackTrace( );
        }
    }

    /** 读回同一关的存盘，读后删除 */
    private void loadGame( )
    {
        try
        {
            // With false, a missing store throws and is caught below, leaving the freshly built
            // stage as it is.
            RecordStore recordStore = RecordStore.openRecordStore( saveStoreName, false );
            byte[] stored;
            try
            {
                stored = recordStore.getRecord( 1 );
            }
            finally
            {
                recordStore.closeRecordStore( );
            }
            DataInputStream inData = new DataInputStream( new ByteArrayInputStream( stored ) );
            if ( inData.readInt( ) != stage )
            {
                return;
            }
            ammo = inData.readInt( );
            continues = inData.readInt( );
            kills = inData.readInt( );
            for ( int row = 0; row < tiles.length; row++ )
            {
                for ( int col = 0; col < tiles[row].length; col++ )
                {
                    tiles[row][col] = inData.readByte( );
                }
            }
            for ( int idx = 0; idx < sprites.length; idx++ )
            {
                sprites[idx].load( inData );
            }
            // Removed once applied, so it cannot be loaded a second time.
            RecordStore.deleteRecordStore( saveStoreName );
        }
        catch ( Exception e )
        {
            // 没有存盘
        }
    }
}
