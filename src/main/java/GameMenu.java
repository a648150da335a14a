/*
 * Drives a game's canvas front end as a state machine over splash images, a scrolling main menu,
 * paged instruction and about text, a running level, a menu over a paused game, a quit dialog and
 * highscores. transitionTo builds or registers the screen for each state, and onKeyDown, onKeyUp
 * and onUpdate branch on the integer state field. Sprite callbacks such as onSpriteSignal,
 * onSpriteRemoved and onSpritePointer branch on the delay value stored on each sprite. A paused
 * game is parked in overlayScreen while a fresh menu is drawn, and setPaused(false) puts it back.
 * The best score, sound switch and volume persist in the "save_game" record store, menu strings
 * come lazily from a packed properties resource, and sounds are found by name in a packed audio
 * resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

public abstract class GameMenu extends AppCanvas implements SceneListener, ViewHost {

   /**
    * Loaded on first use by getOptionsImage; stays null when loading fails, so each later call
    * tries again.
    */
   private static Image OPTIONS_IMG;
   /**
    * Loaded on first use by getBoldFont; null if the font constructor throws, in which case the
    * next call retries.
    */
   private static ImageFont bitmapFont;
   /**
    * Colour array of the root group captured when a text screen opens; releaseResources restores
    * it as the background colour.
    */
   public static int[] savedState;
   /**
    * When false, no HighscoreScreen is created, state 13 does nothing, and updateLevelProgress
    * falls back to bestScores.
    */
   public static boolean highscoresEnabled = true;
   /**
    * Applied as a list index by buildMainMenu only when it is above 0; the default -1 leaves the
    * list's own selection.
    */
   public static int initialSelection = -1;
   public static int[] colorTable = null;
   public static int menuStyle = 1;
   /**
    * Passed to slideIn when the main menu list appears.
    */
   public static int listHeight = 320;
   public static int menuAlignment = 1;
   public static int menuItemGap = 3;
   public static boolean muteOnStart = false;
   public static boolean useMarkers = true;
   public static final byte blinkPeriod = CursorSprite.frameDelay;
   /**
    * Reset to -1 by onGameStart.
    */
   public static int playingSoundId = -1;
   /**
    * Filled by getSoundId("click") in onGameStart; stays -1 if the sound cannot be found or
    * loaded.
    */
   public static int clickSoundId = -1;
   public static final int[] shadowRgb = new int[]{0, 0, 24};
   public static final int[] backgroundRgb = new int[]{80, 80, 80};
   public static final int[] highlightRgb = new int[]{236, 205, 61};
   /**
    * 18 in the fixed-point format of intToFixed; the layout code below uses the plain integer 18
    * for bar height and line spacing.
    */
   public static final int baseSize = intToFixed(18);
   public static final int bottomBarHeight2 = fixedDiv(baseSize, fixedOne + fixedHalf);
   public static final int smallGap = fixedDiv(baseSize, intToFixed(4));
   /**
    * The factor applyScale and scaleDimension multiply by; when it equals fixedOne both return
    * their input unchanged.
    */
   public static final int mediumGap = fixedDiv(baseSize, intToFixed(8));
   /**
    * Computed once at class load from the screenHeight of that moment; with a height of 320 it is
    * 99 + 122 / 3 = 99 + 40 = 139 by integer division.
    */
   public static int itemSpacing = 99 + (screenHeight - 198) / 3;
   public static boolean hasAbout = false;
   /**
    * Kept between 0 and 100 in steps of 10 by the key handling; menu labels show volume / 10.
    */
   public static int volume = 100;
   /**
    * Same value as the literal flag 1024 that setPaused and onMenuChoice switch on a parked game.
    */
   public static int hideFlag = 1024;
   /**
    * Selects the branch in onKeyDown and onUpdate: 1 and 2 splash, 3 and 10 key controller, 4 and
    * 8 paged text, 7 and 20 a running game, 11 the menu list, 12 the quit dialog, 13 highscores,
    * 14 name entry; onMenuChoice sets 18 while it handles a choice.
    */
   public int state;
   /**
    * Non-null while a game is paused under the menu; buildMainMenu then drops the start and
    * highscores items, and clearMenu leaves currentScreen alive.
    */
   public ComponentGroup overlayScreen;
   /**
    * The ScrollableList from createMenuPanel; set to null by clearMenu.
    */
   private ComponentGroup menuForm;
   public Animation backdropItem;
   /**
    * viewRect as it was at pause time, put back on resume.
    */
   private int[] savedViewport;
   /**
    * One string per text page, filled by the instructions or about screen and read by buildPage.
    */
   private Vector aboutLines;
   private Sprite scrollDownArrow;
   /**
    * When non-null, onUpdate scrolls its cursor sprite instead of currentScreen, and only while
    * its getState() is 2.
    */
   private CursorSprite gameSession;
   public Image[] iconImages;
   public Animation titleItem;
   public Animation[] menuIcons;
   public Drawable[] menuChoices;
   private ComponentGroup quitDialog;
   private CursorSprite keyController;
   private Image touchImages;
   private Sprite leftArrow;
   private Animation[] out_items;
   public ComponentGroup currentScreen;
   /**
    * A HighscoreScreen created in onGameStart when highscoresEnabled; held as Object and cast at
    * each use.
    */
   private Object highscoreScreen;
   private Sprite scrollUpArrow;
   public Animation choiceItem;
   private int pageCount;
   private Sprite rootPanel;
   public Animation headerItem;
   /**
    * Zero-based index of the shown page, kept within 0 and pageCount - 1 by the LEFT and RIGHT
    * handling in onKeyDown.
    */
   private int pageIndex;
   private ComponentGroup navigationPanel;
   private Sprite rightArrow;
   public Animation footerItem;
   private ComponentGroup mainPanel;
   private Animation loadingItem;
   private ComponentGroup backgroundPanel;
   /**
    * Height of the laid-out page including the trailing 18-pixel gap, set by layoutText; compared
    * with screenHeight - 36 to decide whether the page scrolls.
    */
   private int contentHeight;
   /**
    * Maps a sound name to its Integer id; failed loads are not stored, so they are retried on the
    * next request.
    */
   private Hashtable soundIds = new Hashtable();
   public String statusText2;
   public Font plainFont;
   public Font boldFont;
   public int optionIndex = 0;
   public int listOffset = 0;
   public int levelIndex = 0;
   public int pendingEvent = 0;
   public int lastState = 0;
   /**
    * One best score per level; its length 1 must match the loops in saveGameData and loadSaveData.
    */
   public int[] bestScores = new int[1];
   /**
    * Null until the first lookupProperty call reads the properties resource.
    */
   public Hashtable propertyCache = null;
   public int bottomOffset;
   private int[] screenRect;

   public GameMenu(MIDlet midlet, int width, int height) {
      super(midlet, width, height);
      this.statusText2 = "";
      this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      // Leaves 48 pixels under the offset; on a 320-pixel screen it is 272.
      this.bottomOffset = screenHeight - 36 - 12;
      this.screenRect = new int[]{0, 0, screenWidth, screenHeight};
   }

   /**
    * Arrows blink only when the page is taller than the screen minus the two 18-pixel bars; on a
    * 320-pixel screen that means contentHeight above 284, otherwise the up and down arrows are
    * hidden.
    */
   private final void updateArrows() {
      if (this.contentHeight > screenHeight - 36) {
         this.leftArrow.startBlink(CursorSprite.frameDelay);
         this.rightArrow.startBlink(CursorSprite.frameDelay);
         this.navigationPanel.startBlink(CursorSprite.frameDelay);
      } else {
         this.navigationPanel.hide();
      }

   }

   /**
    * Closes the quit dialog and shows a fresh main menu, whose buildMainMenu sets state back to
    * 11.
    */
   private void dismissQuitDialog() {
      this.quitDialog.terminate();
      // The list that chose exit is still there; rebuildMenu adds a new one.
      this.menuForm.terminate();
      this.rebuildMenu();
   }

   // Reads until len bytes have arrived, the stream ends or a read fails; returns the count read.
   public static int readFully(InputStream in, byte[] b, int len) {
      int v = 0;

      // Any exception, or a negative count at end of stream, leaves the loop, so callers get fewer
      // than len bytes and must compare the result.
      while(v < len) {
         try {
            int n = in.read(b, v, len - v);
            if (n >= 0) {
               v += n;
               continue;
            }
         } catch (Exception var5) {
         }

         break;
      }

      return v;
   }

   /**
    * Also resets contentHeight through layoutText, which the scrolling in onUpdate and
    * updateArrows depend on.
    */
   private Sprite buildPage(int id) {
      ComponentGroup ret = new ComponentGroup();
      this.layoutText(ret, this.aboutLines.elementAt(id).toString(), id);
      return ret;
   }

   /**
    * The slot and level arguments are not read; both frames come from levelIndex, which getItem
    * sets just before calling here. The title's bottom aligns with the backdrop's bottom, inset 2
    * pixels from its left.
    */
   private Sprite buildHeader(int slot, int level) {
      ComponentGroup ret = new ComponentGroup();
      this.backdropItem.setFrameIndex(this.levelIndex);
      Sprite backdrop = new Sprite(this.backdropItem);
      ret.addChild(backdrop);
      this.headerItem.setFrameIndex(this.levelIndex);
      Sprite title = new Sprite(this.headerItem);
      title.setBottom(backdrop.getBottom() - 0);
      title.setLeft(backdrop.getLeft() + 2);
      ret.addChild(title);
      return ret;
   }

   public static InputStream openResource(String path) {
      // The static instance's class anchors the resource path.
      return MIDletBridge.getResourceAsStream(instance.getClass(), path);
   }

   /**
    * Replaces only the first occurrence: replaceChar("a*b*", '*', "X") finds index 1 and returns
    * "a" + "X" + "b*" = "aXb*". A match at index 0 takes the second branch and gives the
    * replacement plus the rest.
    */
   public static String replaceChar(String source, char target, String replacement) {
      int i = source.indexOf(target);
      if (source.indexOf(target) == -1) {
         return source;
      } else {
         return i > 0 && i < source.length() ? source.substring(0, i) + replacement + source.substring(i + 1) : (i == 0 ? replacement + source.substring(i + 1) : source.substring(0, i) + replacement);
      }
   }

   /**
    * Returns null when options.png cannot be loaded, and the next call tries again.
    */
   public static Image getOptionsImage() {
      if (OPTIONS_IMG == null) {
         try {
            OPTIONS_IMG = loadImage2("options.png");
         } catch (Exception var1) {
         }
      }

      return OPTIONS_IMG;
   }

   public static Image loadImage2(String path) throws Exception {
      return loadImage(path);
   }

   /**
    * Returns null when the font resource cannot be loaded; menu lists are then built with that
    * null font.
    */
   public static ImageFont getBoldFont() {
      if (bitmapFont == null) {
         try {
            bitmapFont = new ImageFont("/MaxxiBold20px.gfnt");
         } catch (Exception var1) {
         }
      }

      return bitmapFont;
   }

   public static void playSoundEffect(int id, int loops) {
      soundPlayer.play(id, loops);
   }

   /**
    * The heading is added everywhere except the about screen (state 8); for page index 0 of 3 it
    * reads "instructions (1/3)" with the localized word. Lines of the form <...> become
    * createPlaceholder sprites, other lines wrap to screenWidth - 36, and every non-empty line
    * sits 18 pixels below the previous one's bottom.
    */
   private final void layoutText(ComponentGroup container, String source, int pageIndex) {
      Sprite pageNum = null;
      if (this.state != 8) {
         TextLabel it = new TextLabel(this.lookupOrDefault("M_INSTRUCTIONS", "instructions") + " (" + (pageIndex + 1) + "/" + this.pageCount + ")");
         it.setFont(this.boldFont);
         it.setColor(highlightRgb);
         pageNum = new Sprite(new Animation(it));
         pageNum.setTop(0);
         container.addChild(pageNum);
      }

      Vector kidsA = new Vector();
      int posa;
      int a;
      // Each line drops the character just before its line break.
      for(posa = 0; posa < source.length(); posa = a + 1) {
         a = source.indexOf("\n", posa);
         if (a == -1) {
            break;
         }

         // Dropping one character suits text whose lines end in a carriage return before the
         // newline.
         kidsA.addElement(source.substring(posa, a - 1));
      }

      // Text after the last newline is kept whole, with no character dropped.
      if (posa < source.length()) {
         kidsA.addElement(source.substring(posa, source.length()));
      }

      Enumeration var13 = kidsA.elements();
      int cy;
      if (pageNum != null) {
         cy = pageNum.getBottom() + 18;
      } else {
         cy = 0;
      }

      while(var13.hasMoreElements()) {
         String var14 = var13.nextElement().toString();
         // Empty lines add neither a sprite nor spacing.
         if (var14.length() != 0) {
            Sprite sa;
            if (var14.startsWith("<") && var14.endsWith(">")) {
               sa = this.createPlaceholder(var14);
            } else {
               TextLabel msg = new TextLabel(var14);
               msg.setFont(this.plainFont);
               msg.setColor(highlightRgb);
               msg.wrapText(screenWidth - 36);
               sa = new Sprite(new Animation(msg));
            }

            sa.setTop(cy);
            container.addChild(sa);
            cy = sa.getBottom() + 18;
         }
      }

      this.contentHeight = cy;
   }

   // Scans the packed resource file for the named entry and returns its data.
   public static byte[] findResource(InputStream is, String name) throws IOException {
      DataInputStream in = new DataInputStream(is);

      try {
         while(true) {
            int length = in.readShort();
            byte[] b = new byte[length];
            readFully(is, b, b.length);
            String s = new String(b);
            if (name.equals(s)) {
               length = in.readInt();
               int size = in.readInt();
               is.skip(length);
               b = new byte[size];
               readFully(is, b, b.length);
               return b;
            }

            is.skip(8L);
         }
      } finally {
         // Closed on a match and on the exception path that ends a missing name alike.
         is.close();
      }
   }

   /**
    * Every option row shares the one choiceItem animation, only switching its frame index.
    */
   private Sprite buildOptionRow(int optIndex) {
      this.choiceItem.setFrameIndex(optIndex);
      return new Sprite(this.choiceItem);
   }

   /**
    * The level argument is not read; the screen comes from createLevelScreen(levelIndex). The
    * background colour is cleared and every sound closed first, and the delay calls do nothing.
    */
   private void startLevel(int level) {
      this.setBackgroundColor(null);
      soundPlayer.closeAll();
      delay(0);
      GameBase game = this.createLevelScreen(this.levelIndex);
      delay(20);
      this.currentScreen = game;
   }

   /**
    * Converts to fixed point, scales, and truncates back to an int.
    */
   public static final int scaleDimension(int a) {
      return mediumGap == fixedOne ? a : fixedToIntTrunc(applyScale(intToFixed(a)));
   }

   /**
    * Builds a single page from the property "<prefix>AboutText", with the first '*' replaced by
    * the MIDlet-Version application property. The background panel is added first, then the page
    * through showPage, then mainPanel. The up and down arrows sit at the centre of the 18-pixel
    * bars (y 9 and screenHeight - 9), and the left and right arrows 18 pixels in from the edges.
    */
   private void initAboutTextScreen() {
      savedState = this.getRootGroup().getColorArray();
      this.backgroundPanel = new ComponentGroup(0, 0, screenWidth, screenHeight);
      this.backgroundPanel.setColorArray(backgroundRgb);
      this.backgroundPanel.priority = 10;
      this.addItem(this.backgroundPanel);
      this.mainPanel = new ComponentGroup(0, 0, screenWidth, screenHeight);
      this.state = 8;
      if (this.overlayScreen != null) {
         this.overlayScreen.hide();
      }

      this.aboutLines = new Vector();
      this.pageIndex = 0;
      this.pageCount = 1;
      this.state = 8;
      this.setBackgroundColor(backgroundRgb);
      String T = this.getTextKeyPrefix(this.levelIndex);
      String s = replaceChar(this.lookupProperty(T + "AboutText"), '*', AppCanvas.getMidlet().getAppProperty("MIDlet-Version"));
      this.aboutLines.addElement(s);
      this.navigationPanel = new ComponentGroup();
      this.scrollUpArrow = new Sprite(this.menuIcons[0]);
      this.scrollUpArrow.position[0] = screenWidth / 2;
      this.scrollUpArrow.position[1] = 9;
      this.navigationPanel.addChild(this.scrollUpArrow);
      this.scrollDownArrow = new Sprite(this.menuIcons[2]);
      this.scrollDownArrow.position[0] = screenWidth / 2;
      this.scrollDownArrow.position[1] = screenHeight - 9;
      this.navigationPanel.addChild(this.scrollDownArrow);
      RectShape title = new RectShape(0, 0, screenWidth, 18);
      title.setColors(backgroundRgb);
      Animation bar = new Animation(title);
      Sprite topBarSpr = new Sprite(bar);
      Sprite bottomBarSpr = new Sprite(0, screenHeight - 18, bar);
      this.navigationPanel.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(topBarSpr);
      this.mainPanel.addChild(bottomBarSpr);
      this.leftArrow = new Sprite(this.menuIcons[1]);
      this.leftArrow.position[0] = 18;
      this.leftArrow.position[1] = screenHeight / 2;
      this.leftArrow.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(this.leftArrow);
      this.rightArrow = new Sprite(this.menuIcons[3]);
      this.rightArrow.position[0] = screenWidth - 18;
      this.rightArrow.position[1] = screenHeight / 2;
      this.rightArrow.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(this.rightArrow);
      this.showPage(0);
      this.navigationPanel.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(this.navigationPanel);
      this.updateArrows();
      this.addItem(this.mainPanel);
   }

   /**
    * The previous page is terminated first, so only one page group is alive at a time. The new one
    * is centred horizontally and starts below the 18-pixel top bar.
    */
   private void showPage(int index) {
      if (this.currentScreen != null) {
         this.currentScreen.terminate();
      }

      this.currentScreen = (ComponentGroup)this.buildPage(index);
      this.currentScreen.position[0] = screenWidth / 2;
      this.currentScreen.setTop(18);
      this.currentScreen.priority = 10;
      this.addItem(this.currentScreen);
   }

   /**
    * Reached from the highscores state on any key; it tears the score screen down and shows a new
    * main menu.
    */
   private void closeCurrentScreen() {
      this.currentScreen.releaseChildren();
      this.currentScreen.terminate();
      this.transitionTo((byte)3);
   }

   /**
    * With no paused game a new menu is started through transitionTo(3); with a paused game the
    * game is shown again, the view repainted and the menu rebuilt over it.
    */
   private void returnToMenu() {
      this.releaseResources();
      this.backgroundPanel.terminate();
      if (this.overlayScreen == null) {
         this.transitionTo((byte)3);
      } else {
         this.overlayScreen.showPermanently();
         this.refreshView();
         this.rebuildMenu();
      }

   }

   /**
    * Has an empty body, so the calls in startLevel have no effect.
    */
   public static void delay(int a) {
   }

   public static final int applyScale(int a) {
      return mediumGap == fixedOne ? a : fixedMul(a, mediumGap);
   }

   /**
    * Pages come from properties named prefix + "0", prefix + "1" and so on, read until the first
    * missing number; if "X0" and "X1" exist but "X2" does not, pageCount is 2. prepareInstructions
    * runs before the pages are read. The layout otherwise matches initAboutTextScreen.
    */
   private void initInstructionsScreen() {
      savedState = this.getRootGroup().getColorArray();
      this.backgroundPanel = new ComponentGroup(0, 0, screenWidth, screenHeight);
      this.backgroundPanel.setColorArray(backgroundRgb);
      this.backgroundPanel.priority = 10;
      this.addItem(this.backgroundPanel);
      this.prepareInstructions();
      this.mainPanel = new ComponentGroup(0, 0, screenWidth, screenHeight);
      if (this.overlayScreen != null) {
         this.overlayScreen.hide();
      }

      this.pageIndex = 0;
      this.state = 4;
      this.setBackgroundColor(backgroundRgb);
      this.pageCount = 0;
      this.aboutLines = new Vector();
      String s = this.getTextKeyPrefix(this.levelIndex);

      String t;
      while((t = this.lookupProperty(s + this.pageCount)) != null) {
         // A page ending in "Version: " gets the MIDlet-Version property appended.
         if (t.endsWith("Version: ")) {
            t = t + AppCanvas.getMidlet().getAppProperty("MIDlet-Version");
         }

         this.aboutLines.addElement(t);
         ++this.pageCount;
      }

      this.navigationPanel = new ComponentGroup();
      this.scrollUpArrow = new Sprite(this.menuIcons[0]);
      this.scrollUpArrow.position[0] = screenWidth / 2;
      this.scrollUpArrow.position[1] = 9;
      this.navigationPanel.addChild(this.scrollUpArrow);
      this.scrollDownArrow = new Sprite(this.menuIcons[2]);
      this.scrollDownArrow.position[0] = screenWidth / 2;
      this.scrollDownArrow.position[1] = screenHeight - 9;
      this.navigationPanel.addChild(this.scrollDownArrow);
      RectShape title = new RectShape(0, 0, screenWidth, 18);
      title.setColors(backgroundRgb);
      Animation bar = new Animation(title);
      Sprite topBarSpr = new Sprite(bar);
      Sprite bottomBarSpr = new Sprite(0, screenHeight - 18, bar);
      this.navigationPanel.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(topBarSpr);
      this.mainPanel.addChild(bottomBarSpr);
      this.leftArrow = new Sprite(this.menuIcons[1]);
      this.leftArrow.position[0] = 18;
      this.leftArrow.position[1] = screenHeight / 2;
      this.leftArrow.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(this.leftArrow);
      this.rightArrow = new Sprite(this.menuIcons[3]);
      this.rightArrow.position[0] = screenWidth - 18;
      this.rightArrow.position[1] = screenHeight / 2;
      this.rightArrow.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(this.rightArrow);
      this.showPage(0);
      this.navigationPanel.startBlink(CursorSprite.frameDelay);
      this.mainPanel.addChild(this.navigationPanel);
      this.updateArrows();
      this.addItem(this.mainPanel);
   }

   /**
    * Phase 1 draws splash_1.png on black, and any other phase draws splash_2.png with no
    * background colour. In that case the {-1,-1,-1} array stands for "no colour" and becomes a
    * null colour array. If the image fails to load, only the background group is shown.
    */
   private void showSplash(int phase) {
      Image img = null;
      int[] clr;
      switch(phase) {
      case 1:
         clr = new int[]{0, 0, 0};

         try {
            img = loadImage("splash_1.png");
         } catch (Exception var4) {
         }
         break;
      default:
         clr = new int[]{-1, -1, -1};

         try {
            img = loadImage("splash_2.png");
         } catch (Exception var5) {
         }
      }

      this.currentScreen = new ComponentGroup(0, 0, screenWidth, screenHeight);
      if (clr[0] == -1) {
         this.currentScreen.setColorArray(null);
      } else {
         this.currentScreen.setColorArray(clr);
      }

      if (img != null) {
         Sprite sp = new Sprite(new Animation(img));
         sp.position[0] = screenWidth / 2;
         // With the constant 16 the image is placed with its top at 0.
         if (16 == 2) {
            sp.setTop((screenHeight - sp.getWorldBox()[3]) / 3);
         } else if (16 == 32) {
            sp.setBottom(screenHeight);
         } else if (16 == 16) {
            sp.setTop(0);
         } else {
            sp.setTop(16);
         }

         this.currentScreen.addChild(sp);
         // With no background, viewRect is narrowed to the image bounds; resetViewport widens it
         // again when the splash ends.
         if (clr[0] == -1) {
            viewRect[0] = sp.getLeft();
            viewRect[1] = sp.getTop();
            viewRect[2] = sp.getWorldBox()[2];
            viewRect[3] = sp.getWorldBox()[3];
            this.clipped = false;
         }
      }

      // A key press in state 1 or 2 ends the splash early through onKeyDown.
      this.currentScreen.setLifetime((short)60);
   }

   /**
    * currentScreen becomes an empty group so transitionTo has something to register under state 3
    * or 11. The shadow background and the onInit hook apply only when no game is paused.
    */
   private void startMainMenu() {
      this.currentScreen = new ComponentGroup();
      this.preallocateMenuImages();
      if (this.overlayScreen == null) {
         this.setBackgroundColor(shadowRgb);
         this.onInit();
      }

      if (this.backdropItem == null) {
      }

      this.rebuildMenu();
   }

   /**
    * The list background is the top 27-pixel strip of options.png. On any exception the trace is
    * printed and menuForm keeps its previous value.
    */
   private final void createMenuPanel() {
      try {
         Image e = getOptionsImage();
         Animation items_ = new Animation(e, 0, 0, e.getWidth(), 27, 2, 16, 127);
         ScrollableList items1 = new ScrollableList(this, items_, getBoldFont());
         items1.setDelay((short)5);
         items1.setPadding(6);
         items1.setLineOffset(4);
         items1.setGap(menuItemGap);
         items1.setAlignment(menuAlignment);
         items1.setScrollFlags(menuStyle);
         items1.setHighlightColors(colorTable);
         this.menuForm = items1;
      } catch (Exception var4) {
         var4.printStackTrace();
      }

   }

   private final void resetViewport() {
      viewRect[0] = 0;
      viewRect[1] = 0;
      viewRect[2] = screenWidth;
      viewRect[3] = screenHeight;
      this.clipped = false;
   }

   public void playClickSound() {
      playSoundEffect(clickSoundId, 1);
   }

   @Override
   public void onPause() {
      // Screens that are not games always go on to setPaused, which ignores the request unless
      // state is 7 or 20.
      if (!(this.currentScreen instanceof GameBase) || ((GameBase)this.currentScreen).isPausable()) {
         this.setPaused(true);
      }
   }

   public void rebuildMenu() {
      this.buildMainMenu();
   }

   /**
    * In the text states UP/KEY_NUM2 and DOWN/KEY_NUM8 move the page 18 pixels per frame while
    * held. With screenHeight 320 and contentHeight 500, DOWN stops at top 320 - 18 - 500 = -198,
    * which leaves the last line just above the bottom bar, and UP stops at top 18. Pages of 284
    * pixels or less never move.
    */
   @Override
   public void onUpdate() {
      if (this.state == 4 || this.state == 8) {
         if (this.gameSession != null && this.gameSession.getState() != 2) {
            ;
         } else {
            Sprite gameState;
            if (this.gameSession == null) {
               gameState = this.currentScreen;
            } else {
               gameState = this.gameSession.getCursorSprite();
            }

            if (!this.isKeyDown(UP) && !this.isKeyDown(KEY_NUM2)) {
               if ((this.isKeyDown(DOWN) || this.isKeyDown(KEY_NUM8)) && this.contentHeight > screenHeight - 36 && gameState.getTop() + this.contentHeight > screenHeight - 18) {
                  gameState.setTop(Math.max(gameState.getTop() - 18, screenHeight - 18 - this.contentHeight));
               }
            } else if (this.contentHeight > screenHeight - 36 && gameState.getTop() < 18) {
               gameState.setTop(Math.min(gameState.getTop() + 18, 18));
            }
         }
      }

      // Runs every frame, whatever the state.
      this.flushPointers();
   }

   /**
    * The cast holds because only running GameBase screens are ever parked in overlayScreen.
    */
   public void refreshView() {
      // The clip covers the full screen, so the whole display is redrawn.
      instance.pendingClip = new int[]{0, 0, screenWidth, screenHeight};
      if (this.currentScreen instanceof GameBase) {
         ((GameBase)this.currentScreen).repaintStoppedGroups();
      } else if (this.overlayScreen != null) {
         ((GameBase)this.overlayScreen).repaintStoppedGroups();
      }

      this.requestRepaint();
   }

   @Override
   public int getPlatformType() {
      return 38;
   }

   /**
    * Each cache miss reopens /audio.dat and searches it by name. Errors are printed and give -1,
    * and the name stays uncached.
    */
   public int getSoundId(String name) {
      int id;
      if (this.soundIds.containsKey(name)) {
         id = ((Integer)this.soundIds.get(name)).intValue();
      } else {
         id = -1;
         try {
            InputStream e = MIDletBridge.getResourceAsStream(this.getClass(), "/audio.dat");
            byte[] index = findResource(e, name);
            id = soundPlayer.loadSound(index, 1);
            this.soundIds.put(name, new Integer(id));
         } catch (Exception var5) {
            var5.printStackTrace();
         }
      }

      return id;
   }

   /**
    * Called by startLevel with levelIndex; the result becomes currentScreen.
    */
   public abstract GameBase createLevelScreen(int level);

   @Override
   public Sprite getItem(int pendingMode, int attr, int value) {
      Sprite child = null;
      switch(pendingMode) {
      case 1:
         this.levelIndex = value * 1 + attr;
         child = this.buildHeader(attr, value);
         break;
      case 2:
         this.optionIndex = attr;
         child = this.buildOptionRow(this.optionIndex);
         break;
      case 3:
         this.pageIndex = attr;
         child = this.buildPage(this.pageIndex);
      }

      return child;
   }

   /**
    * The token is not read, so every <...> line shows "undefined" unless a subclass overrides
    * this.
    */
   public Sprite createPlaceholder(String token) {
      TextLabel it_a = new TextLabel("undefined");
      Animation img = new Animation(it_a);
      return new Sprite(img);
   }

   public abstract String getTextKeyPrefix(int level);

   /**
    * The first call reads the whole /properties.txt as pairs of readUTF strings until an empty
    * key. If reading fails before that key, the pairs read so far stay cached and this call
    * returns null. Later calls use that partial cache without reading again.
    */
   public String lookupProperty(String key) {
      if (this.propertyCache == null) {
         this.propertyCache = new Hashtable();
         DataInputStream reader = new DataInputStream(openResource("/properties.txt"));

         try {
            while(true) {
               String e = reader.readUTF();
               if (e.length() == 0) {
                  reader.close();
                  return (String)this.propertyCache.get(key);
               }

               String value = reader.readUTF();
               this.propertyCache.put(e, value);
            }
         } catch (Exception var5) {
         }

         return null;
      } else {
         return (String)this.propertyCache.get(key);
      }
   }

   public String lookupOrDefault(String key, String defaultValue) {
      String s = this.lookupProperty(key);
      return s == null ? defaultValue : s;
   }

   /**
    * Only one sound plays at a time.
    */
   @Override
   public CanvasCallbacks createSoundPlayer() {
      SoundPlayer sp = new SoundPlayer(this);
      sp.setMaxPlayers(1);
      return sp;
   }

   /**
    * States 4, 8 and 13 return early because their init methods set state and add their own items.
    * Every other state registers currentScreen as an item with priority 10. Its delay is set to
    * the state number so onSpriteRemoved can read it back. State 3 becomes 11 when a menu list
    * already exists.
    */
   public void transitionTo(byte newState) {
      switch(newState) {
      case 2:
         this.showSplash(2);
         break;
      case 3:
         this.startMainMenu();
         break;
      case 4:
         this.initInstructionsScreen();
         return;
      case 7:
      case 20:
         this.startLevel(newState);
         break;
      case 8:
         this.initAboutTextScreen();
         return;
      case 13:
         if (highscoresEnabled) {
            this.showHighscores();
         }

         return;
      }

      this.state = newState;
      if (this.state == 3 && this.menuForm != null) {
         this.state = 11;
      }

      (this.currentScreen).priority = 10;
      this.currentScreen.setDelay((short)newState);
      // A listener the screen already has is kept.
      if ((this.currentScreen).listener == null) {
         (this.currentScreen).listener = this;
      }

      this.addItem(this.currentScreen);
      // State 20 (continue) restores the saved game and starts a new one if that fails. State 7
      // (new game) starts a new one.
      if (newState == 20) {
         try {
            ((GameBase)this.currentScreen).loadState();
         } catch (Exception var3) {
            ((GameBase)this.currentScreen).onStart();
         } catch (Throwable var8) {
            ((GameBase)this.currentScreen).onStart();
         }
      } else if (newState == 7) {
         ((GameBase)this.currentScreen).onStart();
      }

   }

   @Override
   public void onChildChanged(int childId, Sprite swap, int a, int b) {
      switch(childId) {
      case 3:
         this.updateArrows();
      default:
      }
   }

   /**
    * Hook called after the menu items are added and before the initial selection and slide-in.
    */
   public void onMenuReady(ScrollableList menu) {
   }

   @Override
   public void onSpriteSignal(Sprite sp, int frame) {
      switch(sp.getDelay()) {
      case 5:
         this.onMenuChoice(frame);
         break;
      case 14:
         switch(frame) {
         case 15:
            sp.startBlink((byte)0);
            this.rebuildMenu();
            return;
         default:
            return;
         }
      case 16:
         switch(frame) {
         case 18:
            Drawable img = this.choiceItem.getCurrentFrame();

            int i;
            // The chosen item is found by identity of the current choiceItem frame; if no entry
            // matches, i ends at menuChoices.length and that value goes to onMenuChoice.
            for(i = 0; i < this.menuChoices.length; ++i) {
               if (this.menuChoices[i] == img) {
                  break;
               }
            }

            sp.startBlink((byte)0);
            this.onMenuChoice(i);
            return;
         default:
            return;
         }
      }

   }

   @Override
   public void onAnimationEvent(Sprite sp, Animation img) {
   }

   /**
    * Pausing works only when no game is parked yet and state is 7 or 20. It saves viewRect,
    * switches to the full screen, clears flag 1024 on the game, parks it in overlayScreen and
    * builds the menu over it. Resuming reverses those steps and always sets state 7, which
    * onKeyDown and onKeyUp treat like 20.
    */
   public void setPaused(boolean paused) {
      if (paused) {
         if (this.overlayScreen != null) {
            return;
         }

         if (this.state != 7 && this.state != 20) {
            return;
         }

         System.gc();
         this.savedViewport = viewRect;
         viewRect = new int[]{0, 0, screenWidth, screenHeight};
         instance.clipped = false;
         ((GameBase)this.currentScreen).setPaused(true);
         this.currentScreen.setFlag(1024, false);
         this.overlayScreen = this.currentScreen;
         if (((GameBase)this.currentScreen).screenData != null) {
            ((GameBase)this.currentScreen).screenData.phase = 1;
         }

         this.currentScreen = null;
         this.rebuildMenu();
      } else {
         if (this.menuForm != null) {
            this.menuForm.terminate();
         }

         viewRect = this.savedViewport;
         instance.clipped = false;
         this.overlayScreen.setFlag(1024, true);
         this.currentScreen = this.overlayScreen;
         this.refreshView();
         ((GameBase)this.currentScreen).setPaused(false);
         this.overlayScreen = null;
         this.hidden = false;
         this.state = 7;
      }

   }

   /**
    * With highscores on and a game as currentScreen, the HighscoreScreen compares the game's own
    * score and the argument is not used. While a game is parked, currentScreen is not a GameBase,
    * so scores go to bestScores. There a score equal to or below the best returns false: with best
    * 500, 500 gives false and 600 stores 600, saves and returns true.
    */
   public boolean updateLevelProgress(int score) {
      boolean a = false;
      if (highscoresEnabled && this.currentScreen instanceof GameBase) {
         a = ((HighscoreScreen)this.highscoreScreen).hasLowerScore(this.levelIndex, ((GameBase)this.currentScreen).getScore());
      } else {
         if (this.bestScores[this.levelIndex] >= score) {
            return false;
         }

         this.bestScores[this.levelIndex] = score;
         this.saveGameData();
         a = true;
      }

      return a;
   }

   /**
    * Id 1 fires event 15 after 24 ticks under delay 14, and id 2 fires event 18 under delay 16.
    * onSpriteSignal handles these pairs.
    */
   @Override
   public boolean activateItem(int id, Sprite child, int a, int b) {
      boolean consumed = false;
      switch(id) {
      case 1:
         child.setDelay((short)14);
         child.listener = this;
         // The item blinks during the 24-tick wait before its event fires.
         child.startBlink((byte)1);
         child.setEventTimer((short)24, (byte)15);
         consumed = true;
         break;
      case 2:
         child.setDelay((short)16);
         child.listener = this;
         child.startBlink((byte)1);
         child.setEventTimer((short)24, (byte)18);
         consumed = true;
      }

      return consumed;
   }

   @Override
   public boolean onSpriteAdvance(Sprite sp) {
      return true;
   }

   @Override
   public boolean onMoverEvent(Sprite sp, int phase, int elapsed) {
      return true;
   }

   @Override
   public boolean onSpritePointer(Sprite sp, int x, int y, int lifetime) {
      boolean consumed = false;
      switch(sp.getDelay()) {
      case 25071:
         System.out.println("stop");
         this.stopTimer();
         consumed = true;
         break;
      case 25072:
         System.out.println("cancel quit");
         this.dismissQuitDialog();
         consumed = true;
      }

      return consumed;
   }

   /**
    * Eight 27x27 icons are cut from the row at y 54 of options.png, at x 27, 54 and on up to 216.
    * The array is cached even when loading fails, so later calls return the same null entries
    * without retrying.
    */
   public Animation[] getOptionIcons() {
      if (this.out_items == null) {
         this.out_items = new Animation[8];

         try {
            int e = 27 * 2;
            Image img = loadImage2("options.png");
            int x = 27;

            for(int i = 0; i < 8; ++i) {
               this.out_items[i] = new Animation(img, x, e, 27, 27, 2, 16, 127);
               this.out_items[i].setFrameDelay(2);
               x += 27;
            }
         } catch (Exception var6) {
            var6.printStackTrace();
         }
      }

      return this.out_items;
   }

   @Override
   public void onSoundEvent(int soundId, int event) {
   }

   /**
    * Record layout is bestScores as ints, then soundEnabled as a boolean, then volume as an int.
    * loadSaveData reads the same fields in the same order. Every old record is deleted so the
    * store holds exactly one. Returns false on any exception.
    */
   public boolean saveGameData() {
      RecordStore store = null;

      try {
         // The store is created when it does not exist yet.
         store = RecordStore.openRecordStore("save_game", true);
         ByteArrayOutputStream e = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(e);

         // The count 1 must equal bestScores.length and the loop in loadSaveData.
         for(int i = 0; i < 1; ++i) {
            out.writeInt(this.bestScores[i]);
         }

         out.writeBoolean(soundEnabled);
         out.writeInt(volume);
         out.close();
         byte[] b = e.toByteArray();
         RecordEnumeration en = store.enumerateRecords(null, null, false);

         while(en.hasNextElement()) {
            store.deleteRecord(en.nextRecordId());
         }

         store.addRecord(b, 0, b.length);
         e.close();
         store.closeRecordStore();
         return true;
      } catch (Exception var6) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception var5) {
            }
         }

         return false;
      }
   }

   @Override
   public boolean onSpriteStep(Sprite sp) {
      return true;
   }

   public int getLevelIndex() {
      return this.levelIndex;
   }

   @Override
   public void onSpriteRemoved(Sprite sp) {
      switch(sp.getDelay()) {
      case 1:
         this.resetViewport();
         this.currentScreen.setColorArray(null);
         this.currentScreen.releaseChildren();
         this.transitionTo((byte)2);
         break;
      case 2:
         this.resetViewport();
         this.currentScreen.releaseChildren();
         this.transitionTo((byte)3);
      }

   }

   /**
    * Hook for menu ids that onMenuChoice does not handle; returning true terminates the menu.
    */
   public boolean isCustomAction(int actionId) {
      return false;
   }

   /**
    * State 14 sends every key to the HighscoreScreen's name entry.
    */
   public final void showNameEntry(int score) {
      this.state = 14;
      ((HighscoreScreen)this.highscoreScreen).openNameEntry(this.levelIndex, score);
   }

   /**
    * Decides whether the first item reads "new game" or "start game" and whether "continue game"
    * is listed.
    */
   public abstract boolean hasSavedGame(int level);

   /**
    * Item ids match the onMenuChoice cases: 0 start, 1 continue, 2 instructions, 8 sound, 9
    * highscores, 7 about, 5 exit. Start appears only with no paused game. Continue appears when
    * there is a saved game or a game is paused.
    */
   public final void buildMainMenu() {
      this.createMenuPanel();
      Animation[] assets = this.getOptionIcons();
      ScrollableList menu = (ScrollableList)this.menuForm;
      // Only a non-null keyController starts a new phase.
      if (this.keyController != null) {
         this.keyController.beginPhase();
      }

      if (this.overlayScreen == null) {
         menu.addItem(this.hasSavedGame(this.levelIndex) ? this.lookupOrDefault("M_NEW_GAME", "new game") : this.lookupOrDefault("M_START_GAME", "start game"), assets[0], 0);
      }

      if (this.hasSavedGame(this.levelIndex) || this.overlayScreen != null) {
         menu.addItem(this.lookupOrDefault("M_CONTINUE_GAME", "continue game"), assets[1], 1);
      }

      menu.addItem(this.lookupOrDefault("M_INSTRUCTIONS", "instructions"), assets[2], 2);
      if (soundEnabled) {
         // With sound on the item shows the volume, and turning sound off sets soundEnabled false.
         // The label shows volume / 10, so 70 reads "7".
         menu.addItemDetailed(this.lookupOrDefault("M_VOLUME", "volume") + ": " + volume / 10, assets[3], 8, true, false);
      } else {
         menu.addItemDetailed(this.lookupOrDefault("M_SOUND_IS_OFF", "sound is off"), assets[3], 8, true, false);
      }

      if (highscoresEnabled && this.overlayScreen == null) {
         menu.addItem(this.lookupOrDefault("M_HIGHSCORES", "highscores"), assets[7], 9);
      }

      if (hasAbout) {
         menu.addItem(this.lookupOrDefault("M_ABOUT_GAME", "about"), assets[4], 7);
      }

      menu.addItem(this.lookupOrDefault("M_EXIT_GAME", "exit game"), assets[5], 5);
      this.onMenuReady(menu);
      // initialSelection is a list index, not an item id.
      if (initialSelection > 0) {
         menu.selectIndex(initialSelection);
      }

      menu.position[0] = screenWidth / 2;
      menu.slideIn(2, listHeight);
      menu.setPendingMode(2);
      // State 11 routes keys to this list and the volume handling in onKeyDown.
      this.state = 11;
      this.addItem(this.menuForm);
   }

   public void onMenuChoice(int selected) {
      label89: {
         // State 18 stays in effect for choices whose branch does not set another state.
         this.state = 18;
         switch(selected) {
         case 0:
            this.clearMenu();
            this.transitionTo((byte)7);
            break;
         case 1:
            if (this.overlayScreen == null) {
               this.clearMenu();
               // With no paused game, "continue" loads the saved game through state 20; with one,
               // it resumes the parked game.
               this.transitionTo((byte)20);
               break label89;
            }

            this.setPaused(false);
            break;
         case 2:
            if (this.overlayScreen == null) {
               this.clearMenu();
            } else {
               this.menuForm.terminate();
            }

            this.transitionTo((byte)4);
            break;
         case 3:
            soundEnabled = false;
            soundPlayer.closeAll();
            // Ids 3 and 6 swap the shared choice frame between menuChoices[6] and menuChoices[3]
            // and signal the list with 6.
            this.choiceItem.getFrames()[this.choiceItem.getFrameIndex()] = this.menuChoices[6];
            ((SceneListener)this.menuForm).onSpriteSignal(null, 6);
            this.state = 11;
            this.saveGameData();
            break;
         case 4:
            if (this.overlayScreen != null) {
               this.updateLevelProgress(((GameBase)this.overlayScreen).getScore());
               ((GameBase)this.overlayScreen).onDiscard();
               this.menuForm.terminate();
               this.overlayScreen.terminate();
               this.removeItem(this.overlayScreen);
               this.overlayScreen = null;
               this.currentScreen = null;
               this.transitionTo((byte)3);
               // Set after transitionTo, replacing the 11 that buildMainMenu leaves, so keys go to
               // the key-controller branch.
               this.state = 10;
            } else {
               this.optionIndex = 0;
               this.menuForm.terminate();
               this.state = 10;
               this.keyController.endPhase();
            }
            break;
         case 5:
            if (this.overlayScreen != null) {
               this.updateLevelProgress(((GameBase)this.overlayScreen).getScore());
               // A game that answers requestQuit with its own quit dialog resumes with flag 1024
               // cleared. Otherwise it is finished, removed and replaced by a fresh main menu.
               if (!((GameBase)this.overlayScreen).requestQuit()) {
                  ComponentGroup adX = this.overlayScreen;
                  this.setPaused(false);
                  adX.setFlag(1024, false);
                  break;
               }

               ((GameBase)this.overlayScreen).onDiscard();
               this.menuForm.terminate();
               this.overlayScreen.terminate();
               this.removeItem(this.overlayScreen);
               this.overlayScreen = null;
               this.currentScreen = null;
               this.transitionTo((byte)3);
               this.state = 11;
            } else {
               // With no game parked, exit asks first; state 12 then waits for the answer.
               this.showQuitDialog();
            }
            break;
         case 6:
            soundEnabled = true;
            this.choiceItem.getFrames()[this.choiceItem.getFrameIndex()] = this.menuChoices[3];
            ((SceneListener)this.menuForm).onSpriteSignal(null, 6);
            this.state = 11;
            this.saveGameData();
            if (this.currentScreen instanceof GameBase) {
               ((GameBase)this.currentScreen).playTheme();
            } else {
               this.playClickSound();
            }
            break;
         case 7:
            if (this.overlayScreen == null) {
               this.clearMenu();
            } else {
               this.menuForm.terminate();
            }

            this.transitionTo((byte)8);
            break;
         case 8:
            // Turning sound on raises volume to at least 10, so a stored 0 becomes 10 and the
            // label reads "volume: 1".
            if (soundEnabled) {
               ((ScrollableList)this.menuForm).setItemLabelById(8, null, this.lookupOrDefault("M_SOUND_IS_OFF", "sound is off"));
               soundEnabled = false;
               soundPlayer.closeAll();
            } else {
               if (volume < 10) {
                  volume = 10;
               }

               ((ScrollableList)this.menuForm).setItemLabelById(8, null, this.lookupOrDefault("M_VOLUME", "volume") + ": " + volume / 10);
               soundEnabled = true;
               this.playClickSound();
            }

            this.saveGameData();
            this.state = 11;
            break;
         case 9:
            this.transitionTo((byte)13);
            break;
         default:
            if (this.isCustomAction(selected)) {
               this.menuForm.terminate();
            }
         }

      }
   }

   /**
    * Receives keys in states with no branch of their own, such as 18.
    */
   public void onOtherKey(int keyCode) {
   }

   public void onInit() {
   }

   @Override
   public void onKeyUp(int keyCode) {
      switch(this.state) {
      case 7:
      case 20:
         this.currentScreen.onKeyReleased(keyCode);
      default:
      }
   }

   @Override
   public void onExit() {
      AppCanvas.getMidlet().notifyDestroyed();
   }

   @Override
   public void onKeyDown(int keyCode) {
      int actionCode = this.getGameAction(keyCode);
      label129:
      switch(this.state) {
      case 1:
         this.removeItem(this.currentScreen);
         this.resetViewport();
         this.transitionTo((byte)2);
         break;
      case 2:
         this.removeItem(this.currentScreen);
         this.resetViewport();
         this.transitionTo((byte)3);
         break;
      case 3:
      case 10:
         this.keyController.onKeyPressed(keyCode);
         break;
      case 4:
      case 8:
         // UP, KEY_NUM2, DOWN and KEY_NUM8 are left to the scrolling in onUpdate. Left at the first
         // page or right at the last page leaves the screen, and so does any other key.
         switch(actionCode) {
         case UP:
         case DOWN:
         case KEY_NUM2:
         case KEY_NUM8:
            break;
         case LEFT:
         case KEY_NUM4:
            if (this.pageIndex == 0) {
               this.returnToMenu();
            } else {
               --this.pageIndex;
               this.showPage(this.pageIndex);
            }
            break;
         case RIGHT:
         case KEY_NUM6:
            if (this.pageIndex == this.pageCount - 1) {
               this.returnToMenu();
            } else {
               ++this.pageIndex;
               this.showPage(this.pageIndex);
            }
            break;
         default:
            this.returnToMenu();
            break;
         }
         break;
      case 7:
      case 20:
         // KEY_NUM0 pauses only a game that allows it.
         if (keyCode != KEY_NUM0) {
            this.currentScreen.onKeyPressed(keyCode);
         } else if (((GameBase)this.currentScreen).isPausable()) {
            this.onPause();
         }
         break;
      case 11:
         ScrollableList menu = (ScrollableList)this.menuForm;
         // LEFT and RIGHT on the volume item change volume by 10 before the key also reaches the
         // list. At 10, LEFT reaches 0, switches sound off and shows "sound is off". At 100, RIGHT
         // stays at 100. RIGHT always switches sound on and plays a click if it had been off.
         if (menu.getSelectedId() == 8) {
            switch(actionCode) {
            case LEFT:
               volume -= 10;
               if (volume <= 0) {
                  volume = 0;
                  soundEnabled = false;
                  menu.setItemLabelById(8, null, this.lookupOrDefault("M_SOUND_IS_OFF", "sound is off"));
                  soundPlayer.closeAll();
                  this.saveGameData();
                  break label129;
               }

               // With sound off the item keeps saying so; only the stored volume goes down.
               if (soundEnabled) {
                  menu.setItemLabelById(8, null, this.lookupOrDefault("M_VOLUME", "volume") + ": " + volume / 10);
               }
               soundPlayer.setVolume(volume);
               this.saveGameData();
               break;
            case RIGHT:
               volume += 10;
               if (volume > 100) {
                  volume = 100;
               }

               boolean wasOn = soundEnabled;
               soundEnabled = true;
               if (!wasOn) {
                  this.playClickSound();
               }

               menu.setItemLabelById(8, null, this.lookupOrDefault("M_VOLUME", "volume") + ": " + volume / 10);
               soundPlayer.setVolume(volume);
               this.saveGameData();
               break;
            default:
               break;
            }
         }

         this.menuForm.onKeyPressed(keyCode);
         break;
      case 12:
         // Action 15, '*' or '1' means "no" and closes the dialog; action 17, '#' or '3' means
         // "yes" and calls stopTimer. The '*' and '#' keys match the markers on the dialog's
         // labels.
         if (actionCode == 15 || keyCode == KEY_STAR || keyCode == KEY_NUM1) {
            this.dismissQuitDialog();
         } else if (actionCode == 17 || keyCode == KEY_POUND || keyCode == KEY_NUM3) {
            this.stopTimer();
         }
         break;
      case 13:
         // Any key leaves the highscore list.
         this.closeCurrentScreen();
         break;
      case 14:
         if (highscoresEnabled) {
            ((HighscoreScreen)this.highscoreScreen).handleKey(keyCode);
         }
         break;
      default:
         this.onOtherKey(keyCode);
      }

   }

   /**
    * currentScreen must be the finished GameBase. A qualifying score opens name entry; otherwise
    * the main menu returns.
    */
   public void onGameFinished() {
      this.removeItem(this.currentScreen);
      GameBase ss = (GameBase)this.currentScreen;
      // The finished game stops receiving callbacks from this class before its reference is
      // dropped.
      this.currentScreen.listener = null;
      this.currentScreen = null;
      if (highscoresEnabled && ((HighscoreScreen)this.highscoreScreen).hasLowerScore(this.levelIndex, ss.getScore())) {
         this.showNameEntry(ss.getScore());
      } else {
         this.loadMenuIcons();
         this.transitionTo((byte)3);
      }

   }

   /**
    * Must follow initInstructionsScreen or initAboutTextScreen, since mainPanel and
    * navigationPanel are terminated without a null check. The background colour returns to the one
    * captured in savedState.
    */
   public void releaseResources() {
      if (this.loadingItem != null) {
         this.loadingItem.clearFrames();
      }

      if (this.currentScreen != null) {
         this.currentScreen.terminate();
      }

      this.setBackgroundColor(savedState);
      this.mainPanel.clearChildren();
      this.mainPanel.terminate();
      this.navigationPanel.terminate();
      if (this.gameSession != null) {
         this.gameSession.getSelectedTarget().releaseChildren();
         this.gameSession.terminate();
         this.removeItem(this.gameSession.getSelectedTarget());
      }

      this.mainPanel = null;
      this.touchImages = null;
      this.rootPanel = null;
      this.gameSession = null;
      System.gc();
   }

   /**
    * "yes" sits bottom-right with delay 25071 and "no" bottom-left with delay 25072; onSpritePointer
    * dispatches on these values.
    */
   public final void showQuitDialog() {
      this.state = 12;
      this.quitDialog = new ComponentGroup(0, 0, screenWidth, screenHeight);
      GameBase.addTextSprite(this.quitDialog, this.lookupOrDefault("M_QUIT", "Are you sure you want to quit the game?"), (short)0, 0);
      // With useMarkers, "# " and "* " prefix the labels to show which key answers; onKeyDown maps
      // '#' to yes and '*' to no.
      Sprite it_a = GameBase.addTextSprite(this.quitDialog, useMarkers ? "# " + this.lookupOrDefault("M_YES", "yes") : this.lookupOrDefault("M_YES", "yes"), (short)0, 0);
      it_a.setBottom(screenHeight);
      it_a.setRight(screenWidth);
      it_a.setDelay((short)25071);
      it_a.listener = this;
      it_a = GameBase.addTextSprite(this.quitDialog, useMarkers ? "* " + this.lookupOrDefault("M_NO", "no") : this.lookupOrDefault("M_NO", "no"), (short)0, 0);
      it_a.setBottom(screenHeight);
      it_a.setLeft(0);
      it_a.setDelay((short)25072);
      it_a.listener = this;
      this.addItem(this.quitDialog);
   }

   /**
    * Hook run before the instruction pages are read.
    */
   public void prepareInstructions() {
   }

   /**
    * Frees the menu art and list and calls onReset. currentScreen is terminated only when no game
    * is parked, so a paused game survives. Assumes titleItem and footerItem are set whenever
    * headerItem is.
    */
   public void clearMenu() {
      if (this.backdropItem != null) {
         this.backdropItem.clearFrames();
         this.backdropItem = null;
      }

      if (this.headerItem != null) {
         this.headerItem.clearFrames();
         this.iconImages = null;
         this.titleItem.clearFrames();
         this.footerItem.clearFrames();
      }

      this.onReset();
      if (this.menuForm != null) {
         this.menuForm.terminate();
      }

      if (this.keyController != null) {
         this.keyController.terminate();
      }

      this.menuForm = null;
      this.keyController = null;
      if (this.overlayScreen == null) {
         this.currentScreen.terminate();
      }

   }

   /**
    * Builds a throwaway list only to reserve image capacity: 6 images when the about item exists,
    * 5 otherwise.
    */
   public void preallocateMenuImages() {
      Image img = getOptionsImage();
      Animation items_ = new Animation(img, 0, 0, img.getWidth(), 27, 2, 16, 127);
      ScrollableList menu = new ScrollableList(this, items_, getBoldFont());
      if (hasAbout) {
         menu.ensureImageCapacity(6);
      } else {
         menu.ensureImageCapacity(5);
      }

   }

   @Override
   public void onGameStart() {
      // Order matters: saved data may change soundEnabled and volume after the defaults,
      // muteOnStart overrides both last, and the first screen is splash phase 2.
      this.setFps(22);
      soundEnabled = true;
      playingSoundId = -1;
      clickSoundId = this.getSoundId("click");
      this.loadMenuIcons();
      if (highscoresEnabled) {
         this.highscoreScreen = new HighscoreScreen(this, 1, 10);
      }

      this.loadSaveData();
      if (muteOnStart) {
         soundEnabled = false;
      }

      this.transitionTo((byte)2);
   }

   /**
    * Cuts four 10x10 cells from menu_items.png, indexed as the text screens use them: 0 up arrow,
    * 1 left, 2 down, 3 right. If the image fails to load, the frames are built with a null image.
    */
   public void loadMenuIcons() {
      Image e = null;

      try {
         e = loadImage("menu_items.png");
      } catch (Exception var8) {
      }

      this.menuIcons = new Animation[4];
      this.menuIcons[0] = new Animation(new ImageFrame(0, 0, e, new int[]{144, 0, 10, 10}, null));
      this.menuIcons[1] = new Animation(new ImageFrame(0, 0, e, new int[]{154, 0, 10, 10}, null));
      this.menuIcons[2] = new Animation(new ImageFrame(0, 0, e, new int[]{144, 10, 10, 10}, null));
      this.menuIcons[3] = new Animation(new ImageFrame(0, 0, e, new int[]{154, 10, 10, 10}, null));
   }

   /**
    * bestScores is reset first, so a missing or unreadable store leaves progress at 0 and keeps
    * the current soundEnabled and volume.
    */
   public void loadSaveData() {
      this.bestScores = new int[1];
      RecordStore store;

      try {
         store = RecordStore.openRecordStore("save_game", false);
      } catch (Exception var13) {
         return;
      }

      try {
         // Reads only the first record enumerated, which saveGameData keeps as the sole one.
         byte[] b = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));

         for(int i = 0; i < 1; ++i) {
            this.bestScores[i] = in.readInt();
         }

         soundEnabled = in.readBoolean();
         volume = in.readInt();
         // The loaded volume goes to the sound player at once.
         soundPlayer.setVolume(volume);
         store.closeRecordStore();
         in.close();
      } catch (Exception var14) {
         try {
            store.closeRecordStore();
         } catch (Exception var10) {
         }

         return;
      }

      System.gc();
   }

   /**
    * Called by clearMenu before the menu list is terminated.
    */
   public abstract void onReset();

   /**
    * State 13 makes the next key close this screen through closeCurrentScreen.
    */
   public final void showHighscores() {
      this.state = 13;
      this.setBackgroundColor(backgroundRgb);
      ((HighscoreScreen)this.highscoreScreen).buildScoreList(this.levelIndex);
   }

}
