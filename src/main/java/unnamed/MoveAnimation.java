/*
 * Slides a Node's bounds by a fixed delta over a set time, one step call at a time, and then fires
 * an optional action.
 */
package unnamed;

public class MoveAnimation {
    /**
     * action is sent to Screen.instance.handleAction when the move ends, if it
     * is positive.
     */
    public MoveAnimation(int delay, int duration, Node node, int action, int deltaX, int deltaY) {
        this.delay = delay;
        this.duration = duration;
        startTime = System.currentTimeMillis();
        target = node;
        this.action = action;
        this.startX = target.bounds.x;
        this.startY = target.bounds.y;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public void step() {
        // This is the time since construction minus the delay, so nothing moves until the delay
        // has passed. Within the duration the movement is linear: duration 200, deltaX 100 and
        // elapsed 50 give startX+25.
        int elapsed = (int) (System.currentTimeMillis() - startTime) - delay;
        if (elapsed > duration) {
            // Once past the end, the action is sent, the animation removes itself and the node
            // snaps exactly to start plus delta.
            if (action > 0) Screen.instance.handleAction(action);
            Screen.removeAnimation(this);
            target.bounds.x = (short) (startX + deltaX);
            target.bounds.y = (short) (startY + deltaY);
        } else {
            if (elapsed > 0) {
                target.bounds.x = (short) (startX + elapsed * deltaX / duration);
                target.bounds.y = (short) (startY + elapsed * deltaY / duration);
            }
        }
    }

    public long startTime;
    public int duration;
    public int delay;
    public Node target;
    public int action;
    public int startX;
    public int startY;
    public int deltaX;
    public int deltaY;
}
