/*
 * MIDlet entry point that owns the display and switches it between a game canvas and text forms
 * for help and about. The constructor reads the SMS application properties and builds the canvas,
 * and startApp puts the canvas up on first start. The help and about forms share the single form,
 * backCommand and menuCommand fields, so only one can be open at a time. Back clears those fields
 * and returns to the canvas or its game screen. quit releases the engine before the MIDlet ends.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class GameMain extends MIDlet implements CommandListener {

	public GameCanvas screen;
	/**
	 * Field initialisers run before the constructor body, so the engine already exists when
	 * setRunning(false) is called on it.
	 */
	public GameEngine engine = new GameEngine();
	public Display display;
	public Command backCommand;
	public Command menuCommand;
	/**
	 * Holds whichever help or about form is open; while it is non-null, showHelp and showAbout do
	 * nothing, until Back sets it to null again.
	 */
	public Form form;
	public String smsPort;
	public String smsInfo;
	public GameMain() {
		engine.setRunning(false);
		display = Display.getDisplay(this);
		screen = new GameCanvas(this);
		
		smsPort = this.getAppProperty("Joyes-SMS-Port");
	    this.getAppProperty("Joyes-SMS-Price");
	    String smsContent = this.getAppProperty("Joyes-SMS-Content");
	    // getAppProperty returns null when a property is missing, and string concatenation then
	    // puts the text null before the platform name.
	    this.smsInfo =  smsContent + System.getProperty("microedition.platform");
	}

	/**
	 * The canvas is shown on the first start only. A resume after pauseApp keeps the screen that
	 * was up, so an open help or about form still gets its Back.
	 */
	public void startApp() {
		if (display.getCurrent() == null) {
			showScreen(screen);
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}

	public final void showHelp() {
		// Guard: if the about form is showing, a help request is ignored rather than replacing it.
		if (this.form == null) {
			this.backCommand = new Command("Back", Command.BACK, 1);
			this.menuCommand = new Command("Help", Command.SCREEN, 0);

			this.form = new Form("Help");
			this.form.append("Burning Expedition: key help\n");
			this.form.append("Left soft key: is sure\n");
			this.form.append("Right soft key: cancel\n");
			this.form.append("Bosom and numbering key 5 is sure and attack\n");
			this.form.append("numbering key 2,4,6,8 is up,down,left,right\n");
			this.form.append("aspect key up, down, left,right\n");
			this.form.append("arms of services:\n");
			this.form.append("doughboy-space arms, attack space\n");
			this.form.append("reship doughboy- space arms, attack space\n");
			this.form.append("doctor-space arms, attack space, cure\n");
			this.form.append("sent in advance car-space arms, attack space\n");
			this.form.append("armored car-space arms, attack space\n");
			this.form.append("chariot-space arms, attack space\n");			
			this.form.append("automatism big gun-space arms, attack space\n");
			this.form.append("rocket artillery-space arms, attack space and offing\n");
			this.form.append("Ack-ack-attack air\n");
			this.form.append("fighter plane-air arms  attack space and air\n");
			this.form.append("bomb carrier-air arms attackair\n");
			this.form.append("battleplan-air arms, attack air\n");		
			this.form.append("ocean boat-attack offing\n");
			this.form.append("frigate-attack offing\n");
			this.form.append("pigboat-attack offingattack\n");				
			this.form.append("game machine-made\n");
			this.form.append("keep it when you finish\n");
			this.form.append("gold economy-when you kill enemy,you gey gold\n");
			this.form.append("remove economy-use gold buy it,3\n");
			
			
			this.form.addCommand(this.backCommand);
			this.form.addCommand(this.menuCommand);
			// Both commands are routed to commandAction on this MIDlet, which acts only when the
			// command is the current backCommand.
			this.form.setCommandListener(this);
			this.showScreen(this.form);
		}
	}

	public final void showAbout() {
		// Same guard as showHelp, so an open help form blocks the about form.
		if (this.form == null) {
			this.backCommand = new Command("Back", Command.BACK, 0);
			this.menuCommand = new Command("About", Command.SCREEN, 0);

			this.form = new Form("About");
			this.form.append("Brightleaf is a professional company which deals in mobile games and other mobile products, you can find the best and cheapest games here which can make your game experience much more wonderful, each game is selected carefully by our professional staffs in order to make you satisfied. \n");
			this.form.append("If you have any questions or suggestions, please login our website\n");
			this.form.append("www.brightleaf.example\n");
			this.form.append("to find the answers or email us at\n");
			this.form.append("support@brightleaf.example,\n");
			this.form.append("We will be always there and waiting for you!\n");
			

			this.form.addCommand(this.backCommand);
			this.form.addCommand(this.menuCommand);
			this.form.setCommandListener(this);
			this.showScreen(this.form);
		}
	}
	/**
	 * Commands are compared by identity against the instance stored in backCommand, so only the
	 * Back of the form currently open matches.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == this.backCommand) {
			// Clearing form reopens the guard, so the next help or about request builds a fresh
			// form.
			this.form = null;
			this.backCommand = null;
			// Return to the canvas itself while it is still starting up, else to its game screen
			if (screen.startupPending) {
				this.showScreen(screen);
				return;
			}
			// gameData is the Displayable the canvas exposes for its game screen once startup is
			// over.
			this.showScreen(screen.gameData);
		}
		
	}

	public final void showScreen(Displayable displayable) {
		// MIDP may apply setCurrent later, not within this call, so the new screen need not be
		// visible when this returns.
		display.setCurrent(displayable);
	}

	public final void quit() {
		// The engine is released first, then destroyApp and notifyDestroyed, which tells the
		// platform the MIDlet has finished.
		engine.release();
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
