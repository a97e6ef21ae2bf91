/*
 * MIDlet entry point. The constructor stores the instance so the static requestPlatform can call
 * platformRequest on it. startApp builds and initializes GameState3 only on the first start, but
 * calls onStart on every start, including resumes after a pause. pauseApp and destroyApp forward
 * to BaseCanvas; destroy does nothing if the game was never created.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 启动MIDlet
public final class cMIDlet extends MIDlet
{
    // 游戏主对象引用
    public static GameState3 gameState;
    // MIDlet实例引用
    public static cMIDlet instance;

    // 构造MIDlet并保存实例引用
    public cMIDlet()
    {
        instance = this;
    }

    // 启动应用，首次启动时创建并初始化游戏主对象
    public final void startApp()
    {
        if (gameState == null)
        {
            gameState = new GameState3(this, Display.getDisplay(this));
            gameState.initialize();
        }
        gameState.onStart();
    }

    // 暂停应用
    public final void pauseApp()
    {
        BaseCanvas.onPause();
    }

    // 销毁应用
    public final void destroyApp(boolean unconditional)
    {
        if (gameState != null)
        {
            BaseCanvas.onDestroy();
            DebugOverlay.startup();
        }
    }

    // 打开外部平台链接
    public static void requestPlatform(String url)
    {
        try
        {
            instance.platformRequest(url);
        } catch (ConnectionNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
