import java.util.Vector;

/** Stands in for the MIDlet's sound player in play tests: it notes the slots asked for. */
public class SoundRecorder extends GMIDlet {

    final Vector played = new Vector();

    public void playSound(int slot) {
        played.addElement(Integer.valueOf(slot));
    }

    /**
     * Sends the level's and the canvas's sounds to a new recorder, made on another thread: a
     * MIDlet made on this one would become this thread's MIDlet.
     */
    static SoundRecorder install(MainCanvas canvas) throws InterruptedException {
        final SoundRecorder[] made = new SoundRecorder[1];
        Thread thread = new Thread() {
            public void run() {
                made[0] = new SoundRecorder();
            }
        };
        thread.start();
        thread.join();
        GameScreen.midlet = made[0];
        canvas.midlet = made[0];
        return made[0];
    }

    boolean heard(int slot) {
        return played.contains(Integer.valueOf(slot));
    }
}
