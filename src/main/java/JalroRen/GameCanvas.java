/*
 * Runs a fixed 176x220 game screen through a splash countdown, a pop-up main menu, a stage list
 * and in-play drawing, with the game itself delegated to StageMenu. The constructor starts a frame
 * thread that paces frames at frameDelay ms, blinks the open menu and calls updateState, which
 * moves screenState between screens. paint draws whatever screenState shows. keyPressed passes
 * keys through the menu first and only then to the game, and menu choices come back from
 * toggleMenu as 1-based item numbers. Key bindings, the sound flag and StageMenu.unlockedStages
 * are read from one record store at start and written on quit.
 */
package JalroRen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that is also the Runnable for its own frame thread and the CommandListener for the help
 * form.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{
    // 屏幕宽高
    public static int screenWidth = 176;
    /**
     * Every layout, clip reset and repaint in this class uses these fixed sizes rather than the
     * size the Canvas reports.
     */
    public static int screenHeight = 220;
    // 按键定义
    static final int KEY_LEFT = -3;
    /**
     * Raw key codes are compared directly with keyCode in keyPressed and handleKey, so the
     * negative soft and direction codes are matched as numbers, not through game actions.
     */
    static final int KEY_RIGHT = -4;
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_OK = -5;
    /**
     * KEY_FIRE has the same value as KEY_OK, so a switch can list only one of them.
     */
    static final int KEY_FIRE = -5;
    static final int KEY_CLEAR = -8;
    // 游戏状态
    public static final int STATE_CONTINUE = 1;
    /**
     * STATE_START_STAGE starts selectedStage, STATE_CONTINUE continues, and STATE_QUIT saves and
     * quits; updateState handles each of these three once.
     */
    public static final int STATE_START_STAGE = 2;
    public static final int STATE_GAME = 3;
    /**
     * keyPressed sets STATE_QUIT when Quit is chosen during play, so the in-play save happens on
     * the frame thread in updateState.
     */
    public static final int STATE_QUIT = 4;
    // 菜单项
    private String[] menuItems = new String[]
    {
        "继续游戏",
        "新游戏",
        "帮助",
        "退出"
    };
    // 默认键位设置
    private int[] keyBindings = new int[]
    {
        KEY_LEFT, KEY_RIGHT, KEY_UP, KEY_DOWN, // 四方向
        KEY_OK, KEY_NUM2 // 确定，数字键2
    };
    // 存盘的名字
    private String recordStoreName = "ajc2";
    // 关卡
    private StageMenu stageMenu;
    // 文字
    private Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    // 界面状态
    private final int STATE_MAIN_MENU = 21; // 主菜单界面
    /**
     * These values, 21 to 24, sit apart from the public 1 to 4 states because both sets are stored
     * in screenState and tested in the same switch statements.
     */
    private final int STATE_PLAYING = 22; // 游戏进行中
    private final int STATE_STAGE_SELECT = 23; // 关卡选择
    private final int STATE_SPLASH = 24; // Splash界面
    // 当前界面状态
    private int screenState = STATE_SPLASH; // 初始界面状态
    private int pendingFrames = 0;

    // 选中的关卡
    private int selectedStage = 0;
    // 图片
    // splash
    private Image splashImage;
    /**
     * Built by loadResources as a 14x14 tile; drawButton repeats it across every button, so no
     * button can be drawn before resources are loaded.
     */
    private Image tileImage;
    // Sprite
    static Image spriteSheet = null;

    // 菜单项序号
    static final int ITEM_CONTINUE = 0;
    /**
     * Positions in menuItems. toggleMenu reports a chosen item as its position plus one, so
     * ITEM_NEW_GAME reaches keyPressed as 2.
     */
    static final int ITEM_NEW_GAME = 1;
    static final int ITEM_HELP = 2;
    static final int ITEM_EXIT = 3;
    static final int ITEM_RESERVED = 4;
    static final int ITEM_COUNT = 5;

    // Sprite绘图数据：x y w h [xs ys]（裁区左上角，宽高，可选的中心坐标x和y）
    public static int[][] spriteRects = new int[][]
    {
        {
            27, 0, 9, 9
        }, {
            27, 9, 9, 7
        }, {
            36, 0, 9, 9
        }, {
            36, 9, 9, 9
        },
        {
            45, 0, 11, 11
        }, {
            36, 26, 6, 10
        }, // 数字
        {
            36, 18, 5, 8
        }, {
            42, 18, 3, 8
        }, // x, !
        {
            150, 22, 15, 14
        },
        {
            0, 0, 11, 13
        }, {
            11, 0, 9, 13
        },
        {
            59, 0, 12, 10
        }, {
            20, 0, 7, 9
        },
        {
            73, 12, 17, 10
        },
        {
            0, 13, 19, 3, 0, 0
        }, {
            0, 16, 8, 16
        },
        {
            71, 0, 16, 12
        },
        {
            8, 16, 14, 20
        }, {
            22, 16, 14, 20
        },
        {
            73, 22, 6, 3
        }, {
            79, 22, 6, 3
        }, {
            85, 22, 6, 3
        },
        {
            87, 0, 9, 13, 4, 6
        }, {
            90, 13, 6, 13, 3, 6
        },
        {
            46, 13, 13, 13
        },
        {
            130, 22, 19, 14
        },
        {
            130, 0, 36, 22
        },
        {
            59, 12, 14, 14, 0, 0
        },
        {
            96, 0, 34, 36, 17, 34
        }
    };

    private short cursorX, cursorY;
    private boolean fireHeld = false;

    // 音效
    public static boolean soundEnabled = true;

    // 欢迎界面倒计时
    private int splashCountdown = 60;

    //
    // 游戏线程部分
    //
    private Thread gameThread = null; // 游戏线程
    /**
     * Run-loop modes held in gameState: the loop calls updateState only in MODE_RUN and stops at
     * MODE_EXIT, and in the other modes it only waits.
     */
    public static final byte MODE_NONE = 0;
    public static final byte MODE_RUN = 1;
    public static final byte MODE_PAUSE = 2;
    public static final byte MODE_WIN = 3;
    public static final byte MODE_OVER = 4;
    public static final byte MODE_EXIT = 5;
    protected byte gameState = MODE_NONE;
    /**
     * Target milliseconds per frame; the constructor sets 60. If the loop reaches its pacing step
     * while this is 0 or less, it sets MODE_EXIT and stops.
     */
    protected int frameDelay = 0;
    /**
     * Also set by showHelp; while true, each pass of the run loop only sleeps 10 ms.
     */
    private boolean paused = false; // 供showNotify和hideNotify内使用
    //############菜单
    // CatMID主引用
    protected CatMID midlet = null;
    // 菜单坐标和大小
    private int menuX, menuY, menuWidth, menuHeight;
    /**
     * drawMenu places the corner icon centres at the screen size minus this value plus 4, which
     * gives x 171 and y 215 on 176x220.
     */
    private int menuPadding = 9; // 右下角边距
    // 菜单行高
    private int lineHeight;
    // 选中项序号
    private int selectedIndex = 0;
    // 菜单闪烁用
    private int[] blinkOffsets =
    {
        0, -1, -2, -3, -4, -3, -2, -1, 0
    };
    /**
     * Index into blinkOffsets. It advances once per frame while the menu is open, so at 60 ms a
     * frame the nine steps make a 540 ms cycle.
     */
    private int blinkIndex = 0;
    // 菜单项的宽度
    private int[] itemWidths =
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**游戏中按下菜单键打开 */
    private boolean menuOpen = false;
    // 指示内容是否需要重画
    private boolean repaintPending = false;

    /** 初始化内容 */
    private void layoutMenu( )
    {
        // menuHeight stays 0 until this method runs, and the run loop treats 0 as no menu yet, so
        // the pop-up stays inactive through the splash.
        int maxWidth = 0;
        // 从首项开始
        selectedIndex = 0;
        // 计算各项宽度
        for ( int idx = 0; idx < menuItems.length; idx++ )
        {
            // The cached widths are reused by drawMenuItem to place the arrows. itemWidths has ten
            // slots, so menuItems may hold at most ten entries.
            int itemWidth = menuItems[idx].length( ) > 0 ? font.stringWidth( menuItems[idx] ) : 0;
            itemWidths[idx] = itemWidth;
            if ( maxWidth < itemWidth )
            {
                maxWidth = itemWidth;
            }
        }
        menuWidth = maxWidth + 42;
        lineHeight = font.getHeight( ) + 6;
        menuHeight = lineHeight * menuItems.length + 4;
        // 居中
        this.menuX = ( screenWidth - menuWidth ) >> 1;
        this.menuY = ( screenHeight - menuHeight ) >> 1;
    }

    /** 显示和隐藏菜单，返回命令菜单索引 */
    private int toggleMenu( )
    {
        // The run loop picks up this flag only while the menu is closed; an open menu is already
        // repainted every frame by advanceBlink.
        repaintPending = true;
        if ( menuOpen )
        {
            menuOpen = false;
            // Closing returns the item to act on: 1 continue, 2 new game, 3 help, 4 exit. Opening
            // returns -1, which callers treat as handled.
            return selectedIndex + 1; // 1-based index menu
        }
        else
        {
            menuOpen = true;
            return -1;
        }
    }

    /** 选择上一项 */
    private void moveSelectionUp( )
    {
        // Wraps from the first item to the last, so with four items index 0 becomes 3.
        selectedIndex--;
        if ( selectedIndex < 0 )
        {
            selectedIndex = menuItems.length - 1;
        }
    }

    /** 选择下一项 */
    private void moveSelectionDown( )
    {
        // Wraps from the last item back to 0.
        selectedIndex++;
        if ( selectedIndex >= menuItems.length )
        {
            selectedIndex = 0;
        }
    }

    /** 修改闪动序号并重画 */
    private void advanceBlink( )
    {
        // While the menu is closed, neither the blink step nor the forced repaint happens.
        if ( !menuOpen )
            return;
        if ( blinkIndex + 1 < blinkOffsets.length )
        {
            blinkIndex++;
        }
        else
        {
            blinkIndex = 0;
        }
        // 重画
        requestRepaint( );
    }

    /** 缺省按键处理，返回菜单序号 */
    private int handleKey( int key )
    {
        // Returns -1 when the menu used the key, a 1-based item number when a choice was made, and
        // 0 when the key should go on to the game.
        switch ( key )
        {
            // With the menu open this closes it without a choice: the value from toggleMenu is
            // dropped, so no item runs.
            case KEY_SOFT_RIGHT:
                if ( menuOpen )
                {
                    toggleMenu( );
                    return -1;
                }
                // 菜单未打开时继续按上一项处理
            case KEY_UP:
                // When the menu is closed, KEY_SOFT_RIGHT falls through to here and, like KEY_UP,
                // ends by returning 0, so it reaches the game.
                if ( menuOpen )
                {
                    moveSelectionUp( );
                    return -1; // 已经处理，不作其他事
                }
                break;
            // KEY_SOFT_LEFT chooses the highlighted item when the menu is open. When it is closed,
            // KEY_SOFT_LEFT opens it and keeps the key from the game.
            case KEY_SOFT_LEFT:
                if ( menuOpen )
                {
                    return toggleMenu( );
                }
                toggleMenu( );
                return -1; // 不做游戏部分的处理
            // KEY_OK chooses an item only while the menu is open; otherwise it returns 0 and
            // reaches the game through keyBindings.
            case KEY_OK:
                if ( menuOpen )
                {
                    return toggleMenu( );
                }
                break;
            case KEY_DOWN:
                if ( menuOpen )
                {
                    moveSelectionDown( );
                    return -1;
                }
                break;
            default:
                break;
        }
        return ( menuOpen ? -1 : 0 ); // 打开时不做游戏部分的处理
    }

    /** 显示菜单 */
    private void drawMenu( Graphics graphics, int showBack )
    {
        // 左下及右下的小图标
        int miniMenuX = 4, miniMenuY, miniBackX, miniBackY;
        // menuPadding is measured from the right and bottom edges, while the menu icon always sits
        // 4 px from the left.
        miniBackX = ( screenWidth - menuPadding ) + 4;
        miniMenuY = ( screenHeight - menuPadding ) + 4;
        if ( !menuOpen )
        {
            // With the menu closed, only sprite 1 is drawn, with no panel.
            drawSprite( graphics, miniMenuX, miniMenuY, -1, -1, 1, false ); // Menu
            return;
        }
        int idx, itemX, itemY;
        itemY = miniBackY = miniMenuY;
        itemX = miniMenuX;
        // With the menu open, the corner icon switches to sprite 0 before the panel is drawn.
        drawSprite( graphics, miniMenuX, miniMenuY, -1, -1, 0, false );
        if ( showBack != 0 )
        {
            drawSprite( graphics, miniBackX, miniBackY, -1, -1, 2, false ); // Back
        }
        // The clip is reset so that no clip set earlier in paint cuts the panel.
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        graphics.setColor( 0x3F3F3F );
        // The dark fill is offset 2 px right and down from a black outline that is 3 px smaller,
        // so the fill shows past the outline on the right and bottom.
        graphics.fillRect( menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2 );
        graphics.setColor( 0x000000 );
        graphics.drawRect( menuX, menuY, menuWidth - 3, menuHeight - 3 );
        itemX = menuX + 1;
        itemY = menuY + 1;
        graphics.setFont( font );
        for ( idx = 0; idx < menuItems.length; idx++ )
        {
            // Rows are stacked lineHeight apart from the panel top, filling the height that
            // layoutMenu computed as rows times lineHeight plus 4.
            drawMenuItem( itemX, itemY, menuWidth - 4, lineHeight, graphics, idx == selectedIndex, menuItems[idx],
                          itemWidths[idx] );
            itemY += lineHeight;
        }
    }

    /**
     * 菜单项
     * 
     * @param x左边坐标
     * @param y上方坐标
     * @param width宽度
     * @param height高度
     * @param graphics图形
     * @param selected是否被选中
     * @param strItem字符串
     * @param strWidth宽度
     */
    private void drawMenuItem( int x, int y, int width, int height, Graphics graphics, boolean selected, String strItem,
                               int strWidth )
    {
        // drawButton reads tileImage, so the canvas reached through CatMID.canvas must already
        // have loaded its resources.
        CatMID.canvas.drawButton( x, y, width, height, graphics, strItem, selected ? 0xFF0000 : 0, selected );
        if ( selected )
        {
            strWidth += 4;
            int cursorX, cursorY;
            // 可要处理闪动项
            cursorX = x + ( ( width - strWidth ) >> 1 ) - 6;
            cursorY = y + ( ( height - font.getHeight( ) ) >> 1 ) - 1; // 上一行的底边线
            // 左头
            drawSprite( graphics, cursorX + blinkOffsets[blinkIndex], y + ( height >> 1 ), -1, -1, 4, false );
            // 右头
            drawSprite( graphics, cursorX + 10 + strWidth - blinkOffsets[blinkIndex], y + ( height >> 1 ), -1, -1, 4,
                        false );
        }
    }

    /**
     * 检查裁剪区是否位于菜单左上角
     * 
     * @param graphics
     * @return True if the clip origin is the menu origin
     */
    boolean isMenuClipped( Graphics graphics )
    {
        int clipX, clipY;
        // Only the clip origin is compared; the clip size is ignored.
        clipX = graphics.getClipX( );
        clipY = graphics.getClipY( );
        if ( clipX == this.menuX && clipY == this.menuY )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    void showScreen( Displayable displayable )
    {
        // showHelp uses this to show the help form, and commandAction uses it to return to this
        // canvas.
        Display.getDisplay( midlet ).setCurrent( displayable );
    }

    // 暂停
    protected void sleepFor( int delay )
    {
        try
        {
            // Any exception, including an interruption, is swallowed, so the sleep may end early
            // without notice.
            Thread.sleep( delay );
        }
        catch ( Exception e )
        {
        }
    }

    void stopGame( )
    {
        // MODE_EXIT ends the run loop at its next test, and the thread clears gameThread again
        // when it leaves.
        gameState = MODE_EXIT;
        gameThread = null;
    }

    /**
     * 主线程
     */
    public void run( )
    {
        // frameTime marks the end of the last pacing wait, so each active pass sleeps only what is
        // left of frameDelay. With 60 ms and 15 ms of work it sleeps 45 ms.
        long frameTime = System.currentTimeMillis( );
        while ( gameState != MODE_EXIT )
        {
            try
            {
                // While the canvas is hidden or the help form is up, the loop only sleeps, so
                // neither updateState nor any repaint runs.
                if ( paused )
                {
                    Thread.sleep( 10 );
                }
                else
                {
                    // menuHeight is 0 until layoutMenu runs, so during the splash all menu
                    // handling is skipped.
                    if ( menuHeight > 0 )
                    {
                        if ( menuOpen )
                        {
                            // 重画菜单用
                            advanceBlink( );
                        }
                        else if ( repaintPending )
                        {
                            requestRepaint( );
                            repaintPending = false;
                        }
                    }

                    // updateState runs only when no menu is open, so an open menu freezes the
                    // screen state and the game behind it.
                    if ( menuHeight <= 0 || !menuOpen )
                    {
                        // Outside MODE_RUN the loop waits one frame without updating; beginRunning
                        // in the constructor moves MODE_NONE to MODE_RUN.
                        if ( gameState != MODE_RUN )
                        {
                            // 未运行时只等待
                            if ( frameDelay > 0 )
                            {
                                Thread.sleep( frameDelay );
                            }
                            else
                            {
                                Thread.sleep( 50 );
                            }
                            continue;
                        }
                        // 刷新界面
                        updateState( );
                    }

                    // 等待
                    if ( frameDelay > 0 )
                    {
                        long currentTime = System.currentTimeMillis( );
                        // If the work took longer than frameDelay, no sleep happens and the next
                        // frame starts at once.
                        if ( currentTime - frameTime < frameDelay )
                        {
                            Thread.sleep( frameDelay - ( currentTime - frameTime ) );
                        }
                        frameTime = System.currentTimeMillis( );
                    }
                    else
                    {
                        // A frameDelay of 0 or less ends the thread here.
                        gameState = MODE_EXIT;
                        break;
                    }
                }
            }
            catch ( Exception e )
            {
                // An exception in one pass is printed, and the loop goes on with the next pass.
                e.printStackTrace( );
            }
        }
        gameThread = null;
    }

    // 转入运行状态
    private boolean beginRunning( )
    {
        // Succeeds only from MODE_NONE, so a second call while running returns false and changes
        // nothing.
        if ( gameState != MODE_NONE )
        {
            return false;
        }
        // 新状态－启动
        gameState = MODE_RUN;
        return true;
    }

    // 检查能否转入新状态
    private boolean canTransition( byte st )
    {
        // Only reports whether gameState may move to st and never changes it. Modes not listed,
        // such as MODE_RUN and MODE_EXIT, are always allowed.
        switch ( st )
        {
            case MODE_PAUSE:
                if ( gameState != MODE_RUN ) // 在游戏状态才能转入暂停状态
                {
                    return false;
                }
                break;
            case MODE_WIN:
                if ( gameState != MODE_NONE ) // 只能从初始状态转入
                {
                    return false;
                }
                break;
            case MODE_OVER:
                if ( gameState != MODE_PAUSE ) // 在暂停状态才能转入结束状态
                {
                    return false;
                }
                break;
            case MODE_NONE:
                if ( gameState != MODE_RUN && gameState != MODE_PAUSE ) // 只能在游戏/暂停状态返回主界面
                {
                    return false;
                }
                break;
            default:
                // 其他状态一律允许
                break;
        }

        return true;
    }

    // 从菜单继续
    private boolean resumeGame( )
    {
        // Returns false and leaves gameState as it is unless the mode is MODE_PAUSE.
        if ( gameState != MODE_PAUSE ) // 一定要从菜单才能继续
        {
            return false;
        }
        gameState = MODE_RUN; // 从菜单继续，转入游戏状态
        return true;
    }

    // 回到初始状态
    private boolean stopRunning( )
    {
        // Returns true only when it actually changed the mode.
        if ( gameState == MODE_NONE ) // 已是初始状态则不处理
        {
            return false;
        }
        gameState = MODE_NONE;
        return true;
    }

    // 进入菜单暂停
    private boolean suspendGame( )
    {
        if ( gameState != MODE_RUN ) // 一定要在游戏状态下才能切入主菜单
        {
            return false;
        }
        gameState = MODE_PAUSE; // 暂停游戏
        return true;
    }

    // 通知暂停
    private void markPaused( )
    {
        // Only sets the flag; showNotify clears it when the canvas is shown again.
        paused = true; // 让游戏线程暂停
    }

    /** 刷新splash及载入资源 */
    private void updateSplash( )
    {
        // The count drops by one each frame from 60, which is about 3.6 s at 60 ms a frame. At 0,
        // loadResources is called every frame until it succeeds in moving screenState to the main
        // menu.
        if ( splashCountdown > 0 )
        {
            try
            {
                splashCountdown--;
                if ( splashCountdown == 0 )
                {
                    // This is loaded when the count first reaches 0 and stays as the main menu
                    // backdrop until a stage starts. If loading fails, the exception is swallowed
                    // and the previous image stays.
                    splashImage = Image.createImage( "/st.png" );
                }
                requestRepaint( );
            }
            catch ( Exception e )
            {
            }
        }
        else
        {
            // 载入资源
            loadResources( );
        }
    }

    /** 刷新splash */
    private void drawSplash( Graphics graphics )
    {
        // Nothing is drawn while splashImage is null, for example if the first image failed to
        // load.
        if ( this.splashImage != null )
        {
            // A count of 0 means loading is under way, so both the background and the message
            // switch to the loading look.
            if ( splashCountdown <= 0 )
            {
                graphics.setColor( 179, 168, 202 );
            }
            else
            {
                graphics.setColor( 0xFFFFFF );
            }
            graphics.fillRect( 0, 0, screenWidth, screenHeight );
            graphics.drawImage( splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
            graphics.setFont( font );
            if ( splashCountdown <= 0 )
            {
                drawShadowText( "载入中，请等待....", 2, screenHeight - font.getHeight( ) - 2, graphics, 0 );
            }
            else
            {
                // The number shown is the count divided by 10, so 60 shows 6 and the last nine
                // frames show 0.
                drawShadowText( "按键继续(" + ( splashCountdown / 10 ) + ")", 2, screenHeight - font.getHeight( ) - 2,
                                graphics, 0 );
            }
        }
    }

    public GameCanvas( CatMID mid )
    {
        screenState = STATE_SPLASH; // 默认从Splash开始
        selectedStage = 0; // 从第一关开始
        cursorX = cursorY = 0;
        fireHeld = false;
        splashCountdown = 60; // 倒计时
        gameThread = null;
        gameState = MODE_NONE;
        frameDelay = 0;
        paused = false;
        menuHeight = 0;
        menuPadding = 9;
        selectedIndex = 0;
        blinkOffsets = new int[]
        {
            0, -1, -2, -3, -4, -3, -2, -1, 0
        };
        blinkIndex = 0;
        itemWidths = new int[]
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        menuOpen = false;
        repaintPending = false;
        midlet = mid;
        // The order matters: settings are read and frameDelay is set before the thread starts, and
        // beginRunning comes after, so the thread's first passes only wait in MODE_NONE. Any
        // failure is swallowed, and if it comes before the start call no frames run.
        try
        {
            // 全屏
            setFullScreenMode( true );
            // 读取设置
            loadSettings( );
            // 载入启动图
            splashImage = Image.createImage( "/mt.png" );
            // 帧间隔
            frameDelay = 60;
            // 启动线程
            gameThread = new Thread( this );
            // The thread reads frameDelay and the other fields set above, so it is started only
            // after they are ready.
            gameThread.start( );
            // 启动游戏
            beginRunning( );
        }
        catch ( Exception e )
        {
        }
    }

    /** 刷屏 */
    void requestRepaint( )
    {
        // serviceRepaints blocks until paint has run, so the caller, usually the frame thread,
        // waits for the frame to be drawn.
        repaint( 0, 0, screenWidth, screenHeight );
        serviceRepaints( );
    }

    /**
     * Draw a sprite
     * 
     * @param graphics
     *            the graphics context
     * @param x
     *            horizontal position
     * @param y
     *            vertical position
     * @param width
     *            horizontal width
     * @param height
     *            vertical height
     * @param index
     *            the sprite index
     * @param flip
     *            flip the sprite
     * @return width of the sprite
     */
    static int drawSprite( Graphics graphics, int x, int y, int width, int height, int index, boolean flip )
    {
        // Draws entry index of spriteRects from the shared spriteSheet, which is null until
        // loadResources runs.
        return drawSpriteFrame( spriteSheet, graphics, x, y, width, height, spriteRects[index], flip );
    }

    static int drawSpriteFrame( Image sheet, Graphics graphics, int x, int y, int width, int height, int[] rect,
                                boolean flip )
    {
        int anchorX, anchorY, left, top;
        // A negative or oversized width or height falls back to the full frame, and a smaller
        // value crops the frame from its left or top.
        if ( width < 0 || width > rect[2] )
        {
            width = rect[2];
        }
        if ( height < 0 || height > rect[3] )
        {
            height = rect[3];
        }
        if ( rect.length > 4 )
        {
            // 有参中心点坐标
            anchorX = rect[4];
            anchorY = rect[5];
        }
        else
        {
            anchorX = rect[2] >> 1;
            anchorY = rect[3] >> 1;
        }
        // Example: frame 4, {45,0,11,11}, drawn at (20,30) is centred on 5,5, so the clip is
        // 15,25,11,11 and the sheet is drawn at (-30,25), which lets only that frame show.
        top = y - anchorY;
        if ( !flip )
        {
            left = x - anchorX;
            graphics.setClip( left, top, width, height );
            graphics.drawImage( sheet, left - rect[0], top - rect[1], Graphics.TOP | Graphics.LEFT );
        }
        else
        { // 水平镜像
            // With flip, the anchor is measured from the frame's right edge: frame {87,0,9,13,4,6}
            // at x 50 gets left 45 instead of 46.
            left = x - ( rect[2] - anchorX );
            graphics.setClip( left, top, width, height );
            graphics.drawImage( sheet, left - 237 + rect[2] + rect[0], top - rect[1] - 64,
                                Graphics.TOP | Graphics.LEFT );
        }
        // The clip is reset to the full screen so later drawing is not cut to this sprite.
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        // Returns the frame's full width even when a smaller width cropped it.
        return rect[2];
    }

    int drawDigits( Graphics graphics, String numStr, int x, int y, int anchor )
    {
        // Digits come from frame 5, and digit d is taken d times digitWidth to the right of that
        // frame's origin in the sheet.
        int cellX, textLength = numStr.length( ), index, digitX;
        int digitWidth = spriteRects[5][2];
        // cellX starts half a cell in. HCENTER shifts it left by half the total width and RIGHT by
        // the whole width, so "120" with digitWidth 6 centred at x 88 starts at 91 - 9 = 82.
        cellX = x + ( digitWidth >> 1 );
        switch ( anchor )
        {
            case Graphics.HCENTER:
                cellX -= textLength * ( digitWidth >> 1 );
                break;
            case Graphics.RIGHT:
                cellX -= textLength * digitWidth;
                break;
            case Graphics.LEFT:
            default:
                break;
        }
        for ( int idx = 0; idx < textLength; idx++ )
        {
            char ch = numStr.charAt( idx );
            index = 0;
            digitX = 0;
            if ( ch >= '0' && ch <= '9' )
            {
                index = 5;
                digitX = ( ch - '0' ) * digitWidth;
            }
            else
            {
                // x and ! use frames 6 and 7. Their narrower widths only shrink the clip, and the
                // cell still advances by digitWidth.
                if ( ch == 'x' || ch == 'X' )
                {
                    index = 6;
                }
                else
                {
                    if ( ch == '!' )
                    {
                        index = 7;
                    }
                }
            }
            // Any other character draws nothing but still takes a cell, so spaces keep the
            // alignment.
            if ( index > 0 )
            {
                graphics.setClip( cellX, y, spriteRects[index][2], spriteRects[index][3] );
                graphics.drawImage( spriteSheet, cellX - digitX - spriteRects[index][0], y - spriteRects[index][1],
                                    Graphics.TOP | Graphics.LEFT );
            }
            cellX += digitWidth;
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        // The returned width counts every character, whether drawn or not.
        return textLength * digitWidth;
    }

    // 载入资源并进入主菜单
    private void loadResources( )
    {
        try
        {
            // The sheet is static and loaded once; later calls reuse it.
            if ( spriteSheet == null )
                spriteSheet = Image.createImage( "/objs.png" );
            // 创建关卡
            stageMenu = new StageMenu( font, this );
            // layoutMenu sets menuHeight above 0, which turns on the menu handling in the run
            // loop.
            layoutMenu( );
            // 进入主界面
            screenState = STATE_MAIN_MENU;

            // 按钮背景图
            tileImage = Image.createImage( 14, 14 );
            // The 14x14 tile is filled with the button colour and then overlaid with the area of
            // stageMenu.spriteImage at (260,29).
            Graphics tileGraphics = tileImage.getGraphics( );
            tileGraphics.setColor( 218, 172, 154 );
            tileGraphics.fillRect( 0, 0, 14, 14 );
            tileGraphics.drawImage( stageMenu.spriteImage, -260, -29, Graphics.TOP | Graphics.LEFT );
        }
        catch ( Exception e )
        {
        }
    }

    // 刷新画面
    protected void updateState( )
    {
        // Called only from the run loop in MODE_RUN with no menu open, so every timed screen
        // change happens on the frame thread.
        try
        {
            // 按界面状态刷新
            switch ( screenState )
            {
                // STATE_START_STAGE and STATE_CONTINUE last one update: each starts a stage and moves
                // to the in-play screen.
                case STATE_START_STAGE: // 从选中的关卡开始
                    // With splashImage null, the menu and stage-select screens draw stageMenu's
                    // background instead, until a finished stage loads the image again.
                    splashImage = null; // 释放Splash
                    stageMenu.startStage( selectedStage, true );
                    // 进入游戏
                    screenState = STATE_PLAYING;
                    break;
                case STATE_CONTINUE: // 继续游戏
                    splashImage = null; // 释放Splash
                    // Continue restarts at the last unlocked stage, so with 3 unlocked it starts
                    // stage index 2.
                    stageMenu.startStage( StageMenu.unlockedStages - 1, true );
                    // 进入游戏
                    screenState = STATE_PLAYING;
                    break;
                case STATE_MAIN_MENU:
                    // This screen always shows the menu: if it was closed, it reopens on the next
                    // frame, the same way KEY_SOFT_LEFT opens it.
                    if ( !menuOpen )
                    {
                        // 不显示菜单时，打开菜单
                        handleKey( KEY_SOFT_LEFT );
                    }
                    break;
                case STATE_PLAYING:
                    // 游戏进行中
                    if ( stageMenu.update( ) )
                    {
                        try
                        {
                            // 载入splash
                            splashImage = Image.createImage( "/st.png" );
                        }
                        catch ( Exception e )
                        {
                        }
                        // 退出回到菜单
                        screenState = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_STAGE_SELECT:
                    break;
                // keyPressed chose this state during play, so stageMenu.saveGame runs here on the
                // frame thread rather than on the key event thread.
                case STATE_QUIT:
                    // 保存进行中的关卡
                    stageMenu.saveGame( );
                    // 保存设置退出
                    saveSettings( );
                    CatMID.quitApp( );
                    break;
                case STATE_SPLASH: // Splash
                    updateSplash( );
                    break;
            }
        }
        catch ( Exception e )
        {
            // 不处理，等待下次刷屏
            e.printStackTrace( );
        }
    }

    /** 选定关卡 */
    private void handleStageSelectKey( int key )
    {
        // KEY_UP and KEY_DOWN move through the list. KEY_SOFT_RIGHT or KEY_RIGHT cancels to
        // the main menu. KEY_SOFT_LEFT or KEY_LEFT starts the chosen stage.
        switch ( key )
        {
            // KEY_UP stops at 0 rather than wrapping. KEY_DOWN wraps to 0 once it passes either
            // unlockedStages or the number of stage names.
            case KEY_UP:
                if ( selectedStage > 0 )
                    selectedStage--;
                break;
            case KEY_DOWN:
                if ( ++selectedStage >= StageMenu.unlockedStages || selectedStage >= StageMenu.stageNames.length )
                    selectedStage = 0;
                break;
            case KEY_SOFT_RIGHT:
            case KEY_RIGHT:
                // 取消，返回主菜单
                screenState = STATE_MAIN_MENU;
                break;
            case KEY_SOFT_LEFT:
            case KEY_LEFT:
                // 开始所选关卡
                screenState = STATE_START_STAGE;
                break;
        }
        // repaint only queues a redraw; unlike requestRepaint, it does not wait for paint.
        repaint( );
    }

    /** 显示关卡选择画面 */
    private void drawStageSelect( Graphics graphics )
    {
        // These locals hide the pop-up menu's fields of the same names and leave those fields
        // unchanged.
        int menuHeight = font.getHeight( ) + 2;
        int menuWidth = screenWidth - 4;
        int menuX = ( screenWidth - menuWidth ) / 2;
        // The five-row box ends above one more line and 8 px of margin, which leaves room for the
        // button row at the bottom.
        int menuY = screenHeight - ( menuHeight * 5 + 2 ) - menuHeight - 8;
        graphics.setColor( 0 );
        graphics.fillRect( menuX, menuY, menuWidth, menuHeight * 5 + 2 );
        graphics.setColor( 0xFF0000 );
        graphics.drawRect( menuX, menuY, menuWidth, menuHeight * 5 + 2 );
        menuX += 2;
        menuY++;
        // At most five rows are shown. Once selectedStage passes 4, the window scrolls so the
        // selection is the last row; for example, stage 6 shows rows 2 to 6.
        int listIdx = selectedStage - 4;
        listIdx = ( listIdx < 0 ) ? 0 : listIdx;
        // Only unlocked stages are listed.
        for ( int idx = listIdx; idx < listIdx + 5 && idx < StageMenu.unlockedStages; idx++ )
        {
            if ( idx == selectedStage )
            {
                // 选中项背景
                graphics.setColor( 0x6F6F7F );
                graphics.fillRect( menuX - 1, menuY, menuWidth - 2, menuHeight - 2 );
            }
            graphics.setColor( 0xFFFFCF );
            graphics.drawString( StageMenu.stageNames[idx][0], menuX, menuY, Graphics.TOP | Graphics.LEFT );
            menuY += menuHeight;
        }
        // 按钮
        int centerX, margin = 0;
        centerX = screenWidth / 2;
        menuY = screenHeight - menuHeight - 4;
        menuWidth = font.stringWidth( "选择" ) + 8;
        // The buttons sit symmetrically, with a gap of twice the margin. Width 176 and button width
        // 32 give margin 28, with buttons at x 28 and 116.
        margin = ( screenWidth - menuWidth * 2 ) / 4;
        drawButton( centerX - menuWidth - margin, menuY, menuWidth, menuHeight + 2, graphics, "选择", 0, false );
        drawButton( centerX + margin, menuY, menuWidth, menuHeight + 2, graphics, "取消", 0, false );
    }

    /** 画面处理 */
    protected void paint( Graphics graphics )
    {
        // paint only reads state; screens change in updateState and in the key handlers.
        graphics.setFont( this.font );
        // STATE_START_STAGE, STATE_CONTINUE and STATE_QUIT draw nothing; updateState leaves them
        // within one update.
        switch ( screenState )
        {
            case STATE_MAIN_MENU: // 主菜单画面
                graphics.setColor( 179, 168, 202 );
                graphics.fillRect( 0, 0, screenWidth, screenHeight );
                if ( splashImage == null )
                {
                    stageMenu.drawBackground( graphics, 0, -1 );
                }
                else
                {
                    graphics.drawImage( splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER
                        | Graphics.VCENTER );
                }
                // Menu
                drawMenu( graphics, 0 );
                break;
            case STATE_PLAYING: // 游戏画面
                stageMenu.drawGame( graphics, this );
                // While stageMenu reports busy, the menu and its icons are hidden, and keyPressed
                // likewise does not offer keys to the menu.
                if ( !stageMenu.isBusy( ) )
                {
                    // Passing gameState as showBack draws the Back icon whenever the mode is not
                    // MODE_NONE; the main menu passes 0 and never shows it.
                    drawMenu( graphics, gameState );
                }
                break;
            case STATE_STAGE_SELECT:
                graphics.setColor( 179, 168, 202 );
                graphics.fillRect( 0, 0, screenWidth, screenHeight );
                if ( this.splashImage == null )
                {
                    stageMenu.drawBackground( graphics, 0, -1 );
                }
                else
                {
                    graphics.drawImage( this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER
                        | Graphics.VCENTER );
                }
                drawStageSelect( graphics );
                break;
            case STATE_SPLASH:
                // Splash
                drawSplash( graphics );
                break;
        }
    }

    /**
     * Every command returns to this canvas, and showNotify then clears paused.
     */
    public void commandAction( Command cmd, Displayable disp )
    {
        // 返回游戏画面
        showScreen( this );
    }

    /** 显示帮助信息 */
    private void showHelp( )
    {
        // 通知暂停
        markPaused( );
        // The frame thread is paused before the form replaces the canvas and stays paused until
        // showNotify runs.
        Form form = null;
        {
            // 显示帮助信息
            StringItem help = null;
            form = new Form( "帮助" );
            help = new StringItem( "", "【描述】\n1931年某国发动了9.18事变，中国人民奋起反击，歪歪猫作为129师某团的团长，受上级的委派，深入敌后，展开了充满传奇色彩的敌后抵抗侵略活动。。。\n【规则】\n游戏共有七关，分别是初试身手、反击、保护地道、炸碉堡、新式坦克、消灭731部队和消灭杀人魔王。每一关都有若干的敌人（而且细分为两种，区别是智商的高低），还有一定数量的碉堡，而且每一关都有一些弹药和医疗的补给。深色的箱子可以推动，具体方法是用枪射击箱子。当你退出游戏后，系统会自动保存退出时的游戏状态，下次再进入的时候可以续关 。\n【操作】\n左功能键是弹出游戏菜单。按左右键移动你操纵的人物，按向上键是跳跃或者爬梯子，按向下键是蹲下或者下梯子。选择键是用枪射击，数字键2是扔炸弹。 \n【提示】\n有些箱子可不要乱推哦，推错了位置可得重新来过啦，还有就是弹药可不是无限的，所以还请各位大侠小心一点哦，如果觉得这款游戏不错的话，还请各位玩家多多推荐给身边的朋友哇。\n【客服】\n电话：000-00000000。E-MAIL：service@mail.example" );
            form.append( help );
            form.setCommandListener( this );
            form.addCommand( new Command( "了解", Command.ITEM, 1 ) );
        }
        // 显示帮助
        showScreen( form );
    }

    // 按键事件
    protected void keyPressed( int keyCode )
    {
        // Runs on the key event thread, so it only sets screenState or calls into stageMenu, and
        // starting a stage is left to updateState on the frame thread.
        int result;
        switch ( screenState )
        {
            // Every state except STATE_STAGE_SELECT and STATE_SPLASH reaches the default branch; on
            // the main menu KEY_SOFT_RIGHT is dropped first.
            case STATE_MAIN_MENU: // 主菜单
                // 忽略右软键
                if ( keyCode == KEY_SOFT_RIGHT )
                {
                    return;
                }
            // STATE_MAIN_MENU falls through into this branch.
            default:
                result = 0;
                // On the main menu handleKey always runs. In other states it runs only while
                // stageMenu is not busy; otherwise result stays 0 and the key goes straight to the
                // game.
                if ( screenState == STATE_MAIN_MENU )
                {
                    result = handleKey( keyCode );
                }
                else
                {
                    // 游戏不忙时才处理菜单键
                    if ( !stageMenu.isBusy( ) )
                    {
                        result = handleKey( keyCode );
                    }
                }
                // 菜单命令
                switch ( result )
                {
                    // Continue is handed to updateState through STATE_CONTINUE, and this happens
                    // even when it is chosen during play, restarting the last unlocked stage.
                    case 1:
                        // 继续游戏
                        screenState = STATE_CONTINUE;
                        this.resumeGame( );
                        break;
                    case 2: // 新游戏（菜单）
                        selectedStage = 0;
                        this.resumeGame( );
                        // With only one stage unlocked, the list is skipped and stage 0 starts
                        // directly.
                        if ( StageMenu.unlockedStages > 1 )
                        {
                            // 关卡选择
                            screenState = STATE_STAGE_SELECT;
                        }
                        else
                        {
                            // 直接开始游戏
                            screenState = STATE_START_STAGE;
                        }
                        break;
                    case 3: // Help
                        this.showHelp( );
                        break;
                    // During play, quitting is deferred to the frame thread so stageMenu.saveGame
                    // runs there; saveSettings runs now and again in STATE_QUIT.
                    case 4: // Quit
                        // 保存退出
                        saveSettings( );
                        if ( screenState == STATE_PLAYING )
                        {
                            // 游戏中则在线程内退出
                            screenState = STATE_QUIT;
                        }
                        else
                        {
                            // 直接退出
                            CatMID.quitApp( );
                        }
                        break;
                }
                // 经过菜单事件处理才退出
                if ( result != 0 )
                {
                    // If play goes on after a menu action, the game screen is refreshed.
                    if ( screenState == STATE_PLAYING )
                    {
                        stageMenu.refresh( true, true );
                    }
                    return; // 结束
                }
                // 游戏界面下的动作
                for ( int idx = 0; idx < keyBindings.length; idx++ )
                {
                    if ( keyBindings[idx] == keyCode )
                    {
                        stageMenu.handleKey( idx, keyCode );
                        return;
                    }
                }
                // 其他按键发给游戏
                stageMenu.handleKey( -1, keyCode );
                break;
            case STATE_STAGE_SELECT:
                // 处理关卡选择画面
                handleStageSelectKey( keyCode );
                break;
            case STATE_SPLASH:
                // A key during the splash cuts the count to 1, so the next update reaches 0 and
                // loads the second image, and the frame after that loads the resources.
                if ( splashCountdown > 1 )
                {
                    splashCountdown = 1; // 下一帧结束倒计时
                }
                break;
        }
    }

    protected void keyReleased( int keyCode )
    {
        // releaseKeys is called on every release without the key code, so the game cannot tell
        // which key went up.
        if ( screenState == STATE_PLAYING )
        {
            // 释放按键
            stageMenu.releaseKeys( );
        }
    }

    /** 带阴影的文字输出 */
    static void drawShadowText( String text, int x, int y, Graphics graphics, int color )
    {
        // The white copy, 1 px right and down, is drawn first so the coloured text lies on top of
        // it.
        graphics.setColor( 0xFFFFFF );
        graphics.drawString( text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT ); // 阴影
        graphics.setColor( color );
        graphics.drawString( text, x, y, Graphics.TOP | Graphics.LEFT ); // 文字
    }

    /** 折行输出文字 */
    void drawWrappedText( String text, Graphics graphics, int x, int y, int width, int height, int color )
    {
        // Null or empty text draws nothing.
        if ( text == null )
        {
            return;
        }

        if ( text.length( ) <= 0 )
        {
            return;
        }
        // lines is an estimate from the total width over the usable width, width - 4: 150 px of
        // text in a 100 px box gives 150 / 96 + 1 = 2.
        int lines = font.stringWidth( text ) / ( width - 4 ) + 1, textWidth, charWidth;
        char ch;
        String textLine;
        int lineY = y + ( ( height - ( font.getHeight( ) + 1 ) * lines ) >> 1 ); // 垂直居中
        // A block taller than the box starts 2 px below its top instead and may run past its
        // bottom.
        if ( lineY < ( y + 2 ) )
        {
            lineY = y + 2;
        }
        do
        {
            // lines also bounds the loop: if not even one character fits, text never shrinks and
            // only the count ends the loop.
            if ( lines <= 0 || text.length( ) <= 0 )
                break;
            textWidth = font.stringWidth( text );
            // Text within width - 4 is drawn whole and ends the loop; longer text is cut by
            // characters, not by words.
            if ( ( textWidth + 4 ) > width )
            {
                textWidth = 0;
                textLine = ""; // 仅填充该行能打印的字符
                int charIdx = 0;
                while ( textWidth < width && charIdx < text.length( ) )
                {
                    ch = text.charAt( charIdx );
                    charWidth = font.charWidth( ch );
                    // Stops before the character that would break the 4 px margin.
                    if ( ( textWidth + charWidth + 4 ) > width )
                    {
                        break;
                    }
                    textWidth += charWidth;
                    textLine += ch;
                    charIdx++;
                }
                // 删除刷入textLine中的字符
                text = text.substring( charIdx );
            }
            else
            {
                // 当前行
                textLine = text;
                text = "";
                lines = 0;
            }
            // Each line is centred by its own measured width.
            drawShadowText( textLine, x + ( ( width - textWidth ) >> 1 ), lineY, graphics, color );
            lineY += font.getHeight( ) + 1;
            lines--;
        }
        while ( true );
    }

    /** 画按钮 */
    void drawButton( int x, int y, int width, int height, Graphics graphics, String text, int textColor,
                     boolean pressed )
    {
        int stepX, stepY, tileX, tileY, right, bottom;
        // 背景色
        graphics.setColor( 218, 172, 154 );
        graphics.fillRect( x, y, width, height );
        graphics.setClip( x, y, width, height );
        // Tiles step 15 px for a 14 px tile, which leaves a 1 px gap of the fill colour between
        // them, and the clip keeps partial tiles inside the button.
        stepX = tileImage.getWidth( ) + 1;
        stepY = tileImage.getHeight( ) + 1;
        // 背景按钮图案
        right = x + width;
        bottom = y + height;
        for ( tileY = y; tileY < bottom; tileY += stepY )
        {
            for ( tileX = x; tileX < right; tileX += stepX )
            {
                graphics.drawImage( tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT );
            }
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        // 边框
        graphics.setColor( 0 );
        // The black border lies 1 px outside the given rectangle.
        graphics.drawRect( x - 1, y - 1, width + 1, height + 1 );
        // 文字
        drawWrappedText( text, graphics, x, y, width, height, textColor );
        // A pressed button skips the bevel, so the selected menu item, which is passed as pressed,
        // looks flat.
        if ( pressed == false )
        {
            // 亮边框：左＋上
            graphics.setColor( 255, 230, 230 );
            graphics.drawLine( x, y + 1, x, y + height - 2 );
            graphics.drawLine( x + 1, y, x + width - 2, y );
            // 暗边框
            graphics.setColor( 120, 90, 90 );
            graphics.drawLine( x + 1, y + height - 1, x + width - 2, y + height - 1 );
            graphics.drawLine( x + width - 1, y + 1, x + width - 1, y + height - 2 );
        }
    }

    // 读取
    boolean loadSettings( )
    {
        // Reads the first record that has data, in ID order: six key codes, then the sound flag,
        // then unlockedStages, the same layout saveSettings writes.
        RecordStore recordStore = null;
        ByteArrayInputStream streamByte = null;
        DataInputStream streamData = null;
        boolean result = false;

        try
        {
            // Opening with create set to true makes an empty store on first run, so the loop finds
            // nothing and the defaults stay.
            recordStore = RecordStore.openRecordStore( recordStoreName, true );
            for ( int idx = 1; idx < recordStore.getNextRecordID( ); idx++ )
            {
                // 获取内容(id = 1..)
                if ( recordStore.getRecordSize( idx ) > 0 )
                {
                    byte[] streamSave = recordStore.getRecord( idx );
                    if ( streamSave != null )
                    {
                        // Load data
                        streamByte = new ByteArrayInputStream( streamSave, 0, streamSave.length );
                        streamData = new DataInputStream( streamByte );
                        // A short record stops reading at the field that fails, and the fields
                        // read before it keep their new values.
                        try
                        {
                            // 按键序列
                            for ( int idx1 = 0; idx1 < keyBindings.length; idx1++ )
                            {
                                keyBindings[idx1] = streamData.readInt( );
                            }
                            soundEnabled = streamData.readBoolean( );
                            StageMenu.unlockedStages = streamData.readInt( );
                        }
                        catch ( Exception e )
                        {
                        }
                        streamData.close( );
                        // 退出循环
                        break;
                    }
                }
            }
            // 关闭记录存储
            recordStore.closeRecordStore( );
        }
        catch ( Exception e )
        {
        }
        return result;
    }

    /** 存盘 */
    void saveSettings( )
    {
        // Writes keyBindings.length ints, one boolean and one int, which is 6 × 4 + 1 + 4 = 29
        // bytes with the default bindings.
        ByteArrayOutputStream outByte = new ByteArrayOutputStream( );
        DataOutputStream outData = new DataOutputStream( outByte );
        byte[] stored = null;
        RecordStore recordStore = null;
        try
        {
            /*  Write data to output stream  */
            // 数据字段
            try
            {
                for ( int i = 0; i < keyBindings.length; i++ )
                {
                    // Store key binds
                    outData.writeInt( keyBindings[i] );
                }
                outData.writeBoolean( soundEnabled );
                outData.writeInt( StageMenu.unlockedStages );
                // 删除
                RecordStore.deleteRecordStore( recordStoreName );
            }
            catch ( Exception e )
            {
                // 忽略
            }
            outData.close( );
            /* Get output stream as a byte array, and create a record in RMS */
            stored = outByte.toByteArray( );
            // The old store is deleted and a new one created, so after a save the store holds only
            // this record, which loadSettings then reads. On first run the delete throws because
            // no store exists, and that is ignored.
            recordStore = RecordStore.openRecordStore( recordStoreName, true ); // 不存在即创建
            // The store is closed even if addRecord fails.
            try
            {
                // 保存字段
                recordStore.addRecord( stored, 0, stored.length );
            }
            finally
            {
                // 释放记录存储
                recordStore.closeRecordStore( );
            }
        }
        catch ( Exception e )
        {
            // 无法存盘
            e.printStackTrace( );
        }
    }

    // showNotify回调
    protected void showNotify( )
    {
        // 恢复
        paused = false;
        // Called when the canvas becomes visible again, for example after the help form; during
        // play the game screen is refreshed.
        if ( screenState == STATE_PLAYING )
        {
            stageMenu.refresh( true, true );
        }
    }

    // hideNotify回调
    protected void hideNotify( )
    {
        // 暂停
        paused = true; // 给游戏线程
    }
}
