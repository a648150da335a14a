/*
 * Fits the shared game menu to this game: menu options and volume, the theme sound, a splash
 * picture, four menu icons, and bubble pictures returned for placeholder ids. LevelScreen supplies
 * the level screens, the bubble sprites and the sheet the icons are cut from. onInit adds the
 * splash to currentScreen, and onReset frees it and empties that screen again.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HoodiesMenu extends GameMenu {
	/**
	 * Uses the MIDlet stored in AppCanvas and -1 sizes, so the screen takes the display's default
	 * size. Only this constructor sets the options below and pushes volume 50 to the sound player.
	 */
	public HoodiesMenu() {
		super(AppCanvas.getMidlet(), -1, -1);
		initialSelection = 3;
		hasAbout = true;
		volume = 50;
		highscoresEnabled = true;
		menuAlignment = 2;
		AppCanvas.soundPlayer.setVolume(volume);
	}
	
	/**
	 * Passes straight to GameMenu, without the options and volume set by the other constructor.
	 */
	public HoodiesMenu(MIDlet midlet, int width, int height) {
		super(midlet, width, height);
	}

	@Override
	public void playClickSound() {
		GameMenu.playSoundEffect(getSoundId("theme"), 0);
	}

	/**
	 * Ignores levelIndex; every level gets a new LevelScreen.
	 */
	@Override
	public GameBase createLevelScreen(int levelIndex) {
		return new LevelScreen(this);
	}

	/**
	 * The group ids build a row of five bubbles: the first is placed, and each later one is butted
	 * against the left or right end of the row so far, alternating sides. For <hoodies> the row
	 * reads bubbles 3, 1, 5, 2, 4 from left to right. Single-name ids return one bubble, and any
	 * other id goes to GameMenu.
	 */
	@Override
	public Sprite createPlaceholder(String placeID) {
		Sprite screen;
		
		if(placeID.equals("<hoodies>")) {
			ComponentGroup group = new ComponentGroup();
			screen = group;
			Sprite sprite = LevelScreen.createBubble(5);
			LevelScreen.resetAnimations(sprite);
			group.addChild(sprite);
			int ee = sprite.getLeft();
			int ef = sprite.getRight();
			sprite = LevelScreen.createBubble(1);
			LevelScreen.resetAnimations(sprite);
			sprite.setRight(ee);
			group.addChild(sprite);
			int ge3 = sprite.getLeft();
			sprite = LevelScreen.createBubble(2);
			LevelScreen.resetAnimations(sprite);
			sprite.setLeft(ef);
			group.addChild(sprite);
			int ah = sprite.getRight();
			sprite = LevelScreen.createBubble(3);
			LevelScreen.resetAnimations(sprite);
			sprite.setRight(ge3);
			group.addChild(sprite);
			sprite.getLeft();
			sprite = LevelScreen.createBubble(4);
			LevelScreen.resetAnimations(sprite);
			sprite.setLeft(ah);
			group.addChild(sprite);
			sprite.getRight();
		}
		else if(placeID.equals("<specials>")) {
			// Same layout, reading 10, 8, 9, 6, 7 from left to right; the single-name cases below
			// return these same bubble numbers one at a time.
			ComponentGroup group = new ComponentGroup();
			screen = group;
			Sprite sprite = LevelScreen.createBubble(9);
			LevelScreen.resetAnimations(sprite);
			group.addChild(sprite);
			int ee = sprite.getLeft();
			int ef = sprite.getRight();
			sprite = LevelScreen.createBubble(8);
			LevelScreen.resetAnimations(sprite);
			sprite.setRight(ee);
			group.addChild(sprite);
			int ge3 = sprite.getLeft();
			sprite = LevelScreen.createBubble(6);
			LevelScreen.resetAnimations(sprite);
			sprite.setLeft(ef);
			group.addChild(sprite);
			int ah = sprite.getRight();
			sprite = LevelScreen.createBubble(10);
			LevelScreen.resetAnimations(sprite);
			sprite.setRight(ge3);
			group.addChild(sprite);
			sprite.getLeft();
			sprite = LevelScreen.createBubble(7);
			LevelScreen.resetAnimations(sprite);
			sprite.setLeft(ah);
			group.addChild(sprite);
			sprite.getRight();
		}
		else if(placeID.equals("<granny>")) {
			screen = LevelScreen.createBubble(9);
			LevelScreen.resetAnimations(screen);
		}
		else if(placeID.equals("<copper>")) {
			screen = LevelScreen.createBubble(8);
			LevelScreen.resetAnimations(screen);
		}
		else if(placeID.equals("<joker>")) {
			screen = LevelScreen.createBubble(6);
			LevelScreen.resetAnimations(screen);
		}
		else if(placeID.equals("<bombster>")) {
			screen = LevelScreen.createBubble(10);
			LevelScreen.resetAnimations(screen);
		}
		else if(placeID.equals("<doom>")) {
			screen = LevelScreen.createBubble(7);
			LevelScreen.resetAnimations(screen);
		}
		else {
			screen = super.createPlaceholder(placeID);
		}

		return screen;
	}
	
	@Override
	public String getTextKeyPrefix(int levelIndex) {
		return "Hoodies";
	}
	
	/**
	 * Reports a saved game for every level index.
	 */
	@Override
	public boolean hasSavedGame(int levelIndex) {
		return true;
	}

	/**
	 * A failed splash load is printed, and the menu goes on with only the black background.
	 */
	@Override
	public void onInit() {
		GameMenu.playSoundEffect(getSoundId("theme"), 0);
		setBackgroundColor(AppCanvas.BLACK);

		try {
			splash = new Animation(AppCanvas.loadImage("splash_2.png"));
			Sprite s = new Sprite(splash);
			// position[0] gets half the screen width, while setTop pins the top edge at 0.
			s.position[0] = AppCanvas.screenWidth / 2;
			s.setTop(0);
			currentScreen.addChild(s);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	@Override
	public void prepareInstructions() {
		LevelScreen.loadSprites();
	}
	@Override
	public void onGameStart() {
		super.onGameStart();
	}
	/**
	 * Cuts four cells of iconWidth by iconHeight side by side from the bubble sheet, starting at
	 * iconSrcX; from left to right they fill slots 3, 1, 0 and 2.
	 */
	@Override
	public void loadMenuIcons() {
		Image sprites = null;
		
		try {
			sprites = LevelScreen.loadBubbleSheet();
		} catch(Exception e) {
		}
		
		menuIcons = new Animation[4];
		menuIcons[3] = new Animation(sprites, LevelScreen.iconSrcX, LevelScreen.iconSrcY, LevelScreen.iconWidth, LevelScreen.iconHeight, 1);
		menuIcons[1] = new Animation(sprites, LevelScreen.iconSrcX + LevelScreen.iconWidth, LevelScreen.iconSrcY, LevelScreen.iconWidth, LevelScreen.iconHeight, 1);
		menuIcons[0] = new Animation(sprites, LevelScreen.iconSrcX + LevelScreen.iconWidth * 2, LevelScreen.iconSrcY, LevelScreen.iconWidth, LevelScreen.iconHeight, 1);
		menuIcons[2] = new Animation(sprites, LevelScreen.iconSrcX + LevelScreen.iconWidth * 3, LevelScreen.iconSrcY, LevelScreen.iconWidth, LevelScreen.iconHeight, 1);
	}
	
	/**
	 * Kept so onReset can free its frames.
	 */
	private Animation splash;
	
	/**
	 * splash is nulled after freeing, so a second reset skips it.
	 */
	@Override
	public void onReset() {
		if(splash != null) {
			splash.clearFrames();
			splash = null;
		}
		
		currentScreen.clearChildren();
	}
}
