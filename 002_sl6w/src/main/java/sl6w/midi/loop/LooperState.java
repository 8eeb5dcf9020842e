/*
 * Holds the looper's three mode flags for observers; the recorder in this package sets them and
 * then calls forceNotifyObservers, because the setters alone never notify anyone.
 */
package sl6w.midi.loop;

import java.util.Observable;

/**
 * Observable looper state: whether the looper is playing, recording or overdubbing.
 */
public class LooperState extends Observable {
    boolean playing = false;
    boolean recording = false;
    boolean overdubbing = false;

    public boolean isPlaying() {
        return playing;
    }
    protected void setPlaying(boolean playing) {
        this.playing = playing;
    }
    public boolean isRecording() {
        return recording;
    }
    protected void setRecording(boolean recording) {
        this.recording = recording;
    }
    public boolean isOverdubbing() {
        return overdubbing;
    }
    protected void setOverdubbing(boolean overdubbing) {
        this.overdubbing = overdubbing;
    }
    /**
     * setChanged must come first, since Observable.notifyObservers does nothing unless the object
     * is marked changed.
     */
    protected void forceNotifyObservers() {
        setChanged();
        super.notifyObservers();
    }
}
