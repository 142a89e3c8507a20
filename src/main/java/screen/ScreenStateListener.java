/*
 * The timer control that ScreenReceiver stops on screen off and restarts on screen on.
 */
package screen;

public interface ScreenStateListener {
    void startTimer();

    void stopTimer();
}
