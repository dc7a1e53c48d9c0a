/*
 * Runs a sequence of speed tests, one configuration at a time, and merges their records into one
 * result. startTest chooses the engine call from the configuration's type and fills gaps in a
 * custom configuration from the default one. handleResult keeps each finished record in the shared
 * resultBuilder, counts the finished tests and starts the next one; after the last test it hands
 * the combined result to the data collector. sendMeasurementWithRetry uploads a stored entry
 * through the registration client. removeMeasurements deletes entries through the repository,
 * which is replaced with one that stores nothing when certain backend errors are reported.
 */
package sdk.measurement;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;

import app.account.ui.SpeedTestFragment;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import app.registration.callback.ErrorCallback;
import app.registration.callback.Registrable;
import app.registration.callback.RegistrationService;
import app.speedtest.network.api.ConfigurationEntry;
import app.speedtest.network.api.ErrorWithCode;
import app.speedtest.network.api.SpeedTestConfig;
import measurement.collect.DataCollector;
import measurement.collect.MeasurementCollector;
import app.speedtest.ServerSettings;
import app.speedtest.SpeedTestConfiguration;
import app.speedtest.TestListener;
import app.speedtest.TestSession;
import app.speedtest.TransferListener;
import app.speedtest.model.Endpoint;
import app.speedtest.model.SpeedTestRecord;
import app.speedtest.model.SpeedTestResult;
import app.measurement.db.MeasurementEntry;
import app.uuid.UniqueIdProvider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Speed Test Manager for managing multiple tests within one call.</p>
 */
public class SpeedTestManager {

	/**
	 * Used as the log tag when the backend cannot be reached.
	 */
	public static final String TAG = "t";

	/**
	 * The context attached to the manager.
	 */
	public Context context;

	/**
	 * The actual testing engine which performs the measurement.
	 */
	public app.speedtest.SpeedTestManager testEngine;

	/**
	 * The listener for callbacks of test progress.
	 */
	public TransferListener testListener;

	/**
	 * The finish listener which should be called after each test when manager is used.
	 */
	public FinishListener finishListener;

	/**
	 * The builder class for the result objects.
	 */
	public SpeedTestRecord.Builder resultBuilder = new SpeedTestRecord.Builder();

	/**
	 * The measurement client for sending results to the backend.
	 */
	public Registrable measurementClient;

	/**
	 * Manages test persistence.
	 */
	public MeasurementRepository repository;

	/**
	 * Indicates that tests can be executed.
	 */
	public boolean enabled = true;

	/**
	 * JSON of a ConfigurationEntry named "defaultCfg" that wraps a default SpeedTestConfig. It is
	 * used whole when no custom configuration is given, and as the source of fallback values when
	 * one is.
	 */
	public String defaultConfigJson;

	/**
	 * Receives the combined result after the last test, along with a TestResultCallback.
	 */
	public DataCollector additionalDataProvider;

	/**
	 * Static, so every manager shares it and each new manager overwrites it. handleResult copies
	 * it into the posted result.
	 */
	public static String uuid;

	/**
	 * The registration client is created before the repository, so an error it reports during its
	 * own construction is handled before this.repository is first set.
	 */
	public SpeedTestManager(Context context, boolean onlineAllowed, final ErrorHandler errorHandler) {
		this.context = context;
		this.additionalDataProvider = new MeasurementCollector();
		UniqueIdProvider idProvider = new UniqueIdProvider();
		uuid = idProvider.getUUID(context);

		// The callback reaches the caller's errorHandler for every error. It also swaps in a
		// repository that stores nothing, but only for the Play Services and TLS setup exception
		// types checked below.
		this.measurementClient = new RegistrationService(context, uuid, onlineAllowed, new ErrorCallback() {
			@Override
			public void onError(Throwable caught) {
				// getMessage() may be null, and ErrorInfo then carries a null message.
				errorHandler.handleError(new ErrorInfo(caught.getMessage()));

				if(caught instanceof GooglePlayServicesRepairableException || caught instanceof GooglePlayServicesNotAvailableException || caught instanceof KeyManagementException || caught instanceof NoSuchAlgorithmException) {
					Log.d(TAG, "No connection to Backend possible");
					// From here on, inserts and deletes through the repository are dropped and
					// loading emits nothing.
					repository = new NoOpMeasurementRepository(context);
				}
			}
		});

		this.testEngine = new app.speedtest.SpeedTestManager();

		this.repository = new MeasurementRepository(context);

		// Built once per manager, so startTest does not serialize the default configuration on
		// every call.
		this.defaultConfigJson = new Gson().toJson(new ConfigurationEntry("defaultCfg",new SpeedTestConfig()));
	}

	/**
	 * Takes over the record of a finished test and starts the next test; after the
	 * last test the combined result is handed to the data collector.
	 */
	public void handleResult(
			AtomicInteger testCount,
			int testIndex,
			SpeedTestConfiguration config,
			TransferListener listener,
			SpeedTestRecord speedTestRecord,
			String uuid) {

		// A null record still counts as a finished test, so a test that failed to start does not
		// stop the sequence from advancing.
		if (speedTestRecord != null) {
			// A duration of -1 marks a record kind that was not measured. Only the first kind with
			// another value is kept, checked in the order latency, TCP download, TCP upload, UDP
			// download, UDP upload. For example, a record with a latency duration of 12 and a TCP
			// download duration of 800 adds only its latency record.
			if (speedTestRecord.getLatencyRecord().duration != -1) {
				resultBuilder.setLatencyRecord(speedTestRecord.getLatencyRecord());
			} else if (speedTestRecord.getTcpDownloadRecord().getDuration() != -1) {
				resultBuilder.setTcpDownloadRecord(speedTestRecord.getTcpDownloadRecord());
			} else if (speedTestRecord.getTcpUploadRecord().getDuration() != -1) {
				resultBuilder.setTcpUploadRecord(speedTestRecord.getTcpUploadRecord());
			} else if (speedTestRecord.getUdpDownloadRecord().getDuration() != -1) {
				resultBuilder.setUdpDownloadRecord(speedTestRecord.getUdpDownloadRecord());
			} else if (speedTestRecord.getUdpUploadRecord().getDuration() != -1) {
				resultBuilder.udpUploadRecord = speedTestRecord.getUdpUploadRecord();
			}
		}

		// The counter is shared across calls, and its new value is the index of the next test to
		// start. Example with testIndex 3 and a counter starting at 0: it becomes 1 and test 1
		// starts, then 2 and test 2 starts, then 3 and the result is built. A counter already past
		// testIndex does neither.
		int currentTest = testCount.incrementAndGet();

		if (currentTest < testIndex) {
			// The field finishListener is used here, not a parameter, so it must be set before the
			// first test starts.
			startTest(config, finishListener, testCount.get());
		} else if (testCount.get() == testIndex) {

			SpeedTestRecord finalRecord = resultBuilder.build();
			// The builder is replaced right after building, so the next sequence does not inherit
			// records from this one.
			resultBuilder = new SpeedTestRecord.Builder();

			SpeedTestResult.Builder resultPost = new SpeedTestResult.Builder();

			Endpoint.Builder endpointBuilder = new Endpoint.Builder();
			endpointBuilder.host = "config";
			endpointBuilder.path = uuid;
			// The uuid parameter becomes the endpoint path. The static uuid, not this parameter,
			// goes into serverCity below.
			Endpoint endpoint = new Endpoint(endpointBuilder, null);

			resultPost.serverInfo = finalRecord;
			resultPost.endpoints.add(endpoint);
			resultPost.serverCity = SpeedTestManager.uuid;

			// The final result is not returned. It goes to the data collector, with the manager
			// and the given listener held in the callback.
			TestResultCallback callback = new TestResultCallback(SpeedTestManager.this, listener);
			additionalDataProvider.getAdditionalData(context,resultPost,callback);

			((SpeedTestFragment.CombinedTestCallback) testListener).onFinish();
		}
	}

	/**
	 * Sends a stored measurement to the backend. I/O errors and timeouts are retried
	 * twice, five seconds apart. The entry is added to the list when the backend
	 * accepted it or rejected it with status 400.
	 */
	public ObservableSource sendMeasurementWithRetry(List list, MeasurementEntry entry) {
		// measurementClient must be a RegistrationService for this cast to succeed.
		return ((RegistrationService) measurementClient).client.sendMeasurementData(entry.data)
								.retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
									@Override
									public ObservableSource<?> apply(Observable<Throwable> errors) throws Exception {
										// Each failure is sorted first. An I/O error or timeout is
										// passed on as a retry candidate, and any other error ends
										// the retry stream, so it reaches onErrorResumeNext
										// without delay.
										return errors.flatMap(new Function<Throwable, ObservableSource<Throwable>>() {
											@Override
											public ObservableSource<Throwable> apply(Throwable throwable) throws Exception {
												if (throwable instanceof IOException || throwable instanceof TimeoutException) {
													return Observable.just(throwable);
												} else {
													return Observable.error(throwable);
												}
											}
										})
															 .zipWith(Observable.range(1, 3),
																	  new BiFunction<Throwable, Integer, AbstractMap.SimpleEntry<Throwable, Integer>>() {
																		  // Each retry candidate is paired with its attempt
																		  // number from 1 to 3.
																		  @Override
																		  public AbstractMap.SimpleEntry<Throwable, Integer> apply(Throwable throwable, Integer integer) {
																			  return new AbstractMap.SimpleEntry<>(throwable, integer);
																		  }
																	  })
															 .flatMap(new Function<AbstractMap.SimpleEntry<Throwable, Integer>, ObservableSource<?>>() {
																 @Override
																 public ObservableSource<?> apply(AbstractMap.SimpleEntry<Throwable, Integer> retry) {
																	 Throwable throwable = retry.getKey();
																	 int retryCount = retry.getValue();

																	 // Attempts 1 and 2 wait five seconds and then
																	 // resubscribe. Attempt 3 rethrows. For example,
																	 // three timeouts in a row give two retries ten
																	 // seconds apart in total, then a TimeoutException.
																	 if (retryCount > 2) {
																		 return Observable.error(throwable);
																	 }

																	 return Observable.timer(5, TimeUnit.SECONDS);
																 }
															 });
									}
								}).onErrorResumeNext(new Function<Throwable, ObservableSource<Boolean>>() {
									@Override
									public ObservableSource<Boolean> apply(Throwable throwable) throws Exception {
										// I/O errors and timeouts that are still failing after the
										// retries reach the subscriber as errors. Every other
										// error ends the stream quietly.
										if (throwable instanceof IOException || throwable instanceof TimeoutException) {
											return Observable.error(throwable);
										} else if (throwable instanceof ErrorWithCode && ((ErrorWithCode) throwable).code == 400) {
											// A 400 answer still adds the entry to the list, so
											// entries the backend rejects this way can be handled
											// like accepted ones.
											list.add(entry);
										}

										return Observable.empty();
									}
								}).doOnNext(new Consumer<Boolean>() {
									@Override
									public void accept(Boolean success) throws Exception {
										// A false reply adds nothing and ends without error, so
										// the entry stays out of the list.
										if (success) {
											list.add(entry);
										}
									}
								});
	}

	/**
	 * Initiate a measurement based on the passed on configuration.
	 * @param config the configuration for the test
	 * @param finishListener called when the test is finished
	 * @param testIndex the index of the test to start
	 */
	public final void startTest(SpeedTestConfiguration config, FinishListener finishListener, int testIndex) {
		// Stays null when tests are disabled or the configuration type matches none of the
		// branches below.
		TestSession session = null;

		// The index is read before the enabled check, so an index outside configs throws even when
		// tests are disabled.
		SpeedTestConfiguration.TestConfig testConfig = config.configs.get(testIndex);

		if (enabled) {
			String completeConfig;

			//if a test configuration is set, complete it with the default settings
			if (config.getTestConfiguration() != null) {
				// The custom configuration and the default are both parsed as ServerSettings, and
				// each field below is copied into the custom one.
				String config1 = config.getTestConfiguration();
				String config2 = defaultConfigJson;

				Gson gson = new Gson();

				ServerSettings settings1 = gson.fromJson(config1, ServerSettings.class);
				ServerSettings settings2 = gson.fromJson(config2, ServerSettings.class);

				// Each parameter goes through ServerSettings.firstNonEmpty with the custom value
				// first and the default value second. A parameter added to ServerParams but left
				// out of this list keeps only the custom value.
				settings1.params.pingHost = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getPingHost(settings1.params), ServerSettings.ServerParams.getPingHost(settings2.params));
				settings1.params.pingCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getPingCount(settings1.params), ServerSettings.ServerParams.getPingCount(settings2.params));
				settings1.params.pingPretestCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getPingPretestCount(settings1.params), ServerSettings.ServerParams.getPingPretestCount(settings2.params));
				settings1.params.pingMinimalSuccessCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getPingMinimalSuccessCount(settings1.params), ServerSettings.ServerParams.getPingMinimalSuccessCount(settings2.params));
				settings1.params.pingTimeOut = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getPingTimeOut(settings1.params), ServerSettings.ServerParams.getPingTimeOut(settings2.params));
				settings1.params.downloadMeasurementTimes = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadMeasurementTimes(settings1.params), ServerSettings.ServerParams.getDownloadMeasurementTimes(settings2.params));
				settings1.params.downloadMinimumThreadCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadMinimumThreadCount(settings1.params), ServerSettings.ServerParams.getDownloadMinimumThreadCount(settings2.params));
				settings1.params.downloadMaximumThreadCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadMaximumThreadCount(settings1.params), ServerSettings.ServerParams.getDownloadMaximumThreadCount(settings2.params));
				settings1.params.downloadPretestDuration = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadPretestDuration(settings1.params), ServerSettings.ServerParams.getDownloadPretestDuration(settings2.params));
				settings1.params.downloadConnectionTimeout = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadConnectionTimeout(settings1.params), ServerSettings.ServerParams.getDownloadConnectionTimeout(settings2.params));
				settings1.params.downloadUiUpdateInterval = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadUiUpdateInterval(settings1.params), ServerSettings.ServerParams.getDownloadUiUpdateInterval(settings2.params));
				settings1.params.downloadHost = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getDownloadHost(settings1.params), ServerSettings.ServerParams.getDownloadHost(settings2.params));
				settings1.params.uploadMeasurementTimes = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadMeasurementTimes(settings1.params), ServerSettings.ServerParams.getUploadMeasurementTimes(settings2.params));
				settings1.params.uploadMinimumThreadCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadMinimumThreadCount(settings1.params), ServerSettings.ServerParams.getUploadMinimumThreadCount(settings2.params));
				settings1.params.uploadMaximumThreadCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadMaximumThreadCount(settings1.params), ServerSettings.ServerParams.getUploadMaximumThreadCount(settings2.params));
				settings1.params.uploadPretestDuration = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadPretestDuration(settings1.params), ServerSettings.ServerParams.getUploadPretestDuration(settings2.params));
				settings1.params.uploadConnectionTimeout = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadConnectionTimeout(settings1.params), ServerSettings.ServerParams.getUploadConnectionTimeout(settings2.params));
				settings1.params.uploadUiUpdateInterval = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadUiUpdateInterval(settings1.params), ServerSettings.ServerParams.getUploadUiUpdateInterval(settings2.params));
				settings1.params.uploadHost = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUploadHost(settings1.params), ServerSettings.ServerParams.getUploadHost(settings2.params));
				settings1.params.udpHost = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUdpHost(settings1.params), ServerSettings.ServerParams.getUdpHost(settings2.params));
				settings1.params.udpPort = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUdpPort(settings1.params), ServerSettings.ServerParams.getUdpPort(settings2.params));
				settings1.params.udpPacketCount = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUdpPacketCount(settings1.params), ServerSettings.ServerParams.getUdpPacketCount(settings2.params));
				settings1.params.udpPacketSize = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUdpPacketSize(settings1.params), ServerSettings.ServerParams.getUdpPacketSize(settings2.params));
				settings1.params.udpTimeOut = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getUdpTimeOut(settings1.params), ServerSettings.ServerParams.getUdpTimeOut(settings2.params));
				settings1.params.flashTestDurationLimit = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getFlashTestDurationLimit(settings1.params), ServerSettings.ServerParams.getFlashTestDurationLimit(settings2.params));
				settings1.params.flashTestByteLimit = ServerSettings.firstNonEmpty(ServerSettings.ServerParams.getFlashTestByteLimit(settings1.params), ServerSettings.ServerParams.getFlashTestByteLimit(settings2.params));

				// The merged custom settings are serialized again, because the engine takes the
				// configuration as a JSON string.
				completeConfig = gson.toJson(settings1);
			} else {
				//if not use default settings
				completeConfig = defaultConfigJson;
			}


			// LatencyConfig starts a ping test with the configuration's own listener. The two
			// other types pass their server and direction to a TCP test or a TCP flash test.
			if (testConfig instanceof SpeedTestConfiguration.LatencyConfig) {
				SpeedTestConfiguration.LatencyConfig speedTestServerConfig = (SpeedTestConfiguration.LatencyConfig) testConfig;

				session = testEngine.startPingTest(completeConfig, speedTestServerConfig.listener, finishListener);
			} else if (testConfig instanceof SpeedTestConfiguration.TransferConfig) {
				SpeedTestConfiguration.TransferConfig speedTestServerConfig = (SpeedTestConfiguration.TransferConfig) testConfig;

				session = testEngine.startTCPTest(completeConfig, speedTestServerConfig.server, speedTestServerConfig.direction, finishListener);
			} else if (testConfig instanceof SpeedTestConfiguration.ServerConfig) {
				SpeedTestConfiguration.ServerConfig speedTestServerConfig = (SpeedTestConfiguration.ServerConfig) testConfig;

				session = testEngine.startTCPFlashTest(completeConfig, speedTestServerConfig.server, speedTestServerConfig.direction, finishListener);
			}

			((SpeedTestFragment.CombinedTestCallback) testListener).onTestStarted(session);
		}

		// A test that never started still reports completion once, with a null record and an empty
		// uuid.
		if (session == null) {
			finishListener.onFinish(null, "");
		}
	}

	/**
	 * Static accessor that returns the manager's current repository, which may already be the one
	 * that stores nothing.
	 */
	public static MeasurementRepository getRepository(SpeedTestManager manager) {
		return manager.repository;
	}

	/**
	 * The error is ignored, and the stream completes without emitting anything.
	 */
	public static ObservableSource emptyObservable(Throwable throwable) {
		return Observable.empty();
	}

	/**
	 * Returns the same list, with no copy and no check.
	 */
	public static Iterable asIterable(List list) {
		return list;
	}

	/**
	 * Remove a given amount of measurement objects.
	 * @param list list of items which should be removed
	 */
	public void removeMeasurements(List list) {
		// The real repository deletes the entries asynchronously and the method returns at once.
		// The one that stores nothing ignores the list.
		repository.deleteMeasurementEntries(list);
	}

	/**
	 * startTest calls onFinish directly with a null record and an empty uuid when no test session
	 * was started.
	 */
	public interface FinishListener {

		/**
		 * Indicate that the test is completed.
		 */
		void onFinish(SpeedTestRecord result, String uuid);
	}
}
