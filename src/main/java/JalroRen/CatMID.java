/*
 * Builds one GameCanvas on the first startApp and shows it again after a pause. destroyApp stops
 * the game thread, and quitApp ends the MIDlet through the stored instance.
 */
package JalroRen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 启动类：创建并显示唯一的游戏画布
 */
public class CatMID extends MIDlet
{
    // 游戏画布
    static GameCanvas canvas = null;
    // 正在运行的MIDlet
    private static CatMID midlet = null;

    protected void startApp( )
    {
        // 首次启动时创建画布，从暂停恢复时沿用
        if ( midlet != this )
        {
            midlet = this;
            canvas = new GameCanvas( this );
        }
        Display.getDisplay( this ).setCurrent( canvas );
    }

    protected void pauseApp( )
    {
    }

    protected void destroyApp( boolean unconditional )
    {
        // 结束游戏线程
        canvas.stopGame( );
    }

    /** 退出程序 */
    static void quitApp( )
    {
        // The game thread is stopped before notifyDestroyed.
        midlet.destroyApp( true );
        midlet.notifyDestroyed( );
    }
}
