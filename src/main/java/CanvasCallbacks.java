import javax.microedition.lcdui.Canvas;

/**
 * readInto receives a reply buffer with a size, and showOn receives the target canvas.
 */
public abstract interface CanvasCallbacks 
{
    public abstract int readInto(byte[] reply, int size);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void showOn(Canvas canvas, boolean changed);

    public abstract void onKey(int key);

    public abstract void setPosition(int x, int y);

    public abstract void selectIndex(int index);
}
