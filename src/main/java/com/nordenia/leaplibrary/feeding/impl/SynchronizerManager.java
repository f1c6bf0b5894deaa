/*
 * Keeps a WebSocket push channel for feed updates alive on a background thread, and runs a full
 * feed synchronization pass before each connection. The run loop calls checkWebSocketConnection
 * every five minutes, or sooner when reconnect wakes it. A pass puts the subscribed feeds in
 * priority order, queues the ones allowed to download with UpdateFeedManager, waits for it to go
 * idle, then calls connectWebSocket. The static connectivity receiver calls reconnect whenever the
 * device comes online. The Protocol callbacks pass incoming entries to the updater or mark the
 * socket closed, and the shared flags conneted and stoped gate every pass.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.websocket.lfprotocol.LFError;
import com.nordenia.leaplibrary.websocket.lfprotocol.LFFResponse;
import com.nordenia.leaplibrary.websocket.lfprotocol.Message;
import com.nordenia.leaplibrary.websocket.lfprotocol.MessageClass;
import com.nordenia.leaplibrary.websocket.lfprotocol.Protocol;

import java.util.Vector;

import org.fenvelin.api.WebSocketEvent;
import org.fenvelin.api.WebSocketException;
import org.fenvelin.api.WebSocketListener;
import org.fenvelin.api.WebSocketPacket;

/**
 * A single object serves both as the worker thread and as the listener registered on its own
 * Protocol.
 */
public class SynchronizerManager extends Thread implements WebSocketListener
{
    /**
     * Interval between periodic checks in run: 5 * 60 * 1000 = 300000 ms.
     */
    private static final int SLEEP_TIME = 5 * 60 * 1000;
    /**
     * Number of consecutive connect attempts that one connectWebSocket call makes before leaving
     * the retry to the next check.
     */
    private static final int MAX_CONNECT_FAILED = 3;

    /**
     * Replaced on every create call; getInstance returns null until the first one.
     */
    private static SynchronizerManager instance = null;

    private String urlWebSocket;
    private Protocol protocol;
    /**
     * Set after a successful protocol.connect, and cleared by processClosed and at the start of
     * each connectWebSocket call; a pass runs only while it is false.
     */
    private boolean conneted;
    /**
     * Starts true, so no pass or connection happens until reconnect clears it; while it is true,
     * checkWebSocketConnection does nothing.
     */
    private boolean stoped;
    /**
     * Loop flag for run; setting it does not notify the thread, so the loop ends only after the
     * current wait returns.
     */
    private boolean stop;
    /**
     * Feed names in priority order, where the entries *TABLE* and *ASSET* stand for every Table or
     * Document feed.
     */
    private Vector<String> priorityFeeds;

    public static SynchronizerManager getInstance()
    {
        return instance;
    }

    /**
     * Publishes a new instance as the singleton; the thread is not started here, so run begins
     * only once the caller calls start.
     */
    public static SynchronizerManager create(String urlWebSocket, Vector<String> priorityFeeds)
    {
        instance = new SynchronizerManager(urlWebSocket, priorityFeeds);
        return instance;
    }

    private SynchronizerManager(String urlWebSocket, Vector<String> priorityFeeds)
    {
        super("SynchronizerManager");

        this.protocol = new Protocol();
        this.protocol.addListener(this);
        this.conneted = false;
        this.stoped = true;
        this.stop = false;
        this.urlWebSocket = urlWebSocket;
        this.priorityFeeds = priorityFeeds;

        Context context = MobileLibraryFactory.getInstance().getContext();
        IntentFilter mIFNetwork = new IntentFilter();
        mIFNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers the static receiver on the library context, so network changes can trigger
        // reconnect on the current instance.
        context.registerReceiver(SynchronizerManager.mConnReceiver, mIFNetwork);
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Holds the monitor for the thread's whole life, but wait releases it, which lets reconnect
     * and other synchronized methods run between checks; an interrupt is only logged and the loop
     * continues.
     */
    public synchronized void run()
    {
        while (!this.stop)
        {
            checkWebSocketConnection();

            try {
                synchronized (this) {
                    // Woken early by notify in reconnect; otherwise the next check comes after
                    // SLEEP_TIME.
                    this.wait(SLEEP_TIME);
                }
            }
            catch (InterruptedException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Disconnects the current socket while stoped is held true, ignoring any failure, then clears
     * stoped and wakes run so its next check happens at once.
     */
    public synchronized void reconnect()
    {
        this.stoped = true;

        try {
            this.protocol.disconnect();
        }
        catch (WebSocketException e) {
        }

        this.stoped = false;
        notify();
    }

    /**
     * Gathers the device and session credentials, then tries protocol.connect on port 8989 up to
     * MAX_CONNECT_FAILED times; if every attempt fails, conneted stays false until a later check,
     * and an exception while gathering credentials is logged with no attempt made.
     */
    public void connectWebSocket()
    {
        try
        {
            AccountHandlingService accountService = MobileLibraryFactory.getInstance().getAccountHandlingService();
            Proxy proxy = CommunicationHubSync.getInstance().getProxy();
            Context context = MobileLibraryFactory.getInstance().getContext();
            String deviceId = DeviceInformation.getDeviceId(context);
            String applicationCode = proxy.getApplicationCode();
            String devicePassword = proxy.getDevicePassword();
            SharedPreferences sessionPrefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
            String subscriberCode = sessionPrefs.getString("currentSubscriber", null);
            String accountCode = accountService.getCurrentAccount();
            int failed = 0;

            conneted = false;

            while (!conneted && failed<MAX_CONNECT_FAILED) {
                try {
                    protocol.connect(urlWebSocket, 8989, deviceId, devicePassword, subscriberCode, applicationCode, accountCode);
                    conneted = true;
                }
                catch(Exception ex) {
                    failed++;
               }
            }
        }
        catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * Skipped when already connected, when stoped is true or while UpdateFeedManager is busy;
     * because the pass ends with connectWebSocket, the socket opens only after the queued updates
     * drain, and any exception ends the pass with conneted still false.
     */
    public synchronized void checkWebSocketConnection()
    {
        try
        {
            if ((!conneted) && (!stoped))
            {
                UpdateFeedManager updater = UpdateFeedManager.getInstance();

                if (!updater.isActive())
                {
                    FeedServiceSync feedService = FeedServiceSync.getInstance();
                    FeedList subscribedFeeds = feedService.retrieveSubscribedFeedsWithoutCallFlag(3);
                    FeedList pendingFeeds = new FeedList();

                    // An exact name match adds that feed and stops the scan for that name, while
                    // *TABLE* and *ASSET* add every matching-type feed; for example, priorities
                    // [News, *TABLE*] over subscribed [A Table, News Document, B Table] give
                    // [News, A, B], and feeds matching no entry are left out.
                    for (int i = 0; i < this.priorityFeeds.size(); i++) {
                        String feedName = this.priorityFeeds.elementAt(i);

                        for (int j = 0; j < subscribedFeeds.size(); j++) {
                            Feed feed = subscribedFeeds.get(j);

                            if ((feed.name.equals(feedName)) && (!pendingFeeds.contains(feed))) {
                                pendingFeeds.add(feed);
                                break;
                            }

                            if (((feedName.equals("*TABLE*")) && (feed.type.equals("Table")) && (!pendingFeeds.contains(feed))) || (((feedName.equals("*ASSET*")) && (feed.type.equals("Document")) && (!pendingFeeds.contains(feed))))) {
                                pendingFeeds.add(feed);
                            }

                        }

                    }

                    // With no priorities, or none of them matching, every subscribed feed is
                    // processed in its retrieved order.
                    if ((this.priorityFeeds.size() == 0) || (pendingFeeds.size() == 0)) {
                        pendingFeeds = subscribedFeeds;
                    }

                    int size = pendingFeeds.size();
                    int downloadingNow = 0;

                    Context context = MobileLibraryFactory.getInstance().getContext();
                    SharedPreferences sessionPrefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
                    String sequences = sessionPrefs.getString("sequences", "");
                    boolean authAllDownloads = Boolean.parseBoolean(sessionPrefs.getString("autoAcceptOnDemand", "false"));

                    if ((sequences != null) && (sequences.length() > 0)) {
                        // split drops trailing empty strings, so both a;b;c and a;b;c; count as 3.
                        downloadingNow = sequences.split(";").length;
                    }
                    feedService.feedingSynchronizationStartedNotification(size, downloadingNow);

                    SubscribedFeedDAO subscribedDAO = new SubscribedFeedDAOImpl();
                    String currentSubscriber = sessionPrefs.getString("currentSubscriber", null);

                    for (int c = 0; c < pendingFeeds.size(); c++)
                    {
                        // Reports the feeds left including this one: for three feeds it sends 3,
                        // 2, then 1.
                        feedService.feedingFeedsAvailableForSyncNotification(size - c);
                        Feed feed = pendingFeeds.get(c);

                        boolean optimizedWS = feed.optimized;
                        // The download flags come from the stored record; if find returns null,
                        // the dereference below throws and the outer catch ends the pass.
                        Feed feedBD = subscribedDAO.find(feed.idFeed, currentSubscriber);
                        boolean optimizedBD = feedBD.isOptimized();

                        // check whether the retrieved feed and the stored one agree on being optimized
                        if (optimizedWS == optimizedBD) {
                            // Auto-accept queues the feed regardless of its download and Wi-Fi
                            // flags.
                            if (authAllDownloads) {
                                try {
                                    updater.addToPendingFeeds(feedBD, null);
                                }
                                catch (Exception e) {
                                    Logger.log(e);
                                    e.printStackTrace();
                                }
                            }

                            else if (feedBD.download)
                            {
                                // Wi-Fi-only feeds are queued only when Wi-Fi is reachable right
                                // now; otherwise they wait for a later pass.
                                if (feedBD.onlyWifi)
                                {
                                    if (DeviceConnection.networkWifiReachable())
                                        try {
                                            updater.addToPendingFeeds(feedBD, null);
                                        }
                                        catch (Exception e) {
                                            Logger.log(e);
                                            e.printStackTrace();
                                        }
                                }
                                else {
                                    try {
                                        updater.addToPendingFeeds(feedBD, null);
                                    }
                                    catch (Exception e) {
                                        Logger.log(e);
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Feeds not set to download automatically are announced as on-demand
                            // content instead of being queued.
                            if ((!authAllDownloads) && (feedBD.onDemand) && (!feedBD.download)) {
                                feedService.notifyReceiveOnDemandContent(feedBD);
                            }
                        } else {
                            // When the optimized flags differ, the feed is unsubscribed and
                            // subscribed again instead of being queued.
                            feedService.cancelSubscription(feedBD.idFeed, 0);
                            feedService.subscribeToFeed(feedBD.idFeed, feedBD.isManaged, 0);
                        }
                    }

                    // Polls every 15 seconds; wait releases the monitor, so reconnect can run
                    // meanwhile.
                    while (updater.isActive()) {
                        synchronized (this) {
                            this.wait(15000L);
                        }
                    }

                    feedService.feedingSynchronizationFinishedNotification();
                    connectWebSocket();
                }
            }
        }
        catch (Exception e) {
            Logger.log(e);
            e.printStackTrace();
        }
    }

    public void processOpened(WebSocketEvent aEvent)
    {
        Log.d("WEBSOCKET", "Socket on");
    }

    /**
     * An entry goes to UpdateFeedManager only if its subscribed feed exists and the manager flags
     * allow its kind: managed Table feeds need virtual tables, other Table feeds need virtual
     * tables or real-time feeds, and all remaining feeds need lite content management. Entries
     * that arrive while the updater is active are dropped, not queued.
     */
    public void processMessage(WebSocketEvent aEvent, WebSocketPacket aPacket)
    {
        Message lfMessage = new Message(this.protocol.getEnvelop(), aPacket);

        try {
            MessageClass message = lfMessage.getMessage();

            if ((message instanceof LFFResponse)) {
                LFFResponse lfResponse = (LFFResponse)message;
                FeedEntry feedEntry = new FeedEntry();
                feedEntry.fromLFFResponse(lfResponse);
                boolean process = false;

                SubscribedFeedDAO subscribedDAO = new SubscribedFeedDAOImpl();
                Context context = MobileLibraryFactory.getInstance().getContext();
                SharedPreferences session = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
                String currentSubscriber = session.getString("currentSubscriber", null);

                Feed feed = subscribedDAO.find(feedEntry.getFeedId(), currentSubscriber);

                if (feed != null)
                {
                    FeedingModuleManager feedingManager = FeedingModuleFactory.getInstance();

                    if (feed.getType().equals("Table"))
                    {
                        if (feed.isManaged())
                            process = feedingManager.isVirtualTables();
                        else
                            process = (feedingManager.isVirtualTables()) || (feedingManager.isRealTimeFeeds());
                    }
                    else
                    {
                        process = feedingManager.isLiteContetManagement();
                    }
                }

                if (process)
                {
                    UpdateFeedManager updater = UpdateFeedManager.getInstance();

                    if (!updater.isActive()) {
                        updater.process(feedEntry);
                        DownloadManager.getInstance().resume();
                    }
                }
            }
            else if (message instanceof LFError)
            {
                LFError lfError = (LFError)message;
                // Server errors are only logged; the connection state is left as it is.
                Logger.log(1, lfError, lfError.getMessage());
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
            Logger.log(e);
        }
    }

    /**
     * For a real close event, runs a pass right away, which reconnects at its end; a null event
     * only clears the flag.
     */
    public void processClosed(WebSocketEvent aEvent)
    {
        Log.d("WEBSOCKET", "Socket off");
        this.conneted = false;

        if (aEvent != null)
            checkWebSocketConnection();
    }

    /**
     * Shared by all instances, it looks up the current one through getInstance each time a
     * broadcast is delivered.
     */
    public static BroadcastReceiver mConnReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
                {
                    NetworkInfo networkInfo = null;
                    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
                    if (connectivityManager != null)
                    {
                        networkInfo = connectivityManager.getNetworkInfo(1);
                        // fall back to the mobile network when Wi-Fi is missing or unavailable
                        if ((networkInfo == null) || (!networkInfo.isAvailable()))
                            networkInfo = connectivityManager.getNetworkInfo(0);
                    }

                    // Only a connected network triggers reconnect; losing the network just logs
                    // the network info.
                    boolean online = (networkInfo != null) && (networkInfo.isConnected());
                    if (online)
                    {
                        Log.d("BroadcastReceiver", "Reconnect!");
                        final SynchronizerManager manager = SynchronizerManager.getInstance();
                        // reconnect is synchronized and can block while a pass holds the monitor
                        // inside connectWebSocket, so it runs on its own thread rather than the
                        // receiver's.
                        new Thread() {
                            public void run() {
                                try {
                                    manager.reconnect();
                                }
                                catch (Exception e) {
                                    Logger.log(e);
                                }
                            }
                        }.start();
                    }
                    Log.d("BroadcastReceiver", String.valueOf(networkInfo));
                }
            }
            catch (Exception e) {
                Logger.log(e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the same vector the instance uses, so changes made by the caller affect the next
     * pass.
     */
    public Vector<String> getPriorityFeeds() {
        return this.priorityFeeds;
    }

    public static enum State
    {
        UNKNOWN, CONNECTED, NOT_CONNECTED;
    }
}
