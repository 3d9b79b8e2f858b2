/*
 * Starts the game MIDlet: each startApp shows a loading screen while its load runs, then displays
 * the shared game canvas, restoring it after a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class tennis extends MIDlet {
    public static TennisCanvas game;
    public static boolean paused=false;
    public tennis(){game = new TennisCanvas(this);}
    public void startApp() {
        GameScreen gl = new GameScreen(); // Create loading screen
        Display.getDisplay(this).setCurrent(gl);
        gl.load(); // Run loading
        System.gc(); // Clean garbage after loading
        Display.getDisplay(this).setCurrent(game);
        if(paused){
            paused=false;
            game.restoreGame();
        }
    }
    /**
     * The flag makes the next startApp call restoreGame after loading.
     */
    public void pauseApp() {game.resetGame(); paused=true;}
    public void destroyApp(boolean uc) {this.notifyDestroyed();}
}
