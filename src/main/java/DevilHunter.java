/*
 * Holds the single game canvas for the MIDlet lifecycle, creating and starting it on the first
 * start and showing it on every start. On destroy it saves the record and raises the game's quit
 * flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DevilHunter extends MIDlet {
  public DevilHunter() {
     instance = this;
 }
 public final void startApp() {
     // The null check keeps a resumed MIDlet on its existing canvas instead of starting a new
     // game.
     if (game == null) {
         game = new GameCanvas();
         game.startGame();
     }
     Display.getDisplay(instance).setCurrent(game);
 }
 public final void pauseApp() {
 }
 public final void destroyApp(boolean unconditional) {
     if (game != null) {
         GameCanvas.saveRecord();
         GameCanvas.quitRequested = true;
         game = null;
         try {
             Thread.sleep(1000L); // give the game thread time to finish
         } catch (InterruptedException e) {
         }
     }
     notifyDestroyed();
 }
 public static GameCanvas game = null;
 public static DevilHunter instance = null;
 }
