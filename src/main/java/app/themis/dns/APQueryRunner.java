package app.themis.dns;

import com.cytaren.themis.dns.JniHelper;

import app.device.state.EventThread;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import cellular.CellularNetworkHolder;

import themis.DnsClient;
import themis.NetworkEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * APQueryRunner is a singleton entity responsible for running all Themis AP queries.
 * The queries are fed to {@link APQueryRunner} in the form of {@link QueryRequest}s. Each
 * {@link QueryRequest} contains the actual query to be sent as well as additional
 * metadata associated with that query. See {@link QueryRequest} for a description
 * of what the metadata consists of.
 */
public class APQueryRunner extends EventThread {
    public static String TAG = "OM.ThemisDns.APQueryRunner";

    // time budget shared by the attempts of one query, in ms
    public static int timeoutMs = 6000;
    public static int retryCount = 3;
    public static int poolSize = 3;
    /**
     * One static pool shared by all instances; beyond three queries the rest wait in the executor
     * queue.
     */
    public final static ExecutorService executor = Executors.newFixedThreadPool(poolSize);

    /**
     * QueryTask represents a single DNS query.
     */
    static class QueryTask implements Callable {

        public QueryRequest request;
        public String responseBody;

        public QueryTask(QueryRequest queryRequest) {
            succeeded = false;
            finished = false;
            responseBody = new String();
            request = queryRequest;
        }

        public boolean succeeded;
        public boolean finished;

        public final void runQuery() {
            if (request == null || request.query == null || StringUtils.isNullOrEmpty(request.query.query)) {
                succeeded = false;
                Logger2.i(TAG, new Object[] {"Query data not proper..."});
            } else {
                JniHelper.PreparedQuery prepared = request.query;
                Logger2.i(TAG, new Object[] {"accessPoints = " , Arrays.toString(request.accessPoints)});
                StringBuilder responseBuilder = new StringBuilder();
                DnsClient dnsClient = new DnsClient();
                // 6000 / 3 gives 2000 ms for the first attempt. After failure i the budget becomes
                // i*1000 + 2000 - 500, i.e. 1500 and then 2500. With the 500 ms sleeps a fully
                // failing query takes about 7.5 s, just under the runner's 8 s wait.
                int countDown = timeoutMs / retryCount;
                for (int i = 0; i < retryCount; ++i) {
                    succeeded = dnsClient.sendDNSRequest(prepared.query, countDown, responseBuilder);
                    if (succeeded) {
                        responseBody = responseBuilder.toString();
                        break;
                    }
                    try {
                        Thread.sleep(500);
                        countDown = ((i * 1000) + (timeoutMs / retryCount)) - 500;
                    } catch (InterruptedException iex) {
                        Logger2.e(TAG, iex.getMessage());
                    }
                }
            }
        }

        /**
         * finished is set in finally so the polling loop in runQueries sees the task as done even
         * when the query throws.
         */
        @Override
        public Object call() {

            try {
                runQuery();
            } catch (Exception ex) {
                Logger2.e(TAG, ex.getMessage());
            } finally {
                finished = true;
            }

            return request;
        }
    }

    /**
     * QueryRequest represents a set of request metadata for a single query.
     * The actual query as well as lists of {@link NetworkEntry} and {@link CellularNetworkHolder}
     * are combined together.
     * When the response processor receives the responses, this metadata is used again to associate
     * them with the original queries that were sent accordingly.
     */
    static class QueryRequest {

        public final JniHelper.PreparedQuery query;
        public final JniHelper.ThemisMessageHeader header;
        public final JniHelper.AccessPoint[] accessPoints;
        public ArrayList<NetworkEntry> requestedNetworks;
        public ArrayList<CellularNetworkHolder> cellularNetworks;

        public QueryRequest(JniHelper.ThemisMessageHeader msgHeader,
                            JniHelper.PreparedQuery queryMsg,
                            JniHelper.AccessPoint[] points,
                            ArrayList<NetworkEntry> holders,
                            JniHelper.CellularNetwork[] networks,
                            ArrayList<CellularNetworkHolder> cellularNetworkHolder) {

            header = msgHeader;
            query = queryMsg;
            accessPoints = points;
            requestedNetworks = holders;
            cellularNetworks = cellularNetworkHolder;
        }


    }

    public final void runQueries(List<QueryRequest> queries, APQueryResponseProcessor responseProcessor) {
        List<QueryTask> tasks = new LinkedList<>();

        // Taken before submission, so the reported round trip includes time spent queued in the
        // pool.
        long startTime = System.currentTimeMillis();
        for (QueryRequest query : queries) {
            QueryTask task = new QueryTask(query);
            tasks.add(task);
            try {
                // A task that could not be submitted never finishes; the wait then runs its full 8
                // s and the task is processed as failed.
                executor.submit(task);
            } catch (Exception ex) {
                Logger2.e(TAG, ex.getMessage());
            }
        }

        boolean finished = false;
        int sleepCount = 0;
        // Polls once a second for at most 8 s. After that, every task is processed in whatever
        // state it holds, even one still running.
        while (sleepCount < 8) {
            try {
                Thread.sleep(1000);
                finished = true;
                for (QueryTask task : tasks) {
                    finished &= task.finished;
                    // Stops scanning at the first unfinished task; one is enough to keep waiting.
                    if (!finished)
                        break;
                }
                if (!finished) {
                    Logger2.v(TAG, "waitForWorkers sleepCount:", sleepCount);
                    sleepCount++;
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                Logger2.e(TAG, e.getMessage());
                // An interrupt ends the wait early, but the responses are still processed.
                break;
            }
        }
        Logger2.v(TAG, "Wait over for all queries, initiating response processing...");
        responseProcessor.processResponses(tasks, startTime);
    }

    /**
     * sendDnsQuery is the entry function for the AP Query runner. It queues a {@link QueryEvent}
     * holding the {@link QueryRequest} list and the {@link APQueryResponseProcessor} instance to
     * which the queries' responses should be fed.
     *
     * @param queryRequestList  the full list of query requests that need to be run by this runner.
     * @param responseProcessor a reference to the response processor that needs to be notified as soon
     *                          as the responses associated with the query requests are received.
     * @return true, if the event was queued.
     */
    public boolean sendDnsQuery(List<QueryRequest> queryRequestList, APQueryResponseProcessor responseProcessor) {
        // True only means the event was queued; results arrive later through the response
        // processor.
        boolean sent = false;
        try {
            _postEvent(new QueryEvent(queryRequestList, responseProcessor), 0);
            sent = true;
        } catch (Exception ex) {
            Logger2.e(TAG, ex.getMessage());
        }
        return sent;
    }


    /*
        AP Query Event definition
     */
    class QueryEvent extends Event {

        public final List<QueryRequest> requests;
        public final APQueryResponseProcessor processor;

        public QueryEvent(List<QueryRequest> queryRequestList, APQueryResponseProcessor responseProcessor) {
            super("APQueryEvent");
            requests = queryRequestList;
            processor = responseProcessor;
        }
    }


    /*
        Singleton APQueryRunner definition
     */
    public static APQueryRunner instance = null;

    /**
     * The event thread starts as soon as the object is built.
     */
    public APQueryRunner() {
        super(TAG);
        super.start();
    }


    /**
     * Gets the singleton QueryRunner instance
     *
     * @return the running instance
     */
    public static synchronized APQueryRunner getInstance() {
        if (instance == null) {
            instance = new APQueryRunner();
        }
        return instance;
    }

    @Override
    public void onEvent(Event e) {
        try {
            if (e != null) {
                // Exact class match: only QueryEvent itself is handled. Errors are logged so the
                // event thread keeps running.
                if (e.getClass().equals(QueryEvent.class)) {
                    QueryEvent queryEvent = (QueryEvent) e;
                    runQueries(queryEvent.requests, queryEvent.processor);
                }
            }
        } catch (Exception ex) {
            Logger2.e(TAG, "raised exception while processing event:", ex.getMessage());
        }
    }

}
