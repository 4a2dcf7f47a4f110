/*
 * Thread tagged with a fixed ThreadType, read back through getType.
 */
package nl.pelvovik.lpf.plugins.threads;

public class LPFThread extends Thread
{
	private final ThreadType type;

	public LPFThread(Runnable runnable, ThreadType type)
	{
		super(runnable);
		this.type = type;
	}

	/**
	 * Without a Runnable, run is empty unless overridden.
	 */
	public LPFThread(ThreadType type)
	{
		this.type = type;
	}

	public ThreadType getType() { return type; }

	public enum ThreadType {
		LOAD, UNLOAD, ENABLE, DISABLE
	}
}
