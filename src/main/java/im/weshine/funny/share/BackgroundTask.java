/*
 * Runnable base that calls doWork and prints, rather than rethrows, any Exception it throws.
 */
package im.weshine.funny.share;

public abstract class BackgroundTask implements Runnable {

	@Override
	public void run() {
		try {
			doWork();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected abstract void doWork();
}
