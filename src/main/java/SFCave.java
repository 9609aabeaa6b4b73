/*
 * A one-button cave game for MIDP phones. On first run the MIDlet asks for a nickname and then a
 * password, then shows a blinking title menu, and a key press starts a game in which holding a key
 * steers a trail upward while obstacles scroll left. Board size and offsets live in the outer
 * fields: the menu's first paint computes them, and the game and size canvases read and change
 * them. A java.util.Timer task calls repaint, and each GameCanvas paint advances the world by one
 * step and checks for a crash. A new best score is stored in the settings map and, above 3000,
 * sent to a server on a separate thread.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One Button Ball.
 **/
public class SFCave extends MIDlet {

  /**
   * Holds the ticks of the last finished game; isNewHighScore sets it and showTitle shows it.
   */
  public int score = 0;
  /**
   * Best score so far, loaded from settings in startApp and raised only by submitHighScore.
   */
  public int highScore;
  
  /**
   * Each screen is created on first need and then reused; destroyApp drops all but sizeForm.
   */
  public MenuCanvas menuScreen;
  public GameCanvas gameScreen;
  public NicknameForm nicknameForm;
  public SizeCanvas sizeForm;
  public PasswordForm passwordForm;
  
  //the size will be dinamically allocated on the canvas size 
  public int boardWidth = 0;
  /**
   * While boardWidth is still 0, the menu's first paint has not sized the board yet; all these
   * geometry fields are set there and later moved by SizeCanvas.
   */
  public int boardHeight;
  public int screenWidth;
  public int screenHeight;
  public int offsetX; //board Offset on the screen
  public int offsetY;
  
  /**
   * Set in startApp; every screen switch in this class goes through it.
   */
  public static Display display;
  
  /**
   * Keys used here are nickname, password, email (read only), Size and High Score; puts stay in
   * memory until save runs, which happens only in submitHighScore and destroyApp.
   */
  public RecordStoreMap settings;
  
  /**
   * Picks the first screen: no nickname leads to the nickname form, a nickname without a password
   * leads to the password form, and both lead to the menu. A failed read is printed and treated as
   * a missing value; the null checks let a repeated call reuse the existing screens.
   */
  public final void startApp() throws MIDletStateChangeException 
  {
    display = Display.getDisplay(this);
    
    //create a settings hashtable. The highscore will correspond to the key "High Score"
    settings = new RecordStoreMap("SFCave");
    
    //retrieve the highscore if possibly saved
    highScore = loadHighScore();
    
    String nick = null;
    try 
    { 
      nick = (String) settings.get("nickname"); 
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    if (nick == null)
    {
      //first run, ask for a nickname
      if (nicknameForm == null)
      {
        nicknameForm = new NicknameForm();
      }
      display.setCurrent(nicknameForm);
    }
    else
    {
      String pwd = null;
      try 
      { 
        pwd = (String) settings.get("password"); 
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      if (pwd == null)
      {
        if (passwordForm == null)
        {
          passwordForm = new PasswordForm();
        }
        display.setCurrent(passwordForm);
      }
      else
      {
        if (menuScreen == null)
        {
          menuScreen = new MenuCanvas();
        }
    
        //display a menu screen to start the game
        display.setCurrent(menuScreen);
        // Called after setCurrent so the score texts are rebuilt and a fresh blink thread starts.
        menuScreen.showTitle();
      }
    }
  }
  
  /**
   * Returns 0 when the value is missing (null), when the read throws (the text stays "0") or when
   * the text is not an integer; a stored "1234" gives 1234.
   */
  private final int loadHighScore()
  {
    String highScoreText = "0";
    try 
    { 
      highScoreText = (String) settings.get("High Score"); 
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    int highscore = 0;
    if (highScoreText != null)
    {
      try
      {
        highscore = Integer.parseInt(highScoreText);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    return highscore;
  }
  
  /**
   * Decimal text of the last submitted score, read by the upload thread when it builds the query.
   */
  public static String highScoreText;
  /**
   * Runs from GameCanvas.paint through isNewHighScore, so it saves first and does any network work
   * on its own thread to keep painting going. A score of 3000 or less is only stored, and the
   * screen stays on the game canvas.
   */
  private final void submitHighScore(final int highScore)
  {
    //a new highScore
    this.highScore = highScore;
    // A new form for each submit, so it always starts with the waiting text.
    resultForm = new ResultForm();
    highScoreText = String.valueOf(this.highScore);
    //store the new high score on the hashtable
    settings.put("High Score", highScoreText);
    //save the record
    try
    {
      settings.save();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    
    try
    {
      //send the high score to a server only if it is high enough
      if (highScore > 3000)
      {        
        // The form is shown before the thread starts, so the waiting text is visible while the
        // request runs.
        display.setCurrent(resultForm);

        // On success the server reply fills the result form; on IOException, which includes one
        // from encodeParam, it goes back to the menu. The surrounding try only covers starting the
        // thread, not what the thread later throws.
        Thread t = new Thread()
        { 
          public final void run() 
          { 
              try
              {
                // The score goes in as digits, while nickname and email pass through encodeParam
                // first.
                String url = new StringBuffer("http://scores.example/cgi-bin/FreeBall/FreeBall.rb?highscore=")
                             .append(highScoreText)
                             .append("&nickname=")
                             .append(encodeParam(settings.get("nickname")))
                             .append("&email=")
                             .append(encodeParam(settings.get("email")))
                             .toString();

                String result = HttpFetcher.fetch(url);
                // Replaces the waiting text; ResultForm's OK then finds a non-empty string and
                // returns to the menu.
                resultForm.setString(result);
              }
              catch(IOException e)
              {
                if (menuScreen == null)
                {
                  menuScreen = new MenuCanvas();
                }
    
                //display a menu screen to start the game
                menuScreen.showTitle();
                display.setCurrent(menuScreen);
              }
          }
        };    
        t.start();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
  }
  
  //percent-encodes a value for use as a query parameter
  private static String encodeParam(Object value) throws IOException
  {
    // Works on UTF-8 bytes, so a non-ASCII character becomes several %XX groups; a null value goes
    // in as the four letters null through String.valueOf.
    byte[] bytes = String.valueOf(value).getBytes("UTF-8");
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < bytes.length; i++)
    {
      int ch = bytes[i] & 0xFF;
      // Only ASCII letters and digits pass unchanged; every other byte, including - _ . and ~, is
      // escaped.
      if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
      {
        out.append((char) ch);
      }
      else
      {
        // OR-ing with 0x100 forces three hex digits, and dropping the first leaves two lowercase
        // ones: space 0x20 gives "120", then "%20"; 0x0A gives "10a", then "%0a".
        out.append('%').append(Integer.toHexString(0x100 | ch).substring(1));
      }
    }
    return out.toString();
  }
  
  /**
   * Nothing is stopped or released on pause.
   */
  public final void pauseApp() 
  {
  }
  
  /**
   * The Exit commands call this directly with true. Saving first is what makes the in-memory puts
   * (nickname, password, Size) persist.
   */
  public final void destroyApp(boolean b) throws MIDletStateChangeException {
    
    try
    {
      settings.save();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    display.setCurrent(null);

    menuScreen = null;
    gameScreen = null;
    passwordForm = null;
    nicknameForm = null;
    //try to free some memory
    System.gc();
    
    // Tells the application manager that the MIDlet has ended; it is needed because destroyApp is
    // called here by the MIDlet itself.
    notifyDestroyed(); 
  }
  
  /**
   * Replaced on every submit; the upload thread writes the reply into it.
   */
  public static ResultForm resultForm;
  
  /**
   * A text box filled in with the stored nickname, taking up to 128 characters of any kind.
   */
  final class NicknameForm extends TextBox implements CommandListener
  {
    public NicknameForm()
    {
      super("Set your nickname",
            (String) settings.get("nickname"), 
            128, TextField.ANY);
      this.addCommand(new Command("Ok", Command.OK, 1));
      this.addCommand(new Command("Exit", Command.SCREEN, 1));
      this.setCommandListener(this);
    }
    
    /**
     * Commands are told apart by label: "Ok" stores the text and moves on, and any other label
     * (Exit) ends the MIDlet.
     */
    public final void commandAction(Command c, Displayable d)
    {
      String label = c.getLabel();
  
      if (label.equals("Ok"))
      {
        settings.put("nickname", this.getString());
        
        //check if already have set a password
        String pwd = (String) settings.get("password"); 
      
        // On first run this leads on to the password form; when opened later from the menu a
        // password already exists, so it returns to the menu.
        if (pwd == null)
        {
          if (passwordForm == null)
          {
            passwordForm = new PasswordForm();
          }
          display.setCurrent(passwordForm);
        }
        else
        {
          if (menuScreen == null)
          {
            menuScreen = new MenuCanvas();
          }
    
          //display a menu screen to start the game
          display.setCurrent(menuScreen);
          menuScreen.showTitle();
        }
      }
      else
      {
        //try to Exit;
        try
        {
          destroyApp(true);
        }
        catch(MIDletStateChangeException mse)
        { 
          mse.printStackTrace();
        }          
      }
    }
  }
  
  /**
   * A text box with the same layout as the nickname form, filled in with the stored password.
   */
  final class PasswordForm extends TextBox implements CommandListener
  {
    public PasswordForm()
    {
      super("Set your password",
            (String) settings.get("password"), 
            128, TextField.ANY);
      this.addCommand(new Command("Ok", Command.OK, 1));
      this.addCommand(new Command("Exit", Command.SCREEN, 1));
      this.setCommandListener(this);
    }
    
    /**
     * "Ok" stores the text and always returns to the menu; any other label ends the MIDlet.
     */
    public final void commandAction(Command c, Displayable d)
    {
      String label = c.getLabel();
  
      if (label.equals("Ok"))
      {
        settings.put("password", this.getString());
        
        if (menuScreen == null)
        {
          menuScreen = new MenuCanvas();
        }
    
        //display a menu screen to start the game
        display.setCurrent(menuScreen);
        menuScreen.showTitle();
      }
      else
      {
        //try to Exit;
        try
        {
          destroyApp(true);
        }
        catch(MIDletStateChangeException mse)
        { 
          mse.printStackTrace();
        }          
      }
    }
  }
  
  /**
   * Shows the server reply in up to 256 characters, starting with a waiting message until the
   * upload thread replaces it.
   */
  final class ResultForm extends TextBox implements CommandListener
  {
    public ResultForm()
    {
      super("Data from network",
              "Please wait...", 
              256, TextField.ANY);
      
      this.addCommand(new Command("OK", Command.OK, 1));
      this.setCommandListener(this);
    }
  
    /**
     * OK returns to the menu only once the text is non-empty; if the user has cleared it, a notice
     * is put in its place instead.
     */
    public final void commandAction(Command c, Displayable d) {
      String label = c.getLabel();
      if (label.equals("OK")) {
        if (!this.getString().equals(""))
        {
          if (menuScreen == null)
          {
            menuScreen = new MenuCanvas();
          }
      
          //display a menu screen to start the game
          display.setCurrent(menuScreen);
          menuScreen.showTitle();
        }
        else
        {
          this.setString("Operation not yet completed");
        }
      }
    }
  }

  //Menu Game Canvas: title screen with the game commands
  final class MenuCanvas extends Canvas implements CommandListener, Runnable
  {    
    /**
     * Ends the blink loop in run; any menu command or starting key sets it, and showTitle clears
     * it.
     */
    public boolean blinkStopped;
    /**
     * Chooses cyan or red for the start prompt, flipped by the blink thread.
     */
    public boolean blinkOn;
    
    public final Font smallFont;
    public final Font largeFont;
    
    /**
     * Built in showTitle, not in paint, so the menu shows the values from the last showTitle call.
     */
    public String scoreText;
    public String hiscoreText;
    /**
     * Line spacing of default font height plus 2, set in paint; AboutCanvas reuses it, so it
     * relies on the menu having painted first.
     */
    public int textHeight;
    
    public AboutCanvas aboutCanvas;
    
    public MenuCanvas()
    {
      smallFont = Font.getDefaultFont();
      largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      
      //add some commands to set size, about...
      addCommand(new Command("About", Command.HELP, 1));
      addCommand(new Command("Exit", Command.SCREEN, 1));
      
      addCommand(new Command("Set pwd", Command.SCREEN, 1));
      addCommand(new Command("Set nick", Command.SCREEN, 1));
      addCommand(new Command("Set size", Command.SCREEN, 1));
      
      setCommandListener(this);
    }
    
    /**
     * Every return to the menu calls this, and each call starts another blink thread.
     */
    public final void showTitle()
    {
      //free some memory
      System.gc();
      
      blinkStopped = false;
      blinkOn = true;
      
      scoreText = new StringBuffer("Score: ").append(score).toString();
      hiscoreText = new StringBuffer("Hiscore: ").append(String.valueOf(highScore)).toString();
      
      new Thread(this).start();
    }
    
    public final void paint(Graphics graphics)
    {
      //clear the screen
      graphics.setColor(0x000000);
      // set the offset on the screen
      if (boardWidth == 0)
      {
        screenWidth = graphics.getClipWidth();
        screenHeight = graphics.getClipHeight();

        // Size codes 0 to 2 are capped by the screen, 3 and 4 are fixed, and a missing entry
        // stores "3". Any other code leaves boardWidth at 0, so this block runs again on the next
        // paint.
        String size = (String) settings.get("Size");

        if (size == null)
        {
          //default size 3 -> 90x90
          settings.put("Size", "3");
          boardWidth = 90;
          boardHeight = 90;
        }
        else
        {
          switch (Integer.parseInt(size))
          {
            case 0:
              boardWidth = Math.min(270, screenWidth);
              boardHeight = Math.min(270, screenHeight);
              break;
            case 1:
              boardWidth = Math.min(180, screenWidth);
              boardHeight = Math.min(180, screenHeight);
              break;
            case 2:
              boardWidth = Math.min(120, screenWidth);
              boardHeight = Math.min(120, screenHeight);
              break;
            case 3:
              boardWidth = 90;
              boardHeight = 90;
              break;
            case 4:
              boardWidth = 60;
              boardHeight = 60;
              break;
          }
        }
        
        // Centres the board; on a 176x208 screen with size 3, offsetX is (176-90)/2 = 43 and
        // offsetY is (208-90)/2 = 59.
        offsetX = (screenWidth - boardWidth) / 2;
        offsetY = (screenHeight - boardHeight) / 2;
      }
      // Uses the black colour set before the sizing block.
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      // Text lines sit at centre minus 5 plus multiples of textHeight: the title two lines up, the
      // prompt at the centre, the scores below it.
      textHeight = smallFont.getHeight() + 2;
      graphics.setFont(largeFont);
      graphics.setColor(0xFF0000);
      graphics.drawString("OB-Ball", screenWidth / 2, screenHeight/2 - 2 * textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);

      graphics.setColor(0xFFFFFF);
      graphics.setFont(Font.getDefaultFont());
      graphics.drawString("Version 1.3", screenWidth/2, screenHeight/2 - textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);

      if (blinkOn)
      {
        graphics.setColor(0x00FFFF);
      }
      else
      {
        graphics.setColor(0xFF0000);
      }
      graphics.drawString("Press any key to start", screenWidth/2, screenHeight/2 - 5, Graphics.HCENTER | Graphics.BASELINE);

      graphics.setColor(0xFFFFFF);
      graphics.drawString(scoreText, screenWidth/2, screenHeight/2 + textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);

      graphics.setColor(0xFF0000);
      graphics.drawString(hiscoreText, screenWidth/2, screenHeight/2 + 2 * textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);

      graphics.setColor(0xFFFFFF);
      graphics.drawString("John Sample", screenWidth/2, screenHeight/2 + 3 * textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Every command stops the blink first; a screen that later leads back to the menu calls
     * showTitle, which starts it again.
     */
    public final void commandAction(Command c, Displayable d)
    {
      //I need this to stop the blinker
      blinkStopped = true;

      String label = c.getLabel();
      
      //check which command has been pressed
      if (label.equals("About"))
      {
        if (aboutCanvas == null)
        {
          aboutCanvas = new AboutCanvas();
        }
        display.setCurrent(aboutCanvas);
      }
      else if (label.equals("Exit"))
      {
        //try to Exit;
        try
        {
          destroyApp(true);
        }
        catch(MIDletStateChangeException mse)
        { 
          mse.printStackTrace();
        }
      }
      else if (label.equals("Set pwd"))
      {
        if (passwordForm == null)
        {
          passwordForm = new PasswordForm();
        }
        display.setCurrent(passwordForm);
      }
      else if (label.equals("Set nick"))
      {
        if (nicknameForm == null)
        {
          nicknameForm = new NicknameForm();
        }
        display.setCurrent(nicknameForm);
      }
      else if (label.equals("Set size"))
      {
        if (sizeForm == null)
        {
          sizeForm = new SizeCanvas();
        }
        display.setCurrent(sizeForm);
      }
    }

    /**
     * Key codes at or below -20 are ignored. Any other key cancels the last game's timer and starts
     * a new GameCanvas with its own timer.
     */
    public final void keyPressed(int keyCode) {
      if (keyCode > -20)
      {
        //Fire the first button start the game
        blinkStopped = true;
        
        if (gameScreen != null)
        {
          // Stops the previous game's Tick so it no longer repaints the old canvas.
          gameScreen.timer.cancel();
        }
        // A new canvas per game gives every field fresh defaults; startGame then resets the rest
        // and schedules the timer.
        gameScreen = new GameCanvas();
        
        //free some memory
        System.gc();
        
        gameScreen.startGame();
        display.setCurrent(gameScreen);
      }
    }
    
    /**
     * This runs on its own thread, so the sleep never holds the event thread. Each pass sleeps
     * 500 ms and flips the colour, so the blink changes twice a second until blinkStopped is set
     * by a command or key.
     */
    public final void run()
    {
      while (!blinkStopped)
      {
        try 
        {
          Thread.sleep(500); 
        }
        catch(InterruptedException e) 
        {
          e.printStackTrace();
        }
        
        blinkOn = !blinkOn;
        this.repaint();
      }
    }
    
    /**
     * Static credits laid out with the menu's screen size and textHeight.
     */
    final class AboutCanvas extends Canvas implements CommandListener
    {
      public AboutCanvas()
      {
        addCommand(new Command("Back", Command.BACK, 0));
        setCommandListener(this);
      }

      public final void paint(Graphics graphics)
      {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.setFont(Font.getDefaultFont());
        
        graphics.setColor(0xFF0000);
        graphics.drawString("One Button Ball", screenWidth/2, screenHeight/2 - 2*textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Original idea", screenWidth/2, screenHeight/2 - textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(0xFF0000);
        graphics.drawString("www.original-idea.example", screenWidth/2, screenHeight/2 - 5, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("also thanks to", screenWidth/2, screenHeight/2 + textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
        graphics.setColor(0xFF0000);
        graphics.drawString("TomL", screenWidth/2, screenHeight/2 + 2 * textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
        graphics.drawString("TomI", screenWidth/2, screenHeight/2 + 3 * textHeight - 5, Graphics.HCENTER | Graphics.BASELINE);
      }

      /**
       * The only command is Back, and any command returns to the menu.
       */
      public final void commandAction(Command c, Displayable d)
      {
        if (menuScreen == null)
        {
          menuScreen = new MenuCanvas();
        }
    
        //display a menu screen to start the game
        display.setCurrent(menuScreen);
        menuScreen.showTitle();
      }
    }
  }
  
  /**
   * Runs one game. Tick raises the score and requests a repaint; each paint then moves obstacles,
   * extends the height trail by a step from computeStep, draws, and checks for a crash. Keys set
   * thrusting, which steers the trail, and the single command pauses, resumes or leaves after a
   * crash.
   */
  final class GameCanvas extends Canvas implements CommandListener
  {
    /**
     * Length of the height ring buffer; the trail spans x 0 to 19, and the ball is centred at x
     * 20.
     */
    private static final int WIDTH = 20;
    
    //instance members
    public int[] ballHeights = null;  //heights of the ball
    /**
     * Next slot to be written after the head; after a scroll the head is writeIndex - 1, wrapped.
     */
    public int writeIndex = 0; //index pointer
    /**
     * Height change for this frame, from -3 to 3 as computed by computeStep.
     */
    public int velocity = 0;   //1=downslope, -1=upslope
    /**
     * Lies in -40..40 after each step and starts at -3.
     */
    public long accumulator = 0;//tracks velocity history
    /**
     * Tick advances the game only while this is true; a crash or a pause sets it false.
     */
    public boolean alive = true;   //is ball alive
    /**
     * Tells a pause from a crash when alive is false.
     */
    public boolean paused = false; //is screen paused
    public boolean thrusting = false;
    
    /** height of the obstacle gap */
    public int gapHeight;
    
    /**
     * Frames since the start; this is also the score.
     */
    public int ticks;
    /**
     * Milliseconds between ticks, starting at 30 and lowered by speedUp.
     */
    public int frameDelay;
    public Timer timer;
    
    /** obstacle coordinates */
    public int[] obstacleX = new int[10];
    /**
     * Top edge of each white bar, which is gapHeight tall; a value of boardHeight keeps a bar from
     * being drawn.
     */
    public int[] obstacleY = new int[10];
    /**
     * Current position in LookupTable.values, advanced on each respawn.
     */
    public int obstacleIndex;
    
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * headIndex is the newest height slot and prevIndex the slot before it, both set by
     * scrollHeights.
     */
    public int headIndex;
    public int prevIndex;
    
    /**
     * Start of the current 30-second speed period.
     */
    public long startTime;
    public long currentTime;
    
    /**
     * True near the end of each 1000-tick cycle, which inverts the controls and turns the border
     * blue.
     */
    public boolean flashing = false;
    
    public GameCanvas()
    {
      addCommand(new Command("Stop&Go", Command.SCREEN, 0));
      setCommandListener(this);
    }
    
    /**
     * Resets all state first and schedules the timer last, so the first Tick sees ready arrays.
     */
    public final void startGame()
    {
      //initialise members
      writeIndex = 0;  //index pointer
      velocity = -1;  //1=downslope, -1=upslope, follow the keyboard
      // The first free-fall step adds 3 and gives 0, so the trail starts level.
      accumulator = -3;
      alive = true;
      
      ticks = 0;
      
      startTime = System.currentTimeMillis();
      
      // The trail starts mid-board, at 45 on a 90-high board.
      resetHeights();
      resetObstacles();
      
      // Starting from the clock makes the obstacle heights differ between games.
      obstacleIndex = (int) (System.currentTimeMillis() % LookupTable.values.length);

      frameDelay = 30;
      
      // A named class, so that a speed-up can schedule a new task at the new frameDelay.
      final class Tick extends TimerTask
      {
        /**
         * Only counts and requests a repaint; the movement itself happens in paint.
         */
        public final void run()
        {
          if (alive)
          {
            ticks++;
            
            currentTime = System.currentTimeMillis();
            // After 30 s the game speeds up, and this task cancels itself and is replaced by one
            // at the new period, for example 30 ms becoming 29 ms.
            if (currentTime - startTime > 30 * 1000) //30 seconds
            {
              speedUp();
              startTime = currentTime;
              cancel();
              timer.scheduleAtFixedRate(new Tick(), frameDelay, frameDelay);
            }
            
            repaint();
          }
        }
      }
      
      // A new Timer per game; MenuCanvas.keyPressed cancels the old one.
      timer = new Timer();
      timer.scheduleAtFixedRate(new Tick(), 0, frameDelay);
    }
    
    /**
     * Each call advances the game by one step, so the game runs at the rate of the repaints Tick
     * requests.
     */
    public final void paint(Graphics g)
    {
      //clear the screen
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      
      //set position of the origin
      g.setClip(offsetX, offsetY, boardWidth, boardHeight);
      g.translate(offsetX, offsetY);
      
      // Moving comes before drawing, so each frame shows the new positions.
      moveObstacles();
      scrollHeights();
      drawObstacles(g);
      drawTerrain(g);
      
      // Runs after scrollHeights, so computeStep saw the flag from the previous paint.
      updateFlash();
      
      if (flashing)
      {
        g.setColor(0x0000FF);
      }
      else
      {
        g.setColor(0xFF0000);
      }
      g.drawRect(0, 0, boardWidth - 1, boardHeight - 1);
      
      //reset position of the origin
      g.translate(-offsetX, -offsetY);
      g.setClip(0, 0, screenWidth, screenHeight);

      // The check runs in screen coordinates; on a crash the origin is moved back so the ball and
      // message land on the board.
      if (collides()) //if the ball hit
      {
        g.translate(offsetX, offsetY);
        
        drawBall(g);
        // Records the score and submits it when it beats the best.
        if (isNewHighScore())
        {
          drawHighScore(g);
        }
        else
        {
          drawGameOver(g);
        }

        //reset position of the origin
        g.translate(-offsetX, -offsetY);
      }
      
      drawScore(g);
    }
    
    /**
     * Ticks repeat in cycles of 1000, and flashing holds for ticks 901 to 999: 99 frames, about 3
     * s at 30 ms.
     */
    private final void updateFlash()
    {
      if (ticks % 1000 > 900)
      {
        flashing = true;
      }
      else
      {
        flashing = false;
      }
    }
    
    private final void drawGameOver(Graphics g)
    {
      g.setColor(0x00FFFF);
      g.setFont(font);
      // A bottom anchor at the middle plus half the font height centres the text vertically.
      g.drawString("GAME OVER",
        boardWidth / 2,
        boardHeight / 2 + font.getHeight() / 2,
        Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    private final void drawHighScore(Graphics g)
    {
      g.setColor(0xFF0000);
      g.setFont(font);
      g.drawString("HIGH SCORE",
        boardWidth / 2,
        boardHeight / 2 + font.getHeight() / 2,
        Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    /**
     * Keeps the array when its length already fits and only refills it.
     */
    private final void resetHeights()
    {
      //reset the height array
      if (ballHeights == null || ballHeights.length != WIDTH)
      {
        ballHeights = new int[WIDTH];
      }
      
      for (int i = WIDTH - 1; i >= 0; i--)
      {
        ballHeights[i] = boardHeight / 2;
      }
    }
    
    /**
     * Bars start at x 0, 100 ... 900 with y at boardHeight, so none is drawn until it reaches x 0
     * and respawns; bar 0 respawns on the first frame. A 90-high board gets gapHeight 18.
     */
    private final void resetObstacles()
    {
      for (int i = 0; i < obstacleX.length; i++)
      {
        obstacleX[i] = 100 * i;
        obstacleY[i] = boardHeight;
      }
      gapHeight = boardHeight / 5;
    }
    
    /**
     * Drawn in screen coordinates: the score at the bottom right, the speed at the top right.
     */
    private final void drawScore(Graphics g)
    {
      g.setColor(0xffffff);
      g.setFont(font);
      g.drawString(new StringBuffer("Score: ")
                        .append(Integer.toString(ticks))
                        .toString(),
        screenWidth - 2,
        screenHeight - 2,
        Graphics.RIGHT + Graphics.BOTTOM);

      // Speed reads 0 at the start and 1 after the first speed-up.
      g.drawString(new StringBuffer("Speed: ")
                        .append(Integer.toString(30 - frameDelay))
                        .toString(),
        screenWidth - 2,
        2,
        Graphics.RIGHT + Graphics.TOP);
    }
    
    /**
     * Tests the slot before the head, where the ball is drawn. A crash is a height above the top,
     * within 3 of the bottom, or at a bar at x 20 spanning obstacleY - 3 up to just below
     * obstacleY + gapHeight; with y 30 and gap 18, heights 27 to 47 crash.
     */
    private final boolean collides()
    {
        int currentHeight = headIndex - 1;
        if (currentHeight < 0)
        {
            currentHeight = WIDTH - 1;
        }
        currentHeight = ballHeights[currentHeight];
                
        for (int i = 0; i < obstacleX.length; i++)
        {
            if (currentHeight < 0 ||
                currentHeight >= boardHeight - 3 ||
                (obstacleX[i] == 20 &&
                 currentHeight >= obstacleY[i] - 3 &&
                 currentHeight < (obstacleY[i] + gapHeight)))
            {
                alive = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Always records the score, but submits only when it is strictly greater than the best.
     */
    private final boolean isNewHighScore()
    {
        score = ticks;
        if (score > highScore)
        {
            submitHighScore(score);
            return true;
        }
        return false;
    }
    
    /** Draws the ball */
    private final void drawBall(Graphics g)
    {
        // The ball slot is writeIndex - 2, wrapped, which after a scroll is the slot before the
        // head. The five circles of radius 13, 10, 7, 4 and 1 are centred on (20, height).
        g.setColor(0xFF0000);
        //check coordinates logic
        int ballX = writeIndex - 1;
        if (ballX < 0)
        {
          ballX = WIDTH -1;
        }
        ballX--;
        if (ballX < 0)
        {
          ballX = WIDTH -1;
        }
        g.drawArc(7, ballHeights[ballX] - 13, 26, 26, 0, 360);
        g.drawArc(7 + 3, ballHeights[ballX] - 13 + 3, 20, 20, 0, 360);
        g.drawArc(7 + 6, ballHeights[ballX] - 13 + 6, 14, 14, 0, 360);
        g.drawArc(7 + 9, ballHeights[ballX] - 13 + 9, 8, 8, 0, 360);
        g.drawArc(7 + 12, ballHeights[ballX] - 13 + 12, 2, 2, 0, 360);
    }
    
    private final void drawTerrain(Graphics g)
    {
        g.setColor(0xBBBBBB);

        // Draws from oldest to newest at x = i; with writeIndex 1, i from 0 to 18 reads slots 1 to
        // 19, and slot 19 is the head.
        for (int i = 0; i < WIDTH - 1; i++)
        {
          g.fillRect(i, ballHeights[(writeIndex + i) % (WIDTH)], 2, 3);
        }
        //draw the ball head
        g.setColor(0xFF0000);
        // The head dot sits at x 19, at the end of the trail.
        g.fillArc(WIDTH - 1, ballHeights[headIndex], 3, 3, 0, 360);
    }
    
    /** Scroll and wrap the array of heights. */
    private final void scrollHeights()
    {
        //update the height array
        if (ballHeights != null)
        {
          // With writeIndex 0, the head is 19 and prev is 18, so slot 19 becomes slot 18 plus the
          // step and writeIndex becomes 1.
          headIndex = (writeIndex - 1);
          if (headIndex < 0)
          {
            headIndex = WIDTH - 1;
          }
          prevIndex = headIndex - 1;
          if (prevIndex < 0)
          {
            prevIndex = WIDTH - 1;
          }
          ballHeights[headIndex] = ballHeights[prevIndex] + computeStep();
        
          writeIndex++;
          writeIndex %= WIDTH;
        }
    }
    
    /**
     * Thrust subtracts 2 and free fall adds 3, the reverse while flashing. The step is
     * accumulator/12, so a negative step moves the trail up the screen.
     */
    private final int computeStep()
    {
      //integrate for next height step
      if (flashing)
      {
        //controls are inverted while flashing
        if (thrusting)
        {
          accumulator += 3;
        }
        else
        {
          accumulator -= 2;
        }
        
      }
      else if (thrusting)
      {
        accumulator -= 2;
      }
      else
      {
        accumulator += 3;
      }
            
      //compute movement vertical movement.
      velocity = (int) (accumulator / 12L);
      // Truncation gives 0 for values from -11 to 11, so values 7 to 11 still step 1 and -7 to -11
      // step -1; 25 gives 2 and 5 gives 0.
      if (velocity == 0)
      {
        if (accumulator > 6)
        {
          velocity = 1;
        }
        else if (accumulator < -6)
        {
          velocity = -1;
        }
      }
      
      //bounds checking
      if (accumulator > 40)
      {
        // Clamping comes after the step is computed: 43 still gives a step of 3 and is then stored
        // as 40, so a step never exceeds 3 in size.
        accumulator = 40;
      }
      if (accumulator < -40)
      {
        accumulator = -40;
      }
      
      //return the calculated step
      return velocity;
    }
    
    /**
     * Each bar moves 1 pixel left per frame; at x 0 or less it respawns at the right edge with the
     * next table value modulo boardHeight, capped at boardHeight. The index wraps to 0 after the
     * last entry.
     */
    private final void moveObstacles()
    {
        for (int i = 0; i < obstacleX.length; i++)
        {
            //we have to move
            if (--obstacleX[i] <= 0)
            {
                obstacleX[i] = boardWidth;
                
                obstacleIndex++;          
                obstacleIndex = obstacleIndex > LookupTable.values.length - 1 ? 0 : obstacleIndex;

                obstacleY[i] = Math.min(boardHeight, LookupTable.values[obstacleIndex] % boardHeight);
            }
        }
    }
      
    private final void drawObstacles(Graphics g)
    {
        //paint the obstacles white
        g.setColor(0xFFFFFF);
        
        for (int i = 0; i < obstacleX.length; i++)
        {
            // Skips bars past the right edge and bars still at the unset y of boardHeight.
            if (obstacleX[i] < boardWidth && obstacleY[i] < boardHeight)
            {
                g.fillRect(obstacleX[i], obstacleY[i], 2, gapHeight);
            }
        }
    }
    

    /**
     * The single Stop&Go command resumes when paused and otherwise goes to togglePause.
     */
    public final void commandAction(Command c, Displayable d) {
      if (paused)
      {
        //resume the game
        resumeGame();
      }
      else
      {
        //stop the game
        togglePause();
      }
    }
    
    /**
     * After a crash, keyPressed(8) takes its branch for neither alive nor paused and returns to
     * the menu.
     */
    private final void togglePause()
    {
      if (alive)
      {
        paused = true;
        alive = false;
      }
      else
      {
        keyPressed(8);
      }
    }
    
    private final void resumeGame()
    {
      paused = false;
      alive = true;
    }
    
    /**
     * The gap grows by 1 per call (18 becomes 19) until it passes half the board, then is set to
     * half; the delay drops by 1.
     */
    public final void speedUp()
    {
        gapHeight = gapHeight > boardHeight / 2 ? boardHeight / 2 : gapHeight + 1;
        frameDelay = frameDelay < 10 ? 10 : frameDelay - 1;
    }
    
    /**
     * Any key thrusts while alive, resumes while paused, and after a crash returns to the menu.
     */
    public final void keyPressed(int keyCode)
    {
      if (alive)
      {
        thrusting = true;
      }
      else if (paused)
      {
        //resume game
        resumeGame();
      }
      else
      {
        //return to the main screen
        if (menuScreen == null)
        {
          menuScreen = new MenuCanvas();
        }
        display.setCurrent(menuScreen);
        menuScreen.showTitle();
      }
    }
  
    /**
     * Releasing any key ends the thrust.
     */
    public final void keyReleased(int keyCode)
    {
      thrusting = false;
    }
  }
  
  final class SizeCanvas extends Canvas implements CommandListener
  {
    /**
     * The last kept board size and offsets, which Cancel restores.
     */
    private int savedWidth;
    private int savedHeight;
    private int savedX;
    private int savedY;
    
    /**
     * The menu creates this canvas only once and then reuses it; OK keeps the new size as the one
     * that a later Cancel restores.
     */
    public SizeCanvas()
    {
      savedWidth = boardWidth;
      savedHeight = boardHeight;
      savedX = offsetX;
      savedY = offsetY;
      
      addCommand(new Command("OK", Command.OK, 4));
      addCommand(new Command("Cancel", Command.CANCEL, 3));
      setCommandListener(this);
    }

    /**
     * Draws only the red frame of the current board, so the user sees the size while changing it.
     */
    public final void paint(Graphics graphics)
    {
      //clear the screen
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);

      graphics.setClip(offsetX, offsetY, boardWidth, boardHeight);
      graphics.translate(offsetX, offsetY);
      
      graphics.setColor(0xFF0000);
      graphics.drawRect(0, 0, boardWidth - 1, boardHeight - 1);
      
      //reset position of the origin
      graphics.translate(-offsetX, -offsetY);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void commandAction(Command c, Displayable d)
    {
      //check which command has been pressed
      switch(c.getPriority())
      {
        // Commands are told apart by priority, 3 for Cancel and 4 for OK, as set in the
        // constructor. Cancel restores the last kept size and then falls through into the OK
        // branch, so both commands end on the menu.
        case 3: //cancel
          boardWidth = savedWidth;
          boardHeight = savedHeight;
          offsetX = savedX;
          offsetY = savedY;
          
        case 4: //ok
          savedWidth = boardWidth;
          savedHeight = boardHeight;
          savedX = offsetX;
          savedY = offsetY;
          
          if (menuScreen == null)
          {
            menuScreen = new MenuCanvas();
          }
    
          //display a menu screen to start the game
          display.setCurrent(menuScreen);
          menuScreen.showTitle();
          break;
      }
    }
    
    public final void keyPressed(int keyCode) 
    {
      // Keys are mapped to game actions, so both the arrow keys and their number-key equivalents
      // resize the board.
      switch(getGameAction(keyCode))
      {
        case UP:
        case RIGHT:
          // The board grows by 2 in each dimension while both still fit, and the origin
          // moves by 1 so the board stays centred. For example, width 90 on a 176 wide screen has
          // offset 43; after one step the width is 92 and the offset 42.
          if (boardWidth + 2 < screenWidth && boardHeight + 2 < screenHeight)
          {
            boardWidth += 2;
            boardHeight += 2;
            offsetX--;
            offsetY--;
          }
          break;
          
        case DOWN:
        case LEFT:
          // Shrinks while either dimension would stay above 20: a board of 24 becomes 22, and at
          // 22 it stops.
          if (boardWidth - 2 > 20 || boardHeight - 2 > 20)
          {
            boardWidth -= 2;
            boardHeight -= 2;
            offsetX++;
            offsetY++;
          }
          break;
      }
      
      // Repaints after every key, even one that is not mapped.
      this.repaint();
    }
  }
}
