/*
 * Trial-mode front end. The constructor builds a GameEngine. If the game is not purchased, it
 * shows a trial form with buy and play commands and starts a polling thread. Otherwise it shows a
 * blank form and starts the game at once. Commands only set flags, which run acts on, so startGame
 * and purchase run on that thread rather than in the command callback. showExpiredForm swaps in
 * the buy-or-exit form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class TrialApp implements Runnable, CommandListener  
{
	public GameEngine game;
	private Display display;
	private Form trialForm = new Form("試用版");
	private Form buyForm = new Form("注意!");
	private boolean pendingPlay = false;
	boolean pendingBuy = false;
	private boolean running = false;
	private Command buyCommand = new Command("購買", 1, 1);
	private Command playCommand = new Command("試玩", 1, 1);
	private Command buyCommand2 = new Command("購買", 1, 1);
	private Command exitCommand = new Command("離開", 7, 1);

	static
	{
		int[] keyCodes =
	    {
	        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -1, -2, -3, -4, 42, 35
	    };
	}
	
	
	public final void run() 
	{
		do
        {
            if(!running)
                break;
            // Each flag is cleared before its action, so a command chosen during startGame or
            // purchase stays set for the next pass.
            if(pendingPlay)
            {
                pendingPlay = false;
                Game_TST_2P.instance.startGame();
            }
            if(pendingBuy)
            {
                pendingBuy = false;
                game.purchase();
            }
            // The 500 ms poll means a command takes effect up to half a second after it is chosen.
            // Interruptions are ignored.
            try
            {
                Thread.sleep(500L);
            }
            catch(Exception e) { }
        } while(true);
	}
	
	public TrialApp()
    {
        game = new GameEngine();
        game.init(Game_TST_2P.instance, null);
        game.isPurchased();
        if(!game.isPurchased())
        {
            trialForm.addCommand(buyCommand);
            trialForm.addCommand(playCommand);
            buyForm.addCommand(buyCommand2);
            buyForm.addCommand(exitCommand);
            trialForm.setCommandListener(this);
        }
        display = Display.getDisplay(Game_TST_2P.instance);
        if(!game.isPurchased())
        {
            trialForm.append("多謝使用Get Cookin之試用版。試用版只能試玩壹關，如欲體驗遊戲之完全版本，請按 購買 並按指示進行購買。");
            buyForm.append("Get Cookin 試用版之試玩壹關已過。如欲體驗遊戲之完全版本，請按 購買 並按指示進行購買。");
            display.setCurrent(trialForm);
            game.attachForm(trialForm);
            // running is set before the thread starts so that run's first check does not end the
            // loop at once.
            running = true;
            (new Thread(this)).start();
        } else
        {
            Form form = new Form("");
            display.setCurrent(form);
            game.attachForm(form);
            Game_TST_2P.instance.startGame();
        }
    }
	
	/**
	 * The exit label destroys the app. The buy label, used by both buy commands, sets pendingBuy,
	 * and the play label sets pendingPlay.
	 */
	public final void commandAction(Command command, Displayable displayable)
    {
        if(command.getLabel() == "離開")
            Game_TST_2P.instance.destroyApp(true);
        else
        if(command.getLabel() == "購買")
            pendingBuy = true;
        else
        if(command.getLabel() == "試玩")
            pendingPlay = true;
    }
	
	/**
	 * The constructor registers this listener only on the trial form, so the buy form gets it here
	 * before it is shown.
	 */
	public final void showExpiredForm()
    {
        buyForm.setCommandListener(this);
        display.setCurrent(buyForm);
        game.attachForm(buyForm);
    }
	
	/**
	 * Translates device codes for the engine, and only while unpurchased. Codes 1, 2, 5 and 6
	 * become 10, 12, 13 and 11. The digits '0' to '9' become 0 to 9, '*' becomes 14 and '#'
	 * becomes 15. Any other code is ignored.
	 */
	public final void handleKeyCode(int keyCode)
    {
        if(game.isPurchased())
            return;
        switch(keyCode)
        {
        case 1:
            game.keyPressed(10);
            return;
        case 2:
            game.keyPressed(12);
            return;
        case 5:
            game.keyPressed(13);
            return;
        case 6:
            game.keyPressed(11);
            return;
        case 35: // '#'
            game.keyPressed(15);
            break;
        case 42: // '*'
            game.keyPressed(14);
            return;
        case 48: // '0'
            game.keyPressed(0);
            return;
        case 49: // '1'
            game.keyPressed(1);
            return;
        case 50: // '2'
            game.keyPressed(2);
            return;
        case 51: // '3'
            game.keyPressed(3);
            return;
        case 52: // '4'
            game.keyPressed(4);
            return;
        case 53: // '5'
            game.keyPressed(5);
            return;
        case 54: // '6'
            game.keyPressed(6);
            return;
        case 55: // '7'
            game.keyPressed(7);
            return;
        case 56: // '8'
            game.keyPressed(8);
            return;
        case 57: // '9'
            game.keyPressed(9);
            return;

        default: 
            break;
        }
    }
	
	public final void pauseGame()
    {
        game.pause();
    }
	
	public final void stopGame()
    {
        game.stop();
    }
}
