/**
 * Flips a volatile flag true and false forever at lowest priority, holding each state for the
 * given milliseconds, so other threads polling isOn see a blink.
 */
public class BlinkerThread extends Thread {
	private int onMillis;
	private int offMillis;
	private volatile boolean on;
	public BlinkerThread(int on, int off) {
		onMillis  = on;
		offMillis = off;
	}
	public final boolean isOn(){
		return on;
	}

	public final void run(){
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		while (true) {
			on = true;
			try {
				sleep(onMillis);
			} catch (InterruptedException e) {}
			on = false;
			try {
				sleep(offMillis);
			} catch (InterruptedException e) {}
		}
	}
}
