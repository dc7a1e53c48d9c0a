package app.rx;

import app.rx.disposables.Disposable;
import app.rx.functions.BiFunction;
import app.rx.internal.functions.ObjectHelper;
import app.rx.internal.fuseable.FuseToObservable;
import app.rx.internal.observers.BlockingMultiObserver;
import app.rx.internal.operators.maybe.MaybeSubscribeOn;
import app.rx.internal.operators.maybe.MaybeToObservable;
import app.rx.internal.operators.observable.ObservableMaybe;
import app.rx.internal.operators.observable.SourceObservable;
import app.rx.internal.util.ExceptionHelper;
import app.sqm2.ClientUtil;

/**
 * Deferred source that signals at most one value, a completion or an error
 * to a {@link MaybeObserver}.
 */
public abstract class Maybe<T> {

	/**
	 * Subscribes and blocks until this source terminates. Returns the value,
	 * or null if the source completed without one; an error is rethrown.
	 */
	public final T blockingGet() {
		BlockingMultiObserver observer = new BlockingMultiObserver<>();
		subscribe(observer);
		// A count of zero means the source already terminated during subscribe, so waiting is
		// skipped.
		if (observer.getCount() != 0L) {
			try {
				observer.await();
			} catch (InterruptedException ex) {
				// On interrupt the upstream is cancelled before rethrowing, so the source stops
				// producing a value nobody will read.
				observer.cancelled = true;
				Disposable upstream = observer.upstream;
				if (upstream != null) {
					upstream.dispose();
				}
				throw ExceptionHelper.wrapOrThrow(ex);
			}
		}
		// An error takes precedence over any stored value.
		Throwable error = observer.error;
		if (error != null) {
			throw ExceptionHelper.wrapOrThrow(error);
		}
		return (T) observer.value;
	}

	public final void subscribe(MaybeObserver<? super T> observer) {
		ObjectHelper.requireNonNull(observer, "observer is null");
		BiFunction plugin;

		// A registered hook may replace the observer; the replacement must not be null.
		plugin = ClientUtil.flowableSubscribeHook;
		if (plugin != null) {
			observer = (MaybeObserver) ClientUtil.applySubscribeHook(plugin, this, observer);
		}
		ObjectHelper.requireNonNull(observer, "observer returned by the RxJavaPlugins hook is null");

		try {
			subscribeActual(observer);
		} catch (NullPointerException ex) {
			throw ex;
		} catch (Throwable ex) {
			ClientUtil.rethrowFatal(ex);
			NullPointerException npe = new NullPointerException("subscribeActual failed");
			npe.initCause(ex);
			throw npe;
		}
	}

	/**
	 * Converts this source into an {@link X509Wrapper}.
	 */
	public final X509Wrapper<T> toObservable() {
		// Fused sources hand their upstream over directly instead of being wrapped in a converter.
		if (this instanceof FuseToObservable) {
			return ClientUtil.onAssembleObservable(new SourceObservable(((ObservableMaybe) (Object) this).source));
		}
		return ClientUtil.onAssembleObservable(new MaybeToObservable(this));
	}

	/**
	 * Returns a source that subscribes to this one on the given scheduler.
	 * Throws NullPointerException if scheduler is null.
	 */
	public final Maybe<T> subscribeOn(ClientRecord scheduler) {
		ObjectHelper.requireNonNull(scheduler, "scheduler is null");
		return ClientUtil.onAssembleMaybe(new MaybeSubscribeOn(this, scheduler));
	}

	/**
	 * Implement this method in subclasses in order to handle the incoming observers.
	 * There is no need to call any of the plugin hooks on the current or
	 * returned observer; the {@link #subscribe} method does that.
	 * @param observer the observer instance, never null
	 */
	public abstract void subscribeActual(MaybeObserver<? super T> observer);
}
