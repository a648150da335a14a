/**
 * Callbacks a sprite raises to its listener: signals, animation events, per-step advances and
 * steps, mover and pointer events, and removal.
 */
public interface SceneListener {
   void onSpriteSignal(Sprite sprite, int signal);
   
   void onAnimationEvent(Sprite sprite, Animation animation);
   
   boolean onSpriteAdvance(Sprite sprite);
   
   boolean onMoverEvent(Sprite sprite, int kind, int eventType);

   boolean onSpritePointer(Sprite sprite, int eventType, int x, int y);
   
   boolean onSpriteStep(Sprite sprite);
   
   void onSpriteRemoved(Sprite sprite);
}
