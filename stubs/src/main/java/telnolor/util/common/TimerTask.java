// Stand-in for the host server's timer task.
package telnolor.util.common;

public abstract class TimerTask extends java.util.TimerTask {
}
