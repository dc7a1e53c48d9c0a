// Stand-in for com.squareup.retrofit2:adapter-rxjava2 (not served): lets Retrofit methods return
// io.reactivex.Observable<T> of the response body, running the call when subscribed.
package retrofit2.adapter.rxjava2;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposables;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class RxJava2CallAdapterFactory extends CallAdapter.Factory {

    private RxJava2CallAdapterFactory() {
    }

    public static RxJava2CallAdapterFactory create() {
        return new RxJava2CallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != Observable.class || !(returnType instanceof ParameterizedType)) {
            return null;
        }
        final Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, Observable<Object>>() {
            @Override
            public Type responseType() {
                return bodyType;
            }

            @Override
            public Observable<Object> adapt(final Call<Object> call) {
                return new Observable<Object>() {
                    @Override
                    protected void subscribeActual(Observer<? super Object> observer) {
                        observer.onSubscribe(Disposables.empty());
                        Response<Object> response;
                        try {
                            response = call.clone().execute();
                        } catch (Throwable t) {
                            observer.onError(t);
                            return;
                        }
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                observer.onNext(response.body());
                            }
                            observer.onComplete();
                        } else {
                            observer.onError(new HttpException(response));
                        }
                    }
                };
            }
        };
    }
}
