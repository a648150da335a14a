/*
 * Timer task whose each run wakes one thread waiting on the given AppCanvas.
 */
import java.util.TimerTask;

public class NotifyTask extends TimerTask {
  private AppCanvas target;

  public NotifyTask(final AppCanvas repaintTarget) {
    target = repaintTarget;
  }

  @Override
  public void run() {
    synchronized (target) {
      target.notify();
    }
  }
}
