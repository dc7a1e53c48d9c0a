package app.device.state;

/**
 * Thread subclass that only adds constructors. Each forwards to the matching Thread constructor.
 * Without a name, Thread assigns its default generated name.
 */
public class NamedThread extends Thread {

	/**
	 * Allocates a new <code>NamedThread</code> object. This constructor has the same effect as
	 * <code>Thread(null, target, gname)</code>.
	 * 
	 * @param target
	 *            the object whose run method is called.
	 */
	public NamedThread(Runnable target) {
		super(target);
	}

	/**
	 * Allocates a new <code>NamedThread</code> object. This constructor has the same effect as
	 * <code>Thread(null, target, name)</code>.
	 * 
	 * @param target
	 *            the object whose run method is called.
	 * @param name
	 *            the name of the new thread.
	 */
	public NamedThread(Runnable target, String name) {
		super(target, name);
	}

	/**
	 * Allocates a new <code>NamedThread</code> object, with the specified name.
	 * <p>
	 * <em>NOTE:</em>This constructor is derived from the <code>Thread</code> base class constructor
	 * 
	 * @param name
	 *            the name of the new thread.
	 */
	public NamedThread(String name) {
		super(name);
	}

}
