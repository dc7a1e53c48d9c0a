package app.rx;

import io.reactivex.disposables.Disposable;

/**
 * Receives the signals of a {@link Maybe}.
 *
 * @param <T> the type of the value
 */
public interface MaybeObserver<T>
{
	/**
	 * Receives the value.
	 * @param value the value
	 */
	void onSuccess(T value);

	/**
	 * Receives the disposable that cancels the subscription.
	 * @param disposable the disposable of the subscription
	 */
	void onSubscribe(Disposable disposable);

	/**
	 * Receives the error that ended the source.
	 * @param error the error
	 */
	void onError(Throwable error);

	/**
	 * Signals that the source completed without a value.
	 */
	void onComplete();
}
