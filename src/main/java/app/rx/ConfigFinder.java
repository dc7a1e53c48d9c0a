package app.rx;

import io.reactivex.disposables.Disposable;

/**
 * Receives a sequence of items followed by an error or a completion.
 */
public interface ConfigFinder<T> {
    /**
     * Receives the disposable that cancels the subscription.
     * @param s the subscription's disposable
     */
    void onSubscribe(Disposable s);

    /**
     * Receives the next item.
     * @param t the item
     */
    void onNext(T t);

    /**
     * Receives the error that ended the sequence.
     * @param t the error
     */
    void onError(Throwable t);

    /**
     * Signals that the sequence completed.
     */
    void onComplete();

}
