/*
 * Shows a larkCanvas, puts start and exit commands on it and runs the canvas on its own thread,
 * all from the constructor, since the lifecycle methods are empty. Start calls the canvas's
 * startlark; exit ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class lark extends MIDlet  implements CommandListener
{
    larkCanvas lkc = new larkCanvas();
    
    private Command comstart;
    private Command comexit;
    public lark()
    {
        Display.getDisplay(this).setCurrent(lkc);
        // In MIDP a lower priority value marks a more important command, so start (0) ranks above
        // exit (1).
        comstart = new Command("開始", Command.SCREEN, 0);
        lkc.addCommand(comstart);
        lkc.setCommandListener(this);
        comexit = new Command("終了", Command.SCREEN, 1);
        lkc.addCommand(comexit);
        lkc.setCommandListener(this);
        (new Thread(lkc)).start(); //スレッドの起動
    }
    public void startApp(){} //アプリケーションを起動するときに呼ばれる
    public void pauseApp(){} //一時停止したときに呼ばれる
    public void destroyApp(boolean b){} //アプリケーションを終了する場合に呼ばれる
    public void commandAction(Command com, Displayable disp)
    {
        // Commands are matched by reference, so only comstart and comexit trigger actions.
        if(com==comstart){
            lkc.startlark();
        }else if(com==comexit){
            //ゲームアプリを終了する
            try{
                // notifyDestroyed makes the platform skip destroyApp, so cleanup must be called
                // here first.
                destroyApp(false);
                notifyDestroyed();
                //特に後処理無し
            }catch(Exception e){
                //特に例外処理無し
            }
        }
    }
}
