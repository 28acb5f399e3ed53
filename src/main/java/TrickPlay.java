/**
 * Tracks a position in a wrapping frame range with a pause/forward/rewind state, a remembered
 * direction, a speed from 1 to 21 and per-frame weights. The constructor clamps the weights and
 * derives a target speed from their average. Stepping shifts the speed and recomputes each weight
 * from its base and the distance to that target. Pause changes only the state, so resuming keeps
 * the last direction.
 */
public class TrickPlay extends Thread {

    private int minFrame = 0, maxFrame, currentFrame = minFrame;

    private final int
                rewindCode  = 1010,
                pauseCode   = 1020,
                forwardCode = 1030;

    /**
     * state holds the current action including pause; mode keeps the last direction, so pausing
     * does not lose it.
     */
    private int
                state       = pauseCode,
                mode;
                
    private final int
                maxSpeed    = 21,
                minSpeed    = 1;

    private int speed;

    private final int
                minWeight   = 10,
                maxWeight   = minWeight * 1000 + 10;

    private int[] baseWeights;
    private int[] weights;

    private int weightScale = 100;
    private int averageWeight;
    private int targetSpeed;

    public final String getStateName(){

        String name = "null";

        if (state == pauseCode)
            name = "pause";
        else if (state == forwardCode)
            name = "forward";
        else if (state == rewindCode)
            name = "rewind";

        return name;
    }

    // unknown names fall back to pause
    private final void setStateFromName(String state){
        int newState = pauseCode;

        if (state.equalsIgnoreCase("pause"))
            newState = pauseCode;
        else if (state.equalsIgnoreCase("forward"))
            newState = forwardCode;
        else if (state.equalsIgnoreCase("rewind"))
            newState = rewindCode;

        this.state = newState;
    }

    public final void continuePlayback(){
        // Steps one frame in the remembered direction and makes that direction the current state;
        // a mode other than the two directions falls to forward.
        switch (mode) {
            case rewindCode:
                seekRewind();
                break;
            case forwardCode:
                seekForward();
                break;
            default:
                seekForward();
        }
    }

    public final int getMaxSpeed(){
        return maxSpeed;
    }
    public final int getMinSpeed(){
        return minSpeed;
    }

    /**
     * Out-of-range values recurse once with the nearest limit, e.g. 25 becomes 21 and 0 becomes 1.
     */
    private final void setSpeed(int speed){
        if (speed > getMaxSpeed()) {
            setSpeed(getMaxSpeed());
            return;
        }else if (speed < getMinSpeed()) {
            setSpeed(getMinSpeed());
            return;
        }
        this.speed = speed;
    }

    public final int getSpeed(){
        return speed;
    }

    public final void reverse(){
        // Turns the direction around and moves one frame the new way, e.g. from forward the frame
        // drops by one.
        switch (mode) {
            case rewindCode:
                seekForward();
                break;
            case forwardCode:
                seekRewind();
                break;
            default:
                seekForward();
        }
    }

    /**
     * From pause this first resumes playback in the current direction; raising speed lowers every
     * weight by 100 per step.
     */
    public final void stepForward(){
        if(state == pauseCode)
            continuePlayback();
        setSpeed(getSpeed() + 1);
        updateWeights();
    }

    public final void stepBackward(){
        if(state == pauseCode)
            continuePlayback();
        setSpeed(getSpeed() - 1);
        updateWeights();
    }

    public final int getFrameCount(){
        // Inclusive count, e.g. frames 0 to 9 give 10.
        return Math.abs(getMaxFrame() - getMinFrame()) + 1;
    }

    public final int getMinFrame(){
        return minFrame;
    }

    public final int getMaxFrame(){
        return maxFrame;
    }

    public TrickPlay(int minFrame, int maxFrame, int startFrame, String startMode, int[] baseWeights){
        this.minFrame = minFrame;
        this.maxFrame = maxFrame;

        setCurrentFrame(startFrame);
        // Only state comes from startMode; the next line sets the direction to forward whatever
        // name was passed.
        setStateFromName(startMode);
        mode = forwardCode;
        int totalWeight = 0;

        this.baseWeights = new int[getFrameCount()];
        weights          = new int[getFrameCount()];

        // Input weights are clamped in place in the caller's array before being copied as both
        // base and current weight.
        for(int i = getMinFrame(); i <= getMaxFrame(); i++){
            if(baseWeights[i] < minWeight)
                baseWeights[i] = minWeight;
            if(baseWeights[i] > maxWeight)
                baseWeights[i] = maxWeight;

            this.baseWeights[i] = baseWeights[i];
            weights[i] = baseWeights[i];
            totalWeight += baseWeights[i];
        }

        averageWeight = (int)((float)totalWeight/(float)getFrameCount());
        // A heavier average weight means a slower start speed, e.g. average 500 gives 21 - 5 = 16,
        // clamped to 1..21; that speed also becomes the target.
        setSpeed(getMaxSpeed() - (int)((float)averageWeight/(float)weightScale));
        targetSpeed   = getSpeed();
    }

    private final void updateWeights(){
        for(int i = getMinFrame(); i <= getMaxFrame(); i++){
            // At the target speed each weight equals its base; e.g. base 500, target 16 and speed
            // 18 give 300, then clamped to 10..10010.
            weights[i] = baseWeights[i] + (weightScale * (targetSpeed - getSpeed()));
            if(weights[i] > maxWeight)
                weights[i] = maxWeight;
            if(weights[i] < minWeight)
                weights[i] = minWeight;
        }
    }

    public final String getModeName(){
        String name = "null";

        if (mode == forwardCode)
            name = "forward";
        else if (mode == rewindCode)
            name = "rewind";

        return name;
    }

    public final int  getWeight(int frameIndex){
        return weights[frameIndex];
    }

    public final int  getCurrentFrame(){
        return currentFrame;
    }

    public final void setCurrentFrame(int newFrame){
        // Stepping past either end wraps around, e.g. with frames 0 to 9, 10 becomes 0 and -1
        // becomes 9.
        if (newFrame < getMinFrame()) {
            newFrame = getMaxFrame();
        }

        if (newFrame > getMaxFrame()) {
            newFrame = getMinFrame();
        }

        this.currentFrame = newFrame;
    }

    public final void seekForward(){
        setCurrentFrame(getCurrentFrame() + 1);
        setStateFromName("forward");
        mode = forwardCode;
    }

    public final void seekRewind(){
        setCurrentFrame(getCurrentFrame() - 1);
        setStateFromName("rewind");
        mode = rewindCode;
    }

    public final void pause(){
        setStateFromName("pause");
    }

    public final void run(){
        while (true) {
            try {
                // Sleeps speed milliseconds per pass; an interruption is printed and the loop
                // carries on.
                sleep(speed);
            } catch (Exception e){
                System.err.println(e.toString());
            }
        }
    }
}
