/**
 * Base for the bonus rounds, which show messages. titleItem holds the text and hintItem is a
 * bare sprite carrying the message id and an optional lifetime.
 */
public abstract class BaseMenu extends ComponentGroup implements SceneListener
{
    public Sprite titleItem;
    public Sprite hintItem;
    public int roundState;
    public LevelScreen menuStyle;
    
    public BaseMenu( final int x, final int y, final int w, final int h, final LevelScreen s )
    {
        super( x, y, w, h );
        this.menuStyle = s;
    }
    
    public final void showMessage( final String text, final short id, final int duration )
    {
        if( this.titleItem != null )
        {
        	this.titleItem.terminate( );
        }
        // A hint still showing is unhooked first, so ending it does not run its message's step.
        if( this.hintItem != null )
        {
            this.hintItem.listener = null;
            this.hintItem.terminate( );
        }
        // The title sprite goes into menuStyle, not this group. Its listener is cleared so its
        // events are not routed here.
        this.titleItem = GameBase.addTextSprite( this.menuStyle, text, (short)0, duration );
        this.titleItem.listener = null;
        this.scheduleStep( duration, id );
    }

    public final void scheduleStep( final int duration, final int id )
    {
        // -1 marks that a message is showing, and onKeyPressed then dismisses it.
        this.roundState = -1;
        this.hintItem = new Sprite( );
        this.hintItem.setDelay( (short)id );
        // A zero or negative duration sets no lifetime, so the hint lasts until a key press or
        // terminate.
        if( duration > 0 )
        {
            this.hintItem.setLifetime( (short)duration );
        }
        this.hintItem.listener = this;
        this.addChild( hintItem );
    }

    @Override
    public void terminate( )
    {
        if( this.hintItem != null )
        {
            // Unhooked before super.terminate so the hint's teardown no longer calls back into
            // this menu.
            this.hintItem.listener = null;
        }
        // The title lives in menuStyle, so ending this group alone would leave it showing.
        if( this.titleItem != null )
        {
            this.titleItem.terminate( );
        }
        super.terminate( );
    }

    @Override
    public void onKeyPressed( final int key )
    {
    	// Only -1 is handled. roundState starts at 0, so keys are ignored until scheduleStep
    	// runs.
    	switch( this.roundState )
        {
        	case -1:
        	{
        		if( this.titleItem != null )
        		{
        			this.titleItem.terminate( );
        		}
        		this.hintItem.terminate( );
        		break;
        	}
        }
    }

    public abstract void buildItems( );
    
    // stub methods implementing SceneListener
    
	@Override
	public void onSpriteSignal( final Sprite sprite, final int frameIndex )
	{
		
	}

	@Override
	public boolean onMoverEvent( final Sprite sprite, final int eventId, final int extra )
	{
		return true;
	}

	@Override
	public boolean onSpritePointer( final Sprite sprite, final int eventId, final int px, final int py )
	{
		return true;
	}

	@Override
	public void onAnimationEvent( final Sprite sprite, final Animation anim )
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
	public boolean onSpriteStep( final Sprite sprite )
	{
		return true;
	}
}
