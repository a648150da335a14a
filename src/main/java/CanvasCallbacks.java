import javax.microedition.lcdui.Canvas;

/**
 * loadSound receives the bytes of a sound and its type and returns the sound's id, and
 * setFullScreen receives the target canvas.
 */
public abstract interface CanvasCallbacks 
{
    public abstract int loadSound(byte[] data, int type);

    public abstract void closeAll();

    public abstract void init();

    public abstract void setFullScreen(Canvas canvas, boolean fullScreen);

    public abstract void setVolume(int level);

    public abstract void play(int soundId, int loopCount);

    public abstract void stop(int soundId);
}
