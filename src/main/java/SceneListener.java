/**
 * Callbacks to a sprite's listener; PipeMazeScreen registers itself this way.
 */
public interface SceneListener {
   void setSpriteFrame(Sprite sprite, int index);
   
   void setSpriteImage(Sprite sprite, Animation img);
   
   boolean canSpriteMove(Sprite sprite);
   
   boolean handleSpriteEvent(Sprite sprite, int arg, int eventType);

   boolean hitTestSprite(Sprite sprite, int arg1, int arg2, int arg3);
   
   boolean isSpriteVisible(Sprite sprite);
   
   void showStateMessage(Sprite sprite);
}
