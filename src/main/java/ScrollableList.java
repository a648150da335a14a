/*
 * Shows a vertical menu whose rows are drawn into shared cached images: a background frame, an
 * optional animation and a text label, with marker icons around the selection. In the idle state
 * (0), up and down keys either move the selection at once or slide the new row into place (state
 * 2), while layoutItems treats the list as a ring of length totalHeight. The fire key blinks the
 * row (state 1); the later sprite signal either tells listener2 the row's id or starts an exit
 * slide (state 4) that reports the id when it ends. slideIn moves the whole list onto the screen
 * (state 3), and every animation returns to idle through resetState. Style setters rebuild
 * itemLabel, which only labels added afterwards receive, and marker placement reads the selected
 * row, so rows must exist before setVisibleRows.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableList extends ComponentGroup implements SceneListener {
   /**
    * Static and shared by every list, so image idx is drawn over by whichever list refreshes item
    * idx. It only grows until clearChildren drops it, and the next add or constructor makes a new
    * one.
    */
   private static Vector imageCache;
   /**
    * Cast once when the class loads; supplies the marker icons, the screen size and the click
    * sound.
    */
   private static GameMenu menu = (GameMenu)AppCanvas.instance;
   /**
    * Upper bound for speed, 36; increaseSpeed clamps to it and decreaseSpeed keeps speed at 4 or
    * more.
    */
   private static final int maxSpeed = 18 * 2;
   private int[] borderColors;
   /**
    * Holds a copy of AppCanvas.viewRect while paint narrows the clip, so the clip can be restored
    * afterwards.
    */
   private int[] savedClip = new int[4];
   /**
    * 0 tells the listener on the fire signal; 1, set by setPendingMode, runs the exit slide first.
    */
   private int actionMode = 0;
   /**
    * Edge that slideIn enters from: 0 top, 1 left, 2 bottom, 3 right.
    */
   private int actionType;
   /**
    * Label x rule in refreshItem: 0 is padding from the left, 1 is padding in from the right,
    * anything else centres; also ORed with 4 and 32 into the TextStyle flags.
    */
   private int alignment;
   /**
    * Target y of the row sliding during a scroll; applyStep and onSpriteStep measure against it.
    */
   private int anchorPos;
   private int gap;
   private int initialIndex;
   private int itemCount;
   private int itemHeight;
   private int itemWidth;
   /**
    * Subtracted from itemHeight to give the label's y, so the default of -1 draws at itemHeight +
    * 1.
    */
   private int lineOffset;
   private int margin2;
   private int originPos;
   private int padding;
   private int pendingMode;
   /**
    * Bit 1 set (the default) makes the keys scroll with an animated ring layout; clear makes them
    * jump with moveSelection.
    */
   private int scrollFlags = 1;
   private int scrollTarget;
   private int selectedId;
   private int selectedIndex;
   /**
    * Size of the whole list's per-tick step during state 3 and 4 slides, kept between 4 and
    * maxSpeed.
    */
   private int speed;
   private int startPos;
   /**
    * 0 idle, 1 fire pressed, 2 row scroll, 3 slide in, 4 slide out; keys are read only in 0.
    */
   private int state;
   private int targetPos;
   /**
    * One itemHeight + gap per row; the ring length used by layoutItems and paint.
    */
   private int totalHeight;
   /**
    * Per-tick step of the scrolling row, never below 1.
    */
   private int stepSize;
   private int busy = 0;
   private Animation frameView;
   /**
    * Holds the row sprites and the label sprites; its clip rect is the visible window that markers
    * and highlight follow.
    */
   private ComponentGroup contentPane;
   private Sprite highlightSprite;
   private RectShape highlightBox;
   private SceneListener listener2;
   private Vector itemSprites;
   /**
    * labels, labelSprites, labelViews and itemSprites are parallel: element i of each belongs to
    * row i.
    */
   private Vector labels;
   private Vector labelSprites;
   private Vector labelViews;
   private Sprite leftMarker;
   private Sprite rightMarker;
   private Sprite topMarker;
   private Sprite bottomMarker;
   private ComponentGroup edgeGroup;
   private ComponentGroup sideGroup;
   public ImageFont painter;
   public TextStyle itemLabel;

   /**
    * Row size comes from the frames' bounds, width at [2] and height at [3]; every row image is
    * this size.
    */
   public ScrollableList(SceneListener listener, Animation frames, ImageFont painter) {
      this.listener2 = listener;
      this.frameView = frames;
      this.painter = painter;
      this.itemWidth = frames.getBounds()[2];
      this.itemHeight = frames.getBounds()[3];
      this.margin2 = 2;
      this.contentPane = new ComponentGroup();
      this.addChild(this.contentPane);
      this.labels = new Vector();
      this.labelSprites = new Vector();
      this.labelViews = new Vector();
      this.itemSprites = new Vector();
      // The cache is shared, so only the first list, or the first after clearChildren, creates it.
      if (imageCache == null) {
         imageCache = new Vector();
      }

      this.alignment = 1;
      this.initialIndex = -1;
      this.lineOffset = -1;
      this.padding = 0;
      this.state = 0;
      this.leftMarker = new Sprite(menu.menuIcons[1]);
      this.rightMarker = new Sprite(menu.menuIcons[3]);
      this.topMarker = new Sprite(menu.menuIcons[0]);
      this.bottomMarker = new Sprite(menu.menuIcons[2]);
      this.edgeGroup = new ComponentGroup();
      this.edgeGroup.addChild(this.topMarker);
      this.edgeGroup.addChild(this.bottomMarker);
      this.addChild(this.edgeGroup);
      this.edgeGroup.setRight(CursorSprite.frameDelay);
      this.sideGroup = new ComponentGroup();
      this.sideGroup.addChild(this.leftMarker);
      this.sideGroup.addChild(this.rightMarker);
      this.addChild(this.sideGroup);
      // Side markers stay hidden until resetState finds the selected row has the highlight flag.
      this.sideGroup.hide();
      this.rebuildLabelStyle();
   }

   /**
    * Needs at least one row, since it reads the selected sprite. Side markers sit margin2 outside
    * the selected row and share its y; top and bottom markers sit margin2 outside the clip's
    * vertical span, e.g. clip y 10 and height 60 give a top marker bottom of 8 and a bottom marker
    * top of 72.
    */
   private void updateMarkers() {
      Sprite sel = (Sprite)this.itemSprites.elementAt(this.selectedIndex);
      this.leftMarker.setRight(sel.getLeft() - this.margin2);
      this.rightMarker.setLeft(sel.getRight() + this.margin2);
      this.sideGroup.position[1] = sel.position[1];
      this.topMarker.setBottom(this.contentPane.getClipRect()[1] - this.margin2);
      this.bottomMarker.setTop(this.contentPane.getClipRect()[1] + this.contentPane.getClipRect()[3] + this.margin2);
   }

   /**
    * Terminates each row sprite, empties the four parallel vectors, hides the markers and zeroes
    * the count and height; the shared image cache is left as it is.
    */
   private void clearItems() {
      Enumeration enumeration = this.itemSprites.elements();

      while (enumeration.hasMoreElements()) {
         ((Sprite)enumeration.nextElement()).terminate();
      }

      this.labels.removeAllElements();
      this.labelSprites.removeAllElements();
      this.labelViews.removeAllElements();
      this.itemSprites.removeAllElements();
      this.sideGroup.hide();
      this.edgeGroup.hide();
      this.itemCount = 0;
      this.totalHeight = 0;
   }

   /**
    * Slows the scrolling row by one, keeping at least 1 so it still reaches anchorPos.
    */
   private final void decreaseStep(Sprite sprite) {
      this.stepSize--;
      if (this.stepSize < 1) {
         this.stepSize = 1;
      }

      this.applyStep(sprite);
   }

   /**
    * Points the step toward anchorPos: positive while the row is above it, negative otherwise.
    */
   private final void applyStep(Sprite sprite) {
      if (sprite.position[1] < this.anchorPos) {
         sprite.getAnchorEnd().setValue(3, this.stepSize);
      } else {
         sprite.getAnchorEnd().setValue(3, 0 - this.stepSize);
      }
   }

   /**
    * Picks an axis and an off-screen target from pendingMode; type 16 goes with the y position and
    * type 15 with x. Mode 0 with totalHeight 90 targets y = -108. A positive direction stores the
    * target in slot 0 and a negative one in slot 1, as scrollSelection does, and state 4 lets
    * onSpriteStep accelerate and onMoverEvent report the id.
    */
   private final void startModeAnimation() {
      this.edgeGroup.hide();
      this.sideGroup.hide();
      int dir;
      int type;
      switch (this.pendingMode) {
         case 0:
            this.targetPos = 0 - this.totalHeight - 18;
            this.originPos = super.position[1];
            type = 16;
            dir = -4;
            break;
         case 1:
            this.targetPos = 0 - this.itemWidth / 2 - 18;
            this.originPos = super.position[0];
            dir = -4;
            type = 15;
            break;
         case 2:
            this.targetPos = menu.screenHeight;
            this.originPos = super.position[1];
            type = 16;
            dir = 4;
            break;
         case 3:
            this.targetPos = menu.screenWidth + this.itemWidth / 2 + 18;
            this.originPos = super.position[0];
            dir = 4;
            type = 15;
            break;
         default:
            dir = 0;
            type = 0;
      }

      this.speed = 4;
      Slider slider = new Slider(this, type);
      slider.setValue(10220222, 0);
      slider.setValue(4, 9);
      slider.setValue(3, dir);
      if (dir > 0) {
         slider.setValue(0, this.targetPos);
      } else {
         slider.setValue(1, this.targetPos);
      }

      this.setAnchorStart(slider);
      this.listener = this;
      this.state = 4;
   }

   private final void applyStepIncrease(Sprite sprite) {
      ++this.stepSize;
      this.applyStep(sprite);
   }

   private final void decreaseSpeed() {
      --this.speed;
      if (this.speed < 4) {
         this.speed = 4;
      }

      this.applySpeed();
   }

   /**
    * Puts the highlight box 4 pixels outside the clip on every side, e.g. clip (-40, 0, 80, 60)
    * gives (-44, -4, 88, 68).
    */
   private final void updateHighlight() {
      if (this.highlightBox != null) {
         int[] bounds = this.contentPane.getClipRect();
         if (bounds != null) {
            this.highlightBox.setBounds(bounds[0] - 4, bounds[1] - 4, bounds[2] + 4 * 2, bounds[3] + 4 * 2);
         }
      }

   }

   private final void increaseSpeed() {
      ++this.speed;
      if (this.speed > maxSpeed) {
         this.speed = maxSpeed;
      }

      this.applySpeed();
   }

   /**
    * Redraws row idx into its shared image: frame 1 as the background when selected, otherwise
    * frame 0. The selected row in idle state shows its label animation live as a sprite; other
    * rows freeze it at frame 0 and bake it into the image. The text is drawn last, so it lies on
    * top.
    */
   private void refreshItem(int idx) {
      Image img = (Image)imageCache.elementAt(idx);
      Graphics g = img.getGraphics();
      TextLabel2 item = (TextLabel2)this.labelViews.elementAt(idx);
      Sprite itemSprite = (Sprite)this.labelSprites.elementAt(idx);
      Animation anim = itemSprite.getStage();
      if (idx == this.selectedIndex && this.frameView.getFrames().length > 0) {
         this.frameView.setFrameIndex(1);
      } else {
         this.frameView.setFrameIndex(0);
      }

      this.frameView.draw(g, this.itemWidth / 2, this.itemHeight / 2);
      if (idx == this.selectedIndex && this.state == 0) {
         itemSprite.showPermanently();
         anim.resume();
      } else {
         itemSprite.hide();
         anim.pause();
         anim.setFrameIndex(0);
         anim.draw(g, itemSprite.position[0] + this.itemWidth / 2, this.frameView.getBounds()[3] / 2);
      }

      // With itemWidth 80 and padding 6, alignment 0 gives x 6, 1 gives 74 and 2 gives 40.
      int x = this.itemWidth / 2;
      switch (this.alignment) {
         case 0:
            x = this.padding;
            break;
         case 1:
            x = this.itemWidth - this.padding;
            break;
         case 2:
            x = this.itemWidth / 2;
      }

      item.draw(g, x, this.itemHeight - this.lineOffset);
   }

   /**
    * Keeps the sign of the current slot 3 step and only changes its size to speed.
    */
   private final void applySpeed() {
      if (this.getAnchorStart().getValue(3) > 0) {
         this.getAnchorStart().setValue(3, this.speed);
      } else {
         this.getAnchorStart().setValue(3, 0 - this.speed);
      }

   }

   /**
    * Places rows one after another from the selected one at y, each itemHeight + gap lower,
    * wrapping the index past the end. A row whose bottom passes totalHeight moves up by
    * totalHeight, and so do the rows after it, so rows that fall off the bottom continue from the
    * top.
    */
   private final void layoutItems(int y) {
      int n = 0;
      int i = this.selectedIndex;

      // lays the items out from the selected one, wrapping past the end
      while (n < this.itemCount) {
         Sprite sprite = (Sprite)this.itemSprites.elementAt(i);
         sprite.position[1] = y;
         if (sprite.getBottom() > this.totalHeight) {
            sprite.position[1] -= this.totalHeight;
            y -= this.totalHeight;
         }

         y += this.itemHeight + this.gap;
         ++i;
         if (i >= this.itemCount) {
            i = 0;
         }

         ++n;
      }

      this.syncLabels();
   }

   /**
    * The row id stored as the sprite delay travels as the event argument of listener2's
    * onSpriteSignal.
    */
   private final void notifyListener(int delay) {
      this.listener2.onSpriteSignal(this, delay);
   }

   private final void syncLabels() {
      for(int i = 0; i < this.itemCount; ++i) {
         Sprite item = (Sprite)this.itemSprites.elementAt(i);
         Sprite label = (Sprite)this.labelSprites.elementAt(i);
         label.position[1] = item.position[1];
      }

   }

   /**
    * Jumps without animation, wrapping at both ends; the old row is redrawn unselected and
    * resetState redraws the new one.
    */
   private void moveSelection(int dir) {
      this.sideGroup.hide();
      int temp = this.selectedIndex;
      this.selectedIndex += dir;
      if (this.selectedIndex < 0) {
         this.selectedIndex = this.labels.size() - 1;
      } else if (this.selectedIndex >= this.labels.size()) {
         this.selectedIndex = 0;
      }

      this.refreshItem(temp);
      this.resetState();
   }

   /**
    * A new style object goes to each label created afterwards, so existing labels keep the style
    * they were built with.
    */
   private final void rebuildLabelStyle() {
      this.itemLabel = new TextStyle(this.initialIndex, 0, this.alignment | 4 | 32, this.itemWidth);
   }

   /**
    * Setting selectedIndex to -1 first makes refreshItem draw the old row unselected. The new row
    * then slides one row the other way, starting at step 1. For example, a down key (dir 1) with
    * the row at y 50, height 20 and gap 4 gives anchorPos 26 in slot 1 and a step of -1;
    * onSpriteStep relays the other rows on every tick.
    */
   private void scrollSelection(int dir) {
      this.sideGroup.hide();
      this.edgeGroup.hide();
      menu.playClickSound();
      int oldIndex = this.selectedIndex;
      this.selectedIndex = -1;
      this.refreshItem(oldIndex);
      this.selectedIndex = oldIndex + dir;
      if (this.selectedIndex < 0) {
         this.selectedIndex = this.labels.size() - 1;
      } else if (this.selectedIndex >= this.labels.size()) {
         this.selectedIndex = 0;
      }

      Sprite sprite = (Sprite)this.itemSprites.elementAt(this.selectedIndex);
      Slider slider = new Slider(sprite, 16);
      this.stepSize = 1;
      slider.setValue(3, (0 - dir) * this.stepSize);
      slider.setValue(10220222, 0);
      slider.setValue(4, 9);
      if (dir < 0) {
         // The target is one row (itemHeight + gap) away. Positive motion ends at slot 0 and
         // negative motion at slot 1, which is how onMoverEvent reads the end position back.
         this.anchorPos = sprite.position[1] + this.gap + this.itemHeight;
         slider.setValue(0, this.anchorPos);
      } else {
         this.anchorPos = sprite.position[1] - this.gap - this.itemHeight;
         slider.setValue(1, this.anchorPos);
      }

      sprite.setAnchorEnd(slider);
      sprite.listener = this;
      this.state = 2;
   }

   /**
    * Puts the list just outside the chosen edge and slides it to target with a speed that starts
    * at 4; startPos is kept for the halfway test in onSpriteStep. When entering from the bottom,
    * the target is reduced by the bottom marker's bottom plus gap.
    */
   public final void slideIn(int action, int target) {
      this.actionType = action;
      this.scrollTarget = target;
      this.busy = 1;
      this.edgeGroup.hide();
      this.sideGroup.hide();
      int dir;
      int type;
      switch (this.actionType) {
         case 0:
            this.setTop(0);
            this.startPos = super.position[1];
            type = 16;
            dir = 4;
            break;
         case 1:
            this.setRight(0);
            this.startPos = super.position[0];
            type = 15;
            dir = 4;
            break;
         case 2:
            this.setTop(menu.screenHeight);
            this.scrollTarget -= this.bottomMarker.getBottom() + this.gap;
            this.startPos = super.position[1];
            type = 16;
            dir = -4;
            break;
         case 3:
            this.setLeft(menu.screenWidth);
            this.startPos = super.position[0];
            type = 15;
            dir = -4;
            break;
         default:
            dir = 0;
            type = 0;
      }

      this.speed = 4;
      Slider slider = new Slider(this, type);
      slider.setValue(10220222, 0);
      slider.setValue(4, 9);
      slider.setValue(3, dir);
      if (dir > 0) {
         slider.setValue(0, this.scrollTarget);
      } else {
         slider.setValue(1, this.scrollTarget);
      }

      this.setAnchorStart(slider);
      this.listener = this;
      this.state = 3;
   }

   /**
    * Replaces the text and, when anim is not null, the label animation, then redraws the row
    * image.
    */
   public final void setItemLabel(int idx, Animation anim, String text) {
      ((TextLabel2)this.labelViews.elementAt(idx)).setText(text);
      if (anim != null) {
         ((Sprite)this.labelSprites.elementAt(idx)).setStage(anim);
      }

      this.refreshItem(idx);
   }

   /**
    * Event 0 on a row whose flag 32768 is clear tells the listener and goes idle at once. On a
    * selectable row, mode 0 tells the listener and stays in state 1, while mode 1 stops the blink,
    * saves the id and starts the exit slide. Event 6 returns to idle.
    */
   @Override
   public void onSpriteSignal(Sprite sprite, int event) {
      switch (event) {
         case 0:
            if (!sprite.hasFlag(32768)) {
               sprite.listener = null;
               this.notifyListener(sprite.getDelay());
               this.resetState();
               break;
            }

            switch (this.actionMode) {
               case 0:
                  this.notifyListener(sprite.getDelay());
                  break;
               case 1:
                  sprite.startBlink((byte)0);
                  this.selectedId = sprite.getDelay();
                  this.startModeAnimation();
            }

            sprite.listener = null;
            break;
         case 6:
            this.resetState();
      }

   }

   @Override
   public void onAnimationEvent(Sprite sprite, Animation anim) {
   }

   /**
    * Adds a selectable row without the side-marker highlight.
    */
   public void addItem(String label, Animation frames, int id) {
      this.addItemDetailed(label, frames, id, false, true);
   }

   /**
    * Row i gets top i * (itemHeight + gap), so with height 20 and gap 4 the third row sits at 48
    * and totalHeight becomes 72. The id is stored as the sprite delay through a short cast, so it
    * should fit in -32768 to 32767. Each add reselects row 0, relays the rows and widens the clip
    * to the whole list until setVisibleRows narrows it.
    */
   public void addItemDetailed(String label, Animation frames, int id, boolean highlight, boolean selectable) {
      Animation animation;
      if (frames == null) {
         animation = new Animation();
      } else {
         animation = frames;
      }

      animation.pause();
      // A new image is made for each index past the end of the cache; otherwise an existing one
      // is reused. A cache that clearChildren dropped is made again here, as the constructor does.
      if (imageCache == null) {
         imageCache = new Vector();
      }

      while (this.itemCount >= imageCache.size()) {
         imageCache.addElement(AppCanvas.createTiledImage(this.itemWidth, this.itemHeight, 0));
      }

      this.labelViews.addElement(new TextLabel2(this.painter, this.itemLabel, label, null));
      Sprite sprite = new Sprite(new Animation((Image)imageCache.elementAt(this.itemCount)));
      sprite.setFlag(512, highlight);
      sprite.setFlag(32768, selectable);
      sprite.setTop(this.itemCount * (this.itemHeight + this.gap));
      sprite.setDelay((short)id);
      this.contentPane.addChild(sprite);
      Sprite labelSprite = new Sprite(animation);
      labelSprite.setLeft(sprite.getLeft() + this.padding);
      labelSprite.position[1] = sprite.getWorldBox()[3] / 2;
      labelSprite.hide();
      this.contentPane.addChild(labelSprite);
      this.labels.addElement(label);
      this.labelSprites.addElement(labelSprite);
      this.itemSprites.addElement(sprite);
      this.refreshItem(this.itemCount++);
      this.totalHeight += this.itemHeight + this.gap;
      this.selectIndex(0);
      this.contentPane.setClipRect2(0 - this.itemWidth / 2, 0, this.itemWidth, this.totalHeight);
      this.updateMarkers();
      this.updateHighlight();
   }

   /**
    * The graphics argument is an x offset. Before the normal paint, the first row found above the
    * top is painted again totalHeight lower, clipped to the content window in screen coordinates,
    * and the clip is then restored from the saved view rect.
    */
   @Override
   public boolean paint(int graphics, int offsetY, Graphics g) {
      int currentState = this.state;
      Enumeration e = this.itemSprites.elements();

      // an item wrapped above the top is drawn again below the end, clipped to the content area
      while (e.hasMoreElements()) {
         Sprite sprite = (Sprite)e.nextElement();
         if (sprite.getTop() < 0) {
            System.arraycopy(AppCanvas.viewRect, 0, this.savedClip, 0, 4);
            int[] clip = this.contentPane.getClipRect();
            g.setClip(clip[0] + graphics + this.contentPane.position[0], clip[1] + offsetY + this.contentPane.position[1], clip[2], clip[3]);
            sprite.paintBlinking(graphics, this.totalHeight + offsetY, g);
            g.setClip(this.savedClip[0], this.savedClip[1], this.savedClip[2], this.savedClip[3]);
            break;
         }
      }

      return super.paint(graphics, offsetY, g);
   }

   @Override
   public boolean onSpriteAdvance(Sprite sprite) {
      return true;
   }

   /**
    * At the end of a row scroll, the row snaps to the slider's end slot, chosen by the step's
    * sign, the others are laid out around it, and the list goes idle. The end of a slide in only
    * goes idle and detaches.
    */
   @Override
   public boolean onMoverEvent(Sprite sprite, int eventId, int data) {
      switch (this.state) {
         case 2:
            ComponentBase slider = sprite.getAnchorEnd();
            if (slider.getValue(3) > 0) {
               sprite.position[1] = slider.getValue(0);
            } else {
               sprite.position[1] = slider.getValue(1);
            }

            this.layoutItems(sprite.position[1]);
            sprite.listener = null;
            this.resetState();
            break;
         case 3:
            this.resetState();
            this.listener = null;
            break;
         // The exit slide snaps to its end and the id saved in onSpriteSignal goes to the
         // listener. Only this state returns false.
         case 4:
            ((Slider)sprite.getAnchorStart()).snap();
            menu.playClickSound();
            this.notifyListener(this.selectedId);
            this.listener = null;
            return false;
      }

      return true;
   }

   @Override
   public boolean onSpritePointer(Sprite sprite, int eventId, int data, int extra) {
      return true;
   }

   /**
    * Searches the rows in order for the first whose delay equals id; with no match nothing
    * changes.
    */
   public final void setItemLabelById(int id, Animation anim, String text) {
      Enumeration e = this.itemSprites.elements();
      int idx = 0;

      while (e.hasMoreElements()) {
         Sprite sprite = (Sprite)e.nextElement();
         if (sprite.getDelay() == id) {
            this.setItemLabel(idx, anim, text);
            break;
         }

         ++idx;
      }

   }

   /**
    * Easing for a row scroll: the step grows by 1 while the row is more than half a row from
    * anchorPos and shrinks after that, e.g. a row pitch of 24 switches at 12 pixels. The exit
    * slide only accelerates.
    */
   @Override
   public boolean onSpriteStep(Sprite sprite) {
      switch (this.state) {
         case 2:
            this.layoutItems(sprite.position[1]);
            if (Math.abs(sprite.position[1] - this.anchorPos) > (this.itemHeight + this.gap) / 2) {
               this.applyStepIncrease(sprite);
            } else {
               this.decreaseStep(sprite);
            }
            break;
         case 3:
            int pos;
            switch (this.actionType) {
               case 1:
               case 3:
                  pos = super.position[0];
                  break;
               default:
                  pos = super.position[1];
            }

            // The same easing applies to the slide: speed rises while more than half of the
            // start-to-target distance remains and falls after that, staying between 4 and
            // maxSpeed.
            if (Math.abs(pos - this.scrollTarget) > Math.abs(this.startPos - this.scrollTarget) / 2) {
               this.increaseSpeed();
            } else {
               this.decreaseSpeed();
            }
            break;
         case 4:
            this.increaseSpeed();
      }

      return true;
   }

   /**
    * Row sprites are terminated before the group's own teardown.
    */
   @Override
   public void terminate() {
      this.clearItems();
      super.terminate();
   }

   @Override
   public void onSpriteRemoved(Sprite sprite) {
   }

   /**
    * Replaces any previous highlight sprite, and a null array adds none. The box starts at the
    * padded size of the whole list, and updateHighlight then fits it to the clip; priority 0 is
    * set on the sprite that carries it.
    */
   public final void setHighlightColors(int[] colors) {
      this.borderColors = colors;
      if (this.highlightSprite != null) {
         this.highlightSprite.terminate();
      }

      if (colors != null) {
         this.highlightBox = new RectShape(0 - this.itemWidth / 2 - this.padding, 0 - this.padding, this.itemWidth + this.padding * 2, this.totalHeight + this.padding * 2);
         this.highlightBox.setColors(this.borderColors);
         this.highlightSprite = new Sprite(new Animation(this.highlightBox));
         this.highlightSprite.priority = 0;
         this.addChild(this.highlightSprite);
         this.updateHighlight();
      }

   }

   /**
    * Keys count only when idle. MIDP game actions UP (1) and DOWN (6) give -1 and +1, with 0
    * standing in for down until it becomes 1. FIRE (8) hides the markers and the live label,
    * blinks the row, arms a 24-tick event timer with this list as listener and enters state 1; the
    * redraw then bakes the label into the image.
    */
   @Override
   public void onKeyPressed(int key) {
      if (this.state == 0) {
         int dir;
         switch (AppCanvas.instance.getGameAction(key)) {
            case 1:
               dir = -1;
               break;
            case 6:
               dir = 0;
               break;
            case 8:
               this.edgeGroup.hide();
               this.sideGroup.hide();
               ((Sprite)this.labelSprites.elementAt(this.selectedIndex)).hide();
               ((Sprite)this.itemSprites.elementAt(this.selectedIndex)).startBlink((byte)1);
               ((Sprite)this.itemSprites.elementAt(this.selectedIndex)).setEventTimer((short)24, (byte)0);
               ((Sprite)this.itemSprites.elementAt(this.selectedIndex)).listener = this;
               this.state = 1;
               this.refreshItem(this.selectedIndex);
               return;
            default:
               return;
         }

         if (dir == 0) {
            dir = 1;
         }

         if ((this.scrollFlags & 1) == 0) {
            this.moveSelection(dir);
         } else {
            this.scrollSelection(dir);
         }
      }

   }

   /**
    * Adds blank row images until the shared cache holds capacity entries; the cache must exist, so
    * call this after a constructor or an add rather than straight after clearChildren.
    */
   public final void ensureImageCapacity(int capacity) {
      while(imageCache.size() < capacity) {
         imageCache.addElement(AppCanvas.createTiledImage(this.itemWidth, this.itemHeight, 0));
      }

   }

   public final void setAlignment(int align) {
      this.alignment = align;
      this.rebuildLabelStyle();
   }

   public final void setPadding(int pad) {
      this.padding = pad;
      this.rebuildLabelStyle();
   }

   /**
    * Makes the next fire signal on a selectable row run the exit slide toward the edge given by
    * mode (0 up, 1 left, 2 down, 3 right).
    */
   public final void setPendingMode(int mode) {
      this.pendingMode = mode;
      this.actionMode = 1;
   }

   /**
    * Returns the id given when the selected row was added, as stored in the sprite delay.
    */
   public final int getSelectedId() {
      return ((Sprite)this.itemSprites.elementAt(this.selectedIndex)).getDelay();
   }

   public final void setLineOffset(int offset) {
      this.lineOffset = offset;
      this.rebuildLabelStyle();
   }

   @Override
   public void clearChildren() {
      this.clearItems();
      // The shared cache is dropped for every list; the next add or constructor creates a new one.
      imageCache = null;
   }

   /**
    * Only bit 1 is read, in onKeyPressed and selectIndex.
    */
   public final void setScrollFlags(int flags) {
      this.scrollFlags = flags;
   }

   public final void resetState() {
      // Returns to idle: the selected item shows steadily, and the side markers show only for items
      // added with highlight set.
      Sprite sprite = (Sprite)this.itemSprites.elementAt(this.selectedIndex);
      sprite.startBlink((byte)0);
      this.edgeGroup.showPermanently();
      this.edgeGroup.setRight(CursorSprite.frameDelay);
      if (sprite.hasFlag(512)) {
         this.updateMarkers();
         this.sideGroup.showPermanently();
         this.sideGroup.setRight(CursorSprite.frameDelay);
      }

      this.state = 0;
      // Redrawing after state is 0 lets the selected row's label animation play live again.
      this.refreshItem(this.selectedIndex);
   }

   /**
    * Indexes past the end clamp to the last row. Every row is redrawn, and in scroll mode the
    * selected row is placed at totalHeight / 2, e.g. 5 rows of pitch 24 put it at 60.
    */
   public final void selectIndex(int index) {
      this.selectedIndex = index >= this.itemCount ? this.itemCount - 1 : index;

      for(int i = 0; i < this.itemCount; ++i) {
         this.refreshItem(i);
      }

      if ((this.scrollFlags & 1) > 0) {
         this.layoutItems(this.totalHeight / 2);
      }

   }

   /**
    * The gap sets the positions and the totalHeight share of rows added afterwards.
    */
   public final void setGap(int sep) {
      this.gap = sep;
      this.rebuildLabelStyle();
   }

   /**
    * The window is rows * itemHeight + (rows - 1) * gap high and centred on totalHeight / 2; 3
    * rows of height 20 with gap 4 give 68, and with totalHeight 120 the window starts at 26.
    */
   public void setVisibleRows(int visibleRows) {
      int visibleHeight = this.itemHeight * visibleRows + (visibleRows - 1) * this.gap;
      int viewY = this.totalHeight / 2 - visibleHeight / 2;
      this.contentPane.setClipRect2(0 - this.itemWidth / 2, viewY, this.itemWidth, visibleHeight);
      this.updateMarkers();
      this.updateHighlight();
   }
}
