/*
 * Keeps highscore tables, one sorted row of scores and names for each slot, and shows them either
 * as a list of rows sliding up from below the screen or as a name-entry screen for a new score.
 * The tables and the last entered name are read from the record "highscore_agent" when the screen
 * is built and written back after each submission, in one fixed order: the name, then a score and
 * a name for each slot and rank. openNameEntry stores the slot and score, submitScore inserts
 * them, saves and shows the tables, while returnToMenu leaves without saving. handleKey acts only
 * while screenState is 2, and onSpritePointer reacts only to the done and cancel sprites.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighscoreScreen implements SceneListener
{
	/**
	 * Seven "M" characters build placeholderName, which is measured to size every row and the name
	 * field.
	 */
	private static final int SCORE_NAME_LENGTH = 7;
	private static final int LIST_TOP = 18;

	public ImageFont textFont;
	public TextStyle titleStyle;
	public TextStyle rowStyle;
	private int selRow;
	/**
	 * Score waiting in name entry; with selRow it is inserted only when the player submits.
	 */
	private int pendingScore;
	/**
	 * Rank of the last inserted score, read by buildScoreList to make that row blink and then
	 * reset to -1.
	 */
	private int rankIndex = -1;
	public TextEntryField nameInput;
	/**
	 * Static, so the last entered name persists across instances and prefills the next name entry.
	 */
	private static String playerName = "";
	/**
	 * Indexed by slot then rank, highest score first.
	 */
	private int[][] scoreValues;
	private String[][] scoreNames;
	private GameMenu owner;
	private int rowCount;
	private int columnCount;
	/**
	 * 1 while the score list is shown, 2 during name entry.
	 */
	private int screenState;
	private String placeholderName;

	public HighscoreScreen( final GameMenu menu, final int rows, final int cols )
	{
		this.textFont =  GameBase.getDefaultFont( );
		this.titleStyle = new TextStyle( 0xFFFFFFFF, 1, 32, AppCanvas.screenWidth );
		this.rowStyle = new TextStyle( 0xFFFFFFFF, 1, 33, AppCanvas.screenWidth );
		this.columnCount = cols;
		this.rowCount = rows;
		this.owner = menu;
		// Scores start at 0 and names at "maturus" until loadScores replaces them.
		this.scoreValues =  new int[rows][cols];
		this.scoreNames = new String[rows][cols];
		for( int i = 0; i < rows; i++ )
		{
			for( int j = 0; j < cols; j++ )
			{
				this.scoreNames[i][j] = "maturus";
			}
		}
		final StringBuffer ph = new StringBuffer( );
		for( int i = 0; i < HighscoreScreen.SCORE_NAME_LENGTH; i++ )
		{
			ph.append( "M" );
		}
		this.placeholderName = ph.toString( );
		try
		{
			// A failed read is only logged; entries read before the failure keep their loaded
			// values and the rest keep the defaults.
			this.loadScores( );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}
	}

	// Inserts the score into the sorted table of the given slot; returns its rank or -1.
	private final int insertScore( final String name, final int slot, final int score )
	{
		this.rankIndex = -1;
		for( int i = 0; i < this.columnCount; i++ )
		{
			// The first rank holding a score at or below the new one is taken, so ties go ahead of
			// existing equal scores.
			if( this.scoreValues[slot][i] <= score )
			{
				this.rankIndex = i;
				break;
			}
		}
		if( this.rankIndex == -1 )
		{
			return -1;
		}
		// Entries from the rank down shift one place and the last falls off. Example:
		// [900,500,500,100] with 500 becomes [900,500,500,500], with the new 500 at rank 1 and the
		// 100 dropped.
		for( int i = this.columnCount - 1; i > this.rankIndex; --i )
		{
			this.scoreValues[slot][i] = this.scoreValues[slot][i - 1];
			this.scoreNames[slot][i] = this.scoreNames[slot][i - 1];
		}
		this.scoreValues[slot][this.rankIndex] = score;
		this.scoreNames[slot][this.rankIndex] = name;
		return this.rankIndex;
	}
	
	private final void returnToMenu( )
	{
		// Leaves the name-entry screen without inserting or saving.
		this.owner.currentScreen.terminate( );
		this.owner.transitionTo( (byte) 3 );
	}
	
	private final void loadScores( ) throws Exception
	{
		final DataInputStream istream = GameBase.openRecord( "highscore_agent" );
		// The read order must match saveScores exactly: the name, then a score and a name for each
		// slot and rank.
		HighscoreScreen.playerName = istream.readUTF( );
		for( int i = 0; i < this.rowCount; i++ )
		{
			for( int j = 0; j < this.columnCount; j++ )
			{
				this.scoreValues[i][j] = istream.readInt( );
				this.scoreNames[i][j] = istream.readUTF( );
			}
		}
		istream.close( );
	}
	
	private final void saveScores( ) throws Exception
	{
		// The data is built in memory and handed to saveRecord as one byte array.
		final ByteArrayOutputStream buf = new ByteArrayOutputStream( );
		final DataOutputStream ostream = new DataOutputStream( buf );
		ostream.writeUTF( HighscoreScreen.playerName );
		for( int i = 0; i < this.rowCount; i++ )
		{
			for( int j = 0; j < this.columnCount; j++ )
			{
				ostream.writeInt( this.scoreValues[i][j] );
				ostream.writeUTF( this.scoreNames[i][j] );
			}
		}
		ostream.close( );
		final String blobName = "highscore_agent";
		final byte[] blob = buf.toByteArray( );
		GameBase.saveRecord(blobName, blob );
	}

	private final void submitScore( )
	{
		// The field's text becomes the stored name for the next entry as well.
		HighscoreScreen.playerName = this.nameInput.getText( );
		this.owner.currentScreen.terminate( );
		// pendingScore is inserted as the score. The rank is kept in rankIndex so the next
		// buildScoreList can make that row blink.
		this.rankIndex = this.insertScore( HighscoreScreen.playerName, this.selRow, this.pendingScore );
		// A failed save is only logged. The in-memory table is already updated and the flow still
		// moves on to the highscore table.
		try
		{
			this.saveScores( );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		this.owner.showHighscores( );
	}

	public final void buildScoreList( final int level )
	{
		this.screenState = 1;
		// The host fills the whole screen and is painted in the menu's background colour.
		final ComponentGroup host = new ComponentGroup( 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight );
		host.setColorArray( this.owner.backgroundRgb );
		// Rows start below the bottom edge (top) and slide up to rowY, which starts at
		// LIST_TOP.
		int top = AppCanvas.screenHeight;
		int rowY = LIST_TOP;
		TextLabel2 headerText = new TextLabel2( this.textFont, this.titleStyle, "0000000", null );
		final TextLabel2 dataText = new TextLabel2( this.textFont, this.rowStyle, this.placeholderName, null );
		final int[] bounds = dataText.getBounds( );
		// Room for two placeholder-width texts plus a 4-pixel gap, so the score and the name each
		// get one side of the centre.
		int rowWidth = 2 * bounds[2] + 4;
		int rowHeight = bounds[3];
		// Runs columnCount + 1 times: i 0 is the title row, and i then shows rank i - 1.
		for( int i = 0; i <= this.columnCount; i++ )
		{
			if( i > 0 )
			{
				headerText.setText( AppCanvas.zeroPad( this.scoreValues[level][i - 1], 7 ) );
				dataText.setText( this.scoreNames[level][i - 1] );
			}
			else
			{
				headerText.setText( this.owner.lookupOrDefault( "M_HIGHSCORES" , "highscores" ) );
			}
			final Image bmp = AppCanvas.createTiledImage( rowWidth , rowHeight , 0 );
			final Graphics g = bmp.getGraphics( );
			g.setColor( this.owner.backgroundRgb[0] , this.owner.backgroundRgb[1] , this.owner.backgroundRgb[2] );
			g.fillRect( 0, 0, rowWidth, rowHeight );
			if( i > 0 )
			{
				headerText.draw( g, bmp.getWidth( ) / 2 + 2, 0 );
				dataText.draw( g, bmp.getWidth( ) / 2 - 2, 0 );
			}
			else
			{
				// The title is centred by subtracting half its width from the middle of the image.
				headerText.draw( g, bmp.getWidth( ) / 2 - headerText.getBounds( )[2] / 2, 0 );
			}
			final Sprite rowSprite = new Sprite( new Animation( bmp ) );
			rowSprite.position[0] = AppCanvas.screenWidth / 2;
			rowSprite.setTop( top );
			// The blinking row is matched by rank, and rankIndex is reset so later rebuilds do not
			// blink it again.
			if( this.rankIndex >= 0 && i - 1 == this.rankIndex )
			{
				rowSprite.startBlink( (byte) 6 );
				this.rankIndex = -1;
			}
			// The slider carries the row from its start below the screen up to rowY.
			final Slider slider = new Slider( rowSprite, 16 );
			slider.setValue( 1, rowY );
			slider.setValue( 4, 9 );
			slider.setValue( 10220222, 0 );
			slider.setValue( 3, -9 );
			rowSprite.setAnchorEnd( slider );
			host.addChild( rowSprite );
			// Targets are 12 pixels apart after the title and 3 after each entry, while start
			// positions gain 6 more each row. Example with height 10: the first entry's target
			// goes from 18 to 40 and its start from H to H + 28, so lower rows travel farther.
			top += bmp.getHeight() + 3 * ( ( i == 0 ) ? 4 : 1 );
			rowY += bmp.getHeight() + 3 * ( ( i == 0 ) ? 4 : 1 );
			top += 3 * 2;
		}
		this.owner.addItem( host );
		this.owner.currentScreen = host;
	}

	public final void openNameEntry( final int slot, final int value )
	{
		this.selRow = slot;
		this.pendingScore = value;
		this.screenState = 2;
		final ComponentGroup ui = new ComponentGroup( 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight );
		final ImageFont font = GameBase.getDefaultFont( );
		final TextStyle textStyle = this.rowStyle;
		final String placeholder = this.placeholderName;
		// Measures the placeholder name so the entry field matches the width of the list rows.
		final int[] bounds = new TextLabel2( font, textStyle, placeholder, null ).getBounds( );
		final int textW = 2 * bounds[2] + 4;
		final int textH = bounds[3];
		final TextStyle inputStyle = new TextStyle( 0xFFFFFFFF, 1, 34, textW );
		final Sprite header = GameBase.addTextSpriteWithInsets( ui, "enter your name", (short) 0, 0, new int[] { 4, 4, 4, 54 } );
		// The 7 matches SCORE_NAME_LENGTH, the width placeholderName was built with.
		this.nameInput = new TextEntryField( this.owner, this, GameBase.getDefaultFont( ), inputStyle, this.owner.backgroundRgb, 7, textH, textW ) ;
		this.nameInput.setText( HighscoreScreen.playerName );
		this.nameInput.setColors( this.owner.backgroundRgb );
		this.nameInput.position[0] = AppCanvas.screenWidth / 2;
		this.nameInput.setBottom( header.getBottom( ) - 18 );
		ui.addChild( this.nameInput );
		// Id 1 here and 2 on cancel are the values onSpritePointer switches on through getDelay;
		// with useMarkers the "#" and "*" prefixes name keys 35 and 42 in handleKey.
		final Sprite submit = GameBase.addTextSprite( ui, GameMenu.useMarkers ? ( "# " + this.owner.lookupOrDefault( "M_DONE" , "done" ) ) : this.owner.lookupOrDefault( "M_DONE" , "done" ), (short) 1, 0 );
		submit.setBottom( AppCanvas.screenHeight );
		submit.setRight( AppCanvas.screenWidth );
		submit.listener = this;
		final Sprite cancel = GameBase.addTextSprite( ui, GameMenu.useMarkers ? ( "* " + this.owner.lookupOrDefault( "M_CANCEL" , "cancel" ) ) : this.owner.lookupOrDefault( "M_CANCEL" , "cancel" ), (short) 2, 0 );
		cancel.setBottom( AppCanvas.screenHeight );
		cancel.setLeft( 0 );
		cancel.listener = this;
		this.owner.addItem(ui);
		this.owner.currentScreen = ui;
	}

	@Override
	public void onSpriteSignal( final Sprite sprite, final int frameIndex )
	{
		
	}

	public boolean hasLowerScore( final int slot, final int score )
	{
		for( int i = 0; i < this.columnCount; i++ )
		{
			// Only a strictly lower entry counts, so a score equal to the lowest returns false
			// even though insertScore would accept it.
			if( this.scoreValues[slot][i] < score )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAnimationEvent(final Sprite sprite, Animation anim)
	{
	}
	
	@Override
	public void onSpriteRemoved( final Sprite sprite )
	{
	}

	@Override
	public boolean onSpriteAdvance( final Sprite sprite )
	{
		return true;
	}

	@Override
	public boolean onMoverEvent( final Sprite sprite, final int eventId, final int extra )
	{
		return true;
	}

	@Override
	public boolean onSpritePointer( final Sprite sprite, final int eventId, final int px, final int py )
	{
		// Only event 408033 acts on sprites; every other event is accepted and ignored.
		if( eventId == 408033 )
		{
			switch( sprite.getDelay( ) )
			{
			case 1:
				this.submitScore( );
				break;
			case 2:
				this.returnToMenu();
				break;
			default:
				break;
			}
		}
		return true;
	}

	public final void handleKey( final int code )
	{
		switch( this.screenState )
		{
			case 2:
			{
				// Every code that is neither submit nor cancel goes on to the name field as
				// typing.
				if( code == 17 || code == 35 )
				{
					this.submitScore( );
				}
				else if( code == 15 || code == 42 )
				{
					this.returnToMenu();
				}
				else
				{
					this.nameInput.onKeyPressed( code );
				}
				break;
			}
		}
	}

	@Override
	public boolean onSpriteStep( final Sprite sprite )
	{
		return true;
	}

}
